/*
 * Shows the saved statistics on one full-screen panel button. Each time the screen is shown, the
 * text is built from the game's counters, progress percentages and medals, drawn in white onto a
 * mutable copy of the panel bitmap, and handed to the sprite as drawn, so the next texture made
 * for it carries the text. onPress does nothing, so back is the only way out.
 */
package com.dravavel.impossiblegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The player's statistics, written over the stats panel each time the screen is shown.
 */
final class StatsScreen extends ButtonLayer
{
    public String text = "";

    public StatsScreen(ImpossibleGame game)
    {
        super(game, true, false);
        addButton(R.drawable.statspanel, 0, 240, 160);
    }

    @Override
    public void onPress(int index)
    {
    }

    @Override
    public void onShow(int previousScreen)
    {
        super.onShow(previousScreen);
        StringBuilder medals = new StringBuilder("Medals:");
        for (int i = 0; i < 6; i++)
        {
            // Unlocked medals show their number from 1, locked ones a dash: medal 4 alone gives
            // "Medals: - - - 4 - -".
            medals.append(game.medalUnlocked[i] ? " " + (i + 1) : " -");
        }
        text = "Jumps: " + game.numbJumps + "\nAttempts: " + game.numbAttempts
                + "\nLevel 1: practice " + game.practiceProgress[0] + "%, no flags "
                + game.noFlagProgress[0] + "%\nLevel 2: practice " + game.practiceProgress[1]
                + "%, no flags " + game.noFlagProgress[1] + "%\n" + medals;

        // The panel's texture was released when a screen was last left, so it is made anew
        Sprite panel = children.get(0).sprite;
        panel.loadBitmap();
        // The Canvas needs a mutable bitmap, and drawing on a copy leaves the decoded bitmap clean
        // for the next showing.
        Bitmap bitmap = panel.bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(20);
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(bitmap);
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++)
        {
            // Lines start 20 px from the left with baselines 36 px apart from 40, so the fifth
            // line's baseline is at 184.
            canvas.drawText(lines[i], 20, 40 + 36 * i, paint);
        }
        panel.drawn = bitmap;
    }
}
