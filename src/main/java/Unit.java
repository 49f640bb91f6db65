/*
 * Gives every map unit its shared behaviour, while subclasses supply update and draw. Movement
 * goes through step, which keeps TileMap's overlay layer in step with each unit's 16 px cell;
 * setTarget and moveToTarget build a stepwise walk on top of it. Animation entries come from
 * Midlet.frameTable, keyed by type category, state, facing and a variant taken from area or mode.
 * Combat runs strike, then takeDamage, then setState(7) on a kill; a target that lives goes
 * through hitBy or hitFrom into state 6, and pushBack or retreat then apply the knock-back frame
 * by frame. setInfo and setStats must come before any other call, because nearly every method
 * indexes info and stats.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every unit on the map: the hero, the enemies and the idle entities. info holds the type,
 * position, origin, state, facing, animation time and script id; stats holds the unit's key in the
 * overlay layer and its numbers (level, speed, HP, MP, attack, defence, exp, money, element).
 */
public abstract class Unit {
    public static Random random = new Random();
    public int[] info;
    /**
     * Indexes read here: 0 overlay key, 3 speed, 5 HP, 6 MP, 7 max HP (the bar's divisor), 9
     * attack, 10 defence, 13 element, 14 element level, and for enemies 17 and 18 the reach box.
     */
    public int[] stats;
    /**
     * Ticks spent in the current state; setState clears it.
     */
    public int stateTimer;
    /**
     * What this tick's update returns: 0, or 100 when the unit is finished.
     */
    public int actionCount;
    /**
     * 2 slowed (the animation advances on every statusValue-th draw), 4 stunned (no AI).
     */
    public int status;
    /**
     * Set to 2 by a slowing hit, and cleared with the status.
     */
    public int statusValue;
    public int statusExtra;
    /**
     * Attack variant of state 5; setState keeps it.
     */
    public int area;
    /**
     * Knock-back strength 0 to 2 of state 6.
     */
    public int mode;
    public String name;
    /**
     * Ticks left in the status: 60 for a slow, 20 for a stun.
     */
    private int statusTimer;
    /**
     * targetX, targetY and nextState are written by setTarget and read by moveToTarget each tick.
     */
    private int targetX;
    private int targetY;
    private int nextState;
    /**
     * Damage numbers shown above the unit, each {amount, draws so far}.
     */
    private Vector damages = new Vector();

    public Unit() {
    }

    /**
     * Per-tick update; 100 means the unit is finished.
     */
    public abstract int update();

    public abstract void draw(Graphics graphics, int x, int y);

    /**
     * Groups of Midlet's tables by object type: 0 and 1 the hero, 2 to 18 the idle entities, 19 to
     * 23 and the trap types 27 and 28 the small enemies, 24 and 25 the bosses, 26 the fixed object
     * and 29 the projectiles.
     */
    public static int getCategory(int type) {
        // The tests run in order, so 26 is caught before the <= 28 test, a negative type falls
        // into group 0 and 29 or above gives 9.
        if (type <= 1) {
            return 0;
        }
        if (type <= 18) {
            return 2;
        }
        if (type <= 23) {
            return 3;
        }
        if (type <= 25) {
            return 4;
        }
        if (type == 26) {
            return 6;
        }
        if (type <= 28) {
            return 3;
        }
        return 9;
    }

    public final void setInfo(int[] info) {
        // The reference is stored rather than a copy, so the caller and this unit share one array.
        this.info = info;
    }

    public final void setStats(int[] stats) {
        this.stats = stats;
    }

    /**
     * Restarts the animation and the state timer; area and mode are kept.
     */
    public void setState(int state) {
        // info[5] is the state and info[7] the animation time that findFrame matches against.
        this.info[5] = state;
        this.info[7] = 0;
        this.stateTimer = 0;
    }

