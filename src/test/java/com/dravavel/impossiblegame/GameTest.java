/*
 * Plays the whole game through the activity under Robolectric: a Phone object starts it, runs
 * frames, feeds touches, keys, menu and lifecycle events, and records the GL calls and one report
 * line per step. Steps are a short script split by ';', such as "down x y", "frames n" or "key
 * back", and play joins their reports a line each, so assertions match the end of the last report
 * or search the whole text. Taps are screen pixels with y down, so on a 320-high screen the play
 * button at layout y 200 is tapped at y 120.
 */
package com.dravavel.impossiblegame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the game does, played as the start plays it: the activity under Robolectric, the phone
 * stand-in rendering frames and touching the 480x320 screen (y down).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class GameTest
{
    /**
     * Play at screen y 120, 30 frames for level select to fade in, level 1 at screen y 130 (layout
     * 190), then 25 frames for the fade-out to end and the level to begin.
     */
    private static final String LEVEL_1 = tap(240, 120) + "; frames 30; " + tap(240, 130) + "; frames 25";
    /**
     * From the start to the first step of level 1, the player at step 1.
     */
    private static final String START = "frames 30; " + LEVEL_1;
    /**
     * Pressed and released a frame apart, so the game sees the held flag during a frame.
     */
    private static final String BACK = "key back; frames 1; keyup back";
    private static final String JUMP = "key space; frames 1; keyup space";

    private final Phone phone = new Phone();

    private static String tap(int x, int y)
    {
        // One frame held and one after the release: the press runs on the frame that sees the
        // touch end.
        return "down " + x + " " + y + "; frames 1; up; frames 1";
    }

    /**
     * Plays steps split by ';' and returns their reports, a line each.
     */
    private String play(String steps)
    {
        StringBuilder reports = new StringBuilder();
        for (String step : steps.split(";"))
        {
            reports.append('\n').append(phone.step(step));
        }
        return reports.toString();
    }

    @Test
    public void startShowsTheMainMenuWithRestoredOptions()
    {
        // Written before start, so onCreate reads them.
        phone.prefs().edit().putBoolean("soundfx", false).putInt("quality", 1).commit();
        phone.start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, phone.activity.getRequestedOrientation());
        assertTrue((phone.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // mRenderer is the view's private field, read by reflection.
        assertSame(phone.game, ReflectionHelpers.getField(phone.activity.view, "mRenderer"));
        // A report gives the screen, the sounds of that frame, then the music track and whether it
        // plays.
        assertTrue(play("frames 1").endsWith("screen 0, sounds, music menutrack playing"));
        assertEquals(1, phone.game.screens[0].state);
        assertFalse(phone.game.soundFxEnabled);
        assertEquals(1, phone.game.quality);
        // These rectangles hold the points linkButtonsOpenTheirPages taps: screen y 285 and 300
        // are layout y 35 and 20.
        assertTrue(phone.calls.contains("glDrawTexfOES [140.0, 25.0, 0.0, 200.0, 20.0]"));
        assertTrue(phone.calls.contains("glDrawTexfOES [240.0, 15.0, 0.0, 160.0, 10.0]"));
    }

    @Test
    public void releasedPressesRunTheirButtonAndBackReturns()
    {
        phone.start();
        play(tap(240, 120));
        assertEquals("ignored while fading in", 0, phone.game.screenIndex);
        // Pressed on play, then moved to screen y 170, the help button at layout 150; the release
        // runs nothing, as the touch left the button it began on.
        play("frames 30; down 240 120; frames 1; move 240 170; frames 1; up; frames 1");
        assertEquals("slid off", 0, phone.game.screenIndex);
        play(tap(240, 120));
        assertEquals(1, phone.game.screenIndex);
        // Back on level select plays its sound and returns to screen 0 within that step; a second
        // back on the main menu keeps the activity running.
        assertTrue(play(BACK).contains("screen 0, sounds boop,"));
        play("frames 30; " + BACK);
        assertEquals(0, phone.game.screenIndex);
        assertFalse(phone.activity.isFinishing());
    }

    @Test
    public void linkButtonsOpenTheirPages()
    {
        phone.start();
        // Each report ends with the view intent the button sent.
        assertTrue(play("frames 30; " + tap(240, 285))
                .endsWith("web android.intent.action.VIEW http://studio.example/game"));
        assertTrue(play(tap(300, 300))
                .endsWith("web android.intent.action.VIEW http://studio.example/game/soundtrack"));
    }

    @Test
    public void levelJumpsAndExplodes()
    {
        phone.start();
        // After 10 of the 25 frames the level-select fade-out still shows screen 1, and the music
        // has already dropped, since level select fades it.
        play("frames 30; " + tap(240, 120) + "; frames 30; " + tap(240, 130) + "; frames 10");
        assertEquals("fading out", 1, phone.game.screenIndex);
        assertTrue(shadowOf(phone.game.musicPlayer).getLeftVolume() < 1);
        assertTrue(play("frames 15").endsWith("screen 7, sounds, music soundtrack playing"));
        assertEquals(1, phone.game.getNumbAttempts());
        // A touch away from any button makes the player jump.
        play("down 300 200; frames 1; up");
        assertEquals(1, phone.game.getNumbJumps());
        // 148 frames on, the player explodes: the music drops to 0 and the second attempt is
        // counted, and one frame later the run restarts at full volume.
        assertTrue(play("frames 148").endsWith("screen 7, sounds explosion, music soundtrack playing"));
        assertEquals(0f, shadowOf(phone.game.musicPlayer).getLeftVolume(), 0f);
        assertEquals(2, phone.game.getNumbAttempts());
        play("frames 1");
        assertEquals("the run restarted with its track", 1f,
                shadowOf(phone.game.musicPlayer).getLeftVolume(), 0f);
    }

    @Test
    public void levelCompleteKeepsProgress()
    {
        phone.start();
        // Three jumps at fixed frame gaps clear level 1; the level-complete screen 6 stops the
        // music.
        assertTrue(play(START + "; frames 129; " + JUMP + "; frames 149; " + JUMP + "; frames 149; "
                + JUMP + "; frames 169").endsWith("screen 6, sounds fireworks, music soundtrack stopped"));
        // A finish with no flags saves 100 and unlocks medal 3.
        assertEquals(100, phone.prefs().getInt("noFlagProgress", 0));
        assertTrue(phone.prefs().getBoolean("medal3Unlocked", false));
        // Continue at layout y 120 is tapped at screen y 200 and returns to the main menu.
        assertTrue(play("frames 30; " + tap(240, 200)).endsWith("screen 0, sounds, music menutrack playing"));
    }

    @Test
    public void halfwayMedalPlaysItsSoundAndIsSaved()
    {
        phone.start();
        // Two jumps in, medal 2 plays its sound; back then saves it, with medal 3 still locked.
        assertTrue(play(START + "; frames 129; " + JUMP + "; frames 149; " + JUMP + "; frames 19")
                .endsWith("screen 7, sounds medal, music soundtrack playing"));
        play(BACK);
        assertTrue(phone.prefs().getBoolean("medal2Unlocked", false));
        assertFalse(phone.prefs().getBoolean("medal3Unlocked", false));
    }

    @Test
    public void inGameMenuPausesResumesAndLeavesTheLevel()
    {
        phone.start();
        play(START);
        // Back in a level opens the in-game menu, screen 2, and stops the music.
        assertTrue(play(BACK).contains("screen 2, sounds boop, music soundtrack stopped"));
        // Screen y 100 is resume at layout 220, and after its fade the level goes on.
        assertTrue(play("frames 30; " + tap(240, 100) + "; frames 30")
                .endsWith("screen 7, sounds, music soundtrack playing"));
        // Opening the options menu during a level has the same effect as back.
        assertTrue(play("menu open; frames 1").endsWith("screen 2, sounds boop, music soundtrack stopped"));
        // Screen y 220 is main menu at layout 100; leaving the level saves the attempt count.
        assertTrue(play("menu close; frames 30; " + tap(240, 220) + "; frames 30")
                .endsWith("screen 0, sounds, music menutrack playing"));
        assertEquals(1, phone.prefs().getInt("numbAttempts", 0));
    }

    @Test
    public void practiceRestartsFromTheLastFlag()
    {
        phone.start();
        // Practice sits at the layout centre, y 160 both ways, and plays its own track.
        assertTrue(play(START + "; " + BACK + "; frames 30; " + tap(240, 160) + "; frames 30")
                .endsWith("screen 7, sounds, music practicetrack playing"));
        String flag = "key dpad_left; frames 1; keyup dpad_left";
        play("frames 12; " + flag + "; frames 79; " + flag);
        String death = "screen 7, sounds explosion, music practicetrack playing";
        assertTrue(play("frames 50").endsWith(death));
        assertTrue("from the last flag", play("frames 51").endsWith(death));
        play("key dpad_right; frames 1; keyup dpad_right; frames 50");
        assertTrue("from the flag left", play("frames 131").endsWith(death));
        play(BACK);
        // The -1 default proves noFlagProgress was written as 0: practice runs save only practice
        // progress.
        assertEquals(25, phone.prefs().getInt("practiceProgress", 0));
        assertEquals(0, phone.prefs().getInt("noFlagProgress", -1));
        // Starting level 1 again from level select plays the normal track, since that path clears
        // practiceActive.
        assertTrue("practice ends with the level", play("frames 30; " + tap(240, 220) + "; frames 60; "
                + LEVEL_1).endsWith("screen 7, sounds, music soundtrack playing"));
    }

    @Test
    public void statsShowWhatIsSaved()
    {
        // Saved before start, these reach the fields StatsScreen reads through the setters in
        // onCreate.
        phone.prefs().edit().putInt("numbJumps", 5).putInt("numbAttempts", 9).putInt("noFlagProgress", 70)
                .putInt("practiceProgress2", 40).putBoolean("medal4Unlocked", true).commit();
        phone.start();
        // Screen y 220 is the stats button at layout 100, screen 4.
        play("frames 30; " + tap(240, 220));
        assertEquals(4, phone.game.screenIndex);
        // noFlagProgress is level 1's key and practiceProgress2 level 2's, and medal4Unlocked
        // fills the fourth place.
        assertEquals("Jumps: 5\nAttempts: 9\nLevel 1: practice 0%, no flags 70%\n"
                + "Level 2: practice 40%, no flags 0%\nMedals: - - - 4 - -",
                ((StatsScreen) phone.game.screens[4]).text);
    }

    @Test
    public void helpPagesLeadBackToTheMainMenu()
    {
        phone.start();
        // Screen y 170 is help at layout 150; each page is a full-screen button, so a tap at the
        // centre turns it.
        play("frames 30; " + tap(240, 170));
        assertEquals(3, phone.game.screenIndex);
        play("frames 30; " + tap(240, 160));
        assertEquals(5, phone.game.screenIndex);
        play("frames 30; " + tap(240, 160));
        assertEquals(0, phone.game.screenIndex);
    }

    @Test
    public void optionsTakeEffectAndAreSaved()
    {
        phone.start();
        // Turning music off stops the menu track on the next frame and is saved at once.
        assertTrue(play("frames 1; menu music; frames 1").endsWith("music menutrack stopped"));
        assertFalse(phone.prefs().getBoolean("music", true));
        assertTrue(play("menu music; frames 1").endsWith("music menutrack playing"));
        // Sound effects off and quality flipped to 1, then into level select, where back plays no
        // sound.
        play("menu soundfx; menu quality; frames 30; " + tap(240, 120));
        assertFalse(play(BACK).contains("boop"));
        assertFalse(phone.prefs().getBoolean("soundfx", true));
        assertEquals(1, phone.prefs().getInt("quality", 0));
        play("frames 30; " + LEVEL_1);
        // With quality 1 the level binds the 4444 game texture.
        assertTrue(phone.calls.contains("glBindTexture [3553, " + phone.game.gameTexture4444 + "]"));
    }

    @Test
    public void progressSurvivesARestart()
    {
        phone.start();
        // One jump 59 frames into level 1, back, main menu, then the activity is created again
        // from the saved preferences.
        play(START + "; frames 59; " + JUMP + "; " + BACK + "; frames 30; " + tap(240, 220) + "; restart");
        assertEquals(1, phone.game.getNumbJumps());
        assertEquals(1, phone.game.getNumbAttempts());
        assertEquals(10, phone.game.getProgress(0, false));
        assertEquals(1, phone.game.numbJumps);
    }

    @Test
    public void pauseDuringALevelReturnsToTheInGameMenu()
    {
        phone.start();
        play(START + "; frames 10; pause");
        assertTrue(phone.game.gamePaused);
        int position = phone.game.musicPosition;
        assertTrue(position > 0);
        // Resuming from a pause during a level shows the in-game menu with the music stopped.
        assertTrue(play("resume; frames 1").endsWith("screen 2, sounds, music soundtrack stopped"));
        play("frames 30; " + tap(240, 100) + "; frames 30");
        assertTrue(phone.game.musicPlayer.isPlaying());
        // Resume from the in-game menu carries the track on past the saved position.
        assertTrue(phone.game.musicPlayer.getCurrentPosition() > position);
    }

    @Test
    public void pauseInTheMenusResumesTheMenuTrack()
    {
        phone.start();
        play("frames 30; pause");
        int position = phone.game.musicPosition;
        assertTrue(position > 0);
        // In the menus the track restarts at or past where it was paused.
        assertTrue(play("resume; frames 1").endsWith("music menutrack playing"));
        assertTrue(phone.game.musicPlayer.getCurrentPosition() >= position);
    }

    @Test
    public void fastMenusLimitTheFrameRate()
    {
        phone.start();
        // The clock stands still between frames here, so the menus look fast and the check picks
        // limitFrameRate; back saves both flags.
        play(START);
        assertTrue(phone.game.limitFrameRate);
        assertFalse(phone.game.doubleSpeed);
        play(BACK);
        assertTrue(phone.prefs().getBoolean("checkedFrameRate", false));
        assertTrue(phone.prefs().getBoolean("limitFrameRate", false));
    }

    @Test
    public void slowMenusDoubleTheSpeed()
    {
        phone.start();
        play("frames 30");
        // Ten seconds between frames make the menus look slow, which turns doubleSpeed on.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        play(tap(240, 120) + "; frames 30; " + tap(240, 130));
        // No frame after the level's first: with the clock stopped, a doubled frame would wait on
        for (int i = 0; i < 30 && phone.game.screenIndex != 7; i++)
        {
            phone.frame();
        }
        assertTrue(phone.game.doubleSpeed);
        assertTrue(phone.game.checkedFrameRate);
    }

    @Test
    public void noFrameRateCheckOnceChecked()
    {
        // Once checkedFrameRate is saved, starting a level leaves limitFrameRate off.
        phone.prefs().edit().putBoolean("checkedFrameRate", true).commit();
        phone.start();
        play(START);
        assertFalse(phone.game.limitFrameRate);
    }

    @Test
    public void surfaceLoadsTexturesAndButtonsDrawAndRelease()
    {
        phone.start();
        // Both game textures exist once the surface is made, the 4444 one with the higher id.
        assertTrue(phone.game.gameTexture > 0 && phone.game.gameTexture4444 > phone.game.gameTexture);
        play("frames 30; down 240 120; frames 1");
        TouchButton button = phone.game.screens[0].children.get(0);
        // The 160x40 play button at 240, 200 draws at 160, 180 at scale 1, and while held binds
        // its pressed texture.
        assertTrue(phone.calls.contains("glDrawTexfOES [160.0, 180.0, 0.0, 160.0, 40.0]"));
        assertTrue(phone.calls.contains("glBindTexture [3553, " + button.pressedSprite.texture + "]"));
        int texture = button.sprite.texture;
        // Leaving the main menu deletes the normal texture and zeroes its id.
        play("up; frames 1");
        assertTrue(phone.calls.contains("glDeleteTextures [1, [" + texture + "], 0]"));
        assertEquals(0, button.sprite.texture);
    }

    @Test
    public void withoutDrawTextureButtonsAreTexturedQuads()
    {
        phone.drawTexture = false;
        phone.start();
        play("frames 1");
        assertTrue(phone.calls.contains("glDrawArrays [5, 0, 4]"));
        assertFalse(phone.calls.stream().anyMatch(call -> call.startsWith("glDrawTexfOES")));
        float[] vertices = new float[8];
        phone.game.menuVertices.get(0, vertices);
        // The buffer keeps the last quad drawn, the 160x40 stats button centred at 240, 100, in
        // strip order.
        assertArrayEquals(new float[] {160, 80, 320, 80, 160, 120, 320, 120}, vertices, 0);
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void largeScreensUseTheLargeLayout()
    {
        phone.start();
        // On 800x480 the link button uses the large layout and answers a touch at screen y 430.
        play("frames 30; down 240 430; frames 1");
        assertTrue(phone.calls.contains("glDrawTexfOES [233.5, 37.0, 0.0, 333.0, 30.0]"));
        assertTrue(play("up; frames 1").endsWith("web android.intent.action.VIEW http://studio.example/game"));
        // Play is tapped at 400, 180 on the larger screen.
        play(tap(400, 180));
        assertEquals(1, phone.game.screenIndex);
    }

    @Test
    @Config(qualifiers = "w500dp-h340dp-land-mdpi")
    public void slightlyLargerScreensAreCroppedFromTheCentre()
    {
        phone.start();
        // The 480x320 layout is centred with 10 px offsets: screen 250, 130 is layout 240, 200,
        // the play button.
        play("frames 30; down 250 130; frames 1");
        assertTrue(phone.calls.contains("glDrawTexfOES [170.0, 190.0, 0.0, 160.0, 40.0]"));
        play("up; frames 1");
        assertEquals(1, phone.game.screenIndex);
    }
}
