/*
 * Holds what one menu screen keeps between frames: its buttons, its fade in or out, the touch in
 * progress and a press waiting to run. Subclasses add buttons in their constructors and implement
 * onPress. onShow resets the fade and touch state each time the screen comes up, and fadeOut
 * records which press runs once the fade has ended. The fade, delay and touch fields are advanced
 * by the game's frame loop, which reads them every frame.
 */
package com.dravavel.impossiblegame;

import java.util.ArrayList;

/**
 * One menu screen: its buttons, its fade and the touch on it. ImpossibleGame.updateAndDraw runs
 * the fades and the touches, and calls onPress with the index of the button released.
 */
abstract class ButtonLayer
{
    public final ImpossibleGame game;
    /**
     * TouchButtons, in the small layout.
     */
    public final ArrayList<TouchButton> children = new ArrayList<>();
    /**
     * Back returns from this screen to the main menu; the menu background is drawn over it.
     */
    public final boolean canReturn;
    /**
     * The link and soundtrack buttons are shown.
     */
    public final boolean drawLogo;
    /**
     * 0 idle, 1 fading in, 2 fading out.
     */
    public int state;
    /**
     * Fade level, from 0 dark to 1 shown.
     */
    public float fadeLevel;
    /**
     * Music volume while the music fades out with the screen.
     */
    public float fadeVolume;
    public boolean fadeMusic;
    /**
     * The onPress index that runs once the fade-out ends.
     */
    public int pendingPress;
    /**
     * Frames left before onPress(delayedPress) runs.
     */
    public int pressDelay;
    public int delayedPress;
    /**
     * The button under the touch when it began, the button held now or -1, and whether the touch
     * went on in the last frame.
     */
    public int touchedButton = -1;
    public int pressedButton = -1;
    public boolean wasTouching;

    public ButtonLayer(ImpossibleGame game, boolean canReturn, boolean drawLogo)
    {
        this.game = game;
        this.canReturn = canReturn;
        this.drawLogo = drawLogo;
    }

    /**
     * Adds a button centred at x, y.
     */
    public final void addButton(int image, int pressedImage, int x, int y)
    {
        children.add(new TouchButton(game, image, pressedImage, x, y, true));
    }

    /**
     * Runs the action of a button, or the one a fade-out was begun for.
     */
    public abstract void onPress(int index);

    /**
     * Fades the screen out, and the music with it when fadeMusic, then runs onPress(index).
     */
    public final void fadeOut(int index, boolean fadeMusic)
    {
        // The fade-out starts fully shown, at 1, and runs down; pendingPress is handed to onPress
        // when it ends.
        state = 2;
        fadeLevel = 1;
        pendingPress = index;
        this.fadeMusic = fadeMusic;
        // The volume starts at full even when fadeMusic is false, so a value left by an earlier
        // fade never carries over.
        fadeVolume = 1;
    }

    /**
     * Sets the screen up as it is shown, coming from previousScreen.
     */
    public void onShow(int previousScreen)
    {
        // Every field a previous visit may have left set is reset here, so a screen reused across
        // visits starts with no held button and no waiting delayed press; subclasses that override
        // onShow call this first.
        state = 1;
        fadeLevel = 0;
        fadeMusic = false;
        pressDelay = 0;
        touchedButton = -1;
        pressedButton = -1;
        wasTouching = false;
    }
}
