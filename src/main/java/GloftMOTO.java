/*
 * Runs a game as a MIDlet that shows an ad at start and at exit before handing over to or tearing
 * down the game. startApp shows a start ad through VservManager until that class sets its
 * startMainApp flag. After that, every startApp call shows the shared GameCanvas. destroyApp stops
 * the game, opens DataLoader.url if it is set, and then shows an end ad. Static flags stop either
 * ad from being set up twice.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMOTO extends javax.microedition.midlet.MIDlet
{
	/* Vserv Implementation */
	static Hashtable configHashTable = null;
	static MIDlet vservMidlet = null;
	static boolean isStartInstanceRunning = false;
	static boolean isEndInstanceRunning = false;

	static GloftMOTO instance = null;
	static GameCanvas mainCanvas = null;
	static Display display = null;

	public final void startMainApp()
	{
		if (display == null)
			display = Display.getDisplay(this);

		// The canvas is created and its thread started only once; later startApp calls just make
		// the existing canvas current again.
		if (mainCanvas == null)
		{
			mainCanvas = new GameCanvas();
			display.setCurrent(mainCanvas);
			new Thread(mainCanvas).start();
		}
		else
			display.setCurrent(mainCanvas);
	}

	public final void pauseMainApp()
	{
	}

	public final void destroyApp(boolean unconditional)
	{
		if (mainCanvas != null)
			GameCanvas.exitGame();
        	// A pending URL is handed to platformRequest before the display is cleared; a failure
        	// is only printed, so the end ad still runs.
        	if (DataLoader.url != null) {
          		try { 
            			platformRequest(DataLoader.url); 
          		} catch (Exception e) {
            			e.printStackTrace();
          		}
        	}
		Display.getDisplay(this).setCurrent(null);
		/* Vserv Implementation */
		// Show the end ad only once
		vservMidlet = this;
		// A repeated destroyApp call returns here instead of building a second VservManager.
		if (isEndInstanceRunning)
			return;
		isEndInstanceRunning = true;
		configHashTable = new Hashtable();
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		// Customization for static ad
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("staticAdTemplate",
				"staticAd_end.txt");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("staticAdResource",
				"Your_Resource_Name.Extention");
		configHashTable.put("showAds", "true");
		// Screen sizes are width x height, separated by '|'.
		configHashTable.put("supportedScreens",
				"352x288|300x250|216x162|168x126|120x90");
		// Initialise VservManager to display the static ad
		VservManager vservManager = new VservManager(vservMidlet,
				configHashTable);
		vservManager.showAtEnd();
	}

	public final void pauseApp()
	{
		// Pauses are ignored while the start ad is showing, before VservManager.startMainApp is
		// set.
		if (!VservManager.startMainApp)
			return;
		pauseMainApp();
	}

	public void constructorMainApp()
	{
		instance = this;
	}

	protected void startApp() {
  		if (VservManager.startMainApp) {
		        startMainApp();
		        return;
	    	} else {
      		// Stops a second startApp call during the ad phase from creating another manager and
      		// ad.
      		if(isStartInstanceRunning)
				return;
			isStartInstanceRunning = true;
			
			// Initialise hashtable for customization
		
			configHashTable = new Hashtable();

			configHashTable.put("zoneId", "YOUR_ZONE_ID");
			// Customization for static ad
			
			configHashTable.put("staticAdPosition", "0");
			configHashTable.put("staticAdTemplate",
					"staticAd_start.txt");
			configHashTable.put("viewMandatory", "true");
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("staticAdResource",
					"Your_Resource_Name.Extention");
			configHashTable.put("showAds", "true");
			configHashTable.put("supportedScreens",
					"352x288|300x250|216x162|168x126|120x90");
			// Initialise VservManager to display the static ad
			
			VservManager vservManager = new VservManager(this, configHashTable);
			vservManager.showAtStart();
		}
	}
}
