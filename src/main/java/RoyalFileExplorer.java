import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas once and hands the display and the canvas to it.
 */
public final class RoyalFileExplorer extends MIDlet {
	private FileExplorerCanvas mainScreen;

	protected void startApp() {
		// startApp runs again after a pause; the check keeps the one canvas and everything it
		// holds.
		if (mainScreen == null)
			mainScreen = new FileExplorerCanvas(this, this);
		Display.getDisplay(this).setCurrent(mainScreen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	static Display getDisplay(RoyalFileExplorer app) {
		return Display.getDisplay(app);
	}

	static FileExplorerCanvas getMainScreen(RoyalFileExplorer app) {
		// The tests read this field by reflection under the name mainScreen.
		return app.mainScreen;
	}
}
