/*
 * Exercises the SMS purchase dialogs and the shops on map 0 by putting the hero on
 * script-triggered spots and pressing keys. Sends fail unless a test sets Connection.accept to
 * true, and every such block resets it in a finally so that a failed assertion cannot leave later
 * tests buying automatically. play runs before each test: it starts a game only when none is in
 * screenState 2, then presses FIRE until play runs. Tests run in name order, and the z_ test,
 * which ends on the title, is last.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * The SMS purchases and the shop. The stand-in refuses every SMS; a purchase that goes through is
 * set up inside the test with Connection.accept, and reset at once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    @Before
    public void play() throws Exception {
        if (Midlet.game == null || Emulator.getInt("screenState") != 2) {
            Emulator.start();
            Emulator.waitFor("subState", 0);
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("screenState", 2);
        }
        // Up to 20 FIREs clear any dialogue still open from the previous test or from a new game.
        for (int i = 0; i < 20 && Emulator.getInt("gameState") != 0; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(0, Emulator.getInt("gameState"));
    }

    @Test
    public void a_gateRefusedStepsBackBoughtLetsThrough() throws Exception {
        // stepOnto puts the hero on the Y03 spot; gameState 127 is the SMS dialog, here in mode 0.
        int x = stepOnto("Y03");
        Emulator.waitFor("gameState", 127);
        assertEquals(0, SmsMenu.mode);
        // SOFT_LEFT sends and the send is refused; the hero is put back 16 pixels (one tile) to
        // the right, and flags[0] stays 0 both in memory and after loadFlags reads it again.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, Emulator.getInt("gameState"));
        assertEquals(x + 16, Game.player.info[1]);
        assertEquals(0, SmsMenu.flags[0]);
        SmsMenu.loadFlags();
        assertEquals(0, SmsMenu.flags[0]);
        stepOnto("Y03");
        Emulator.waitFor("gameState", 127);
        // The accepted send sets flags[0] to 1; 600 ms later the dialog must not have reopened and
        // the hero must still be on the spot.
        Connection.accept = true;
        try {
            Emulator.press(Emulator.SOFT_LEFT);
        } finally {
            Connection.accept = false;
        }
        assertEquals(1, SmsMenu.flags[0]);
        Thread.sleep(600);
        assertNotEquals(127, Emulator.getInt("gameState"));
        assertEquals(x, Game.player.info[1]);
        // moveHero(26, 18) returns the hero to the start tile; clearing flags[0] and reloading
        // shows the purchase was stored, and stepping on again passes without the dialog.
        moveHero(26, 18);
        SmsMenu.flags[0] = 0;
        SmsMenu.loadFlags(); // as at start-up
        assertEquals(1, SmsMenu.flags[0]);
        assertEquals(x, stepOnto("Y03"));
        Thread.sleep(600);
        assertNotEquals(127, Emulator.getInt("gameState"));
        assertEquals(x, Game.player.info[1]);
        moveHero(26, 18);
        // flags[0] is cleared in memory at the end so that the following tests see it at 0.
        SmsMenu.flags[0] = 0;
    }

    @Test
    public void b_premiumPillHorseAndGoldenItemOnlyWhenSent() throws Exception {
        // Y02 opens the dialog in mode 3, the list whose rows are the pill, the horse and the
        // golden items.
        stepOnto("Y02");
        Emulator.waitFor("gameState", 127);
        assertEquals(3, SmsMenu.mode);
        int level = Game.player.stats[2];
        int bag = Game.player.slots.size();
        Emulator.press(Emulator.FIRE); // row 0, the pill
        // The first send is refused: after 300 ms stats[2] is unchanged.
        Emulator.press(Emulator.SOFT_LEFT);
        Thread.sleep(300);
        assertEquals(level, Game.player.stats[2]);
        // premiumRows[2][0] is read before buying so the new item can be matched against its row:
        // the type and a space at the start, the element name at the end.
        String row = InventoryScreen.premiumRows[2][0];
        Connection.accept = true;
        try {
            Emulator.press(Emulator.SOFT_LEFT);
            // Each purchase's effect is polled every 50 ms for up to 2 s.
            for (int i = 0; i < 40 && Game.player.stats[2] == level; i++) {
                Thread.sleep(50);
            }
            assertEquals(level + 1, Game.player.stats[2]);
            Emulator.press(Emulator.DOWN); // row 1, the horse
            Emulator.press(Emulator.FIRE);
            Emulator.press(Emulator.SOFT_LEFT);
            for (int i = 0; i < 40 && !Game.mountUnlocked; i++) {
                Thread.sleep(50);
            }
            assertTrue(Game.mountUnlocked);
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.press(Emulator.DOWN); // row 2, the first golden item
            Emulator.press(Emulator.FIRE);
            Emulator.press(Emulator.SOFT_LEFT);
            for (int i = 0; i < 40 && Game.player.slots.size() == bag; i++) {
                Thread.sleep(50);
            }
        } finally {
            Connection.accept = false;
        }
        assertEquals(bag + 1, Game.player.slots.size());
        // The newest item is the slot with key nextSlotKey - 1.
        Item golden = Game.player.getSlot(Game.player.nextSlotKey - 1);
        assertTrue(row.startsWith(golden.type + " ") && row.endsWith(GameTables.elementNames[golden.element]));
        // dialog.offset must be 0 before SOFT_RIGHT closes the list and play resumes.
        assertEquals(0, Game.dialog.offset);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, Emulator.getInt("gameState"));
    }

    @Test
    public void c_outOfSaveChancesBuysMoreThenSaves() throws Exception {
        // saveCount 0 forces the offer of more saves; the presses below follow the in-game menu to
        // the save slots.
        Game.saveCount = 0;
        Emulator.press(Emulator.SOFT_LEFT); // the in-game menu
        Emulator.press(Emulator.UP); // its last entry, the system page
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN); // save/load
        Emulator.press(Emulator.FIRE); // slot 1: no chances left
        assertEquals(1, SmsMenu.mode);
        // The first send is refused and the count stays 0; FIRE reopens the offer before the
        // accepted send.
        Emulator.press(Emulator.SOFT_LEFT);
        Thread.sleep(300);
        assertEquals(0, Game.saveCount);
        Emulator.press(Emulator.FIRE);
        Connection.accept = true;
        try {
            Emulator.press(Emulator.SOFT_LEFT);
            for (int i = 0; i < 40 && Game.saveCount == 0; i++) {
                Thread.sleep(50);
            }
        } finally {
            Connection.accept = false;
        }
        // An accepted purchase must give 5 chances; the save that follows uses one, leaving 4, and
        // loadSaveFlags()[0] must then be true.
        assertEquals(5, Game.saveCount);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, Game.saveCount);
        assertTrue(Game.loadSaveFlags()[0]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, Emulator.getInt("gameState"));
    }

    @Test
    public void d_shopRefusesWithoutMoneyBuysAndSellsAtHalf() throws Exception {
        // Y00 opens the equipment shop, gameState 2.
        stepOnto("Y00");
        Emulator.waitFor("gameState", 2);
        int bag = Game.player.slots.size();
        Game.player.stats[12] = 100;
        Emulator.press(Emulator.FIRE); // row 0 costs more than 100
        assertEquals(bag, Game.player.slots.size());
        // FIRE closes the refusal; with 10000 in hand, two FIREs then buy row 0 for
        // GameTables.getPrice(0).
        Emulator.press(Emulator.FIRE);
        Game.player.stats[12] = 10000;
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(bag + 1, Game.player.slots.size());
        Item bought = Game.player.getSlot(Game.player.nextSlotKey - 1);
        assertTrue(((String[][]) Emulator.get(Game.inventoryScreen, "buyRows"))[0][0].endsWith(GameTables.elementNames[bought.element]));
        assertEquals(10000 - GameTables.getPrice(0), Game.player.stats[12]);
        // Selling returns half the type's price by integer division: an item priced 301 brings
        // 150.
        Emulator.press(Emulator.RIGHT); // the sell tab
        Emulator.press(Emulator.FIRE);
        Item sold = Game.player.getSlot(selectedId("sellRows", "sellListCursor"));
        int money = Game.player.stats[12];
        Emulator.press(Emulator.FIRE);
        assertEquals(bag, Game.player.slots.size());
        assertEquals(money + GameTables.getPrice(sold.type) / 2, Game.player.stats[12]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, Emulator.getInt("gameState"));
    }

    @Test
    public void e_shopRefinesWithStoneAndMoneyAtTheShownRate() throws Exception {
        // Stone "99" with 26000 set aside gives successRate 100; once the refine is done the stone
        // is gone and 26000 of the 30000 is spent.
        fillRefineSlots("99");
        assertEquals(100, ((Number) Emulator.get(Game.inventoryScreen, "successRate")).intValue());
        Emulator.press(Emulator.FIRE); // refine
        for (int i = 0; i < 60 && Game.player.recipes.get("99") != null; i++) {
            Thread.sleep(50);
        }
        assertTrue(((Boolean) Emulator.get(Game.inventoryScreen, "refineOk")).booleanValue());
        assertNull(Game.player.recipes.get("99"));
        assertEquals(30000 - 26000, Game.player.stats[12]);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, Emulator.getInt("gameState"));
        // An item placed in slot 2 and then sold on the sell tab makes the refine fail; it costs
        // nothing.
        fillRefineSlots("98");
        // The bag size is taken while the item is still in slot 2; after the sale it must be one
        // less.
        int bag = Game.player.slots.size();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.LEFT); // the sell tab
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(bag - 1, Game.player.slots.size());
        int money = Game.player.stats[12];
        // RIGHT returns to the refine tab, the four FIREs step through to refine, and refineFail
        // is polled for up to 3 s.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE); // refine
        for (int i = 0; i < 60 && !((Boolean) Emulator.get(Game.inventoryScreen, "refineFail")).booleanValue(); i++) {
            Thread.sleep(50);
        }
        assertTrue(((Boolean) Emulator.get(Game.inventoryScreen, "refineFail")).booleanValue());
        assertNotNull(Game.player.recipes.get("98"));
        assertEquals(money, Game.player.stats[12]);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void f_consumablesShopAddsOneToTheCount() throws Exception {
        // Y01 is the consumables shop: one purchase adds one to counter 0 and costs
        // GameTables.getMaxValue(0).
        stepOnto("Y01");
        Emulator.waitFor("gameState", 2);
        int count = GameTables.getCounter(0);
        Game.player.stats[12] = 10000;
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(count + 1, GameTables.getCounter(0));
        assertEquals(10000 - GameTables.getMaxValue(0), Game.player.stats[12]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, Emulator.getInt("gameState"));
    }

    @Test
    public void z_reviveWhenSentElseTheExitScreenAndTitle() throws Exception {
        // With sends accepted, die opens the revive offer and SOFT_LEFT revives; the hero must be
        // back in play with stats[5] equal to stats[7].
        Connection.accept = true;
        try {
            die();
            Emulator.press(Emulator.SOFT_LEFT);
            for (int i = 0; i < 40 && Emulator.getInt("gameState") != 0; i++) {
                Thread.sleep(50);
            }
        } finally {
            Connection.accept = false;
        }
        assertEquals(0, Emulator.getInt("gameState"));
        assertEquals(Game.player.stats[7], Game.player.stats[5]);
        // The second death is refused: gameState 3 follows, then the title, screenState 1.
        die();
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("gameState", 3);
        assertEquals(3, Emulator.getInt("gameState"));
        Emulator.waitFor("screenState", 1);
        assertEquals(1, Emulator.getInt("screenState"));
    }

    private static void die() throws Exception {
        // stats[5] at 0 and setState(7) are how this test ends the hero's life; the SMS dialog
        // must then open in mode 2.
        Game.player.stats[5] = 0;
        Game.player.setState(7);
        Emulator.waitFor("gameState", 127);
        assertEquals(2, SmsMenu.mode);
    }

    /** Puts the hero, facing left, on the last tile of the map-0 script line running the command. */
    private static int stepOnto(String command) throws Exception {
        // Scans map 0's script lines for "@" and the command at an index above 0; characters 6 to
        // 8 and 8 to 10 are the tile x and y in hex, so "1A" is 26. When several lines match, the
        // last one wins, and info[6] = 0 is the facing the helper's description calls left.
        String[] lines = (String[]) Emulator.get(Game.class, "scriptLines");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].indexOf("@" + command) > 0) {
                Game.player.info[6] = 0;
                moveHero(Integer.parseInt(lines[i].substring(6, 8), 16), Integer.parseInt(lines[i].substring(8, 10), 16));
            }
        }
        return Game.player.info[1];
    }

    /**
     * Opens the equipment shop's refine tab with 30000 in hand and one stone under the key, then
     * fills the slots: the stone, 26000 set aside (100 %) and the first item of the bag.
     */
    private static void fillRefineSlots(String stone) throws Exception {
        // The stone is written straight into recipes under the given key, so every call starts
        // with a fresh stone.
        Game.player.recipes.put(stone, new int[]{0, 3, GameTables.typeIds[0], -1, -1, -1, -1, -1, -1, -1, -1});
        stepOnto("Y00");
        Emulator.waitFor("gameState", 2);
        Game.player.stats[12] = 30000;
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT); // the refine tab
        Emulator.press(Emulator.FIRE); // the stone list
        Emulator.press(Emulator.FIRE); // the stone into slot 0; on to the money slot
        for (int i = 0; i < 26; i++) { // 26000 set aside: 100 %
            // Each UP is sent as a pressed and released pair through keyPressed and keyReleased on
            // the game.
            Midlet.game.keyPressed(Emulator.UP);
            Midlet.game.keyReleased(Emulator.UP);
        }
        Emulator.press(Emulator.FIRE); // on to the item slot
        Emulator.press(Emulator.FIRE); // empty: the item list
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE); // the item into slot 2
    }

    private static void moveHero(int tileX, int tileY) {
        // Clears the overlay mark at the old pixel position, moves the hero to the tile's centre,
        // (tileX << 4) + 8, makes that the origin, and marks the new tile.
        TileMap.setOverlayAtPixel(Game.player.info[1], Game.player.info[2], (byte) 0);
        Game.player.setPosition((tileX << 4) + 8, (tileY << 4) + 8);
        Game.player.setOrigin(Game.player.info[1], Game.player.info[2]);
        Game.setSpriteTile(Game.player);
    }

    private static int selectedId(String rows, String cursor) throws Exception {
        // Parses the key at the start of the selected row, up to the first space.
        String row = ((String[][]) Emulator.get(Game.inventoryScreen, rows))[InventoryScreen.currentIndex((byte[]) Emulator.get(Game.inventoryScreen, cursor))][0];
        return Integer.parseInt(row.substring(0, row.indexOf(' ')));
    }
}
