/*
 * Plays a sequence of frame images centred on a white width-by-height area. The caller loads each
 * frame and its display time with loadFrame, then calls paint from the owner canvas. paint draws
 * the current frame and then calls advance. advance moves on once that frame's time has passed,
 * frees the frame it left and marks the sequence finished at the end.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
    GameCanvas owner;
    int frameCount;
    int width;
    int height;

    /**
     * Both arrays are sized to frameCount, frames stay null until loadFrame fills them, and the
     * clock starts on the first advance.
     */
    public Animation( int frameCount, int width, int height, GameCanvas owner ) {

        this.owner = owner;
        this.frameCount = frameCount;
        frames = new Image[frameCount];
        frameDurations = new int[frameCount];
        frameIndex = 0;
        finished = false;
        timerStarted = false;
        this.width = width;
        this.height = height;
    }

    public final void loadFrame(String path, int index, int duration) {
        frameDurations[index] = duration;
        frames[index] = GolfMIDlet.loadImage(path);
    }

    private void advance() {
        if (!timerStarted) {
            startTime = System.currentTimeMillis();
            timerStarted = true;
        }


        if (advancePending) {
            // Example: a 200 ms frame started at time 1000 moves on at the first paint at or after
            // 1200, and the clock restarts from then.
            if ((System.currentTimeMillis() - startTime) >= frameDurations[frameIndex]) {
                frameIndex++;
                advancePending = false;
                startTime = System.currentTimeMillis();

                // free the previous frame
                if ( frameIndex < frameCount-1 ) //before the last frame
                    frames[frameIndex-1] = null;

                // Stepping past the last index clamps back to it, so paint keeps drawing the final
                // frame and advance stops requesting repaints.
                if ( frameIndex == frameCount ) {
                    frameIndex = frameCount-1;
                    finished = true;
                }


                needsRedraw = true;

                if (!finished) {
                    owner.repaint();
                    owner.serviceRepaints();

                }

            }
        }
    }

    public final void paint( Graphics g ) {

        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);

        g.drawImage(frames[frameIndex], width / 2, height / 2, (Graphics.VCENTER | Graphics.HCENTER));

        advance();

        if ( !needsRedraw ) return;
        needsRedraw = false;
    }
    
    int[] frameDurations;
    Image[] frames;
    boolean finished;
    boolean timerStarted;

    boolean needsRedraw = true;

    public final void requestRedraw() {
        needsRedraw = true;
    }
    
    int frameIndex;
    long startTime;
    boolean advancePending = false;
    
}