    /**
     * Sets the facing: 0 left, 1 right, 2 up, 3 down.
     */
    public final void setAction(int direction) {
        this.info[6] = direction;
    }

    public final void setPosition(int x, int y) {
        this.info[1] = x;
        this.info[2] = y;
    }

    public final void setOrigin(int x, int y) {
        this.info[3] = x;
        this.info[4] = y;
    }

    /**
     * A facing back towards the origin, picked at random between the axes on which the origin
     * lies; at the origin itself any facing.
     */
    public final int getFacing() {
        // From (0, 5) with origin (10, 0), dx is 10 and dy -5, so the result is 1 or 2 at random.
        int dx = this.info[3] - this.info[1];
        int dy = this.info[4] - this.info[2];
        if (dx == 0 && dy == 0) {
            return GameTables.randomInt(4);
        }
        int horizontal = dx < 0 ? 0 : 1;
        int vertical = dy < 0 ? 2 : 3;
        if (dx == 0) {
            return vertical;
        }
        if (dy == 0) {
            return horizontal;
        }
        return GameTables.randomInt(2) == 0 ? horizontal : vertical;
    }

    /**
     * Moves stats[3] pixels along the direction. False when the step is blocked.
     */
    public final boolean moveOneStep(int direction) {
        // Any other direction value leaves the position unchanged and still returns true, unless
        // the current position is itself off the map.
        return this.step(direction, this.stats[3]);
    }

    /**
     * Moves the distance along the direction, backwards when it is negative. The step is refused
     * outside the map and onto another cell whose overlay value is not 0 (items, barriers, other
     * units). Leaving a cell clears it and the new cell gets the unit's key stats[0].
     */
    private boolean step(int direction, int distance) {
        if (distance < 0) {
            // Reverses the facing: 0 and 1 swap and 2 and 3 swap, so step(0, -4) moves 4 px right.
            direction = direction == 0 ? 1 : (direction == 1 ? 0 : (direction == 2 ? 3 : 2));
            distance = -distance;
        }
        int x = this.info[1];
        int y = this.info[2];
        switch (direction) {
            case 0: {
                x -= distance;
                break;
            }
            case 1: {
                x += distance;
                break;
            }
            case 2: {
                y -= distance;
                break;
            }
            case 3: {
                y += distance;
                break;
            }
        }
        // Tested before any change, so a refused move leaves the unit exactly where it was.
        if (x < 0 || y < 0 || x >= TileMap.mapPixelWidth || y >= TileMap.mapPixelHeight) {
            return false;
        }
        // A move within the same 16 px cell skips the blocked test, because that cell already
        // holds this unit's own key.
        boolean newCell = x >> 4 != this.info[1] >> 4 || y >> 4 != this.info[2] >> 4;
        if (newCell && GameTables.isBlocked(x, y)) {
            return false;
        }
        if (newCell) {
            // The old cell is cleared before the new one is written; the key is cast to byte, so
            // only its low 8 bits are stored.
            TileMap.setOverlayAtPixel(this.info[1], this.info[2], (byte)0);
            TileMap.setOverlayAtPixel(x, y, (byte)this.stats[0]);
        }
        this.info[1] = x;
        this.info[2] = y;
        return true;
    }

    /**
     * Starts a walk to (x, y) in state 4; nextState follows on arrival.
     */
    public final void setTarget(int x, int y, int nextState) {
        this.targetX = x;
        this.targetY = y;
        this.nextState = nextState;
        this.setState(4);
    }

