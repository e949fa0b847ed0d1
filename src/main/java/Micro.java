import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Micro extends MIDlet implements Runnable {
    public Remix mRemix = new Remix();
    
    public GameCanvas gameCanvas; // current canvas looking at game state
    public TextHelper textHelper;
    public GameState gameState; // current game state

    public GameController controller;

    private Thread thread = null; // thread to run loop code for our game
    public boolean destroying = false;

    public int physicsLoops = 2; // number of physics loops per frame
    /**
     * 0 means the clock has not started; the next physics step sets it.
     */
    public long startTime = 0;
    public long score = 0;
    /**
     * 0 means no fall restart is pending; otherwise this is an absolute deadline in ms.
     */
    public long bikeTimeout = 0;
    public boolean initialized = false;
    public boolean inWheelie = false;

    //
    public static boolean running = false; // status flag
    public static boolean paused = true;
    //
    public static final int FRAME_MS         = 30;
    public static boolean      menuShown = false;
    
    public static int initStep = 0;
    /**
     * The last step of runInitStep; init() loops until initStep reaches it.
     */
    public static final int   INIT_STEPS = 10; 

    
    public void gameToMenu() { 
        gameCanvas.SnowStop();
        menuShown = true;
        controller.ChooseMode(); 
    }
    public void menuToGame() { 
        controller.NewGame();
        menuShown = false;
        gameCanvas.SnowStart();
    }

    /**
     * Runs the next init step and returns how long it took in ms. Past INIT_STEPS the default
     * branch undoes the increment and sleeps 100 ms, so extra calls only idle but still return
     * time for init()'s budgets.
     */
    private long runInitStep() {
        long msStepStart = 0;
        initStep++;
        gameCanvas.repaint();
        msStepStart = System.currentTimeMillis();
        switch (initStep) {
            case 1:
                textHelper = new TextHelper(Display.getDisplay(this));
                break;
            case 2:
                gameState = new GameState(textHelper);
                gameCanvas.setGameState(gameState);
                break;
            case 3: 
                controller = new GameController(this);
                controller.CreateTextures(1);
                break;
            case 4:
                controller.CreateTextures(2);
                break;
            case 5:
                controller.CreateTextures(3);
                break;
            case 6:
                controller.CreateTextures(4);
                break;
            case 7:
                controller.CreateTextures(5);
                break;
            case 8:
                controller.CreateTextures(6);
                break;
            case 9:
                controller.CreateTextures(7);
                break;
            case INIT_STEPS:
                gameCanvas.setController(controller);
                gameCanvas.setTranslate(-50, 150);
                setMode(1);
                break;
            default:
                initStep--;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                break;
        }
        return (System.currentTimeMillis() - msStepStart);
    }

    /**
     * Shows the canvas, then runs two phases of at least 3000 ms each, measured by summed step
     * durations, before finishing any steps left. Steps may all be done before the timed phases
     * end; the 100 ms idle then ends each phase in about 30 calls.
     */
    public void init() {
        Thread.yield();
        // create and show the canvas
        gameCanvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.setFullScreenMode( true );
        gameCanvas.setInitialization(1);
        while (!gameCanvas.isShown()) {
            runInitStep();
        }
        long sleepTime = 3000;
        while (sleepTime > 0) 
            sleepTime -= runInitStep();
        gameCanvas.setInitialization(2);
        sleepTime = 3000;
        while (sleepTime > 0) 
            sleepTime -= runInitStep();

        while (initStep < INIT_STEPS) {
            runInitStep();
        }
        gameCanvas.setInitialization(0);
        initialized = true;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  HELPERS ///////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public byte[] readResource(String sName, int nFileLen) {
        InputStream inp = null;
        byte[] bData = null;
        try {
		inp = getClass().getResourceAsStream("/" + sName);
		bData = new byte[nFileLen];
                // a read may return fewer bytes than asked for
                for (int n = 0, r = 0; n < nFileLen && r >= 0; n += r)
                    r = inp.read(bData, n, nFileLen - n);
                inp.close();
	    } catch (IOException e) { }
        return bData;
    }

    /**
     * Shared by every readByte call. On end of stream or an IOException the byte from the previous
     * read is returned, because the buffer is never cleared.
     */
    private static byte[] buffer = new byte[1];
      
    public static byte readByte(InputStream inp) {
      try {
        inp.read(buffer, 0, 1);
      } catch (IOException e) {
      }
      return buffer[0];
    }

    /**
     * Accepts names with or without a leading slash. The name must be non-empty, because charAt(0)
     * throws otherwise.
     */
    public static InputStream openResource(String sFileName) {
      InputStream inp = null;
      if (sFileName.charAt(0) == '/')
        inp = sFileName.getClass().getResourceAsStream(sFileName);
      else
        inp = sFileName.getClass().getResourceAsStream("/" + sFileName);
      return inp;
    }

    
    ///////////////////////////////////////////////////////////////////////////
    //  GAME //////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Resets bike to new scene and resets values. 
     */
    public void restart(boolean scene) {
        // reset the level
        gameState.InitLevel(true);
        // reset timers and score
        startTime = 0;
        score = 0;
        bikeTimeout = 0;
        // show the level name
        if (scene)
            gameCanvas.showMessage(textHelper.getString(controller.GetLeagueName(), 
                                controller.GetLevelName()), 3000);
        gameCanvas.ResetView();
    }

    /**
     * Tries to free resources.
     */
    protected void destroyApp(boolean unconditional)  {
       // Clearing running ends the main loop at its next check. The block below waits until no
       // paint holds the canvas monitor and makes later paints skip, so textures are destroyed
       // only after that. Before the game has started there is no canvas or controller.
       running = false; // signal the thread to stop
           // make sure no one else is still touching the display
       if (gameCanvas != null)
           synchronized(gameCanvas) {
               destroying = true;
           }
       if (controller != null)
           controller.DestroyTextures();
       this.notifyDestroyed();
    }

    /**
     * Starts application.
     */
    protected void startApp() {
       if (thread == null)
           mRemix.Edit(this, Display.getDisplay(this)); 
       running = true;
       paused = false;
       // thread is never cleared, so resuming after pauseApp only resets the flags and the
       // existing editor and loop carry on.
       if (thread == null) {
           thread = new Thread(this);
           thread.start(); // call my run()
       }
    }

    /**
     * Pauses the game and shows the menu.
     */
    protected void pauseApp() {
        paused = true;
        if (!menuShown && initialized)  gameToMenu();
        System.gc();
    }

    /**
     * Controls game flow.
     */
    public void run() {
       // Without play the thread ends here and nothing is initialised.
       if (!mRemix.bPlay)
           return;

       if (!initialized)
           init();
       
       long msLastFrame = 0;
       gameCanvas.setCommandListener(gameCanvas);

       // The first restart skips the level name; the name is shown only if the level choice is
       // saved.
       restart(false);
       controller.ChooseLevel(0);
       if (controller.ChoiceSaved())
           restart(true);
//**********************************************************************/
//  main loop ///////////////////////////////////////////////////////////
//**********************************************************************/
       while(running) {
            // handle change of weather
            if (gameState.GetWeather() != controller.GetWeather()) {
                // Get new weather and set it!
                int weather = gameCanvas.getSnowingMode(controller.GetWeather()); 
                // Writing the same value to both makes them equal, so this block runs again only
                // when the controller's weather changes.
                gameState.SetWeather(weather);
                controller.SetWeather(weather);
            }
            
            if (menuShown) { // menu loop
                controller.ChooseLevel(1);
                if (controller.ChoiceSaved())
                    restart(true);
            }
//*************************************************************************
//  UPDATE ////////////////////////////////////////////////////////////////////
//*************************************************************************
            for (int n = 0; n<physicsLoops; n++) {
                // inWheelie comes from the previous step, so every step not following a state 4
                // adds 20. With 2 physics loops that is 40 a frame, or 4 after the division by 10
                // below.
                if (inWheelie) {
                    score += 20;
                }
                // first visit will start running the clock
                if (startTime == 0) {
                    startTime = System.currentTimeMillis();
                }
                //
                int state = gameState.Update();

                if (state == 3) { // fell off the bike
                    // Armed only once per fall, so later state 3 steps keep the first deadline.
                    if (bikeTimeout == 0) { // set delay
                        bikeTimeout = System.currentTimeMillis()+3000;
                        gameCanvas.showMessage("My bike!", 3000);
                        gameCanvas.repaint();
                        gameCanvas.serviceRepaints();
                    }                       
                }
                // Checked on every step whatever the state, so the restart follows the fall
                // deadline even if later states are not 3. restart clears bikeTimeout.
                if ( (bikeTimeout != 0) && (bikeTimeout < System.currentTimeMillis()) ) {
                    restart(true);
                }

                // Waits up to 1000 ms, shortened to a pending fall deadline: a deadline 400 ms
                // away gives 400 ms, and one already past gives no sleep.
                if (state == 5) { // crashed
                    gameCanvas.showMessage("Ouch!", 3000);
                    gameCanvas.repaint();
                    gameCanvas.serviceRepaints();
                    try {
                            long delay = 1000;
                            if (bikeTimeout > 0)
                                delay = Math.min(bikeTimeout-System.currentTimeMillis(), 1000);
                            if (delay > 0)
                                Thread.sleep(delay);
                    } catch (InterruptedException e) { }
                    restart(true);
                } else if (state == 4) { // reset clock and score
                    startTime = 0;
                    score = 0;
                } else if ((state == 1) || (state == 2)) { // level finished
                    // State 2 costs 10, which is one point after that division.
                    if (state == 2)
                        score -= 10;
                    goalLoop();
                    // Integer division, so a score of 1234 passes 123.
                    controller.AppendMax(score/10);
                    controller.ChooseLevel(2);
                    if (controller.ChoiceSaved())
                        restart(true);
                    // Leaves the step loop at once if running was cleared during the goal loop or
                    // the level choice.
                    if (!running) break;
                } 
                //
                inWheelie = (state != 4);
            }

            if (!running) break;
            // ensure a pause between frames to let the frames get drawn on the screen
            try {
                gameState.CopyForDrawing();
                // update the canvas with the new image
                long time = System.currentTimeMillis();
                // Waits out the rest of FRAME_MS since the last frame, at least 1 ms: 12 ms
                // elapsed gives an 18 ms wait. msLastFrame starts at 0, so the first frame never
                // waits.
                if ((time - msLastFrame) < FRAME_MS) {
                    time = time - msLastFrame;
                    try {
                          synchronized(this) {
                            this.wait(Math.max(FRAME_MS - time,1));
                          }
                    } catch (InterruptedException e) { }
                    msLastFrame = System.currentTimeMillis();
                } else {
                    msLastFrame = time;
                }
                gameCanvas.repaint();
            } catch(Exception e) { } 
       } // end of running game loops

//**********************************************************************/
//  quitting //////////////////////////////////////////////////////////////////
//**********************************************************************/
      // the platform may have destroyed the app already
      if (!destroying)
          destroyApp(true); // clean up
    }
    
    /**
     * Keeps simulating and drawing for up to 1000 ms after a finish. It leaves early when the menu
     * opens, or on state 5 after sleeping out the remaining time.
     */
    public void goalLoop() {

        long msLastFrame = 0;
        if (!gameState.isFlying)
            gameCanvas.showMessage("Great wheelie!", 1000);
        else
            gameCanvas.showMessage("Finished" , 1000);
        long msStop = System.currentTimeMillis()+1000;
        while (msStop > System.currentTimeMillis()){
             if (menuShown) {
                 gameCanvas.repaint();
                 break;
             }
             boolean exit = false;
             for (int n = 0; n<physicsLoops; n++) {
                int state = gameState.Update(); // update our bike
                if (state == 5) {   
                    try {
                        long delay = msStop-System.currentTimeMillis();
                        if (delay > 0 )
                            Thread.sleep(delay);
                        exit = true;
                        break;
                    } catch (InterruptedException e) { }
                    // Reached only when that sleep is interrupted; the goal loop ends either way.
                    return;
                }
             }
             if (exit)
                 break;
        // ensure a pause between frames to let the frames get drawn on the screen
            gameState.CopyForDrawing();
            // update the canvas with the new image
            long time = System.currentTimeMillis();
            if ((time - msLastFrame) < FRAME_MS) {
                time = time - msLastFrame;
                try {
                    synchronized(this) {
                      this.wait(Math.max(FRAME_MS - time,1));
                    }
                } catch (InterruptedException e) { }
                msLastFrame = System.currentTimeMillis();
            } else {
                msLastFrame = time;
            }
            gameCanvas.repaint();
       }
    }
    /**
     * Sets the number of physics updates per frame.
     */
    public void setNumPhysicsLoops(int loops) {
        physicsLoops = loops;
    }

    public void setMode(int mode) {
        gameState.SetTestMode(mode);
    }
}
