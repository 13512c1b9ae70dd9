/*
 * Entry point for the application: the constructor stores the instance for the static exitApp, and
 * startApp shows the game canvas, creating it if it is missing.
 */
package MireTec;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

	private GameCanvas canvas = new GameCanvas();
	private static CatMID instance;

	public CatMID() {

		instance = this;
	}



	public void destroyApp(boolean unconditional) {
		// / destroy overrides abstract method
	}

	public void pauseApp() {
		// / pause overrides abstract method
	}

    /**
     * Calls destroyApp and notifyDestroyed on the stored instance, then clears the stored
     * reference.
     */
    public static void exitApp(){
			instance.destroyApp(true);
			instance.notifyDestroyed();
			instance = null;
		}


    public void startApp() {
			if (canvas == null) {
				canvas = new GameCanvas();
			}
			Display.getDisplay(this).setCurrent(canvas);


     }





}
