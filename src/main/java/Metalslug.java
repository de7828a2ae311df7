import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Metalslug extends MIDlet { 
	private static GameCanvas gameCanvas ; 
	public Metalslug ()  { 
		gameCanvas = new GameCanvas(this) ; 
		Display.getDisplay(this).setCurrent(gameCanvas);
	}
	// Implementasi dari metoda inherited 
	public void startApp () { 
		// A true result from runLoop makes the MIDlet destroy itself.
		if (gameCanvas.runLoop()) 
		{ 
			notifyDestroyed(); 
		} 
	} 
	public void pauseApp () { 
		// MIDP may call startApp again after this, re-entering runLoop.
		gameCanvas.endLoop(); 
	} 
	public void destroyApp(boolean unconditional) { 
		gameCanvas.requestExit(); 
	}
}
