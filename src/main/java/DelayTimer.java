// Object |
// Delay Timer

public final class DelayTimer {

    boolean started=false;
    boolean idle=true;

    long delayMills;
    long startMills;

    final void start( long delay ){
        if(!started){
            idle=false;
            started=true;
            delayMills=delay;
            startMills=System.currentTimeMillis();
        }
    }


    /**
     * Reports true once per start, when at least delayMills has passed, then clears started so a
     * later start re-arms it; start calls made before then are ignored.
     */
    final boolean hasElapsed(){
        if(!idle){
            if(((System.currentTimeMillis()-startMills) >= delayMills) && started){
                started=false;
                return true;
            }
            return false;
        }
          return false;
    }


     final void reset(){
        idle=true;
        started=false;
    }


}
