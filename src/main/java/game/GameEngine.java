package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameEngine extends MIDlet {

  	// Time variables
  	private long now;
  	private long nextFrame;
    static final int FPS = 22;
    /**
     * Integer division gives 45 ms per frame, about 22.2 frames per second.
     */
    static final int FRAME_DELAY = 1000 / FPS;

	private boolean finished;

	private GameScreen screen;
  	public Thread gameLoop = new Thread() {
		public void run() {
			finished = !screen.init();

			// Busy loop: it never sleeps, and gameCycle runs only once the time passes nextFrame.
			while (!finished) {
				now = System.currentTimeMillis();

				if( now > nextFrame ) {
					// The next deadline is counted from now, not from the old deadline, so time
					// lost to a late frame is never made up.
					nextFrame = now + FRAME_DELAY; 
					finished = !screen.gameCycle();
				}
			}
			// Called from the loop thread once init or gameCycle returns false.
			destroyApp(false);
		}
	};
  	
	/**
	 * Create a new Instance of the game
	 */
	public GameEngine() {
		screen = new GameScreen();
		Display.getDisplay(this).setCurrent(screen);

		finished = false;
		nextFrame = 0;
		now = 0;
	}

	/**
	 * Quit the game
	 */
	public void destroyApp(boolean unconditional) {
		
		screen.exit();
		screen = null;
		System.gc();
		notifyDestroyed();
	}

	/**
	 * Method called when the application is paused
	 */
	public void pauseApp() {
		try {
			gameLoop.wait();
		} catch (InterruptedException ie) {}
	}

	public void startApp() {
		gameLoop.start();
	}
}
