package unnamed;

import IxbeTro.JAmain;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen state: the item list for the current menu type, the header and footer images, the
 * smoke and arrow images, and the timing fields.
 */
public final class MenuScreen {

	//for loading screen
	public boolean loading = false;

	public static GameEngine gameEngine = null;
	
	//for all menu screens:
	public static int screenWidth, screenHeight;
	public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public String[] menuItems;
	private static final String[] mainMenuItems = new String[] {
		"Start","Continue","Options","Quit","Credits","Help"
	};

	private static final String[] gameMenuItems = new String[] {
		"Resume","Undo Move","Restart","Options","Quit"
	};

	public static final String[] optionItems = new String[] {
		"Back","Sound ON","Backgr. ON","Camera ON"
	};
	
	public static final String[] storyText = new String[] {
		"--THE STORY--|Domino toppling mania is sweeping the world and Gus the young dragon has signed up for the World Domino Quake Championship. You must help him find the right solution to each puzzle, which means toppling all of the bricks and ensuring the green brick is the last to fall.|Along the way you will discover many useful objects - springs, cannons, dynamite and springboards. Use them wisely! The puzzles are set in exotic locations around the world, from Rapa Nui Island to India, visiting the ancient Aztecs ruins and the golden sands of the Sphinx on the way.||--INSTRUCTIONS--|DPad or 4,6,8,2:|    Move Left, Right, Up or Down|1:|    Push start Brick|3:|    Use a Time Bonus Key|5 or FIRE:|    Pick up or release a brick or object|7:|    Undo last move|9:|    Dynamic Camera ON-OFF|Left Soft Key or Star:|    In-game Help|Right Soft Key or Hash:|    Enter option menu||Have Fun !!!|"
	};

	public static final String[] creditsText = new String[] {
		"DominoQUAKE - CREDITS||Executive Producer|    Paul Brenner||Game Design|    Mark Tiller|    Paul Brenner||Programming|    Mark Tiller||Graphics|    Sam Holt|    Nora Feld||Sound Design|    Mark Tiller|    Paul Brenner|||Copyright 2006 Example Games||"
	};

	public int hasSavedGame = 0;
	public Image topImage = null;
	public Image bottomImage = null;
	public Image smokeImage = null;
	public Image arrowsImage = null;
	public int menuType;
	public static String resourcePath = "";
	public static String dataPath = "";
	public int levelIndex;
	private static Random random = null;
	public SoundManager soundManager;

	private MenuScreen(String path, String file, String top, String bottom, int animFrames, int cursorPos) {
		load(path, file, top, bottom, 0, -1);
		startTime = System.currentTimeMillis();
	}

	/**
	 * The screen loads its images before canvas is assigned, so load must not touch canvas.
	 */
	public MenuScreen(DominoGame canvas, String path, String file, String top, String bottom) {
		this(path, file, top, null, 0, -1);
		this.canvas = canvas;
	}

	/**
	 * menuType 0 is the main menu, 1 the in-game menu and 2 the options. Any other value keeps the
	 * previous menuItems. The arrow and smoke images load only once and are kept until startLevel
	 * drops them.
	 */
	public void load(String path, String file, String top, String bottom, int menuType, int levelIndex) {
		this.menuType = menuType;
		this.levelIndex = levelIndex;
		resourcePath = path;
		dataPath = file;
		if (top != "" && top != null)
			topImage = ImageLoader.load(path + top, JAmain.cacheit);
		if (bottom != "" && bottom != null)
			bottomImage = ImageLoader.load(path + bottom, JAmain.cacheit);
		if(arrowsImage == null) {
			arrowsImage = ImageLoader.load(path + "arrows.png", JAmain.cacheit);
		}
		if (smokeImage == null) {
			smokeImage = ImageLoader.load(path + "smoke.png", JAmain.cacheit);
			// The smoke strip holds three frames side by side. For example, a 60 px wide image
			// gives 20 px frames.
			smokeFrameWidth = smokeImage.getWidth() / 3;
			smokeFrame = 0;
		}
		
		switch (menuType) {
			case 0:
				menuItems = mainMenuItems;
				break;
			case 1:
				menuItems = gameMenuItems;
				break;
			case 2:
				menuItems = optionItems;
				// optionItems is a shared static array, so this label change shows in every
				// options list. The label reads OFF when there is no sound manager or when music
				// or sound is switched off.
				if (soundManager == null || !SoundManager.musicOn || !SoundManager.soundOn)
					optionItems[1] = "Sound OFF";
				else
					optionItems[1] = "Sound ON";
				break;
		}

		DataStore.openStore("JADNMQ");
		String p;
		// Only the presence of a record is checked, and only the main menu offers Continue.
		if ((p = DataStore.readRecord()) != null && menuType == 0) {
			hasSavedGame = 1;
		} else {
			hasSavedGame = 0;
		}
		DataStore.closeStore();

		// A single generator is created and seeded once, then shared by all menu screens.
		if (random == null) {
			random = new Random();
			random.setSeed(System.currentTimeMillis());
		}

		loading = false;
		JAmain.Systemgc();
		sceneTime = System.currentTimeMillis();
		DataStore.selectRecord(0);
	}

	// vertical gradient in 33 stripes over the whole screen
	public void drawBackground(Graphics g, int w, int h, int d) {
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

	private int fixedShift = 8;
	public long startTime = -1;
	public long sceneTime = 0;
	public long elapsedTime = 0;

	public static final int[][] spawnPoints = new int[][] { {92, 73}, {103, 71}};
	public static int smokeFrameWidth;
	public static int smokeFrame = 0;

	public int cursor = 0;
	public long pressTime = 0;
	public boolean active = true;
	public int selectedItem = 0;

	public Image extraImage = null;

	public DominoGame canvas = null;

	public static boolean paused = false;

	/**
	 * The menu images are dropped first so their memory can be freed before the level loads.
	 */
	public final void startLevel(boolean loadGame) {

		loading = true;
		topImage = bottomImage = null;
		smokeImage = arrowsImage = null;

		DominoGame.demoStep = 0;
		canvas.levelRunning = false;

		if (loadGame) {
			DataStore.openStore("JADNMQ");

			String p;
			int idx;
			// The save record begins with the level number before the first ';'. With no record,
			// or no ';', level keeps its previous value. A non-numeric prefix throws
			// NumberFormatException out of this method.
			if ((p = DataStore.readRecord()) != null && (idx = p.indexOf(";")) != -1) {
				DominoGame.level = Integer.parseInt(p.substring(0, idx));
			}
			DataStore.closeStore();
		}
		else
			DominoGame.level = 1;
		if (DominoGame.demoMode)
			DominoGame.level = canvas.speed;

		DominoGame.showLevelTitle = false;
		DominoGame.showingMenu = false;

		canvas.inMap = false;

		DominoGame.showLevelTitle = false;
		DominoGame.levelTicks = 0;
		if (DominoGame.level == 1) { //first start game, move to correct location
			canvas.mapX = canvas.mapTargets[0][0];
			canvas.mapY = canvas.mapTargets[0][1];
		}
		JAmain.Systemgc();
		// Level is left one below the chosen number when stateCode becomes 1. For example, a save
		// of "5;..." leaves level at 4.
		DominoGame.level--;
		DominoGame.stateCode = 1;
	}
}
