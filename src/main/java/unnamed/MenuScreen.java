/*
 * Holds the state of the menu screens (images, current item list, cursor, timers) and hands
 * control to DominoGame when a game begins. The public constructor runs openPage for the main menu
 * before the game reference is assigned. openPage picks the item list by page and moves the cursor
 * to Continue when the record store holds a save. startGame frees the menu images, picks the level
 * from that save, from level 1 or from the demo, then sets the game's static state so that play
 * starts.
 */
package unnamed;

import IxbeTro.JAmain;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

	//for loading screen
	public boolean closed = false;

	public static TextBox textBox = null;
	
	//for all menu screens:
	public static int screenWidth, screenHeight;
	/**
	 * Small proportional font shared by every menu instance.
	 */
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public String[] items;
	/**
	 * Index 1 is the entry openPage preselects when a saved record exists.
	 */
	private static final String[] mainMenuItems = new String[] {
		"Start","Continue","Options","Quit","Credits","Help"
	};

	private static final String[] gameMenuItems = new String[] {
		"Resume","Undo Move","Restart","Options","Quit"
	};

	/**
	 * Index 1 is rewritten by openPage each time the options page opens.
	 */
	public static final String[] optionLabels = new String[] {
		"Back","Sound ON","Backgr. ON","Camera ON"
	};
	
	/**
	 * One string holding the whole text, with '|' between segments and empty segments between
	 * consecutive bars.
	 */
	public static final String[] storyText = new String[] {
		"--THE STORY--|Domino toppling mania is sweeping the world and Gus the young dragon has signed up for the World Domino Quake Championship. You must help him find the right solution to each puzzle, which means toppling all of the bricks and ensuring the green brick is the last to fall.|Along the way you will discover many useful objects - springs, cannons, dynamite and springboards. Use them wisely! The puzzles are set in exotic locations around the world, from Rapa Nui Island to India, visiting the ancient Aztecs ruins and the golden sands of the Sphinx on the way.||--INSTRUCTIONS--|DPad or 4,6,8,2:|    Move Left, Right, Up or Down|1:|    Push start Brick|3:|    Use a Time Bonus Key|5 or FIRE:|    Pick up or release a brick or object|7:|    Undo last move|9:|    Dynamic Camera ON-OFF|Left Soft Key or Star:|    In-game Help|Right Soft Key or Hash:|    Enter option menu||Have Fun !!!|"
	};

	public static final String[] creditsText = new String[] {
		"DominoQUAKE - CREDITS||Executive Producer|    Paul Brenner||Game Design|    Mark Tiller|    Paul Brenner||Programming|    Mark Tiller||Graphics|    Sam Holt|    Nora Feld||Sound Design|    Mark Tiller|    Paul Brenner|||Copyright 2006 Example Games||"
	};

	public int selected = 0;
	public Image titleImage = null;
	public Image headerImage = null;
	public Image blinkImage = null;
	public Image arrowsImage = null;
	public int page;
	public static String resourcePath = "";
	public static String dataPath = "";
	public int previousPage;
	private static Random random = null;
	public SoundManager sound;

	/**
	 * Opens page 0 with no previous page, then records the splash start time after the images have
	 * loaded.
	 */
	private MenuScreen(String path, String file, String top, String bottom, int animFrames, int cursorPos) {
		openPage(path, file, top, bottom, 0, -1);
		splashStart = System.currentTimeMillis();
	}

	/**
	 * The screen loads its images before game is assigned, so openPage must not touch game.
	 */
	public MenuScreen(DominoGame game, String path, String file, String top, String bottom) {
		this(path, file, top, bottom, 0, -1);
		this.game = game;
	}

	/**
	 * page 0 is the main menu, 1 the in-game menu and 2 the options. Any other value keeps the
	 * previous items. The arrow and smoke images load only once and are kept until startGame
	 * drops them.
	 */
	public void openPage(String path, String file, String top, String bottom, int page, int previousPage) {
		this.page = page;
		this.previousPage = previousPage;
		resourcePath = path;
		dataPath = file;
		// A title or header image is replaced only when a name is passed; otherwise the earlier
		// image stays.
		if (top != "" && top != null)
			titleImage = ImageLoader.getImage(path + top, JAmain.cacheit);
		if (bottom != "" && bottom != null)
			headerImage = ImageLoader.getImage(path + bottom, JAmain.cacheit);
		if(arrowsImage == null) {
			arrowsImage = ImageLoader.getImage(path + "arrows.png", JAmain.cacheit);
		}
		if (blinkImage == null) {
			blinkImage = ImageLoader.getImage(path + "smoke.png", JAmain.cacheit);
			// The smoke sheet holds three frames side by side, so a 60-pixel-wide image gives
			// 20-pixel frames.
			blinkFrameWidth = blinkImage.getWidth() / 3;
			blinkFrame = 0;
		}
		
		switch (page) {
			case 0:
				items = mainMenuItems;
				break;
			case 1:
				items = gameMenuItems;
				break;
			case 2:
				items = optionLabels;
				// optionLabels is a shared static array, so this label change shows in every
				// options list. The label reads OFF when there is no sound manager or when music
				// or sound is switched off.
				if (sound == null || !SoundManager.musicOn || !SoundManager.soundOn)
					optionLabels[1] = "Sound OFF";
				else
					optionLabels[1] = "Sound ON";
				break;
		}

		// On the main menu, a record in store JADNMQ puts the cursor on Continue (index 1). Every
		// other case starts at the first item. The store is closed right after the read.
		GameUtils.openStore("JADNMQ");
		if (GameUtils.readRecord() != null && page == 0) {
			selected = 1;
		} else {
			selected = 0;
		}
		GameUtils.closeStore();

		// Created and seeded from the clock once, then shared by all screens.
		if (random == null) {
			random = new Random();
			random.setSeed(System.currentTimeMillis());
		}

		closed = false;
		JAmain.Systemgc();
		// Restarts idle timing from the moment the page opens.
		lastInputMs = System.currentTimeMillis();
		GameUtils.selectFont(0);
	}

	// vertical gradient in 33 stripes over the whole screen
	public void drawGradient(Graphics g, int w, int h, int d) {
		int rn = (0 << fixedShift) / 32;
		int gn = (144 << fixedShift) / 32;
		int bn = (1 << fixedShift) / 32;
		int hn = (screenWidth << fixedShift) / 32;
		g.setClip(0, 0, screenWidth, screenHeight);
		int yn = 0;
		for (int i = 32; i >= 0; i--) {
			int r = 0 + ((i * rn) >> fixedShift);
			int gg = 77 + ((i * gn) >> fixedShift);
			int b = 220 + ((i * bn) >> fixedShift);
			int c = (r << 16) | (gg << 8) | b;
			g.setColor(c);
			g.fillRect(0, yn, screenWidth, hn >> fixedShift);
			yn += hn >> fixedShift;
		}
		if (yn < screenHeight)
			g.fillRect(0, yn, screenWidth, (screenHeight - yn));
	}

	/**
	 * Eight fraction bits for the gradient arithmetic.
	 */
	private int fixedShift = 8;
	public long splashStart = -1;
	public long lastInputMs = 0;
	public long blinkDelay = 0;

	public static final int[][] blinkPositions = new int[][] { {92, 73}, {103, 71}};
	public static int blinkFrameWidth;
	/**
	 * Reset to the first frame whenever the smoke image is loaded.
	 */
	public static int blinkFrame = 0;

	public int scrollOffset = 0;
	public long arrowBlinkMs = 0;
	public boolean askSound = true;
	public int scrollDir = 0;

	public Image splashImage = null;

	public DominoGame game = null;

	public static boolean muteRequested = false;

	public final void startGame(boolean loadGame) {

		closed = true;
		// Dropping the menu images lets them be collected before the level loads.
		titleImage = headerImage = null;
		blinkImage = arrowsImage = null;

		DominoGame.demoStep = 0;
		game.levelLoaded = false;

		if (loadGame) {
			GameUtils.openStore("JADNMQ");

			String p;
			int idx;
			// A save holds the level number before its first ';', so "7;..." gives level 7.
			// Without a record or a ';', the level keeps its current value.
			if ((p = GameUtils.readRecord()) != null && (idx = p.indexOf(";")) != -1) {
				DominoGame.level = Integer.parseInt(p.substring(0, idx));
			}
			GameUtils.closeStore();
		}
		else
			DominoGame.level = 1;
		// Demo mode overrides whichever level was chosen above.
		if (DominoGame.demoMode)
			DominoGame.level = game.demoLevel;

		DominoGame.showLevelTitle = false;
		DominoGame.showingMenu = false;

		game.inMap = false;

		DominoGame.showLevelTitle = false;
		DominoGame.lastTickMs = 0;
		// A game at level 1 places the map position on the first map target.
		if (DominoGame.level == 1) { //first start game, move to correct location
			game.mapX = game.mapTargets[0][0];
			game.mapY = game.mapTargets[0][1];
		}
		JAmain.Systemgc();
		// The level is stored one below the chosen one, so 1 becomes 0, before stateCode is set to
		// 1.
		DominoGame.level--;
		DominoGame.stateCode = 1;
	}
}
