/*
 * Drives an enemy or trap unit each tick and draws it. update branches on the type code in
 * info[0]. Types 26, 27 and 28 run small fixed routines, and every other type dispatches on
 * info[5] to a tick handler. The handlers move between wander, chase, guard, attack and recovery
 * states through setState, which also re-arms the shared countdowns. lastX/lastY act as a home
 * anchor: isNearHome and isInAggroZone measure the enemy's own position against it, and tickPatrol
 * rewrites it after each recovery.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemyAi extends Unit {
    /**
     * Home anchor. tickPatrol sets it to the current position, and tickGuard walks back to it when
     * the player is lost.
     */
    public int lastX;
    public int lastY;
    /**
     * Countdown for the current wander or chase phase, reloaded by setState to 40 plus a random
     * offset. When it drops below zero, the unit flips between states 0 and 1.
     */
    public int stateTimer2;
    /**
     * Ticks until the next random action pick in wander or chase.
     */
    public int moveTimer;
    public int lootGrade;
    /**
     * Chooses pushBack (true) or retreat (false) while in state 6.
     */
    public boolean chasing;
    public int spareCounter;
    /**
     * Delay in ticks, set to 15 on entering state 9, before the guard starts stepping toward the
     * player.
     */
    private int waitTimer;
    /**
     * Loaded from stats[15] when an attack in state 5 finishes. While it is positive, tickGuard
     * counts it down instead of attacking again.
     */
    private int attackCooldown;
    /**
     * Frame counter for the extra overlay that types 24 and 25 draw.
     */
    private int animState;

    public EnemyAi(int initialState, int spawnX) {
    }

    /**
     * Trap rest phase: once stateTimer passes 15 ticks, the trap switches to strike state 5.
     */
    private void tickTrapIdle() {
        stateTimer++;
        if (stateTimer > 15) setState(5);
    }

    /**
     * Trap strike phase: it hits on animation hit frames, then goes back to rest after 15 ticks.
     */
    private void tickTrapStrike() {
        stateTimer++;
        if (isHitFrame()) attackTarget();
        if (stateTimer > 15) setState(0);
    }

    /**
     * Returns actionCount, which is reset to 0 before dispatch. Only tickSense (the moveToTarget
     * result) and tickFinish (100) set it to anything else, so other states return 0.
     */
    public final int update() {
        int result = 0;
        if(this.info[0] == 26) {
            return 0;
        } else {
            if(this.info[0] == 27) {
                // Type 27 acts only in state 6. Once more than one tick has passed and the
                // animation frame in info[7] is back at 0, it calls Game.spriteRecord on every
                // following tick.
                if(this.info[5] == 6) {
                    ++this.stateTimer;
                    if(this.stateTimer > 1 && this.info[7] == 0) {
                        Game.spriteRecord(0, Game.mapIndex, this.stats[0]);
                    }
                }

                return 0;
            } else if(this.info[0] == 28) {
                switch(this.info[5]) {
                    case 0:
                        tickTrapIdle();
                        break;
                    case 5:
                        tickTrapStrike();
                        break;
                }

                return 0;
            } else {
                this.updateAction();
                // When updateAction leaves status at 4, the state handler is skipped for this
                // tick.
                if(this.status == 4) {
                    return 0;
                } else {
                    this.actionCount = 0;
                    switch(this.info[5]) {
                        case 0:
                            tickWander();
                            break;
                        case 1:
                            tickChase();
                            break;
                        case 4:
                            tickSense();
                            break;
                        case 5:
                            tickTrade();
                            break;
                        case 6:
                            tickPatrol();
                            break;
                        case 7:
                            tickFinish();
                            break;
                        case 8:
                            tickRespawn();
                            break;
                        case 9:
                            tickGuard();
                    }

                    result = this.actionCount;
                    return result;
                }
            }
        }
    }

    /**
     * Picks the action frame from type, state, facing and an extra value: area in state 5, mode in
     * state 6. It advances the stored animation frame only when allowed.
     */
    public final void draw(Graphics g, int x, int y) {
        int extra = 0;
        switch(this.info[5]) {
            case 2:
                // State 2 pins the animation to its first frame on every draw.
                this.info[7] = 0;
                break;
            case 5:
                extra = this.area;
                break;
            case 6:
                extra = this.mode;
        }

        if(this.info[0] == 24 || this.info[0] == 25) {
            this.animState = GameTables.drawObjectFrames(g, 0, 42, x, y, this.animState, false);
        }

        int actionFrame = GameTables.getAction(this.info[0], this.info[5], this.info[6], extra);
        // With status 2 on a type below 26, the frame advances only every statusValue-th draw. For
        // example, with statusValue 3, two of every three draws repeat the same frame. States 6
        // and 7 always advance, so the frame-0 checks in tickPatrol and tickFinish can still be
        // reached.
        if(this.info[0] >= 26 || this.status != 2 || ++this.statusExtra % this.statusValue == 0 || this.info[5] == 6 || this.info[5] == 7) {
            this.info[7] = GameTables.drawObjectFrames(g, this.info[0], actionFrame, x, y, this.info[7], this.info[6] == 1);
        } else {
            // The returned frame is discarded here, so info[7] stays unchanged.
            GameTables.drawObjectFrames(g, this.info[0], actionFrame, x, y, this.info[7], this.info[6] == 1);
        }

        // Types 26 and above get no status bar, icon or messages.
        if (this.info[0] >= 26) return;
        this.drawStatusBar(g, x, y);
        this.drawActionIcon(g, x, y);
        this.drawMessages(g, x, y);
    }

    public final void setState(int newState) {
        super.setState(newState);
        // A type-24 unit entering attack state 5 has a 20 percent roll to set area to 1. draw then
        // passes that value to getAction, and tickTrade clears it to 0 afterward.
        if(this.info[0] == 24 && newState == 5 && GameTables.rollPercent(20)) {
            this.area = 1;
        }

        switch(newState) {
            case 0:
            case 1:
                this.stateTimer2 = 40 + GameTables.randomInt(100);
                break;
            case 9:
                this.waitTimer = 15;
        }

        // Every state change, including into states other than 0 and 1, restarts the random move
        // interval.
        this.moveTimer = randomInterval();
    }

    private static int randomInterval() {
        return 40 + GameTables.randomInt(20);
    }

    private void tickWander() {
        // isInAggroZone tests the enemy's distance from its home anchor, not the player's
        // position. Both conditions must hold before the unit switches to guard state 9.
        if(this.isInAggroZone() && this.isPlayerInSight()) {
            this.setState(9);
        } else {
            --this.stateTimer2;
            --this.moveTimer;
            if(this.stateTimer2 < 0) {
                this.setState(1);
            } else {
                if(this.moveTimer < 0) {
                    this.moveTimer = randomInterval();
                    this.setAction(GameTables.randomInt(4));
                }

            }
        }
    }

    private void tickChase() {
        if(this.isInAggroZone() && this.isPlayerInSight()) {
            this.setState(9);
        } else {
            --this.stateTimer2;
            --this.moveTimer;
            if(this.stateTimer2 < 0) {
                this.setState(0);
            } else {
                if(this.moveTimer < 0) {
                    this.moveTimer = randomInterval();
                    this.setAction(GameTables.randomInt(4));
                } else {
                    // Outside the home box, the unit re-asserts its current facing as its action.
                    // A blocked step does the same and ends the tick.
                    if(!isNearHome()) {
                        this.setAction(this.getFacing());
                    }

                    if(!this.moveOneStep(this.info[6])) {
                        this.setAction(this.getFacing());
                        return;
                    }
                }

            }
        }
    }

    /**
     * Guard state. When the player escapes, the unit counts a retreat and targets home without
     * changing state. With the player in reach, it attacks once the cooldown has expired.
     * Otherwise, after waitTimer, it picks one of four actions from where the player lies relative
     * to it on both axes and takes one step along info[6].
     */
    private void tickGuard() {
        if(!this.isInAggroZone() || !this.isPlayerInSight()) {
            this.setAction(this.getFacing());
            Game.retreatCount++;
            this.setTarget(this.lastX, this.lastY, 0);
        } else if(this.isTargetInReach()) {
            if(this.attackCooldown > 0) {
                this.attackCooldown--;
            } else {
                this.setState(5);
            }
        } else {
            if(this.waitTimer > 0) {
                this.waitTimer--;
            } else {
                if(this.info[1] >= Game.player.info[1] && this.info[2] >= Game.player.info[2]) {
                    this.setAction(0);
                } else if(this.info[1] < Game.player.info[1] && this.info[2] < Game.player.info[2]) {
                    this.setAction(1);
                } else if(this.info[1] <= Game.player.info[1] && this.info[2] >= Game.player.info[2]) {
                    this.setAction(2);
                } else {
                    this.setAction(3);
                }

                this.moveOneStep(this.info[6]);
            }

        }
    }

    private void tickSense() {
        this.actionCount = this.moveToTarget();
    }

    private void tickRespawn() {
        if(this.info[7] == 0) {
            this.setState(0);
        }

    }

    /**
     * Recovery state. A 1 percent roll per tick can cut a mode-2 animation that is past frame 20.
     * When the animation returns to frame 0, the unit goes to state 8 (mode 2) or 0 and makes its
     * current spot the new home.
     */
    private void tickPatrol() {
        ++this.stateTimer;
        if(this.chasing) {
            this.pushBack();
        } else {
            this.retreat();
        }

        if(this.mode == 2 && this.info[7] > 20 && GameTables.rollChance(1, 100)) {
            this.info[7] = 0;
        }

        if(this.stateTimer > 1 && this.info[7] == 0) {
            this.setState(this.mode == 2?8:0);
            this.lastX = this.info[1];
            this.lastY = this.info[2];
        }

    }

    private void tickFinish() {
        ++this.stateTimer;
        if(this.stateTimer > 1 && this.info[7] == 0) {
            this.actionCount = 100;
        }

    }

    /**
     * While the player is not mounted, each tick calls pushForward. Types 21 and 22 also launch a
     * projectile on each hit frame.
     */
    private void tickTrade() {
        if(!Game.player.mounted) {
            this.pushForward();
        }

        if(this.isHitFrame()) {
            this.attackTarget();
            if(this.info[0] == 21 || this.info[0] == 22) {
                int kind = this.info[0] == 21?0:1;
                // The projectile starts one 16-pixel tile ahead in the facing direction and 20
                // pixels higher for facings 0 and 1. For example, at x 100 facing 1, spawnX is 116
                // and spawnY is y minus 20.
                int spawnX = this.info[1] + (this.info[6] == 0?-1:(this.info[6] == 1?1:0)) * 16;
                int spawnY = this.info[2] + (this.info[6] == 2?-1:(this.info[6] == 3?1:0)) * 16;
                spawnY -= this.info[6] != 0 && this.info[6] != 1?0:20;
                MapObject projectile = new MapObject(kind, spawnX, spawnY, this.info[6], this.stats[9]);
                // register the new object under its packed position key
                Game.objects.put(String.valueOf(projectile.tileX << 16 | projectile.tileY), projectile);
            }
        }

        // The end of the animation closes the attack: it arms the cooldown from stats[15], returns
        // to state 0 and clears area.
        if(this.info[7] == 0) {
            this.attackCooldown = this.stats[15];
            this.setState(0);
            this.area = 0;
        }

    }

    private void attackTarget() {
        int[] atkBox = this.getAttackBox();
        // A hit can land only while the player's info[5] is 0 through 3 or 5. Case 5 falls through
        // to the return, so the result is the same.
        switch(Game.player.info[5]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                if(GameTables.intersects(atkBox, Game.player.getBounds())) {
                    this.attack(Game.player);
                }
            case 4:
            default:
                return;
        }
    }

    /**
     * Fills the combat stats from level curves, chosen by the category in stats[1]. For example,
     * at level 10 in categories 0 and 1, stats[5] = 9000/100 + 250 = 340. stats[15] = 10000/3/40 =
     * 83; because the level term rounds to 0 at levels 0 and 1, it is 125 there.
     */
    public final void scaleToLevel(int level) {
        switch(this.stats[1]) {
            case 0:
            case 1:
                this.stats[5] = level * level * 5 * 18 / 100 + 250;
                this.stats[9] = level * level * 7 / 100 + 20;
                this.stats[10] = level * level * 8 / 100 + 30;
                this.stats[11] = level * level * 7 / 100 + 10;
                this.stats[12] = level * 3 - level * 70 / 100 + 2;
                this.stats[14] = level * level * 6 / 100 + 20;
                this.stats[15] = 10000 / (level * level * 1 / 100 + 2) / 40;
                break;
            case 2:
            case 3:
                this.stats[5] = level * level * 60 / 100 + 150;
                this.stats[9] = level * level * 6 / 100 + 20;
                this.stats[10] = level * level * 12 / 100 + 30;
                this.stats[11] = level * level * 8 / 100 + 10;
                this.stats[12] = level * 3 - level * 70 / 100 + 2;
                this.stats[14] = level * level * 4 / 100 + 20;
                this.stats[15] = 10000 / (level * level * 2 / 100 + 4) / 40;
                break;
            case 4:
            case 5:
            case 6:
                this.stats[5] = level * level * 4 * 90 / 100 + 2000;
                this.stats[9] = level * 8 - level * 10 / 100 + 90;
                this.stats[10] = level * level * 15 / 100 + 100;
                this.stats[11] = level * level * 30 / 100 + 400;
                this.stats[12] = level * 3 - level * 70 / 100 + 90;
                this.stats[14] = level * level * 4 / 100 + 80;
                this.stats[15] = 10000 / (level * level * 1 / 100 + 2) / 40;
                break;
            default:
                this.stats[5] = 200;
                this.stats[9] = this.info[0] == 28?100:0;
                this.stats[10] = 0;
        }

        // This runs after every branch, so stats[7] and stats[8] always start from the freshly
        // computed stats[5] and the existing stats[6].
        this.stats[7] = this.stats[5];
        this.stats[8] = this.stats[6];
    }

    /**
     * Builds a box that reaches stats[18] ahead of the enemy in its facing and spans stats[17]
     * across it, centred. For example, at x 100 facing 0 with stats[18] 30 and stats[17] 20, it
     * covers x 70 to 100 and y-10 to y+10.
     */
    private boolean isTargetInReach() {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        switch(this.info[6]) {
            case 0:
                left = this.info[1] - this.stats[18];
                top = this.info[2] - (this.stats[17] >> 1);
                right = left + this.stats[18];
                bottom = top + this.stats[17];
                break;
            case 1:
                left = this.info[1];
                top = this.info[2] - (this.stats[17] >> 1);
                right = left + this.stats[18];
                bottom = top + this.stats[17];
                break;
            case 2:
                left = this.info[1] - (this.stats[17] >> 1);
                top = this.info[2] - this.stats[18];
                right = left + this.stats[17];
                bottom = top + this.stats[18];
                break;
            case 3:
                left = this.info[1] - (this.stats[17] >> 1);
                top = this.info[2];
                right = left + this.stats[17];
                bottom = top + this.stats[18];
        }

        return GameTables.isInside(Game.player.info[1], Game.player.info[2], left, top, right, bottom);
    }

    /**
     * Sight box: stats[21] wide and stats[22] tall, centred on the enemy. The odd widths lose one
     * pixel to the shift.
     */
    private boolean isPlayerInSight() {
        int left = this.info[1] - (this.stats[21] >> 1);
        int top = this.info[2] - (this.stats[22] >> 1);
        int right = this.info[1] + (this.stats[21] >> 1);
        int bottom = this.info[2] + (this.stats[22] >> 1);
        return GameTables.isInside(Game.player.info[1], Game.player.info[2], left, top, right, bottom);
    }

    /**
     * Leash box: stats[19] by stats[20], centred on home.
     */
    private boolean isNearHome() {
        int left = this.lastX - (this.stats[19] >> 1);
        int top = this.lastY - (this.stats[20] >> 1);
        int right = this.lastX + (this.stats[19] >> 1);
        int bottom = this.lastY + (this.stats[20] >> 1);
        return GameTables.isInside(this.info[1], this.info[2], left, top, right, bottom);
    }

    /**
     * Aggro box: stats[23] by stats[24], centred on home. The enemy itself must stand inside it.
     */
    private boolean isInAggroZone() {
        int left = this.lastX - (this.stats[23] >> 1);
        int top = this.lastY - (this.stats[24] >> 1);
        int right = this.lastX + (this.stats[23] >> 1);
        int bottom = this.lastY + (this.stats[24] >> 1);
        return GameTables.isInside(this.info[1], this.info[2], left, top, right, bottom);
    }
}
