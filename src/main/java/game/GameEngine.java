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

	// Set by the host's thread and read by the loop thread
	private volatile boolean finished;
	private volatile boolean paused;

	private GameScreen screen;
  	public Thread gameLoop = new Thread() {
		public void run() {
			synchronized (this) {
				finished = finished || !screen.init();
			}

			// Busy loop: it never sleeps between frames, and gameCycle runs only once the time passes
			// nextFrame.
			while (!finished) {
				now = System.currentTimeMillis();

				if( now > nextFrame ) {
					// The next deadline is counted from now, not from the old deadline, so time
					// lost to a late frame is never made up.
					nextFrame = now + FRAME_DELAY; 
					synchronized (this) {
						// While the host has the MIDlet paused, the loop waits here for startApp
						// or destroyApp.
						while (paused && !finished) {
							try {
								wait();
							} catch (InterruptedException ie) {}
						}
						// destroyApp may have released the screen: finished is then set.
						finished = finished || !screen.gameCycle();
					}
				}
			}
			// Called from the loop thread once init or gameCycle returns false; it does nothing when
			// the host has destroyed the MIDlet already.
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
		finished = true;
		// The loop thread holds this lock for a whole frame, so the screen is not released
		// under it.
		synchronized (gameLoop) {
			gameLoop.notify();
			if (screen == null) {
				return;
			}
			screen.exit();
			screen = null;
		}
		System.gc();
		notifyDestroyed();
	}

	/**
	 * Method called when the application is paused
	 */
	public void pauseApp() {
		paused = true;
	}

	/**
	 * Called by the host to start the MIDlet, and again to resume it after a pause
	 */
	public void startApp() {
		synchronized (gameLoop) {
			paused = false;
			gameLoop.notify();
		}
		if (!gameLoop.isAlive()) {
			gameLoop.start();
		}
	}
}
