import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Metalslug extends MIDlet implements Runnable { 
	private static GameCanvas gameCanvas ; 
	// The game loop runs on a thread of its own, so startApp leaves the caller's thread free.
	private Thread loopThread ; 
	private boolean active ; 
	public Metalslug ()  { 
		gameCanvas = new GameCanvas(this) ; 
		Display.getDisplay(this).setCurrent(gameCanvas);
	}
	public synchronized void startApp () { 
		active = true ; 
		if (loopThread == null) 
		{ 
			loopThread = new Thread(this) ; 
			loopThread.start(); 
		} 
		notify(); 
	} 
	public synchronized void pauseApp () { 
		// MIDP may call startApp again after this, and the loop thread re-enters runLoop.
		active = false ; 
		gameCanvas.endLoop(); 
	} 
	public synchronized void destroyApp(boolean unconditional) { 
		gameCanvas.requestExit(); 
		// A paused loop thread wakes, and runLoop returns at once.
		active = true ; 
		notify(); 
	}
	// One thread runs every loop in turn, so no two loops run at once.
	public void run () { 
		while (true) 
		{ 
			synchronized (this) 
			{ 
				while (!active) 
				{ 
					try 
					{ 
						wait(); 
					} 
					catch (InterruptedException ex) 
					{ 
						return; 
					} 
				} 
			} 
			// A true result from runLoop makes the MIDlet destroy itself.
			if (gameCanvas.runLoop()) 
			{ 
				notifyDestroyed(); 
				return; 
			} 
		} 
	} 
}
