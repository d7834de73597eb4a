/*
 * Runs the game's render loop as a GL renderer. Menu screens are faded, hit-tested and drawn in
 * Java, while the level is updated and drawn by native code through drawFrame, whose returned bit
 * flags drive music, sounds and screen changes. The constructor fits the display to a 480x320 or
 * 800x480 baseline, builds seven ButtonLayer screens and loads sounds, and onSurfaceCreated loads
 * the two game textures. Each onDrawFrame calls updateAndDraw, which applies pending resume, pause
 * and music requests before running a menu or the native level. setScreen moves music, wake lock,
 * saved progress and GL state along with screenIndex, where index 7 means the native level.
 */
package com.dravavel.impossiblegame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Implements the GLSurfaceView.Renderer callbacks. The volatile fields carry input and options
 * that are written outside the render thread and sampled by updateAndDraw on each frame.
 */
final class ImpossibleGame implements GLSurfaceView.Renderer
{
    /**
     * Loads the native library when the class is initialised, so the native methods are bound
     * before the constructor calls initLibrary.
     */
    static
    {
        System.loadLibrary("impossible");
    }

    public final ImpossibleGameActivity activity;

    // WakeLock
    public final PowerManager.WakeLock wakeLock;

    // Device
    public int screenWidth;
    public int screenHeight;
    /**
     * True unless the display is under 520 wide and under 360 high. It selects the 800x480
     * baseline and the large-layout menu buttons.
     */
    public boolean largeScreen;

    // Screen Scale Parameters
    public float scaleX;
    public float scaleY;
    /**
     * On an 854x480 display the large branch crops to 800x480, giving scaleX 1.667, scaleY 1.5,
     * uniformScale 1.5, offsetX 16 and offsetY 0. The *Large values there are scale 1 and
     * offsetXLarge 27.
     */
    public float uniformScale;
    public float offsetX;
    public float offsetY;
    public float uniformScaleLarge;
    public float scaleXLarge;
    public float scaleYLarge;
    public float offsetXLarge;
    public float offsetYLarge;

    // Screen Geometry Buffers
    public final FloatBuffer fullScreenVertices;
    /**
     * Each buffer is 32 direct bytes, enough for four x,y float pairs. That is one four-vertex
     * triangle strip in native byte order, as GL expects.
     */
    public final FloatBuffer menuVertices;
    public final FloatBuffer overlayVertices;

    // Touch Buttons
    public final TouchButton menuBackground;
    public final TouchButton linkButton;
    public final TouchButton soundtrackButton;

    // Resource Ids
    public final int gameTextureRes;
    public final int gameTexture4444Res;

    // Sounds
    public final SoundPool soundPool;
    public final int boopSound;
    public final int explosionSound;
    public final int fireworksSound;
    public final int medalSound;

    // Touch Variables
    public volatile boolean touching;
    /**
     * Touch coordinates are device pixels measured from the top. For that reason updateAndDraw
     * flips y against 320 or 480 when it maps a touch into a layout.
     */
    public volatile int touchX;
    public volatile int touchY;
    public volatile int touchState;
    /**
     * Passed straight to drawFrame along with the held flags; only the native code interprets
     * them.
     */
    public volatile int touchEvent;
    public volatile boolean jumpHeld;
    public volatile boolean leftHeld;
    public volatile boolean rightHeld;
    public volatile boolean gamePaused;
    public volatile boolean practiceActive;
    public volatile boolean menuOpen;
    /**
     * Only a false-to-true change of pauseRequested acts. lastPauseRequested holds the value seen
     * on the previous frame, so a request that stays true acts once.
     */
    public volatile boolean pauseRequested;
    public boolean lastPauseRequested;

    // Graphics Options
    public volatile int quality;
    /**
     * Set in onSurfaceCreated from the draw_texture extension check. It is then passed to initGame
     * and decides the client array state when the level starts.
     */
    public boolean useVertexArrays;

    // Audio Options
    public volatile boolean musicEnabled;
    public volatile boolean soundFxEnabled;
    public boolean musicPlaying;
    /**
     * Read by onResume. There, together with musicTrack and musicPosition, it prepares the same
     * track and seeks back to the saved position.
     */
    public boolean musicWasPlaying;
    public int musicTrack;
    public int musicPosition;
    public MediaPlayer musicPlayer;

    // Preferences
    public SharedPreferences.Editor prefsEditor;
    /**
     * When true, saveProgress leaves the music and soundfx preferences unwritten.
     */
    public boolean audioPrefsSkipped;

    // State
    public volatile int screenIndex = -1;
    /**
     * Set by onResume and consumed on the next updateAndDraw, which sends a running level to the
     * in-game menu.
     */
    public boolean restartPending;
    public boolean practiceMode = false;
    public int selectedLevel;
    public int numbJumps;
    public int numbAttempts;
    /**
     * Mirrors of native progress filled by loadProgress: six medals, plus two levels each for
     * practice and non-practice progress.
     */
    public final boolean[] medalUnlocked = new boolean[6];
    public final int[] practiceProgress = new int[2];
    public final int[] noFlagProgress = new int[2];

    // Performance Statistics
    public long frameCount = 0L;
    public long startTime;
    /**
     * Stays 0 until measured, either after 600 menu frames or on first entering the level. Once it
     * is non-zero, idle menu frames sleep 50 ms.
     */
    public float framesPerSecond = 0.0f;

    // High Performance Variables
    public volatile boolean doubleSpeed = false;
    /**
     * Both are set once native code reports a frame-rate check (event 0x40), and both are saved
     * with the preferences.
     */
    public boolean limitFrameRate = false;
    /**
     * Uptime in ms when the previous limited frame finished. 0 means no limited frame has run yet,
     * so the first one does not wait.
     */
    public long lastFrameTime = 0L;

    // Texture loading scratch arrays
    public static final int[] textureIds = new int[1];
    /**
     * These scratch arrays are static and shared by every instance, so loadTexture must not run on
     * two threads at once.
     */
    public static final int[] cropRect   = new int[4];

    // Re-usable texture decode options object.
    public static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    // Screen instances
    public final ButtonLayer[] screens = new ButtonLayer[7];

