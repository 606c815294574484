/*
 * Drives a blinking status line: start schedules a task that every 400 ms flags a redraw and
 * forces the canvas to repaint, paint draws the message with its tail revealed one character per
 * frame, and stop cancels the task.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

// Object |
// Timer  |
// Animated Text Timer

public final class AnimatedTextTimer extends Timer{

    TimerTask task;
    GameCanvas game;

    boolean active=false;
    boolean needsRedraw=false;

    int blinkCount;
    int rowCount=1;

    String message;

    public AnimatedTextTimer( GameCanvas game ) {
        this.game=game;
    }

    public final void start( String message, int rows ){
        this.message=message;
        rowCount=rows;
        blinkCount=3;
        active=true;
        task=new TimerTask(){
            public final synchronized void run(){
                if(!AnimatedTextTimer.this.active){
                    AnimatedTextTimer.this.blinkCount=3;
                    AnimatedTextTimer.this.active=true;
                }
                AnimatedTextTimer.this.needsRedraw=true;
                game.repaint();
                game.serviceRepaints();
            }
        };
        schedule(task,0,400);
        needsRedraw=true;
    }


    public final void paint( Graphics g ){
        if (game.phase==0){
            // In phase 0 the dialog area, one middle-image height plus 2 pixels per row, is first
            // restored from the back buffer so the previous frame's text is erased.
            g.setClip(game.menu.width/2-MenuScreen.painter.dialogTop.getWidth()/2, game.menu.height - 38 - 1, MenuScreen.painter.dialogTop.getWidth(),
            MenuScreen.painter.dialogMiddle.getHeight()*rowCount+rowCount*2);
            g.drawImage(TW2006.renderer.SceneRenderer.backBuffer,0,0,0);
            g.setClip(0,0,game.menu.width,game.menu.height);
       }

        MenuScreen.painter.setFontStyle(0);
        // Hides the last blinkCount characters as it cycles 3, 2, 1, 0: "Wait..." shows as "Wait",
        // "Wait.", "Wait..", "Wait..."; message needs at least three characters.
        MenuScreen.painter.drawWrappedText(message.substring(0,(message.length()-blinkCount)),g,-1,game.menu.height-38,176,false,false,false,true);

        blinkCount--;

        if(blinkCount < 0){blinkCount=3;}
        needsRedraw=false;

     }

    
    public final synchronized void stop(){
        if(task!=null){
            task.cancel();
        }
        task=null;
        active=false;
        needsRedraw=false;
    }


}