    /**
     * One step of the walk, along the axis with the longer way first. On arrival, or when both
     * axes are blocked, the unit enters nextState; a nextState of 100 finishes the unit instead
     * and returns 100. Otherwise returns 0.
     */
    public final int moveToTarget() {
        int dx = this.targetX - this.info[1];
        int dy = this.targetY - this.info[2];
        boolean moved = false;
        if (dx != 0 || dy != 0) {
            // Ties go to the horizontal axis first.
            int axis = Math.abs(dx) >= Math.abs(dy) ? 0 : 1;
            int i = 0;
            while (i < 2 && !moved) {
                int d = axis == 0 ? dx : dy;
                if (d != 0) {
                    int direction = axis == 0 ? (d < 0 ? 0 : 1) : (d < 0 ? 2 : 3);
                    this.info[6] = direction;
                    // The step is clipped to what remains, so with speed 4 and dx 3 the unit moves
                    // 3 px and lands exactly on the target.
                    moved = this.step(direction, Math.abs(d) < this.stats[3] ? Math.abs(d) : this.stats[3]);
                }
                // When the first axis is blocked or already aligned, the second axis gets its turn
                // in the same tick.
                axis = 1 - axis;
                ++i;
            }
        }
        // The walk goes on only while a step succeeded and the target is not yet reached; arrival
        // and a blocked tick both fall through.
        if (moved && (this.info[1] != this.targetX || this.info[2] != this.targetY)) {
            return 0;
        }
        // With nextState 100 the unit stays in state 4, so every later call tries the walk again.
        if (this.nextState == 100) {
            return 100;
        }
        this.setState(this.nextState);
        return 0;
    }

    /**
     * Row of Midlet.frameTable for the current action: entries of {time, distance, hitMode,
     * extra}.
     */
    private byte[] getFrames() {
        // Only states 5 and 6 pick a variant; every other state uses 0.
        int variant = 0;
        switch (this.info[5]) {
            case 5: {
                variant = this.area;
                break;
            }
            case 6: {
                variant = this.mode;
            }
        }
        return Midlet.frameTable[Unit.getCategory(this.info[0])][GameTables.getAction(this.info[0], this.info[5], this.info[6], variant)];
    }

    /**
     * Offset of the entry whose time is the current animation time info[7], or -1.
     */
    private int findFrame(byte[] frames) {
        // Entries are 4 bytes each, so the search visits offsets 0, 4, 8 and so on, and the first
        // entry with the current time wins.
        int i = 0;
        while (i < frames.length) {
            if (frames[i] == this.info[7]) {
                return i;
            }
            i += 4;
        }
        return -1;
    }

    /**
     * True on a hit frame: an entry at the current time whose hitMode is not -1.
     */
    public final boolean isHitFrame() {
        byte[] frames = this.getFrames();
        int i = this.findFrame(frames);
        // Any negative hitMode counts as no hit.
        return i != -1 && frames[i + 2] >= 0;
    }

    /**
     * The extra ticks of the entry at the current time, 0 when there is none.
     */
    public final int getFrameDuration() {
        byte[] frames = this.getFrames();
        int i = this.findFrame(frames);
        if (i == -1) {
            return 0;
        }
        // The value is a signed byte, so it lies between -128 and 127.
        return frames[i + 3];
    }

    /**
     * Moves the distance of the entry at the current time along the facing.
     */
    public final void pushForward() {
        byte[] frames = this.getFrames();
        int i = this.findFrame(frames);
        if (i != -1) {
            // A negative distance makes step move backwards against the facing.
            this.step(this.info[6], frames[i + 1]);
        }
    }

    /**
     * Knock-back: the entry's distance along the facing; the rows are negative, so the unit backs
     * away from the source it turned to.
     */
    public final void retreat() {
        this.pushForward();
    }

    /**
     * Knock-back from a blow: the unit is driven the entry's distance in the direction the player
     * faces.
     */
    public final void pushBack() {
        byte[] frames = this.getFrames();
        int i = this.findFrame(frames);
        if (i != -1) {
            // The distance is negated, so an entry of -4 drives the unit 4 px along the player's
            // facing.
            this.step(Game.player.info[6], -frames[i + 1]);
        }
    }

    /**
     * Body box {x, y, width, height} above the unit's anchor.
     */
    public int[] getBounds() {
        // A 16 by 25 box centred on x, spanning y - 30 to y - 5.
        return new int[]{this.info[1] - 8, this.info[2] - 30, 16, 25};
    }