    // GL State
    public int gameTexture;
    /**
     * GL texture names from loadTexture. They are reset to 0 and reloaded whenever a surface is
     * created, and -1 means no GL was available.
     */
    public int gameTexture4444;
    /**
     * Stored on every updateAndDraw. setScreen needs it, both to release buttons and to set up GL
     * on entering screen 7.
     */
    public GL10 currentGl;
    /**
     * True once native code has reported its frame-rate check. startLevel passes its negation to
     * initGame, so the check runs only until it has reported once.
     */
    public boolean checkedFrameRate = false;

    /**
     * Takes the activity and sets up everything that does not need a GL context. It measures the
     * display, derives scales and offsets, initialises the native library, builds the fade quad,
     * menu buttons and screens, preloads screen 0's sprites and loads the four sound effects.
     * Textures for the game itself wait for onSurfaceCreated.
     */
    public ImpossibleGame(ImpossibleGameActivity context)
    {
        activity = context;

        // Access Power Manager
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on. setScreen holds it only while screenIndex
        // is 7.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ImpossibleGame");

        // Determine Screen Size and Scaling
        DisplayMetrics metrics = new DisplayMetrics();
        // Uses the default display's full pixel size. screenWidth and screenHeight keep the
        // uncropped values, while width and height below may be cropped.
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        float width = screenWidth;
        float height = screenHeight;
        float excessWidthRatio = 0;
        float excessHeightRatio = 0;
        // Example: a 500x340 display is small and lies within the 480..520 by 320..360 crop
        // window. It gets excessWidthRatio 20/480/2 ≈ 0.0208 and excessHeightRatio 20/320/2 =
        // 0.03125, hence offsetX and offsetY of 10.
        if (width < 520 && height < 360)
        {
            final float desiredWidth = 480;
            final float desiredHeight = 320;
            final float maxWidth = 520;
            final float maxHeight = 360;

            // An exact baseline match, or a size outside the window, leaves both ratios at 0. The
            // layout is then stretched by scaleX and scaleY with no offset.
            if (width != desiredWidth || height != desiredHeight)
            {
                // Screen is too large for the resolution requested - crop from center
                if (width >= desiredWidth && width < maxWidth
                        && height >= desiredHeight && height < maxHeight)
                {
                    excessWidthRatio = (width - desiredWidth) / desiredWidth;
                    excessWidthRatio /= 2; // Crop Half of Excess
                    width = desiredWidth;
                    excessHeightRatio = (height - desiredHeight) / desiredHeight;
                    excessHeightRatio /= 2; // Crop Half of Excess
                    height = desiredHeight;
                }
            }
        }
        else
        {
            // Taken if either dimension reaches 520 or 360. A 480x360 display therefore lands here
            // but is outside the 800..900 by 480..520 window, so it stays uncropped with scaleX 1.
            largeScreen = true;
            final float desiredWidth = 800;
            final float desiredHeight = 480;
            final float maxWidth = 900;
            final float maxHeight = 520;
            if (width != desiredWidth || height != desiredHeight)
            {
                // Screen is too large for the resolution requested - crop from center
                if (width >= desiredWidth && width < maxWidth
                        && height >= desiredHeight && height < maxHeight)
                {
                    // Half the excess over the baseline, as a fraction of it. Multiplying by a
                    // baseline width below turns it into an offset, for example (854-800)/800/2 ×
                    // 800 = 27.
                    excessWidthRatio = (width - desiredWidth) / desiredWidth;
                    excessWidthRatio /= 2; // Crop Half of Excess
                    width = desiredWidth;
                    excessHeightRatio = (height - desiredHeight) / desiredHeight;
                    excessHeightRatio /= 2; // Crop Half of Excess
                    height = desiredHeight;
                }
            }
        }
        // The small-layout scales always use the 480x320 baseline, even on large screens. Touch
        // mapping computes both coordinate sets every time, and each button picks one via
        // setLargeLayout.
        scaleX = width / 480;
        scaleY = height / 320;
        uniformScale = Math.min(scaleX, scaleY);
        offsetX = Math.round(excessWidthRatio * 480);
        offsetY = Math.round(excessHeightRatio * 320);

        scaleXLarge = width / 800;
        scaleYLarge = height / 480;
        uniformScaleLarge = Math.min(scaleXLarge, scaleYLarge);
        offsetXLarge = Math.round(excessWidthRatio * 800);
        offsetYLarge = Math.round(excessHeightRatio * 480);

        // Initialize game library
        initLibrary(screenWidth, screenHeight);

        // Initialize Screen Buffers
        fullScreenVertices = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Corners in the order (0,0), (w,0), (0,h), (w,h) form a triangle strip covering the full
        // screen. updateAndDraw draws it as the black fade overlay.
        fullScreenVertices.put(0, 0f);
        fullScreenVertices.put(1, 0f);
        fullScreenVertices.put(2, screenWidth);
        fullScreenVertices.put(3, 0f);
        fullScreenVertices.put(4, 0f);
        fullScreenVertices.put(5, screenHeight);
        fullScreenVertices.put(6, screenWidth);
        fullScreenVertices.put(7, screenHeight);
        menuVertices = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        overlayVertices = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // Only the large branch calls setLargeLayout(true). Small buttons keep the default layout,
        // and their positions are given in 480x320 units, such as the centre x of 240 versus 400.
        if (largeScreen)
        {
            // Load Large Screen Menu Buttons
            menuBackground = new TouchButton(this, R.drawable.menubackgroundl, 0, 400, 278, true);
            // A resource id of 0 for the pressed image means this button has no pressed image.
            menuBackground.setLargeLayout(true);

            linkButton = new TouchButton(this, R.drawable.menulinkbuttonl, R.drawable.menulinkbuttonpressedl,
                    400, 52, true);
            linkButton.setLargeLayout(true);

            soundtrackButton = new TouchButton(this, R.drawable.menusoundtracksbuttonl,
                    R.drawable.menusoundtracksbuttonpressedl, 400, 22, false);
            soundtrackButton.setLargeLayout(true);
        }
        else
        {
            // Load Small Screen Menu Buttons
            menuBackground = new TouchButton(this, R.drawable.menubackground, 0, 240, 160, true);

            linkButton = new TouchButton(this, R.drawable.linkbutton,
                    R.drawable.linkbuttonpressed, 240, 35, true);

            soundtrackButton = new TouchButton(this, R.drawable.menusoundtracksbutton,
                    R.drawable.menusoundtracksbuttonpressed, 240, 15, false);
        }

        // Create Menu Screens
        screens[0] = new MenuScreen(this, 1);
        // The constructor integer picks each screen's variant. Indices 0 to 6 here are the values
        // setScreen accepts, other than the native level 7.
        screens[1] = new MenuScreen(this, 3);
        screens[2] = new MenuScreen(this, 2);
        screens[3] = new HelpScreen(this, 0);
        screens[4] = new StatsScreen(this);
        screens[5] = new HelpScreen(this, 1);
        screens[6] = new MenuScreen(this, 0);

        // Set first screen
        setScreen(0);

        // Load Button Textures
        ButtonLayer currentScreen = screens[0];
        // Only screen 0's sprites are preloaded.
        for (int i = 0; i < currentScreen.children.size(); i++)
        {
            // Disabled buttons and buttons without a sprite are skipped. Sprites on other screens
            // are left unloaded at this point.
            TouchButton button = currentScreen.children.get(i);
            if (button.enabled && button.sprite != null)
            {
                button.sprite.loadBitmap();
            }
        }
        // The shared menuBackground and the link and soundtrack buttons belong to no screen. They
        // are preloaded only if screen 0 uses them, through canReturn and drawLogo.
        if (currentScreen.canReturn)
        {
            if (menuBackground.enabled && menuBackground.sprite != null)
            {
                menuBackground.sprite.loadBitmap();
            }
        }
        // drawLogo is the same flag that makes updateAndDraw hit-test and draw these two buttons.
        if (currentScreen.drawLogo)
        {
            if (linkButton.enabled && linkButton.sprite != null)
            {
                linkButton.sprite.loadBitmap();
            }
            if (soundtrackButton.enabled && soundtrackButton.sprite != null)
            {
                soundtrackButton.sprite.loadBitmap();
            }
        }

        // Resources
        gameTextureRes = R.drawable.gametextures;
        // A resource id of 0 would make onSurfaceCreated skip loading that texture.
        gameTexture4444Res = R.drawable.gametextures4444;

        // Load Sounds
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // With maxStreams of 1, only one effect plays at a time. The returned ids are what
        // playSound later passes to SoundPool.play.
        boopSound = soundPool.load(context, R.raw.boop, 1);
        explosionSound = soundPool.load(context, R.raw.explosion, 1);
        fireworksSound = soundPool.load(context, R.raw.fireworks, 1);
        medalSound = soundPool.load(context, R.raw.medal, 1);
    }

