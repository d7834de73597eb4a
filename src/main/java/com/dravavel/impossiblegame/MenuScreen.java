/*
 * Builds the four button menus from a type number and maps each button index to a screen change, a
 * practice switch or a level start. Presses on the in-game menu and on level select first call
 * fadeOut with the index raised by FADED; when the fade ends onPress is called again with that
 * raised index, which % FADED brings back before it is acted on. Only level select fades the music
 * along with the screen.
 */
package com.dravavel.impossiblegame;

/**
 * A menu of buttons. Type 0 is level complete, 1 the main menu, 2 the in-game menu and 3 level
 * select.
 */
final class MenuScreen extends ButtonLayer
{
    /**
     * onPress indexes from FADED up run the button index - FADED once its fade-out has ended.
     */
    private static final int FADED = 100;
    /**
     * Main menu button i leads to MAIN_MENU_SCREENS[i]: play to 1, help to 3 and stats to 4, in
     * the order the buttons are added.
     */
    private static final int[] MAIN_MENU_SCREENS = {1, 3, 4};

    public final int type;

    public MenuScreen(ImpossibleGame game, int type)
    {
        // Level complete and level select return to the main menu on back, and only the main menu
        // draws the logo buttons.
        super(game, type == 0 || type == 3, type == 1);
        this.type = type;
        switch (type)
        {
            case 0:
                addButton(R.drawable.continuebutton, R.drawable.continuebuttonpressed, 240, 120);
                break;
            case 1:
                addButton(R.drawable.playbutton, R.drawable.playbuttonpressed, 240, 200);
                addButton(R.drawable.helpbutton, R.drawable.helpbuttonpressed, 240, 150);
                addButton(R.drawable.statsbutton, R.drawable.statsbuttonpressed, 240, 100);
                break;
            case 2:
                addButton(R.drawable.resumebutton, R.drawable.resumebuttonpressed, 240, 220);
                addButton(R.drawable.practicebutton, R.drawable.practicebuttonpressed, 240, 160);
                addButton(R.drawable.mainmenubutton, R.drawable.mainmenubuttonpressed, 240, 100);
                break;
            default:
                addButton(R.drawable.level1button, R.drawable.level1buttonpressed, 240, 190);
                addButton(R.drawable.level2button, R.drawable.level2buttonpressed, 240, 130);
                break;
        }
    }

    @Override
    public void onPress(int index)
    {
        // Leaving the in-game menu and starting a level fade out first
        if (type >= 2 && index < FADED)
        {
            // Example: level 2 pressed on level select gives fadeOut(101, true); when onPress(101)
            // comes back, 101 % 100 is 1 and startLevel(1) runs.
            fadeOut(index + FADED, type == 3);
            return;
        }
        // Types 0 and 1 arrive with a plain index, which % FADED leaves unchanged.
        index %= FADED;
        switch (type)
        {
            case 0:
                game.setScreen(0);
                break;
            case 1:
                game.setScreen(MAIN_MENU_SCREENS[index]);
                break;
            case 2:
                // Practice lasts until the level is left
                if (index == 1)
                {
                    game.practiceActive = true;
                }
                // Main menu leads to screen 0, while resume and practice both lead to screen 7.
                game.setScreen(index == 2 ? 0 : 7);
                break;
            default:
                // Starting a level from level select always clears practice.
                game.practiceActive = false;
                game.startLevel(index);
                break;
        }
    }
}