    /**
     * Box in front of the facing: for enemies stats[18] ahead and stats[17] across, as their reach
     * test uses; 40 by 40 for the others.
     */
    public final int[] getAttackBox() {
        // With the defaults and facing 0 the box is {x - 40, y - 20, 40, 40}.
        int ahead = 40;
        int across = 40;
        if (this instanceof EnemyAi) {
            ahead = this.stats[18];
            across = this.stats[17];
        }
        switch (this.info[6]) {
            case 0: {
                return new int[]{this.info[1] - ahead, this.info[2] - (across >> 1), ahead, across};
            }
            case 1: {
                return new int[]{this.info[1], this.info[2] - (across >> 1), ahead, across};
            }
            case 2: {
                return new int[]{this.info[1] - (across >> 1), this.info[2] - ahead, across, ahead};
            }
        }
        // Facing 3, and any facing outside 0 to 2, gives a box below the unit.
        return new int[]{this.info[1] - (across >> 1), this.info[2], across, ahead};
    }

    /**
     * The damage rule of units and projectiles: power times 90 to 109 percent; 75 % of it is
     * reduced by the target's defence and 25 % goes through, neither below 0. A killed enemy is
     * credited to the player, the target enters state 7 and true is returned.
     */
    public static boolean strike(Unit target, int power, Unit source) {
        // With power 50 and a roll of 0, damage is 45, reduced is 33 less defence and direct is
        // 11, since integer division truncates.
        int damage = power * (90 + GameTables.randomInt(20)) / 100;
        int reduced = damage * 75 / 100 - target.stats[10];
        int direct = damage * 25 / 100;
        target.takeDamage((reduced < 0 ? 0 : reduced) + (direct < 0 ? 0 : direct), source);
        if (!target.isDead()) {
            return false;
        }
        if (target instanceof EnemyAi) {
            // The kill is credited before the state changes to 7.
            Game.player.awardKill(target);
        }
        target.setState(7);
        return true;
    }

    /**
     * Hits the target on the current hit frame with the attack, plus the hero's timed attack
     * effect; a target that lives is knocked back with the frame's hitMode.
     */
    public final void attack(Unit target) {
        int power = this.stats[9];
        if (this instanceof Hero) {
            // The hero's effectValue is added on top of its attack stat.
            power += ((Hero)this).effectValue;
        }
        if (Unit.strike(target, power, this)) {
            return;
        }
        byte[] frames = this.getFrames();
        int i = this.findFrame(frames);
        if (target instanceof EnemyAi) {
            // A blow drives the enemy along the player's facing (pushBack); a projectile clears
            // this, so the enemy backs away along its own facing instead.
            ((EnemyAi)target).chasing = true;
        }
        // When no entry matches the current time, the knock-back mode is 0.
        target.hitBy(this, i == -1 ? 0 : frames[i + 2]);
    }

    /**
     * Takes the HP off, never below 0, and shows the amount. A hit from a unit with an element
     * level stats[14] can, with that percent chance, slow (element 2) or stun (element 4) this
     * unit.
     */
    public final void takeDamage(int amount, Unit source) {
        this.stats[5] = this.stats[5] - amount;
        if (this.stats[5] < 0) {
            this.stats[5] = 0;
        }
        // The amount shown is the full damage, even when HP was clamped at 0.
        this.damages.addElement(new int[]{amount, 0});
        // Projectiles pass a null source, so they never slow or stun.
        if (source == null || !GameTables.rollPercent(source.stats[14])) {
            return;
        }
        switch (source.stats[13]) {
            case 2: {
                // A new slow resets the timer to 60 rather than adding to what is left.
                this.status = 2;
                this.statusValue = 2;
                this.statusExtra = 0;
                this.statusTimer = 60;
                return;
            }
            case 4: {
                // A stun leaves statusValue and statusExtra as they were.
                this.status = 4;
                this.statusTimer = 20;
            }
        }
    }

