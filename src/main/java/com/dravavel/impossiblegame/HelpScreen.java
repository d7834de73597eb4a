/*
 * A help page is one full-screen button at the layout centre: a touch on page 0 moves on to screen
 * 5, and a touch on the other page returns to screen 0.
 */
package com.dravavel.impossiblegame;

/**
 * A help page, 0 or 1. Touching the page leads to the next page, and from the last one back to the
 * main menu.
 */
final class HelpScreen extends ButtonLayer
{
    public final int page;

    public HelpScreen(ImpossibleGame game, int page)
    {
        super(game, true, false);
        this.page = page;
        addButton(page == 0 ? R.drawable.help1 : R.drawable.help2, 0, 240, 160);
    }

    @Override
    public void onPress(int index)
    {
        game.setScreen(page == 0 ? 5 : 0);
    }
}
