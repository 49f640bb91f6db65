/*
 * Models the player unit: equipment and stat bookkeeping, per-tick input handling and a state
 * machine, drawing, and rewards on kills. Equipped item keys live in stats[22..26] and point into
 * the slots table. addStats and removeStats add or subtract the combined bonus of those five
 * items, and the skill bonus works the same way, so any change to equipment or skill levels is
 * bracketed by a remove before and an add after. Each update ticks timers, turns Game.lastKey into
 * an action code through chooseAction, then dispatches on the state in info[5]. draw reads the
 * same state to pick and animate frames, and awardKill grants experience, money, items and
 * recipes.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Unit {
    /**
     * Reward message prefixes used by awardKill: index 0 precedes the new level, 1 the experience,
     * 2 the money, 3 and 4 wrap an item or gem label, and 5 is shown when the slots table is full.
     */
    public static final String[] messages;
    /**
     * Set by chooseAction on each update: 0 to 3 are directions, 4 comes from key 5, 6 from a
     * ready hotkey slot, 7 from the mount toggle and 100 means no input. The tick methods switch
     * on it.
     */
    private int actionCode;
    /**
     * Number of trailing copies draw adds for each frame index in info[7], for frames 0 to 22; it
     * rises to 4 and falls back, so frame 5 gives 3 copies.
     */
    public static final int[] stepTable = new int[]{0, 1, 2, 2, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 2, 1};
    /**
     * Counts how many times an area-3 action has looped; tickAction replays the action until this
     * exceeds 3, then resets it.
     */
    private int waitCount;
    private static final String[] notices;
    /**
     * Percent chance, per loot outcome 0 to 4 in awardKill, that the enemy drops an item.
     */
    private static final int[] costs;
    public int slot = 0;
    /**
     * Remaining ticks per action area, indexed like area. tickCooldowns lowers each entry toward
     * 0, and a hotkey only starts an area whose entry is 0.
     */
    public int[] cooldowns;
    /**
     * Timed effect from an item whose stat index is 9: applyItem sets 750 ticks and the value, and
     * updateEffectTimer counts down once per update and clears all three fields at 0.
     */
    public int effectTimer;
    public boolean effectActive;
    public int effectValue;
    public Vector quests;
    public Vector skills;
    /**
     * Idle ticks while mounted; tickMove switches between states 0 and 3 once this passes 60 or
     * 20.
     */
    public int counter;
    public boolean mounted = false;
    /**
     * Next key handed out by addSlot and addRecipe. Keys only grow, so these methods never reuse
     * one.
     */
    public int nextSlotKey;
    public int nextRecipeKey;
    /**
     * Items keyed by decimal strings of nextSlotKey. stats[22..26] hold the keys of equipped
     * items, and equipSlot stores -1 when unequipping.
     */
    public Hashtable slots = new Hashtable();
    public Hashtable recipes = new Hashtable();
    public int killCount = 0;
    /**
     * Frame index of the overlay drawn on top during an area-2 action, kept between draws.
     */
    private int animOffset;

    public Hero() {
        // One cooldown per entry that GameTables counts for table 0.
        this.cooldowns = new int[GameTables.getCount(0)];
        this.quests = new Vector();
        this.skills = new Vector();
    }

    private void addRecipe(int[] recipe) {
        String s = String.valueOf(this.nextRecipeKey++);
        this.recipes.put(s, recipe);
    }

    public final boolean addSlot(Item item) {
        // Accepts items only while at most 30 are held, so the table stops growing at 31 entries.
        // awardKill reports a full table when this returns false.
        if (this.slots.size() > 30) {
            return false;
        }
        String s = String.valueOf(this.nextSlotKey++);
        this.slots.put(s, item);
        return true;
    }

    public final Item getSlot(int key) {
        // Returns null for any key that is not present, including -1 for an empty equipment slot.
        return (Item)this.slots.get(String.valueOf(key));
    }

    /**
     * Builds the total bonus of the five equipped items across all 37 stat indices. Every item's
     * active flag is cleared first. The flags are then set around a ring running 0 to 3 to 2 to 1
     * to 4 and back to 0, where an item turns active when GameTables.findIndex of its
     * predecessor's element and its own returns 2. The flags therefore depend only on the current
     * equipment.
     */
    private int[] computeStats() {
        int[] total = new int[37];
        Item item0 = this.getSlot(this.stats[22]);
        Item item1 = this.getSlot(this.stats[23]);
        Item item2 = this.getSlot(this.stats[24]);
        Item item3 = this.getSlot(this.stats[25]);
        Item item4 = this.getSlot(this.stats[26]);
        if (item0 != null) {
            item0.setActive(false);
        }
        if (item1 != null) {
            item1.setActive(false);
        }
        if (item2 != null) {
            item2.setActive(false);
        }
        if (item3 != null) {
            item3.setActive(false);
        }
        if (item4 != null) {
            item4.setActive(false);
        }
        Hero.activateIfMatched(item0, item3);
        Hero.activateIfMatched(item3, item2);
        Hero.activateIfMatched(item2, item1);
        Hero.activateIfMatched(item1, item4);
        Hero.activateIfMatched(item4, item0);
        // A missing item contributes an array of zeros.
        int[] bonus0 = Hero.sumStats(37, item0);
        int[] bonus1 = Hero.sumStats(37, item1);
        int[] bonus2 = Hero.sumStats(37, item2);
        int[] bonus3 = Hero.sumStats(37, item3);
        int[] bonus4 = Hero.sumStats(37, item4);
        int i = 0;
        int n = total.length;
        while (i < n) {
            total[i] = total[i] + bonus0[i] + bonus1[i] + bonus2[i] + bonus3[i] + bonus4[i];
            ++i;
        }
        return total;
    }

    /**
     * Only the second item can change; the first is untouched, so an item's flag depends on its
     * predecessor in the ring.
     */
    private static void activateIfMatched(Item first, Item second) {
        if (first != null && second != null && GameTables.findIndex(first.element, second.element) == 2) {
            second.setActive(true);
        }
    }

    /**
     * Returns count zeros for a null item, so empty slots add nothing.
     */
    private static int[] sumStats(int count, Item item) {
        int[] result = new int[count];
        if (item == null) {
            return result;
        }
        int i = 0;
        while (i < count) {
            result[i] = result[i] + item.amountOf(i);
            ++i;
        }
        return result;
    }

    /**
     * Adds the equipment bonus to the first 37 stats, caps stats[5] and stats[6], then recomputes
     * stats[3] from stats[4]. It pairs with removeStats under the same equipment so that the stats
     * return exactly to their earlier values.
     */
    public final void addStats() {
        int[] bonus = this.computeStats();
        int i = 0;
        int n = 37;
        while (i < n) {
            this.stats[i] = this.stats[i] + bonus[i];
            ++i;
        }
        this.clampToMaxima();
        this.updateSpeed();
    }

    /**
     * Keeps stats[5] at most stats[7] and stats[6] at most stats[8]; values below 0 are left
     * alone.
     */
    public final void clampToMaxima() {
        if (this.stats[5] > this.stats[7]) {
            this.stats[5] = this.stats[7];
        }
        if (this.stats[6] > this.stats[8]) {
            this.stats[6] = this.stats[8];
        }
    }

    /**
     * Subtracts what addStats added. Call it before the equipment or bonus flags change.
     */
    private void removeStats() {
        int[] bonus = this.computeStats();
        int i = 0;
        int n = this.stats.length;
        while (i < n) {
            this.stats[i] = this.stats[i] - bonus[i];
            ++i;
        }
        this.clampToMaxima();
        this.updateSpeed();
    }

    /**
     * Adds the skill bonus to the stats; unlike addStats, it does not cap stats[5] and stats[6].
     */
    public final void addSkillBonus() {
        int[] bonus = Hero.computeSkillBonus();
        int i = 0;
        int n = 37;
        while (i < n) {
            this.stats[i] = this.stats[i] + bonus[i];
            ++i;
        }
        this.updateSpeed();
    }

    /**
     * Must run while the skill levels still match what addSkillBonus saw, which is why upgrade and
     * recalculate call it before changing any level.
     */
    private void removeSkillBonus() {
        int[] bonus = Hero.computeSkillBonus();
        int i = 0;
        int n = this.stats.length;
        while (i < n) {
            this.stats[i] = this.stats[i] - bonus[i];
            ++i;
        }
        this.updateSpeed();
    }

    /**
     * For each skill entry from index 5 on, adds GameTables.computeDamage into the stat index
     * given by getBaseValue; entries naming the same stat add together.
     */
    private static int[] computeSkillBonus() {
        int[] bonus = new int[37];
        int i = 5;
        int n = GameTables.stats[0].length;
        while (i < n) {
            bonus[GameTables.getBaseValue(0, i)] = bonus[GameTables.getBaseValue(0, i)] + GameTables.computeDamage(0, i);
            ++i;
        }
        return bonus;
    }

    /**
     * Placing the level change between remove and add keeps the stats from counting both the old
     * and the new bonus.
     */
    public final void upgrade(int index) {
        this.removeSkillBonus();
        GameTables.setValue(0, index, GameTables.getValue(0, index) + 1);
        this.addSkillBonus();
    }

    /**
     * Refunds all spent points. points gathers the unspent stats[15] plus what went into stats[17]
     * to stats[20]. skillPoints gathers stats[16] plus each skill level above 1, from index 2 on.
     */
    public final void recalculate() {
        int points = this.stats[15] + this.stats[17] + this.stats[18] + this.stats[20] + this.stats[19];
        int skillPoints = 0 + this.stats[16];
        int i = 2;
        while (i < GameTables.getCount(0)) {
            skillPoints += GameTables.getValue(0, i) - 1;
            ++i;
        }
        // Removed before the levels are reset and added back after, so the skill bonus follows
        // the level-1 values.
        this.removeSkillBonus();
        // stats[17] was added one for one into stats[9], so it is taken back directly.
        this.stats[9] = this.stats[9] - this.stats[17];
        this.stats[17] = 0;
        // triangular sum over the invested blocks of 20
        int refund = 0;
        // With stats[18] = 45, the loop runs 45/20+1 = 3 times, and a refund of 0+1+2 = 3 is taken
        // from stats[28].
        for (int step = 0; step < this.stats[18] / 20 + 1; step++) {
            refund += step;
        }
        if (refund < 0) {
            refund = 0;
        }
        this.stats[28] = this.stats[28] - refund;
        this.stats[18] = 0;
        // The reset takes back 8 from stats[7] for each point in stats[20] and 4 from stats[8] for
        // each point in stats[19]; 5 points in stats[20] remove 40.
        this.stats[7] = this.stats[7] - this.stats[20] * 8;
        this.stats[20] = 0;
        this.stats[8] = this.stats[8] - this.stats[19] * 4;
        this.stats[19] = 0;
        // Lowered maxima can leave stats[5] or stats[6] above them, so both are capped here.
        this.clampToMaxima();
        i = 2;
        while (i < GameTables.getCount(0)) {
            // Writes level 1 straight into the table for each skill from index 2 on.
            GameTables.stats[0][i][1] = 1;
            ++i;
        }
        this.addSkillBonus();
        this.stats[15] = points;
        this.stats[16] = skillPoints;
    }

    /**
     * Maps stats[4], in bands of 20, to stats[3]: below 20 gives 5, then 7, 9 and 11, and 80 or
     * more gives 13, so 45 gives 9. It overwrites stats[3] rather than adding to it.
     */
    private void updateSpeed() {
        if (this.stats[4] < 20) {
            this.stats[3] = 5;
            return;
        }
        if (this.stats[4] < 40) {
            this.stats[3] = 7;
            return;
        }
        if (this.stats[4] < 60) {
            this.stats[3] = 9;
            return;
        }
        if (this.stats[4] < 80) {
            this.stats[3] = 11;
            return;
        }
        this.stats[3] = 13;
    }

    /**
     * Takes the element and element level from the item in slot stats[22]. An element e reads its
     * level from bonus index 32+e, so e = 2 uses index 34. With no item, both are reset to 0.
     */
    public final void updateSlotSelection() {
        Item item = this.getSlot(this.stats[22]);
        if (item == null) {
            this.setElement(0);
            this.setElementLevel(0);
            return;
        }
        this.setElement(item.element);
        this.setElementLevel(item.amountOf(32 + item.element));
    }

    /**
     * Order matters: the old bonus is removed while the old keys are still in stats[22..26], then
     * the new key is stored and the new bonus added. The item goes to the first of the five slots
     * it fits, checked from 0 to 4.
     */
    public final void equipSlot(int itemKey, boolean equip) {
        int slotIndex;
        this.removeStats();
        this.setElement(0);
        this.setElementLevel(0);
        Item item = this.getSlot(itemKey);
        if (item.fitsSlot((byte)0)) {
            slotIndex = 22;
        } else if (item.fitsSlot((byte)1)) {
            slotIndex = 23;
        } else if (item.fitsSlot((byte)2)) {
            slotIndex = 24;
        } else if (item.fitsSlot((byte)3)) {
            slotIndex = 25;
        } else {
            slotIndex = -1;
            if (item.fitsSlot((byte)4)) {
                slotIndex = 26;
            }
        }
        // The displaced item is deactivated so it keeps no ring flag once it leaves the set.
        Item previous = this.getSlot(this.stats[slotIndex]);
        if (previous != null) {
            previous.setActive(false);
        }
        // Unequipping stores -1, which getSlot resolves to null.
        this.stats[slotIndex] = equip ? itemKey : -1;
        this.addStats();
        this.updateSlotSelection();
    }

    /**
     * Runs one tick per update and does nothing while no effect is running.
     */
    private void updateEffectTimer() {
        if (!this.effectActive) {
            return;
        }
        this.effectTimer = this.effectTimer - 1;
        if (this.effectTimer <= 0) {
            this.effectTimer = 0;
            this.effectActive = false;
            this.effectValue = 0;
        }
    }

    /**
     * Looks up which stat the item raises and by how much. Stat 9 becomes a timed effect of 750
     * updates instead of a direct raise. Any other stat is raised at once, capped for stats 5 and
     * 6. The item's counter drops by one either way.
     */
    public final void applyItem(int itemId) {
        int statIndex = GameTables.getCounterLimit(itemId);
        int amount = GameTables.getCounterBonus(itemId);
        if (statIndex == 9) {
            this.effectTimer = 750;
            this.effectActive = true;
            this.effectValue = amount;
        } else {
            this.stats[statIndex] = this.stats[statIndex] + amount;
            if (statIndex == 5 && this.stats[5] > this.stats[7]) {
                this.stats[5] = this.stats[7];
            }
            if (statIndex == 6 && this.stats[6] > this.stats[8]) {
                this.stats[6] = this.stats[8];
            }
        }
        GameTables.decrementCounter(itemId);
    }

    /**
     * Runs one game tick and returns actionCount. Timers tick first, then updateAction; status 4
     * ends the tick with 0. Otherwise chooseAction reads the key, and the state in info[5] picks
     * the tick method. State 7 falls through to tickEnd, and states with no case, such as 2,
     * return 0.
     */
    public final int update() {
        this.tickCooldowns();
        this.updateEffectTimer();
        this.updateAction();
        if (this.status == 4) {
            return 0;
        }
        this.actionCount = 0;
        this.chooseAction();
        switch (this.info[5]) {
            default: {
                return this.actionCount;
            }
            case 0: {
                this.tickMove();
                return this.actionCount;
            }
            case 1: {
                this.tickStance();
                return this.actionCount;
            }
            case 3: {
                this.tickRun();
                return this.actionCount;
            }
            case 4: {
                this.actionCount = this.moveToTarget();
                return this.actionCount;
            }
            case 5: {
                this.tickAction();
                return this.actionCount;
            }
            case 6: {
                this.tickWait();
                return this.actionCount;
            }
            case 7: 
        }
        this.tickEnd();
        return this.actionCount;
    }

    public final void draw(Graphics graphics, int x, int y) {
        int variant = 0;
        // State 2 restarts its frame at 0 on every draw, and state 5 uses the action area as the
        // frame variant.
        switch (this.info[5]) {
            case 2: {
                this.info[7] = 0;
                break;
            }
            case 5: {
                variant = this.area;
            }
        }
        int action = GameTables.getAction(this.info[0], this.info[5], this.info[6], variant);
        // A running area-2 action with a nonzero frame draws trailing copies. Facing 2 draws the
        // hero first so the copies lie over it; other facings draw the hero after the copies.
        if (this.area == 2 && this.info[7] != 0 && this.info[5] == 5) {
            int steps = Hero.getStep(this.info[7]);
            int trailX = x;
            int trailY = y;
            if (this.info[6] == 2) {
                this.drawSlot(graphics, x, y, action);
            }
            // trailing copies of the frame behind the facing direction
            int i = 0;
            // Copies are 6 pixels apart. With 3 steps, facing 1 puts them at x-18, x-12 and x-6,
            // facing 0 at x+18 down to x+6, facing 3 at y-18 down to y-6, and facing 2 at y, y+6
            // and y+12.
            while (i < steps) {
                switch (this.info[6]) {
                    case 1: {
                        trailX = x - (steps - i) * 6;
                        break;
                    }
                    default: {
                        break;
                    }
                    case 0: {
                        trailX = x + (steps - i) * 6;
                        break;
                    }
                    case 3: {
                        trailY = y - (steps - i) * 6;
                        break;
                    }
                    case 2: {
                        trailY = y + i * 6;
                    }
                }
                // Each copy is drawn at frame 1, and its returned frame is dropped.
                GameTables.drawObjectFrames(graphics, this.info[0], action, trailX, trailY, 1, this.info[6] == 1);
                ++i;
            }
            if (this.info[6] != 2) {
                this.drawSlot(graphics, x, y, action);
            }
            // The overlay animation starts at frame 39, shifted by 1 for facing 2 and by 2 for
            // facing 3; its position is kept in animOffset.
            int offset = this.info[6] == 2 ? 1 : (this.info[6] == 3 ? 2 : 0);
            this.animOffset = GameTables.drawObjectFrames(graphics, this.info[0], 39 + offset, x, y, this.animOffset, this.info[6] == 1);
        } else {
            this.drawSlot(graphics, x, y, action);
        }
        // The status bar sits 10 pixels higher when mounted.
        this.drawStatusBar(graphics, x, y - (this.mounted ? 25 : 15));
        this.drawActionIcon(graphics, x, y);
        this.drawMessages(graphics, x, y);
    }

    private void drawSlot(Graphics graphics, int x, int y, int action) {
        // While status is 2, statusExtra counts draws and the frame advances only on every
        // statusValue-th one. With statusValue 3, it advances on draws 3, 6 and 9, and the other
        // draws repeat the same frame.
        if (this.status == 2 && ++this.statusExtra % this.statusValue != 0) {
            GameTables.drawObjectFrames(graphics, this.info[0], action, x, y, this.info[7], this.info[6] == 1);
            return;
        }
        this.info[7] = GameTables.drawObjectFrames(graphics, this.info[0], action, x, y, this.info[7], this.info[6] == 1);
    }

    private static int getStep(int frame) {
        return stepTable[frame];
    }

    /**
     * Handles state 0 and, through tickRun, state 3. Codes 4 and 6 start state 5, a direction
     * turns the hero and enters state 1, and 7 does nothing this tick.
     */
    private void tickMove() {
        switch (this.actionCode) {
            default: {
                return;
            }
            case 4: 
            case 6: {
                this.setState(5);
                return;
            }
            case 7: {
                return;
            }
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                if (this.info[6] != this.actionCode) {
                    this.info[6] = this.actionCode;
                }
                this.setState(1);
                return;
            }
            case 100: 
        }
        // With no input, only a mounted hero changes state. counter must pass 60 in state 0 to
        // enter state 3, or 20 elsewhere to return to 0, so 61 idle ticks in state 0 switch to 3.
        if (!this.mounted) return;
        this.counter = this.counter + 1;
        int limit = this.info[5] == 0 ? 60 : 20;
        if (this.counter <= limit) return;
        this.counter = 0;
        if (this.info[5] == 0) {
            this.setState(3);
            return;
        }
        this.setState(0);
    }

    /**
     * State 1: a direction turns the hero and moves one step each tick, releasing input (100)
     * returns to state 0, and 4 or 6 start state 5.
     */
    private void tickStance() {
        switch (this.actionCode) {
            default: {
                return;
            }
            case 4: 
            case 6: {
                this.setState(5);
                return;
            }
            case 7: {
                return;
            }
            case 100: {
                this.setState(0);
                return;
            }
            case 0: 
            case 1: 
            case 2: 
            case 3: 
        }
        if (this.info[6] != this.actionCode) {
            this.info[6] = this.actionCode;
        }
        this.moveOneStep(this.actionCode);
    }

    private void tickRun() {
        this.tickMove();
    }

    /**
     * State 5, with area as the action variant; in area 2, direction keys turn the hero
     * mid-action.
     */
    private void tickAction() {
        this.stateTimer++;
        if (this.area == 2) {
            switch (this.actionCode) {
                default: {
                    break;
                }
                case 0: 
                case 1: 
                case 2: 
                case 3: {
                    if (this.info[6] == this.actionCode) break;
                    this.info[6] = this.actionCode;
                    break;
                }
            }
        }
        this.pushForward();
        // On a hit frame, the frame is advanced here, together with sound 4, only when no enemy
        // was struck. Areas 4 and 3 also place objects into Game.objects.
        if (this.isHitFrame()) {
            if (!this.hitEnemiesInBox()) {
                this.info[7] = this.info[7] + this.getFrameDuration();
                SoundManager.play(4);
            }
            switch (this.area) {
                default: {
                    break;
                }
                case 4: {
                    // One object of type 2 carrying stats[9], placed 16 pixels along the facing:
                    // facing 0 at x-16, 1 at x+16, 2 at y-16 and 3 at y+16.
                    MapObject object = new MapObject(2, this.info[1] + (this.info[6] == 0 ? -1 : (this.info[6] == 1 ? 1 : 0)) * 16, this.info[2] + (this.info[6] == 2 ? -1 : (this.info[6] == 3 ? 1 : 0)) * 16, this.info[6], this.stats[9]);
                    // Objects are keyed by tileX<<16 | tileY, so a new object on an occupied tile
                    // replaces the old one.
                    Game.objects.put(String.valueOf(object.tileX << 16 | object.tileY), object);
                    break;
                }
                case 3: {
                    if (this.info[7] != 1) break;
                    // eight objects on a 3x3 grid around the hero, the centre cell is skipped
                    int type = 3;
                    // Corner cells (even numbers) sit 22 pixels out on each axis and edge cells
                    // 32, all raised by 20. Cell 0 lands at (-22, -42) from the hero and cell 1 at
                    // (0, -52), with types 3 to 10 given in cell order.
                    for (int cell = 0; cell < 9; cell++) {
                        if (cell != 4) {
                            MapObject object = new MapObject(type++, this.info[1] + (cell % 3 - 1) * (cell % 2 == 0 ? 11 : 16) * 2, this.info[2] + (cell / 3 - 1) * (cell % 2 == 0 ? 11 : 16) * 2 - 20, 0, this.stats[9]);
                            Game.objects.put(String.valueOf(object.tileX << 16 | object.tileY), object);
                        }
                    }
                }
            }
        } else {
            this.info[7] = this.info[7] + this.getFrameDuration();
        }
        // The action ends once at least two ticks have passed and the frame has wrapped back to 0.
        if (this.stateTimer <= 1 || this.info[7] != 0) return;
        // A held code 4 loops the action without charging mana or cooldown: the variant becomes 1
        // from 0 and 0 otherwise, or stays 1 when mounted.
        if (this.actionCode == 4) {
            this.stateTimer = 0;
            if (this.mounted) {
                this.area = 1;
                return;
            }
            this.area = this.area == 0 ? 1 : 0;
            return;
        }
        // Area 3 replays until waitCount exceeds 3, so it plays four times in all before
        // finishing.
        if (this.area == 3) {
            this.waitCount = this.waitCount + 1;
            if (this.waitCount <= 3) {
                this.stateTimer = 0;
                return;
            }
        }
        // Finishing charges mana unless mounted, starts the area's cooldown, and returns to state
        // 0 with area and waitCount reset.
        if (!this.mounted) {
            this.payCooldown();
        }
        this.cooldowns[this.area] = GameTables.getCooldown(0, this.area);
        this.setState(0);
        this.waitCount = 0;
        this.area = 0;
    }

    /**
     * State 6 retreats each tick and returns to state 0 once the frame wraps after at least two
     * ticks.
     */
    private void tickWait() {
        this.stateTimer++;
        this.retreat();
        if (this.stateTimer <= 1) return;
        if (this.info[7] != 0) return;
        this.setState(0);
    }

    /**
     * State 7: once the animation wraps, actionCount becomes 100, which update returns to its
     * caller.
     */
    private void tickEnd() {
        this.stateTimer++;
        if (this.stateTimer <= 1) return;
        if (this.info[7] != 0) return;
        this.actionCount = 100;
    }

    /**
     * Attacks every EnemyAi inside the attack box whose state is 0 to 6 or 9. Types 26 and 28 are
     * skipped, and type 27 is pushed into state 6 with mode 0 without counting as a hit. Returns
     * whether any unit was attacked.
     */
    private boolean hitEnemiesInBox() {
        boolean hit = false;
        int[] box = this.getAttackBox();
        Enumeration keys = Game.sprites.keys();
        while (keys.hasMoreElements()) {
            Unit unit;
            if (!((unit = (Unit)Game.sprites.get((String)keys.nextElement())) instanceof EnemyAi)) continue;
            switch (unit.info[5]) {
                case 0: 
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: 
                case 9: {
                    if (unit.info[0] == 26) continue;
                    if (unit.info[0] == 28) continue;
                    if (!GameTables.intersects(box, unit.getBounds())) continue;
                    if (unit.info[0] == 27) {
                        unit.setState(6);
                        unit.mode = 0;
                        continue;
                    }
                    hit = true;
                    this.attack(unit);
                }
            }
        }
        return hit;
    }

    /**
     * Charges the mana cost of the current area and floors stats[6] at 0.
     */
    private void payCooldown() {
        this.spendMana(GameTables.getManaCost(this.info[0], this.area));
        if (this.stats[6] < 0) {
            this.stats[6] = 0;
        }
    }

    /**
     * True only when the slot's flag is set for info[0] and stats[6] covers its mana cost.
     */
    private boolean canUpgradeSlot(int n) {
        if (!GameTables.hasFlag(this.info[0], n)) return false;
        if (this.stats[6] < GameTables.getManaCost(this.info[0], n)) return false;
        return true;
    }

    /**
     * Integer cubic curve plus 120. Level 10 needs 10*10*10*30/100+120 = 420, and level 1 needs
     * 120 because 30/100 truncates to 0.
     */
    public static int xpForLevel(int level) {
        return level * level * level * 30 / 100 + 120;
    }

    /**
     * Also grants 5 stat points and 1 skill point and refills stats[5] and stats[6] to their
     * maxima; each call adds the points again.
     */
    public final void setLevel(int n) {
        this.stats[2] = n;
        this.stats[21] = Hero.xpForLevel(n);
        this.stats[15] = this.stats[15] + 5;
        this.stats[16] = this.stats[16] + 1;
        this.stats[5] = this.stats[7];
        this.stats[6] = this.stats[8];
    }

    /**
     * Can raise several levels in one call and carries the remainder. At level 1 with a threshold
     * of 120 and 130 stored, 120 is spent, level 2 needs 122, and 10 remains. Returns the final
     * level, or -1 when no level was gained.
     */
    private int checkLevelUp() {
        int newLevel = -1;
        while (this.stats[11] >= this.stats[21]) {
            this.stats[11] = this.stats[11] - this.stats[21];
            newLevel = this.stats[2] + 1;
            this.setLevel(newLevel);
        }
        return newLevel;
    }

    /**
     * Runs once per update, and entries stop at 0.
     */
    private void tickCooldowns() {
        int i = this.cooldowns.length - 1;
        while (i >= 0) {
            if (this.cooldowns[i] > 0) {
                this.cooldowns[i] = this.cooldowns[i] - 1;
            }
            --i;
        }
    }

    /**
     * Resets the code to 100 and maps Game.lastKey. 54, 52, 56, 50 and 53 are the MIDP codes of
     * keys 6, 4, 8, 2 and 5, and each shares a case with 4, 3, 2, 1 and 5. These branches leave
     * lastKey as it is, while the hotkey branches set it to -128 so each press is consumed once.
     */
    private void chooseAction() {
        this.actionCode = 100;
        switch (Game.lastKey) {
            default: {
                return;
            }
            case 4: 
            case 54: {
                this.actionCode = 1;
                return;
            }
            case 3: 
            case 52: {
                this.actionCode = 0;
                return;
            }
            case 2: 
            case 56: {
                this.actionCode = 3;
                return;
            }
            case 1: 
            case 50: {
                this.actionCode = 2;
                return;
            }
            case 5: 
            case 53: {
                // Attacks only when combatEnabled is set. The variant resets to 0 unless an
                // attack is already running, so a held key keeps the chain.
                if (TileMap.combatEnabled) {
                    if (this.info[5] != 5) {
                        this.area = 0;
                    }
                    this.actionCode = 4;
                }
                return;
            }
            // 42, 49, 51, 55 and 57 are keys *, 1, 3, 7 and 9. The pressed key is compared with
            // the bindings in GameTables.dataBuffer[0] to [4] in order, and the first match wins;
            // flags holds the bound id for each binding, or -1 when unbound.
            case 42: 
            case 49: 
            case 51: 
            case 55: 
            case 57: {
                // Bindings 0 and 1 use a consumable, and the binding is cleared once its counter
                // reaches 0.
                if (Game.lastKey == GameTables.dataBuffer[0]) {
                    if (GameTables.flags[0] != -1) {
                        this.slot = GameTables.flags[0];
                        this.applyItem(this.slot);
                        if (GameTables.getCounter(this.slot) <= 0) {
                            GameTables.flags[0] = -1;
                        }
                    } else {
                        Hero.addMessage(0, notices[0]);
                    }
                    Game.lastKey = -128;
                    return;
                }
                if (Game.lastKey == GameTables.dataBuffer[1]) {
                    if (GameTables.flags[1] != -1) {
                        this.slot = GameTables.flags[1];
                        this.applyItem(this.slot);
                        if (GameTables.getCounter(this.slot) <= 0) {
                            GameTables.flags[1] = -1;
                        }
                    } else {
                        Hero.addMessage(0, notices[0]);
                    }
                    Game.lastKey = -128;
                    return;
                }
                // Bindings 2 and 3 start a skill only when combat is enabled and the hero is on
                // foot. The skill needs its flag, enough mana and a cooldown of 0, and each
                // failure shows its own notice.
                if (TileMap.combatEnabled && !this.mounted && Game.lastKey == GameTables.dataBuffer[2]) {
                    if (GameTables.flags[2] != -1) {
                        if (this.canUpgradeSlot(GameTables.flags[2])) {
                            this.area = GameTables.flags[2];
                            if (this.cooldowns[this.area] == 0) {
                                this.actionCode = 6;
                            } else {
                                Hero.addMessage(0, notices[3]);
                            }
                        } else {
                            Hero.addMessage(0, notices[1]);
                        }
                    } else {
                        Hero.addMessage(0, notices[2]);
                    }
                    Game.lastKey = -128;
                    return;
                }
                if (TileMap.combatEnabled && !this.mounted && Game.lastKey == GameTables.dataBuffer[3]) {
                    if (GameTables.flags[3] != -1) {
                        if (this.canUpgradeSlot(GameTables.flags[3])) {
                            this.area = GameTables.flags[3];
                            if (this.cooldowns[this.area] == 0) {
                                this.actionCode = 6;
                            } else {
                                Hero.addMessage(0, notices[3]);
                            }
                        } else {
                            Hero.addMessage(0, notices[1]);
                        }
                    } else {
                        Hero.addMessage(0, notices[2]);
                    }
                    Game.lastKey = -128;
                    return;
                }
                // Binding 4 toggles the mount, but only once Game.mountUnlocked is set.
                if (Game.lastKey != GameTables.dataBuffer[4]) return;
                if (!Game.mountUnlocked) {
                    Hero.addMessage(0, "Ng\u1ef1a kh\u00f4ng \u0111\u01b0\u1ee3c trang b\u1ecb");
                    Game.lastKey = -128;
                    return;
                }
                // Mounting sets info[0] to 1 and adds 2 to stats[3] and 300 to stats[7];
                // dismounting undoes both and caps stats[5]. actionCode 7 makes the move and
                // stance ticks skip this update.
                GameTables.flags[4] = (byte)(GameTables.flags[4] == 0 ? 1 : 0);
                this.mounted = GameTables.flags[4] == 1;
                if (this.mounted) {
                    this.info[0] = 1;
                    this.stats[3] = this.stats[3] + 2;
                    this.stats[7] = this.stats[7] + 300;
                } else {
                    this.info[0] = 0;
                    this.stats[3] = this.stats[3] - 2;
                    this.stats[7] = this.stats[7] - 300;
                    if (this.stats[5] > this.stats[7]) {
                        this.stats[5] = this.stats[7];
                    }
                }
                this.actionCode = 7;
                Game.lastKey = -128;
                return;
            }
        }
    }

    /**
     * Mounted boxes: facing 2 or 3 gives 16 wide by 40 tall from (x-8, y-45), and facing 0 or 1
     * gives 48 by 30 from (x-24, y-35). On foot, the Unit box is used.
     */
    public final int[] getBounds() {
        if (this.mounted) {
            if (this.info[6] >= 2) {
                return new int[]{this.info[1] - 8, this.info[2] - 45, 16, 40};
            }
            return new int[]{this.info[1] - 24, this.info[2] - 35, 48, 30};
        }
        return super.getBounds();
    }

    /**
     * Floors stats[12] at 0, so spending more than is held just empties it.
     */
    public final void spendMoney(int amount) {
        this.stats[12] = this.stats[12] - amount;
        if (this.stats[12] < 0) {
            this.stats[12] = 0;
        }
    }

    /**
     * Caps stats[6] at stats[8].
     */
    public final void restoreMana(int n) {
        this.stats[6] = this.stats[6] + n;
        if (this.stats[6] > this.stats[8]) {
            this.stats[6] = this.stats[8];
        }
    }

    /**
     * Caps stats[5] at stats[7].
     */
    public final void restoreHealth(int n) {
        this.stats[5] = this.stats[5] + n;
        if (this.stats[5] > this.stats[7]) {
            this.stats[5] = this.stats[7];
        }
    }

    /**
     * Each entry holds the digit n prefixed to the text, plus a y position stacked below rect 5 by
     * queue length times spacing. Game.messages must exist before calling.
     */
    public static void addMessage(int n, String string) {
        int[][] rects = Game.inventoryScreen.getRects(3, 0, 0);
        String[] entry = new String[]{new StringBuffer().append(String.valueOf(n)).append(string).toString(), String.valueOf(rects[5][2] + rects[5][4] + Game.messages.size() * Game.messageSpacing)};
        Game.messages.addElement(entry);
    }

    /**
     * Grants the enemy's stats[11] as experience, reports any level gained, then rolls a 15% money
     * drop. Game.messages is created first because addMessage appends to it.
     */
    public final void awardKill(Unit enemy) {
        ++this.killCount;
        if (Game.messages == null) {
            Game.messages = new Vector();
        }
        int exp = enemy.stats[11];
        this.stats[11] = this.stats[11] + exp;
        int newLevel;
        if ((newLevel = this.checkLevelUp()) != -1) {
            Hero.addMessage(0, new StringBuffer().append(messages[0]).append(newLevel).toString());
        }
        Hero.addMessage(1, new StringBuffer().append(messages[1]).append(exp).toString());
        if (GameTables.rollPercent(15)) {
            int money = enemy.stats[12];
            Hero.addMessage(1, new StringBuffer().append(messages[2]).append(money).toString());
            this.stats[12] = this.stats[12] + money;
        }
        Vector<String> choices = new Vector<String>();
        int i = 0;
        while (i < 6) {
            choices.addElement(String.valueOf(i));
            ++i;
        }
        // Picks one of six outcomes evenly. Outcomes 0 to 4 try an item drop at costs[outcome]
        // percent, and outcome 5 yields a recipe through a roll at 100 percent.
        int roll = Integer.parseInt(choices.elementAt(GameTables.randomInt(choices.size())));
        if (roll < 5) {
            if (GameTables.rollPercent(Hero.costs[roll])) {
                // The loot id combines the outcome with the enemy's lootGrade: outcome 2 with
                // lootGrade 3 gives id 12.
                int lootId = roll * 5 + (((EnemyAi)enemy).lootGrade - 1);
                Item loot = GameTables.createLoot(lootId, enemy.stats[13]);
                int kind;
                String text;
                // A full table keeps the loot out and shows messages[5] with kind 0; otherwise
                // kind 2 marks an item with a bonus effect.
                if (this.addSlot(loot)) {
                    kind = loot.hasBonusEffect() ? 2 : 1;
                    text = new StringBuffer().append(messages[3]).append(loot.label()).append(messages[4]).toString();
                } else {
                    kind = 0;
                    text = messages[5];
                }
                Hero.addMessage(kind, text);
                return;
            }
        } else if (GameTables.rollPercent(100)) {
            // Recipe layout: 11 entries defaulting to -1, with [0] a gem index into rangeTable,
            // [1] a value drawn above that gem's lower bound and [2] one type id.
            int[] recipe = new int[11];
            for (i = 0; i < recipe.length; ++i) {
                recipe[i] = -1;
            }
            int gem = GameTables.randomInt(GameTables.rangeTable.length);
            recipe[0] = gem;
            // Lower bound plus 1 plus randomInt of the span between the bounds; bounds {2, 7} give
            // 3 plus randomInt(5).
            recipe[1] = GameTables.rangeTable[gem][0] + 1 + GameTables.randomInt(GameTables.rangeTable[gem][1] - GameTables.rangeTable[gem][0]);
            Vector<String> types = new Vector<String>();
            i = 0;
            while (i < GameTables.typeIds.length) {
                types.addElement(String.valueOf(GameTables.typeIds[i]));
                ++i;
            }
            i = 0;
            // Draws a single type; each pick is removed from types, so further picks would not
            // repeat it.
            while (i < 1) {
                int pick = GameTables.randomInt(types.size());
                int typeId = Integer.parseInt(types.elementAt(pick));
                types.removeElementAt(pick);
                recipe[2 + i] = typeId;
                ++i;
            }
            this.addRecipe(recipe);
            // Gem names sit at even indices, two entries per gem.
            Hero.addMessage(2, new StringBuffer().append(messages[3]).append(GameTables.gemNames[recipe[0] << 1]).append(messages[4]).toString());
        }
    }

    static {
        messages = new String[]{"N\u00e2ng c\u1ea5p", "C\u00f3 kinh nghi\u1ec7m", "Nh\u1eadn ti\u1ec1n", "\u0110\u00e3 <", ">", "B\u01b0u ki\u1ec7n l\u00e0 \u0111\u1ea7y \u0111\u1ee7!"};
        notices = new String[]{"Kh\u00f4ng c\u00f3 thu\u1ed1c nhanh ch\u00f3ng!", "\u00cdt \u0111\u00e1ng c\u0103m gi\u1eadn!", "Kh\u00f4ng c\u00f3 k\u1ef9 n\u0103ng nhanh ch\u00f3ng!", "K\u1ef9 n\u0103ng l\u00e0m m\u00e1t!"};
        costs = new int[]{10, 15, 12, 10, 8};
    }
}
