/*
 * Drives the running game through its real key handlers and loop, one test after another in name
 * order, so each test inherits the map, hero and enemies that the previous ones left. Helpers at
 * the end do the plumbing. pause sets Game's handlingKey flag by reflection so positions can be
 * rewritten between updates. ticks waits on Game's playTime counter, hold wraps a key press around
 * ticks, and enter invokes Game's private map change. Unit positions are pixels in info[1] and
 * info[2], tiles are those shifted right by 4, and TileMap.overlayTiles is indexed [row][column].
 * The last tests build their own Hero and EnemyAi to check the rules apart from the loop.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Combat as Game's loop drives it: the hero's keys, EnemyAi, MapObject projectiles, loot and
 * growth, and the rules they rest on. Maps are entered through Game's own map change.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    /**
     * Runs once for the class. It waits for the title's subState 0, confirms with FIRE, waits for
     * screenState 2, then presses FIRE at most 40 times (300 ms each, about 12 s) until gameState
     * is 0, the state the tests play in.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.start();
        Emulator.waitFor("subState", 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("screenState", 2);
        for (int i = 0; i < 40 && Game.gameState != 0; i++) {
            Emulator.press(Emulator.FIRE);
        }
    }

    /**
     * Runs before every test: health stats[5] and its maximum stats[7] go to 100000 and defence
     * stats[10] to 1000, so stray blows cannot end a test; tests needing other values set them
     * after this.
     */
    @Before
    public void toughHero() {
        Game.player.stats[5] = Game.player.stats[7] = 100000;
        Game.player.stats[10] = 1000;
    }

    @Test
    public void a_movementStopsAtBlockedCellsAndUnitsAndKeepsTheOverlayKey() throws Exception {
        enter(0, 6, 8, 1);
        hold(Emulator.RIGHT, 12);
        // The shopkeeper's cell (8, 8) stops the hero in (7, 8); only the hero's cell holds -1.
        assertEquals(7, Game.player.info[1] >> 4);
        // Column 6, the cell the hero walked out of, is cleared back to 0, while the shopkeeper's
        // cell keeps its own value.
        assertEquals(-1, TileMap.overlayTiles[8][7]);
        assertEquals(0, TileMap.overlayTiles[8][6]);
        assertEquals(-19, TileMap.overlayTiles[8][8]);
        // Pixel (24, 136) is cell (1, 8); six ticks of LEFT leave the hero in column 1 and column
        // 0's overlay value 1 untouched.
        place(Game.player, 24, 136, 0);
        hold(Emulator.LEFT, 6);
        assertEquals(1, Game.player.info[1] >> 4);
        assertEquals(1, TileMap.overlayTiles[8][0]);
    }

    @Test
    public void b_potionsOn1And3HealOnceBound() throws Exception {
        // With health 10 of 100 and one unit in counters[0][0], key 1 heals 60 (10 to 70) and
        // turns flags[0] from 0 to -1; key 3 then only raises Hero's first notice.
        Game.player.stats[5] = 10;
        Game.player.stats[7] = 100;
        GameTables.flags[0] = 0;
        GameTables.counters[0][0] = 1;
        hold('1', 1);
        assertEquals(70, Game.player.stats[5]);
        assertEquals(-1, GameTables.flags[0]);
        hold('3', 1);
        assertTrue(said(((String[]) Emulator.get(Hero.class, "notices"))[0]));
    }

    @Test
    public void c_theMountOnStarNeedsTheHorse() throws Exception {
        // With mountUnlocked false, the star key shows only the refusal message and the hero stays
        // on foot.
        Game.mountUnlocked = false;
        hold('*', 1);
        assertTrue(said("Ng\u1ef1a kh\u00f4ng \u0111\u01b0\u1ee3c trang b\u1ecb"));
        assertFalse(Game.player.mounted);
        Game.mountUnlocked = true;
        int speed = Game.player.stats[3];
        hold('*', 1);
        assertTrue(Game.player.mounted);
        assertEquals(1, Game.player.info[0]);
        assertEquals(speed + 2, Game.player.stats[3]);
        hold('*', 1);
        assertFalse(Game.player.mounted);
        assertEquals(0, Game.player.info[0]);
    }

    @Test
    public void d_fireAttacksOnlyWhereFightingIsAllowedInATwoHitChainWithKnockBack() throws Exception {
        // On map 0 FIRE does nothing to fight: the hero never enters state 5 and the map is
        // unchanged.
        hold(Emulator.FIRE, 2);
        assertEquals(0, Game.mapIndex);
        assertFalse(Game.player.info[5] == 5);
        enter(1, 5, 14, 1);
        EnemyAi enemy = nearest(19);
        int hp = enemy.stats[5];
        int x = enemy.info[1];
        // Defence 0 and attack 40 make one blow cost 36 to 42 (roll 36: 36*75/100 + 36*25/100 = 27
        // + 9; roll 43: 32 + 10), so a loss above 40 shows the chain landed more than one blow.
        enemy.stats[10] = 0;
        place(Game.player, x - 24, enemy.info[2], 1);
        Game.player.stats[9] = 40;
        boolean second = false;
        boolean knockedDown = false;
        // FIRE stays held through the loop. area turns 1 on the chain's second blow, and the loop
        // stops as soon as the enemy is in state 6 with mode 2, or after 60 ticks.
        Midlet.game.keyPressed(Emulator.FIRE);
        for (int i = 0; i < 60 && !knockedDown; i++) {
            ticks(1);
            second |= Game.player.area == 1;
            knockedDown = enemy.info[5] == 6 && enemy.mode == 2;
        }
        Midlet.game.keyReleased(Emulator.FIRE);
        assertTrue(second);
        assertTrue(enemy.stats[5] < hp - 40);
        assertTrue(enemy.info[1] > x + 10);
        // The chain's last blow (hitMode 2) knocks the enemy down; it gets up through state 8.
        assertTrue(knockedDown);
        assertTrue(waitState(enemy, 8, 80));
        assertTrue(waitState(enemy, 0, 30));
    }

    @Test
    public void e_enemiesNoticeChaseAttackWithCooldownGiveUpWalkHomeAndWander() throws Exception {
        enter(1, 5, 14, 1);
        EnemyAi enemy = nearest(19);
        // The enemy is put back on its home point lastX/lastY, with the hero 90 px to the right
        // and 10 px lower. It must notice (state 9) within 20 ticks and strike (state 5) within
        // 100.
        place(enemy, enemy.lastX, enemy.lastY, 0);
        place(Game.player, enemy.info[1] + 90, enemy.info[2] + 10, 0);
        int hp = Game.player.stats[5];
        assertTrue(waitState(enemy, 9, 20));
        assertTrue(waitState(enemy, 5, 100));
        // After the blow it stands guard again, its cooldown loaded.
        assertTrue(waitState(enemy, 9, 10));
        assertTrue(Game.player.stats[5] < hp);
        // attackCooldown is private, so it is read by reflection.
        assertTrue(((Integer) Emulator.get(enemy, "attackCooldown")).intValue() > 0);
        // Out of sight (but still updated), it walks back to its home and idles there.
        place(Game.player, enemy.lastX, enemy.lastY - 160, 0);
        assertTrue(waitState(enemy, 4, 10));
        assertTrue(waitState(enemy, 0, 100));
        assertEquals(enemy.lastX, enemy.info[1]);
        assertEquals(enemy.lastY, enemy.info[2]);
        // Zeroing stateTimer2 ends the idle wait at once, so state 1 follows within 10 ticks and
        // the enemy then leaves its home cell within 60.
        enemy.stateTimer2 = 0;
        assertTrue(waitState(enemy, 1, 10));
        for (int i = 0; i < 60 && enemy.info[1] == enemy.lastX && enemy.info[2] == enemy.lastY; i++) {
            ticks(1);
        }
        assertFalse(enemy.info[1] == enemy.lastX && enemy.info[2] == enemy.lastY);
    }

    @Test
    public void f_aKillGivesExpWithRisingMessagesAndTheEnemyIsRemoved() throws Exception {
        EnemyAi enemy = nearest(19);
        // Game.sprites is keyed by stats[0] as decimal text, so the key is taken before the unit
        // is removed.
        String key = String.valueOf(enemy.stats[0]);
        int exp = Game.player.stats[11] + enemy.stats[11];
        // Health 1 makes the first blow a kill.
        enemy.stats[5] = 1;
        place(Game.player, enemy.info[1] - 24, enemy.info[2], 1);
        int tileX = enemy.info[1] >> 4;
        int tileY = enemy.info[2] >> 4;
        Midlet.game.keyPressed(Emulator.FIRE);
        boolean died = waitState(enemy, 7, 40);
        Midlet.game.keyReleased(Emulator.FIRE);
        assertTrue(died);
        assertEquals(exp, Game.player.stats[11]);
        // The kill message is Hero.messages[1] followed by the exp gained. message returns the
        // live array, whose [1] holds its y as text, so the loop below can watch it move.
        String[] message = message(Hero.messages[1] + enemy.stats[11]);
        for (int i = 0; i < 20 && Game.sprites.containsKey(key); i++) {
            ticks(1);
        }
        assertFalse(Game.sprites.containsKey(key));
        // The dead enemy's overlay cell is cleared to 0 as well.
        assertEquals(0, TileMap.overlayTiles[tileY][tileX]);
        // The message rises through the HUD's message box above the shortcut bar, then goes.
        int y = Integer.parseInt(message[1]);
        for (int i = 0; i < 60 && Game.messages.contains(message); i++) {
            assertTrue(Integer.parseInt(message[1]) <= y);
            y = Integer.parseInt(message[1]);
            ticks(1);
        }
        assertFalse(Game.messages.contains(message));
        assertTrue(y < Game.inventoryScreen.getRects(3, 0, 0)[5][2] + 10);
    }

    @Test
    public void g_skillsOn7And9CostManaAndCoolDown() throws Exception {
        // Row 14 of map 1 is the path to its east exit, free of rocks.
        EnemyAi enemy = nearest(19);
        int hp = enemy.stats[5];
        // Row 14 at pixel 232; the hero at x 248 and the enemy at 328 stand 80 px apart.
        place(enemy, 328, 232, 0);
        place(Game.player, 248, 232, 1);
        // Mana stats[6] and its maximum stats[8] are 100. flags[2] = 4 is the skill whose cost and
        // cooldowns[4] are checked after key 7; flags[3] = -1 makes key 9 only raise notices[2]
        // until flags[3] is set to 3 below.
        Game.player.stats[6] = Game.player.stats[8] = 100;
        GameTables.flags[2] = 4;
        GameTables.flags[3] = -1;
        // A blow or a stun can take the key or cut the skill short (then it costs nothing) and
        // turn the hero: it faces the enemy and presses again until the skill has run to its end.
        for (int i = 0; i < 40 && Game.player.cooldowns[4] == 0; i++) {
            if (Game.player.info[5] != 5) {
                Game.player.setAction(1);
                hold('7', 1);
            } else {
                ticks(1);
            }
        }
        // The shot (a MapObject) flies on and hits the enemy; the melee box and the enemy's reach do not.
        for (int i = 0; i < 20 && enemy.stats[5] == hp; i++) {
            ticks(1);
        }
        assertTrue(enemy.stats[5] < hp);
        // Exactly one cost was paid: mana is 100 minus getManaCost(0, 4).
        assertEquals(100 - GameTables.getManaCost(0, 4), Game.player.stats[6]);
        assertTrue(Game.player.cooldowns[4] > 0);
        String[] notices = (String[]) Emulator.get(Hero.class, "notices");
        // Pressed again while cooling down, 7 raises notices[3].
        hold('7', 1);
        assertTrue(said(notices[3]));
        hold('9', 1);
        assertTrue(said(notices[2]));
        // Skill 3 on 9 throws eight objects out of a ring; the one straight down flies 8 px a tick.
        GameTables.flags[3] = 3;
        Game.player.stats[6] = 100;
        MapObject down = null;
        for (int i = 0; i < 40 && down == null; i++) {
            if (Game.player.info[5] != 5) {
                Game.player.setAction(1);
                hold('9', 1);
            } else {
                ticks(1);
            }
            for (Enumeration e = Game.objects.elements(); e.hasMoreElements();) {
                MapObject object = (MapObject) e.nextElement();
                // kind 9 picks out the object thrown straight down among the eight.
                down = object.kind == 9 ? object : down;
            }
        }
        // One update is run by hand while the loop is held, so the step measured is that of a
        // single update with no loop tick added.
        pause(true);
        int y = down.y;
        down.update();
        int step = down.y - y;
        pause(false);
        assertEquals(8, step);
        // The hero gets back to state 0 and the thrown objects are cleared, so firstShot in later
        // tests finds only new shots.
        waitState(Game.player, 0, 40);
        Game.objects.clear();
    }

    @Test
    public void h_bossesDrawTheirAura() throws Exception {
        EnemyAi boss = nearest(24);
        place(Game.player, boss.info[1] + 96, boss.info[2], 0);
        pause(true);
        // Painting into an off-screen image of the screen's size gives pixels getRGB can read; a
        // map pixel maps to the screen by subtracting cameraX and cameraY.
        Image screen = Image.createImage(Game.screenWidth, Game.screenHeight);
        Midlet.game.paint(screen.getGraphics());
        pause(false);
        // The placeholder art draws the aura (object 0, action 42) as a red ring 24 px wide
        // around the boss; its left edge lies outside the boss's 22 px body.
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, boss.info[1] - Game.tileMap.cameraX - 12, boss.info[2] - Game.tileMap.cameraY - 10, 1, 1);
        // The alpha byte is masked off before comparing the colour.
        assertEquals(0xff3c3c, rgb[0] & 0xffffff);
    }

    @Test
    public void i_archersAndAxeThrowersShootProjectilesThatFlyHitAndAreDropped() throws Exception {
        enter(2, 58, 15, 0);
        EnemyAi archer = nearest(21);
        // From 60 px left of and 20 px above the archer, the test waits up to 30 ticks for its
        // first shot; kind 0 is the archer's and kind 1 below the axe thrower's.
        place(Game.player, archer.info[1] - 60, archer.info[2] - 20, 1);
        MapObject shot = firstShot(30);
        assertEquals(0, shot.kind);
        int x = shot.x;
        // The hero, on its feet, stands in the shot's path: the shot flies on, filed under its
        // tile each tick, until it hits the hero and is dropped.
        Game.player.setState(0);
        // The hero is set five steps of dx ahead of the shot and 17 px below its y.
        place(Game.player, shot.x + 5 * shot.dx, shot.y + 17, 1);
        int hp = Game.player.stats[5];
        for (int i = 0; i < 12 && Game.objects.contains(shot); i++) {
            // Game.objects is keyed by tileX << 16 | tileY as text, so finding the shot under its
            // current tile every tick shows the table is refiled as it moves.
            assertSame(shot, Game.objects.get(String.valueOf(shot.tileX << 16 | shot.tileY)));
            ticks(1);
        }
        assertTrue(shot.x != x);
        assertFalse(Game.objects.contains(shot));
        assertTrue(Game.player.stats[5] < hp);
        enter(10, 6, 24, 1);
        EnemyAi thrower = nearest(22);
        place(Game.player, thrower.info[1] - 60, thrower.info[2] - 20, 1);
        assertEquals(1, firstShot(30).kind);
    }

    @Test
    public void j_aBrokenObjectIsRemovedAndStaysGone() throws Exception {
        enter(10, 6, 24, 1);
        EnemyAi box = nearest(27);
        int key = box.stats[0];
        place(Game.player, box.info[1] - 24, box.info[2], 1);
        // One blow at a time (each blow restarts the breaking animation), again while a stun from
        // the enemies around holds the hero.
        for (int i = 0; i < 40 && Game.sprites.containsKey(String.valueOf(key)); i++) {
            if (box.info[5] != 6) {
                hold(Emulator.FIRE, 1);
            } else {
                ticks(1);
            }
        }
        assertFalse(Game.sprites.containsKey(String.valueOf(key)));
        assertEquals(0, TileMap.overlayTiles[box.info[2] >> 4][box.info[1] >> 4]);
        // Game.spriteRecord(1, 10, key) reads 1 for the broken box on map 10, and a fresh entry
        // into map 10 must not bring it back.
        assertEquals(1, Game.spriteRecord(1, 10, key));
        enter(10, 6, 24, 1);
        assertFalse(Game.sprites.containsKey(String.valueOf(key)));
    }

    @Test
    public void k_theTrapStrikes() throws Exception {
        EnemyAi trap = nearest(28);
        // The hero stands 24 px right of the trap when its info[6] is 1, 24 px left otherwise, and
        // 20 px lower; up to 40 ticks are allowed for a hit.
        place(Game.player, trap.info[1] + (trap.info[6] == 1 ? 24 : -24), trap.info[2] + 20, 0);
        int hp = Game.player.stats[5];
        for (int i = 0; i < 40 && Game.player.stats[5] == hp; i++) {
            ticks(1);
        }
        assertTrue(Game.player.stats[5] < hp);
        assertEquals(5, trap.info[5]);
    }

    @Test
    public void m_hitFramesAreTheFrameTableEntriesOfTheAction() {
        Hero hero = new Hero();
        // With state 5 and info[6] = 1, area 0 hits only at time 1 and area 1 at 1, 4 and 7; in
        // state 6 no time is a hit frame.
        hero.setInfo(new int[]{0, 0, 0, 0, 0, 5, 1, 0, 0});
        assertEquals("1", hitTimes(hero, 0));
        assertEquals("147", hitTimes(hero, 1));
        hero.setState(6);
        assertEquals("", hitTimes(hero, 0));
    }

    @Test
    public void n_damageIsAttackTimes90To109PercentWithThreeQuartersLessDefence() {
        Hero hero = new Hero();
        hero.setInfo(new int[]{0, 0, 0, 0, 0, 5, 1, 1, 0});
        hero.setStats(new int[37]);
        hero.stats[9] = 100;
        EnemyAi target = new EnemyAi(0, 0);
        target.setInfo(new int[]{19, 0, 0, 0, 0, 0, 0, 0, 0});
        target.setStats(new int[26]);
        // The set holds every loss the rule allows. With defence 10 and roll 90 that is 67 - 10 +
        // 22 = 79, up to 98 at roll 109. With defence 1000 the first part floors at 0, leaving 22
        // to 27.
        for (int defence : new int[]{10, 1000}) {
            // An attack of 100 rolls 90 to 109 before the defence.
            java.util.HashSet rule = new java.util.HashSet();
            for (int damage = 90; damage < 110; damage++) {
                rule.add(Integer.valueOf(Math.max(damage * 75 / 100 - defence, 0) + damage * 25 / 100));
            }
            target.stats[10] = defence;
            for (int i = 0; i < 100; i++) {
                // Health is reset each round so that a hundred independent rolls are checked.
                target.stats[5] = 100000;
                hero.attack(target);
                assertTrue(rule.contains(Integer.valueOf(100000 - target.stats[5])));
            }
        }
    }

    @Test
    public void o_expCarriesOverLevelsWithPointsAndAFullHealAndKillsDropMoneyAndItems() throws Exception {
        Hero hero = new Hero();
        hero.setInfo(new int[9]);
        hero.setStats(new int[37]);
        hero.stats[2] = 1;
        // Level stats[2] is 1 and stats[21] holds the exp the next level needs.
        hero.stats[21] = Hero.xpForLevel(1);
        hero.stats[7] = 100;
        hero.stats[8] = 50;
        EnemyAi enemy = new EnemyAi(0, 0);
        enemy.setInfo(new int[9]);
        enemy.setStats(new int[26]);
        enemy.lootGrade = 1;
        // Exp of the first two levels' needs plus 5 lifts the hero two levels with 5 left over.
        // stats[15] reaches 10 and stats[16] reaches 2, and health and mana refill to their maxima
        // 100 and 50.
        enemy.stats[11] = Hero.xpForLevel(1) + Hero.xpForLevel(2) + 5;
        hero.awardKill(enemy);
        assertEquals(3, hero.stats[2]);
        assertEquals(5, hero.stats[11]);
        assertEquals(Hero.xpForLevel(3), hero.stats[21]);
        assertEquals(10, hero.stats[15]);
        assertEquals(2, hero.stats[16]);
        assertEquals(100, hero.stats[5]);
        assertEquals(50, hero.stats[6]);
        enemy.stats[11] = 0;
        // With no exp but stats[12] = 7 and lootGrade 1, a hundred kills must leave some money in
        // the hero's stats[12] and at least one slot or recipe; drops are random, hence the many
        // tries.
        enemy.stats[12] = 7;
        for (int i = 0; i < 100; i++) {
            hero.awardKill(enemy);
        }
        assertTrue(hero.stats[12] > 0);
        assertTrue(hero.slots.size() + hero.recipes.size() > 0);
        pause(true);
        // The messages the kills queued in Game.messages are cleared while the loop is held.
        Game.messages.removeAllElements();
        pause(false);
    }

    @Test
    public void z_theHerosDeathOpensTheReviveDialog() throws Exception {
        EnemyAi trap = nearest(28);
        place(Game.player, trap.info[1] + (trap.info[6] == 1 ? 24 : -24), trap.info[2] + 20, 0);
        Game.player.stats[5] = 1;
        // Health 1 and defence 0 make the trap's first strike fatal; state 7 is the same dying
        // state the enemy reaches in the kill test.
        Game.player.stats[10] = 0;
        for (int i = 0; i < 60 && Game.gameState != 127; i++) {
            ticks(1);
        }
        assertEquals(7, Game.player.info[5]);
        assertEquals(127, Game.gameState);
        assertEquals(2, SmsMenu.mode);
    }

    /**
     * Sets area, then steps info[7] from 0 to 11 and appends each time isHitFrame accepts; times
     * 10 and 11 would append two digits each.
     */
    private static String hitTimes(Unit unit, int area) {
        String times = "";
        unit.area = area;
        for (int time = 0; time < 12; time++) {
            unit.info[7] = time;
            if (unit.isHitFrame()) {
                times += time;
            }
        }
        return times;
    }

    /**
     * Waits up to the given number of ticks for any object, then returns the first in the table's
     * order; on an empty table nextElement throws and the test fails.
     */
    private static MapObject firstShot(int ticks) throws Exception {
        for (int i = 0; i < ticks && Game.objects.isEmpty(); i++) {
            ticks(1);
        }
        return (MapObject) Game.objects.elements().nextElement();
    }

    private static boolean said(String text) {
        return message(text) != null;
    }

    /** The message {colour digit and text, y} showing the text, or null. */
    private static String[] message(String text) {
        for (int i = 0; i < Game.messages.size(); i++) {
            String[] message = (String[]) Game.messages.elementAt(i);
            // message[0] starts with one colour digit, dropped by substring(1) before comparing.
            if (message[0].substring(1).equals(text)) {
                return message;
            }
        }
        return null;
    }

    /** The unit of the type nearest the hero, among those not attacking, knocked back or dying. */
    private static EnemyAi nearest(int type) {
        EnemyAi found = null;
        int best = Integer.MAX_VALUE;
        for (Enumeration e = Game.sprites.elements(); e.hasMoreElements();) {
            Unit unit = (Unit) e.nextElement();
            // Distance is Manhattan distance in pixels. The result is null when no unit of the
            // type qualifies, and the cast expects every unit of the asked type to be an EnemyAi.
            int d = Math.abs(unit.info[1] - Game.player.info[1]) + Math.abs(unit.info[2] - Game.player.info[2]);
            if (unit.info[0] == type && d < best && (unit.info[5] < 5 || unit.info[5] > 8)) {
                best = d;
                found = (EnemyAi) unit;
            }
        }
        return found;
    }

    private static boolean waitState(Unit unit, int state, int ticks) throws Exception {
        for (int i = 0; i < ticks && unit.info[5] != state; i++) {
            ticks(1);
        }
        // True only if the state was reached within the given ticks.
        return unit.info[5] == state;
    }

    /**
     * Moves a unit to a pixel position, or the first free cell beside it along the row, with the
     * overlay layer kept; the loop is held meanwhile.
     */
    private static void place(Unit unit, int x, int y, int facing) throws Exception {
        pause(true);
        // The old overlay cell is cleared first so the unit's own cell does not count as taken.
        TileMap.setOverlayAtPixel(unit.info[1], unit.info[2], (byte) 0);
        for (int k = 1; TileMap.overlayTiles[y >> 4][x >> 4] != 0; k++) {
            // Columns are tried on alternate sides: k = 1 adds 16 and k = 2 takes 32, so x runs
            // x+16, x-16, x+32, x-32 until a free cell turns up.
            x += (k % 2 == 1 ? k : -k) * 16;
        }
        unit.setPosition(x, y);
        unit.setOrigin(x, y);
        unit.setAction(facing);
        // setSpriteTile files the unit under its new cell.
        Game.setSpriteTile(unit);
        pause(false);
    }

    /** Game's map change (as the script's R command runs it) to a tile of the map. */
    private static void enter(int map, int tileX, int tileY, int facing) throws Exception {
        pause(true);
        Game.prevMapIndex = Game.mapIndex;
        Game.mapIndex = (byte) map;
        // A tile's centre pixel is (tile << 4) + 8, for example tile 6 gives 104.
        Midlet.game.spawnX = (tileX << 4) + 8;
        Midlet.game.spawnY = (tileY << 4) + 8;
        Midlet.game.spawnDir = facing;
        // enterMapTransition is private, so it is invoked by reflection on the running game, and
        // two ticks let the new map settle.
        Method change = Game.class.getDeclaredMethod("enterMapTransition");
        change.setAccessible(true);
        change.invoke(Midlet.game);
        pause(false);
        ticks(2);
    }

    /** Holds a key for a number of ticks of play, then lets it go for one. */
    private static void hold(int code, int count) throws Exception {
        Midlet.game.keyPressed(code);
        ticks(count);
        Midlet.game.keyReleased(code);
        ticks(1);
    }

    /**
     * Waits for ticks of play (Game counts them in playTime), at most a second each, and a little
     * more, so that the last tick's update is over.
     */
    private static void ticks(int count) throws Exception {
        // Allows up to 50 polls of 20 ms per tick. It returns after that wait even if playTime
        // never reached the target, without failing.
        int end = ((Integer) Emulator.get(Game.class, "playTime")).intValue() + count;
        for (int i = 0; i < 50 * count && ((Integer) Emulator.get(Game.class, "playTime")).intValue() < end; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(30);
    }

    /** Holds Game's loop (it skips updates while a key is being handled). */
    private static void pause(boolean held) throws Exception {
        Field handling = Game.class.getDeclaredField("handlingKey");
        handling.setAccessible(true);
        handling.set(Midlet.game, Boolean.valueOf(held));
        // The 150 ms sleep gives an update already under way time to end before the caller touches
        // state.
        Thread.sleep(150);
    }
}
