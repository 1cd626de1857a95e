package IxbeTro;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DominoGame;
import unnamed.GameUtils;
import unnamed.ImageLoader;

public class JAmain extends MIDlet {

	public static JAmain me;
	public static Display display;
	public static boolean mmapienabled;
	private boolean started = false;
	
	//game resources:
	public static final String RES = "/IxbeTro/";
	public static final String GFX = RES + "gfx/176/";
	public static boolean excludeSound = false;
	/* Flag handed to the image loader when images are loaded */
	public static boolean cacheit = true;
	

	// The following call will launch the game canvas:
	public void startApp() {
		// startApp is called again after every pauseApp, so this flag stops the archives from
		// being reloaded and a second canvas from being built.
		if (started)
			return;
		started = true;
		me = this;
		display = Display.getDisplay(this);

		// Both loaders read resources relative to this class, so it must be set before the
		// archives below are opened.
		ImageLoader.resourceClass = getClass();
		GameUtils.resourceClass = getClass();

		Systemgc();

		// Load the resource archive into memory:
		String f = GFX + "OUT.PAK";
		ImageLoader.archiveLength = 0;
		try {
			// first pass only measures the length of the archive
			InputStream is = ImageLoader.resourceClass.getResourceAsStream(f);
			// The archive length is not known in advance, so the first pass counts bytes one by
			// one. The exhausted stream is then closed and the resource is opened again for the
			// real read.
			while (is.read() != -1)
				ImageLoader.archiveLength ++;
			is.close();
			System.gc();
			
			int w = 0;
			int h = 0;
			
				ImageLoader.archiveData = new byte[ImageLoader.archiveLength];
				is = ImageLoader.resourceClass.getResourceAsStream(f);
				while (true) {
					// read may return fewer bytes than asked for, so reading resumes at offset w
					// until the buffer is full or the stream ends.
					h = is.read(ImageLoader.archiveData, w, ImageLoader.archiveLength - w);
					w += h;
					if (h == -1 || w >= ImageLoader.archiveLength)
						break;
				}
				is.close();
				System.gc();
		}
		catch (Exception e) {
		}

		// Load levels archive:
		f = GFX + "LEV.PAK";
		GameUtils.dataLength = 0;
		try {
			InputStream is = GameUtils.resourceClass.getResourceAsStream(f);
			while (is.read() != -1)
				GameUtils.dataLength ++;
			is.close();
			Systemgc();
			
			int w = 0;
			int h = 0;
			
				GameUtils.data = new byte[GameUtils.dataLength];
				is = GameUtils.resourceClass.getResourceAsStream(f);
				while (true) {
					h = is.read(GameUtils.data, w, GameUtils.dataLength - w);
					w += h;
					if (h == -1 || w >= GameUtils.dataLength)
						break;
				}
				is.close();
				Systemgc();
		}
		catch (Exception e) {
		}

		DominoGame gc = new DominoGame(this, GFX, RES);
		display.setCurrent(gc);
  	}

	public void pauseApp() {
	}

	// Game clean up code:
	public void destroyApp(boolean unconditional) {
		// Cleared so that a later startApp would run the full initialisation again.
		started = false;
		display.setCurrent(null);
		display = null;
		me = null;
		notifyDestroyed();
	}

	// Force Garbage Collector to do its job - not garantee though... :(
	public static void Systemgc() {
		System.gc();
		try {
			// The short sleep gives the collector a chance to run before the next large
			// allocation. An interruption is ignored.
			Thread.sleep(25);
		} catch (Exception e) {}
	}

}
