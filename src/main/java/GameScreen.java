import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable,
		BluetoothListener

{
	public static Mid midlet;

	public static boolean paused = false;

	public static int state;

	public static boolean redrawPending = false;

	// ключи, нажатые в данный момент
	public static int heldKeys = 0;

	// ключ, отпущенный последним
	public static int pressedKeys = 0;

	private static long keyDownTime = 0;

	public static long longPressMillis = 200L;

	public Thread gameThread;

	public static final char[] punctuationChars = { '.', ',', ':', ';', '/',
			'\\', '(', ')', '[', ']', '<', '>', '-', '+', '=', '*', '_', '%',
			'?', '#', '$', '?', '?', '!', '?', '@', '~' };

	public static final int[] menuLayout = { 27, 76, 124, 0,
			punctuationChars.length - 6, 134 };

	public static AnimatedSprite font;

	public AnimatedSprite firstButton = null;

	public AnimatedSprite focusedItem = null;

	public AnimatedSprite listPanel = null;

	public Image iconImage = null;

	public AnimatedSprite marker = null;

	public Image backgroundImage = null;

	public Image previewImage = null;

	public Image overlayImage = null;

	public Image titleImage = null;

	public Image footerImage = null;

	public Image frameImage = null;

	public Image shadowImage = null;

	public Image dividerImage = null;

	public Image highlightImage = null;

	public Image logoImage = null;

	public char[][] labels;

	public Image frame = null;

	public Image bgImage = null;

	public Image buttonImage = null;

	public Image bannerImage = null;

	// application images
	public Image[] icons = null;

	public Image[] stageIcons = null;

	public Image[] hintIcons = null;

	public Image[] digitImages = null;

	public Image[] faceImages = null;

	public AnimatedSprite[] listRenderers = new AnimatedSprite[11];

	public AnimatedSprite[] buttons = new AnimatedSprite[6];

	public AnimatedSprite[] buttons2 = new AnimatedSprite[6];

	public AnimatedSprite listView = new AnimatedSprite();

	public AnimatedSprite cursorSprite = new AnimatedSprite();

	public Image[] buttonImages = new Image[6];

	public Image[] arrowImages = new Image[2];

	public Image[] barImages = new Image[3];

	public AnimatedSprite[] panels = new AnimatedSprite[3];

	public static int noSelection = -1;

	public Profile cursor;

	public static Vector profiles = new Vector();

	public static Vector profileNames = new Vector();

	public static BluetoothServer connectionInfo;

	// intro outline segments: x1, y1, x2, y2, segment type
	public int[][] outlineSegments = { { 0, 33, 10, 33, 0 },
			{ 10, 33, 10, 10, -1 }, { 10, 10, 23, 10, 0 },
			{ 23, 10, 23, 33, 1 }, { 23, 33, 36, 33, 0 },
			{ 36, 33, 36, 19, -1 }, { 36, 19, 47, 19, 0 },
			{ 47, 19, 47, 0, -1 }, { 47, 0, 57, 0, 0 },
			{ 57, 0, 57, 31, 1 }, { 57, 31, 71, 31, 0 },
			{ 71, 31, 71, 6, -1 }, { 71, 6, 84, 6, 0 },
			{ 84, 6, 84, 30, 1 }, { 84, 30, 88, 30, 0 },
			{ 89, 31, 99, 31, 0 }, { 99, 31, 99, 22, -1 },
			{ 100, 21, 100, 18, -1 }, { 101, 17, 101, 11, -1 },
			{ 101, 11, 110, 11, 0 }, { 110, 11, 110, 31, 1 },
			{ 110, 31, 134, 31, 0 }, { 134, 31, 134, 20, -1 },
			{ 133, 19, 133, 7, -1 }, { 134, 6, 148, 6, 0 },
			{ 148, 6, 148, 18, 1 }, { 149, 19, 149, 32, 1 },
			{ 149, 32, 161, 32, 0 }, { 161, 32, 161, 26, -1 },
			{ 162, 25, 162, 13, -1 }, { 163, 12, 175, 12, 0 } };

	public boolean showingLogo = true;

	public int foregroundColor = 0x62C9FF;

	public int highlightColor = 0xC1EBFF;

	public int frameCount = 0;

	public int outlineIndex = 0;

	public int scrollOffset = 0;

	public static int introStage = 0;

	public static final int[] indexMap = { 0x18, 0x5B, 0x27, 0x34, 0x5D, 0x57 };

	public int[] pageData;

	public int loadingPhase = 0;

	public char[][] labels2 = new char[4][];

	public String recordName = "recPASSWD";

	public byte[] savedBytes = null;

	public boolean repaintPending = false;

	public int slideCount = 0;

	public boolean active = false;

	public int highlight = 0;

	public Profile profileData;
	public int maxRows = 10;
	public int[] widthTable;
	public char[][] labelsB;
	public static Vector menuItems = new Vector();
	public static Vector recentItems = new Vector();
	public Image helpImage;
	public Graphics drawingItem;
	public boolean needsMirror = false;
	public int[] gaugeDataA;
	public int[] gaugeDataB;
	public char[][] font0;
	public char[][] font1;
	public char[][] font2;
	public int[] displayOn;
	public int viewTop;
	public int viewBottom;
	public int viewIndex;
	public boolean firstPaint = true;
	public boolean scrolling = false;
	public int scrollX = 0;
	public int scrollY = 0;
	public int scrollStep = 0;
	public Vector entries = new Vector();
	public Vector entryNames = new Vector();
	public Vector entryValues = new Vector();
	public Vector pendingEntries = new Vector();
	public boolean timerRunning = false;
	public long timerStart = 0L;
	public int[] columnX;
	public int[] columnWidths;
	public long lastUpdateTime = 0L;
	public long lastInputTime = 0L;
	public int selectedEntry = -1;
	public boolean selectionChanged = false;
	public int pendingIndex = -1;
	public int previousIndex = -1;
	public static int activeTab;
	public int[][] tabOffsets = new int[2][];
	public Vector[] tabItems = new Vector[2];
	public Vector[] tabLabels = new Vector[2];
	public int[][] tabValues = new int[2][];
	public int pageCount = 1;
	public char[][] pageTitles;
	public int pageIndex = 0;
	public int pageScroll = 0;
	public boolean pageLoaded = false;
	public boolean showHeader = true;
	public boolean showFooter = true;
	public boolean showScroll = true;
	public boolean showCursor = true;
	public Image[] tabIcons;
	public AnimatedSprite tabSprite;
	public int tabX = 0;
	public int tabY = 0;
	public Vector searchResults = new Vector();
	public Vector searchNames = new Vector();
	public Vector searchIds = new Vector();
	public Vector searchExtras = new Vector();
	public char[] inputBuffer;
	private long inputTime;
	public int[] inputMap = null;
	public int[] dialogOrigin = { 90, 73 };
	public int[] dialogMargin = { 10, 36 };
	public String searchRecordName = "searchProfileRec";
	public Profile searchProfile = new Profile(false);
	public char[][] searchLabels;
	public char[][] searchValues;
	public int editRow = 0;
	public int editColumn = 0;
	public int editValue = 0;
	public int editMin = 0;
	public int editMax = 0;
	public int editStep = 0;
	public int editCursor = 0;
	public int editLength = 0;
	public int editLimit = 29;
	public boolean editing = false;
	public boolean editChanged = false;
	public boolean saving = false;
	public boolean loading = false;
	public boolean confirming = false;
	public boolean cancelled = false;
	public boolean completed = false;
	public boolean connected = false;
	public boolean sending = false;
	public boolean receiving = false;
	public int[] valueIds;
	public int[] valueMins;
	public int[] valueMaxes;
	public int[] valueSteps;
	public int[] valueDefaults;
	public int[][] itemValues = new int[25][];
	public char[][] itemNames = new char[25][];
	public int[] itemOrder;
	public int[] itemFilter = null;
	public int[] itemMarks = null;
	public char[][] optionNames;
	public char[][] optionUnits;
	public char[][] optionHints;
	public int[] optionValues;
	public char[][] modeNames;
	public int[] modeValues;
	public char[][] levelNames;
	public int[] levelValues;
	public char[][] typeNames;
	public int[] typeValues;
	public char[][] sizeNames;
	public int[] sizeValues;
	public char[][] colorNames;
	public int[] colorValues;
	public char[][] soundNames;
	public int[] soundValues;
	public char[][] statusNames;
	public char[] statusText;
	public int[] statusValues;
	public int messageIndex = 0;
	public boolean messageShown = false;
	public int messageTimer = 0;
	public int messageDelay = 10;
	public int messageY = 0;
	public boolean alertShown = false;
	public boolean alertAccepted = false;
	public int animStep = 0;
	public int animX = 0;
	public int animY = 0;
	public int animDx = 0;
	public int animDy = 0;
	public int animFrame = 0;
	public int animDelay = 0;
	public Profile ownProfile = new Profile(true);
	public boolean profileLoaded = false;
	public int profileIndex;
	public boolean profileChanged = false;
	public boolean firstRun = true;
	public boolean menuOpen = false;
	public boolean menuLocked = false;
	public Image screenBuffer;
	public Graphics screenGraphics;
	public int menuIndex = 0;
	public boolean menuChanged = false;
	public boolean showTitle = true;
	public boolean showStatus = true;
	public boolean showIcons = true;
	public boolean showHints = true;
	public boolean busy = false;
	public boolean blocked = false;
	public boolean pending = false;
	public boolean done = false;
	public int[] layoutMetrics;
	public Vector incomingItems;
	public Vector outgoingItems;
	public Vector historyItems;
	public Vector queuedItems;
	public char[][] slotNames = new char[8][1];
	public int[] slotValues;
	public static boolean exitRequested = false;
	public Vector eventQueue = new Vector();
	public int[] highlightRange = null;
	public int markerPos = -100;
	public int markerIndex = -1;
	public int markerStep = 0;
	public int markerLimit;

	public final int stateOne = 0x01;
	public final int stateTwo = 0x02;
	public final int stateThree = 0x03;
	public final int stateFour = 0x04;

	/**
	 * Only one key is tracked at a time: while keyDownTime is non-zero every further press is
	 * ignored until the held key is released. Left (0x4000) and right (0x2000) cancel each other
	 * in heldKeys, so both directions are never set together.
	 */
	public void keyPressed(int keyCode) {
		if (keyDownTime != 0) {
			return;
		}
		heldKeys |= keyToFlag(keyCode);
		keyDownTime = System.currentTimeMillis();
		if (keyToFlag(keyCode) == 0x4000) {
			heldKeys &= ~0x2000;
		}
		if (keyToFlag(keyCode) == 0x2000) {
			heldKeys &= ~0x4000;
		}
	}

	public void keyRepeated(int keyCode) {
	}

	/**
	 * On release the key's bit becomes pressedKeys and leaves heldKeys. A tap shorter than
	 * longPressMillis also clears every held bit, so a short press never shows up as held; for
	 * example with 200 ms, a 150 ms tap leaves heldKeys at 0. Resetting keyDownTime to 0 lets
	 * keyPressed accept the next key.
	 */
	public void keyReleased(int keyCode) {
		heldKeys &= ~keyToFlag(keyCode);
		pressedKeys = keyToFlag(keyCode);
		if (System.currentTimeMillis() - keyDownTime < longPressMillis) {
			heldKeys = 0;
		}
		keyDownTime = 0;
	}

	// maps a key code to its bit in heldKeys
	private int keyToFlag(int keyCode) {
		switch (keyCode) {
		case 48:
			return 0x1;
		case 49:
			return 0x2;
		case 50:
			return 0x4;
		case 51:
			return 0x8;
		case 52:
			return 0x10;
		case 53:
			return 0x20;
		case 54:
			return 0x40;
		case 55:
			return 0x80;
		case 56:
			return 0x100;
		case 57:
			return 0x200;
		case 42:
			return 0x400;
		case 35:
			return 0x800;
		case -1:
			return 0x1000;
		case -4:
			return 0x4000;
		case -3:
			return 0x2000;
		case -5:
			return 0x10000;
		case -7:
			return 0x20000;
		case -6:
			return 0x40000;
		case -2:
			return 0x8000;
		case -8:
			return 0x100000;
		}
		return 0;
	}

	/**
	 * Any exception thrown while drawing the current state is logged together with the state
	 * number, and the log screen is shown instead of letting the exception leave paint.
	 */
	public void paint(Graphics g) {
		try {
			renderState(g);
		} catch (Exception ex) {
			LogScreen.appendLog(ex.toString());
			LogScreen.appendLog("ON STATE:" + state);
			LogScreen.show(midlet, this);
		}
	}

	/**
	 * The key and pause statics are reset here because they are shared by every instance. state
	 * starts at -1 so that the first paint runs loadSplash. initGame runs before the game thread
	 * starts, so a failed start-up sets state to -2 and run() stops on its first check.
	 */
	public GameScreen(Mid parent) {
		super(false);
		this.setFullScreenMode(true);
		state = -1;
		heldKeys = 0;
		pressedKeys = 0;
		paused = false;
		redrawPending = false;
		midlet = parent;
		resumeDisplay();
		initGame();
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Calls setCurrent only when the screen is not paused. It then clears paused and redrawPending
	 * in either case.
	 */
	public void resumeDisplay() {
		if (!paused) {
			Display.getDisplay(midlet).setCurrent(this);
		}
		paused = false;
		redrawPending = false;
	}

	public void hideNotify() {
		paused = true;
	}

	public void showNotify() {
		paused = false;
		resumeDisplay();
	}

	public static void pauseGame() {
		paused = true;
	}

	/**
	 * Loops until state becomes -2 and then destroys the midlet. While hidden or paused it neither
	 * waits nor yields, so the loop spins. When shown, repaint is requested only when the current
	 * millisecond is divisible by 3, which throttles redraws to roughly a third of the passes.
	 * Each pass waits 5 ms.
	 */
	public void run() {
		while (state != -2) {
			if (!this.isShown()) {
				onHidden();
			}
			if (!paused && this.isShown()) {

				Thread.yield();
				if (System.currentTimeMillis() % 3 == 0) {
					repaint();
				}
				try {
					synchronized (this) {
						wait(5L);
					}
				} catch (Exception ex) {

				}
			}
		}
		midlet.destroyApp(true);
	}

	/**
	 * Sets the state without drawing anything. The next paint dispatches on the new value.
	 */
	public static final void setState(int s) {
		state = s;
	}

	/**
	 * A color of -1 skips the full-screen fill; any other value paints the 176x220 screen before
	 * the state changes.
	 */
	public static final void setStateWithFade(Graphics g, int s, int color) {
		if (color != -1) {
			MidpUtil.fillRectAtOrigin(g, color, 176, 220, true);
		}
		state = s;
	}

	/**
	 * Each cleanup step has its own try block, so a failure in stopping the players or the
	 * connection does not stop the images from being released. Sprites are reset before their
	 * references are dropped. The whole image block shares one try, so if an array such as icons
	 * is still null the rest of that block is skipped.
	 */
	public void releaseResources() {
		try {
			MidpUtil.closeAllPlayers();
		} catch (Exception ex) {

		}
		try {
			connectionInfo.stop();
		} catch (Exception ex) {

		}
		try {
			int i;
			for (i = 0; i < listRenderers.length; i++) {
				if (listRenderers[i] != null) {
					listRenderers[i].reset();
				}
				listRenderers[i] = null;
			}
			for (i = 0; i < buttons.length; i++) {
				if (buttons[i] != null) {
					buttons[i].reset();
				}
				buttons[i] = null;
			}
			for (i = 0; i < buttons2.length; i++) {
				if (buttons2[i] != null) {
					buttons2[i].reset();
				}
				buttons2[i] = null;
			}
			for (i = 0; i < buttonImages.length; i++) {
				buttonImages[i] = null;
			}
			for (i = 0; i < arrowImages.length; i++) {
				arrowImages[i] = null;
			}
			for (i = 0; i < barImages.length; i++) {
				barImages[i] = null;
			}
			for (i = 0; i < icons.length; i++) {
				icons[i] = null;
			}
			for (i = 0; i < hintIcons.length; i++) {
				hintIcons[i] = null;
			}
			for (i = 0; i < digitImages.length; i++) {
				digitImages[i] = null;
			}
			for (i = 0; i < faceImages.length; i++) {
				faceImages[i] = null;
			}
			for (i = 0; i < stageIcons.length; i++) {
				stageIcons[i] = null;
			}
			icons = null;
			hintIcons = null;
			digitImages = null;
			faceImages = null;
			stageIcons = null;
			frame = null;
			bgImage = null;
			buttonImage = null;
			bannerImage = null;
			iconImage = null;
			backgroundImage = null;
			previewImage = null;
			overlayImage = null;
			titleImage = null;
			footerImage = null;
			frameImage = null;
			shadowImage = null;
			dividerImage = null;
			highlightImage = null;
			logoImage = null;
			if (firstButton != null) {
				firstButton.reset();
			}
			firstButton = null;
			if (listPanel != null) {
				listPanel.reset();
			}
			listPanel = null;
			if (marker != null) {
				marker.reset();
			}
			marker = null;
			recordName = null;
			savedBytes = null;
			System.gc();
		} catch (Exception ex) {

		}
	}

	/**
	 * Only the listed states paint anything; any other value, including -2, draws nothing. States
	 * 5 and 7 share drawTransition.
	 */
	public final void renderState(Graphics g) {

		switch (state) {
		case -1:
			loadSplash();
			break;

		case 12:
			paintIntro(g);
			break;

		case 13:
			loadStage(g);
			break;

		case 1:
			paintMenu2(g);
			break;

		case 2:
			renderFrame(g);
			break;

		case 3:
			showRoot(g);
			break;

		case 7:
			drawTransition(g);
			break;

		case 8:
			renderFrame2(g);
			break;

		case 10:
			updateMenu(g);
			break;

		case 0:
			drawStartScreen(g);
			break;

		case 5:
			drawTransition(g);
			break;

		case 4:
			drawLoadScreen(g);
			break;

		case 9:
			paintDetails(g);
			break;
		}
	}

	/**
	 * Logging and Bluetooth settings are set before the server and scanner are created. Any
	 * exception sets state -2, which ends the game loop.
	 */
	public void initGame() {
		try {
			LogScreen.enabled = true;
			LogScreen.storeLog = true;
			LogScreen.maxLines = 4;
			LogScreen.locked = true;
			BluetoothServer.echoAck = true;
			connectionInfo = BluetoothServer.create(this, "my2thing",
					"66ca80886d1f11d88526000bdb544cb1", true);

			if (connectionInfo != null) {
				connectionInfo.start();
			}
			DataSender.expectResponse = true;
			BluetoothScanner.pending = false;
			BluetoothScanner.searchDevices = false;
			BluetoothScanner.includePaired = false;
			BluetoothScanner.initialize("66ca80886d1f11d88526000bdb544cb1");
		} catch (Exception ex) {
			setState(-2);
		}
	}

	/**
	 * Offsets and lengths index into the single resource buffer that loadResource fills, so each
	 * image must be built before the next load replaces resData. Moving to state 12 afterwards
	 * means loading happens only once.
	 */
	public void loadSplash() {
		MidpUtil.loadResource("/l", 11475);
		frame = MidpUtil.createImageFromBytes(MidpUtil.resData, 2688, 389);
		bgImage = MidpUtil.createImageFromBytes(MidpUtil.resData, 3077, 1105);
		buttonImage = MidpUtil.createImageFromBytes(MidpUtil.resData, 0, 1404);
		bannerImage = MidpUtil.createImageFromBytes(MidpUtil.resData, 1404,
				1284);

		icons = MidpUtil.createImages(MidpUtil.resData, ChunkTable.chunkA,
				ChunkTable.chunkB);
		stageIcons = MidpUtil.createImages(MidpUtil.resData, ChunkTable.chunkC,
				ChunkTable.chunkD);
		hintIcons = MidpUtil.createImages(MidpUtil.resData, ChunkTable.chunkE,
				ChunkTable.chunkF);
		digitImages = MidpUtil.createImages(MidpUtil.resData, ChunkTable.chunkG,
				ChunkTable.chunkH);
		faceImages = MidpUtil.createImages(MidpUtil.resData, ChunkTable.chunkI,
				ChunkTable.chunkJ);
		setState(12);

	}

	/**
	 * Each call is one frame of the intro. The logo shows for 5 frames (frameCount 1..5), and then
	 * frameCount restarts at 0. While frameCount is below the number of segments minus one,
	 * outlineIndex advances one segment per frame. It draws four segments ahead in
	 * foregroundColor, and the three latest plus the ones 6 later in highlightColor, all shifted
	 * down by 0x44 pixels.
	 */
	public void paintIntro(Graphics g) {
		int index;
		g.setColor(foregroundColor);
		frameCount++;
		if (showingLogo) {
			MidpUtil.fillRectAtOrigin(g, 0xFFFFFF, 176, 220, true);
			MidpUtil.drawImageAnchored(g, buttonImage, 88, 170, 17, true);
			if (frameCount > 0x4) {
				showingLogo = false;
				frameCount = 0;
			}
		} else if (frameCount < outlineSegments.length - 1) {
			if (outlineIndex >= 0x2) {
				g.setColor(highlightColor);
				for (index = outlineIndex - 0x2; index <= outlineIndex; index++) {
					g.drawLine(outlineSegments[index][0] + 0x0,
							0x44 + outlineSegments[index][1],
							outlineSegments[index][2] + 0x0,
							0x44 + outlineSegments[index][3]);
					// This guard keeps index + 6 below the array length. For example, with 31
					// segments outlineIndex stays under 25, so index + 6 reaches at most 30.
					if (outlineIndex < outlineSegments.length - 0x6) {
						g.drawLine(outlineSegments[index + 0x6][0] + 0x0,
								0x44 + outlineSegments[index + 0x6][1],
								outlineSegments[index + 0x6][2] + 0x0,
								0x44 + outlineSegments[index + 0x6][3]);
					}
				}
			}
			// outlineIndex + 3 stays inside the array only because drawing stops at half its
			// length. With 31 segments that is index 15, so the highest index read is 18.
			if (outlineIndex <= outlineSegments.length / 0x2) {
				g.setColor(foregroundColor);
				for (index = outlineIndex; index <= outlineIndex + 0x3; index++) {
					g.drawLine(
							outlineSegments[index][0] + 0x0,
							0x44 + outlineSegments[index][1],
							outlineSegments[index][2] + 0x0,
							0x44 + outlineSegments[index][3]);
				}
			}
			outlineIndex++;
			if (outlineIndex > outlineSegments.length - 1) {
				outlineIndex = outlineSegments.length - 1;
			}
			if (frameCount == 0x14) {
				MidpUtil.drawImageAnchored(g, icons[0x0], 0x0, 0x43, 0x0, true);
			}
			if (frameCount >= 0x1A) {
				MidpUtil.drawImageAnchored(g, icons[0x1], 0x0, 0x43, 0x0, true);
			}
		}

		// At fixed even frames from 0x28 to 0x46, the digit, face, stage and hint images are drawn
		// one at a time. Each one is drawn for a single frame only.
		switch (frameCount) {

		case 0x28:
			MidpUtil.drawImageAnchored(g, digitImages[0x0], 0x6b, 0x58, 0x0,
					true);
			break;

		case 0x2a:
			MidpUtil.drawImageAnchored(g, faceImages[0x0], 0x87, 0x5C, 0x0,
					true);
			break;

		case 0x2c:
			MidpUtil.drawImageAnchored(g, digitImages[0x1], 0x6b, 0x58, 0x0,
					true);
			break;

		case 0x2e:
			MidpUtil.drawImageAnchored(g, faceImages[0x1], 0x87, 0x5C, 0x0,
					true);
			break;

		case 0x30:
			MidpUtil.drawImageAnchored(g, digitImages[0x2], 0x6b, 0x58, 0x0,
					true);
			break;

		case 0x32:
			MidpUtil.drawImageAnchored(g, faceImages[0x2], 0x87, 0x5C, 0x0,
					true);
			break;

		case 0x34:
			MidpUtil.drawImageAnchored(g, stageIcons[0x0], 0x19, 0x67, 0x0,
					true);
			break;

		case 0x38:
			MidpUtil.drawImageAnchored(g, stageIcons[0x1], 0x19, 0x67, 0x0,
					true);
			break;

		case 0x3c:
			MidpUtil.drawImageAnchored(g, stageIcons[0x2], 0x19, 0x67, 0x0,
					true);
			break;

		case 0x3e:
			MidpUtil.drawImageAnchored(g, hintIcons[0x0], 0x57, 0x61, 0x0,
					true);
			break;

		case 0x42:
			MidpUtil.drawImageAnchored(g, hintIcons[0x1], 0x57, 0x61, 0x0,
					true);
			break;

		case 0x46:
			MidpUtil.drawImageAnchored(g, hintIcons[0x2], 0x57, 0x61, 0x0,
					true);
			break;
		}

		if (frameCount >= 0x28) {
			MidpUtil.drawImageAnchored(g, buttonImage, 88, 170, 17, true);
		}

		// After frame 0x44 the intro hands over to state 13.
		if (frameCount > 0x44) {
			setState(13);
		}
	}

}
