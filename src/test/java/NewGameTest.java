/*
 * Checks a new game on the shipped data, with the tests run in name order on one emulated game.
 * The first test loads all twelve maps directly through Game's loadMap by reflection, then clears
 * tileMap and prevMapIndex so that the title's new game loads map 0 as usual. The later tests
 * continue from that game through its opening dialogue, walking with arrow and digit keys, and the
 * fade into map 1.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game on the shipped data: map 0, its script, walking, and the map change it leads to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_everyMapLoadsWithItsImagesScriptAndTexts() throws Exception {
        // prevMapIndex starts at -1 and is set to each map after it loads, so every load after the
        // first sees the map before it.
        Method load = Game.class.getDeclaredMethod("loadMap", int.class, boolean.class);
        load.setAccessible(true);
        Game.tileMap = new TileMap();
        Game.prevMapIndex = -1;
        for (int map = 0; map < 12; map++) {
            Game.mapIndex = (byte) map;
            load.invoke(Midlet.game, map, false);
            Game.prevMapIndex = (byte) map;
            assertTrue(TileMap.mapTileWidth > 0 && TileMap.mapTileHeight > 0);
            for (int i = 0; i < Game.imageDeps[map].length; i++) {
                assertNotNull("map " + map, Game.mapImages[Game.imageDeps[map][i]]);
            }
            assertTrue(((String[]) Emulator.get(Game.class, "scriptLines")).length > 0);
            // The texts array's length must equal textOffsets[map << 1]; for map 3 that is
            // textOffsets[6].
            assertEquals(GameTables.textOffsets[map << 1], Midlet.game.texts.length);
            // Maps 0, 5 and 9 may have no enemies; every other map must place at least one.
            if (map != 0 && map != 5 && map != 9) {
                assertTrue("map " + map, enemies() > 0);
            }
        }
        Game.tileMap = null;
        Game.prevMapIndex = -1;
    }

    @Test
    public void b_newGameLoadsMapZeroWithTheHeroAndTheHud() throws Exception {
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("screenState", 2);
        assertEquals(0, Game.mapIndex);
        // The start position is the centre of tile (26, 18) with 16-pixel tiles: 26 * 16 + 8 = 424
        // and 18 * 16 + 8 = 296; the overlay grid, indexed [row][column], holds -1 at the hero's
        // tile.
        assertEquals(26 * 16 + 8, Game.player.info[1]);
        assertEquals(18 * 16 + 8, Game.player.info[2]);
        assertEquals(-1, TileMap.overlayTiles[18][26]);
        assertEquals(37, Game.player.stats.length);
        // The menu screen's game field must be the very same hero object.
        assertSame(Game.player, Emulator.get(Game.inventoryScreen, "game"));
    }

    @Test
    public void c_theOpeningDialoguePagesAdvanceWithFireAndFive() throws Exception {
        Emulator.waitFor("gameState", 5);
        assertEquals(5, Emulator.getInt("gameState"));
        int pages = ((Number) Emulator.get(Midlet.game, "lineCount")).intValue();
        assertTrue(pages > 1);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, ((Number) Emulator.get(Midlet.game, "lineIndex")).intValue());
        // '5' advances like FIRE; 2 % pages wraps to 0 when there are only two pages.
        Emulator.press('5');
        assertEquals(2 % pages, ((Number) Emulator.get(Midlet.game, "lineIndex")).intValue());
        for (int i = 0; i < 20 && Emulator.getInt("gameState") != 0; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(0, Emulator.getInt("gameState"));
    }

    @Test
    public void d_theHeroWalksWithArrowsAndDigitsAndTheViewFollows() throws Exception {
        int x = Game.player.info[1];
        // Each key is held for half a second; arrows and the digits '6' and '8' both move the
        // hero, and the camera must end on the hero's position.
        Emulator.hold(Emulator.LEFT, 500);
        int left = Game.player.info[1];
        assertTrue(left < x);
        Emulator.hold('6', 500);
        assertTrue(Game.player.info[1] > left);
        int y = Game.player.info[2];
        Emulator.hold('8', 500);
        int down = Game.player.info[2];
        assertTrue(down > y);
        Emulator.hold(Emulator.UP, 500);
        assertTrue(Game.player.info[2] < down);
        assertEquals(Game.player.info[1], Game.cameraX);
        assertEquals(Game.player.info[2], Game.cameraY);
    }

    @Test
    public void e_theSouthExitFadesIntoMapOneWithItsEnemies() throws Exception {
        // Clears the overlay mark at the old position, puts the hero at the centre of tile (21,
        // 58) beside the south exit, and marks the new tile.
        TileMap.setOverlayAtPixel(Game.player.info[1], Game.player.info[2], (byte) 0);
        Game.player.setPosition(21 * 16 + 8, 58 * 16 + 8);
        Game.setSpriteTile(Game.player);
        boolean faded = false;
        Midlet.game.keyPressed(Emulator.DOWN);
        // DOWN stays pressed until the map changes, polled every 50 ms for at most 5 s; gameState
        // 6 is recorded if it is seen during the wait.
        for (int i = 0; i < 100 && Game.mapIndex == 0; i++) {
            Thread.sleep(50);
            faded |= Emulator.getInt("gameState") == 6;
        }
        Midlet.game.keyReleased(Emulator.DOWN);
        assertTrue(faded);
        Emulator.waitFor("gameState", 0);
        assertEquals(1, Game.mapIndex);
        assertTrue(enemies() > 0);
        // Shifting by 4 turns pixel coordinates into tile indexes.
        assertEquals(-1, TileMap.overlayTiles[Game.player.info[2] >> 4][Game.player.info[1] >> 4]);
    }

    private static int enemies() {
        int count = 0;
        for (Enumeration e = Game.sprites.elements(); e.hasMoreElements(); ) {
            // Only sprites that are EnemyAi instances are counted.
            if (e.nextElement() instanceof EnemyAi) {
                count++;
            }
        }
        return count;
    }
}
