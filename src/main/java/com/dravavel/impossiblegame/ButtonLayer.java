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
    public float scaleY;
    /**
     * Music volume while flipped, that is while the music fades out with the screen.
     */
    public float scaleX;
    public boolean flipped;
    /**
     * The onPress index that runs once the fade-out ends.
     */
    public int spriteIndex;
    /**
     * Frames left before onPress(frameIndex) runs.
     */
    public int tapCount;
    public int frameIndex;
    /**
     * The button under the touch when it began, the button held now or -1, and whether a touch
     * goes on.
     */
    public int lastX = -1;
    public int lastY = -1;
    public boolean locked;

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
        state = 2;
        scaleY = 1;
        spriteIndex = index;
        flipped = fadeMusic;
        scaleX = 1;
    }

    /**
     * Sets the screen up as it is shown, coming from previousScreen.
     */
    public void onRelease(int previousScreen)
    {
        state = 1;
        scaleY = 0;
        flipped = false;
        tapCount = 0;
        lastX = -1;
        lastY = -1;
        locked = false;
    }
}
