/*
 * Chooses an audio format the device supports (AMR first, then WAV, then MMF). It preloads sound
 * bytes from an archive into a shared cache and plays each effect or music track through a new
 * MMAPI Player. One player exists at a time, so starting a sound stops whatever was playing, music
 * included. When run executes on a thread, it polls every 50 ms for the music flag and for a sound
 * that was queued before the manager became ready.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable {

	private Thread soundThread;
	private boolean ready = false;
	public long lastPlayTime = -1;
	private DominoGame canvas = null;

	/**
	 * Tracks whether the run loop has already started the music.
	 */
	private static boolean musicStarted = false;
	public static boolean musicEnabled = false;
	public static boolean musicOn = false;
	public static boolean soundOn = false;

	private static boolean amrSupported = false;
	private static boolean mmfSupported = false;
	private static boolean wavSupported = false;

	public Player player = null;

	private static String basePath = "";
	/**
	 * Entries 0 to 8 are effects in the device format. The last four are music tracks read as
	 * MIDI: with 13 names, musicIndex 0 maps to index 9.
	 */
	private static final String[] soundNames = new String[] {
			"menu", "spring", "tntA", "catapult", "cannon", "wrong", "good", "fire", "tntB", "moai", "azteco", "egizio", "indiano"
		};

	/**
	 * Static and aligned with soundNames. A null entry makes createPlayer read the resource file
	 * directly.
	 */
	private static Vector soundCache = new Vector();

	private String fileExtension = "amr";
	private String mimeSubtype = "amr";

	//sound parameters:
	private boolean pendingPlay = false;
	private int pendingSound = -1;
	public int musicIndex = 0;

	public SoundManager(String fn, DominoGame c) {
		canvas = c;
		basePath = fn;
		soundOn = true;
		musicOn = true;

		// A null protocol asks for the content types of all protocols.
		String[] audiotypes = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < audiotypes.length; i++) {
			if (audiotypes[i].compareTo("audio/amr") == 0)
				amrSupported = true;
			if (audiotypes[i].compareTo("audio/mmf") == 0)
				mmfSupported = true;
			if (audiotypes[i].compareTo("audio/x-wav") == 0 || audiotypes[i].compareTo("audio/wav") == 0)
				wavSupported = true;
		}
		if (!amrSupported) {
			if (wavSupported) {
				fileExtension = "wav";
				mimeSubtype = "x-wav";
			}
			else if (mmfSupported) {
				fileExtension = "mmf";
				mimeSubtype = "mmf";
			}
		}
		// ready is still set, but soundOn is false, so playSound returns at once.
		if (!amrSupported && !wavSupported && !mmfSupported) { //no supported audio format.
			musicOn = false;
			soundOn = false;
			musicEnabled = false;
			musicStarted = false;
			ready = true;
			return; //Prevent sound thread from starting.
		}

		preloadSounds();

		musicEnabled = false;
		musicStarted = false;
		ready = true;

		if (soundThread == null && !ready) {
			soundThread = new Thread(this);
			soundThread.start();
		}
	}

	public final void playSound(int index) {

		if (!soundOn) {

			return;
		}

		// Kept so that run can play it if the manager is not yet ready.
		pendingSound = index;

		if (ready) {
			stopPlayer();
			createPlayer(pendingSound);

			try {
				player.start();
			}
			catch (Throwable e) {
				stopPlayer();
			}

		}
		else
			pendingPlay = true;

	}

	/**
	 * Errors while stopping are ignored, and player is null afterwards in every case.
	 */
	private void stopPlayer() {
		try {
			if (player != null) {

				player.stop();
				player.deallocate();
				player.close();
			}
		}
		catch (Throwable e) {
		}
		player = null;
	}

	public final void setMusicEnabled(boolean enabled) {

		// Clears any queued sound so that it does not replace the music.
		pendingSound = -1; //drop any sound scheduled for playing
		musicEnabled = enabled;

		if (ready) {
			if (enabled) {

				startMusic();
			}
			else {

				stopPlayer();
			}

		}

	}

	private void startMusic() {

		if (musicOn) {
			if (player != null) {

				stopPlayer();
			}

			if (player == null) {
				// The extension and MIME type switch to MIDI only while the player is made, then
				// go back for the effects. A musicIndex outside 0 to 3 makes no player.
				String ext = fileExtension;
				String mime = mimeSubtype;
				fileExtension = "mid";
				mimeSubtype = "midi";
				if (musicIndex == 0)
					createPlayer(soundNames.length - 4);
				else if (musicIndex == 1)
					createPlayer(soundNames.length - 3);
				else if (musicIndex == 2)
					createPlayer(soundNames.length - 2);
				else if (musicIndex == 3)
					createPlayer(soundNames.length - 1);
				fileExtension = ext;
				mimeSubtype = mime;
			}

			try {
				player.start();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Only the flags change; a running player keeps playing.
	 */
	public static void setSoundFlags(boolean music, boolean sound) {
		musicOn = music;
		soundOn = sound;
	}

	private void preloadSounds() {
		//caches the sound data from the sound archive, updating the load progress
		DominoGame.loadProgress = 0;
		canvas.flushGraphics();

		try {
			//without the sound archive the sounds are played from the resources.
			if (!GameUtils.loadResource(basePath + "SND.PAK"))
				return;
		}
		catch (Throwable t) {
			return;
		}

		if (soundCache.size() < soundNames.length) {
			// Pads the vector with null entries so that setElementAt can use every index.
			soundCache.setSize(soundNames.length);
		}

		int i = 0;
		int ld = 100 / soundCache.size();
		// Only effects that are not yet cached are read, so a second manager reuses the bytes.
		for (i = 0; i < soundNames.length - 4; i++) {
			if (soundCache.elementAt(i) == null) {

				soundCache.setElementAt(GameUtils.getResource(basePath + soundNames[i] + "." + fileExtension), i);
			}

			DominoGame.loadProgress += ld;
			canvas.flushGraphics();
		}

		// i is now 9, the first music entry, and the four tracks are read with the MIDI extension.
		String ext = fileExtension;
		String mime = mimeSubtype;
		fileExtension = "mid";
		mimeSubtype = "midi";
		byte[] data = GameUtils.getResource(basePath + soundNames[i] + "." + fileExtension);
		soundCache.setElementAt(data, i);
		data = GameUtils.getResource(basePath + soundNames[i + 1] + "." + fileExtension);
		soundCache.setElementAt(data, i + 1);
		data = GameUtils.getResource(basePath + soundNames[i + 2] + "." + fileExtension);
		soundCache.setElementAt(data, i + 2);
		data = GameUtils.getResource(basePath + soundNames[i + 3] + "." + fileExtension);
		soundCache.setElementAt(data, i + 3);
		fileExtension = ext;
		mimeSubtype = mime;
		DominoGame.loadProgress = 100;
		canvas.flushGraphics();
		// Releases the archive buffer once its entries have been copied out.
		GameUtils.resourceData = null;
		System.gc();

	}

	/**
	 * Uses the cached bytes when present, otherwise the resource file, then realizes a player that
	 * plays once. On any failure it closes the player, leaves it null and returns false.
	 */
	private boolean createPlayer(int index) {
		{
			InputStream st = null;
			try {

				if (soundCache.size() > 0 && soundCache.elementAt(index) != null) {
					st = new ByteArrayInputStream((byte[]) soundCache.elementAt(index));
				}

				if (st == null) {
					st = getClass().getResourceAsStream(basePath + soundNames[index] + "." + fileExtension);
				}

				player = Manager.createPlayer(st, "audio/" + mimeSubtype);
				player.setLoopCount(1);
			}
			catch (Throwable e) {
				if (player != null) {
					try {
						player.deallocate();
						player.close();
					}
					catch (Throwable tt) {

					}
				}
				player = null;
				return false;
			}

			try {
				{

					player.realize();
					return true;
				}
			}
			catch (Throwable e) {
				if (player != null) {
					try {
						player.deallocate();
						player.close();
					}
					catch (Throwable tt) {

					}
				}
				player = null;
				return false;
			}
		}
	}

	public final void run() {
		while (true) {

			long st = System.currentTimeMillis();

			if (musicEnabled) {
				if (!musicStarted) {
					startMusic();
					musicStarted = true;
				}

			}
			else if (musicStarted) {
				stopPlayer();
				musicStarted = false;
			}

			if (pendingPlay) {
				pendingPlay = false;
				stopPlayer();

				// a new player is created for every scheduled sound
				createPlayer(pendingSound);
				try {
					player.start();
				}
				catch (Throwable e) {
					if (player != null) {
						try {
							player.deallocate();
							player.close();
						}
						catch (Throwable tt) {

						}
					}
					player = null;
				}
			}

			// Yields until 50 ms have passed since this pass began.
			while (st + 50 > System.currentTimeMillis())
				Thread.yield();

		}

	}

}