    public final boolean isDead() {
        // HP at 0 or below counts as dead.
        return this.stats[5] <= 0;
    }

    public final void hitBy(Unit source, int mode) {
        // The unit turns toward the source's current position.
        this.hitFrom(source.info[1], source.info[2], mode);
    }

    /**
     * Turns to the point along the longer axis and enters state 6 with the knock-back mode.
     */
    public final void hitFrom(int x, int y, int mode) {
        int dx = x - this.info[1];
        int dy = y - this.info[2];
        // Ties go to the horizontal axis, so a source exactly on the diagonal makes the unit face
        // left or right.
        if (Math.abs(dx) >= Math.abs(dy)) {
            this.info[6] = dx < 0 ? 0 : 1;
        } else {
            this.info[6] = dy < 0 ? 2 : 3;
        }
        this.setState(6);
        this.mode = mode;
    }

    public final void spendMana(int amount) {
        // No lower bound is applied, so MP can go below 0.
        this.stats[6] = this.stats[6] - amount;
    }

    public final void setElement(int element) {
        this.stats[13] = element;
    }

    /**
     * Element level: the percent chance of the element's effect on a hit.
     */
    public final void setElementLevel(int level) {
        this.stats[14] = level;
    }

    /**
     * Counts the status down once per tick and clears it at the end.
     */
    public final void updateAction() {
        if (this.status == 0) {
            return;
        }
        // The decrement comes before the test, so a timer of 20 clears the status on the 20th
        // call.
        this.statusTimer = this.statusTimer - 1;
        if (this.statusTimer > 0) {
            return;
        }
        this.status = 0;
        this.statusValue = 0;
        this.statusExtra = 0;
    }

    /**
     * HP bar 24 px wide, its top 35 px above y.
     */
    public final void drawStatusBar(Graphics graphics, int x, int y) {
        // A unit with no max HP draws no bar, which also keeps the division below from dividing by
        // zero.
        if (this.stats[7] <= 0) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(x - 12, y - 35, 24, 4);
        graphics.setColor(0xff0000);
        // At 30 of 60 HP the red fill is 11 px of its 22.
        graphics.fillRect(x - 11, y - 34, 22 * this.stats[5] / this.stats[7], 2);
    }

    /**
     * A dot above the HP bar while a status lasts: blue slowed, yellow stunned.
     */
    public final void drawActionIcon(Graphics graphics, int x, int y) {
        switch (this.status) {
            case 2: {
                graphics.setColor(0x3399ff);
                break;
            }
            case 4: {
                graphics.setColor(0xffff00);
                break;
            }
            default: {
                return;
            }
        }
        // A 6 px dot whose top is 43 px above y, just over the bar at 35.
        graphics.fillArc(x - 3, y - 43, 6, 6, 0, 360);
    }

    /**
     * Damage numbers rise 1 px per draw for 12 draws, red on the hero and white on others.
     */
    public final void drawMessages(Graphics graphics, int x, int y) {
        // The loop runs backwards so that removing an entry does not shift the ones still to be
        // visited.
        int i = this.damages.size() - 1;
        while (i >= 0) {
            int[] damage = (int[])this.damages.elementAt(i);
            // The anchor 17 is Graphics.TOP | Graphics.HCENTER, which centres the text on x.
            GameTables.drawOutlinedString(graphics, String.valueOf(damage[0]), x, y - 50 - damage[1], 17, this instanceof Hero ? 0xff0000 : 0xffffff, 0);
            damage[1] = damage[1] + 1;
            // A number is drawn at offsets 0 through 12 and removed after the draw that raises its
            // counter to 13.
            if (damage[1] > 12) {
                this.damages.removeElementAt(i);
            }
            --i;
        }
    }
}
