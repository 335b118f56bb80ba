/*
 * MIDlet entry point that passes start and pause events to CryptoContext; destroy does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {
	public void pauseApp() {
		CryptoContext.Crypto();
	}

	public void startApp() {
		CryptoContext.start(this, Display.getDisplay(this));
	}

	public void destroyApp(boolean unconditional) {
	}
}
