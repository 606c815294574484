/*
 * Runs the golf game as a MIDlet: the constructor picks a language index from the locale, and
 * startApp builds the canvas once and hands control to it. loadTexts reads localized strings by
 * repeatedly parsing quoted values off a shared text buffer. Settings and an unfinished round
 * persist in record 1 of the TWRecord store as a fixed 64-byte layout, which saveRecord writes
 * from the hole screen and loadRecord reads back into the saved fields.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GolfMIDlet extends MIDlet {

    //DEFINE, INITIALSIE MAIN GAME OBJECTS
    Display display=null;
    GameCanvas game=null;

    //TEXT
    public String[][] gameTexts=null;


    public String[] menuItems=null;
    public String[][] menuLabels=null;
    public String[][][] menuOptions=null;
    public String[][] menuExtras=null;


    //DEPLOYMENT
    static boolean unityDeployed=false;

    /**
     * Unread remainder of the text file being parsed; each parseTextLine call replaces it with
     * what follows the line it consumed.
     */
    private String textBuffer=null;


    //SOUNDS INITIALISATION
    static final String[] soundFiles={"/Swoosh0.wav","/BALLPCUP1.wav","/PutShot10.wav","/Stand_Up_single_061805.mid"};
    static final int[] soundIds={SoundPlayer.MODE_LOOP,SoundPlayer.MODE_LOOP,SoundPlayer.MODE_LOOP,SoundPlayer.MODE_ONCE};

    
    boolean soundEnabled=false;
    boolean showTips=true;
    boolean gimmes=true;
    boolean useYards=true;

    //GAME VALUES INITIALISATION
    boolean gameLoaded=false;
    /**
     * The saved fields mirror the TWRecord layout: loadRecord fills them, and a full write in
     * saveRecord refreshes them.
     */
    int savedLaunchX;
    int savedFlightHeight;
    int savedLaunchY;
    byte courseIndex;

    byte currentHole;
    byte maxHole;
    byte stateMode;
    byte trackIndex;
    byte golferIndex;
    byte ballY;
    byte cursorX;
    byte cursorY;
    byte shotCount;
    byte[] savedHoleStrokes;
    byte[] savedOpponentStrokes;

    public String locale=null;

    //==============================================================================
    // LANGUAGE SETTINGS: EN, DE, ES, FR, IT
    //==============================================================================
    public static String[] languageCodes={"EN","DE","ES","FR","IT"};
    /**
     * Set by the constructor; loadTexts and localizedPath build resource names from it.
     */
    public static int languageIndex=0;

    /**
     * Prefixes a slash so the path resolves from the JAR root; a failure is logged and null is
     * returned instead of an exception.
     */
    public static Image loadImage( String path ){
        Image img = null;
        try{
           img = Image.createImage("/"+path);
        }catch ( Exception e){
            System.out.println("Resource Error : "+path);
        }
        return img;

    }


    /**
     * Each file is read with readUTF, so it must start with a two-byte length and hold at most
     * 65535 encoded bytes. The menu file gives five value lines per item in fixed order (name,
     * labels, two option lists, extras), the game file ten lines; any failure is only logged,
     * leaving later entries null.
     */
    public final void loadTexts( int menuItemCount ){ 

        gameTexts=new String[10][]; //10 riadkov
        menuItems=new String[menuItemCount];
        menuLabels=new String[menuItemCount][];
        menuOptions=new String[menuItemCount][2][];
        menuExtras=new String[menuItemCount][];

        DataInputStream dataInput=null;

        String filePath="/menu_" + languageCodes[languageIndex] + ".txt";
        System.out.println("Load File: "+filePath);

        try{
            // filePath.getClass() is String.class, so the absolute name is looked up from the JAR
            // root; a missing file gives a null stream, which fails at readUTF and lands in the
            // catch.
            dataInput=new DataInputStream(filePath.getClass().getResourceAsStream(filePath));

            textBuffer=new String(dataInput.readUTF());

            System.out.println(" velkost stringu = "+textBuffer.length());

            String line[]=null;
            if( textBuffer!=null ){
                for ( int i=0; i < menuItemCount; i++ ){
                    // parseTextLine returns null for blank or comment-only lines, so each loop
                    // skips them; only the first value of the name line is kept, and the file must
                    // hold enough value lines for every item.
                    while((line = parseTextLine(textBuffer)) == null){;}
                    menuItems[i]=line[0];

                    while ( (line = parseTextLine(textBuffer)) == null ){;}
                    menuLabels[i]=line;

                    while ( (line = parseTextLine(textBuffer)) == null ){;}
                    menuOptions[i][0]=line;

                    while ( (line = parseTextLine(textBuffer)) == null ){;}
                    menuOptions[i][1]=line;

                    while ( (line = parseTextLine(textBuffer)) == null ){;}
                    menuExtras[i]=line;

                }
            }
            dataInput.close();
            dataInput=null;
            // The first buffer is dropped and collected before the second file is read, so both
            // are not held in memory together.
            textBuffer=null;
            System.gc();

            filePath="/game_" + languageCodes[languageIndex] + ".txt";
            System.out.println("Load File: "+filePath);
            dataInput=new DataInputStream(filePath.getClass().getResourceAsStream(filePath));

            textBuffer=new String(dataInput.readUTF());

            System.out.println(" velkost stringu = "+textBuffer.length());

            for ( int i=0; i < 10; i++ ){
                while ( (line = parseTextLine(textBuffer)) == null ){;}
                gameTexts[i]=line;
            }
            dataInput.close();
            dataInput=null;
            textBuffer=null;
            System.gc();
            System.out.println("Uspesne nacitanie textov.");

        }catch (Exception e){

            System.out.println("ERROR Stringi sa nenacitali!!!");

        }


    }



    /**
     * Consumes one line: text between double quotes becomes an element, empty quotes give a null
     * element, text outside quotes is ignored, a newline inside quotes is kept, and an unquoted
     * '#' skips the rest of the line. The line "Play" "" x # note yields {"Play", null}; a line
     * with no quoted value yields null.
     */
    private String[] parseTextLine( String elementList ){

        Vector items=new Vector();
        Vector elements;
        String result[]=null;
        char c;


        StringBuffer sb=new StringBuffer();
        boolean inquote = false;

        int i=0;
        final int len = elementList.length();
        try{
            while(i < len){
                if((c = elementList.charAt(i++)) == '\n'){
                    if(!inquote){
                        break;
                    }else{
                        sb.append(c);
                    }
                }else
                if(c == '\"'){ //ak sme v uvoziovkach, pridaj hodnotu na index
                    if(inquote){
                        inquote = false;
                        String ret;
                        if((ret = sb.toString()).length() > 0){
                            items.addElement(ret);
                        }else{items.addElement(null);}
                        sb.delete(0,sb.length());
                    }else{
                        inquote = true;
                    }
                }else
                if(inquote){
                    sb.append(c);
                }else
                if(c == '#'){ //komentar
                    // Reads through the newline that ends the comment, so the stored tail starts
                    // on the next line.
                    do{
                         if(c == '\n'){
                             break;
                         }
                         c = elementList.charAt(i++);
    			}while(i != len);
    			break;
                }

            }

            elements = items;
    	    if(elements.size() > 0){
    		result = new String[elements.size()];
                for ( int j=0; j < elements.size(); j++ ){
                    result[j]=(String)elements.elementAt(j);
                }
    	    }


        }catch(Exception e){ }

        // Writing the tail back to the field is what moves loadTexts forward between calls.
        textBuffer=elementList.substring(i);
        return result;

    }




    /**
     * Does nothing while sound is off; t.sleep is the static Thread.sleep, so the calling thread,
     * not the sound thread, pauses 200 ms.
     */
    public final void playSound(byte id){

        if(soundEnabled){
            Thread t=new Thread(new SoundPlayer(id,SoundPlayer.MODE_ONCE));
            t.start();
            try{
                t.sleep(200);
            }catch (Exception e){;}
       }
    }

    public static void stopSounds(){
        SoundPlayer.stop();
    }


    /**
     * Force-Locale from the JAD overrides the device locale, with English as the fallback; only
     * the first two letters count, case ignored: "de-DE" gives 1, "pt-BR" matches none and gives
     * 0.
     */
    public GolfMIDlet(){
        locale=getAppProperty("Force-Locale");

        if(locale==null){
            locale=System.getProperty("microedition.locale");

        }
        System.out.println(" lokalizace = "+locale);
        if( locale==null ){
            locale="en";
        }
        if( locale.toLowerCase().startsWith("en") ){
            languageIndex=0;
        }else if ( locale.toLowerCase().startsWith("de") ){
            languageIndex=1;
        }else if ( locale.toLowerCase().startsWith("es") ){
            languageIndex=2;
        }else if ( locale.toLowerCase().startsWith("fr") ){
            languageIndex=3;
        }else if ( locale.toLowerCase().startsWith("it") ){
            languageIndex=4;
        }else{
            languageIndex=0;
        }

    }


    /**
     * The display==null guard runs setup only on the first start, so resuming after pauseApp keeps
     * the canvas; UNITYDEPLOYED turns on when present and its first character is not '0'.
     */
    protected final void startApp(){

        if(display==null){
            //LOAD JAD SETTINGS
            String jad;
            if(((jad=getAppProperty("UNITYDEPLOYED"))!=null)&&(jad.charAt(0)!='0')){
                unityDeployed=true;
            }

                game=new GameCanvas(this);
                display = Display.getDisplay( this );
                display.setCurrent(game);
                game.run();
        }
        
    }


    protected final void pauseApp(){
        stopSounds();
    }


    /**
     * Waits for the game thread after asking the canvas to shut down, before notifyDestroyed;
     * exceptions in either step are swallowed.
     */
    protected final void destroyApp(boolean unconditional){
        stopSounds();
        game.shutdown();
        try{
            if(game.gameThread!=null)
                game.gameThread.join();
        }catch ( Exception e ){
        }
        try{
            notifyDestroyed();
        }catch (Exception e){
            
        }
    }


   /**
    * Stops any playing sound first, so switching sound off silences it at once.
    */
   public final void toggleSound(){
        stopSounds();
        if ( soundEnabled ){
            soundEnabled=false;
        }else{
            soundEnabled=true;
        }
   }


    /**
     * Layout of record 1: bytes 0-11 three big-endian ints, 12-16 flags for sound, yards, tips,
     * gimmes and a resumable round, 17-27 round bytes, 28-63 eighteen player/opponent stroke
     * pairs. A missing store or record lands in the catch, which sets no saved round, hole 1 and
     * track 0.
     */
    public final boolean loadRecord(){

        RecordStore rs=null;
        byte[] data;
        savedHoleStrokes=new byte[18];
        savedOpponentStrokes=new byte[18];

        try{
            data=null;
            rs=RecordStore.openRecordStore("TWRecord",false);

            if((data=rs.getRecord(1))!=null){
                //mame data z record store
                int idx=0;
                int value=0;

                //nacitanie savedLaunchX hodnoty
                int byteCount=0;
                int xor=24;
                while(byteCount < 4){
                    // Bytes come most significant first: 00 00 01 2C add 0, 0, 256 and 44, giving
                    // 300.
                    value=data[idx++] & 0xFF;
                    value=value << xor;
                    savedLaunchX+=value;
                    xor-=8;
                    byteCount++;
                }
                value=0;
                //nacitanie savedFlightHeight hodnoty
                byteCount=0;
                xor=24;
                while(byteCount < 4){
                    value=data[idx++] & 0xFF;
                    value=value << xor;
                    savedFlightHeight+=value;
                    xor-=8;
                    byteCount++;
                }
                value=0;
                //nacitanie savedLaunchY hodnoty
                byteCount=0;
                xor=24;
                while(byteCount < 4){
                    value=data[idx++] & 0xFF;
                    value=value << xor;
                    savedLaunchY+=value;
                    xor-=8;
                    byteCount++;
                }
                //nacitanie soundEnabled
                int flag=0;
                // A flag counts as true only when its byte is exactly 1.
                if ( (flag=data[idx++]) == 1 ){
                    soundEnabled=true;
                }else{
                    soundEnabled=false;
                }

                if ( (flag=data[idx++]) == 1 ){
                    useYards=true;
                }else{
                    useYards=false;
                }

                if ( (flag=data[idx++]) == 1 ){
                    showTips=true;
                }else{
                    showTips=false;
                }

                if ( (flag=data[idx++]) == 1 ){
                    gimmes=true;
                }else{
                    gimmes=false;
                }

                if ( (flag=data[idx++]) == 1 ){
                    gameLoaded=true;
                }else{
                    gameLoaded=false;
                }

                stateMode=data[idx++];
                currentHole=data[idx++];
                maxHole=data[idx++];
                courseIndex=data[idx++];

                // Skips byte 21, where saveRecord stores the current hole's strokes; the per-hole
                // table below carries the same value.
                idx++;
                trackIndex=data[idx++];
                golferIndex=data[idx++];
                ballY=data[idx++];
                cursorX=data[idx++];
                cursorY=data[idx++];
                shotCount=data[idx++];
                for ( int i=0; i < 18; i++ ){
                    savedHoleStrokes[i]=data[idx++];
                    savedOpponentStrokes[i]=data[idx++];
                }
            }
            rs.closeRecordStore();
        }catch (Exception e){
            gameLoaded=false;
            currentHole=0x01;
            trackIndex=0x00;
            try{
                rs.closeRecordStore();
            }catch (Exception ex){
                ;}
        }
        return gameLoaded;
    }


    //==============================================================================
    // ADVANCE SHOT
    //==============================================================================
    public final void advanceShot()
    {
        // The next hole is written into holeScreen.currentHole only for the duration of
        // saveRecord; then currentHole and shotIndex, which phase 1 increments, are put back. When
        // no next hole exists, gameLoaded is cleared before saving.
        boolean ignoredByte=false;
        byte original_hole=game.holeScreen.currentHole;
        int original_index=game.holeScreen.shotIndex;
        byte to=original_hole;
         switch(game.holeScreen.phase)
            {
                // A holes[0] of -1 means holes go in order and 19 ends the round; otherwise
                // shotIndex walks a three-entry list, where -2 gives 16 plus the new index (index
                // 1 gives 17), else holes[index]; reaching index 3 ends the round.
                case 1:

                    if ( game.catalog.grid.rounds[game.holeScreen.tileX][game.holeScreen.tileY].holes[0]==-1 )
                    {
                        if(++to == 19){ignoredByte=true;}
                    }
                    else if(++game.holeScreen.shotIndex < 3)
                    {
                        if(game.catalog.grid.rounds[game.holeScreen.tileX][game.holeScreen.tileY].holes[0]==-2){
                            to=(byte) (16+game.holeScreen.shotIndex);
                        }else{
                            to=game.catalog.grid.rounds[game.holeScreen.tileX][game.holeScreen.tileY].holes[game.holeScreen.shotIndex];
                        }
                    }else{
                        ignoredByte=true;
                    }
                    break;
            default:
                // Other phases end the round at lastHole or when the next hole would be 19.
                if(game.holeScreen.currentHole == game.holeScreen.lastHole)
                {
                   ignoredByte=true;

                }else{
                         if(++to == 19){ignoredByte=true;}
                }
                break;
        }
        game.holeScreen.currentHole = to;

        if ( ignoredByte==true ){
            gameLoaded=false;
        }
        saveRecord();
        game.holeScreen.currentHole = original_hole;
        game.holeScreen.shotIndex = original_index;
    }

 
    /**
     * setRecord fails when the store has no record 1 yet, and addRecord then creates it, which in
     * a new store receives ID 1; open and write failures are ignored.
     */
    public final void saveRecord(){

        int idx=0;
        byte[] data=new byte[64];

        RecordStore rs=null;

        // With the ball in flight, or a resumed round whose lastHole is 0, only bytes 12-16 of the
        // stored record are patched; with no stored record, nothing is saved.
        if(game.holeScreen.ball.flight.phase!=0 || (gameLoaded && game.holeScreen.lastHole==0)){

            data=null;

            try{
                rs=RecordStore.openRecordStore("TWRecord",false);
                data=rs.getRecord(1);
                rs.closeRecordStore();
            }catch(Exception e){
                ;}
            if(data==null){
                // no round record to update yet
                return;
            }

            data[12]=(byte)(soundEnabled?1:0);
            data[16]=(byte)(gameLoaded?1:0);
            if(game.holeScreen.useYards){
                data[13]=1;

            }else{
                data[13]=0;
            }

            if(game.holeScreen.showTips){
                data[14]=1;

            }else{
                data[14]=0;
            }

            if(game.holeScreen.gimmes){
                data[15]=1;
            }else{
                data[15]=0;
            }

        }else{
            // Each int goes out most significant byte first, matching loadRecord: 300 becomes 00
            // 00 01 2C.
            int xor=24;
            savedLaunchX=game.holeScreen.ball.flight.launchX;
            for(int i=0;i < 4; i++){
                data[idx++]=(byte)((game.holeScreen.ball.flight.launchX >> xor) & 0xFF);
                xor-=8;

            }

            xor=24;
            savedFlightHeight=game.holeScreen.ball.flight.height;
            for(int i=0;i < 4; i++){
                data[idx++]=(byte)((game.holeScreen.ball.flight.height >> xor) & 0xFF);
                xor-=8;

            }
            xor=24;
            savedLaunchY=game.holeScreen.ball.flight.launchY;
            for(int i=0;i < 4; i++){
                data[idx++]=(byte)((game.holeScreen.ball.flight.launchY >> xor) & 0xFF);
                xor-=8;

            }

            if(soundEnabled){
                data[idx++]=1;
            }else{
                data[idx++]=0;
            }

            if(game.holeScreen.useYards){
                data[idx++]=1;
            }else{
                data[idx++]=0;
            }
            if(game.holeScreen.showTips){
                data[idx++]=1;
            }else{
                data[idx++]=0;
            }
            if(game.holeScreen.gimmes){
                data[idx++]=1;
            }else{
               data[idx++]=0;
            }

            if(gameLoaded){
                data[idx++]=1;
            }else{
               data[idx++]=0;
            }

            /* Ulozenie stavu rozohraneho kola do record store */
              data[idx++]=stateMode=game.holeScreen.phase;

              data[idx++]=currentHole=game.holeScreen.currentHole;
              data[idx++]=maxHole=game.holeScreen.lastHole;
              data[idx++]=courseIndex=game.holeScreen.swingStrength;

              data[idx++]=game.holeScreen.ball.holeStrokes[(game.holeScreen.currentHole-1)];

              data[idx++]=trackIndex=game.holeScreen.courseIndex;
              data[idx++]=golferIndex=game.holeScreen.indicator.selection[0];
              data[idx++]=ballY=game.holeScreen.indicator.selection[1];
              data[idx++]=cursorX=(byte)game.holeScreen.tileX;
              data[idx++]=cursorY=(byte)game.holeScreen.tileY;

              data[idx++]=shotCount=(byte)game.holeScreen.shotIndex;

              // Eighteen pairs fill bytes 28 to 63, exactly the end of the 64-byte array.
              for(int i=0;i < 18;i++){
                  data[idx++]=savedHoleStrokes[i]=game.holeScreen.ball.holeStrokes[i];
                  data[idx++]=savedOpponentStrokes[i]=game.holeScreen.score.strokes[i];
              }
        }
        try{
            rs=RecordStore.openRecordStore("TWRecord",true);
        }catch (Exception e){
            ;
            return;
        }
        try {
            rs.setRecord(1,data,0,data.length);
        }catch (Exception e){
            try{
                rs.addRecord(data,0,data.length);
            }catch(Exception ex){
                ;}
        }

        try{
            rs.closeRecordStore();
        }catch (Exception e){
            ;}
    }

    /**
     * Appends the current language code to a .crs file name that does not contain it yet,
     * e.g. fyfe.crs becomes fyfe_IT.crs.
     * @param file
     * @return 
     */
    public static String localizedPath( String file ){
        // The language test is a case-sensitive substring check over the whole name, so a name
        // already containing the code anywhere is left as is.
        String filename=file;
        if ( filename.endsWith(".crs") && filename.indexOf(languageCodes[languageIndex]) < 0 ){
            String name = filename.substring(0, filename.length()-4);
            filename = name+"_"+languageCodes[languageIndex]+".crs";
        }
        return filename;
    }



}