    /**
     * Creates a GL texture from a drawable resource and returns its name, or -1 when context or gl
     * is null. It must run with a current GL context, and it overwrites the static textureIds,
     * cropRect and decodeOptions. The crop rectangle it sets serves the draw_texture extension.
     */
    public static int loadTexture(ImpossibleGameActivity context, GL10 gl, int res, int screenHeight,
                                    Bitmap.Config config)
    {
        int texture = -1;

        // Check parameters
        if (context == null || gl == null)
        {
            // Returning before glGenTextures means no GL name is consumed when there is nothing to
            // draw with.
            return texture;
        }

        // Generate texture object
        gl.glGenTextures(1, textureIds, 0);
        // textureIds is shared scratch, so the name is copied out at once.
        texture = textureIds[0];

        // Bind the texture object
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

        // Configure filtering and nearest neighbor scaling
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_NEAREST);
        // screenHeight 320 is the small baseline, where texels map one-to-one and nearest
        // filtering keeps pixels sharp. Any other height, such as 480, magnifies with linear
        // filtering.
        if (screenHeight == 320)
        {
            // No Need to Filter Down
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                    GL10.GL_NEAREST);
        }
        else
        {
            // Mild Filter - Helps prevent clipping artifacts
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                    GL10.GL_LINEAR);
        }

        // Prevent Wrapping
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_CLAMP_TO_EDGE);
        // Clamping keeps edge texels from blending with the opposite side of the atlas when
        // filtered.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_CLAMP_TO_EDGE);

        // Replace the fragment color with the texture color
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

        // Read in bitmap resource
        InputStream is = context.getResources().openRawResource(res);

        // Set decode options
        Bitmap bitmap;
        try
        {
            // Because decodeOptions is shared, each call must set inPreferredConfig itself rather
            // than rely on an earlier value.
            decodeOptions.inPreferredConfig = config;
            bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
        }
        finally
        {
            // Close input stream
            try
            {
                is.close();
            }
            catch (IOException ignored)
            {
            }
        }

        // Convert to ARGB_4444 if desired
        if (config == Bitmap.Config.ARGB_4444)
        {
            // The decoder may return another config. Redrawing into a bitmap created with
            // ARGB_4444 forces the requested format before upload, and the decoded bitmap is
            // recycled.
            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
            new Canvas(newBitmap).drawBitmap(bitmap, 0f, 0f, null); // simply draw the bitmap
            bitmap.recycle();
            bitmap = newBitmap;
        }

        // Retrieve the bitmap configuration to verify
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // Logs the config that is actually uploaded, so the 4444 conversion can be confirmed.
        Log.d("ImpossibleGame", "Bitmap config: " + bitmapConfig);

        // Load the opened bitmap
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        // Set crop rectangle and release bitmap object
        int width = bitmap.getWidth();
        // With the OES crop rectangle (0, height, width, -height), sampling starts at the bottom
        // row with a negative height. This flips the top-down Android bitmap for glDrawTex; a
        // 512x256 bitmap gives (0, 256, 512, -256).
        int height = bitmap.getHeight();
        cropRect[0] = 0;
        cropRect[1] = height;
        cropRect[2] = width;
        cropRect[3] = -height;
        bitmap.recycle();

        // Set crop rectangle parameters
        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                cropRect, 0);

        // Check for errors
        int error = gl.glGetError();
        // Errors are only logged. The texture name is returned either way.
        if (error != GL10.GL_NO_ERROR)
        {
            Log.e("ImpossibleGame", "Texture Load GLError: " + error);
        }

        // The bitmap has already been recycled. Only the GL copy remains.
        return texture;
    }

    /**
     * Copies counters, six medal flags and per-level practice and non-practice progress from the
     * native library into the Java mirrors that saveProgress writes. setScreen calls it on leaving
     * the level, just before saving.
     */
    public final void loadProgress()
    {
        numbJumps = getNumbJumps();
        numbAttempts = getNumbAttempts();
        for (int i = 0; i < 6; i++)
        {
            medalUnlocked[i] = getMedalUnlocked(i);
        }
        for (int i = 0; i < 2; i++)
        {
            practiceProgress[i] = getProgress(i, true);
            noFlagProgress[i] = getProgress(i, false);
        }
    }

    /**
     * Runs one frame on the GL thread. It handles a pending restart, the pause edge and music
     * toggling, then either advances and draws the current menu and returns, or calls native
     * drawFrame and acts on its event bits. A menu press that enters screen 7 during this frame
     * falls through to drawFrame in the same frame.
     */
    public final void updateAndDraw(GL10 gl, final boolean updateGame)
    {
        // Track current GL
        currentGl = gl;

        // Re-initialize screen
        if (restartPending)
        {
            // Show the in-game menu when resuming during play
            if (screenIndex == 7)
            {
                // This runs before the pause check. A resumed level thus already shows the in-game
                // menu, and a pause request in the same frame treats screen 2 as the current
                // screen.
                setScreen(2);
            }
            restartPending = false;
        }

        // Check for pause
        if (pauseRequested != lastPauseRequested)
        {
            // Screen 7 goes to the in-game menu with a sound, and screen 2 returns to the level
            // silently. Any other non-zero screen goes back to the main menu, and on screen 0 the
            // request does nothing.
            if (pauseRequested && !lastPauseRequested)
            {
                if (screenIndex == 7)
                {
                    // Open in-game menu
                    playSound(boopSound);
                    setScreen(2);
                }
                else if (screenIndex == 2)
                {
                    // Return to game
                    setScreen(7);
                }
                else if (screenIndex != 0)
                {
                    // Return to main menu
                    playSound(boopSound);
                    setScreen(0);
                }
            }
            // Updated even when no action is taken, so a request held across frames only fires
            // once.
            lastPauseRequested = pauseRequested;
        }

        // Check for music change
        if (musicEnabled != musicPlaying)
        {
            // Update screen
            if ((musicPlaying = musicEnabled))
            {
                // Restart music
                if (screenIndex == 7)
                {
                    // Game
                    int track = practiceMode ? R.raw.practicetrack : R.raw.soundtrack;
                    // The level track depends on practiceMode. The in-game menu (screen 2) starts
                    // nothing, so its paused level track is left alone.
                    playMusic(track, true);
                }
                else
                {
                    // Menu
                    if (screenIndex != 2)
                    {
                        playMusic(R.raw.menutrack, true);
                    }
                }
            }
            else
            {
                // Stop music
                if (musicPlayer != null)
                {
                    // Turning music off destroys the player. Turning it back on goes through
                    // playMusic, which then creates a new player.
                    if (musicPlayer.isPlaying())
                    {
                        musicPlayer.stop();
                    }
                    musicPlayer.release();
                    musicPlayer = null;
                }
            }

            // Save Preferences
            if (screenIndex != 7)
            {
                // Preferences are saved only from menus. While the level runs, the toggle waits
                // for setScreen to save on leaving it.
                saveProgress();
            }
        }

        // Menu screens
        if (screenIndex != 7)
        {
            long thisTime = SystemClock.uptimeMillis();
            // frameCount counts only menu frames, so the first menu frame sets the timing start.
            if (frameCount == 0)
            {
                startTime = thisTime;
            }
            else if (frameCount >= 600 && framesPerSecond == 0)
            {
                // Measured once, after 600 menu frames. For example, 600 frames over 12000 ms
                // gives 50 fps.
                long elapsed = SystemClock.uptimeMillis() - startTime; // Elapsed Milliseconds
                framesPerSecond = frameCount / (elapsed / 1000f);
            }

            // Update screen
            ButtonLayer screen = screens[screenIndex];
            // Volatile inputs are read once into locals, so every test in this frame sees the same
            // touch even if the other thread updates it.
            boolean touch = touching;
            int x = touchX;
            int y = touchY;
            // state 1 fades in, state 2 fades out and state 0 is idle. At 0.04 per frame the fade
            // level crosses 0..1 in 25 frames.
            if (screen.state == 1)
            {
                // Fading in
                screen.fadeLevel += 0.04f; // Fade In Rate - 25 frames
                if (screen.fadeLevel > 1)
                {
                    // The 0.04 steps can overshoot 1 slightly, to about 1.04. Only state is reset
                    // here.
                    screen.state = 0;
                }
            }
            else if (screen.state == 2)
            {
                // Fading out
                screen.fadeLevel -= 0.04f; // Fade Out Rate - 25 frames
                // Touch is ignored during both fades, because wasTouching is updated only in the
                // idle branch.
                if (screen.fadeLevel < 0)
                {
                    // Complete forward
                    screen.state = 0;
                    // The action chosen before the fade-out (pendingPress) runs only once the
                    // screen is fully dark.
                    screen.onPress(screen.pendingPress);
                }
                else if (screen.fadeMusic)
                {
                    // Fade Volume Out
                    screen.fadeVolume -= 0.03;
                    // Volume falls by 0.03 per frame and is clamped at 0. Clamping also clears
                    // fadeMusic, so later fade-out frames stop touching the player volume.
                    if (screen.fadeVolume < 0)
                    {
                        screen.fadeVolume = 0;
                        screen.fadeMusic = false;
                    }
                    float volume = screen.fadeVolume;
                    if (musicPlayer != null)
                    {
                        musicPlayer.setVolume(volume, volume);
                    }
                }
            }
            else
            {
                // Check for button slide
                if (screen.pressDelay > 0)
                {
                    // While a delayed press counts down, touches are ignored and wasTouching keeps
                    // its value. delayedPress fires on the frame where the count reaches 0.
                    screen.pressDelay--;
                    if (screen.pressDelay == 0)
                    {
                        screen.onPress(screen.delayedPress);
                    }
                }
                else
                {
                    if (touch)
                    {
                        int hitIndex = -1;

                        // Small layout coordinates
                        float tx = (x - offsetX) / scaleX;
                        // Subtracting the offset then dividing by scale maps device pixels into
                        // the 480x320 layout. Example: on 854x480, x=427 gives (427-16)/1.667 ≈
                        // 246.
                        float ty = (y - offsetY) / scaleY;
                        int x1 = (int) tx;
                        // Layout y is measured from the bottom, so the top-down touch y is
                        // flipped. On 854x480, y=240 gives 320-160 = 160.
                        int y1 = 320 - (int) ty;

                        // Large layout coordinates
                        float tx2 = (x - offsetXLarge) / scaleXLarge;
                        float ty2 = (y - offsetYLarge) / scaleYLarge;
                        int x2 = (int) tx2;
                        // The same touch in the 800x480 layout: on 854x480, x=427 gives 400 and
                        // y=240 gives 240.
                        int y2 = 480 - (int) ty2;

                        // Every child is tested without stopping, so when buttons overlap the
                        // highest index that hits wins.
                        for (int i = 0; i < screen.children.size(); i++)
                        {
                            if (screen.children.get(i).hitTest(x1, y1, x2, y2))
                            {
                                hitIndex = i;
                            }
                        }
                        // 99999 and 99998 are sentinel indices for the link and soundtrack
                        // buttons. They are tested only if no screen child was hit, and only on
                        // screens that show the logo.
                        if (hitIndex == -1 && screen.drawLogo)
                        {
                            if (linkButton.hitTest(x1, y1, x2, y2))
                            {
                                hitIndex = 99999;
                            }
                        }
                        if (hitIndex == -1 && screen.drawLogo)
                        {
                            if (soundtrackButton.hitTest(x1, y1, x2, y2))
                            {
                                hitIndex = 99998;
                            }
                        }
                        // The button under the finger when the touch began stays in
                        // touchedButton while wasTouching is true, so it is fixed on the first
                        // frame of a touch. pressedButton holds it only while the finger is still
                        // on that same button, and is -1 otherwise.
                        if (!screen.wasTouching)
                        {
                            screen.touchedButton = hitIndex;
                        }
                        if (hitIndex == screen.touchedButton)
                        {
                            screen.pressedButton = screen.touchedButton;
                        }
                        else
                        {
                            screen.pressedButton = -1;
                        }
                    }
                    else if (screen.wasTouching)
                    {
                        // A press fires on release, and only if the finger is still on the button
                        // where the touch began.
                        if (screen.pressedButton != -1)
                        {
                            // Both sentinels open a browser view intent instead of calling
                            // onPress.
                            if (screen.pressedButton == 99999)
                            {
                                Uri uri = Uri.parse("http://studio.example/game");
                                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                activity.startActivity(intent);
                            }
                            else if (screen.pressedButton == 99998)
                            {
                                Uri uri = Uri.parse("http://studio.example/game/soundtrack");
                                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                activity.startActivity(intent);
                            }
                            else
                            {
                                screen.onPress(screen.pressedButton);
                            }
                            screen.pressedButton = -1;
                        }
                    }
                    // Kept here so the next frame can tell the first frame of a touch from a
                    // continuing one.
                    screen.wasTouching = touch;
                }
            }

            // onPress above may have switched to the level. In that case the menu is not drawn,
            // and control falls through to the native frame.
            if (screenIndex != 7)
            {
                // Draw screen
                ButtonLayer layer = screens[screenIndex];
                // Premultiplied-alpha blending: source colour is added unscaled over the
                // destination weighted by 1 minus source alpha.
                gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                gl.glEnable(GL10.GL_BLEND);
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                // Draw order is the logo buttons, then the screen's children, then menuBackground.
                if (layer.drawLogo)
                {
                    linkButton.draw(gl, layer.pressedButton == 99999);
                    soundtrackButton.draw(gl, layer.pressedButton == 99998);
                }
                for (int i = 0; i < layer.children.size(); i++)
                {
                    layer.children.get(i).draw(gl, layer.pressedButton == i);
                }
                if (layer.canReturn)
                {
                    menuBackground.draw(gl, false);
                }

                // Darken the screen while fading
                if (layer.state != 0)
                {
                    // Texturing is turned off so the quad is drawn in the plain colour from
                    // glColor4f, then turned back on for later draws.
                    gl.glDisable(GL10.GL_TEXTURE_2D);
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glLoadIdentity();
                    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, fullScreenVertices);
                    // Alpha is 1 minus fadeLevel. At fadeLevel 0.25 the black quad is 75% opaque.
                    gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f - layer.fadeLevel);
                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glEnable(GL10.GL_TEXTURE_2D);
                }

                // Sleeping 50 ms on idle menu frames holds menus under 20 fps once a measurement
                // exists. Fades and press delays run at full rate.
                if (framesPerSecond != 0)
                {
                    // Limit screen frames per second for menu when framesPerSecond is defined
                    if (layer.state == 0 && layer.pressDelay <= 0)
                    {
                        try
                        {
                            Thread.sleep(50);
                        }
                        catch (InterruptedException ignored)
                        {
                        }
                    }
                }
                // Counted only here, so frames from the level never enter the menu fps
                // measurement.
                frameCount++;
                // Returning skips the native frame while a menu is shown.
                return;
            }
        }

        // Update game logic and draw game
        int event = drawFrame(touching, touchX, touchY, jumpHeld, touchState, touchEvent,
                leftHeld, rightHeld, gamePaused, practiceActive, menuOpen, quality, practiceMode);

        // Interpret native events
        if ((event & 0x8) != 0 && (event & 0x1) == 0)
        {
            // Play the soundtrack music only when not in practice mode
            playMusic(R.raw.soundtrack, true);
        }
        // 0x2 opens the in-game menu with a sound.
        if ((event & 0x2) != 0)
        {
            // Event bits: 0x8 starts the level soundtrack unless 0x1 is also set. 0x1 switches to
            // practice mode once, and 0x4 goes to screen 6.
            playSound(boopSound);
            setScreen(2); // In-game menu
        }
        // setScreen(6) leaves the level, so it also saves progress and later restarts the menu
        // track.
        if ((event & 0x4) != 0)
        {
            setScreen(6);
        }
        // Once practiceMode is true this no longer fires, until startLevel resets it. The practice
        // track is therefore started only once per level start.
        if (!practiceMode && (event & 0x1) != 0)
        {
            practiceMode = true;
            playMusic(R.raw.practicetrack, true); // Play practice music
        }
        // Only one of fireworks, explosion or medal plays per frame, in that priority. For
        // example, event 0x300 plays fireworks only.
        if ((event & 0x100) != 0)
        {
            playSound(fireworksSound);
        }
        else if ((event & 0x200) != 0)
        {
            playSound(explosionSound);
            // The explosion silences the level soundtrack outside practice mode. The next
            // playMusic restores volume 1.
            if (!practiceMode && musicPlayer != null)
            {
                musicPlayer.setVolume(0, 0);
            }
        }
        else if ((event & 0x400) != 0)
        {
            playSound(medalSound);
        }
        // 0x40 marks that native code finished its frame-rate check. 0x10 and 0x20 then turn on
        // the limiter and double speed, but neither is ever turned off here.
        if ((event & 0x40) != 0)
        {
            // Monitor preference flags
            checkedFrameRate = true;
            // These flags are read only together with 0x40. On their own they have no effect.
            if ((event & 0x10) != 0)
            {
                limitFrameRate = true;
            }
            if ((event & 0x20) != 0)
            {
                doubleSpeed = true;
            }
        }
    }

    /**
     * Runs when the activity resumes. It marks a restart for the next frame and rebuilds the music
     * player from musicTrack and musicPosition.
     */
    public final void onResume()
    {
        // The next updateAndDraw sees this and, if the level was running, switches to the in-game
        // menu.
        restartPending = true;

        // Restart the background music if it was previously playing
        if (musicWasPlaying)
        {
            // begin false prepares the track without starting it. If music is disabled, playMusic
            // returns with musicPlayer unchanged.
            playMusic(musicTrack, false);
            // Seek back to the last position and begin playback
            if (musicPlayer != null)
            {
                musicPlayer.seekTo(musicPosition);
                // Inside the level or its menu, playback waits. setScreen resumes it when screen 2
                // returns to screen 7.
                if (screenIndex != 2 && screenIndex != 7)
                {
                    musicPlayer.start();
                }
            }
        }
    }

    /**
     * Advances and draws one level frame in native code from the sampled input and options. It
     * returns the event bit mask that updateAndDraw interprets.
     */
    public native int drawFrame(boolean touching, int touchX, int touchY, boolean jumpHeld,
                                 int touchState, int touchEvent, boolean leftHeld,
                                 boolean rightHeld, boolean gamePaused, boolean practiceActive,
                                 boolean menuOpen, int quality, boolean practiceMode);

    /**
     * Makes resourceId the current track and, when music is enabled, loads it into the single
     * player. It sets full volume and looping, then starts playback if begin is true. musicTrack
     * is recorded even when music is off, so a later resume knows the track.
     */
    public final void playMusic(int resourceId, boolean begin)
    {
        musicTrack = resourceId;

        // Quit if music is disabled
        if (!musicEnabled)
        {
            return;
        }

        // The first player is built with MediaPlayer.create, which comes back prepared. Later
        // calls reuse the player through reset, setDataSource and prepare.
        if (musicPlayer == null)
        {
            musicPlayer = MediaPlayer.create(activity, resourceId);
        }
        else
        {
            // Select the audio track to play
            musicPlayer.reset();
            // Returning on a null descriptor or any exception leaves the player in its reset
            // state. Volume, looping and start are skipped, and no exception reaches the caller.
            AssetFileDescriptor soundFile = activity.getResources().openRawResourceFd(resourceId);
            if (soundFile == null)
            {
                return;
            }
            try
            {
                musicPlayer.setDataSource(soundFile.getFileDescriptor(), soundFile.getStartOffset(),
                        soundFile.getLength());
                soundFile.close();
                // The descriptor is closed before prepare. setDataSource has already taken what it
                // needs from it.
                musicPlayer.prepare();
            }
            catch (Exception e)
            {
                return;
            }
        }
        // Resets any volume lowered by a menu fade-out or by the explosion event.
        musicPlayer.setVolume(1, 1);

        // Loop every track except the level soundtrack
        musicPlayer.setLooping(resourceId != R.raw.soundtrack);

        // Begin playback
        if (begin)
        {
            // Starting is left to the caller when begin is false, as onResume does after seeking.
            musicPlayer.start();
        }
    }

    public final void playSound(int soundId)
    {
        if (soundFxEnabled)
        {
            // Plays at full volume on both channels with priority 1, no loop and rate 1. The call
            // is skipped when sound effects are off.
            soundPool.play(soundId, 1, 1, 1, 0, 1);
        }
    }

    /**
     * Writes every mirrored progress value and option to the preferences editor, then commits
     * synchronously. prefsEditor must be assigned before the first call.
     */
    public final void saveProgress()
    {
        prefsEditor.putInt("numbJumps", numbJumps);
        prefsEditor.putInt("numbAttempts", numbAttempts);

        // Preference keys are numbered from 1 while the array is indexed from 0.
        prefsEditor.putBoolean("medal1Unlocked", medalUnlocked[0]);
        prefsEditor.putBoolean("medal2Unlocked", medalUnlocked[1]);
        prefsEditor.putBoolean("medal3Unlocked", medalUnlocked[2]);
        prefsEditor.putBoolean("medal4Unlocked", medalUnlocked[3]);
        prefsEditor.putBoolean("medal5Unlocked", medalUnlocked[4]);
        prefsEditor.putBoolean("medal6Unlocked", medalUnlocked[5]);

        prefsEditor.putInt("practiceProgress", practiceProgress[0]);
        prefsEditor.putInt("noFlagProgress", noFlagProgress[0]);

        prefsEditor.putInt("practiceProgress2", practiceProgress[1]);
        prefsEditor.putInt("noFlagProgress2", noFlagProgress[1]);

        // Skipping keeps whatever audio values are already stored in the preferences.
        if (!audioPrefsSkipped)
        {
            prefsEditor.putBoolean("music", musicEnabled);
            prefsEditor.putBoolean("soundfx", soundFxEnabled);
        }

        prefsEditor.putInt("quality", quality);
        prefsEditor.putBoolean("doubleSpeed", doubleSpeed);
        prefsEditor.putBoolean("limitFrameRate", limitFrameRate);
        prefsEditor.putBoolean("checkedFrameRate", checkedFrameRate);

        // commit writes on this thread and blocks until done. It is called from menu frames and
        // screen changes on the GL thread.
        prefsEditor.commit();
    }

    /**
     * Native accessors for the progress that loadProgress mirrors. The level index is 0 or 1 to
     * match the two-element arrays, and practice chooses practice or non-practice progress.
     */
    public native int getNumbJumps();

    public native void setNumbJumps(int numbJumps);

    public native int getNumbAttempts();

    public native void setNumbAttempts(int numbAttempts);

    public native boolean getMedalUnlocked(int medal);

    public native void setMedalUnlocked(int medal, boolean unlocked);

    public native int getProgress(int level, boolean practice);

    public native void setProgress(int level, boolean practice, int progress);

    /**
     * Switches to screen 0..6, or 7 for the level. It releases the old screen's buttons, adjusts
     * music for the move, saves progress on leaving the level, and either sets up GL and the wake
     * lock for the level or shows the menu screen. Entering 7 needs currentGl to be set.
     */
    public final void setScreen(int screenIndex)
    {
        // The old index is kept because most decisions below depend on both ends of the move.
        final int lastScreenIndex = this.screenIndex;
        // screenIndex is set first, so any code reached from the calls below already sees the new
        // screen.
        this.screenIndex = screenIndex;

        // Release buttons on last screen
        if (lastScreenIndex >= 0 && lastScreenIndex < 7)
        {
            // Only ButtonLayer screens own children. Moving from 7 or from the initial -1 has
            // nothing to release.
            final ButtonLayer s = screens[lastScreenIndex];
            for (int i = 0; i < s.children.size(); i++)
            {
                // Release uses the GL from the latest frame. In the constructor's call this is
                // null, but no old screen exists then.
                s.children.get(i).release(currentGl);
            }
        }

        // Leaving the level
        if (lastScreenIndex == 7)
        {
            // Leaving to the main menu starts the menu track. Leaving to any other screen only
            // pauses the level track, so returning from screen 2 can resume it.
            if (screenIndex == 0)
            {
                playMusic(R.raw.menutrack, true);
            }
            else
            {
                // Pause the level track
                if (musicPlayer != null && musicPlayer.isPlaying())
                {
                    musicPlayer.pause();
                }
            }
            // Read progress from the game library and store it
            loadProgress();
            // loadProgress must come first, so the saved values are the ones the native level has
            // just produced.
            saveProgress();
        }

        // Restart track when returning to the menus
        if ((lastScreenIndex == 2 && screenIndex != 7) || lastScreenIndex == 6)
        {
            // Leaving the in-game menu for anything but the level, or leaving screen 6, restarts
            // the menu track.
            playMusic(R.raw.menutrack, true);
        }

        // Entering the level
        if (screenIndex == 7)
        {
            // Update performance stats
            if (framesPerSecond == 0)
            {
                long thisTime = SystemClock.uptimeMillis();
                thisTime -= startTime; // Elapsed Milliseconds
                // Measured here only if the 600-frame menu sample was not reached. For example,
                // 120 frames over 3000 ms gives 40 fps.
                framesPerSecond = frameCount / (thisTime / 1000f);
            }

            // Resume music when returning from the in-game menu
            if (lastScreenIndex == 2)
            {
                // The paused track resumes unless it is the practice track while not in practice
                // mode. The player is skipped if music was off and no player exists.
                if (practiceMode || musicTrack != R.raw.practicetrack)
                {
                    if (musicPlayer != null)
                    {
                        musicPlayer.start();
                    }
                }
            }

            // GL Initialization
            currentGl.glViewport(0, 0, screenWidth, screenHeight);
            // An orthographic projection of 0..width by 0..height makes one GL unit equal one
            // screen pixel, with the origin at the bottom left.
            currentGl.glMatrixMode(GL10.GL_PROJECTION);
            currentGl.glLoadIdentity();
            currentGl.glOrthof(0.0f, screenWidth, 0.0f, screenHeight, 0.0f, 1.0f);
            currentGl.glMatrixMode(GL10.GL_MODELVIEW);
            currentGl.glLoadIdentity();

            // The level draws from the bound texture, so binding happens here before initGame and
            // drawFrame use it.
            currentGl.glEnable(GL10.GL_TEXTURE_2D);

            // Bind the Game Texture
            if (quality == 0)
            {
                // Use high quality texture
                currentGl.glBindTexture(GL10.GL_TEXTURE_2D, gameTexture);
            }
            else
            {
                // Use low quality texture
                currentGl.glBindTexture(GL10.GL_TEXTURE_2D, gameTexture4444);
            }

            // Define Blending
            currentGl.glEnable(GL10.GL_BLEND);
            // The same premultiplied blending the menus use. The clear colour set next is the
            // level background.
            currentGl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

            // Clear Screen
            currentGl.glClearColor(0.15f, 0.47f, 0.47f, 1.0f);

            // Set OpenGL Array State for Geometry
            if (useVertexArrays)
            {
                // Vertex and texture-coordinate arrays are enabled only when drawing with arrays.
                // The draw_texture path does not use them.
                currentGl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                currentGl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }
            else
            {
                currentGl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                currentGl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }

            // Acquire wake lock, if available
            if (wakeLock != null && !wakeLock.isHeld())
            {
                // The wake lock is held only while in the level, and every move to a menu releases
                // it.
                wakeLock.acquire();
            }
        }
        else
        {
            // Release wake lock, if available
            if (wakeLock != null && wakeLock.isHeld())
            {
                // The isHeld checks avoid acquiring twice or releasing a lock that is not held.
                wakeLock.release();
            }

            // Initialize screen
            final ButtonLayer s = screens[screenIndex];
            // Each screen is told where it came from, so it can set up fades and music for that
            // move.
            s.onShow(lastScreenIndex);
        }
    }

    /**
     * Starts the given level in normal mode. setScreen(7) runs first so GL state and the wake lock
     * are in place before initGame, which also receives the current texture names and fps
     * measurement. Needs currentGl to be set.
     */
    public final void startLevel(int level)
    {
        // Start out in normal mode with the default soundtrack
        selectedLevel = level;
        // Resetting practiceMode lets the 0x1 event switch to practice again in this level.
        practiceMode = false;

        // Start the level
        setScreen(7);
        // Passing !checkedFrameRate asks the native code for a frame-rate check until one has been
        // reported through event 0x40.
        initGame(selectedLevel, useVertexArrays, !checkedFrameRate, framesPerSecond,
                gameTexture, gameTexture4444);
    }

    /**
     * Passes the level, render path, frame-rate check request, measured fps and both texture names
     * into native code.
     */
    public native void initGame(int levelIndex, boolean useVertexArrays, boolean checkFrameRate,
                         float framesPerSecond, int gameTexture, int gameTexture4444);

    /**
     * Gives the native library the full, uncropped screen size in pixels.
     */
    public native void initLibrary(int width, int height);

    // Setup OpenGL state
    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // Runs when a GL surface is created. It sets fixed state, chooses between array and
        // draw_texture rendering, drops all button textures and reloads both game textures in the
        // new context, then raises the render thread's priority.
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

        // Everything is drawn flat in 2D, so depth, lighting and fog are off.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_FOG);

        // Extension, version and renderer strings may be null. Every check below tests for null
        // first.
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        String version = gl.glGetString(GL10.GL_VERSION);
        String renderer = gl.glGetString(GL10.GL_RENDERER);

        // Detect software renderers
        boolean slow = renderer != null && renderer.contains("PixelFlinger");

        // Detect OpenGL ES 1.0
        boolean oldGl = version != null && version.contains("1.0");

        // Detect missing extensions
        boolean noDrawTexture = !(extensions != null && extensions.contains("draw_texture"));

        // Capability checks whose results are not used
        if (!slow && oldGl)
        {
            extensions.contains("vertex_buffer_object");
        }
        Build.PRODUCT.contains("morrison");

        // Use array rendering if draw_texture is not supported
        if (noDrawTexture)
        {
            // Without the draw_texture extension, quads must be drawn with vertex arrays.
            useVertexArrays = true;
        }
        else
        {
            useVertexArrays = false;
        }

        // Clear all GL textures
        menuBackground.release(null);
        // Textures from an earlier surface belong to a context that no longer exists. Every
        // button, shared and per-screen, is released with a null GL rather than a live one.
        linkButton.release(null);
        soundtrackButton.release(null);
        for (int i = 0; i < screens.length; i++)
        {
            ButtonLayer s = screens[i];
            for (int j = 0; j < s.children.size(); j++)
            {
                s.children.get(j).release(null);
            }
        }
        // Zeroed first, so a skipped or failed load leaves 0 or -1 instead of a stale name.
        gameTexture = 0;
        gameTexture4444 = 0;

        // Load Textures
        if (gameTextureRes != 0)
        {
            // One ARGB_8888 and one ARGB_4444 copy are loaded. setScreen binds the first when
            // quality is 0 and the second otherwise.
            gameTexture = loadTexture(activity, gl, gameTextureRes, screenHeight,
                    Bitmap.Config.ARGB_8888);
        }
        if (gameTexture4444Res != 0)
        {
            // The screen height decides the magnification filter, as described in loadTexture.
            gameTexture4444 = loadTexture(activity, gl, gameTexture4444Res, screenHeight,
                    Bitmap.Config.ARGB_4444);
        }

        try
        {
            // Raise render thread priority
            Thread.currentThread().setPriority(8);
        }
        catch (Exception ignored)
        {
        }
    }

    // Called when rendering surface is resized
    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Projection covers the new size in pixels, with the origin at the bottom left, matching
        // setScreen's setup for the level.
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0.0f, width, 0.0f, height, 0.0f, 1.0f);
        // Flat shading and dithering apply to all drawing. The modelview stack is selected last,
        // so later matrix calls act on it.
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glEnable(GL10.GL_DITHER);

        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // 0x10000 is 1.0 in 16.16 fixed point, so the current colour is opaque white.
        gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    // Draw a frame
    @Override
    public final void onDrawFrame(GL10 gl)
    {
        // In double speed, one extra updateAndDraw runs and is padded to at least 15 ms before the
        // regular one. For example, an extra step that takes 6 ms is followed by a 9 ms sleep.
        if (doubleSpeed)
        {
            // Run an extra update step, spaced at least 15 ms before the next one
            final long frameTime = 15;
            // The start time is taken before the extra step, so its own run time counts toward the
            // 15 ms.
            final long nowTime = SystemClock.uptimeMillis();
            updateAndDraw(gl, false);

            // Sleep the remainder of the frame time
            while (true)
            {
                // Determine remaining portion of frame time
                final long sleepTime = frameTime - (SystemClock.uptimeMillis() - nowTime);
                // Loops because sleep can return early when interrupted. The remainder is
                // recomputed each time.
                if (sleepTime <= 0)
                {
                    break;
                }
                try
                {
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        // The regular step runs every frame, whether or not the extra step ran.
        updateAndDraw(gl, true);

        if (limitFrameRate)
        {
            // Limit total frames per second to 60
            final long frameTime = 16;

            // Wait for any remaining frame time
            if (lastFrameTime != 0)
            {
                // Waits until 16 ms have passed since the previous limited frame ended, which is
                // about 60 fps. If 5 ms have passed, it sleeps 11 ms.
                while (true)
                {
                    // Determine remaining portion of frame time
                    final long sleepTime = frameTime - (SystemClock.uptimeMillis() - lastFrameTime);
                    // A frame that already took 16 ms or more does not wait at all.
                    if (sleepTime <= 0)
                    {
                        break;
                    }
                    // Sleep the remainder of the frame time
                    try
                    {
                        Thread.sleep(sleepTime);
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                }
            }

            // Store the frame time
            lastFrameTime = SystemClock.uptimeMillis();
        }
    }
}
