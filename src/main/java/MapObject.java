/*
 * Runs a short-lived moving shot that the game steps each tick until it hits something or leaves
 * view. The constructor picks a per-tick velocity from kind and variant. update rebuilds a 24 px
 * box around the position and tests it against the player for kinds 0 and 1, or against EnemyAi
 * units in Game.sprites for other kinds, then moves the shot. A contact goes through hitTarget,
 * which deals damage with Unit.strike using scale as the power. Once state is 1 the object draws
 * nothing and update returns 100.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class MapObject {

	/**
	 * 0 while the shot is live, 1 once it has hit or left view.
	 */
	public int state;
	//类型
	public int kind;
	/**
	 * Passed to Unit.strike as the power of the hit.
	 */
	public int scale;
	//坐标
	public int x, y;
	/**
	 * Cell of x, y at 16 px per tile, refreshed after each move.
	 */
	public int tileX, tileY;
	public int dx, dy;
	//移动朝向
	public int variant;
	/**
	 * Null until the first live update, which builds it before checkPlayer or trackEnemies read
	 * it.
	 */
	public int[] bounds;
	/**
	 * Returned by drawObjectFrames and passed back on the next draw, so the animation carries over
	 * between frames.
	 */
	public int animFrame;

	public MapObject(int kind, int x, int y, int variant, int scale) {
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.variant = variant;
		this.scale = scale;
		// Kinds 0 to 2 aim by variant at speed 9, and horizontal shots of kinds 0 and 1 start 4 px
		// upward. Kinds 3 to 10 have a fixed direction: 8 px straight or 6 px per axis diagonally.
		switch (kind) {
		case 0:
		case 1:
		case 2:
			// A variant outside 0 to 3 leaves dx and dy at 0, so the shot does not move.
			switch (this.variant) {
			case 0:
				dx = -9;
				dy = kind == 2 ? 0 : -4;
				break;
			case 1:
				dx = 9;
				dy = kind == 2 ? 0 : -4;
				break;
			case 2:
				dx = 0;
				dy = -9;
				break;
			case 3:
				dx = 0;
				dy = 9;
				break;
			}
			break;
		// A kind above 10 or below 0 also leaves both velocities at 0, and for kinds 3 to 10
		// variant affects only drawing.
		default:
			switch (kind) {
			case 3:
				dx = -6;
				dy = -6;
				break;
			case 4:
				dx = 0;
				dy = -8;
				break;
			case 5:
				dx = 6;
				dy = -6;
				break;
			case 6:
				dx = -8;
				dy = 0;
				break;
			case 7:
				dx = 8;
				dy = 0;
				break;
			case 8:
				dx = -6;
				dy = 6;
				break;
			case 9:
				dx = 0;
				dy = 8;
				break;
			case 10:
				dx = 6;
				dy = 6;
				break;
			}
		}
		state = 0;
		// Division rounds toward zero while the later >> 4 rounds down, so the two differ for
		// negative coordinates.
		tileX = this.x / 16;
		tileY = y / 16;
		animFrame = 0;
	}

	/**
	 * Collision is tested before the move, on the previous tick's position, so the first call can
	 * hit at the spawn point.
	 */
	public final int update() {
		switch (state) {
		case 0:
			// A sprite is live only within 120 x 136 px of the camera. Kind 2 also ends on a
			// blocked tile.
			if (GameTables.isInside(x, y,
					Game.cameraX - 120,
					Game.cameraY - 136,
					Game.cameraX + 120,
					Game.cameraY + 136)
					&& ((kind != 2 || !GameTables
							.isBlocked(x, y)))) {
				bounds = null;
				bounds = new int[] { x - 12, y - 12, 24, 24 };
				boolean collision = false;
				switch (kind) {
				case 0:
				case 1:
					collision = checkPlayer();
					break;
				default:
					collision = trackEnemies();
				}
				// A hit ends the shot without moving it, and this tick still returns 0; 100 comes
				// on the next call.
				if (collision) {
					state = 1;
					break;
				}
				x += dx;
				y += dy;
				switch (kind) {
				case 0:
				case 1:
					switch (variant) {
					case 0:
					case 1:
						// dy rises by 1 per frame from -4 and ends the shot once it passes 6,
						// after 11 frames. A downward shot (dy 9) ends after its first move.
						dy++;
						break;
					}
					if (dy > 6) {
						state = 1;
					}
					break;
				}
				// Unlike the constructor's division, >> 4 floors, so x = -1 gives tile -1, not 0.
				tileX = x >> 4;
				tileY = y >> 4;
				break;
			} else {
				state = 1;
				break;
			}
		case 1:
			// Once finished, every later call returns 100.
			return 100;
		}
		// Also returned on the tick in which state turns to 1.
		return 0;
	}

	public final void draw(Graphics g, int ox, int oy) {
		if (state == 1) {
			return;
		}
		int at = GameTables.getAction(0, 10,
				variant, kind);
		// Kinds 0 and 1 draw from table 29 and the rest from table 0; the last argument is true
		// only for kind 0 or 2 moving right with variant 1.
		animFrame = GameTables.drawObjectFrames(g,
				kind == 0 || kind == 1
						? 29
						: 0,
				at, ox,
				oy, animFrame,
				(kind == 0 || kind == 2)
						&& variant == 1);
	}

	private boolean trackEnemies() {
		boolean collision = false;
		Enumeration keys = Game.sprites.keys();
		// Every overlapping enemy is hit, not just the first.
		while (keys.hasMoreElements()) {
			Unit actor = (Unit) Game.sprites
					.get((String) keys.nextElement());
			// Non-enemy sprites are skipped, so a shot of kind 2 or above never hits the player.
			if (!(actor instanceof EnemyAi)) {
				continue;
			}
			// Enemies in state 6 after a hit, or in state 7 after a kill, are skipped, so a shot
			// cannot hit them again while they react.
			switch (actor.info[5]) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 9:
				// Enemies of type 26 are never hit.
				if (actor.info[0] != 26 && GameTables
						.intersects(bounds, actor.getBounds())) {
					collision = true;
					hitTarget(actor);
				}
			}
		}
		return collision;
	}

	private boolean checkPlayer() {
		boolean collision = false;
		// The player can be hit only in states 0 to 3 and 5; state 4, the walk of setTarget, and
		// states 6 and 7 are immune.
		switch (Game.player.info[5]) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
			if (GameTables.intersects(bounds, Game.player
					.getBounds())) {
				collision = true;
				hitTarget(Game.player);
			}
			break;
		}
		return collision;
	}

	private void hitTarget(Unit target) {
		// scale 100 with a roll of 10 gives 100 damage: 75 less stats[10], plus 25.
		if (Unit.strike(target, scale, null)) {
			// A kill has already put the target in state 7, so no knock-back follows.
			return;
		}
		// This local is the knock-back mode passed on below, and it shadows the field of the same
		// name.
		int state = 0;
		if (target instanceof EnemyAi) {
			state = 2;
			// Enemies are deactivated on hit and react with state 2, except types 24 and 25, which
			// use 0.
			if (target.info[0] == 24 || target.info[0] == 25) {
				state = 0;
			}
			((EnemyAi) target).chasing = false;
		}
		if (target instanceof EnemyAi) {
			// Enemies turn toward the player's position rather than the shot's.
			target.hitBy(Game.player,
					state);
		} else {
			// The player turns toward the shot's current position.
			target.hitFrom(x, y, state);
		}
	}
}
