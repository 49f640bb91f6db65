/*
 * An inert unit: update never acts and returns 0, and draw loops the type's action-0 animation,
 * storing the advanced frame in info[7].
 */
import javax.microedition.lcdui.Graphics;

public final class IdleEntity extends Unit {
    public IdleEntity() {
        this.stateTimer = 0;
    }

    public final int update() {
        return 0;
    }

    public final void draw(Graphics g, int x, int y) {
        int frame = GameTables.getAction(this.info[0], 0, 0, 0);
        this.info[7] = GameTables.drawObjectFrames(g, this.info[0], frame,
                x, y, this.info[7], this.info[6] == 1);
    }
}
