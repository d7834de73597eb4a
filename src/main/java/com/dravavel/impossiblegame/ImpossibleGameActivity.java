/*
 * Sets up a full-screen landscape window whose GLSurfaceView is rendered by the game, restores
 * options and progress from private preferences, and from then on only writes input and lifecycle
 * flags into the game's fields. Touches, keys and menu events never act themselves: they set
 * coordinates, held flags and counters that the game reads on its next frame. Pause records where
 * the music was and pauses the view, and resume restarts the view before the game is told.
 */
package com.dravavel.impossiblegame;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * The game's activity: a full-screen landscape GLSurfaceView rendered by ImpossibleGame. It
 * restores the options and progress that ImpossibleGame.saveProgress keeps, and hands the input
 * to the game's fields.
 */
public class ImpossibleGameActivity extends Activity
{
    public ImpossibleGame game;
    public GLSurfaceView view;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        game = new ImpossibleGame(this);
        view = new GLSurfaceView(this);
        view.setRenderer(game);
        setContentView(view);

        // Options
        SharedPreferences prefs = getSharedPreferences("ImpossibleGame", MODE_PRIVATE);
        // The editor is kept in the game for later saves; each default below is what a first run
        // gets.
        game.prefsEditor = prefs.edit();
        game.musicEnabled = prefs.getBoolean("music", true);
        game.soundFxEnabled = prefs.getBoolean("soundfx", true);
        // quality is 0 or 1, and the quality menu item flips it with 1 - quality.
        game.quality = prefs.getInt("quality", 0);
        game.doubleSpeed = prefs.getBoolean("doubleSpeed", false);
        game.limitFrameRate = prefs.getBoolean("limitFrameRate", false);
        game.checkedFrameRate = prefs.getBoolean("checkedFrameRate", false);

        // Progress, into the game library and from there into the game's fields
        game.setNumbJumps(prefs.getInt("numbJumps", 0));
        game.setNumbAttempts(prefs.getInt("numbAttempts", 0));
        // Medal keys are numbered from 1, so index 0 reads medal1Unlocked and index 5 reads
        // medal6Unlocked.
        for (int i = 0; i < 6; i++)
        {
            game.setMedalUnlocked(i, prefs.getBoolean("medal" + (i + 1) + "Unlocked", false));
        }
        // The first argument is the level, 0 or 1, and the boolean picks practice over no-flag
        // progress; level 1's keys have no suffix and level 2's end in 2.
        game.setProgress(0, true, prefs.getInt("practiceProgress", 0));
        game.setProgress(0, false, prefs.getInt("noFlagProgress", 0));
        game.setProgress(1, true, prefs.getInt("practiceProgress2", 0));
        game.setProgress(1, false, prefs.getInt("noFlagProgress2", 0));
        // Runs after all the setters above, so it fills the fields from values already handed
        // over.
        game.loadProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        // Raw view pixels, y down, truncated to int.
        game.touchX = (int) event.getX();
        game.touchY = (int) event.getY();
        game.touchState = action;
        // The counter goes up on every event, moves included, so two events with the same position
        // and action still differ.
        game.touchEvent++;
        // Moves and other pointer actions keep touching true; only an up or a cancel clears it.
        game.touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        // Consuming every event makes the activity receive the rest of each gesture.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Keys that onKey does not handle go on to the default handling.
        return onKey(keyCode, true) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return onKey(keyCode, false) || super.onKeyUp(keyCode, event);
    }

    /**
     * Sets a held flag on key down and clears it on key up, and returns true for the four handled
     * keys so they do not reach the default handling.
     */
    private boolean onKey(int keyCode, boolean down)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
                game.jumpHeld = down;
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                game.leftHeld = down;
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                game.rightHeld = down;
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Held while down: updateAndDraw acts on the press, and the activity stays
                game.pauseRequested = down;
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.options, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        // menuOpen stays true until onOptionsMenuClosed clears it.
        game.menuOpen = true;
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
        game.menuOpen = false;
    }

    /**
     * updateAndDraw starts or stops the music on its next frame.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.music)
        {
            game.musicEnabled = !game.musicEnabled;
        }
        else if (id == R.id.soundfx)
        {
            game.soundFxEnabled = !game.soundFxEnabled;
        }
        else if (id == R.id.quality)
        {
            // Flips quality between 0 and 1.
            game.quality = 1 - game.quality;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        // Saves only when one of the three options changed; any other item goes to the default
        // handling and saves nothing.
        game.saveProgress();
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // gamePaused is set first, and the view is paused only after the player has been stopped.
        game.gamePaused = true;
        MediaPlayer player = game.musicPlayer;
        // Recorded so that onResume can tell whether there is music to restart; a null player
        // counts as not playing.
        game.musicWasPlaying = player != null && player.isPlaying();
        if (game.musicWasPlaying)
        {
            // The position is taken before pausing, so the track can go on from it.
            game.musicPosition = player.getCurrentPosition();
            player.pause();
        }
        view.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The view resumes before gamePaused is cleared and game.onResume runs, the reverse of
        // onPause's order.
        view.onResume();
        game.gamePaused = false;
        game.onResume();
    }
}
