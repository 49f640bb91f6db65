/*
 * Drives the game with key presses and checks the in-game menu's fields and the game's static
 * state after each step. Each test reads InventoryScreen fields by name through sel, cursor, flag
 * and num, which all go through Emulator.get on Game.inventoryScreen. The methods run in name
 * order on one game started once, so each test starts where the previous one left off. Most tests
 * end by pressing SOFT_RIGHT until play resumes, and later tests depend on the items, stats and
 * saves that earlier ones set up. The helpers openPage, moveTo, pick and choose turn menu
 * navigation into bounded key loops that assert they reached their target.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.TreeMap;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (InventoryScreen), saving, loading, settings and sound, as a player reaches
 * them with the device's keys. The tests run in name order on one game: the title first (the
 * record store is still empty), then one new game for the menu pages, then a second one for the
 * save and load.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * The '#' key code, passed to Emulator.press like the Emulator key constants; on the equipment
     * page it asks to unequip the current tab's slot.
     */
    private static final int HASH = '#';

    /**
     * Starts the emulated game once for the whole class; no test restarts it, so state carries
     * over from test to test.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_titleLoadPageSaysAnEmptySlotIsEmpty() throws Exception {
        // From the title, RIGHT then FIRE open the load page, which the test expects as subState
        // 8.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(8, Emulator.getInt("subState"));
        // FIRE on a slot while the record store is still empty raises noRecord and keeps
        // screenState at 1, the title; a second FIRE dismisses the message.
        Emulator.press(Emulator.FIRE);
        assertTrue(flag("noRecord"));
        assertEquals(1, Emulator.getInt("screenState"));
        Emulator.press(Emulator.FIRE);
        assertFalse(flag("noRecord"));
        // SOFT_RIGHT leaves the load page for subState 1, and LEFT undoes the earlier RIGHT, which
        // the next test's newGame needs since it waits for subState 0.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(1, Emulator.getInt("subState"));
        Emulator.press(Emulator.LEFT);
    }

    @Test
    public void b_menuKeyAndHidingOpenTheMainPageAndBackResumes() throws Exception {
        newGame();
        // SOFT_LEFT from play sets gameState 2 with the main page, menuState 10; SOFT_RIGHT
        // returns to 0.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(2, Game.gameState);
        assertEquals(10, num("menuState"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, Game.gameState);
        // hideNotify is called directly, as when the device hides the canvas, and must open the
        // same main page so that play pauses.
        Midlet.game.hideNotify();
        assertEquals(2, Game.gameState);
        assertEquals(10, num("menuState"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, Game.gameState);
    }

    @Test
    public void c_statPointsGoToTheFourStats() throws Exception {
        // Snapshot taken before the points are spent, so each stat is checked as a change.
        int[] before = Game.player.stats.clone();
        // Four points in stats[15], one for each of the main page's first four lines; after four
        // FIREs the pool must be empty.
        Game.player.stats[15] = 4;
        Emulator.press(Emulator.SOFT_LEFT);
        for (int line = 0; line < 4; line++) {
            moveTo("mainCursor", line, Emulator.DOWN);
            Emulator.press(Emulator.FIRE);
        }
        int[] stats = Game.player.stats;
        assertEquals(0, stats[15]);
        for (int i = 17; i <= 20; i++) {
            assertEquals(before[i] + 1, stats[i]);
        }
        // Besides the four raised stats, the test expects stats[9] up by 1, stats[8] by 4 and
        // stats[7] by 8 after the four points; with stats[7] at 100 before, it must read 108.
        assertEquals(before[9] + 1, stats[9]);
        assertEquals(before[8] + 4, stats[8]);
        assertEquals(before[7] + 8, stats[7]);
        // The first equipment line on the main page must already end with the new stats[17], which
        // checks that the page's text follows the change.
        assertTrue(((String[]) sel("equipLines"))[0].endsWith(String.valueOf(stats[17])));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void d_equipmentTabsPageAndThePopupEquips() throws Exception {
        // Adds one loot item for each of stages 0 to 3; pick finds weapon rows by the item's type,
        // which this test matches against the stage.
        for (int stage = 0; stage < 4; stage++) {
            Game.player.addSlot(GameTables.createLoot(stage, 5));
        }
        openPage(0);
        // Five RIGHT presses step through the tabs and wrap: the fifth gives 5 % 5 = 0, back on
        // the first tab.
        for (int tab = 1; tab <= 5; tab++) {
            Emulator.press(Emulator.RIGHT);
            assertEquals(tab % 5, cursor("tabCursor")[0]);
        }
        // The test fixes two of weaponListCursor's bytes: [2] reads 2 before moving, and [1] reads
        // 1 after three DOWN presses from the top of the four-row list.
        assertEquals(2, cursor("weaponListCursor")[2]);
        for (int row = 0; row < 3; row++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(1, cursor("weaponListCursor")[1]);
        // pick returns the slot key of the stage-0 weapon; FIRE opens its popup and choose(0)
        // presses equip, after which stats[22] must hold that key and the weapon line must show
        // its label.
        int key = pick("weaponListCursor", "weaponRows", 0);
        Emulator.press(Emulator.FIRE);
        assertTrue(flag("slotOpen"));
        choose(0);
        assertEquals(key, Game.player.stats[22]);
        assertTrue(((String) sel("weaponLine")).endsWith(Game.player.getSlot(key).label()));
    }

    @Test
    public void e_equipIsRefusedBelowTheItemsLevel() throws Exception {
        // The stage-1 weapon is expected to need a higher level than the new hero has, so
        // equipping it raises levelInsufficient and stats[22] keeps the earlier key; FIRE closes
        // the message.
        int key = pick("weaponListCursor", "weaponRows", 1);
        Emulator.press(Emulator.FIRE);
        choose(0);
        assertTrue(flag("levelInsufficient"));
        assertTrue(Game.player.stats[22] != key);
        Emulator.press(Emulator.FIRE);
        assertFalse(flag("levelInsufficient"));
    }

    @Test
    public void f_dropIsRefusedForTheEquippedItemOnly() throws Exception {
        // The equipped stage-0 weapon cannot be dropped: equippedWarn is set and all four slots
        // remain.
        pick("weaponListCursor", "weaponRows", 0);
        drop();
        assertTrue(flag("equippedWarn"));
        assertEquals(4, Game.player.slots.size());
        Emulator.press(Emulator.FIRE);
        // The stage-2 weapon is not equipped, so after the drop is confirmed getSlot returns null
        // for its key and the weapon list shrinks to three rows.
        int key = pick("weaponListCursor", "weaponRows", 2);
        drop();
        assertNull(Game.player.getSlot(key));
        assertEquals(3, ((String[][]) sel("weaponRows")).length);
    }

    @Test
    public void g_hashUnequipsTheTabsSlot() throws Exception {
        // # asks to unequip, FIRE confirms, and stats[22] becomes -1; a second # then only reports
        // notEquipped.
        Emulator.press(HASH);
        assertTrue(flag("unequipConfirm"));
        Emulator.press(Emulator.FIRE);
        assertEquals(-1, Game.player.stats[22]);
        Emulator.press(HASH);
        assertTrue(flag("notEquipped"));
        Emulator.press(Emulator.FIRE);
        // Two SOFT_RIGHT presses go from the equipment page back to the main page (menuState 10)
        // and then to play.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(10, num("menuState"));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void h_aPotionIsUsedAndBoundToAShortcut() throws Exception {
        // stats[5] is set to 10 so the potion's effect is exactly its counter bonus: with a bonus
        // of 50, the result must be 60.
        Game.player.stats[5] = 10;
        // The test expects counter 0 to fall by one when the first item row is used.
        int count = GameTables.getCounter(0);
        openPage(1);
        pick("itemListCursor", "itemRows", 0);
        Emulator.press(Emulator.FIRE);
        choose(0);
        assertEquals(10 + GameTables.getCounterBonus(0), Game.player.stats[5]);
        assertEquals(count - 1, GameTables.getCounter(0));
        // Row 1 is bound instead of used: choose(1) enters shortcutSelecting, RIGHT and two FIREs
        // pick a shortcut place, and the test then expects GameTables.flags[1] to hold 1.
        pick("itemListCursor", "itemRows", 1);
        Emulator.press(Emulator.FIRE);
        choose(1);
        assertTrue(flag("shortcutSelecting"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameTables.flags[1]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void i_theStoneTabShowsAStonesDetails() throws Exception {
        // Puts one stone under recipe key "0" as an eleven-int record whose last eight entries are
        // -1.
        Game.player.recipes.put("0", new int[]{1, 20, 3, -1, -1, -1, -1, -1, -1, -1, -1});
        openPage(1);
        // RIGHT moves to the stone tab, which must list exactly that stone; FIRE opens its popup
        // and SOFT_RIGHT closes it.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, ((String[][]) sel("stoneRows")).length);
        Emulator.press(Emulator.FIRE);
        assertTrue(flag("slotOpen"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(flag("slotOpen"));
        // Two more SOFT_RIGHT presses leave the item page and the main page, back to play
        // (gameState 0).
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, Game.gameState);
    }

    @Test
    public void j_aSkillPointLearnsAndAnActiveSkillIsBound() throws Exception {
        // One skill point in stats[16]; FIRE on the first skill must raise GameTables.getValue(0,
        // 2) by one and use up the point.
        Game.player.stats[16] = 1;
        int level = GameTables.getValue(0, 2);
        openPage(2);
        Emulator.press(Emulator.FIRE);
        assertEquals(level + 1, GameTables.getValue(0, 2));
        assertEquals(0, Game.player.stats[16]);
        // DOWN and three FIREs bind the next skill to a shortcut, after which the test expects
        // GameTables.flags[2] to be 2.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, GameTables.flags[2]);
        // The skill at cursor 3 is expected not to be bindable: trying raises skillNotActive,
        // which FIRE dismisses.
        moveTo("skillCursor", 3, Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertTrue(flag("skillNotActive"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void k_theMapPageMarksTheCurrentMap() throws Exception {
        openPage(3);
        assertEquals(3, num("subMode"));
        // The screen's mapLabelPositions give each map label's corner; painting into an off-screen
        // image lets marked look for the highlight colour there.
        int[][] labels = (int[][]) Emulator.get(InventoryScreen.class, "mapLabelPositions");
        Image screen = Image.createImage(Game.screenWidth, Game.screenHeight);
        Game.inventoryScreen.paint(screen.getGraphics());
        // Only the current map's label may carry the highlight; the next map's label must not.
        assertTrue(marked(screen, labels[Game.mapIndex]));
        assertFalse(marked(screen, labels[Game.mapIndex + 1]));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(10, num("menuState"));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void l_theTaskPageListsAcceptedTasksAndShowsTheirText() throws Exception {
        // acceptQuest(2) makes task 2 appear; the first string of its row starts with the id and
        // title, which is how pick finds it, and the second string is the description.
        GameTables.acceptQuest(2);
        openPage(4);
        pick("taskCursor", "taskRows", 2);
        String[] row = ((String[][]) sel("taskRows"))[InventoryScreen.currentIndex(cursor("taskCursor"))];
        assertTrue(row[0].startsWith("2 " + GameTables.getQuestTitle(2)));
        assertEquals(GameTables.getQuestDescription(2), row[1]);
        // FIRE expands the selected task (expandTab) and a second FIRE closes it.
        Emulator.press(Emulator.FIRE);
        assertTrue(flag("expandTab"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void m_soundIsSwitchedKeptAndReadAtStartUp() throws Exception {
        assertNotNull(SoundManager.players);
        openPage(5);
        // On the system page, FIRE switches music on and writes 1 into byte 1 of settings record
        // 3; RIGHT and FIRE switch it off and write 0.
        Emulator.press(Emulator.FIRE);
        assertTrue(InventoryScreen.musicOn);
        assertEquals(1, settings()[1]);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertFalse(InventoryScreen.musicOn);
        assertEquals(0, settings()[1]);
        // musicOn is forced back to true and Game's private loadSettings is called by reflection,
        // as at start-up; it must read the stored 0 and turn music off again.
        InventoryScreen.musicOn = true;
        java.lang.reflect.Method read = Game.class.getDeclaredMethod("loadSettings");
        read.setAccessible(true);
        read.invoke(null);
        assertFalse(InventoryScreen.musicOn);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void n_aNewGameHasTwoSavesAndTheThirdOpensTheSmsDialog() throws Exception {
        // A fresh game starts with two save chances, and each save lowers saveCount by one: 2 to 1
        // after slot 0, 1 to 0 after slot 1.
        assertEquals(2, Game.saveCount);
        openPage(5);
        moveTo("systemCursor", 1, Emulator.DOWN);
        for (int slot = 0; slot < 2; slot++) {
            moveTo("saveSlotCursor", slot, Emulator.RIGHT);
            Emulator.press(Emulator.FIRE);
            assertTrue(flag("saveConfirm"));
            Emulator.press(Emulator.FIRE);
            assertEquals(1 - slot, Game.saveCount);
            // Each saved slot's summary must name the current map and end with stats[2].
            String[] info = ((String[][]) sel("saveSlotInfo"))[slot];
            assertEquals(GameTables.mapNames[Game.mapIndex], info[0]);
            assertTrue(info[1].endsWith(String.valueOf(Game.player.stats[2])));
        }
        // With saveCount at 0, a third FIRE skips saveConfirm and opens the message box with
        // SmsMenu.mode 1; SOFT_RIGHT declines it and the count stays 0.
        Emulator.press(Emulator.FIRE);
        assertFalse(flag("saveConfirm"));
        assertTrue(flag("messageBoxOpen"));
        assertEquals(1, SmsMenu.mode);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(flag("messageBoxOpen"));
        assertEquals(0, Game.saveCount);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void o_exitGoesBackToTheTitle() throws Exception {
        // Back on the title (screenState 1, subState 0), Game.player is cleared, so the next
        // test's newGame starts from scratch.
        exitToTitle();
        assertEquals(1, Emulator.getInt("screenState"));
        assertEquals(0, Emulator.getInt("subState"));
        assertNull(Game.player);
    }

    @Test
    public void p_theHelpKeyStillOpensTheHelpList() throws Exception {
        // In play, SOFT_RIGHT sets gameState 2 with optionsState 5, and FIRE moves on to
        // optionsState 7.
        newGame();
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, Game.gameState);
        assertEquals(5, Emulator.getInt("optionsState"));
        Emulator.press(Emulator.FIRE);
        assertEquals(7, Emulator.getInt("optionsState"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, Game.gameState);
    }

    @Test
    public void q_aSaveLoadedFromTheTitleRestoresTheSameState() throws Exception {
        // Sets something in every part of a save so each part is compared after the round trip:
        // two more items with one equipped, a stone, a quest, table flags, counters, stats and a
        // save value.
        Hero hero = Game.player;
        hero.addSlot(GameTables.createLoot(0, 5));
        hero.addSlot(GameTables.createLoot(16, -1));
        hero.equipSlot(0, true);
        hero.recipes.put("0", new int[]{2, 30, 4, -1, -1, -1, -1, -1, -1, -1, -1});
        hero.nextRecipeKey = 1;
        GameTables.acceptQuest(3);
        GameTables.flags[0] = 4;
        GameTables.counters[4][0] = 5;
        GameTables.stats[0][3][1] = 3;
        // An extra saveValues entry, so that the saveValues map is compared as well.
        Game.saveValues.put("00099", "0");
        openPage(5);
        moveTo("systemCursor", 1, Emulator.DOWN);
        moveTo("saveSlotCursor", 1, Emulator.RIGHT);
        // The two FIREs select slot 1 and confirm the save; state() is captured right after, while
        // the saved values are still in memory.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        String saved = state();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        exitToTitle();
        // After leaving, reset and the three direct writes move the tables to values that differ
        // from the saved ones, so an equal state after loading shows that the load restored them.
        GameTables.reset();
        GameTables.counters[4][0] = 1;
        GameTables.stats[0][3][1] = 1;
        GameTables.questStates[3][0] = 0;
        // From the title, RIGHT and FIRE open the load page; FIRE on slot 1 raises readConfirm and
        // FIRE confirms, and the state must then match the text captured at save time.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        moveTo("saveSlotCursor", 1, Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertTrue(flag("readConfirm"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("screenState", 2);
        assertEquals(0, Game.gameState);
        assertEquals(saved, state());
    }

    /** FIRE on title item 0, then through the opening text until play runs. */
    private static void newGame() throws Exception {
        Emulator.waitFor("subState", 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("screenState", 2);
        // The cap of 60 presses stops a stuck dialogue from hanging the test; the assertion after
        // it reports the failure.
        for (int i = 0; i < 60 && Game.gameState != 0; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(0, Game.gameState);
    }

    private static void exitToTitle() throws Exception {
        openPage(5);
        moveTo("systemCursor", 2, Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("screenState", 1);
    }

    /** From play, the menu key and the main page's button for page 0 to 5. */
    private static void openPage(int page) throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        moveTo("mainCursor", 5 + page, Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(page, num("subMode"));
    }

    /**
     * Presses the key until cursor byte 0 equals index, at most 12 times, so a cursor that sticks
     * or skips the line fails the assertion instead of looping forever.
     */
    private static void moveTo(String cursor, int index, int key) throws Exception {
        for (int i = 0; i < 12 && cursor(cursor)[0] != index; i++) {
            Emulator.press(key);
        }
        assertEquals(index, cursor(cursor)[0]);
    }

    /** Steps down a list until the row of the id (the stage, for weapons) is selected. */
    private static int pick(String cursor, String rows, int id) throws Exception {
        for (int i = 0; i < 8; i++) {
            // Reads the selected row through currentIndex; its first string begins with the key,
            // which is parsed up to the first space.
            String row = ((String[][]) sel(rows))[InventoryScreen.currentIndex(cursor(cursor))][0];
            int key = Integer.parseInt(row.substring(0, row.indexOf(' ')));
            // Weapon rows match when the item's type equals id, and all other lists match on the
            // key itself; after eight DOWN presses the helper fails.
            if (rows.equals("weaponRows") ? Game.player.getSlot(key).type == id : key == id) {
                return key;
            }
            Emulator.press(Emulator.DOWN);
        }
        fail("no row for " + id);
        // fail throws, so this return only completes the method.
        return -1;
    }

    /** In an open popup, the button 0 (equip or use) or 1 (drop or shortcut), confirmed. */
    private static void choose(int button) throws Exception {
        moveTo("actionCursor", button, Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
    }

    private static void drop() throws Exception {
        // FIRE opens the popup, button 1 asks to drop, and FIRE answers the dropConfirm question;
        // for the equipped weapon that answer leads to equippedWarn.
        Emulator.press(Emulator.FIRE);
        choose(1);
        assertTrue(flag("dropConfirm"));
        Emulator.press(Emulator.FIRE);
    }

    /** A label drawn in the highlight colour 8907774. */
    private static boolean marked(Image screen, int[] label) {
        // Reads a strip 40 pixels wide and one font line high at the label's x and y; the mask
        // drops the alpha byte so only the RGB value is compared.
        int[] pixels = new int[40 * Game.fontHeight];
        screen.getRGB(pixels, 0, 40, label[0], label[1], 40, Game.fontHeight);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == 8907774) {
                return true;
            }
        }
        return false;
    }

    private static byte[] settings() throws Exception {
        // Opens the game's record store without creating it and returns record 3, closing the
        // store before returning; the sound test reads byte 1 of it.
        RecordStore store = RecordStore.openRecordStore("RMS_ZY2_MC650", false);
        byte[] record = store.getRecord(3);
        store.closeRecordStore();
        return record;
    }

    /** Everything a save carries, as text. */
    private static String state() throws Exception {
        // Builds one comparable string; hash tables are copied into TreeMaps so their keys come
        // out sorted, and two equal states give equal text whatever order the tables iterate in.
        Hero hero = Game.player;
        StringBuffer text = new StringBuffer();
        text.append(Game.mapIndex).append(Arrays.toString(hero.info)).append(Arrays.toString(hero.stats));
        TreeMap slots = new TreeMap();
        for (Enumeration e = hero.slots.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Item item = (Item) hero.slots.get(key);
            slots.put(key, item.type + "/" + item.element + Arrays.deepToString(item.effects));
        }
        TreeMap stones = new TreeMap();
        for (Enumeration e = hero.recipes.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            stones.put(key, Arrays.toString((int[]) hero.recipes.get(key)));
        }
        TreeMap units = new TreeMap();
        for (Enumeration e = Game.sprites.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Unit unit = (Unit) Game.sprites.get(key);
            // Each sprite contributes info[1], info[2], info[5] and info[6]; info[1] and info[2]
            // are the pixel x and y used throughout these tests.
            units.put(key, unit.info[1] + "," + unit.info[2] + "," + unit.info[5] + "," + unit.info[6]);
        }
        text.append(slots).append(stones).append(hero.quests).append(hero.nextSlotKey).append(hero.nextRecipeKey)
                .append(hero.killCount).append(hero.mounted).append(units);
        text.append(Arrays.toString(GameTables.flags)).append(Arrays.deepToString(GameTables.counters))
                .append(Arrays.deepToString(GameTables.stats)).append(Arrays.deepToString(GameTables.questStates));
        // saveValues is copied into a TreeMap for the same ordering reason, and Game's scriptFlags
        // is read by name through Emulator.get.
        text.append(new TreeMap(Game.saveValues)).append(Arrays.toString((byte[]) Emulator.get(Game.class, "scriptFlags")))
                .append(Game.saveCount).append(Game.mountUnlocked);
        return text.toString();
    }

    private static Object sel(String name) throws Exception {
        // All screen reads go through here as a field of Game.inventoryScreen looked up by name;
        // cursor, flag and num only cast the result.
        return Emulator.get(Game.inventoryScreen, name);
    }

    private static byte[] cursor(String name) throws Exception {
        return (byte[]) sel(name);
    }

    private static boolean flag(String name) throws Exception {
        return ((Boolean) sel(name)).booleanValue();
    }

    private static int num(String name) throws Exception {
        return ((Number) sel(name)).intValue();
    }
}
