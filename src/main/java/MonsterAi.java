import javax.microedition.lcdui.Graphics;

public final class MonsterAi extends Sprite {
	public int lastX;
	public int lastY;
	private int waitTicks;
	private int pauseTicks;
	public int ticksLeft;
	public int moveTimer;

	/**
	 * updateResult is cleared each tick; only expire and taunt set it, to 100. States 2 and 3 do
	 * nothing here.
	 */
	public final int update() {
		updateResult = 0;
		switch (attrs[5]) {
		case 0:
			wander();
			break;
		case 1:
			chase();
			break;
		case 4:
			attackPlayer();
			break;
		case 5:
			approach();
			break;
		case 6:
			expire();
			break;
		case 7:
			hunt();
			break;
		case 8:
			taunt();
			break;
		default:
			break;
		}
		return updateResult;
	}

	public final void render(Graphics graphics, int x, int y) {
		switch (attrs[5]) {
		case 2:
			// Holding the frame at 0 keeps state 2 on its first frame.
			attrs[7] = 0;
			break;
		case 8:
			attrs[7] = GraphicsUtil.drawFrame(graphics, 0, 12, x, y, attrs[7], false);
			return;
		default:
			break;
		}
		int frameCount = GraphicsUtil.animIndex(attrs[0], attrs[5], attrs[6], 0);
		attrs[7] = GraphicsUtil.drawFrame(graphics, attrs[0], frameCount, x, y, attrs[7], attrs[6] == 1);
	}

	public final void enterState(int state) {
		super.enterState(state);
		switch (state) {
		case 0:
			ticksLeft = 40 + GraphicsUtil.random(100);
			break;
		case 1:
			ticksLeft = 40 + GraphicsUtil.random(100);
			break;
		case 7:
			pauseTicks = 15;
			break;
		default:
			break;
		}
		// Every state change restarts the move timer at 40 plus a random part.
		moveTimer = randomDelay();
	}

	private static int randomDelay() {
		return 40 + GraphicsUtil.random(20);
	}

	private void wander() {
		// Wander and chase alternate when ticksLeft runs out; either switches to state 7 once the
		// player is inside both ranges.
		if (inSight() && touchesPlayer()) {
			enterState(7);
			return;
		}
		ticksLeft--;
		moveTimer--;
		if (ticksLeft < 0) {
			enterState(1);
			return;
		}
		if (moveTimer < 0) {
			moveTimer = randomDelay();
			setDirection(GraphicsUtil.random(4));
		}
	}

	private void chase() {
		if (inSight() && touchesPlayer()) {
			enterState(7);
			return;
		}
		ticksLeft--;
		moveTimer--;
		if (ticksLeft < 0) {
			enterState(0);
			return;
		}
		if (moveTimer < 0) {
			moveTimer = randomDelay();
			setDirection(GraphicsUtil.random(4));
		} else {
			if (!nearTarget()) {
				setDirection(nextDirection());
			}
			if (move(attrs[6])) {
				return;
			}
			// Re-aims when move returns false.
			setDirection(nextDirection());
		}
	}

	private void hunt() {
		if (inSight() && touchesPlayer()) {
			if (inAttackRange()) {
				// waitTicks is the cooldown that attackPlayer sets from props[9].
				if (waitTicks > 0) {
					waitTicks--;
					return;
				}
				enterState(4);
				return;
			}
			if (pauseTicks > 0) {
				pauseTicks--;
				return;
			}
			int dir;
			// Equal coordinates fall into direction 0.
			if (attrs[1] >= GameCanvas.level.attrs[1] && attrs[2] >= GameCanvas.level.attrs[2]) {
				dir = 0;
			} else if (attrs[1] < GameCanvas.level.attrs[1] && attrs[2] < GameCanvas.level.attrs[2]) {
				dir = 1;
			} else if (attrs[1] <= GameCanvas.level.attrs[1] && attrs[2] >= GameCanvas.level.attrs[2]) {
				dir = 2;
			} else {
				dir = 3;
			}
			setDirection(dir);
			move(attrs[6]);
		} else {
			enterState(0);
			setDirection(nextDirection());
			// Re-anchors the home point that inSight and nearTarget measure from.
			lastX = attrs[1];
			lastY = attrs[2];
		}
	}

	private void approach() {
		stateTicks++;
		stepMotion();
		if (stateTicks > 1 && attrs[7] == 0) {
			enterState(0);
			lastX = attrs[1];
			lastY = attrs[2];
		}
	}

	private void expire() {
		stateTicks++;
		if (stateTicks > 1 && attrs[7] == 0) {
			if (attrs[0] == 1) {
				enterState(8);
				return;
			}
			updateResult = 100;
		}
	}

