/*
 * Plays the title menu through Emulator's key presses and checks the game's state after each one.
 * The state is read either through Emulator.getInt and Emulator.get or from static fields of Game,
 * GameTables, SmsMenu and Midlet. All tests share one running game, started once in startGame, so
 * they run in name order. Each test begins with goTo, which backs out of any sub-screen and steps
 * RIGHT to the item it needs. quitEndsTheMidletLast sorts last by name, so ending the midlet
 * cannot cut off another test.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title screens as a player reaches them with the device's keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Test
    public void logoGivesWayToTheTitleWithItsTablesLoaded() throws Exception {
        assertEquals(1, Emulator.getInt("screenState"));
        assertNotNull(Emulator.get(Midlet.game, "menuBackground"));
        assertNotNull(GameTables.itemData);
        assertNotNull(GameTables.mapObjects);
        assertEquals(240, Game.screenWidth);
        assertEquals(320, Game.screenHeight);
    }

    @Test
    public void leftAndRightWalkTheFiveItemsAndWrap() throws Exception {
        goTo(0);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("subState"));
        Emulator.press(Emulator.LEFT);
        // From item 1, the first LEFT goes to 0 and the second wraps round to 4.
        Emulator.press(Emulator.LEFT);
        assertEquals(4, Emulator.getInt("subState"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, Emulator.getInt("subState"));
    }

    @Test
    public void helpOpensEachTopicWhichScrollsAndClosesWithBack() throws Exception {
        goTo(2);
        Emulator.press(Emulator.FIRE);
        // subState 5 is the topic list and 7 is a topic's text; the DOWN at the end of each pass
        // moves the selection to the next topic, which the check at the top of the loop expects.
        assertEquals(5, Emulator.getInt("subState"));
        for (int topic = 0; topic < 3; topic++) {
            assertEquals(topic, Emulator.getInt("menuSelection"));
            Emulator.press(Emulator.FIRE);
            assertEquals(7, Emulator.getInt("subState"));
            Vector lines = Game.lineStarts;
            assertTrue(lines.size() > 2);
            // Only text taller than the screen height less 74 (246 on a 320-high screen) can
            // scroll; the longer UP hold must bring the offset back to exactly 0.
            if (lines.size() * Game.fontHeight > Game.screenHeight - 74) {
                Emulator.hold(Emulator.DOWN, 400);
                assertTrue(Game.scrollOffset > 0);
                Emulator.hold(Emulator.UP, 1000);
                assertEquals(0, Game.scrollOffset);
            }
            Emulator.press(Emulator.SOFT_RIGHT);
            assertEquals(5, Emulator.getInt("subState"));
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, Emulator.getInt("subState"));
    }

    @Test
    public void aboutShowsSmsMenuTextThenCreditsAndGoesBack() throws Exception {
        goTo(3);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, Emulator.getInt("subState"));
        assertEquals(9, SmsMenu.mode);
        assertTrue(Game.dialog.messages[9].length() > 0);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("infoPage"));
        Emulator.press(Emulator.LEFT);
        assertEquals(0, Emulator.getInt("infoPage"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(3, Emulator.getInt("subState"));
    }

    @Test
    public void quitEndsTheMidletLast() throws Exception {
        goTo(4);
        Emulator.press(Emulator.SOFT_LEFT);
        assertNull(Midlet.instance);
        assertFalse(((Boolean) Emulator.get(Midlet.game, "running")).booleanValue());
    }

    private static void goTo(int item) throws Exception {
        // States above 4 are sub-screens, and each SOFT_RIGHT backs out one level, for example
        // from 7 to 5 and then to 2.
        while (Emulator.getInt("subState") > 4) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        // RIGHT wraps after 4, so every item can be reached; going from 3 to 2 takes four presses,
        // through 4, 0 and 1.
        while (Emulator.getInt("subState") != item) {
            Emulator.press(Emulator.RIGHT);
        }
    }
}
