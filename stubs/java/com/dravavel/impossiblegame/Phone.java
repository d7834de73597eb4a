/*
 * Runs ImpossibleGameActivity under Robolectric and reads the steps of the file named by the input
 * system property. Each step becomes a frame, touch, key, menu or lifecycle call, and the screen,
 * sounds, music and any started web page are printed after it. The saved preferences are printed
 * at the end.
 */
package com.dravavel.impossiblegame;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Stand-in for the phone: its GPU, render thread and touch screen. Under Robolectric it launches
 * ImpossibleGameActivity, plays the render thread with a GL stand-in that draws nothing, and
 * hands the activity the steps of an input file (the README lists them), printing what follows
 * each. Each frame is 16 ms of the clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class Phone
{
    public ActivityController<ImpossibleGameActivity> controller;
    public ImpossibleGameActivity activity;
    public ImpossibleGame game;
    public GL10 gl;
    /**
     * Whether the GL has draw_texture.
     */
    public boolean drawTexture = true;
    /**
     * The GL calls of the last frame, each its name and arguments.
     */
    public final List<String> calls = new ArrayList<>();
    private int textureNames;
    private float x;
    private float y;
    private Menu menu;

    @Test
    public void play() throws Exception
    {
        if (Boolean.getBoolean("large"))
        {
            RuntimeEnvironment.setQualifiers("w800dp-h480dp-land-mdpi");
        }
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input"))))
        {
            if (!line.isBlank() && !line.startsWith("#"))
            {
                System.out.println(line + " | " + step(line));
            }
        }
        System.out.println("saved: " + new TreeMap<>(prefs().getAll()));
    }

    public void start()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildActivity(ImpossibleGameActivity.class).setup();
        activity = controller.get();
        game = activity.game;
        // Unlike a real GL, this proxy draws nothing. glGenTextures hands out the names 1, 2, 3
        // and so on, glGetString reports draw_texture only while drawTexture is set, and every
        // other call returns 0, false or null.
        gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] {GL10.class, GL11.class, GL11Ext.class}, (proxy, method, args) ->
                {
                    calls.add(method.getName() + " " + Arrays.deepToString(args));
                    switch (method.getName())
                    {
                        case "glGenTextures":
                            ((int[]) args[1])[(int) args[2]] = ++textureNames;
                            return null;
                        case "glGetString":
                            return (int) args[0] != GL10.GL_EXTENSIONS ? "OpenGL ES-CM 1.1 stand-in"
                                    : drawTexture ? "GL_OES_draw_texture" : "";
                        default:
                            Class<?> type = method.getReturnType();
                            return type == int.class ? (Object) 0 : type == boolean.class ? false : null;
                    }
                });
        game.onSurfaceCreated(gl, null);
        game.onSurfaceChanged(gl, game.screenWidth, game.screenHeight);
    }

    public SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ImpossibleGame", 0);
    }

    /**
     * Unlike a phone's render thread, frames run on the test thread only when asked, and each one
     * first idles the main looper for 16 ms.
     */
    public void frame()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        calls.clear();
        game.onDrawFrame(gl);
    }

    /**
     * Plays one step and tells what follows it.
     */
    public String step(String line)
    {
        String[] words = line.trim().split("\\s+");
        switch (words[0])
        {
            case "frames":
                for (int i = Integer.parseInt(words[1]); i > 0; i--)
                {
                    frame();
                }
                break;
            case "down":
            case "move":
                x = Float.parseFloat(words[1]);
                y = Float.parseFloat(words[2]);
                touch(words[0].equals("down") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE);
                break;
            case "up":
                touch(MotionEvent.ACTION_UP);
                break;
            case "key":
            case "keyup":
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + words[1].toUpperCase());
                activity.dispatchKeyEvent(new KeyEvent(words[0].equals("key") ? KeyEvent.ACTION_DOWN
                        : KeyEvent.ACTION_UP, code));
                break;
            case "menu":
                menu(words[1]);
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "restart":
                controller.pause().stop().destroy();
                start();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        return report();
    }

    private void touch(int action)
    {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * "open" opens the options menu, "close" closes it, and an item's id chooses that item and
     * closes it, opening it first where it is closed.
     */
    private void menu(String word)
    {
        if (menu == null)
        {
            menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        }
        if (word.equals("open"))
        {
            return;
        }
        if (!word.equals("close"))
        {
            int id = activity.getResources().getIdentifier(word, "id", activity.getPackageName());
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        }
        activity.onPanelClosed(Window.FEATURE_OPTIONS_PANEL, menu);
        menu = null;
    }

    private String report()
    {
        StringBuilder out = new StringBuilder("screen " + game.screenIndex + ", sounds");
        ShadowSoundPool pool = shadowOf(game.soundPool);
        for (int sound : new int[] {R.raw.boop, R.raw.explosion, R.raw.fireworks, R.raw.medal})
        {
            if (pool.wasResourcePlayed(sound))
            {
                out.append(' ').append(activity.getResources().getResourceEntryName(sound));
            }
        }
        pool.clearPlayed();
        out.append(", music ").append(game.musicTrack == 0 ? "none"
                : activity.getResources().getResourceEntryName(game.musicTrack));
        out.append(game.musicPlayer != null && game.musicPlayer.isPlaying() ? " playing" : " stopped");
        Intent page = shadowOf(activity).getNextStartedActivity();
        if (page != null)
        {
            out.append(", web ").append(page.getAction()).append(' ').append(page.getData());
        }
        if (game.screenIndex == 4)
        {
            out.append(", stats: ").append(((StatsScreen) game.screens[4]).text.replace('\n', ';'));
        }
        return out.toString();
    }
}