	private void taunt() {
		stateTicks++;
		if (Math.abs(attrs[2] - GameCanvas.level.attrs[2]) < 20 && Math.abs(attrs[1] - GameCanvas.level.attrs[1]) < 20) {
			// Damages at most once, since the result is set on the same tick; out of range it
			// waits 50 ticks.
			GameCanvas.level.takeDamage(GraphicsUtil.random(10) + 5);
		} else if (stateTicks <= 50) {
			return;
		}
		updateResult = 100;
	}

	// 攻击
	private void attackPlayer() {
		stepAttack();
		if (isHitFrame()) {
			applyHit();
		}
		// Frame 0 means the attack animation has wrapped.
		if (attrs[7] == 0) {
			waitTicks = props[9];
			enterState(0);
		}
	}

	// 攻击命中判定
	private void applyHit() {
		int[] hits = getAttackBox();
		switch (GameCanvas.level.attrs[5]) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			if (GraphicsUtil.intersects(hits, GameCanvas.level.getBodyBox())) {
				hit(GameCanvas.level);
			}
			break;
		default:
			break;
		}
	}

	public final void setDifficulty(int difficulty) {
		// Integer maths; difficulty 10 gives props[4] 186, props[6] 67, props[7] 38, props[8] 22,
		// props[9] 33 (difficulty 0 gives props[9] 50).
		props[4] = difficulty * difficulty * 2 * 18 / 100 + 150;
		props[6] = difficulty * difficulty * 7 / 100 + 60;
		props[7] = difficulty * difficulty * 8 / 100 + 30;
		props[8] = difficulty * difficulty * 15 / 100 + 7;
		props[9] = 10000 / (difficulty * difficulty * 1 / 100 + 2) / 100;
		// Starts at the maximum just computed.
		props[5] = props[4];
	}

	// 是否在攻击距离内
	private boolean inAttackRange() {
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		int rowY;
		int[] stats;
		int statIndex;
		int leftEdge;
		// The box reaches props[11] ahead in the facing direction and props[10] across it: 0 to
		// the left, 1 to the right, 2 up, 3 down. Other directions test an empty box at the
		// origin.
		switch (attrs[6]) {
		case 0:
			leftEdge = attrs[1] - props[11];
			left = leftEdge;
			top = attrs[2] - (props[10] >> 1);
			right = left + props[11];
			rowY = top;
			stats = props;
			statIndex = 10;
			bottom = rowY + stats[statIndex];
			break;
		case 1:
			left = attrs[1];
			top = attrs[2] - (props[10] >> 1);
			right = left + props[11];
			rowY = top;
			stats = props;
			statIndex = 10;
			bottom = rowY + stats[statIndex];
			break;
		case 2:
			left = attrs[1] - (props[10] >> 1);
			top = attrs[2] - props[11];
			right = left + props[10];
			rowY = top;
			stats = props;
			statIndex = 11;
			int limit = rowY + stats[statIndex];
			return GraphicsUtil.contains(GameCanvas.level.attrs[1], GameCanvas.level.attrs[2], left, top, right, limit);
		case 3:
			left = attrs[1] - (props[10] >> 1);
			top = attrs[2];
			right = left + props[10];
			rowY = top;
			stats = props;
			statIndex = 11;
			int limit2 = rowY + stats[statIndex];
			return GraphicsUtil.contains(GameCanvas.level.attrs[1], GameCanvas.level.attrs[2], left, top, right, limit2);
		default:
			return GraphicsUtil.contains(GameCanvas.level.attrs[1], GameCanvas.level.attrs[2], left, top, right, bottom);
		}
		return GraphicsUtil.contains(GameCanvas.level.attrs[1], GameCanvas.level.attrs[2], left, top, right, bottom);
	}

	// 玩家是否在自身周围的范围内
	private boolean touchesPlayer() {
		// The shift halves each size, so odd sizes lose one pixel, e.g. 31 gives 15 each side.
		int left = attrs[1] - (props[14] >> 1);
		int top = attrs[2] - (props[15] >> 1);
		int right = attrs[1] + (props[14] >> 1);
		int bottom = attrs[2] + (props[15] >> 1);
		return GraphicsUtil.contains(GameCanvas.level.attrs[1], GameCanvas.level.attrs[2], left, top, right, bottom);
	}

	// 是否靠近目标点
	private boolean nearTarget() {
		int left = lastX - (props[12] >> 1);
		int top = lastY - (props[13] >> 1);
		int right = lastX + (props[12] >> 1);
		int bottom = lastY + (props[13] >> 1);
		return GraphicsUtil.contains(attrs[1], attrs[2], left, top, right, bottom);
	}

	// 自身是否在记录点周围的活动范围内
	private boolean inSight() {
		int left = lastX - (props[16] >> 1);
		int top = lastY - (props[17] >> 1);
		int right = lastX + (props[16] >> 1);
		int bottom = lastY + (props[17] >> 1);
		return GraphicsUtil.contains(attrs[1], attrs[2], left, top, right, bottom);
	}
}
