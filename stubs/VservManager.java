/*
 * Stand-in for the Vserv ad service that GloftMOTO calls. It shows no ad: showAtStart hands on to
 * the MIDlet's main app at once, showAtEnd returns.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
	static boolean startMainApp;

	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		((GloftMOTO) midlet).constructorMainApp();
		((GloftMOTO) midlet).startMainApp();
	}

	public void showAtEnd() {
	}
}
