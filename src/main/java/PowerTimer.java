/*
 * Animates a charge bar. start schedules a repeating task on this Timer every 40 ms; each run
 * raises the displayed charge by 15, keeps it no more than 100 above the real charge and no higher
 * than maxCharge, then repaints the canvas at once. addCharge sets the real charge and snaps the
 * display to it. drawPowerBar draws the displayed value.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PowerTimer extends Timer {

    TimerTask task;
    int offset;
    Canvas canvas;
    boolean running = false;
    private int maxCharge;
    private int charge;
    private int shownCharge;

    public PowerTimer(Canvas canvas, int maxCharge) {
        charge = 0;
        shownCharge = 0;
        offset = 0;
        this.canvas = canvas;
        this.maxCharge = maxCharge;
    }

    public final void start() {
        running = true;
        task = new TimerTask() {

            private final PowerTimer owner;

            {
                owner = PowerTimer.this;
            }

            public final synchronized void run() {
                // running is read here without the owner lock, so stop can leave one more run that
                // cancels the task.
                if (!owner.running) {
                    cancel();
                    return;
                }
                synchronized (owner) {
                    owner.shownCharge += 15;
                    // Example: addCharge leaves charge and shownCharge at 200; six ticks reach
                    // 290, and the seventh gives 305, which is cut back to 300.
                    if (owner.shownCharge > owner.charge + 100) {
                        owner.shownCharge = owner.charge + 100;
                    }
                    if (owner.shownCharge > owner.maxCharge) {
                        owner.shownCharge = owner.maxCharge;
                    }
                }
                owner.offset += 24;
                owner.canvas.repaint();
                owner.canvas.serviceRepaints();
            }
        };
        schedule(task, 0L, 40L);
    }

    public final void drawPowerBar(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawRect(graphics.getClipWidth() / 2 - 50, graphics.getClipHeight() - 8, 101, 6);
        graphics.setColor(0xff0000);
        // The fill width is the displayed percentage of maxCharge in pixels, from 0 to 100 inside
        // the 101-pixel outline. For example, maxCharge 500 and shownCharge 250 give 250000 / 500
        // / 10 = 50.
        graphics.fillRect(graphics.getClipWidth() / 2 - 49, graphics.getClipHeight() - 7, shownCharge * 1000 / maxCharge / 10, 5);
        graphics.setColor(0);
    }

    public final synchronized void addCharge(int amount) {
        charge += amount;
        if (charge > maxCharge) {
            charge = maxCharge;
        }
        shownCharge = charge;
    }

    public final synchronized void stop() {
        // task is assigned only in start, so stop expects start to have run first.
        task.cancel();
        task = null;
        running = false;
    }
}
