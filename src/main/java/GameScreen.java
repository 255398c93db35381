import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import java.util.Calendar;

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

	public static final int[] fontCharClasses = { 27, 76, 124, 0,
			punctuationChars.length - 6, 134 };

	public static AnimatedSprite font;

	public AnimatedSprite firstButton = null;

	public AnimatedSprite focusedItem = null;

	public AnimatedSprite titleSprite = null;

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

	public AnimatedSprite[] softKeys = new AnimatedSprite[6];

	public AnimatedSprite listView = new AnimatedSprite();

	public AnimatedSprite cursorSprite = new AnimatedSprite();

	public Image[] buttonImages = new Image[6];

	public Image[] arrowImages = new Image[2];

	public Image[] barImages = new Image[3];

	public AnimatedSprite[] panels = new AnimatedSprite[3];

	public static int noSelection = -1;

	public Compatibility myProfile;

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

	public int loadStep = 0;

	public static int introStage = 0;

	public static final int[] indexMap = { 0x18, 0x5B, 0x27, 0x34, 0x5D, 0x57 };

	public int[] passwordLayout;

	public int loadingPhase = 0;

	public char[][] passwordOptions = new char[4][];

	public String passwordStoreName = "recPASSWD";

	public byte[] savedPassword = null;

	public boolean passwordMenuOpen = false;

	public int slideCount = 0;

	public boolean listMenuOpen = false;

	public int highlight = 0;

	public Compatibility profileData;
	public int maxRows = 10;
	public int[] widthTable;
	public static Vector menuItems = new Vector();
	public static Vector recentItems = new Vector();
	public Image listImage;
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
	public Vector rowStatusTexts = new Vector();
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
	public Compatibility searchProfile = new Compatibility(false);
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
	public boolean belowLimit = false;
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
	public Compatibility ownProfile = new Compatibility(true);
	public boolean profileLoaded = false;
	public int popupChoice;
	public boolean profileChanged = false;
	public boolean firstRun = true;
	public boolean menuOpen = false;
	public boolean menuLocked = false;
	public int[] editedLayout;
	public Graphics screenGraphics;
	public int menuIndex = 0;
	public boolean menuChanged = false;
	public boolean showTitle = true;
	public boolean showStatus = true;
	public boolean showIcons = true;
	public boolean showHints = true;
	public boolean choiceOpen = false;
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
		case Canvas.KEY_NUM0:
			return 0x1;
		case Canvas.KEY_NUM1:
			return 0x2;
		case Canvas.KEY_NUM2:
			return 0x4;
		case Canvas.KEY_NUM3:
			return 0x8;
		case Canvas.KEY_NUM4:
			return 0x10;
		case Canvas.KEY_NUM5:
			return 0x20;
		case Canvas.KEY_NUM6:
			return 0x40;
		case Canvas.KEY_NUM7:
			return 0x80;
		case Canvas.KEY_NUM8:
			return 0x100;
		case Canvas.KEY_NUM9:
			return 0x200;
		case Canvas.KEY_STAR:
			return 0x400;
		case Canvas.KEY_POUND:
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
	 * Calls setCurrent only when the screen is not paused and not current already. It then clears
	 * paused and redrawPending in either case.
	 */
	public void resumeDisplay() {
		if (!paused && Display.getDisplay(midlet).getCurrent() != this) {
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
				hideNotify();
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
			for (i = 0; i < softKeys.length; i++) {
				if (softKeys[i] != null) {
					softKeys[i].reset();
				}
				softKeys[i] = null;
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
			if (titleSprite != null) {
				titleSprite.reset();
			}
			titleSprite = null;
			if (marker != null) {
				marker.reset();
			}
			marker = null;
			passwordStoreName = null;
			savedPassword = null;
			System.gc();
		} catch (Exception ex) {

		}
	}

	/**
	 * Only the listed states paint anything; any other value, including -2, draws nothing. States
	 * 5 and 7 share paintPasswordPanel.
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
			paintBrowseScreen(g);
			break;

		case 2:
			paintChat(g);
			break;

		case 3:
			openOwnProfile(g);
			break;

		case 7:
			paintPasswordPanel(g);
			break;

		case 8:
			paintProfileEditor(g);
			break;

		case 10:
			updateMenu(g);
			break;

		case 0:
			paintSavedList(g);
			break;

		case 5:
			paintPasswordPanel(g);
			break;

		case 4:
			updateProfileScreen(g);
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
			BluetoothScanner.includeCached = false;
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

		icons = MidpUtil.createImages(MidpUtil.resData, ChunkTable.iconOffsets,
				ChunkTable.iconLengths);
		stageIcons = MidpUtil.createImages(MidpUtil.resData, ChunkTable.stageIconOffsets,
				ChunkTable.stageIconLengths);
		hintIcons = MidpUtil.createImages(MidpUtil.resData, ChunkTable.hintIconOffsets,
				ChunkTable.hintIconLengths);
		digitImages = MidpUtil.createImages(MidpUtil.resData, ChunkTable.digitImageOffsets,
				ChunkTable.digitImageLengths);
		faceImages = MidpUtil.createImages(MidpUtil.resData, ChunkTable.faceImageOffsets,
				ChunkTable.faceImageLengths);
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
			MidpUtil.drawImageAnchored(g, buttonImage, 88, 170, Graphics.HCENTER | Graphics.TOP, true);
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
			MidpUtil.drawImageAnchored(g, buttonImage, 88, 170, Graphics.HCENTER | Graphics.TOP, true);
		}

		// After frame 0x46 the intro hands over to state 13.
		if (frameCount > 0x46) {
			setState(13);
		}
	}
    public static int pendingScreen=0;
    public char[][]choiceLabels;
    public boolean paused2=false;
    public int gridScroll =0;
    public int[]searchFrame=null;
    public char[][]drinkingTexts;
    public char[][]smokingTexts;
    public int[]genderList;
    public int[]statusList;
    public int[]eyesList;
    public int[]smokingList;
    public int[]drinkingList;
    public int[][]fieldValues=new int[25][];
    public char[][]fieldTexts=new char[25][];
    public int[]popupMenu;
    public int[]profileFrame=null;
    public int[]menuColors=null;
    public char[][]items;
    public char[][]menuLabels;
    public char[][]altMenuLabels;
    public int[]profileGenderList;
    public char[][]genderTexts;
    public int[]profileStatusList;
    public char[][]statusTexts;
    public int[]profileEyesList;
    public char[][]eyesTexts;
    public int[]profileSmokingList,profileDrinkingList;
    public char[][]profileSmokingTexts,profileDrinkingTexts;
    public int[]optionDataF;
    public char[][]optionNamesF;
    public int[]extraValues;
    public char[][]extraTexts;
    public char[]separator;
    public Image backBuffer;
    public boolean ownProfileMissing=false;
    public boolean firstRunNotice=false;
    public int[]dialogFrame=null;

    // loads one resource group per call, drawing the loading screen first
    public void loadStage(Graphics g) {
	MidpUtil.drawImageAnchored(g,bgImage
		,88,10
		,Graphics.HCENTER | Graphics.TOP,true
		);
	// The tiled row's length grows with loadStep, which makes the progress bar lengthen by one
	// tile per call.
	MidpUtil.drawTiledRow(g,frame
		,88,35,loadStep
		,1,20,1);
	// Each case depends on data loaded by earlier ones: case 16 reads buttonImages, arrowImages,
	// barImages, listView and panels created in cases 4 to 8, so reordering the cases breaks later
	// steps.
	switch(loadStep) {
	    case 0:
		MidpUtil.loadResource("/r",53156);
		font = MidpUtil.createFontFromRegion(MidpUtil.resData
			,48554
			,4138
			,52692
			,136);
		MidpUtil.loadAlphabet(MidpUtil.resData
			,53021
			,135);
		MidpUtil.setFont(font,fontCharClasses
			,punctuationChars
			,1
			,171
			,181);
		break;
	    case 2:
		firstButton = MidpUtil.createSpriteFromBytes(MidpUtil.resData
			,FrameTables.firstButtonOffsets
			,FrameTables.firstButtonLengths
			,30288,2,-1,-1);
		firstButton.sequenceMode = 1;
		focusedItem = MidpUtil.createSpriteFromBytes(MidpUtil.resData
			,FrameTables.focusedItemOffsets
			,FrameTables.focusedItemLengths
			,30288,2,-1,-1);
		focusedItem.sequenceMode = 1;
		for(int i=0;i<FrameTables.buttonOffsets.length;i++) {
		    // Strips 1 and 5 use a different frame table from the other strips, so their sprites
		    // are built with other offsets and frame counts.
		    if((i!=1) &&(i!=5))
			buttons[i] = MidpUtil.createSpriteFromImage(
				MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.buttonOffsets[i]
				    ,FrameTables.buttonLengths[i])
				,MidpUtil.resData
				,8601,2,8605,6);
		    else
			buttons[i] = MidpUtil.createSpriteFromImage(
				MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.buttonOffsets[i]
				    ,FrameTables.buttonLengths[i])
				,MidpUtil.resData
				,8603,2,8611,5);
		    // Buttons start on sequence frame 1; updateMenu drops the focused button to frame 0
		    // while a select or direction key is held.
		    buttons[i].currentFrame = 1;
		}
		// Buttons form a two-row, three-column grid; every coordinate is pulled back by 4, for
		// example column 2 at 134 becomes 130.
		buttons[0].posY=44-4;
		buttons[1].posY=44-4;
		buttons[2].posY=44-4;
		buttons[3].posY=84-4;
		buttons[4].posY=84-4;
		buttons[5].posY=84-4;
		buttons[0].posX=24-4;
		buttons[1].posX=79-4;
		buttons[2].posX=134-4;
		buttons[3].posX=24-4;
		buttons[4].posX=79-4;
		buttons[5].posX=134-4;
		break;
	    case 4:
		titleSprite=MidpUtil.createSpriteFromImage(
			MidpUtil.createImageFromBytes(MidpUtil.resData
			    ,9838,1595)
		,MidpUtil.resData
		,11433,7,-1,-1);
		for(int i=0;i<FrameTables.barImageOffsets.length;i++) {
		    barImages[i]=MidpUtil.createImageFromBytes(MidpUtil.resData
			    ,FrameTables.barImageOffsets[i],FrameTables.barImageLengths[i]);
		}
		break;
	    case 6:
		buttonImages[0] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.boxBottomOffsets[0]
				    ,FrameTables.boxBottomLengths[0]);
		buttonImages[1] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.boxBottomOffsets[1]
				    ,FrameTables.boxBottomLengths[1]);
		buttonImages[2] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.boxSideOffsets[0]
				    ,FrameTables.boxSideLengths[0]);
		buttonImages[3] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.boxSideOffsets[1]
				    ,FrameTables.boxSideLengths[1]);
		buttonImages[4] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.boxTopOffsets[0]
				    ,FrameTables.boxTopLengths[0]);
		buttonImages[5] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.boxTopOffsets[1]
				    ,FrameTables.boxTopLengths[1]);
		for(int i=0;i<FrameTables.softKeyOffsets.length;i++) {
		    softKeys[i]=MidpUtil.createSpriteFromImage(
			    MidpUtil.createImageFromBytes(MidpUtil.resData
				,FrameTables.softKeyOffsets[i]
				,FrameTables.softKeyLengths[i])
		    ,MidpUtil.resData
		    ,30288,2,-1,-1);
		    softKeys[i].sequenceMode = 1;
		}
		listView=MidpUtil.createSpriteFromRegion(
			MidpUtil.resData
			,11440,1437,30288,2,-1,-1,1);
		for(int i=0;i<FrameTables.panelOffsets.length;i++) {
		    panels[i] = MidpUtil.createSpriteFromImage(
			MidpUtil.createImageFromBytes(MidpUtil.resData
			    ,FrameTables.panelOffsets[i]
			    ,FrameTables.panelLengths[i])
		    ,MidpUtil.resData
		    ,30288,2,-1,-1);
		    panels[i].sequenceMode = 1;
		}
		break;
	    case 8:
		iconImage = MidpUtil.createImageFromBytes(MidpUtil.resData
			,30290,431);
		arrowImages[0] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.arrowImageOffsets[0]
				    ,FrameTables.arrowImageLengths[0]);
		arrowImages[1] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.arrowImageOffsets[1]
				    ,FrameTables.arrowImageLengths[1]);
		marker = MidpUtil.createSpriteFromImage(
			MidpUtil.createImageFromBytes(MidpUtil.resData
			    ,32140,511),MidpUtil.resData
		    ,32651,2,-1,-1);
		backgroundImage = MidpUtil.createImageFromBytes(
			MidpUtil.resData
			,35659,1875);
		break;
	    case 10:
		loadImages();
		break;
	    case 12:
		for(int i=0;i<FrameTables.listRendererOffsets.length;i++) {
		    listRenderers[i]=MidpUtil.createSpriteFromImage(
			    MidpUtil.createImageFromBytes(MidpUtil.resData
				,FrameTables.listRendererOffsets[i]
				,FrameTables.listRendererLengths[i])
		    ,MidpUtil.resData
		    ,47794,2,47796,6);
		    listRenderers[i].frameDelay = 30;
		}
		MidpUtil.splitIntoLines(
				    MidpUtil.resData
			    ,52828,97
			    ,'\u00ff',false);
		MidpUtil.splitIntoLines(MidpUtil.resData
			,52925,96
			,'\u00ff',true);
		break;
	    case 14:
		try {
		    MidpUtil.loadPlayers("/s",26186,OffsetTable2.soundStarts,17,17);
		} catch(Exception e) {}
		break;
	    case 16:
		// Loading the second resource replaces the first one's bytes, so every region read from
		// the "/r" data must already have been built in cases 0 to 12.
		MidpUtil.loadResource("/t",1660);
		labels = MidpUtil.readCharSequences(MidpUtil.resData
			,OffsetTable.labelStarts);
		// The raw text bytes are released once labels holds its own char sequences; nothing later
		// in this method reads resData.
		MidpUtil.resData = null;
		profileFrame = MidpUtil.createBoxLayout(buttonImages[4]
			,buttonImages[0]
			,buttonImages[2]
			,1
			,40
			,150
			,0
			);
		searchFrame = MidpUtil.createBoxLayout(buttonImages[4]
			,buttonImages[0]
			,buttonImages[2]
			,1
			,43
			,140
			,0
			);
		dialogFrame = MidpUtil.createBoxLayout(
			buttonImages[4]
			,buttonImages[0]
			,buttonImages[2]
			,1
			,60
			,68
			,0
			);
		menuColors = 
		    MidpUtil.createRepeatedTile(arrowImages[0]
			    ,6
			    ,6
			    ,0,0
			    ,3);
		items = new char[5][];
		items[0]=labels[46];
		items[1]=labels[73];
		items[2]=labels[43];
		items[3]=labels[75];
		items[4]=labels[96];
		initLists();
		menuLabels = new char[3][];
		menuLabels[0]=labels[89];
		menuLabels[1]=labels[29];
		menuLabels[2]=labels[37];
		choiceLabels = new char[5][];
		choiceLabels[0]=labels[104];
		choiceLabels[1]=labels[47];
		choiceLabels[2]=labels[22];
		choiceLabels[3]=labels[29];
		choiceLabels[4]=labels[37];
		// The text box starts above the bottom bar and list view, measured from the 220-pixel
		// screen height.
		popupMenu =
		    MidpUtil.createMenuBox(0
			    ,220-barImages[0].getHeight()-
			    listView.frameHeight
			    ,(7)
			    ,0,1,1,(0xFFFFFFFF)
			    );
		for(int i=0;i<25;i++) {
		    fieldTexts[i]=MidpUtil.emptyChars();
		    // Fields 0–1, 2–7, 10–12, 16, 17–22 and 23–24 each get a viewport style from the range
		    // they fall in; 8, 9, 15 and 23–24 share style 2, 2–7, 10–12 and 17–22 use 17, and the
		    // rest use 1.
		    if((i==8)||(i==9)||(i==15))
			fieldValues[i]=MidpUtil.createViewport(
				LayoutData.fieldRects[i][0]
				,LayoutData.fieldRects[i][1]
				,LayoutData.fieldRects[i][2]
				,LayoutData.fieldRects[i][3],2,0,1,0)
				;
		    else if((i<2||i>7)&&((i<10
				)||(i>12))) {
			if(i>16) {
			    if(i>=23)
				fieldValues[i]=MidpUtil.createViewport(LayoutData.fieldRects[i][0],LayoutData.fieldRects[i][1],LayoutData.fieldRects[i][2],LayoutData.fieldRects[i][3],2,0,1,0)
				;
			    else
				fieldValues[i]=MidpUtil.createViewport(
					LayoutData.fieldRects[i][0]
					,LayoutData.fieldRects[i][1]
					,LayoutData.fieldRects[i][2]
					,LayoutData.fieldRects[i][3]
					,17
					,0,1,0);
			}
			else
			    fieldValues[i]=MidpUtil.createViewport(
				    LayoutData.fieldRects[i][0]
				    ,LayoutData.fieldRects[i][1]
				    ,LayoutData.fieldRects[i][2]
				    ,LayoutData.fieldRects[i][3],1,0,1,0)
				    ;
		    }
		    else
			fieldValues[i]=MidpUtil.createViewport(
				LayoutData.fieldRects[i][0]
				,LayoutData.fieldRects[i][1]
				,LayoutData.fieldRects[i][2]
				,LayoutData.fieldRects[i][3],17,0,1,0)
				;
		    MidpUtil.setPadding(fieldValues[i]
			    ,0xDAEDFF,0xDAEDFF
			    ,2
			    ,0,0x77BFFF,0xFFEE97);
		    MidpUtil.setLayoutSlot(fieldValues[i]
			    ,18,0xDAEDFF);
		}
		separator = new char[1];
		separator[0]=';';
		profileGenderList =
		    MidpUtil.createDropDown(LayoutData.dropDownRects[0]
			    ,LayoutData.dropDownRects[1]
			    ,LayoutData.dropDownRects[2]
			    ,LayoutData.dropDownRects[3]
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		genderTexts=new char[3][];
		genderTexts[0]=separator;genderTexts[1]=labels[76];
		genderTexts[2]=labels[58];
		profileStatusList =
		    MidpUtil.createDropDown(LayoutData.dropDownRects[4]
			    ,LayoutData.dropDownRects[5]
			    ,LayoutData.dropDownRects[6]
			    ,LayoutData.dropDownRects[7]
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10,0,1,1);
		statusTexts=new char[5][];
		statusTexts[0]=separator;statusTexts[1]=labels[31];
		statusTexts[2]=labels[33];statusTexts[3]=labels[35];
		statusTexts[4]=labels[64];
		profileEyesList =
		    MidpUtil.createDropDown(LayoutData.dropDownRects[8]
			    ,LayoutData.dropDownRects[9]
			    ,LayoutData.dropDownRects[10]
			    ,LayoutData.dropDownRects[11]
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10,0,1,1);
		eyesTexts=new char[5][];
		eyesTexts[0]=separator;eyesTexts[1]=labels[31];
		eyesTexts[2]=labels[32];eyesTexts[3]=labels[35];
		eyesTexts[4]=labels[88];
		profileSmokingList =
		    MidpUtil.createDropDown(LayoutData.dropDownRects[12]
			    ,LayoutData.dropDownRects[13]
			    ,LayoutData.dropDownRects[14]
			    ,LayoutData.dropDownRects[15]
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		profileSmokingTexts=new char[3][];
		profileSmokingTexts[0]=separator;profileSmokingTexts[1]=labels[85];
		profileSmokingTexts[2]=labels[107];
		profileDrinkingList =
		    MidpUtil.createDropDown(LayoutData.dropDownRects[16]
			    ,LayoutData.dropDownRects[17]
			    ,LayoutData.dropDownRects[18]
			    ,LayoutData.dropDownRects[19]
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		profileDrinkingTexts=new char[3][];
		profileDrinkingTexts[0]=separator;profileDrinkingTexts[1]=labels[85];
		profileDrinkingTexts[2]=labels[107];
		optionDataF =
		    MidpUtil.createDropDown(LayoutData.dropDownRects[20]
			    ,LayoutData.dropDownRects[21]
			    ,LayoutData.dropDownRects[22]
			    ,LayoutData.dropDownRects[23]
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		optionNamesF=new char[5][];
		optionNamesF[0]=separator;optionNamesF[1]=labels[51];
		optionNamesF[2]=labels[60];optionNamesF[3]=labels[34];
		optionNamesF[4]=labels[63];
		extraValues =
		    MidpUtil.createDropDown(LayoutData.dropDownRects[24]
			    ,LayoutData.dropDownRects[25]
			    ,LayoutData.dropDownRects[26]
			    ,LayoutData.dropDownRects[27]
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		extraTexts=new char[2][];
		extraTexts[0]=labels[85];
		extraTexts[1]=labels[107];
		genderList = 
		    MidpUtil.createDropDown(60
			    ,95
			    ,panels[2].frameWidth-9
			    ,10
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		statusList = 
		    MidpUtil.createDropDown(60
			    ,111
			    ,panels[2].frameWidth-9
			    ,10
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		eyesList=
		    MidpUtil.createDropDown(60
			    ,127
			    ,panels[2].frameWidth-9
			    ,10
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		smokingList =
		    MidpUtil.createDropDown(83
			    ,63
			    ,panels[1].frameWidth-9
			    ,10
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		smokingTexts=new char[3][];
		smokingTexts[0]=separator;
		smokingTexts[1]=labels[85];
		smokingTexts[2]=labels[107];
		drinkingList = MidpUtil.createDropDown(
			83
			,79
			,panels[1].frameWidth-9
			,10
			,(0),-1
			,5,0xDAEDFF,0x77BFFF
			,0xFFEE97,0xDDB600
			,1,10
			,0,1,1);
		drinkingTexts=new char[3][];
		drinkingTexts[0]=separator;
		drinkingTexts[1]=labels[85];
		drinkingTexts[2]=labels[107];
		listImage=
		    MidpUtil.createBlankImage(176,220);
		backBuffer=
		    MidpUtil.createBlankImage(176,220);
		// A null profile means none was stored, so a default one is created and the alternate
		// two-item menu with debug on is used instead.
		myProfile = loadOwnProfile(myProfile);
		if(myProfile==null) {
		    myProfile = new Compatibility(true);
		    ownProfileMissing = true;
		    firstRunNotice = true;
		    altMenuLabels=new char[2][];
		    altMenuLabels[0]=labels[89];
		    altMenuLabels[1]=labels[37];
		}
		else {
		    ownProfileMissing = false;
		    firstRunNotice = false;
		}
		gaugeDataA=MidpUtil.createMarquee(30,15,80);
		gaugeDataB=MidpUtil.createMarquee(30,15,80);
		// Failures while loading initial data are swallowed so that the loading sequence can still
		// reach the final case.
		try {
		    loadProfileList();
		}
		catch(Exception e) {
		}
		// Requests a collection after the largest allocation step, with the first resource's bytes
		// now released.
		System.gc();
		break;
	case 18:
	    try {
		initPasswordScreen();
		initChat();
		initBrowseScreen();
		loadSearchProfile();
	    }
	    catch(Exception e) {
	    }
	    break;
	case 20:
	    MidpUtil.fillRectAtOrigin(g,0xFFFFFF,176,220,true);
	    try {
		MidpUtil.openRecordStore(passwordStoreName,true);
		// Record 1 holds the saved bytes; an empty store leads either to state 3 in the alternate
		// list or to closed text 10.
		if(MidpUtil.getRecordCount()!=0) {
		    savedPassword=MidpUtil.getRecord(1);
		    // A store with records but no readable record 1 shows closed text instead of entering
		    // state 7.
		    if(savedPassword==null) {
			if(ownProfileMissing)
			    setStateWithFade(g,3,0xFFFFFF);
			else
			    setStateWithFade(g,10,0xFFFFFF);
			pressedKeys = 0;
			redrawPending = false;
			MidpUtil.closeRecordStore();
			return;
		    }
		    selectEditField(passwordLayout,0);
		    setState(7);
		    pressedKeys = 0;
		    redrawPending = false;
		    MidpUtil.closeRecordStore();
		    return;
		}
		if(ownProfileMissing)
		    setState(3);
		else
		    setStateWithFade(g,10,0xFFFFFF);
		pressedKeys = 0;
		redrawPending = false;
		MidpUtil.closeRecordStore();
		return;
	    }
	    catch(Exception e) {
		System.err.println("Can't open saved data"
			+e.toString());
		try {
		    MidpUtil.openRecordStore(passwordStoreName,true);
		    MidpUtil.closeRecordStore();
		    MidpUtil.deleteRecordStore();
		}
		catch(Exception e2) {
		    midlet.destroyApp(true);
		}
	    }
	    break;
	default:
	    break;
	}
	// The step counter advances after every case, including unmatched odd values, so each call
	// loads at most one group and the even cases run in order 0, 2, 4 … 20; the early returns in
	// case 20 skip this increment, leaving the counter parked at 20.
	loadStep++;
    }

    public void updateMenu(Graphics g) {
	titleSprite.currentFrame = pendingScreen;
        // The full menu is repainted only once per change; afterwards just the focused button is
        // drawn each frame.
        if(!redrawPending){
	    MidpUtil.fillRectAtOrigin(g,0xffffff,176,220,true);
	    paintButtons(g,true,1
		    ,pendingScreen,4
		    ,2);
	    MidpUtil.drawCharsDefault(g,86,205
		    ,labels[indexMap[pendingScreen]]
		    ,(labels[indexMap[pendingScreen]]).length
		    ,Graphics.HCENTER);
	    for(int i=0;i<buttons.length;i++)
		buttons[i].paint(g);
            redrawPending=true;
	}
	buttons[pendingScreen].paint(g);
	// An exact value of 1024 is needed, so this key combined with any other pressed key does not
	// open the log.
	if(pressedKeys==1024) {
	    LogScreen.showWithHistory(midlet,this,true);
	}
	if((heldKeys&0x20000)!=0) {
	    // A held-key highlight clears redrawPending only on the transition from frame 0, so the
	    // full menu is repainted once and not on every frame.
	    if(softKeys[2].currentFrame==0)
		redrawPending=false;
	    softKeys[2].currentFrame = 1;
	}
	else
	    softKeys[2].currentFrame = 0;
	if((heldKeys&0x40000)!=0) {
	    if(softKeys[4].currentFrame==0)
		redrawPending=false;
	    softKeys[4].currentFrame = 1;
	}
	else
	    softKeys[4].currentFrame = 0;
	// Selecting opens the focused entry: screens 2, 4, 5 and 0 also run their own setup, and
	// pressedKeys is cleared so the key is not handled again on the next frame.
	if((pressedKeys&0x50000)!=0) {
	    MidpUtil.fillRectAtOrigin(g,0xffffff,176,220,true);
	    buttons[pendingScreen].currentFrame = 1;
	    setState(pendingScreen);
	    if(pendingScreen==2)
		resetChat(g);
	    else if(pendingScreen==4)
		paintSearchProfile(g);
	    if(pendingScreen==5)
		preparePasswordEdit();
	    if(pendingScreen==0)
		initSavedList();
	    pressedKeys=0;
            redrawPending=false;
	    softKeys[4].currentFrame = 0;
	    return;
	}
	else if((pressedKeys&0x20000)!=0) {
	    prepareDetails(27,10,4);
	    setState(9);
	    pressedKeys=0;
	    return;
	}
	// Horizontal moves wrap around the six entries: 5 + 1 becomes 0 and 0 − 1 becomes 5.
	if((pressedKeys&0x4000)!=0) {
	    pendingScreen++;
	    if(pendingScreen>5)
		pendingScreen=0;
	}
	if((pressedKeys&0x2000)!=0) {
	    pendingScreen--;
	    if(pendingScreen<0)
		pendingScreen=5;
	}
	// Vertical moves switch rows by adding or subtracting 3, for example 1 becomes 4 and 4 becomes
	// 1; with pendingScreen kept in 0–5 the result never goes below 0.
	if((pressedKeys&0x1000)!=0) {
	    if(pendingScreen<=2)
		pendingScreen+=3;
	    else
		pendingScreen-=3;
	    if(pendingScreen<0)
		pendingScreen=5;
	}
	if((pressedKeys&0x8000)!=0) {
	    if(pendingScreen>2)
		pendingScreen-=3;
	    else
		pendingScreen+=3;
	    if(pendingScreen<0)
		pendingScreen=5;
	}
	if((heldKeys&0x50020)!=0)
	    buttons[pendingScreen].currentFrame = 0;
	// Every button other than the focused one is reset to frame 1 so only the focused one animates
	// or shows a pressed look.
	for(int i=0;i<buttons.length;i++)
	    if(i!=pendingScreen)
		buttons[i].currentFrame = 1;
	if(heldKeys==0)
	    buttons[pendingScreen].advanceFrame();
	// Any key press forces the full repaint on the next frame.
	if(pressedKeys!=0)
	    redrawPending=false;
	pressedKeys=0;
    }

    public void initPasswordScreen() {
	passwordOptions[0] = labels[89];
	passwordOptions[1] = labels[68];
	passwordOptions[2] = labels[29];
	passwordOptions[3] = labels[37];
	passwordLayout=MidpUtil.createViewport(
		98
		,91
		,81
		,12
		,273
		,0,1,1)
		;
	// Entry 31 of the viewport is overwritten after creation, so this value replaces whatever
	// createViewport stored there.
	passwordLayout[31]=62;
	MidpUtil.setPadding(passwordLayout,0xFFFFFF,0xFFFFFF,0,0,0xFF0000,0xFF0000);
	MidpUtil.setLayoutFont(passwordLayout,font,1,null,50,5);
	MidpUtil.setLayoutSlot(passwordLayout,10,-1);
    }

    public void preparePasswordEdit() {
	// Existing layout text is reset only when the field has content and passwordLayout[9] is non-zero,
	// so the field is not re-laid-out when there is nothing to clear.
	if((fieldTexts[0]!=null)
		&&(passwordLayout[9]!=0))
	    MidpUtil.resetLayout(passwordLayout);
	// Restored bytes are formatted into field 0 only when a non-empty save was read; otherwise the
	// current text stays as it is.
	if((savedPassword!=null)&&(savedPassword.length!=0))
	    fieldTexts[0]=MidpUtil.appendToField(
		    MidpUtil.bytesToChars(savedPassword),
		    fieldTexts[0],passwordLayout);
	MidpUtil.setLayoutFont(passwordLayout,font,1
		,null,50
		,5);
	// The cursor is placed at the position held in passwordLayout[9] once the font has been applied
	// again.
	MidpUtil.moveCursor(passwordLayout,fieldTexts[0]
		,passwordLayout[9]);
	selectEditField(passwordLayout,0);
    }
  public int passwordOption;
  public int tabIndex = 0;
  public int listMenuIndex = 0;
    public Compatibility selectedRecord;
    public int rendererIndex = 10;
    public int[] listLayout;
    public static Vector itemList = new Vector();
    public static Vector itemImages = new Vector();
      public Graphics listGraphics;
      public boolean listMenuShown = false; // the saved list's pop-up menu is on screen
  public char[][] normalLabels;
  public char[][] alternateLabels;
  public char[][] activeLabels;
  public int[] browseFrame;
  public int listX, listY;
  public int scrollHeight = 0;

  public boolean repeatBrowsing = false;
  public long idleSince = 0;

  public int[] textLayoutA;
  public int[] textLayoutB;

  public long pendingSince = 0;
  public long lastQueryTime = 0;
   public int browseState = -1;
  public int queryIndex = -1;

   static public boolean storeFailed = false;
   public Vector profileList = new Vector();

  public void paintPasswordPanel(Graphics g) {

    if(redrawPending == false) {
    
      MidpUtil.fillRectAtOrigin(g, 0x00ffffff, 176, 220, true);
      MidpUtil.drawImageAnchored(g, bannerImage, 166, 208, Graphics.RIGHT | Graphics.BOTTOM, true);

        if(state != 7) {
          MidpUtil.drawCharsDefault(g, 88, 40,
              labels[38], labels[38].length, Graphics.HCENTER | Graphics.VCENTER);
        }
        else {
                   MidpUtil.drawCharsDefault(g, 88, 40,
              labels[54], labels[54].length, Graphics.HCENTER | Graphics.VCENTER);
        }
        MidpUtil.drawImageAnchored(g, backgroundImage, 88, 60, Graphics.HCENTER, true);
        MidpUtil.renderTextFramedDefault(g, fieldTexts[0], passwordLayout, null, true);
        redrawPending = true;
     if(state != 7){
       drawTextRow(g, passwordOptions, passwordOption);
       if(passwordMenuOpen) {
            paintButtons(g, true, 0, 5, 3, -1);
        }
       else {
         if(passwordLayout[9] != 0) {
           paintButtons(g, true, 0, 5, 3, 1);
        }
       else paintButtons(g, true, 0, 5, 3, -1);
        }
     }
     else {
       if(passwordLayout[9] != 0) {
         paintButtons(g, true, 0, 5, 4, 1);
        }
       else paintButtons(g, true, 0, 5, 4, -1);
     }


    if(passwordMenuOpen && state != 7) {
    if(MidpUtil.isMenuSettled(listView, popupMenu, passwordOptions)) {
         softKeys[3].currentFrame = 1;
         softKeys[3].paintAnchored(g, 0, 220, Graphics.LEFT | Graphics.BOTTOM);
    }

    }

      }

      if(!passwordMenuOpen) MidpUtil.drawCursor(g, passwordLayout);

      if((pressedKeys & 0x8000) != 0 ) {
          if(passwordMenuOpen) {
            passwordOption--;
            if(passwordOption < 0) {

                passwordOption = 3;
            }
            redrawPending = false;
         }
      }

      if((pressedKeys & 0x1000) != 0 ) {
          if(passwordMenuOpen) {
            passwordOption++;
            if(passwordOption > 3) {

                passwordOption = 0;
          }
          redrawPending = false;
         }
      }



      if(state != 7) {
      if((heldKeys & 0x40000) != 0) {
          if(softKeys[3].currentFrame  == 0)redrawPending = false;
          softKeys[3].currentFrame = 1;



        }
       else {

        if(passwordMenuOpen) {
         softKeys[3].currentFrame = 1;

        }
      else softKeys[3].currentFrame = 0;
      }
      }
      else {
        if((heldKeys & 0x40000) != 0) {
          if(softKeys[4].currentFrame  == 0)redrawPending = false;
          softKeys[4].currentFrame = 1;



        }
       else softKeys[4].currentFrame = 0;


      }


      // while the options are shown this key acts as the select key
      if((pressedKeys & 0x10000) != 0 && passwordMenuOpen ) {
        pressedKeys = 262144;
      }

      if((pressedKeys & 0x40000) != 0 && passwordMenuOpen) {
            switch(passwordOption) {
                case 0: // save the password, or clear it when empty
                    savedPassword = null;
                    savedPassword = new byte[passwordLayout[9]];

                    if(passwordLayout[9] == 0) {
                        // clear
                        try{
                        MidpUtil.openRecordStore(passwordStoreName, true);
                        MidpUtil.closeRecordStore();
                        MidpUtil.deleteRecordStore();
                        }
                        catch(Exception ex) {
                          System.err.println("Can't set new passord " + ex.toString());
                        }
                        setStateWithFade(g, 10, 0x00ffffff);
                        pressedKeys = 0;
                        redrawPending = false;
                    }
                    else {
                        savedPassword = MidpUtil.charsToBytes(fieldTexts[0], passwordLayout[9]);
                        // save
                        try{
                        MidpUtil.openRecordStore(passwordStoreName, true);
                        MidpUtil.saveRecord(1, savedPassword);
                        MidpUtil.closeRecordStore();
                        }
                        catch(Exception ex) {
                            System.err.println(" EXCEPTION REC" + ex.toString());
                            try{ MidpUtil.closeRecordStore(); }catch(Exception ce){}
                        }
                        setStateWithFade(g, 10, 0x00ffffff);
                        pressedKeys = 0;
                        redrawPending = false;
                    }
                                   MidpUtil.closeMenu(popupMenu);
                                                       passwordMenuOpen = false;
                                                       passwordOption = 0;
                                                       softKeys[3].currentFrame = 0;
                                    pressedKeys = 0;
                                 heldKeys = 0;
                    break;
                case 1:
                     MidpUtil.closeMenu(popupMenu);
                       passwordMenuOpen = false;
                       passwordOption = 0;
                       softKeys[3].currentFrame = 0;
                    pressedKeys = 0;
                 heldKeys = 0;
                   prepareDetails(13, 5,  2);
                    setState(9);

                  g.setClip(0, 220 -  barImages[1].getHeight() - (listView.frameHeight * 4), listView.frameWidth, listView.frameHeight*4);

                    g.setColor(0x00ffffff);
                  g.fillRect(0, 220 -  barImages[1].getHeight() - (listView.frameHeight * 4), listView.frameWidth, listView.frameHeight * 4);

                    break;
                case 2:
                    softKeys[3].currentFrame = 0;
                    passwordOption = 0;
                    passwordMenuOpen = false;
                    MidpUtil.closeMenu(popupMenu);
                    setState(10);
                   pressedKeys = 0;
                    redrawPending = false;
                    break;
                case 3:
                    MidpUtil.toggleMenu(popupMenu);
                    passwordOption = 0;
                     passwordMenuOpen = false;
                    redrawPending = false;

                    pressedKeys = 0;
                    break;
            }
            }

      if(state != 7) {
      if((pressedKeys & 0x40000) != 0 && !passwordMenuOpen) {//edit mode
       MidpUtil.setLayoutFont(passwordLayout, font, 1, null, 50,  5);
       MidpUtil.setLayoutSlot(passwordLayout, 10, -1);
       MidpUtil.renderTextFramedDefault(g, fieldTexts[0], passwordLayout, null, true);
       MidpUtil.moveCursor(passwordLayout, fieldTexts[0], passwordLayout[9]);
       MidpUtil.toggleMenu(popupMenu);

        passwordMenuOpen = true;


        pressedKeys = 0;
        redrawPending = false;
      }
      }
    else {
      if((pressedKeys & 0x40000) != 0 &&  state == 7) { // check the entered password
        int i = 0;

                                   if(savedPassword.length != passwordLayout[9]) {
                                          setState(-2);
                                          return;
                                   }


                              for(i = 0; i < passwordLayout[9]; i++) {
                               if(savedPassword[i] != (byte)fieldTexts[0][i])
                               {
                                 setState(-2);
                                return;
                               }
                              }
                              setStateWithFade(g, 10,0x00ffffff );


        pressedKeys = 0;
        redrawPending = false;
                              }
        }
      if((heldKeys & 0x20000) != 0) {
          if(softKeys[1].currentFrame  == 0)redrawPending = false;
          softKeys[1].currentFrame = 1;

        }
       else softKeys[1].currentFrame = 0;

       if(pressedKeys != 0 && !passwordMenuOpen) {
        if(passwordLayout[9] < 10)
        editField(g, false, 0);
         else {
           editField(g, true, 0);
         }
        }

        pressedKeys = 0;

        if(heldKeys != 0) {
        redrawPending = false;
        }
        heldKeys = 0;
        }
  public void initSavedList() {
    itemsReset();
    listLayout = MidpUtil.createMenuState(LayoutData.coordinateValues[0],
                                        LayoutData.coordinateValues[1], 32,
                                        buttonImages[4].getWidth() - 20, 1, 0, 2, 0, 1, 3,
                                        6, 6);
    for(int i = 0; i < profileList.size(); i++) {
      try {
      MidpUtil.addItem(((Compatibility)(profileList.elementAt(i))).getValue(3), itemList, itemImages, listLayout, arrowImages[0], 0, 0);
          }
      catch(Exception e) {
        profileList.removeElementAt(i--);
      }
    }
    if(profileList.size() > 0) {

    MidpUtil.selectFirst(listLayout, itemList, itemImages);
    selectedRecord = (Compatibility)(profileList.elementAt(0));
    rendererIndex = selectedRecord.getValue(21)[0] - 5;
    }

  }
  public void itemsReset() {
    itemList.removeAllElements();
    itemImages.removeAllElements();
    selectedRecord = null;
    rendererIndex = 10;
    highlight = 0;
  }
  public  void refreshList() {
    MidpUtil.clearItems(itemList, itemImages, listLayout);
    for(int i = 0; i < profileList.size(); i++) {
      MidpUtil.addItem(((Compatibility)(profileList.elementAt(i))).getValue(3), itemList, itemImages, listLayout, arrowImages[0], 0, 0);
    }
    if(profileList.size() > 0) {
      MidpUtil.selectFirst(listLayout, itemList, itemImages);
      selectedRecord = (Compatibility)(profileList.elementAt(0));
      rendererIndex = selectedRecord.getValue(21)[0] - 5;
      highlight = 0;
      MidpUtil.setMarqueeChars(gaugeDataA, (selectedRecord.attributes[0]));
      MidpUtil.setMarqueeChars(gaugeDataB, (selectedRecord.attributes[19]));
      }
  }
    public void removeListItem(char[] record) {

		MidpUtil.removeItem(record, itemList, itemImages, listLayout);


  }

    public void paintSavedList(Graphics g) {
     listGraphics = listImage.getGraphics();
      paintList(listGraphics);
      MidpUtil.drawImageAnchored(g, listImage, 0, 0, 0, false);

                                          if(!MidpUtil.isMenuSettled(listView, popupMenu, choiceLabels) )listMenuShown = true;
                                          else if(!listMenuOpen)listMenuShown = false;
    if(listMenuShown) {
    MidpUtil.drawMenu(g, listView, popupMenu, listMenuIndex, choiceLabels, false);
    paintButtons(g, true, 0, 0, 3, -1);
    }
      }

  public void paintList(Graphics g) {

    if(redrawPending == false ) {
      MidpUtil.fillRectAtOrigin(g, 0x00ffffff, 176, 220, true);
      MidpUtil.drawBox(g, buttonImages[4], buttonImages[0], buttonImages[2], profileFrame);
      MidpUtil.drawItems(g, itemList, itemImages, listLayout, arrowImages[0]);

        if(profileList.size() > 0) {
        if(MidpUtil.isLastItemHidden(listLayout, itemList, itemImages)) {
          marker.currentFrame = 3;
          marker.paintAt(g, LayoutData.scrollMarkerCoords[1], LayoutData.scrollMarkerCoords[2]);
          }
        if(MidpUtil.hasScrolled(listLayout)) {
          marker.currentFrame = 1;
          marker.paintAt(g, LayoutData.scrollMarkerCoords[0], LayoutData.scrollMarkerCoords[2]);
          }
        }
      if(selectedRecord != null) {
        MidpUtil.drawCharsDefault(g, LayoutData.coordinateValues[2], LayoutData.coordinateValues[3], labels[84], labels[84].length, Graphics.RIGHT | Graphics.TOP);
        MidpUtil.drawCharsDefault(g, LayoutData.coordinateValues[4], LayoutData.coordinateValues[5], labels[65], labels[65].length, Graphics.RIGHT | Graphics.TOP);
        if(selectedRecord.attributes[0] != null && selectedRecord.attributes[0][0] != '\u0001')
          MidpUtil.drawScrolledChars(g, LayoutData.coordinateValues[6], LayoutData.coordinateValues[7], selectedRecord.attributes[0], gaugeDataA, Graphics.LEFT | Graphics.TOP);
        else MidpUtil.drawCharsDefault(g, LayoutData.coordinateValues[6], LayoutData.coordinateValues[7], labels[115], labels[115].length, Graphics.LEFT | Graphics.TOP);
        if(selectedRecord.attributes[19] != null && selectedRecord.attributes[19][0] != '\u0001')
          MidpUtil.drawScrolledChars(g, LayoutData.coordinateValues[8], LayoutData.coordinateValues[9], selectedRecord.attributes[19], gaugeDataB, Graphics.LEFT | Graphics.TOP);
        else MidpUtil.drawCharsDefault(g, LayoutData.coordinateValues[8], LayoutData.coordinateValues[9], labels[115], labels[115].length, Graphics.LEFT | Graphics.TOP);
      }
      else MidpUtil.drawCharsDefault(g, 88, 110,
              labels[50], labels[50].length, Graphics.HCENTER | Graphics.VCENTER);


      paintButtons(g, true, 0, 0, 3, -1);

      redrawPending = true;

      }



    if(selectedRecord != null) {
    listRenderers[rendererIndex].paintAt(g, LayoutData.coordinateValues[12], LayoutData.coordinateValues[13]);
    listRenderers[rendererIndex].advanceFrame();
    }
    if((heldKeys & 0x40000) != 0) {
      if(!listMenuOpen) {
        softKeys[3].currentFrame = 1;
       redrawPending = false;
      }
    }
    if(selectedRecord != null) {
      if(selectedRecord.attributes[19] != null)if(selectedRecord.attributes[19][0] != '\u0001')
        if(!MidpUtil.advanceScroll(gaugeDataB)) redrawPending = false;
      if(selectedRecord.attributes[0] != null) if(selectedRecord.attributes[0][0] != '\u0001')
        if(!MidpUtil.advanceScroll(gaugeDataA)) redrawPending = false;
    }



      if((pressedKeys & 0x40000) != 0 || ((pressedKeys & 0x10000) != 0 && listMenuOpen)) {
      if(!listMenuOpen) {
        listMenuOpen = true;
        listMenuIndex = 0;
        MidpUtil.toggleMenu(popupMenu);
        redrawPending = false;
        }
      else {
         listMenuOpen = false;
       softKeys[3].currentFrame = 0;
       MidpUtil.toggleMenu(popupMenu);
       switch(listMenuIndex) {
        case 0:
         if(selectedRecord != null) {
          openProfileEditor(selectedRecord, false, 0);
          setState(8);
        }


          redrawPending = false;

        MidpUtil.closeMenu(popupMenu);
          break;
        case 1: // delete
          if(selectedRecord != null) {
            removeProfile(selectedRecord);
             if(storeFailed == false) {

              removeListItem(selectedRecord.attributes[3]);
              if(profileList.size() > 0) {
                 if(highlight > profileList.size() - 1) highlight = profileList.size() - 1;
                 selectedRecord = (Compatibility)(profileList.elementAt(highlight));
                 MidpUtil.selectIndex(listLayout, itemList, itemImages, highlight, 0);
                 MidpUtil.adjustScroll(listLayout, itemList, itemImages);
                 rendererIndex = selectedRecord.getValue(21)[0] - 5;
                 MidpUtil.setMarqueeChars(gaugeDataA, (selectedRecord.attributes[0]));
                 MidpUtil.setMarqueeChars(gaugeDataB, (selectedRecord.attributes[19]));

                }

              else  {
                   highlight = 0;
                   selectedRecord = null;
                  rendererIndex = 10;
                }
            }
            else {
              storeFailed = false;
                setState(10);
                redrawPending = false;
                 refreshList();
                if(profileList.size() > 0) {
                MidpUtil.setMarqueeChars(gaugeDataA, (selectedRecord.attributes[0]));
                MidpUtil.setMarqueeChars(gaugeDataB, (selectedRecord.attributes[19]));
                }
               MidpUtil.closeMenu(popupMenu);

            }


          }

        redrawPending = false;
                  MidpUtil.closeMenu(popupMenu);
          break;
        case 2: // new
          openProfileEditor(new Compatibility(true), true, 0);
          setState(8);
          redrawPending = false;
          MidpUtil.closeMenu(popupMenu);
          if(profileList.size() > 0) {
          MidpUtil.setMarqueeChars(gaugeDataA, (selectedRecord.attributes[0]));
          MidpUtil.setMarqueeChars(gaugeDataB, (selectedRecord.attributes[19]));
         }
          break;
        case 3: //refresh list
        setState(10);
        redrawPending = false;
                 refreshList();
                                MidpUtil.closeMenu(popupMenu);
                                if(profileList.size() > 0) {
                                MidpUtil.setMarqueeChars(gaugeDataA, (selectedRecord.attributes[0]));
                                MidpUtil.setMarqueeChars(gaugeDataB, (selectedRecord.attributes[19]));
                                }
          break;
        case 4:
          redrawPending = false;
         break;
          }
        }



      }

      if((heldKeys & 0x1000) != 0 && listMenuOpen) {
        listMenuIndex++;
      if(listMenuIndex > choiceLabels.length - 1) {

        listMenuIndex = 0;
      }
      }
      if((heldKeys & 0x8000) != 0 && listMenuOpen) {
        listMenuIndex--;
        if(listMenuIndex < 0) {
         listMenuIndex = choiceLabels.length - 1;
       }
      }

      if((heldKeys & 0x2000) != 0 && !listMenuOpen) {
      if(profileList.size() > 0) {
      highlight-=1;
      if(highlight < 0) {
        highlight = 0;
      }

       selectedRecord = (Compatibility)(profileList.elementAt(highlight));

       MidpUtil.selectPrevious(listLayout, itemList, itemImages);
       rendererIndex = selectedRecord.getValue(21)[0] - 5;
       MidpUtil.setMarqueeChars(gaugeDataA, (selectedRecord.attributes[0]));
       MidpUtil.setMarqueeChars(gaugeDataB, (selectedRecord.attributes[19]));
      }
        redrawPending = false;
       }
      if((heldKeys & 0x4000) != 0 && !listMenuOpen) {
      if(profileList.size() > 0){
        highlight+=1;
        if(highlight > profileList.size() - 1) {
         highlight = profileList.size() - 1;
        }
       selectedRecord = (Compatibility)(profileList.elementAt(highlight));

       MidpUtil.selectNext(listLayout, itemList, itemImages);
       rendererIndex = selectedRecord.getValue(21)[0] - 5;
       MidpUtil.setMarqueeChars(gaugeDataA, (selectedRecord.attributes[0]));
       MidpUtil.setMarqueeChars(gaugeDataB, (selectedRecord.attributes[19]));
      }
        redrawPending = false;
      }


                heldKeys = 0;
                pressedKeys = 0;
    }




  public void initBrowseScreen() {
   normalLabels = new char[6][];
   normalLabels[0] = labels[98];
   normalLabels[1] = labels[99];
   normalLabels[2] = labels[39];
   normalLabels[3] = labels[28];
   normalLabels[4] = labels[29];
   normalLabels[5] = labels[37];

   alternateLabels = new char[3][];
   alternateLabels[0] = labels[100];
   alternateLabels[1] = labels[29];
   alternateLabels[2] = labels[37];


   activeLabels = normalLabels;
              browseState = -1;
   browseFrame = MidpUtil.createBoxLayout(buttonImages[4], buttonImages[0], buttonImages[2],
                                          1, barImages[2].getHeight() + 20,
                                          203 - buttonImages[0].getHeight() - (barImages[2].getHeight() + 20),
                                          0);

   scrollHeight = 203 - buttonImages[0].getHeight() - (barImages[2].getHeight() + 20);

   listX = 1 + (buttonImages[2].getWidth() >> 1) + 5;
   listY = barImages[2].getHeight() + 20 + buttonImages[4].getHeight() + 5;

   textLayoutA = MidpUtil.createMarquee(15, 15, 115);
   textLayoutB = MidpUtil.createMarquee(15, 15, 115);
  }

  public synchronized void checkBrowseTimeouts() {
    if(browseState == -1 && repeatBrowsing) { // 20 second idle timeout
      if(System.currentTimeMillis() - idleSince > 20000) {
        startBrowsing();
      }
    }
    if(browseState == 2 && (System.currentTimeMillis() - lastQueryTime > 10000)) { // 10 second timeout, the entry gets the timeout label
      rowStatusTexts.setElementAt(labels[14], queryIndex);

      redrawPending = false;
      continueBrowse(queryIndex);
    }


  if(pressedKeys == 2048) LogScreen.show(midlet, this);


    if(browseState == 3 && System.currentTimeMillis() - pendingSince > 10000) { // 10 second timeout
        rowStatusTexts.setElementAt(labels[14], pendingIndex);
        redrawPending = false;
        continueBrowse(pendingIndex);
    }
  }
    public boolean progressVisible = false;
    public int menuSelection;
    public boolean menuNeedsInit = true;
    public int selectedIndex = 0;
    public int firstVisibleIndex = 0;
    public Vector displayTexts = new Vector();
    public Vector entryObjects = new Vector();
    public boolean browsing = false;
    public static int canvasHeight;
    public int optionIndex = 0;
    public Image[] cellImages;
    public Compatibility profileRecord = new Compatibility(false);

    /**
     * Called by the scanner when a service search ends. When services were found, only the first
     * UUID is used to send the profile request. Otherwise the row gets its device name back and
     * the label is set to labels[19]. Then browsing moves on to the next device.
     */
    public synchronized void onServicesDiscovered(int deviceIndex, ServiceRecord[] records, String[] uuids, int count) {
        try {
            redrawPending = false;
            if (count > 0) {
                queryEntry(uuids[0], deviceIndex);
            } else {
                browseState = -1;
                displayTexts.setElementAt(BluetoothScanner.getDeviceNames()[deviceIndex], deviceIndex);
                rowStatusTexts.setElementAt(labels[19], deviceIndex);
                if (deviceIndex == selectedIndex) {
                    MidpUtil.setMarqueeChars(textLayoutB, labels[19]);
                    MidpUtil.setMarqueeString(textLayoutA, BluetoothScanner.getDeviceNames()[deviceIndex]);
                }
                continueBrowse(deviceIndex);
            }
        } catch (Exception e) {
        }
    }

    public synchronized void paintBrowseScreen(Graphics graphics) {
        // The short menu (alternateLabels) is used while any search, request or submenu is active.
        // Its entries are handled by the second switch below.
        if (!browsing && browseState == -1 && !repeatBrowsing) {
            activeLabels = normalLabels;
        } else {
            activeLabels = alternateLabels;
        }
        checkBrowseTimeouts();

        // redrawPending false means the whole list must be repainted on the next frame. Any
        // state change clears it.
        if (!redrawPending) {
            MidpUtil.fillRectAtOrigin(graphics, 0xFFFFFF, 176, 220, true);
            MidpUtil.drawBox(graphics, buttonImages[4], buttonImages[0], buttonImages[2], browseFrame);
            MidpUtil.drawTiledText(graphics, arrowImages[0], 10, browseFrame[13] + 2, menuColors, font, labels[59], 1, 0, 32);
            if (displayTexts.size() > 0) {
                for (int i = firstVisibleIndex; i < firstVisibleIndex + 4 && i < displayTexts.size(); i++) {
                    try {
                        int textX = listX + listRenderers[0].frameWidth + 5;
                        if (displayTexts.elementAt(i) instanceof char[]) {
                            // Row y is listY + row * (icon height + 5), where row counts from
                            // firstVisibleIndex. The name sits half an icon down, less one font
                            // height, and the status label is drawn below it.
                            MidpUtil.drawCharsFitted(graphics, textX, listY + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5) + (listRenderers[0].frameHeight >> 1) - font.frameHeight, (char[]) displayTexts.elementAt(i), ((char[]) displayTexts.elementAt(i)).length, 0, 115);
                        }
                        if (displayTexts.elementAt(i) instanceof String) {
                            MidpUtil.drawTextFitted(graphics, textX, listY + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5) + (listRenderers[0].frameHeight >> 1) - font.frameHeight, (String) displayTexts.elementAt(i), 0, 115);
                        }
                        // fitLen + 1 is the number of characters passed for drawing. For example,
                        // if fitCharCount returns 5, six characters are drawn.
                        int fitLen = MidpUtil.fitCharCount(font, (char[]) rowStatusTexts.elementAt(i), ((char[]) rowStatusTexts.elementAt(i)).length, MidpUtil.letterSpacing, 115);
                        MidpUtil.drawCharsDefault(graphics, textX, listY + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5) + (listRenderers[0].frameHeight >> 1) + 2 + 2, (char[]) rowStatusTexts.elementAt(i), fitLen + 1, Graphics.VCENTER);
                        if (i == selectedIndex) {
                            MidpUtil.drawRect(graphics, 0x77BFFF, listX - 2, listY - 2 + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5), 164 - listX - 2, listRenderers[0].frameHeight + 2, true);
                        }
                    } catch (Exception e) {
                    }
                }
                if (selectedIndex != displayTexts.size() - 1) {
                    // The bar position is a percentage: row 3 of 10 gives 3*100/10 = 30. On the
                    // last row the formula would give only 90, so 100 is passed directly.
                    MidpUtil.drawTriBar(graphics, 168, browseFrame[13] + buttonImages[4].getHeight(), (selectedIndex * 100) / displayTexts.size(), 0, scrollHeight - 20, iconImage, true, 2, 8);
                } else {
                    MidpUtil.drawTriBar(graphics, 168, browseFrame[13] + buttonImages[4].getHeight(), 100, 0, scrollHeight - 20, iconImage, true, 2, 8);
                }
            }
        }
        // Icons and the scrolling text of the selected row are redrawn on every frame, even when
        // the static part is skipped, so the animations keep moving.
        if (popupMenu[9] == 0 && displayTexts.size() > 0) {
            try {
                for (int i = firstVisibleIndex; i < firstVisibleIndex + 4 && i < displayTexts.size(); i++) {
                    if (entryObjects.elementAt(i) instanceof String) {
                        listRenderers[10].paintAt(graphics, listX, listY + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5));
                        listRenderers[10].advanceFrame();
                    } else if (entryObjects.elementAt(i) instanceof Compatibility) {
                        int iconIdx = findProfileId((Compatibility) entryObjects.elementAt(i));
                        if (iconIdx == -1) {
                            listRenderers[10].paintAt(graphics, listX, listY + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5));
                            listRenderers[10].advanceFrame();
                        } else {
                            listRenderers[iconIdx].paintAt(graphics, listX, listY + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5));
                            listRenderers[iconIdx].advanceFrame();
                        }
                    }
                    if (i == selectedIndex) {
                        int textX = listX + listRenderers[0].frameWidth + 5;
                        MidpUtil.fillRect(graphics, 0xFFFFFF, textX - 2, listY - 4 + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5) + (listRenderers[0].frameHeight >> 1) - font.frameHeight, 118, (font.frameHeight + 2) * 2 + 4, true);
                        if (displayTexts.elementAt(i) instanceof char[]) {
                            MidpUtil.drawScrolledChars(graphics, textX, listY + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5) + (listRenderers[0].frameHeight >> 1) - font.frameHeight, (char[]) displayTexts.elementAt(i), textLayoutA, 0);
                        }
                        if (displayTexts.elementAt(i) instanceof String) {
                            MidpUtil.drawScrolledString(graphics, textX, listY + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5) + (listRenderers[0].frameHeight >> 1) - font.frameHeight, (String) displayTexts.elementAt(i), textLayoutA, 0);
                        }
                        MidpUtil.drawScrolledChars(graphics, textX, listY + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5) + (listRenderers[0].frameHeight >> 1) + 2 + 2, (char[]) rowStatusTexts.elementAt(i), textLayoutB, Graphics.VCENTER);
                        MidpUtil.advanceScroll(textLayoutA);
                        MidpUtil.advanceScroll(textLayoutB);
                        MidpUtil.drawRect(graphics, 0x77BFFF, listX - 2, listY - 2 + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5), 164 - listX - 2, listRenderers[0].frameHeight + 2, true);
                    }
                }
            } catch (Exception e) {
            }
        }
        //menu slides
        if (menuNeedsInit || !redrawPending) {
            MidpUtil.drawMenu(graphics, listView, popupMenu, menuSelection, activeLabels, false);
            paintButtons(graphics, true, 0, 1, 3, -1);
            menuNeedsInit = false;
            redrawPending = true;
        }
        if (!MidpUtil.isMenuSettled(listView, popupMenu, activeLabels)) {
            if (popupMenu[9] == 0) {
                redrawPending = false;
            } else {
                menuNeedsInit = true;
            }
        }
        if (browseState != -1) {
            MidpUtil.drawCharsDefault(graphics, 176, 28, labels[92], labels[92].length, Graphics.RIGHT);
        }
        if (popupMenu[9] == 1) {
            if (pressedKeys == 4096) {
                menuSelection++;
                // Menu selection wraps around at both ends of activeLabels.
                if (menuSelection >= activeLabels.length) {
                    menuSelection = 0;
                }
            }
            if (pressedKeys == 32768) {
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = activeLabels.length - 1;
                }
            }
            // 0x50000 covers both 0x40000 and 0x10000, so either of those key codes confirms the
            // menu choice.
            if ((pressedKeys & 0x50000) != 0) {
                if (browseState == -1 && !repeatBrowsing) {
                    MidpUtil.closeMenu(popupMenu);
                    softKeys[3].currentFrame = 0;
                    redrawPending = false;
                    switch (menuSelection) {
                        case 0:
                            startBrowsing();
                            break;
                        case 1:
                            openSelectedEntry(graphics);
                            break;
                        case 2:
                            resetChat(graphics);
                            setStateWithFade(graphics, 2, 0xFFFFFF);
                            break;
                        case 3:
                            repeatBrowsing = true;
                            startBrowsing();
                            break;
                        case 4:
                            goHome(graphics);
                            break;
                    }
                } else {
                    MidpUtil.toggleMenu(popupMenu);
                    softKeys[3].currentFrame = 0;
                    redrawPending = false;
                    switch (menuSelection) {
                        case 0:
                            cancelAction(graphics);
                            break;
                        case 1:
                            goHome(graphics);
                            break;
                    }
                }
                menuSelection = 0;
            }
            if (pressedKeys != 0) {
                pressedKeys = 0;
                if (popupMenu[9] == 0) {
                    redrawPending = false;
                } else {
                    menuNeedsInit = true;
                }
            }
        } else {
            if ((heldKeys & 0x40000) != 0) {
                softKeys[3].currentFrame = 1;
            }
            if (pressedKeys == 262144) {
                MidpUtil.toggleMenu(popupMenu);
                pressedKeys = 0;
            }
            if (pressedKeys == 65536) {
                if (browseState == -1) {
                    if (displayTexts.size() == 0) {
                        startBrowsing();
                    } else if (MidpUtil.equalChars((char[]) rowStatusTexts.elementAt(selectedIndex), labels[15])) {
                        resetChat(graphics);
                        setStateWithFade(graphics, 2, 0xFFFFFF);
                    } else {
                        openSelectedEntry(graphics);
                    }
                } else {
                    cancelAction(graphics);
                }
            }
            if (pressedKeys == 32768) {
                if (displayTexts.size() != 0) {
                    selectedIndex++;
                    if (selectedIndex >= displayTexts.size()) {
                        selectedIndex = displayTexts.size() - 1;
                    }
                    // Clamping keeps selectedIndex inside 0 to size-1. The text layouts are
                    // rebuilt because the scroll state belongs to the selected row only.
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                    if (selectedIndex - firstVisibleIndex > 3) {
                        firstVisibleIndex = selectedIndex - 4 + 1;
                    }
                    if (firstVisibleIndex + 4 > displayTexts.size()) {
                        firstVisibleIndex = displayTexts.size() - 4;
                    }
                    if (firstVisibleIndex < 0) {
                        firstVisibleIndex = 0;
                    }
                    if (displayTexts.elementAt(selectedIndex) instanceof String) {
                        MidpUtil.setMarqueeString(textLayoutA, (String) displayTexts.elementAt(selectedIndex));
                    }
                    if (displayTexts.elementAt(selectedIndex) instanceof char[]) {
                        MidpUtil.setMarqueeChars(textLayoutA, (char[]) displayTexts.elementAt(selectedIndex));
                    }
                    MidpUtil.setMarqueeChars(textLayoutB, (char[]) rowStatusTexts.elementAt(selectedIndex));
                }
            }
            if (pressedKeys == 4096) {
                if (displayTexts.size() != 0) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                    if (selectedIndex - firstVisibleIndex < 0) {
                        firstVisibleIndex = selectedIndex;
                    }
                    if (firstVisibleIndex + 4 > displayTexts.size()) {
                        firstVisibleIndex = displayTexts.size() - 4;
                    }
                    if (firstVisibleIndex < 0) {
                        firstVisibleIndex = 0;
                    }
                    if (displayTexts.elementAt(selectedIndex) instanceof String) {
                        MidpUtil.setMarqueeString(textLayoutA, (String) displayTexts.elementAt(selectedIndex));
                    }
                    if (displayTexts.elementAt(selectedIndex) instanceof char[]) {
                        MidpUtil.setMarqueeChars(textLayoutA, (char[]) displayTexts.elementAt(selectedIndex));
                    }
                    MidpUtil.setMarqueeChars(textLayoutB, (char[]) rowStatusTexts.elementAt(selectedIndex));
                }
            }
        }
        if (pressedKeys != 0) {
            pressedKeys = 0;
            redrawPending = false;
        }

    }

    private void clearLists() {
        displayTexts.removeAllElements();
        entryObjects.removeAllElements();
        rowStatusTexts.removeAllElements();
        entryValues.removeAllElements();
        profiles.removeAllElements();
        profileNames.removeAllElements();
        clearChatProfiles();
    }

    private void startBrowsing() {
        browsing = true;
        browseState = 0;
        clearLists();
        try {
            BluetoothScanner.startDiscovery(this);
        } catch (Exception e) {
            onDevicesDiscovered(null, null, null, 0);
        }
        redrawPending = false;
    }

    private void goHome(Graphics graphics) {
        MidpUtil.closeMenu(popupMenu);
        setStateWithFade(graphics, 10, 0xFFFFFF);
        cancelAction(graphics);
        repeatBrowsing = false;
        redrawPending = false;
        browseState = -1;
        buttons[1].setFrameIndex(1);
    }

    private void openSelectedEntry(Graphics graphics) {
        if (displayTexts.size() > 0) {
            int selected = selectedIndex;
            // The "world" text comes from the placeholder value that onDeviceFound stores. Rows
            // still holding it have no service UUID yet, so they are browsed. Other rows already
            // have a UUID and are queried directly.
            if (((String) entryValues.elementAt(selected)).indexOf("world") != -1) {
                browseEntry(selected);
            } else {
                queryEntry((String) entryValues.elementAt(selected), selected);
            }
        }
    }

    /**
     * State 0 leaves browseState alone. The inquiry's completion callback calls continueBrowse,
     * and since browsing is now false, that returns browseState to -1. State 3 goes through
     * continueBrowse for the same reason.
     */
    private void cancelAction(Graphics graphics) {
        repeatBrowsing = false;
        browsing = false;
        if (browseState == 0) {
            BluetoothScanner.stopInquiry();
        } else if (browseState == 1) {
            BluetoothScanner.stopServiceSearch();
            browseState = -1;
        } else if (browseState == 2) {
            DataSender.stop();
            browseState = -1;
        } else if (browseState == 3) {
            continueBrowse(pendingIndex);
        }
    }

    public boolean containsRecord(Compatibility li) {
        for (int i = 0; i < profiles.size(); i++) {
            if (MidpUtil.equalChars(((Compatibility) profiles.elementAt(i)).getValue(3), li.getValue(3))) {
                return true;
            }
        }
        return false;
    }

    public int findRecordIndex(String s) {
        for (int i = 0; i < profiles.size(); i++) {
            if (((String) profileNames.elementAt(i)).compareTo(s) == 0) {
                return i;
            }
        }
        return -1;
    }

    public int findNameIndex(String s) {
        for (int i = 0; i < profileNames.size(); i++) {
            if (((String) profileNames.elementAt(i)).compareTo(s) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * findProfileSubValue gives -2 for no signal. -1 means no state, and then a match score over 50
     * selects signal 4 instead of 0. States 0 to 2 map to signals 1, 3 and 2.
     */
    public void notifyRecordStatus(Compatibility li) {
        try {
            int signal = findProfileSubValue(li);
            if (signal == -1) {
                if (profileRecord.matchScore(li) > 50) {
                    MidpUtil.playSound(4, 1, true);
                } else {
                    MidpUtil.playSound(0, 1, true);
                }
            } else if (signal != -2) {
                if (signal == 0) {
                    MidpUtil.playSound(1, 1, true);
                }
                if (signal == 1) {
                    MidpUtil.playSound(3, 1, true);
                }
                if (signal == 2) {
                    MidpUtil.playSound(2, 1, true);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A profile is skipped when one with the same value 3 is already stored. A profile from a
     * sender name already listed replaces that entry in place. profiles and profileNames are
     * always grown together, so one index serves both.
     */
    public synchronized void addRecord(Compatibility li) {
        if (!containsRecord(li)) {
            int idx = findRecordIndex(MidpUtil.readRecordUrl(connectionInfo.getReceivedData()));
            if (idx == -1) {
                notifyRecordStatus(li);
                profiles.addElement(li);
                profileNames.addElement(MidpUtil.readRecordUrl(connectionInfo.getReceivedData()));
                if (li.getValue(3) != null) {
                    addChatProfile(li.getValue(3));
                } else {
                    MidpUtil.clearBuffer();
                    MidpUtil.appendChars(labels[115]);
                    addChatProfile(MidpUtil.getBufferChars());
                }
            } else {
                profiles.setElementAt(li, idx);
                setProfileTab(li.getValue(3), idx);
            }
        }
    }

    public synchronized void onConnectionOpened(Object connection) {
        statusText = labels[102];
        redrawStatus = true;
    }

    /**
     * The record type selects the handling. Type 0 is a peer's request: store the profile and
     * answer with our own as type 1. Type 1 is a reply to our request. Type 2 updates a value text
     * by peer name.
     */
    public synchronized void onDataReceived(Object connection) {
        try {
            BluetoothServer conn = (BluetoothServer) connection;
            statusText = labels[103];
            redrawStatus = true;
            if (MidpUtil.readRecordType(conn.getReceivedData()) == 0) {
                redrawPending = false;

                Compatibility otherProfile = new Compatibility(true);
                try {
                    otherProfile.load(MidpUtil.stripRecordHeader(conn.getReceivedData(), true, true));
                    addRecord(otherProfile);

                    // The reply is sent back to the address read from the incoming record, with
                    // progress id 1. That id is below 100, so onProgress ignores it.
                    DataSender.send(MidpUtil.buildRecord(1, connectionInfo.getServerUrl(), myProfile.save()), MidpUtil.readRecordUrl(conn.getReceivedData()), this, 1);
                    System.gc();
                } catch (Exception e) {
                    LogScreen.appendLog(" ON PROFILE SEND IN REQUEST:" + e.toString());
                }
            } else if (MidpUtil.readRecordType(conn.getReceivedData()) == 1) {
                redrawPending = false;

                Compatibility profile = new Compatibility(true);
                int idx = -1;
                try {
                    profile.load(MidpUtil.stripRecordHeader(conn.getReceivedData(), true, true));
                    String peer = MidpUtil.readRecordAddress(conn.getReceivedData());
                    // The sender's row is found by matching its name inside the stored UUID
                    // strings. When no row matches, the profile is still kept through addRecord.
                    for (int i = 0; i < displayTexts.size(); i++) {
                        if (((String) entryValues.elementAt(i)).indexOf(peer) != -1) {
                            idx = i;
                            break;
                        }
                    }
                    if (idx != -1) {
                        char[] nameChars = profile.getValue(3);
                        char[] scoreChars = MidpUtil.formatNumber(profileRecord.matchScore(profile), true);
                        // The row text is built as name, or labels[115] when the profile has no
                        // name, followed by the separator characters and the match score.
                        MidpUtil.clearBuffer();
                        if (nameChars != null) {
                            MidpUtil.setCharBuffer(nameChars, nameChars.length);
                        } else {
                            MidpUtil.appendChars(labels[115]);
                        }
                        MidpUtil.appendChar('\u00b5');
                        MidpUtil.appendChar(';');
                        MidpUtil.appendChar('\u00b5');
                        MidpUtil.appendChars(scoreChars);
                        MidpUtil.appendChar('@');
                        displayTexts.setElementAt(MidpUtil.getBufferChars(), idx);
                        if (idx == selectedIndex) {
                            MidpUtil.setMarqueeChars(textLayoutB, labels[15]);
                            MidpUtil.setMarqueeChars(textLayoutA, (char[]) displayTexts.elementAt(selectedIndex));
                        }
                        rowStatusTexts.setElementAt(labels[15], idx);
                        entryObjects.setElementAt(profile, idx);
                    }
                    addRecord(profile);
                    System.gc();
                } catch (Exception e) {
                }
                // A reply ends the wait for this device, and browsing resumes after the row that
                // sent the request (pendingIndex).
                browseState = -1;
                continueBrowse(pendingIndex);
            } else if (MidpUtil.readRecordType(conn.getReceivedData()) == 2) {
                redrawUpperPanel = true;
                try {
                    int idx = findNameIndex(MidpUtil.readRecordUrl(conn.getReceivedData()));
                    if (idx != -1) {
                        addHistoryLine(idx, MidpUtil.bytesToChars(MidpUtil.stripRecordHeader(conn.getReceivedData(), true, true)), true);
                        System.gc();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            LogScreen.appendLog(e.toString());
            LogScreen.show(midlet, this);
        }
    }

    /**
     * Only sends of chat messages (ids 200 and up) change the status line.
     */
    public synchronized void onSendStarted(int id) {
        if (id >= 200) {
            redrawStatus = true;
            statusText = labels[101];
        }
    }

    public synchronized void onProgress(int id, int action) {
        // Ids from 200 up belong to chat messages. id % 200 picks the entry in draftTexts and
        // draftLayouts, which must both already hold that index.
        if (id >= 200) {
            try {
                if (1 == action) {
                    int index = id % 200;
                    addHistoryLinePart(index, (char[]) draftTexts.elementAt(index), ((int[]) draftLayouts.elementAt(index))[9], false);
                    MidpUtil.resetLayout((int[]) draftLayouts.elementAt(index));
                    layoutDraft();
                    redrawLowerPanel = true;
                    redrawUpperPanel = true;
                    redrawStatus = true;
                    statusText = labels[103];
                    LayoutData.rowCount--;
                } else if (2 == action) {
                    redrawStatus = true;
                    statusText = labels[55];
                }
            } catch (Exception e) {
            }
        }
        // ids 100..199 are replies to profile requests sent by queryEntry
        if (id >= 100 & id < 200) {
            redrawPending = false;
            if (action == 2) {
                rowStatusTexts.setElementAt(labels[16], id % 100);
                if (id % 100 == selectedIndex) {
                    MidpUtil.setMarqueeChars(textLayoutB, labels[16]);
                }
                browseState = -1;
                continueBrowse(id % 100);
            } else if (action == 1) {
                pendingIndex = id % 100;
                rowStatusTexts.setElementAt(labels[17], id % 100);
                if (id % 100 == selectedIndex) {
                    MidpUtil.setMarqueeChars(textLayoutB, labels[17]);
                }
                pendingSince = System.currentTimeMillis();
                browseState = 3;
            }
        }
    }

    /**
     * The inquiry has finished. Starting at -1 makes the service walk begin with row 0.
     */
    public synchronized void onDevicesDiscovered(RemoteDevice[] devices, String[] profileNames, String[] uuids, int count) {
        redrawPending = false;
        browseState = 4;
        continueBrowse(-1);
    }

    /**
     * Each found device adds one element to each of the four parallel vectors. Every later index
     * lookup relies on the four vectors staying the same length. The newest device becomes the
     * selection, and the window is scrolled so it is visible.
     */
    public synchronized void onDeviceFound(RemoteDevice device, String name, String uuid) {
        redrawPending = false;
        displayTexts.addElement(name);
        rowStatusTexts.addElement(labels[18]);
        entryValues.addElement("world is just a rude place");
        entryObjects.addElement("null");
        selectedIndex = displayTexts.size() - 1;
        // The window shows 4 rows. For example, with 10 rows and row 7 selected, firstVisibleIndex
        // becomes 7 - 4 + 1 = 4, so rows 4 to 7 are shown. It is then clamped so it never runs
        // past the end or below 0.
        if (selectedIndex - firstVisibleIndex > 3) {
            firstVisibleIndex = selectedIndex - 4 + 1;
        }
        if (firstVisibleIndex + 4 > displayTexts.size()) {
            firstVisibleIndex = displayTexts.size() - 4;
        }
        if (firstVisibleIndex < 0) {
            firstVisibleIndex = 0;
        }
        MidpUtil.setMarqueeString(textLayoutA, name);
        MidpUtil.setMarqueeChars(textLayoutB, labels[18]);
    }

    /**
     * Passing -1 starts the walk at row 0, because the index is incremented before browseEntry.
     * After a cancel, browsing is false, so this only returns browseState to idle.
     */
    public synchronized void continueBrowse(int lastIndex) {
        if (!browsing) {
            browseState = -1;
        } else {
            lastIndex++;
            browseEntry(lastIndex);
        }
    }

    /**
     * Starts a service search on one device per call. Each search result comes back through
     * onServicesDiscovered, which calls continueBrowse, so the rows are visited one at a time in
     * order. An index past the end finishes browsing and stamps idleSince.
     */
    public synchronized void browseEntry(int index) {
        if (index < displayTexts.size()) {
            try {
                redrawPending = false;
                browseState = 1;
                rowStatusTexts.setElementAt(labels[20], index);
                if (index == selectedIndex) {
                    MidpUtil.setMarqueeChars(textLayoutB, labels[20]);
                }
                BluetoothScanner.startServiceSearch(index, BluetoothScanner.getFoundDevices()[index], this);
            } catch (Exception e) {
                onServicesDiscovered(index, null, null, 0);
            }
        } else {
            browsing = false;
            browseState = -1;
            idleSince = System.currentTimeMillis();
        }
    }

    /**
     * Marks the row as sending (state 2) and stores the UUID in entryValues. That makes the row no
     * longer match "world", so later opens query it directly. Progress arrives under id 100 + row.
     */
    public synchronized void queryEntry(String uuid, int queryIndex) {
        try {
            browseState = 2;
            lastQueryTime = System.currentTimeMillis();
            this.queryIndex = queryIndex;
            rowStatusTexts.setElementAt(labels[21], queryIndex);
            if (queryIndex == selectedIndex) {
                MidpUtil.setMarqueeChars(textLayoutB, labels[21]);
            }
            entryValues.setElementAt(uuid, queryIndex);
            DataSender.send(MidpUtil.buildRecord(0, connectionInfo.getServerUrl(), myProfile.save()), uuid, this, 100 + queryIndex);
        } catch (Exception e) {
        }
    }

    public void loadImages() {
        cellImages = MidpUtil.createImages(MidpUtil.resData, FrameTables.cellImageOffsets, FrameTables.cellImageLengths);
        cellSprite = new AnimatedSprite();
        cellSprite.setImages(cellImages);
        cellSprite.clipEnabled = true;
    }

    public void initChat() {
        gridScroll = 0;
        selectedCell = 0;
        optionIndex = 0;
        activeColumn = 1;
        for (int i = 0; i < panelTabBoxes.length; i++) {
            panelTabBoxes[i] = new Vector();
        }
        for (int i = 0; i < panelTabBoxes.length; i++) {
            panelTabItems[i] = new Vector();
        }
        optionNames = new char[5][];
        optionNames[0] = labels[94];
        optionNames[1] = labels[97];
        optionNames[2] = labels[22];
        optionNames[3] = labels[29];
        optionNames[4] = labels[37];
        // The first header reserves 30 pixels above the 55-pixel lower panel. canvasHeight repeats
        // the same height so both stay equal.
        panelFrames[0] = MidpUtil.createBoxLayout(buttonImages[4], buttonImages[0], buttonImages[2], 1, 10, 220 - barImages[0].getHeight() - 2 - 55 - 30, 0);
        panelFrames[1] = MidpUtil.createBoxLayout(buttonImages[4], buttonImages[0], buttonImages[2], 1, 220 - barImages[0].getHeight() - 2 - 55, 55, 0);
        canvasHeight = 220 - barImages[0].getHeight() - 2 - 55 - 30;
        panelTabStates[0] = MidpUtil.createMenuState(panelFrames[0][12] + 9, panelFrames[0][13] + 1, 32, buttonImages[4].getWidth() - 20, 1, 0, 6, 0, 1, 3, 6, 6);
        panelTabStates[1] = MidpUtil.createMenuState(panelFrames[1][12] + 9, panelFrames[1][13] + 1, 32, buttonImages[4].getWidth() - 20, 1, 0, 2, 0, 1, 3, 6, 6);
        MidpUtil.addItemAndScroll(firstButton, panelTabBoxes[1], panelTabItems[1], panelTabStates[1], arrowImages[0], 0, -2, true);
        MidpUtil.addItem(focusedItem, panelTabBoxes[1], panelTabItems[1], panelTabStates[1], arrowImages[0], 0, -2);
    }

    public void ignoreEvent(int first, int second) {
    }

   public Image leftButtons1 = null;
   public Image leftButtons2a = null;
   public Image[] panelImages = null;

   public int tabOffsetX=0;
   public static final int[] xMoves = {24, 91, 39, 52, 93, 87};
   public boolean changesMade=false;
   public int debugLevel=0;
   public long lastAction=0L;
   public int[][] panelFrames=new int[2][];
   // which items should be displayed in each of the two list boxes
   public Vector[] panelTabBoxes=new Vector[2];
   public Vector[] panelTabItems=new Vector[2]; // scrollable selection box
   // currently selected item in each of the two boxes
   public int[][] panelTabStates=new int[2][];
   // active column: -1 is the options menu, 0 the profile list, 1 the editor, 2 the cell grid
   public int activeColumn=1;
   public int previousColumnMode=0; // column to return to when the options menu closes

   public boolean redrawMenu=false;
   public boolean redrawSoftKeys=true;
   public boolean redrawLowerPanel=true;
   public boolean redrawUpperPanel=true;
   public boolean redrawStatus=true;
   // cellImages animation
   public AnimatedSprite cellSprite;
   public int selectedCell=0;

   public Vector historyTexts=new Vector();
   public Vector draftTexts=new Vector();
   public Vector draftLayouts=new Vector();
   public Vector historyLayouts=new Vector();


   private long lastSend;

   public void drawCells(Graphics graphics, int x, int y, int maxWidth, int maxHeight, int verticalOffset, int selection) {
      int wrapCount=0;
      int rowOffset=0;
      // The last entry of cellImages is never drawn as a cell of its own: it is the frame used for
      // every unselected cell, so only the selected index shows its own frame.
      for (int i=0; i<cellImages.length-1; i++) {
         cellSprite.frameIndex=i;
         // Cells flow left to right and wrap when the next one would not fit; the test is strict,
         // so a cell that would end exactly at maxWidth also wraps.
         if (wrapCount+cellSprite.frameWidth<maxWidth) {
            if (selection==i) {
               // A cell is painted only when it lies wholly inside 0..maxHeight after applying
               // verticalOffset, so partly scrolled rows are skipped rather than clipped.
               if (rowOffset+verticalOffset>=0&&rowOffset+verticalOffset+cellSprite.frameHeight<=maxHeight) {
                  cellSprite.paintAnchored(graphics, x+wrapCount, y+rowOffset+verticalOffset, 0);
               }
            } else {
               // Unselected cells all share the final frame; the frame is set again on each pass
               // because the selected cell changed it.
               cellSprite.frameIndex=cellImages.length-1;
               if (rowOffset+verticalOffset>=0&&rowOffset+verticalOffset+cellSprite.frameHeight<=maxHeight) {
                  cellSprite.paintAnchored(graphics, x+wrapCount, y+rowOffset+verticalOffset, 0);
               }
            }
            wrapCount+=cellSprite.frameWidth;
         } else {
            // 'soft wrap': start the cell on the next line if it can't fit on the current line
            int lineStart=0;
            // The wrapped cell starts a new row one cell height lower; rowOffset never goes back,
            // so rows only grow downward.
            rowOffset+=cellSprite.frameHeight;
            if (selection==i) {
               if (rowOffset+verticalOffset>=0&&rowOffset+verticalOffset+cellSprite.frameHeight<=maxHeight) {
                  cellSprite.paintAnchored(graphics, x+lineStart, y+rowOffset+verticalOffset, 0);
               }
            } else {
               cellSprite.frameIndex=cellImages.length-1;
               if (rowOffset+verticalOffset>=0&&rowOffset+verticalOffset+cellSprite.frameHeight<=maxHeight) {
                  cellSprite.paintAnchored(graphics, x+lineStart, y+rowOffset+verticalOffset, 0);
               }
            }
            // After a wrap the next cell continues right of the wrapped one, e.g. with width 20
            // the next cell starts at x+20.
            wrapCount=lineStart+cellSprite.frameWidth;
         }
      }
   }

   public void layoutCellGrid(int maxWidth, int maxHeight) {
      int wrapCount=0;
      int rowOffset=0;
      for (int i=0; i<=selectedCell; i++) {
         if (wrapCount+cellSprite.frameWidth<maxWidth) {
            wrapCount+=cellSprite.frameWidth;
         } else {
            rowOffset+=cellSprite.frameHeight;
            wrapCount=cellSprite.frameWidth;
         }
      }
      if (rowOffset+gridScroll<0) gridScroll=-rowOffset;
      if (rowOffset+gridScroll+cellSprite.frameHeight>maxHeight) gridScroll=maxHeight-cellSprite.frameHeight-rowOffset;
   }

   public void resetChat(Graphics graphics) {
      // Clears the whole 176 by 220 area and raises every redraw flag so the next frame repaints
      // everything from scratch.
      MidpUtil.fillRectAtOrigin(graphics, 0xFFFFFF, 176, 220, true);
      redrawUpperPanel=true;
      redrawLowerPanel=true;
      redrawSoftKeys=true;
      redrawMenu=true;
      activeColumn=1;
      firstButton.currentFrame=0;
      focusedItem.currentFrame=0;
      optionIndex=0;
      for (int i=0; i<2; i++) {
         // Both list boxes go back to their first item, so the profile list and the editor list
         // start at the top.
         MidpUtil.selectFirst(panelTabStates[i], panelTabBoxes[i], panelTabItems[i]);
      }
      firstButton.setFrameIndex(0);
      focusedItem.setFrameIndex(1);
      layoutDraft();
      // Entry 103 of labels is the status text shown after a reset.
      statusText=labels[103];
      redrawStatus=true;
   }

   public void clearChatProfiles() {
      MidpUtil.clearItems(panelTabBoxes[0], panelTabItems[0], panelTabStates[0]);
      historyLayouts.removeAllElements();
      draftLayouts.removeAllElements();
      historyTexts.removeAllElements();
      draftTexts.removeAllElements();
      // The four per-profile vectors are cleared together so their indexes stay matched to the
      // items in the first list box.
      System.gc();
   }

   public void setProfileTab(char[] label, int position) {
      MidpUtil.setItem(label, panelTabBoxes[0], panelTabItems[0], panelTabStates[0], arrowImages[0], position);
   }

   public void addChatProfile(char[] text) {

      // Each profile adds one entry to draftLayouts, draftTexts, historyLayouts and
      // historyTexts; all four must stay the same length and order as the items of panelTabBoxes[0],
      // since they are all indexed by the selected item.
      draftLayouts.addElement(MidpUtil.createViewport(11, panelFrames[1][13]+buttonImages[4].getHeight(), panelFrames[1][0]-22, 55-buttonImages[4].getHeight()-4, 2, 4, 2, 0));
      MidpUtil.setPadding((int[]) draftLayouts.elementAt(draftLayouts.size()-1), 0xffffff, 0xffffff, 0, 0, 0, 0);
      // Slot 10 of the new viewport is set to -1 before any text exists for it.
      MidpUtil.setLayoutSlot((int[]) draftLayouts.elementAt(draftLayouts.size()-1), 10, -1);

      draftTexts.addElement(MidpUtil.emptyChars());
      // The description viewport uses the upper box geometry (panelFrames[0]) and the full
      // canvas height, while the edit viewport above uses the lower box and a fixed 55 pixel band.
      historyLayouts.addElement(MidpUtil.createViewport(11, panelFrames[0][13]+buttonImages[4].getHeight(), panelFrames[0][0]-22, canvasHeight-buttonImages[4].getHeight()-4, 2, 4, 2, 0));
      MidpUtil.setPadding((int[]) historyLayouts.elementAt(historyLayouts.size()-1), 0xffffff, 0xffffff, 0, 0, 0, 0);
      // Index 5 of panelTabStates holds the selected item, -1 when nothing is selected; the
      // first label added while nothing is selected becomes selected, and its edit layout is
      // prepared right away.
      if (panelTabStates[0][5]==-1) {
         MidpUtil.addItemAndScroll(text, panelTabBoxes[0], panelTabItems[0], panelTabStates[0], arrowImages[0], 0, 2, true);
         layoutDraft();
      } else
         MidpUtil.addItemAndScroll(text, panelTabBoxes[0], panelTabItems[0], panelTabStates[0], arrowImages[0], 0, 2, false);

      historyTexts.addElement(MidpUtil.emptyChars());
      MidpUtil.adjustScroll(panelTabStates[0], panelTabBoxes[0], panelTabItems[0]);

   }

   public void addHistoryLine(int selection, char[] label, boolean addColon) {
      // The label is selected first so the redraw that follows shows the box being updated.
      if (panelTabStates[0][5]!=selection) selectProfileTab(selection);
      MidpUtil.setCharBuffer(label, label.length);

      if (addColon) {
         // The character put in front marks the line; ':' when a colon was asked for, '9'
         // otherwise.
         MidpUtil.insertChar(0, ':');
      } else {
         MidpUtil.insertChar(0, '9');
      }
      MidpUtil.appendChar('\n');

      // The new line is formatted in front of the existing text of that entry, so updates pile up
      // with the newest first.
      char[] newImage=MidpUtil.appendPrefixToField(MidpUtil.getCharBuffer(), MidpUtil.bufferLength, (char[])historyTexts.elementAt(selection), (int[])historyLayouts.elementAt(selection));
      historyTexts.setElementAt(newImage, selection);
      MidpUtil.scrollTextToEnd((int[])historyLayouts.elementAt(selection), newImage, cellImages);
      // Failures while playing the sound are ignored, so a missing sound never blocks the text
      // update.
      if (state!=2)
         try {
             MidpUtil.playSound(5, 1, true); // play a sound whenever a textbox is updated, except in state 2
         } catch (Exception e) {
         } // not a critical failure
   }

   public void addHistoryLinePart(int selection, char[] label, int width, boolean addColon) {
      // Only the first width characters of label are used, and unlike addHistoryLine the selection is
      // not changed and no sound is played.
      MidpUtil.setCharBuffer(label, width);

      if (addColon) {
         MidpUtil.insertChar(0, ':');
      } else {
         MidpUtil.insertChar(0, '9');
      }
      MidpUtil.appendChar('\n');
      char[] previous=(char[])historyTexts.elementAt(selection);
      char[] newImage=MidpUtil.appendPrefixToField(MidpUtil.getCharBuffer(), MidpUtil.bufferLength, previous, (int[])historyLayouts.elementAt(selection));
      historyTexts.setElementAt(newImage, selection);
      MidpUtil.scrollTextToEnd((int[])historyLayouts.elementAt(selection), newImage, cellImages);
      // The shared character buffer is reset here so the partial text does not leak into the next
      // use of the buffer.
      MidpUtil.resetCharBuffer();
   }

   public void selectProfileTab(int selection) {
      MidpUtil.selectIndexOptionally(panelTabStates[0], panelTabBoxes[0], panelTabItems[0], selection, 2, false);
   }

   public void showCellGrid() {
      // Moving to the cell grid needs a selected profile, because the grid inserts into that
      // profile's edit text.
      if (panelTabStates[0][5]>=0) {
         activeColumn=2;
         if (panelTabStates[0][5]!=-1) {
            MidpUtil.scrollTextToEnd((int[])historyLayouts.elementAt(panelTabStates[0][5]), (char[])historyTexts.elementAt(panelTabStates[0][5]), cellImages);
         }
         // selectFirst then selectNext leaves the second item of the lower list selected; index 0
         // of that list shows the edit text and any other index shows the cell grid in
         // paintChat.
         MidpUtil.selectFirst(panelTabStates[1], panelTabBoxes[1], panelTabItems[1]);
         MidpUtil.selectNext(panelTabStates[1], panelTabBoxes[1], panelTabItems[1]);
         softKeys[0].setFrameIndex(0);
         firstButton.currentFrame=0;
         focusedItem.currentFrame=0;
         redrawLowerPanel=true;
         redrawStatus=true;
         redrawSoftKeys=true;
      }
   }

   public void showEditColumn() {
      // Coming back from the profile list, the edit layout and description are rebuilt because the
      // selection may have changed there.
      if (activeColumn==0) {
         redrawUpperPanel=true;
         layoutDraft();
         if (panelTabStates[0][5]>=0) {
            MidpUtil.scrollTextToEnd((int[])historyLayouts.elementAt(panelTabStates[0][5]), (char[])historyTexts.elementAt(panelTabStates[0][5]), cellImages);
         }
      }
      activeColumn=1;
      MidpUtil.selectFirst(panelTabStates[1], panelTabBoxes[1], panelTabItems[1]);
      firstButton.currentFrame=0;
      focusedItem.currentFrame=0;
      redrawLowerPanel=true;
      redrawStatus=true;
      redrawSoftKeys=true;
   }

   public void showProfileColumn() {
      activeColumn=0;
      firstButton.currentFrame=1;
      focusedItem.currentFrame=1;
      redrawLowerPanel=true;
      redrawUpperPanel=true;
      redrawStatus=true;
      redrawSoftKeys=true;
      if (panelTabStates[0][5]>=0) {
         // The entry is written back to its own slot, leaving the stored text unchanged.
         draftTexts.setElementAt(draftTexts.elementAt(panelTabStates[0][5]), panelTabStates[0][5]);
      }
   }

   public void layoutDraft() {
      if (panelTabStates[0][5]>=0) {

         // The layout is rebuilt for the selected profile's edit viewport only; with no selection
         // nothing changes.
         MidpUtil.setLayoutFont((int[])draftLayouts.elementAt(panelTabStates[0][5]), MidpUtil.font, MidpUtil.letterSpacing, cellImages, 50, 4);
         redrawLowerPanel=true;
      }
   }

   public synchronized void sendDraft() {
      // rowCount goes down by one for every message sent; below zero no more may be sent, so a
      // message is shown and the game moves to state 9 instead of sending.
      if (LayoutData.rowCount<0) {
         prepareDetails(116, state, 1);
         setState(9);
         return;
      }
      // don't allow users to spam the servers
      if (!DataSender.isIdle()&&System.currentTimeMillis()-lastSend<10000L) {
         return;
      }
      if (!DataSender.isIdle()) {
         try {
            DataSender.stop();
         } catch (Exception e2) {
         }
      }

      try {
         if ((panelTabStates[0][5]>=0)) {

            // Slot 9 of the edit viewport holds the text length; an empty text or no connection
            // sends nothing.
            if (connectionInfo.isReady()&&((int[])draftLayouts.elementAt(panelTabStates[0][5]))[9]!=0) {

               lastSend=System.currentTimeMillis();
               // The request tag is 200 plus the profile index, so replies can be matched to the
               // profile that asked.
               DataSender.send(MidpUtil.buildRecord(2,connectionInfo.getServerUrl(),MidpUtil.charsToBytes((char[])draftTexts.elementAt(panelTabStates[0][5]), ((int[])draftLayouts.elementAt(panelTabStates[0][5]))[9])), (String)profileNames.elementAt(panelTabStates[0][5]), this, 200+panelTabStates[0][5]);
               // Keys are cleared so the key press that started the search is not handled again
               // this frame.
               heldKeys=0;
               pressedKeys=0;
            }
         }
      } catch (Exception e) {
         onProgress(200+panelTabStates[0][5], 2);
      }
   }

   /*
   * Called once a frame.
   *
   * Draws the parts of the screen that are marked for redrawing and then
   * handles the keys pressed since the last frame.
   */
   public synchronized void paintChat(Graphics graphics) {

      // renderings that need only be done once, right after viewing has changed somehow
      if (!redrawPending) {
         // redrawPending false means the screen was shown fresh or changed mode, so every area is
         // cleared and redrawn once.
         MidpUtil.fillRectAtOrigin(graphics, 0xFFFFFF, 176, 220, true);
         redrawStatus=true;
         redrawUpperPanel=true;
         redrawLowerPanel=true;
         redrawSoftKeys=true;
         redrawMenu=true;
      }

      // The strip above the bottom buttons is cleared only when the menu overlay is neither on its
      // last page nor turned on by flag 9.
      if ((redrawMenu)&&(!MidpUtil.isMenuSettled(listView, popupMenu, optionNames))&&(!(popupMenu[9]!=0))) {
         MidpUtil.fillRect(graphics, 0xFFFFFF, 0, 220-barImages[0].getHeight()-2-55, 176, 220-(220-barImages[0].getHeight()-2-55), true);
      } // clear over the border
      if (redrawUpperPanel) {

         MidpUtil.fillRect(graphics, 0xFFFFFF, 0, 0, 176, canvasHeight, true);

         // The upper box images use the highlighted set (offset 0) while the profile list is
         // active and the plain set (offset 1) otherwise.
         MidpUtil.drawBox(graphics, buttonImages[4+(0==activeColumn?0:1)], buttonImages[0+(0==activeColumn?0:1)], buttonImages[2+(0==activeColumn?0:1)], panelFrames[0]);

         if (panelTabStates[0][5]>=0) {
            MidpUtil.renderTextFramedDefault(graphics,(char[])historyTexts.elementAt(panelTabStates[0][5]),(int[])historyLayouts.elementAt(panelTabStates[0][5]), cellImages,true);
            MidpUtil.drawTriBar(graphics, 168, 8+buttonImages[4].getHeight(), MidpUtil.getScrollPercent((int[])historyLayouts.elementAt(panelTabStates[0][5])), 0, canvasHeight-20, iconImage, true, 2, 8);
         } else {
            // With no profile selected, labels[79] is centred in the upper box instead of a
            // description.
            MidpUtil.drawCharsDefault(graphics,      panelFrames[0][12]+(panelFrames[0][0])/2,
                    (canvasHeight+panelFrames[0][13])>>1, labels[79],labels   [79].length,Graphics.HCENTER | Graphics.VCENTER);
         }

          MidpUtil.drawItems(graphics, panelTabBoxes[0], panelTabItems[0], panelTabStates[0], arrowImages[(0==activeColumn?0:1)]);
         if (panelTabBoxes[0].size()>0) {
            // Markers show there is more above (sequence 1) and at the right edge (sequence 3) of
            // the list.
            if (MidpUtil.hasScrolled(panelTabStates[0])) {

               marker.currentFrame=1;
               marker.paintAt(graphics, panelFrames[0][12], panelFrames[0][13]);

            }
            if (MidpUtil.isLastItemHidden(panelTabStates[0], panelTabBoxes[0], panelTabItems[0])) {

               marker.currentFrame=3;
               marker.paintAnchored(graphics, 176-panelFrames[0][12], panelFrames[0][13], Graphics.RIGHT);

            }
         }
      }

      // The && binds tighter than ||, so this runs either when flagged or whenever the menu is
      // neither on its last page nor shown by flag 9.
      if (redrawLowerPanel||(!(MidpUtil.isMenuSettled(listView, popupMenu, optionNames)))&&(!(popupMenu[9]!=0))) {

         MidpUtil.fillRect(graphics, 0xFFFFFF, 0, 220-barImages[0].getHeight()-2-55-arrowImages[0].getHeight()-1, 176, 55, true);

         // The lower box is highlighted while the editor or cell grid is active, the opposite of
         // the upper box.
         MidpUtil.drawBox(graphics, buttonImages[4+(1!=activeColumn&&2!=activeColumn?1:0)], buttonImages[0+(1!=activeColumn&&2!=activeColumn?1:0)], buttonImages[2+(1!=activeColumn&&2!=activeColumn?1:0)], panelFrames[1]);
         // Item 0 of the lower list shows the edit text; any other item shows the cell grid at the
         // rectangle held in the first viewport.
         if (panelTabStates[1][5]==0) {
             if (panelTabStates[0][5]>=0)
                MidpUtil.renderTextFramedDefault(graphics,(char[])draftTexts.elementAt(panelTabStates[0][5]),(int[])draftLayouts.elementAt(panelTabStates[0][5]), cellImages,true);
         } else {
            int[] grid=(int[])draftLayouts.elementAt(0);
            drawCells(graphics, grid[0], grid[1], grid[2], grid[3], gridScroll, selectedCell);
         }

         MidpUtil.drawItems(graphics, panelTabBoxes[1], panelTabItems[1], panelTabStates[1], arrowImages[(1!=activeColumn&&2!=activeColumn?1:0)]);
         redrawStatus=true;

      }

      if (redrawMenu)   {
         MidpUtil.drawMenu(graphics, listView, popupMenu, optionIndex, optionNames, false);
      }
      if (redrawSoftKeys||redrawMenu) {
         // Which buttons are painted depends on the active column; the options menu and the case
         // with no selection share one layout.
         if (activeColumn!=-1&&panelTabStates[0][5]!=-1) {
            if (activeColumn==1) paintButtons(graphics, false, 0, -1, 3, 1);
            else if (activeColumn==2) paintButtons(graphics, false, 0, -1, 4, 0);
            else if (activeColumn==0) paintButtons(graphics, false, 0, -1, 3, -1);
         } else paintButtons(graphics, false, 0, -1, 3, -1);
      }

      if (redrawStatus) {
         MidpUtil.fillRect(graphics, 0xffffff, 116, 135, 50, 10, true);
         // Status text is right anchored at x 166 inside the 50 by 10 area cleared above it.
         MidpUtil.drawCharsDefault(graphics, 166, 135, statusText,statusText.length, Graphics.RIGHT);
         redrawStatus=false;
      }

      // mark redraw statuses as false

      redrawUpperPanel=false;
      redrawLowerPanel=false;
      redrawSoftKeys=false;
      redrawMenu=false;
      // Flags are cleared here before input is read so the key handling below can set them again
      // for the next frame.
      redrawPending=true;

      // While the menu is not on its last page it is redrawn every frame.
      if (!(MidpUtil.isMenuSettled(listView, popupMenu, optionNames)))    redrawMenu=true;

      if (activeColumn>=0) {

         if (activeColumn==0) {
            // Masks 0x2000 and 0x4000 move through profiles; the exact values 4096 and 32768
            // scroll the description and open the editor.
            if ((pressedKeys & 0x2000)!=0) {
                // navigates through the list of profiles
               MidpUtil.selectPrevious(panelTabStates[0], panelTabBoxes[0], panelTabItems[0]);
               layoutDraft();
               redrawUpperPanel=true;
            }

            if ((pressedKeys & 0x4000)!=0) {
                // navigates through the list of profiles
               MidpUtil.selectNext(panelTabStates[0], panelTabBoxes[0], panelTabItems[0]);
               layoutDraft();
               redrawLowerPanel=true;
               redrawUpperPanel=true;
            }

            // Exact comparisons such as == 4096 only match when that single key was pressed this
            // frame.
            if ((pressedKeys==4096)) {
                // scrolls down through the description in the top box
               if (panelTabStates[0][5]!=-1) {
                  MidpUtil.scrollBy((int[])historyLayouts.elementAt(panelTabStates[0][5]), 1);
               }
                redrawUpperPanel=true;
            }

            if (pressedKeys==32768) {
               showEditColumn();
               pressedKeys=0;
            }
         }
         if (activeColumn==1&&panelTabStates[0][5]>=0) {

                if (pressedKeys==32768) {
                   showCellGrid();
                   pressedKeys=0;
                }

                if (pressedKeys==4096) {
                   showProfileColumn();
                }
                // The text cursor is drawn only when the menu is not covering the screen.
                if (!redrawMenu) {
                    MidpUtil.drawCursor(graphics, (int[])draftLayouts.elementAt(panelTabStates[0][5]));
                }
               if (pressedKeys==8192) {
                  MidpUtil.moveCursor(((int[])draftLayouts.elementAt(panelTabStates[0][5])),  ((char[])draftTexts.elementAt(panelTabStates[0][5])), -1);
                  MidpUtil.layoutTextDefault((int[])draftLayouts.elementAt(panelTabStates[0][5]), ((char[])draftTexts.elementAt(panelTabStates[0][5])));
                  redrawLowerPanel=true;
                  redrawStatus=true;
               }
               if (pressedKeys==16384) {
                  MidpUtil.moveCursor(((int[])draftLayouts.elementAt(panelTabStates[0][5])), ((char[])draftTexts.elementAt(panelTabStates[0][5])), 1);
                  MidpUtil.layoutTextDefault((int[])draftLayouts.elementAt(panelTabStates[0][5]), ((char[])draftTexts.elementAt(panelTabStates[0][5])));
                  redrawLowerPanel=true;
                  redrawStatus=true;
               }
               // Held keys only show the button as pressed; the delete itself happens on the press
               // in the next check.
               if ((heldKeys&0x120000)!=0) {
                  softKeys[1].currentFrame=1;// press graphic
                  redrawLowerPanel=true;
                  redrawSoftKeys=true;
                  redrawStatus=true;
               }
               if ((pressedKeys&0x120000)!=0) {
                  softKeys[1].currentFrame=0;// unpress button graphic
                  MidpUtil.deleteCurrentChar((int[])draftLayouts.elementAt(panelTabStates[0][5]), ((char[])draftTexts.elementAt(panelTabStates[0][5])), true);
                  ((int[]) (draftLayouts.elementAt(panelTabStates[0][5])))[14]=0;
                  MidpUtil.layoutTextDefault((int[])draftLayouts.elementAt(panelTabStates[0][5]), ((char[])draftTexts.elementAt(panelTabStates[0][5])));
                  redrawLowerPanel=true;
                  redrawSoftKeys=true;
                  redrawStatus=true;
               }
               if (pressedKeys==2048) {
                  int[] props=(int[]) draftLayouts.elementAt(panelTabStates[0][5]);
                  // Key 2048 toggles slot 23 between 0 and 1.
                  props[23]=props[23]==0?1:0;
               }

               // Any key that maps to a single index is typed into the text; pressedKeys is
               // cleared so no later check in this frame also acts on it.
               if (MidpUtil.digitKeyIndex(pressedKeys)!=-1) {

                  draftTexts.setElementAt(MidpUtil.processKey((int[])draftLayouts.elementAt(panelTabStates[0][5]), ((char[])draftTexts.elementAt(panelTabStates[0][5])), pressedKeys), panelTabStates[0][5]);

                  MidpUtil.layoutTextDefault((int[])draftLayouts.elementAt(panelTabStates[0][5]), ((char[])draftTexts.elementAt(panelTabStates[0][5])));
                  pressedKeys=0;
                  redrawLowerPanel=true;
                  redrawStatus=true;

               }

               if ((pressedKeys==65536)) {
                 sendDraft();
               }
         }

         if (activeColumn==2) {
            if ((pressedKeys&0x20000)!=0) {
               softKeys[0].setFrameIndex(1);
               redrawSoftKeys=true;
            }
            if (heldKeys==131072) {
               softKeys[0].setFrameIndex(1);
               redrawSoftKeys=true;
            }

            if ((pressedKeys&0x20000)!=0) {
               showEditColumn();
               pressedKeys=0;
            }
            if (pressedKeys==16384) {

               selectedCell++;
               // The choice stays between 0 and cellImages.length-2, since the last image is the
               // unselected frame and never a choice.
               if (selectedCell>=cellImages.length-2) selectedCell=cellImages.length-2;
               redrawLowerPanel=true;
               redrawStatus=true;
               int[] grid=(int[])draftLayouts.elementAt(0);
               layoutCellGrid(grid[2], grid[3]);
            }
            if (pressedKeys==8192) {
               selectedCell--;
               if (selectedCell<0) selectedCell=0;
               redrawLowerPanel=true;
               redrawStatus=true;
               int[] grid=(int[])draftLayouts.elementAt(0);
               layoutCellGrid(grid[2], grid[3]);
            }
            if ((heldKeys&0x50000)!=0) {
               softKeys[4].setFrameIndex(1);
               redrawSoftKeys=true;
            }
            if ((pressedKeys&0x50000)!=0) {
               // insert the chosen cell into the text being edited
               softKeys[4].setFrameIndex(0);
               MidpUtil.syncBuffer(); // ready the character buffer
               MidpUtil.clearBuffer();

               // A tab followed by the chosen index as a character is the encoding inserted for a
               // cell.
               MidpUtil.appendString("\t");
               MidpUtil.appendChar((char)selectedCell);

               draftTexts.setElementAt(MidpUtil.insertCharsAt((char[])draftTexts.elementAt(panelTabStates[0][5]), ((int[])draftLayouts.elementAt(panelTabStates[0][5])), MidpUtil.charBuffer, MidpUtil.bufferLength, ((int[]) draftLayouts.elementAt(panelTabStates[0][5]))[10], true), panelTabStates[0][5]);
               ((int[]) draftLayouts.elementAt(panelTabStates[0][5]))[14]=0;
               // After inserting, the lower list steps back one item and the editor becomes the
               // active column again.
               MidpUtil.selectPrevious(panelTabStates[1], panelTabBoxes[1], panelTabItems[1]);
               redrawLowerPanel=true;
               redrawStatus=true;
               redrawSoftKeys=true;
               activeColumn=1;
               pressedKeys=0;
            }
         }
             // General code for displaying options as a menu on the screen
         if (heldKeys==262144&&activeColumn!=2) {
           softKeys[3].setFrameIndex(1);
           redrawSoftKeys=true;
         }
         // The options key opens the menu everywhere but the cell grid, remembering the column to
         // return to.
         if (pressedKeys==262144&&activeColumn!=2) {
           softKeys[3].setFrameIndex(1);
           previousColumnMode=activeColumn;
           activeColumn=-1;
           MidpUtil.toggleMenu(popupMenu); // turn on overlay
           firstButton.currentFrame=1;
           focusedItem.currentFrame=1;
           redrawMenu=true;
           redrawSoftKeys=true;
         }
      } else if (activeColumn==-1) {
         if ((pressedKeys==4096)) {
            redrawMenu=true;
            optionIndex++;
            // Option selection wraps around in both directions.
            if (optionIndex>=optionNames.length) optionIndex=0;
         }

         if ((pressedKeys==32768)) {
            redrawMenu=true;
             optionIndex--;
            if (optionIndex<0) optionIndex=optionNames.length-1;
         }
          // exit the secondary menu
         if ((pressedKeys&0x50000)!=0) {
            redrawMenu=true;
            softKeys[3].setFrameIndex(0);
            activeColumn=previousColumnMode;
            if (activeColumn==1) {
               firstButton.currentFrame=0;
               focusedItem.currentFrame=0;
            }
            switch (optionIndex) {

               case 0:
               MidpUtil.toggleMenu(popupMenu); // turn off
               sendDraft();
               break;
               case 1:
               MidpUtil.toggleMenu(popupMenu); // turn off
               showCellGrid();
               pressedKeys=0;
               break;
               case 2:
                MidpUtil.toggleMenu(popupMenu); // turn off
                pressedKeys=0;

                if (panelTabStates[0][5]>=0)
                   upsertProfile(((Compatibility)profiles.elementAt(panelTabStates[0][5])), false);

               break;

               case 3:
                  // Option 3 resets all menu flags and leaves for state 10 with a full repaint
                  // pending; it returns at once, skipping the rest of the frame.
                  MidpUtil.closeMenu(popupMenu);
                  pendingScreen=2;
                  setState(10);
                  pressedKeys=0;
                  redrawPending=false;
               return;

               default:
               MidpUtil.toggleMenu(popupMenu); // turn off
               break;

            }
            optionIndex=0;
         }
      }

      // Any press not handled above is dropped so it is not seen again next frame.
      if (pressedKeys!=0) {
         pressedKeys=0;
      }
   }

   public void openOwnProfile(Graphics graphics) {
      openProfileEditor(myProfile, true, 3);
      setState(8);
   }

   public void loadSearchProfile() {
      try {
         MidpUtil.openRecordStore(recordStoreName, true);
         // An empty store means nothing was saved, so defaults stay.
         if (MidpUtil.getRecordCount()==0) {
            MidpUtil.closeRecordStore();
         } else {
            profileRecord.load(MidpUtil.getRecord(1));
            refreshFieldTexts();
            MidpUtil.closeRecordStore();
         }
      } catch (Exception e3) {
         // On a read failure the store is deleted so the next start begins empty; if even that
         // fails the application closes.
         System.err.println("Can't read saved search profile"+e3.toString());
         // if the record store is corrupted somehow, delete it
         try {
            MidpUtil.openRecordStore(recordStoreName, true);
            MidpUtil.closeRecordStore();
            MidpUtil.deleteRecordStore();
         } catch (Exception e2) {
            midlet.destroyApp(true);
         }
      }
   }

   public void paintSearchProfile(Graphics g) {
      drawLabels(g, 0);
      MidpUtil.drawBox(g, buttonImages[4], buttonImages[0], buttonImages[2], searchFrame);
      drawTabs(g);
      paintButtons(g, true, 0, 4, 3, 5);
      drawPanels(g,0);
      MidpUtil.renderTextFramed(g, fieldTexts[16], fieldValues[16],null, true, 0);

      for (int i=1; i<7; i++)
         MidpUtil.renderTextFramed(g, fieldTexts[i+16], fieldValues[i+16], null, true, -1);
      drawMarkers(g);
      pressedKeys=0;
      // Forces a full repaint on the first frame after the menu.
      redrawPending=false;
   }
  public boolean recorderStarted = false;
  public String recordStoreName = "searchProfileRec";
  public int stage = 0;
  public int confirmIndex = 0;
  public int genderChoice = 0;
  public int statusChoice = 0;
  public int eyesChoice = 0;
  public int smokingChoice = 0;
  public int drinkingChoice = 0;
  public int stageReason = 29;
  public boolean stageChanged = false;
  public boolean selecting = false;
  public boolean genderListOpen = false;
  public boolean statusListOpen = false;
  public boolean eyesListOpen = false;
  public boolean smokingListOpen = false;
  public boolean drinkingListOpen = false;
  public boolean menuDrawn = false;
  public boolean scrollReady = false;
  
  
  /**
   * Copies the stored profile into the edit slots. Compatibility fields 0-2 go to slots 16-18, fields
   * 6-9 to slots 19-22 and field 12 to slot 23. The values buffers are reset first so a missing
   * field leaves its slot empty.
   */
  public void refreshFieldTexts() {
    for (int idx = 16; idx < 25; idx++) {
      MidpUtil.resetLayout(fieldValues[idx]);
    }
    if (profileRecord.getValue(0) != null)
    {
      fieldTexts[16] = MidpUtil.appendPrefixToField(profileRecord.getValue(0), profileRecord.attributes[0].length, fieldTexts[16], fieldValues[16]);
    }
    if (profileRecord.getValue(1) != null)
    {
      fieldTexts[17] = MidpUtil.appendPrefixToField(profileRecord.getValue(1), profileRecord.attributes[1].length, fieldTexts[17], fieldValues[17]);
    }
    if (profileRecord.getValue(2) != null)
    {
      fieldTexts[18] = MidpUtil.appendPrefixToField(profileRecord.getValue(2), profileRecord.attributes[2].length, fieldTexts[18], fieldValues[18]);
    }
    
    if (profileRecord.getValue(6) != null)
    {
      fieldTexts[19] = MidpUtil.appendPrefixToField(profileRecord.getValue(6), profileRecord.attributes[6].length, fieldTexts[19], fieldValues[19]);
    }
    
    if (profileRecord.getValue(7) != null)
    {
      fieldTexts[20] = MidpUtil.appendPrefixToField(profileRecord.getValue(7), profileRecord.attributes[7].length, fieldTexts[20], fieldValues[20]);
    }
    
    if (profileRecord.getValue(8) != null)
    {
      fieldTexts[21] = MidpUtil.appendPrefixToField(profileRecord.getValue(8), profileRecord.attributes[8].length, fieldTexts[21], fieldValues[21]);
    }
    
    if (profileRecord.getValue(9) != null)
    {
      fieldTexts[22] = MidpUtil.appendPrefixToField(profileRecord.getValue(9), profileRecord.attributes[9].length, fieldTexts[22], fieldValues[22]);
    }
    
    if (profileRecord.getValue(12) != null)
    {
      fieldTexts[23] = MidpUtil.appendPrefixToField(profileRecord.getValue(12), profileRecord.attributes[12].length, fieldTexts[23], fieldValues[23]);
    }
    // option indexes are stored as single characters offset by 5
    if (profileRecord.getValue(3) != null)
    {
      // Decode the stored option index: the first character minus 5, so a stored code of 7 gives
      // index 2. An absent field resets the index to 0.
      genderChoice = profileRecord.getValue(3)[0] - 5;
    } else {
      genderChoice = 0;
    }
    if (profileRecord.getValue(4) != null)
    {
      statusChoice = profileRecord.getValue(4)[0] - 5;
    } else {
      statusChoice = 0;
    }
    if (profileRecord.getValue(5) != null)
    {
      eyesChoice = profileRecord.getValue(5)[0] - 5;
    } else {
      eyesChoice = 0;
    }
    if (profileRecord.getValue(10) != null)
    {
      smokingChoice = profileRecord.getValue(10)[0] - 5;
    } else {
      smokingChoice = 0;
    }
    if (profileRecord.getValue(11) != null)
    {
      drinkingChoice = profileRecord.getValue(11)[0] - 5;
    } else {
      drinkingChoice = 0;
    }
  }

  /**
   * Runs once per frame. It redraws what changed, then handles this frame's keys. On tab 0, stages
   * 0-2 edit slots 16-18, stages 3-5 open the three option lists, and stages 6-9 edit slots 19-22.
   * On tab 1, stages 0 and 1 open the two count lists and stage 2 edits slot 23.
   */
  public void updateProfileScreen(Graphics graphics) {
    if (stageChanged) {
      clearMenuArea(graphics);
      MidpUtil.drawBox(graphics, buttonImages[4], buttonImages[0], buttonImages[2], searchFrame);
      drawTabs(graphics);
      drawPanels(graphics, 0);
      drawMarkers(graphics);
      drawLabels(graphics, tabIndex);
      // Only stages 0-2 and 6-9 are text fields, so indexes 3-5 are skipped. Stage 6 maps to slot
      // 19 through the +13 offset.
      for (int idx = 0; idx < 10; idx++) {
        if (idx < 3) {
          if (stage == idx) {
            MidpUtil.renderTextFramed(graphics, fieldTexts[idx + 16], fieldValues[idx + 16], null, true, 0);
          } else {
            MidpUtil.renderTextFramed(graphics, fieldTexts[idx + 16], fieldValues[idx + 16], null, true, -1);
          }
        } else if (idx > 5) {
          if (stage == idx) {
            MidpUtil.renderTextFramed(graphics, fieldTexts[idx + 13], fieldValues[idx + 13], null, true, 0);
          } else {
            MidpUtil.renderTextFramed(graphics, fieldTexts[idx + 13], fieldValues[idx + 13], null, true, -1);
          }
        }
      }
      stageChanged = false;
    }
    if (!redrawPending) {
      if (selecting) {
        MidpUtil.drawBox(graphics, buttonImages[4], buttonImages[0], buttonImages[2], searchFrame);
        drawTabs(graphics);
      } else if (!MidpUtil.isMenuSettled(listView, popupMenu, menuLabels)) {
        drawFooter(graphics);
      }
      if (!selecting && MidpUtil.isMenuSettled(listView, popupMenu, menuLabels)) {
        if (tabIndex == 0) {
          if (!menuDrawn) {
            clearMenuArea(graphics);
            drawPanels(graphics, 0);
            MidpUtil.renderTextFramed(graphics, fieldTexts[16], fieldValues[16], null, true, 0);
            for (int idx = 1; idx < 7; idx++) {
              MidpUtil.renderTextFramed(graphics, fieldTexts[idx + 16], fieldValues[idx + 16], null, true, -1);
            }
            drawMarkers(graphics);
            drawLabels(graphics, tabIndex);
            menuDrawn = true;
          }
        } else {
          if (!menuDrawn) {
            clearMenuArea(graphics);
            menuDrawn = true;
          }
          drawPanels(graphics, 1);
          if (stage == 2) {
            if (editing) {
              MidpUtil.renderTextFramed(graphics, fieldTexts[23], fieldValues[23], null, true, 1);
            } else {
              MidpUtil.renderTextFramed(graphics, fieldTexts[23], fieldValues[23], null, true, 0);
            }
          } else {
            MidpUtil.renderTextFramed(graphics, fieldTexts[23], fieldValues[23], null, true, -1);
          }
          drawLabels(graphics, tabIndex);
        }
      }
      // Marks the frame as drawn. Any key pressed later in this frame clears the flag again, so
      // the next frame repaints.
      redrawPending = true;
      if (tabIndex == 0) {
        if (stage > 2 && stage < 6) {
          drawLabels(graphics, tabIndex);
        }
      } else if (stage < 2) {
        drawLabels(graphics, tabIndex);
      }
      drawTextRow(graphics, menuLabels, confirmIndex);
      if (editing && !eyesListOpen) {
        softKeys[3].currentFrame = 0;
        paintButtons(graphics, true, 0, 4, 3, 1);
      } else if (!eyesListOpen) {
        softKeys[3].currentFrame = 0;
        paintButtons(graphics, true, 0, 4, 3, 5);
      } else {
        softKeys[3].currentFrame = 0;
        softKeys[5].paintAnchored(graphics, 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
      }
    }
    // Bit 0x30000 covers two key bits. The first frame they are held clears the redraw flag so the
    // pressed button face gets painted.
    if ((heldKeys & 0x30000) != 0 && !selecting) {
      if (softKeys[5].currentFrame == 0) {
        redrawPending = false;
      }
      softKeys[5].currentFrame = 1;
    } else {
      softKeys[5].currentFrame = 0;
    }
    if ((heldKeys & 0x40000) != 0 || selecting || !MidpUtil.isMenuSettled(listView, popupMenu, menuLabels)) {
      softKeys[3].currentFrame = 1;
      softKeys[3].paintAnchored(graphics, 0, 220, Graphics.LEFT | Graphics.BOTTOM);
    }
    // switch to the first tab
    if ((pressedKeys & 0x2000) != 0 && !editing && !genderListOpen && !statusListOpen && !eyesListOpen && tabIndex == 1 && !selecting && MidpUtil.isMenuSettled(listView, popupMenu, menuLabels)) {
      tabIndex = 0;
      stage = 0;
      if (smokingListOpen) {
        MidpUtil.closeDropDown(smokingList);
        smokingListOpen = false;
      }
      if (drinkingListOpen) {
        MidpUtil.closeDropDown(drinkingList);
        drinkingListOpen = false;
      }
      if (selecting) {
        selecting = false;
        confirmIndex = 0;
        MidpUtil.closeMenu(popupMenu);
        drawFooter(graphics);
      }
      clearTabArea(graphics);
      menuDrawn = false;
      redrawPending = false;
      drawTabs(graphics);
    }
    // switch to the second tab
    if ((pressedKeys & 0x4000) != 0 && !editing && !smokingListOpen && !drinkingListOpen && tabIndex == 0 && !selecting && MidpUtil.isMenuSettled(listView, popupMenu, menuLabels)) {
      tabIndex = 1;
      stage = 0;
      if (genderListOpen || !choiceListsClosed()) {
        MidpUtil.closeDropDown(genderList);
        genderListOpen = false;
      }
      if (statusListOpen || !choiceListsClosed()) {
        MidpUtil.closeDropDown(statusList);
        statusListOpen = false;
      }
      if (eyesListOpen || !choiceListsClosed()) {
        MidpUtil.closeDropDown(eyesList);
        clearPanel(graphics, 0);
        eyesListOpen = false;
      }
      if (selecting) {
        selecting = false;
        confirmIndex = 0;
        MidpUtil.closeMenu(popupMenu);
        drawFooter(graphics);
      }
      clearTabArea(graphics);
      menuDrawn = false;
      redrawPending = false;
      drawTabs(graphics);
    }
    // With the confirmation dialog up, this key moves its choice backwards and wraps from 0 to 2.
    // With a list open, it moves that list's cursor and clamps it. Otherwise it advances the
    // stage.
    if ((pressedKeys & 0x8000) != 0) {
      menuDrawn = true;
      if (tabIndex == 0) {
        if (!choiceListsClosed() && !genderListOpen && !statusListOpen && !eyesListOpen) {
          MidpUtil.closeDropDown(genderList);
          genderListOpen = false;
          MidpUtil.closeDropDown(statusList);
          statusListOpen = false;
          MidpUtil.closeDropDown(eyesList);
          eyesListOpen = false;
          clearPanel(graphics, 0);
          drawLabels(graphics, 0);
        }
      } else if (!choiceListsClosed() && !smokingListOpen && !drinkingListOpen) {
        MidpUtil.closeDropDown(smokingList);
        smokingListOpen = false;
        MidpUtil.closeDropDown(drinkingList);
        drinkingListOpen = false;
        clearPanel(graphics, 1);
        drawLabels(graphics, 1);
      }
      if (selecting) {
        confirmIndex--;
        if (confirmIndex < 0) {
          confirmIndex = 2;
        }
      } else if (smokingListOpen) {
        smokingChoice++;
        if (smokingChoice > 2) {
          smokingChoice = 2;
        }
      } else if (drinkingListOpen) {
        drinkingChoice++;
        if (drinkingChoice > 2) {
          drinkingChoice = 2;
        }
      } else if (statusListOpen) {
        statusChoice++;
        if (statusChoice > 4) {
          statusChoice = 4;
        }
      } else if (genderListOpen) {
        genderChoice++;
        if (genderChoice > 2) {
          genderChoice = 2;
        }
      } else if (eyesListOpen) {
        eyesChoice++;
        if (eyesChoice > 4) {
          eyesChoice = 4;
        }
      } else {
        // The buffer is prepared before the clamp, so it is set up for the unclamped stage.
        stage++;
        if (stage < 3) {
          selectEditField(fieldValues[stage + 16], stage + 16);
        } else if (stage > 5) {
          selectEditField(fieldValues[stage + 13], stage + 13);
        }
        editing = false;
        // Tab 0 has stages 0-9 and tab 1 has stages 0-2.
        if (tabIndex == 0) {
          if (stage > 9) {
            stage = 9;
          }
        } else if (stage > 2) {
          stage = 2;
        }
        drawStageIcons(graphics, 1);
      }
    }
    // This key mirrors the one above: stage goes down, the dialog choice goes forward with a wrap
    // from 2 to 0, and list cursors decrease and are clamped at 0.
    if ((pressedKeys & 0x1000) != 0) {
      menuDrawn = true;
      if (tabIndex == 0) {
        if (!choiceListsClosed() && !genderListOpen && !statusListOpen && !eyesListOpen) {
          MidpUtil.closeDropDown(genderList);
          genderListOpen = false;
          MidpUtil.closeDropDown(statusList);
          statusListOpen = false;
          MidpUtil.closeDropDown(eyesList);
          eyesListOpen = false;
          clearPanel(graphics, 0);
          drawLabels(graphics, 0);
        }
      } else if (!choiceListsClosed() && !smokingListOpen && !drinkingListOpen) {
        MidpUtil.closeDropDown(smokingList);
        smokingListOpen = false;
        MidpUtil.closeDropDown(drinkingList);
        drinkingListOpen = false;
        clearPanel(graphics, 1);
        drawLabels(graphics, 1);
      }
      if (!selecting && !smokingListOpen && !drinkingListOpen && !statusListOpen && !genderListOpen && !eyesListOpen) {
        stage--;
        if (stage < 3) {
          selectEditField(fieldValues[stage + 16], stage + 16);
        } else if (stage > 5) {
          selectEditField(fieldValues[stage + 13], stage + 13);
        }
        editing = false;
        if (tabIndex == 0) {
          if (stage < 0) {
            stage = 0;
          }
        } else if (tabIndex == 1 && stage < 0) {
          stage = 0;
        }
        drawStageIcons(graphics, -1);
      } else if (selecting) {
        confirmIndex++;
        if (confirmIndex > 2) {
          confirmIndex = 0;
        }
      } else if (smokingListOpen) {
        smokingChoice--;
        if (smokingChoice < 0) {
          smokingChoice = 0;
        }
      } else if (drinkingListOpen) {
        drinkingChoice--;
        if (drinkingChoice < 0) {
          drinkingChoice = 0;
        }
      } else if (statusListOpen) {
        statusChoice--;
        if (statusChoice < 0) {
          statusChoice = 0;
        }
      } else if (genderListOpen) {
        genderChoice--;
        if (genderChoice < 0) {
          genderChoice = 0;
        }
      } else if (eyesListOpen) {
        eyesChoice--;
        if (eyesChoice < 0) {
          eyesChoice = 0;
        }
      }
    }
    // This key is turned into 0x10000. On list stages it goes into pressedKeys, which opens or
    // closes the list further down. On text stages it goes into heldKeys, which toggles editing.
    // This must stay ahead of the 0x10000 handlers.
    if ((pressedKeys & 0x20000) != 0 && !selecting && !editing && MidpUtil.isMenuSettled(listView, popupMenu, menuLabels)) {
      if (tabIndex == 0) {
        if (stage > 2 && stage < 6) {
          pressedKeys = 65536;
          heldKeys = 0;
        } else {
          heldKeys = 65536;
        }
      } else if (stage == 2) {
        heldKeys = 65536;
      } else {
        pressedKeys = 65536;
        heldKeys = 0;
      }
    }
    // Any key that digitKeyIndex maps to a digit key starts editing, unless editing is already on.
    if (pressedKeys != 0 && !editing && MidpUtil.digitKeyIndex(pressedKeys) != -1) {
      heldKeys = 65536;
    }
    // While the dialog is selecting, 0x10000 is turned into 0x40000 so it acts as the confirm key
    // below.
    if ((pressedKeys & 0x10000) != 0 && MidpUtil.isMenuSettled(listView, popupMenu, menuLabels) && selecting) {
      pressedKeys = 262144;
    }
    // Holding 0x10000 toggles editing on text stages. Stages 3-5 are excluded by the inner check,
    // so they never toggle it.
    if ((heldKeys & 0x10000) != 0) {
      if (tabIndex == 0 && !selecting) {
        if (stage < 3 || stage > 5) {
          if (stage != 3 && stage != 4 && stage != 5) {
            editing = !editing;
            scrollReady = false;
          }
          if (editing) {
            if (stage < 3) {
              selectEditField(fieldValues[stage + 16], stage + 16);
              MidpUtil.renderTextFramed(graphics, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 1);
            } else if (stage > 5) {
              selectEditField(fieldValues[stage + 13], stage + 13);
              MidpUtil.renderTextFramed(graphics, fieldTexts[stage + 13], fieldValues[stage + 13], null, true, 1);
            }
          } else if (stage < 3) {
            MidpUtil.renderTextFramed(graphics, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 0);
          } else if (stage > 5) {
            MidpUtil.renderTextFramed(graphics, fieldTexts[stage + 13], fieldValues[stage + 13], null, true, 0);
          }
        }
      } else if (tabIndex == 1 && !selecting && stage == 2) {
        // On tab 1, stage 2 plus 21 is slot 23, the same slot that is set up here.
        selectEditField(fieldValues[23], 23);
        MidpUtil.renderTextFramed(graphics, fieldTexts[stage + 21], fieldValues[stage + 21], null, true, 1);
        editing = !editing;
      }
      if (pressedKeys == 131072) {
        pressedKeys = 0;
        softKeys[1].currentFrame = 0;
        softKeys[1].paintAnchored(graphics, 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
      }
      heldKeys = 0;
    }
    // On list stages, 0x10000 opens or closes the option list for the current stage. The matching
    // active flag is flipped together with the list, so the two stay in step.
    if ((pressedKeys & 0x10000) != 0) {
      if (tabIndex == 0) {
        if (stage > 2 && stage < 6 && !selecting) {
          switch (stage) {
            case 3:
              MidpUtil.toggleDropDown(genderList);
              genderListOpen = !genderListOpen;
              break;
            case 4:
              MidpUtil.toggleDropDown(statusList);
              statusListOpen = !statusListOpen;
              break;
            case 5:
              MidpUtil.toggleDropDown(eyesList);
              eyesListOpen = !eyesListOpen;
              break;
            default:
              break;
          }
        }
      } else if (!selecting) {
        switch (stage) {
          case 0:
            MidpUtil.toggleDropDown(smokingList);
            smokingListOpen = !smokingListOpen;
            break;
          case 1:
            MidpUtil.toggleDropDown(drinkingList);
            drinkingListOpen = !drinkingListOpen;
            break;
          default:
            break;
        }
      }
    }
    // confirmation dialog: 0 saves, 1 leaves without saving, 2 returns to editing
    if ((pressedKeys & 0x40000) != 0 && selecting && choiceListsClosed()) {
      switch (confirmIndex) {
        case 0:
          if (!validateSearchProfile()) {
            selecting = false;
            confirmIndex = 0;
            MidpUtil.closeMenu(popupMenu);
            drawFooter(graphics);
            pressedKeys = 0;
            redrawPending = false;
            prepareDetails(stageReason, 4, 1);
            setState(9);
            break;
          }
          // Saving and leaving both reset the tab and stage, so the screen reopens on the first
          // field.
          saveProfile();
          confirmIndex = 0;
          tabIndex = 0;
          stage = 0;
          selecting = false;
          MidpUtil.closeMenu(popupMenu);
          softKeys[3].currentFrame = 0;
          setState(10);
          pressedKeys = 0;
          heldKeys = 0;
          redrawPending = false;
          break;
        case 1:
          confirmIndex = 0;
          softKeys[3].currentFrame = 0;
          tabIndex = 0;
          stage = 0;
          selecting = false;
          MidpUtil.closeMenu(popupMenu);
          setState(10);
          pressedKeys = 0;
          heldKeys = 0;
          redrawPending = false;
          break;
        case 2:
          MidpUtil.toggleMenu(popupMenu);
          confirmIndex = 0;
          selecting = false;
          redrawPending = false;
          pressedKeys = 0;
          heldKeys = 0;
          break;
        default:
          break;
      }
    }
    // Outside the dialog, this key ends any edit or open list and then opens the confirmation
    // dialog.
    if ((pressedKeys & 0x40000) != 0 && !selecting) {
      if (!genderListOpen && !statusListOpen && !eyesListOpen) {
        if (!smokingListOpen && !drinkingListOpen) {
          if (editing) {
            if (tabIndex != 1) {
              if (stage > 5) {
                // For stages above 5, stage - 3 + 16 equals stage + 13, the same slot used
                // elsewhere.
                selectEditField(fieldValues[stage - 3 + 16], stage - 3 + 16);
                MidpUtil.renderTextFramed(graphics, fieldTexts[stage - 3 + 16], fieldValues[stage - 3 + 16], null, true, 0);
              } else {
                selectEditField(fieldValues[stage + 16], stage + 16);
                MidpUtil.renderTextFramed(graphics, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 0);
              }
            } else {
              selectEditField(fieldValues[stage + 21], stage + 21);
              MidpUtil.renderTextFramed(graphics, fieldTexts[stage + 21], fieldValues[stage + 21], null, true, 0);
            }
            editing = false;
            selecting = true;
          }
        } else {
          switch (stage) {
            case 0:
              MidpUtil.toggleDropDown(smokingList);
              smokingListOpen = !smokingListOpen;
              break;
            case 1:
              MidpUtil.toggleDropDown(drinkingList);
              drinkingListOpen = !drinkingListOpen;
              break;
            default:
              break;
          }
        }
        MidpUtil.toggleMenu(popupMenu);
        selecting = true;
      } else {
        switch (stage) {
          case 3:
            MidpUtil.toggleDropDown(genderList);
            genderListOpen = !genderListOpen;
            break;
          case 4:
            MidpUtil.toggleDropDown(statusList);
            statusListOpen = !statusListOpen;
            break;
          case 5:
            MidpUtil.toggleDropDown(eyesList);
            eyesListOpen = !eyesListOpen;
            break;
          default:
            break;
        }
        MidpUtil.toggleMenu(popupMenu);
        selecting = true;
      }
    }
    if (pressedKeys != 0) {
      redrawPending = false;
    }
    // fieldValues[slot][9] is the current length, the same value saveProfile passes as the length.
    // The limits are 20 for stage 0, 2 for stages 1-2, 3 for stages 6-9 and 50 for slot 23.
    // Reaching the limit marks the field full.
    if (editing) {
      if (tabIndex == 0) {
        switch (stage) {
          case 0:
            MidpUtil.renderTextFramed(graphics, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 1);
            if (fieldValues[stage + 16][9] < 20) {
              editField(graphics, false, stage + 16);
              break;
            }
            editField(graphics, true, stage + 16);
            break;
          case 1:
          case 2:
            MidpUtil.renderTextFramed(graphics, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 1);
            if (fieldValues[stage + 16][9] < 2) {
              editField(graphics, false, stage + 16);
              scrollReady = true;
              break;
            }
            // the field is filled: move on to the next one
            if (stage < 3 && scrollReady) {
              stage++;
              if (stage < 3) {
                scrollReady = false;
                selectEditField(fieldValues[stage - 1 + 16], stage - 1 + 16);
                MidpUtil.setLayoutSlot(fieldValues[stage - 1 + 16], 10, 1);
                MidpUtil.renderTextFramed(graphics, fieldTexts[stage - 1 + 16], fieldValues[stage - 1 + 16], null, true, -1);
                selectEditField(fieldValues[stage + 16], stage + 16);
                MidpUtil.setLayoutSlot(fieldValues[stage + 16], 10, 1);
                MidpUtil.renderTextFramed(graphics, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 1);
              } else {
                selectEditField(fieldValues[stage - 1 + 16], stage - 1 + 16);
                MidpUtil.setLayoutSlot(fieldValues[stage - 1 + 16], 10, 1);
                MidpUtil.renderTextFramed(graphics, fieldTexts[stage - 1 + 16], fieldValues[stage - 1 + 16], null, true, -1);
                MidpUtil.drawSelectableItem(graphics, null, panels[2], genderList, genderChoice, genderTexts, true, false);
                softKeys[5].currentFrame = 0;
                softKeys[5].paintAnchored(graphics, 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
                editing = false;
              }
            }
            editField(graphics, true, stage + 16);
            break;
          case 6:
          case 7:
          case 8:
          case 9:
            MidpUtil.renderTextFramed(graphics, fieldTexts[stage + 13], fieldValues[stage + 13], null, true, 1);
            if (fieldValues[stage + 13][9] < 3) {
              editField(graphics, false, stage + 13);
              scrollReady = true;
              break;
            }
            // Stage 9 is the last text field, so it never auto-advances.
            if (stage < 9 && scrollReady) {
              stage++;
              scrollReady = false;
              selectEditField(fieldValues[stage - 1 + 13], stage - 1 + 13);
              MidpUtil.setLayoutSlot(fieldValues[stage - 1 + 13], 10, 1);
              MidpUtil.renderTextFramed(graphics, fieldTexts[stage - 1 + 13], fieldValues[stage - 1 + 13], null, true, -1);
              selectEditField(fieldValues[stage + 13], stage + 13);
              MidpUtil.setLayoutSlot(fieldValues[stage + 13], 10, 1);
              MidpUtil.renderTextFramed(graphics, fieldTexts[stage + 13], fieldValues[stage + 13], null, true, 1);
            }
            editField(graphics, true, stage + 13);
            break;
          default:
            break;
        }
      } else if (fieldValues[23][9] < 50) {
        editField(graphics, false, 23);
      } else {
        editField(graphics, true, 23);
      }
    }
    // pressedKeys is a one-frame signal. Clearing it here keeps a press from being handled again
    // next frame.
    pressedKeys = 0;
  }

  /**
   * Writes the edit slots and option indexes back into profileRecord, then stores it. The store is
   * created if it does not exist.
   */
  public void saveProfile() {
    char[] cb = new char[1];
    profileRecord.setValue(0, fieldTexts[16], fieldValues[16][9]);
    profileRecord.setValue(1, fieldTexts[17], fieldValues[17][9]);
    profileRecord.setValue(2, fieldTexts[18], fieldValues[18][9]);
    profileRecord.setValue(6, fieldTexts[19], fieldValues[19][9]);
    profileRecord.setValue(7, fieldTexts[20], fieldValues[20][9]);
    profileRecord.setValue(8, fieldTexts[21], fieldValues[21][9]);
    profileRecord.setValue(9, fieldTexts[22], fieldValues[22][9]);
    profileRecord.setValue(12, fieldTexts[23], fieldValues[23][9]);
    // option indexes are stored as single characters offset by 5
    cb[0] = MidpUtil.intToChar(genderChoice + 5);
    profileRecord.setValue(3, cb, 1);
    cb[0] = MidpUtil.intToChar(statusChoice + 5);
    profileRecord.setValue(4, cb, 1);
    cb[0] = MidpUtil.intToChar(eyesChoice + 5);
    profileRecord.setValue(5, cb, 1);
    cb[0] = MidpUtil.intToChar(smokingChoice + 5);
    profileRecord.setValue(10, cb, 1);
    cb[0] = MidpUtil.intToChar(drinkingChoice + 5);
    profileRecord.setValue(11, cb, 1);
    try {
      MidpUtil.openRecordStore(recordStoreName, true);
      // The profile is kept in a single record. It is added when the store is empty and
      // overwritten at record id 1 after that, since record ids start at 1.
      if (MidpUtil.getRecordCount() == 0) {
        MidpUtil.addRecord(profileRecord
            .save());
      } else {
        MidpUtil.saveRecord(
            1, profileRecord.save());
      }
      MidpUtil.closeRecordStore();
    } catch (Exception ex) {
      System.err.println("Can't save data" + ex.toString());
    }
  }

  /**
   * True only when all three tab-0 option lists are closed.
   */
  public boolean choiceListsClosed() {
    return MidpUtil.isDropDownSettled(null, genderList, genderTexts) && MidpUtil.isDropDownSettled(null, statusList, statusTexts) && MidpUtil.isDropDownSettled(null, eyesList, eyesTexts);
  }
	public int[] tabIndexes = {90, 73};
	public int[] positions = {10, 36};
	public int[] activeItems;
	public int menuPage = 0;
	public boolean editingField = false;
	public int cursorIndex = 0;
	public boolean popupOpen = false;
	public Compatibility editedProfile = new Compatibility(true);
	public boolean editable = false;
	public int exitCode;
	public boolean rebuildRequested = false;
	public boolean needsRedraw = true;
	public Graphics backGraphics;
	public int focusField = 0;
	public boolean screenDrawn = false;
	public int[] layout;
	public Vector dayEntries;
	public Vector dayEntryGroups;
	public Vector itemsC;
	public Vector itemsD;

	public void drawMarkers(Graphics g) {
		g.setColor(0x000000);
		// Each marker is a 6x1 line starting one pixel right of the field's right edge (x + width
		// + 1), at its vertical middle (y + height / 2). Slots 0 to 3 of a fieldValues row are
		// used as x, y, width, height. The clip is set to the same rectangle so nothing outside it
		// is touched.
		g.setClip(fieldValues[17][0] + fieldValues[17][2] + 1, fieldValues[17][1] + fieldValues[17][3] / 2, 6, 1);
		g.fillRect(fieldValues[17][0] + fieldValues[17][2] + 1, fieldValues[17][1] + fieldValues[17][3] / 2, 6, 1);
		g.setClip(fieldValues[19][0] + fieldValues[19][2] + 1, fieldValues[19][1] + fieldValues[19][3] / 2, 6, 1);
		g.fillRect(fieldValues[19][0] + fieldValues[19][2] + 1, fieldValues[19][1] + fieldValues[19][3] / 2, 6, 1);
		g.setClip(fieldValues[21][0] + fieldValues[21][2] + 1, fieldValues[21][1] + fieldValues[21][3] / 2, 6, 1);
		g.fillRect(fieldValues[21][0] + fieldValues[21][2] + 1, fieldValues[21][1] + fieldValues[21][3] / 2, 6, 1);
	}

	/**
	 * Draws the fields next to the current stage on the first tab: the field at offset -1 is the
	 * neighbour, offset 0 is the current one. Stages 0 to 2 map to fields 16 to 18 and stages 6 to
	 * 9 to fields 19 to 22, so the base offset switches from 16 to 13.
	 */
	public void drawStageIcons(Graphics g, int direction) {
		if (tabIndex == 0) {
			if (direction == 1) {
				switch (stage) {
					case 1:
					case 2: {
						MidpUtil.renderTextFramed(g, fieldTexts[stage - 1 + 16], fieldValues[stage - 1 + 16], null, true, -1);
						MidpUtil.renderTextFramed(g, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 0);
						break;
					}
					case 3: {
						MidpUtil.renderTextFramed(g, fieldTexts[stage - 1 + 16], fieldValues[stage - 1 + 16], null, true, -1);
						break;
					}
					case 6: {
						MidpUtil.drawSelectableItem(g, null, panels[2], eyesList, eyesChoice, eyesTexts, false, false);
						MidpUtil.renderTextFramed(g, fieldTexts[stage + 13], fieldValues[stage + 13], null, true, 0);
						break;
					}
					case 7:
					case 8:
					case 9: {
						MidpUtil.renderTextFramed(g, fieldTexts[stage - 1 + 13], fieldValues[stage - 1 + 13], null, true, -1);
						MidpUtil.renderTextFramed(g, fieldTexts[stage + 13], fieldValues[stage + 13], null, true, 0);
						break;
					}
				}
			} else {
				switch (stage) {
					case 0:
					case 1: {
						MidpUtil.renderTextFramed(g, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 0);
						MidpUtil.renderTextFramed(g, fieldTexts[stage + 1 + 16], fieldValues[stage + 1 + 16], null, true, -1);
						break;
					}
					case 2: {
						MidpUtil.drawSelectableItem(g, null, panels[2], genderList, genderChoice, genderTexts, false, false);
						MidpUtil.renderTextFramed(g, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 0);
						break;
					}
					case 5: {
						MidpUtil.renderTextFramed(g, fieldTexts[stage + 1 + 13], fieldValues[stage + 1 + 13], null, true, -1);
						break;
					}
					case 6:
					case 7:
					case 8: {
						MidpUtil.renderTextFramed(g, fieldTexts[stage + 13], fieldValues[stage + 13], null, true, 0);
						MidpUtil.renderTextFramed(g, fieldTexts[stage + 1 + 13], fieldValues[stage + 1 + 13], null, true, -1);
						break;
					}
				}
			}
		}
	}

	public void drawPanels(Graphics g, int tab) {
		// Any list still animating forces a full clear of panel 0 first. Stages 3, 4 and 5 draw
		// their focused list last with the highlight flag so it paints over the others.
		if (tab == 0) {
			if (!MidpUtil.isDropDownSettled(null, eyesList, eyesTexts) || !MidpUtil.isDropDownSettled(null, statusList, statusTexts) || !MidpUtil.isDropDownSettled(null, genderList, genderTexts)) {
				clearPanel(g, 0);
			}
			switch (stage) {
				case 3: {
					MidpUtil.drawSelectableItem(g, null, panels[2], eyesList, eyesChoice, eyesTexts, false, false);
					MidpUtil.drawSelectableItem(g, null, panels[2], statusList, statusChoice, statusTexts, false, false);
					MidpUtil.drawSelectableItem(g, null, panels[2], genderList, genderChoice, genderTexts, true, false);
					break;
				}
				case 4: {
					MidpUtil.drawSelectableItem(g, null, panels[2], genderList, genderChoice, genderTexts, false, false);
					MidpUtil.drawSelectableItem(g, null, panels[2], eyesList, eyesChoice, eyesTexts, false, false);
					MidpUtil.drawSelectableItem(g, null, panels[2], statusList, statusChoice, statusTexts, true, false);
					break;
				}
				case 5: {
					MidpUtil.drawSelectableItem(g, null, panels[2], genderList, genderChoice, genderTexts, false, false);
					MidpUtil.drawSelectableItem(g, null, panels[2], statusList, statusChoice, statusTexts, false, false);
					MidpUtil.drawSelectableItem(g, null, panels[2], eyesList, eyesChoice, eyesTexts, true, false);
					break;
				}
				default: {
					MidpUtil.drawSelectableItem(g, null, panels[2], genderList, genderChoice, genderTexts, false, false);
					MidpUtil.drawSelectableItem(g, null, panels[2], statusList, statusChoice, statusTexts, false, false);
					MidpUtil.drawSelectableItem(g, null, panels[2], eyesList, eyesChoice, eyesTexts, false, false);
					break;
				}
			}
			// A list that has not finished leaves redrawPending false; it is set false, never
			// true, here.
			if (!MidpUtil.isDropDownSettled(null, genderList, genderTexts)) {
				redrawPending = false;
			}
			if (!MidpUtil.isDropDownSettled(null, statusList, statusTexts)) {
				redrawPending = false;
			}
			if (!MidpUtil.isDropDownSettled(null, eyesList, eyesTexts)) {
				redrawPending = false;
			}
		}
		if (tab == 1) {
			if (!MidpUtil.isDropDownSettled(null, smokingList, smokingTexts)
					|| !MidpUtil.isDropDownSettled(null, drinkingList, drinkingTexts)) {
				clearPanel(g, 1);
				MidpUtil.renderTextFramed(g, fieldTexts[23], fieldValues[23], null, true, -1);
			}
			switch (stage) {
				case 0: {
					MidpUtil.drawSelectableItem(g, null, panels[1], drinkingList, drinkingChoice, drinkingTexts, false, false);
					MidpUtil.drawSelectableItem(g, null, panels[1], smokingList, smokingChoice, smokingTexts, true, false);
					break;
				}
				case 1: {
					MidpUtil.drawSelectableItem(g, null, panels[1], smokingList, smokingChoice, smokingTexts, false, false);
					MidpUtil.drawSelectableItem(g, null, panels[1], drinkingList, drinkingChoice, drinkingTexts, true, false);
					break;
				}
				default: {
					MidpUtil.drawSelectableItem(g, null, panels[1], smokingList, smokingChoice, smokingTexts, false, false);
					MidpUtil.drawSelectableItem(g, null, panels[1], drinkingList, drinkingChoice, drinkingTexts, false, false);
					break;
				}
			}
			if (!MidpUtil.isDropDownSettled(null, smokingList, smokingTexts)) {
				redrawPending = false;
			}
			if (!MidpUtil.isDropDownSettled(null, drinkingList, drinkingTexts)) {
				redrawPending = false;
			}
		}
	}

	public void drawTextRow(Graphics g, char[][] text, int selected) {
		MidpUtil.drawMenu(g, listView, popupMenu, selected, text, false);
		if (!MidpUtil.isMenuSettled(listView, popupMenu, text)) {
			redrawPending = false;
		}
	}

	public void drawTabs(Graphics g) {
		for (int i = 0; i < 2; ++i) {
			if (tabIndex != i) {
				MidpUtil.drawTiledText(g, arrowImages[0], positions[i], 44, menuColors, font, labels[tabIndexes[i]], 1, 1, 32);
			}
		}
		// The selected tab is drawn after the others, one pixel lower (45 vs 44), so it overlaps
		// its neighbours.
		MidpUtil.drawTiledText(g, arrowImages[0], positions[tabIndex], 45, menuColors, font, labels[tabIndexes[tabIndex]], 1, 0, 32);
	}

	public void drawLabels(Graphics g, int tab) {
		if (tab == 0) {
			MidpUtil.drawCharsDefault(g, 10, 62, labels[84], labels[84].length, Graphics.LEFT | Graphics.TOP);
			MidpUtil.drawCharsDefault(g, 10, 62 + 16, labels[25], labels[25].length, Graphics.LEFT | Graphics.TOP);
			MidpUtil.drawCharsDefault(g, 10, 62 + 32, labels[61], labels[61].length, Graphics.LEFT | Graphics.TOP);
			MidpUtil.drawCharsDefault(g, 10, 62 + 48, labels[57], labels[57].length, Graphics.LEFT | Graphics.TOP);
			MidpUtil.drawCharsDefault(g, 10, 62 + 64, labels[66], labels[66].length, Graphics.LEFT | Graphics.TOP);
			MidpUtil.drawCharsDefault(g, 10, 62 + 80, labels[105], labels[105].length, Graphics.LEFT | Graphics.TOP);
			MidpUtil.drawCharsDefault(g, 10, 62 + 96, labels[67], labels[67].length, Graphics.LEFT | Graphics.TOP);
			// The last two labels sit in a second column 104 pixels to the right, aligned with the
			// fifth and sixth rows (78 + 64 = 62 + 80).
			MidpUtil.drawCharsDefault(g, 10 + 104, 78 + 64, labels[74], labels[74].length, Graphics.LEFT | Graphics.TOP);
			MidpUtil.drawCharsDefault(g, 10 + 104, 78 + 80, labels[42], labels[42].length, Graphics.LEFT | Graphics.TOP);
		} else {
			MidpUtil.drawCharsDefault(g, 10, 62, labels[48], labels[48].length, Graphics.LEFT | Graphics.TOP);
			MidpUtil.drawCharsDefault(g, 10, 62 + 16, labels[95], labels[95].length, Graphics.LEFT | Graphics.TOP);
			MidpUtil.drawCharsDefault(g, 10, 62 + 32, labels[71], labels[71].length, Graphics.LEFT | Graphics.TOP);
			// Both labels are centred on the button at the right edge (176 - 3 - half its width);
			// the second sits 10 pixels below the first.
			MidpUtil.drawCharsDefault(g, 176 - 3 - (buttonImages[2].getWidth() >> 1), searchFrame[13] + 140 - searchFrame[4] - 12, labels[10], labels[10].length, Graphics.RIGHT | Graphics.BOTTOM);
			MidpUtil.drawCharsDefault(g, 176 - 3 - (buttonImages[2].getWidth() >> 1), searchFrame[13] + 140 - searchFrame[4] - 2, labels[11], labels[11].length, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	public void clearTabArea(Graphics g) {
		g.setClip(positions[0], 44 - arrowImages[0].getHeight(), 86, arrowImages[0].getHeight() + 1);
		g.setColor(0xFFFFFF);
		g.fillRect(positions[0], 44 - arrowImages[0].getHeight(), 86, arrowImages[0].getHeight() + 1);
	}

	public void clearMenuArea(Graphics g) {
		// Operator precedence: the shift applies to the whole sum, so x is (searchFrame[12] + 1 +
		// searchFrame[5]) / 2, not searchFrame[12] + 1 + searchFrame[5] / 2.
		g.setClip(searchFrame[12] + 1 + searchFrame[5] >> 1, searchFrame[13] + searchFrame[1], searchFrame[0] - searchFrame[5], 140 - searchFrame[1] - searchFrame[4]);
		g.setColor(0xFFFFFF);
		g.fillRect(searchFrame[12] + 1 + searchFrame[5] >> 1, searchFrame[13] + searchFrame[1], searchFrame[0] - searchFrame[5], 140 - searchFrame[1] - searchFrame[4]);
	}

	public void clearPanel(Graphics g, int tab) {
		if (tab == 0) {
			// Panel 0 is eight list rows tall plus 4 pixels, starting at y = 103. Clearing also
			// erases the markers and fields 19 to 22, so they are redrawn right after.
			g.setClip(genderList[0], 103, genderList[12] + 1, panels[2].frameHeight * 8 + 4);
			g.setColor(0xFFFFFF);
			g.fillRect(genderList[0], 103, genderList[12] + 1, panels[2].frameHeight * 8 + 4);
			drawMarkers(g);
			for (int i = 19; i <= 22; ++i) {
				MidpUtil.renderTextFramed(g, fieldTexts[i], fieldValues[i], null, true, -1);
			}
			MidpUtil.drawImageAnchored(g, buttonImages[0], searchFrame[12], searchFrame[13] + 140 - searchFrame[4], 0, true);
		} else {
			// Panel 1 is six rows tall minus 4 pixels, using panels[2] row height even though
			// panel 1's lists draw with panels[1].
			g.setClip(smokingList[0], smokingList[1], smokingList[12] + 1, panels[2].frameHeight * 6 - 4);
			g.setColor(0xFFFFFF);
			g.fillRect(smokingList[0], smokingList[1], smokingList[12] + 1, panels[2].frameHeight * 6 - 4);
		}
	}

	public void drawFooter(Graphics g) {
		// The cleared strip is the menu text block directly above the bottom bar, with 220 as the
		// screen bottom, so its height grows with menuLabels.length.
		g.setClip(0, 220 - barImages[1].getHeight() - listView.frameHeight * menuLabels.length, listView.frameWidth, listView.frameHeight * menuLabels.length);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 220 - barImages[1].getHeight() - listView.frameHeight * menuLabels.length, listView.frameWidth, listView.frameHeight * menuLabels.length);
		paintButtons(g, false, 0, -1, 3, 5);
		MidpUtil.drawBox(g, buttonImages[4], buttonImages[0], buttonImages[2], searchFrame);
		drawTabs(g);
		// Row 96 of the first-tab labels overlaps the footer area, so it is repainted after
		// clearing.
		if (tabIndex == 0) {
			MidpUtil.drawCharsDefault(g, 10, 62 + 96, labels[67], labels[67].length, Graphics.LEFT | Graphics.TOP);
		}
	}

	// Checks the entered fields; on the first problem found, records the reason and the stage to go back to.
	public boolean validateSearchProfile() {
		tabIndex = 0;
		// Field 16 fails when it holds a value and its text starts with the 'µ' character; this is
		// checked before any numeric field.
		if (fieldValues[16][9] != 0 && fieldTexts[16][0] == 'µ') {
			stageReason = 9;
			stage = 0;
			stageChanged = true;
			return false;
		}
		// A field whose slot 9 is zero counts as empty and skips its range check; fields 17 and 18
		// must each parse to at least 6.
		if (fieldValues[17][9] != 0 && MidpUtil.parseNumber(fieldTexts[17], fieldValues[17][9], true) < 0x0006) {
			stageReason = 0;
			stage = 1;
			stageChanged = true;
			return false;
		} else if (fieldValues[18][9] != 0 && MidpUtil.parseNumber(fieldTexts[18], fieldValues[18][9], true) < 0x0006) {
			stageReason = 1;
			stage = 2;
			stageChanged = true;
			return false;
		} else if (fieldValues[17][9] != 0 && fieldValues[18][9] != 0) {
			if (fieldValues[17][9] > fieldValues[18][9]) {
				stageReason = 2;
				stage = 1;
				stageChanged = true;
				return false;
			}
			if (MidpUtil.parseNumber(fieldTexts[17], fieldValues[17][9], true) > MidpUtil.parseNumber(fieldTexts[18], fieldValues[18][9], true)) {
				stageReason = 2;
				stage = 1;
				stageChanged = true;
				return false;
			}
		}
		// Fields 19 and 20 must parse to a value from 30 to 200 inclusive (0x001E is 30); for 19
		// the low bound is tested first, for 20 the high bound, so a field's reason code depends
		// on which test trips.
		if (fieldValues[19][9] != 0) {
			if (MidpUtil.parseNumber(fieldTexts[19], fieldValues[19][9], true) < 0x001E) {
				stageReason = 3;
				stage = 6;
				stageChanged = true;
				return false;
			} else if (MidpUtil.parseNumber(fieldTexts[19], fieldValues[19][9], true) > 200) {
				stageReason = 4;
				stage = 6;
				stageChanged = true;
				return false;
			}
		}
		if (fieldValues[20][9] != 0) {
			if (MidpUtil.parseNumber(fieldTexts[20], fieldValues[20][9], true) > 200) {
				stageReason = 4;
				stage = 7;
				stageChanged = true;
				return false;
			} else if (MidpUtil.parseNumber(fieldTexts[20], fieldValues[20][9], true) < 0x001E) {
				stageReason = 3;
				stage = 7;
				stageChanged = true;
				return false;
			}
		}
		// Same pairing rule as 17/18: 19 must not exceed 20, reported on stage 6.
		if (fieldValues[19][9] != 0 && fieldValues[20][9] != 0) {
			if (fieldValues[19][9] > fieldValues[20][9]) {
				stageReason = 5;
				stage = 6;
				stageChanged = true;
				return false;
			}
			if (MidpUtil.parseNumber(fieldTexts[19], fieldValues[19][9], true) > MidpUtil.parseNumber(fieldTexts[20], fieldValues[20][9], true)) {
				stageReason = 5;
				stage = 6;
				stageChanged = true;
				return false;
			}
		}
		// Fields 21 and 22 must parse to a value from 80 to 300 inclusive, and 21 must not exceed
		// 22.
		if (fieldValues[21][9] != 0) {
			if (MidpUtil.parseNumber(fieldTexts[21], fieldValues[21][9], true) < 80) {
				stageReason = 6;
				stage = 8;
				stageChanged = true;
				return false;
			} else if (MidpUtil.parseNumber(fieldTexts[21], fieldValues[21][9], true) > 300) {
				stageReason = 7;
				stage = 8;
				stageChanged = true;
				return false;
			}
		}
		if (fieldValues[22][9] != 0) {
			if (MidpUtil.parseNumber(fieldTexts[22], fieldValues[22][9], true) > 300) {
				stageReason = 7;
				stage = 9;
				stageChanged = true;
				return false;
			} else if (MidpUtil.parseNumber(fieldTexts[22], fieldValues[22][9], true) < 80) {
				stageReason = 6;
				stage = 9;
				stageChanged = true;
				return false;
			}
		}
		if (fieldValues[21][9] != 0 && fieldValues[22][9] != 0) {
			if (fieldValues[21][9] > fieldValues[22][9]) {
				stageReason = 8;
				stage = 8;
				stageChanged = true;
				return false;
			} else if (MidpUtil.parseNumber(fieldTexts[21], fieldValues[21][9], true) > MidpUtil.parseNumber(fieldTexts[22], fieldValues[22][9], true)) {
				stageReason = 8;
				stage = 8;
				stageChanged = true;
				return false;
			}
		}
		return true;
	}

	/**
	 * Resets all per-entry state before loading the item; loadProfile runs after both entry lists
	 * are loaded, and screenDrawn is cleared after it so the profile load cannot leave it set.
	 */
	public void openProfileEditor(Compatibility item, boolean editable, int code) {
		if (firstRunNotice) {
			prepareDetails(53, 0x00000003, 0x00000003);
		}
		activeItems = profileGenderList;
		menuPage = 0;
		editingField = false;
		cursorIndex = 0;
		focusField = 0;
		popupChoice = 0;
		popupOpen = false;
		choiceOpen = false;
		editedProfile = item;
		this.editable = editable;
		rebuildRequested = false;
		exitCode = code;
		needsRedraw = true;
		belowLimit = false;
		MidpUtil.selectFirst(layout, dayEntries, dayEntryGroups);
		MidpUtil.selectFirst(layout, itemsC, itemsD);
		loadProfile(editedProfile);
		screenDrawn = false;
	}

	public void paintProfileEditor(Graphics g) {
		// The menu is painted into the off-screen buffer first and copied in one call, which
		// avoids visible partial frames.
		backGraphics = backBuffer.getGraphics();
		drawMenu(backGraphics);
		MidpUtil.drawImageAnchored(g, backBuffer, 0, 0, 0, false);
		// While the menu text is still scrolling the frame keeps requesting redraws. It stops only
		// once scrolling is done and popupOpen is false.
		if (!ownProfileMissing) {
			if (!MidpUtil.isMenuSettled(listView, popupMenu, menuLabels)) {
				needsRedraw = true;
			} else if (!popupOpen) {
				needsRedraw = false;
			}
		} else if (!MidpUtil.isMenuSettled(listView, popupMenu, altMenuLabels)) {
			needsRedraw = true;
		} else if (!popupOpen) {
			needsRedraw = false;
		}
		if (needsRedraw) {
			if (!ownProfileMissing) {
				MidpUtil.drawMenu(g, listView, popupMenu, popupChoice, menuLabels, false);
			} else {
				MidpUtil.drawMenu(g, listView, popupMenu, popupChoice, altMenuLabels, false);
			}
			// When not entered from the start, button 5 appears only on menu page 4. When entered
			// from the start, buttons are shown only until confirmed.
			if (!editable) {
				if (menuPage != 4) {
					paintButtons(g, false, 0, exitCode, 3, -1);
				} else {
					paintButtons(g, false, 0, exitCode, 3, 5);
				}
			} else if (!editingField) {
				paintButtons(g, false, 0, exitCode, 3, 5);
			}
		}
		drawPreview(g);
	}

	private static long lastTime = 0L;

	public Image[] iconImages;

	/**
	 * The avatar, an index into listRenderers; it must stay in 0..10.
	 */
	public int avatarIndex = 10;

	public int profileGender = 0;

	public int profileStatus = 0;

	public int profileEyes = 0;

	public int profileSmoking = 0;

	public int profileDrinking = 0;

	public int mode = 0;

	public int extraChoice = 0;

	public boolean avatarLeftHeld = false;

	public boolean avatarRightHeld = false;

	public boolean showPreview = false;

	public boolean refreshMenu = true;

	public boolean refreshImages = true;

	public boolean needsUpdate = true;

	public boolean refreshTitle = true;

	// Draws the menu page and handles the key bits collected since the last frame.
	public void drawMenu(Graphics graphics) {

		// A cleared screenDrawn forces a full repaint: background, every field, and all partial
		// refresh flags, so the later blocks redraw in the same frame.
		if (!this.screenDrawn) {
			MidpUtil.fillRectAtOrigin(graphics, 16777215, 176, 220, true);
			this.screenDrawn = true;
			redrawPending = false;
			drawAllFields(graphics, this.menuPage);
			this.needsUpdate = true;
			this.refreshMenu = true;
			this.refreshImages = true;
			this.refreshTitle = true;
		}

		if (this.refreshImages) {
			MidpUtil.drawBox(graphics, this.buttonImages[4], this.buttonImages[0], this.buttonImages[2], this.profileFrame);
			this.refreshImages = false;
		}

		if (this.refreshMenu) {
			drawItems(graphics, this.menuPage, this.exitCode);
			this.refreshMenu = false;
		}

		// Field states are drawn only once per request; setting the flag before drawing means a
		// request raised later in this frame is handled on the next one.
		if (!redrawPending) {
			redrawPending = true;
			drawFieldStates(graphics, this.menuPage, this.editable);
		}

		if (this.refreshTitle) {
			drawStatePanel(graphics, this.menuPage, this.popupOpen);
			this.refreshTitle = false;
		}

		if (this.needsUpdate) {
			if (!this.editable) {
				if (this.menuPage != 4) {
					paintButtons(graphics, true, 0, this.exitCode, 3, -1);
				} else {
					paintButtons(graphics, true, 0, this.exitCode, 3, 5);
				}
			} else if (this.editingField) {
				if (this.menuPage == 4 && this.cursorIndex == 0) {
					paintButtons(graphics, true, 0, this.exitCode, 3, 5);
				} else {
					paintButtons(graphics, true, 0, this.exitCode, 3, 1);
				}
			} else {
				paintButtons(graphics, true, 0, this.exitCode, 3, 5);
			}

			this.needsUpdate = false;
		}

		// setState(9) runs after this frame's drawing, so the rebuild does not interrupt the paint
		// already under way.
		if (this.rebuildRequested || this.firstRunNotice) {
			setState(9);
			this.rebuildRequested = false;
			this.firstRunNotice = false;
		}

		if (this.menuPage == 4) {
			this.listRenderers[this.avatarIndex].paintAt(graphics, LayoutData.rendererPosition[0], LayoutData.rendererPosition[1]);
			this.listRenderers[this.avatarIndex].advanceFrame();
		}

		// Bit 0x20000 shows button 5 pressed while held and releases it on the pressed bit; the
		// release also turns into a select action for this frame.
		if ((heldKeys & 0x20000) != 0 && (!this.editingField || this.menuPage == 4)) {
			this.softKeys[5].currentFrame = 1;
			this.needsUpdate = true;
		}

		if ((pressedKeys & 0x20000) != 0 && (!this.editingField || this.menuPage == 4)) {
			this.softKeys[5].currentFrame = 0;
			this.needsUpdate = true;
			heldKeys = 65536;
			pressedKeys = 0;
		}

		if ((heldKeys & 0x40000) != 0 && !this.choiceOpen && !this.popupOpen) {
			this.softKeys[3].currentFrame = 1;
		}

		// The 0x40000 bit, or a select while the profile list is open, toggles that list; closing
		// it carries out the entry chosen by popupChoice.
		if ((pressedKeys & 0x40000) != 0 || ((pressedKeys & 0x10000) != 0 && this.popupOpen)) {
			if (!this.popupOpen) {
				this.popupOpen = true;

				if (this.editingField) {
					this.editingField = false;
				}

				// The list always opens on its first entry.
				this.popupChoice = 0;
				MidpUtil.toggleMenu(this.popupMenu);
				this.softKeys[5].currentFrame = 0;
				// Opening the list closes any open choice field, so only one overlay is active.
				if (this.choiceOpen) {
					MidpUtil.toggleDropDown(this.activeItems);
					this.choiceOpen = false;
					this.softKeys[3].currentFrame = 1;
				} else if (!this.showPreview) {
					redrawPending = false;
				}
			} else {
				this.popupOpen = false;
				this.softKeys[3].currentFrame = 0;
				MidpUtil.toggleMenu(this.popupMenu);
				switch (this.popupChoice) {
					case 0:
						// Entry 0 stores the profile only if validateProfile() passes; otherwise the
						// edit state is reset and a rebuild is requested.
						if (validateProfile()) {
							this.editedProfile = storeProfile(this.editedProfile);

							// Every exitCode other than 3 upserts, commits and returns to state 0;
							// exitCode 3 saves the screen's own profile instead.
							if (this.exitCode != 3) {
								upsertProfile(this.editedProfile, true);
								refreshList();
								MidpUtil.closeMenu(this.popupMenu);
								MidpUtil.closeDropDown(this.activeItems);
								redrawPending = false;
								pressedKeys = 0;
								setState(0);
								return;
							}

							this.ownProfileMissing = false;
							this.firstRunNotice = false;
							saveOwnProfile(this.editedProfile);
							// Without storeFailed, state 10 is entered at once; with it, the screen
							// rebuilds in place and the flag is consumed.
							if (!storeFailed) {
								MidpUtil.closeMenu(this.popupMenu);
								MidpUtil.closeDropDown(this.activeItems);
								redrawPending = false;
								pressedKeys = 0;
								setState(10);
								return;
							}

							MidpUtil.closeMenu(this.popupMenu);
							MidpUtil.closeDropDown(this.activeItems);
							this.rebuildRequested = true;

							storeFailed = false;
						} else {
							MidpUtil.closeMenu(this.popupMenu);
							MidpUtil.closeDropDown(this.activeItems);
							this.rebuildRequested = true;
						}

						redrawPending = false;
						break;
					case 1:
						// Entry 1 only acts outside the alternate list: exitCode 0 commits and
						// leaves to state 0, and any other code leaves to state 10.
						if (!this.ownProfileMissing) {
							if (this.exitCode == 0) {
								refreshList();
								MidpUtil.closeMenu(this.popupMenu);
								MidpUtil.closeDropDown(this.activeItems);
								redrawPending = false;
								pressedKeys = 0;
								setState(0);

								return;
							}

							if (!this.ownProfileMissing) {
								MidpUtil.closeMenu(this.popupMenu);
								MidpUtil.closeDropDown(this.activeItems);
								redrawPending = false;
								pressedKeys = 0;
								setState(10);

								return;
							}
						} else {
							this.needsUpdate = true;
						}

						break;
					case 2:
						this.needsUpdate = true;
						break;
				}

			}
		}

		// Bit 0x2000 steps back a page when nothing is being edited, with page 0 as the floor. On
		// page 4 while editing the first field, it cycles avatarIndex upward, wrapping 10 back to
		// 0.
		if ((heldKeys & 0x2000) != 0) {
			if (!this.editingField && !this.popupOpen) {
				this.menuPage--;
				if (this.menuPage < 0) {
					this.menuPage = 0;
				}
				if (this.exitCode == 0) {
					MidpUtil.selectPrevious(this.layout, this.itemsC, this.itemsD);
				}
				if (this.exitCode == 3) {
					MidpUtil.selectPrevious(this.layout, this.dayEntries, this.dayEntryGroups);
				}
				// Changing page resets the cursor and focus and forces a full repaint on the next
				// frame.
				this.cursorIndex = 0;
				this.focusField = 0;
				this.screenDrawn = false;
				this.choiceOpen = false;
				MidpUtil.closeDropDown(this.activeItems);
			} else if (this.editingField &&
					this.menuPage == 4 &&
					this.cursorIndex == 0) {
				this.avatarLeftHeld = true;
				this.avatarIndex++;
				if (this.avatarIndex > 10) {
					this.avatarIndex = 0;
				}
				redrawPending = false;
			}
		}

		if ((pressedKeys & 0x2000) != 0 && this.editingField &&
				this.menuPage == 4 &&
				this.cursorIndex == 0) {
			this.avatarLeftHeld = false;
			redrawPending = false;
		}

		// Bit 0x4000 steps forward a page. The last page is 4 for exitCode 0 and 3 for exitCode 3,
		// and other codes have no limit. On page 4 it cycles avatarIndex downward, wrapping 0 to
		// 10.
		if ((heldKeys & 0x4000) != 0) {
			if (!this.editingField && !this.popupOpen) {
				this.menuPage++;
				if (this.exitCode == 0) {
					if (this.menuPage > 4) {
						this.menuPage = 4;
					}
					MidpUtil.selectNext(this.layout, this.itemsC, this.itemsD);
				}
				if (this.exitCode == 3) {
					if (this.menuPage > 3) {
						this.menuPage = 3;
					}
					MidpUtil.selectNext(this.layout, this.dayEntries, this.dayEntryGroups);
				}
				this.cursorIndex = 0;
				this.focusField = 0;
				this.screenDrawn = false;
				this.choiceOpen = false;
				MidpUtil.closeDropDown(this.activeItems);
			} else if (this.editingField &&
					this.menuPage == 4 &&
					this.cursorIndex == 0) {
				this.avatarRightHeld = true;
				this.avatarIndex--;
				if (this.avatarIndex < 0) {
					this.avatarIndex = 10;
				}
				redrawPending = false;
			}
		}

		if ((pressedKeys & 0x4000) != 0 && this.editingField &&
				this.menuPage == 4 &&
				this.cursorIndex == 0) {
			this.avatarRightHeld = false;
			redrawPending = false;
		}

		// Bit 0x1000 moves the cursor up when no choice field is open; if one is open, it steps
		// that field's option back. In the profile list it moves to the next entry instead,
		// wrapping at the list length.
		if ((heldKeys & 0x1000) != 0) {
			if (!this.popupOpen) {
				if (!this.choiceOpen) {
					if (this.editable || this.menuPage == 4) {
						this.choiceOpen = false;
						MidpUtil.closeDropDown(this.activeItems);
						this.focusField = this.cursorIndex;
						this.cursorIndex--;
						this.editingField = false;
						this.needsUpdate = true;
						// Moving up from the top field leaves the cursor at 0 and focusField at
						// -1.
						if (this.cursorIndex < 0) {
							this.cursorIndex = 0;
							this.focusField = -1;
						}
						redrawPending = false;
					}
				} else if (this.menuPage == 0) {
					if (this.cursorIndex == 6) {
						this.profileGender--;
					} else if (this.cursorIndex == 7) {
						this.profileStatus--;
					} else if (this.cursorIndex == 8) {
						this.profileEyes--;
					}

					// All three values are clamped, not just the one that changed, so each stays a
					// valid index into its label table.
					this.profileGender = clampIndex(this.profileGender, this.genderTexts);
					this.profileStatus = clampIndex(this.profileStatus, this.statusTexts);
					this.profileEyes = clampIndex(this.profileEyes, this.eyesTexts);
				} else if (this.menuPage == 1) {
					if (this.cursorIndex == 0) {
						this.profileSmoking--;
					} else if (this.cursorIndex == 1) {
						this.profileDrinking--;
					}

					this.profileDrinking = clampIndex(this.profileDrinking, this.profileDrinkingTexts);
					this.profileSmoking = clampIndex(this.profileSmoking, this.profileSmokingTexts);
				} else if (this.menuPage == 4) {
					if (this.cursorIndex == 1) {
						this.mode--;
					} else if (this.cursorIndex == 2) {
						this.extraChoice--;
					}

					this.mode = clampIndex(this.mode, this.optionNamesF);
					this.extraChoice = clampIndex(this.extraChoice, this.extraTexts);
				}
			} else {
				this.popupChoice++;
				if (!this.ownProfileMissing) {
					if (this.popupChoice >= this.menuLabels.length) {
						this.popupChoice = 0;
					}
				} else if (this.popupChoice >= this.altMenuLabels.length) {
					this.popupChoice = 0;
				}
			}
		}

		// Bit 0x8000 mirrors 0x1000: the cursor moves down, up to the page's last field, options
		// step forward, and the profile list steps backward, wrapping from 0 to the last entry.
		if ((heldKeys & 0x8000) != 0) {
			if (!this.popupOpen) {
				if (!this.choiceOpen) {
					if (this.editable || this.menuPage == 4) {
						this.choiceOpen = false;
						MidpUtil.closeDropDown(this.activeItems);
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						switch (this.menuPage) {
							case 0:
								// Page 0 has eleven cursor positions, 0..10; the others end at 2
								// or 3.
								if (this.cursorIndex > 10) {
									this.cursorIndex = 10;
									this.focusField = 9;
								}
								break;
							case 1:
								if (this.cursorIndex > 2) {
									this.cursorIndex = 2;
									this.focusField = this.cursorIndex - 1;
								}
								break;
							case 2:
								if (this.cursorIndex > 3) {
									this.cursorIndex = 3;
									this.focusField = this.cursorIndex - 1;
								}
								break;
							case 3:
								if (this.cursorIndex > 2) {
									this.cursorIndex = 2;
									this.focusField = this.cursorIndex - 1;
								}
								break;
							case 4:
								if (this.cursorIndex > 2) {
									this.cursorIndex = 2;
									this.focusField = this.cursorIndex - 1;
								}
								break;
						}

						this.editingField = false;
						this.needsUpdate = true;
						redrawPending = false;
					}
				} else if (this.menuPage == 0) {
					if (this.cursorIndex == 6) {
						this.profileGender++;
					} else if (this.cursorIndex == 7) {
						this.profileStatus++;
					} else if (this.cursorIndex == 8) {
						this.profileEyes++;
					}

					this.profileGender = clampIndex(this.profileGender, this.genderTexts);
					this.profileStatus = clampIndex(this.profileStatus, this.statusTexts);
					this.profileEyes = clampIndex(this.profileEyes, this.eyesTexts);
				} else if (this.menuPage == 1) {
					if (this.cursorIndex == 0) {
						this.profileSmoking++;
					} else if (this.cursorIndex == 1) {
						this.profileDrinking++;
					}

					this.profileDrinking = clampIndex(this.profileDrinking, this.profileDrinkingTexts);
					this.profileSmoking = clampIndex(this.profileSmoking, this.profileSmokingTexts);
				} else if (this.menuPage == 4) {
					if (this.cursorIndex == 1) {
						this.mode++;
					} else if (this.cursorIndex == 2) {
						this.extraChoice++;
					}

					this.mode = clampIndex(this.mode, this.optionNamesF);
					this.extraChoice = clampIndex(this.extraChoice, this.extraTexts);
				}
			} else {
				this.popupChoice--;
				if (!this.ownProfileMissing) {
					if (this.popupChoice < 0) {
						this.popupChoice = this.menuLabels.length - 1;
					}
				} else if (this.popupChoice < 0) {
					this.popupChoice = this.altMenuLabels.length - 1;
				}
			}
		}

		// Any other pressed key that maps to an index, while no field is being edited, is treated
		// as a select.
		if (pressedKeys != 0 && MidpUtil.digitKeyIndex(pressedKeys) != -1 && !this.editingField) {
			heldKeys = 65536;
		}

		// Select on a choice field opens or closes its option list; on a text field it starts or
		// stops editing, and editing only opens when editable is set.
		if ((heldKeys & 0x10000) != 0 && !this.popupOpen) {
			if (this.menuPage == 0) {
				if (this.cursorIndex == 6) {
					if (this.editable) {
						this.choiceOpen = !this.choiceOpen;
						MidpUtil.toggleDropDown(this.profileGenderList);
						redrawPending = false;
					}
				} else if (this.cursorIndex == 7) {
					if (this.editable) {
						this.choiceOpen = !this.choiceOpen;
						MidpUtil.toggleDropDown(this.profileStatusList);
						redrawPending = false;
					}
				} else if (this.cursorIndex == 8) {
					if (this.editable) {
						this.choiceOpen = !this.choiceOpen;
						MidpUtil.toggleDropDown(this.profileEyesList);
						redrawPending = false;
					}
				} else {
					if (this.editable) {
						this.editingField = !this.editingField;
					} else {
						this.editingField = false;
					}
					if (this.editingField) {
						// Cursor 9 edits buffer 6 and cursor 10 edits buffer 7, since cursor and
						// field numbers part ways from 9 on.
						if (this.cursorIndex != 9 || this.cursorIndex == 10) {
							if (this.cursorIndex == 10) {
								selectEditField(this.fieldValues[7], 7);
							} else {
								selectEditField(this.fieldValues[this.cursorIndex], this.cursorIndex);
							}
						} else {
							selectEditField(this.fieldValues[6], 6);
						}
					}
					redrawPending = false;
					this.needsUpdate = true;
					this.belowLimit = false;
				}
			} else if (this.menuPage == 1) {
				if (this.cursorIndex == 0) {
					if (this.editable) {
						this.choiceOpen = !this.choiceOpen;
						MidpUtil.toggleDropDown(this.profileSmokingList);
						redrawPending = false;
					}
				} else if (this.cursorIndex == 1) {
					if (this.editable) {
						this.choiceOpen = !this.choiceOpen;
						MidpUtil.toggleDropDown(this.profileDrinkingList);
						redrawPending = false;
					}
				} else {
					if (this.editable) {
						this.editingField = !this.editingField;
					} else {
						this.editingField = false;
					}
					if (this.editingField &&
							this.cursorIndex == 2) {
						selectEditField(this.fieldValues[8], 8);
					}
					redrawPending = false;
					this.needsUpdate = true;
					this.belowLimit = false;
				}
			} else if (this.menuPage == 2) {
				if (this.editable) {
					this.editingField = !this.editingField;
				} else {
					this.editingField = false;
				}
				if (this.editingField) {
					for (int i = 0; i < 4; i++) {
						if (this.cursorIndex == i) {
							selectEditField(this.fieldValues[i + 9], i + 9);
						}
					}

				}
				redrawPending = false;
				this.needsUpdate = true;
				this.belowLimit = false;
			} else if (this.menuPage == 3) {
				if (this.editable) {
					this.editingField = !this.editingField;
				} else {
					this.editingField = false;
				}
				if (this.editingField) {
					for (int i = 0; i < 3; i++) {
						if (this.cursorIndex == i) {
							selectEditField(this.fieldValues[i + 13], i + 13);
						}
					}

				}
				redrawPending = false;
				this.needsUpdate = true;
				this.belowLimit = false;
			} else if (this.menuPage == 4) {
				if (this.cursorIndex == 0) {
					this.editingField = !this.editingField;
					redrawPending = false;
				} else if (this.cursorIndex == 1) {
					this.choiceOpen = !this.choiceOpen;
					MidpUtil.toggleDropDown(this.optionDataF);
					redrawPending = false;
				} else if (this.cursorIndex == 2) {
					this.choiceOpen = !this.choiceOpen;
					MidpUtil.toggleDropDown(this.extraValues);
					redrawPending = false;
				}
			}
		}
		// While a field is being edited, its entry count decides whether input is still shown or moves on
		if (this.editingField) {
			if (this.menuPage == 0) {
				if (this.cursorIndex == 2 || this.cursorIndex == 3 || this.cursorIndex == 4) {
					if (this.fieldValues[this.cursorIndex][9] < 2) {
						editField(graphics, false, this.cursorIndex);
						// belowLimit notes that the field was still short of its limit, so reaching
						// the limit later moves the cursor to the next field only once.
						this.belowLimit = true;
					} else if (this.belowLimit) {
						selectEditField(this.fieldValues[this.cursorIndex], this.cursorIndex);
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						// The second selectEditField prepares the next field for editing, so entry
						// carries straight on.
						selectEditField(this.fieldValues[this.cursorIndex], this.cursorIndex);
						redrawPending = false;
						this.belowLimit = false;
					} else {
						editField(graphics, true, this.cursorIndex);
					}
				} else if (this.cursorIndex == 5) {
					if (this.fieldValues[this.cursorIndex][9] < 4) {
						editField(graphics, false, this.cursorIndex);
						this.belowLimit = true;
					} else if (this.belowLimit) {
						selectEditField(this.fieldValues[this.cursorIndex], this.cursorIndex);
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						redrawPending = false;
						this.needsUpdate = true;
						// Field 5 is the last text field before the choice fields, so reaching its
						// limit ends editing instead of chaining into field 6.
						this.editingField = false;
						this.belowLimit = false;
					} else {
						editField(graphics, true, this.cursorIndex);
					}
				} else if (this.cursorIndex == 10) {
					if (this.fieldValues[7][9] < 3) {
						editField(graphics, false, 7);
					} else {
						editField(graphics, true, 7);
					}
				} else if (this.cursorIndex == 9) {
					if (this.fieldValues[6][9] < 3) {
						editField(graphics, false, 6);
						this.belowLimit = true;
					} else if (this.belowLimit) {
						selectEditField(this.fieldValues[6], 6);
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						selectEditField(this.fieldValues[7], 7);
						redrawPending = false;
						this.belowLimit = false;
					} else {
						editField(graphics, true, 6);
					}
				} else if (this.cursorIndex == 0) {
					if (this.fieldValues[this.cursorIndex][9] < 10) {
						editField(graphics, false, this.cursorIndex);
						this.belowLimit = true;
					} else if (this.belowLimit) {
						selectEditField(this.fieldValues[this.cursorIndex], this.cursorIndex);
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						selectEditField(this.fieldValues[this.cursorIndex], this.cursorIndex);
						redrawPending = false;
						this.belowLimit = false;
					} else {
						editField(graphics, true, this.cursorIndex);
					}
				} else if (this.fieldValues[this.cursorIndex][9] < 20) {
					editField(graphics, false, this.cursorIndex);
					this.belowLimit = true;
				} else if (this.belowLimit) {
					selectEditField(this.fieldValues[this.cursorIndex], this.cursorIndex);
					this.focusField = this.cursorIndex;
					this.cursorIndex++;
					selectEditField(this.fieldValues[this.cursorIndex], this.cursorIndex);
					redrawPending = false;
					this.belowLimit = false;
				} else {
					editField(graphics, true, this.cursorIndex);
				}
			} else if (this.menuPage == 1) {
				if (this.fieldValues[8][9] < 40) {
					editField(graphics, false, 8);
				} else {
					editField(graphics, true, 8);
				}
			} else if (this.menuPage == 2) {
				if (this.cursorIndex == 0) {
					if (this.fieldValues[this.cursorIndex + 9][9] < 40) {
						editField(graphics, false, this.cursorIndex + 9);
						this.belowLimit = true;
					} else if (this.belowLimit) {
						selectEditField(this.fieldValues[this.cursorIndex + 9], this.cursorIndex + 9);
						// On pages 2 and 3 focusField keeps the cursor position rather than the
						// field number, which is cursor plus 9 or 13.
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						selectEditField(this.fieldValues[this.cursorIndex + 9], this.cursorIndex + 9);
						redrawPending = false;
						this.belowLimit = false;
					} else {
						editField(graphics, true, this.cursorIndex + 9);
					}
				} else if (this.cursorIndex == 1) {
					if (this.fieldValues[this.cursorIndex + 9][9] < 9) {
						editField(graphics, false, this.cursorIndex + 9);
						this.belowLimit = true;
					} else if (this.belowLimit) {
						selectEditField(this.fieldValues[this.cursorIndex + 9], this.cursorIndex + 9);
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						selectEditField(this.fieldValues[this.cursorIndex + 9], this.cursorIndex + 9);
						redrawPending = false;
						this.belowLimit = false;
					} else {
						editField(graphics, true, this.cursorIndex + 9);
					}
				} else if (this.cursorIndex == 2) {
					if (this.fieldValues[this.cursorIndex + 9][9] < 20) {
						editField(graphics, false, this.cursorIndex + 9);
						this.belowLimit = true;
					} else if (this.belowLimit) {
						selectEditField(this.fieldValues[this.cursorIndex + 9], this.cursorIndex + 9);
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						selectEditField(this.fieldValues[this.cursorIndex + 9], this.cursorIndex + 9);
						redrawPending = false;
						this.belowLimit = false;
					} else {
						editField(graphics, true, this.cursorIndex + 9);
					}
				} else if (this.fieldValues[this.cursorIndex + 9][9] < 20) {
					editField(graphics, false, this.cursorIndex + 9);
				} else {
					editField(graphics, true, this.cursorIndex + 9);
					this.belowLimit = false;
				}
			} else if (this.menuPage == 3) {
				if (this.cursorIndex == 2) {
					if (this.fieldValues[this.cursorIndex + 13][9] < 40) {
						editField(graphics, false, this.cursorIndex + 13);
					} else {
						editField(graphics, true, this.cursorIndex + 13);
						this.belowLimit = false;
					}
				} else if (this.fieldValues[this.cursorIndex + 13][9] < 20) {
					editField(graphics, false, this.cursorIndex + 13);
					this.belowLimit = true;
				} else if (this.belowLimit) {
					selectEditField(this.fieldValues[this.cursorIndex + 13], this.cursorIndex + 13);
					this.focusField = this.cursorIndex;
					this.cursorIndex++;
					selectEditField(this.fieldValues[this.cursorIndex + 13], this.cursorIndex + 13);
					redrawPending = false;
					this.belowLimit = false;
				} else {
					editField(graphics, true, this.cursorIndex + 13);
				}
			}
		}
		// Both masks are cleared every frame, so a key that is not handled this frame is dropped.
		heldKeys = 0;
		pressedKeys = 0;
	}

	// Shows the option list for the selected choice field, if it is open.
	public void drawPreview(Graphics graphics) {
		switch (this.menuPage) {
			case 0:
				if (this.cursorIndex == 6) {
					this.activeItems = this.profileGenderList;
					// The list is forced visible while isDropDownSettled is false. It hides only when
					// no field is open and slot [9] is 0; otherwise showPreview keeps its value
					// from the last frame.
					if (!MidpUtil.isDropDownSettled(null, this.profileGenderList, this.genderTexts)) {
						this.showPreview = true;
					} else if (!this.choiceOpen && MidpUtil.isDropDownSettled(null, this.profileGenderList, this.genderTexts)) {
						if (this.profileGenderList[9] == 0) {
							this.showPreview = false;
						}
					}
					if (this.showPreview) {
						MidpUtil.drawSelectableItem(graphics, null, this.panels[2], this.profileGenderList, this.profileGender, this.genderTexts, true, false);
					}
				}
				if (this.cursorIndex == 7) {
					this.activeItems = this.profileStatusList;
					if (!MidpUtil.isDropDownSettled(null, this.profileStatusList, this.statusTexts)) {
						this.showPreview = true;
					} else if (!this.choiceOpen && MidpUtil.isDropDownSettled(null, this.profileStatusList, this.statusTexts)) {
						if (this.profileStatusList[9] == 0) {
							this.showPreview = false;
						}
					}
					if (this.showPreview) {
						MidpUtil.drawSelectableItem(graphics, null, this.panels[2], this.profileStatusList, this.profileStatus, this.statusTexts, true, false);
					}
				}
				if (this.cursorIndex == 8) {
					this.activeItems = this.profileEyesList;
					if (!MidpUtil.isDropDownSettled(null, this.profileEyesList, this.eyesTexts)) {
						this.showPreview = true;
					} else if (!this.choiceOpen && MidpUtil.isDropDownSettled(null, this.profileEyesList, this.eyesTexts)) {
						if (this.profileEyesList[9] == 0) {
							this.showPreview = false;
						}
					}
					if (this.showPreview) {
						MidpUtil.drawSelectableItem(graphics, null, this.panels[2], this.profileEyesList, this.profileEyes, this.eyesTexts, true, false);
					}
				}
				break;
			case 1:
				if (this.cursorIndex == 0) {
					this.activeItems = this.profileSmokingList;
					if (!MidpUtil.isDropDownSettled(null, this.profileSmokingList, this.profileSmokingTexts)) {
						this.showPreview = true;
					} else if (!this.choiceOpen && MidpUtil.isDropDownSettled(null, this.profileSmokingList, this.profileSmokingTexts)) {
						if (this.profileSmokingList[9] == 0) {
							this.showPreview = false;
						}
					}
					if (this.showPreview) {
						MidpUtil.drawSelectableItem(graphics, null, this.panels[1], this.profileSmokingList, this.profileSmoking, this.profileSmokingTexts, true, false);
					}
				}
				if (this.cursorIndex == 1) {
					this.activeItems = this.profileDrinkingList;
					if (!MidpUtil.isDropDownSettled(null, this.profileDrinkingList, this.profileDrinkingTexts)) {
						this.showPreview = true;
					} else if (!this.choiceOpen && MidpUtil.isDropDownSettled(null, this.profileDrinkingList, this.profileDrinkingTexts)) {
						if (this.profileDrinkingList[9] == 0) {
							this.showPreview = false;
						}
					}
					if (this.showPreview) {
						MidpUtil.drawSelectableItem(graphics, null, this.panels[1], this.profileDrinkingList, this.profileDrinking, this.profileDrinkingTexts, true, false);
					}
				}
				break;
			case 4:
				if (this.cursorIndex == 1) {
					this.activeItems = this.optionDataF;
					if (!MidpUtil.isDropDownSettled(null, this.optionDataF, this.optionNamesF)) {
						this.showPreview = true;
					} else if (!this.choiceOpen && MidpUtil.isDropDownSettled(null, this.optionDataF, this.optionNamesF)) {
						if (this.optionDataF[9] == 0) {
							this.showPreview = false;
						}
					}
					if (this.showPreview) {
						MidpUtil.drawSelectableItem(graphics, null, this.panels[0], this.optionDataF, this.mode, this.optionNamesF, true, false);
					}
				}
				if (this.cursorIndex == 2) {
					this.activeItems = this.extraValues;
					if (!MidpUtil.isDropDownSettled(null, this.extraValues, this.extraTexts)) {
						this.showPreview = true;
					} else if (!this.choiceOpen && MidpUtil.isDropDownSettled(null, this.extraValues, this.extraTexts)) {
						if (this.extraValues[9] == 0) {
							this.showPreview = false;
						}
					}
					if (this.showPreview) {
						MidpUtil.drawSelectableItem(graphics, null, this.panels[1], this.extraValues, this.extraChoice, this.extraTexts, true, false);
					}
				}
				break;
		}
	}


	public void initLists() {
		dayEntries = new Vector();
		dayEntryGroups = new Vector();
		itemsC = new Vector();
		itemsD = new Vector();
		// Assumes profileFrame, buttonImages[4] and arrowImages[0] are already set; the entry
		// height is profileFrame[13]+1, and the width is 18 pixels narrower than the button image.
		layout = MidpUtil.createMenuState(10, profileFrame[13] + 1, 32, buttonImages[4].getWidth() - 18, 1, 0, 2, 0, 1, 3, 6, 6);
		// The day lists leave out the last entry of items, while itemsC and itemsD hold all of
		// them.
		for (int i = 0; i < items.length - 1; i++) MidpUtil.addItem(items[i], dayEntries, dayEntryGroups, layout, arrowImages[0], 0, 0);
		for (int i = 0; i < items.length; i++) MidpUtil.addItem(items[i], itemsC, itemsD, layout, arrowImages[0], 0, 0);
		MidpUtil.selectFirst(layout, dayEntries, dayEntryGroups);
		MidpUtil.selectFirst(layout, itemsC, itemsD);
	}

	/**
	 * set 3 draws the day lists and any other value draws the full lists. Both branches share one
	 * layout, so the scroll arrows reflect that shared state. The slot parameter is not read.
	 */
	public void drawItems(Graphics graphics, int slot, int set) {
		if (set == 3) {
			MidpUtil.drawItems(graphics, dayEntries, dayEntryGroups, layout, arrowImages[0]);
			if (MidpUtil.isLastItemHidden(layout, dayEntries, dayEntryGroups)) {
				marker.currentFrame = 3;
				marker.paintAt(graphics, LayoutData.scrollMarkerCoords[1], LayoutData.scrollMarkerCoords[2]);
			}
			if (MidpUtil.hasScrolled(layout)) {
				marker.currentFrame = 1;
				marker.paintAt(graphics, LayoutData.scrollMarkerCoords[0], LayoutData.scrollMarkerCoords[2]);
			}
		} else {
			MidpUtil.drawItems(graphics, itemsC, itemsD, layout, arrowImages[0]);
			if (MidpUtil.isLastItemHidden(layout, itemsC, itemsD)) {
				marker.currentFrame = 3;
				marker.paintAt(graphics, LayoutData.scrollMarkerCoords[1], LayoutData.scrollMarkerCoords[2]);
			}
			if (MidpUtil.hasScrolled(layout)) {
				marker.currentFrame = 1;
				marker.paintAt(graphics, LayoutData.scrollMarkerCoords[0], LayoutData.scrollMarkerCoords[2]);
			}
		}
	}

	/**
	 * Besides drawing, this clamps cursorIndex to the last valid row of each page (10, 2, 3, 2,
	 * 2). On page 0 the clamp also applies while highlighted; on the other pages it happens only
	 * when not highlighted.
	 */
	public void drawStatePanel(Graphics graphics, int page, boolean highlight) {
		switch (page) {
			case 0:
				if (cursorIndex > 10) cursorIndex = 10;
				if (!highlight) {
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[0], labels[80], labels[80].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[1], labels[84], labels[84].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[2], labels[25], labels[25].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[3], labels[30], labels[30].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[4], labels[61], labels[61].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[5], labels[57], labels[57].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[6], labels[66], labels[66].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[7], labels[105], labels[105].length, Graphics.LEFT | Graphics.TOP);
				}
				MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[8], labels[67], labels[67].length, Graphics.LEFT | Graphics.TOP);
				break;
			case 1:
				if (!highlight) {
					if (cursorIndex > 2) cursorIndex = 2;
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[9], labels[48], labels[48].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[10], labels[95], labels[95].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[11], labels[71], labels[71].length, Graphics.LEFT | Graphics.TOP);
					if (editable) {
						MidpUtil.drawCharsDefault(graphics, 169, LayoutData.coordinateValues[12], labels[10], labels[10].length, Graphics.RIGHT | Graphics.TOP);
						MidpUtil.drawCharsDefault(graphics, 169, LayoutData.coordinateValues[13], labels[11], labels[11].length, Graphics.RIGHT | Graphics.TOP);
					}
				}
				break;
			case 2:
				if (!highlight) {
					if (cursorIndex > 3) cursorIndex = 3;
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[14], labels[49], labels[49].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[15], labels[70], labels[70].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[16], labels[78], labels[78].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[17], labels[69], labels[69].length, Graphics.LEFT | Graphics.TOP);
				}
				break;
			case 3:
				if (!highlight) {
					if (cursorIndex > 2) cursorIndex = 2;
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[18], labels[45], labels[45].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[19], labels[40], labels[40].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[20], labels[23], labels[23].length, Graphics.LEFT | Graphics.TOP);
				}
				break;
			case 4:
				if (!highlight) {
					if (cursorIndex > 2) cursorIndex = 2;
					if (avatarLeftHeld) marker.currentFrame = 1;
					else marker.currentFrame = 0;
					marker.paintAt(graphics, LayoutData.coordinateValues[21], LayoutData.coordinateValues[22]);
					if (cursorIndex == 0) {
						// The bar colour reflects three states: confirmed while selected,
						// selected, and unselected.
						if (editingField) MidpUtil.drawRect(graphics, 0xFFEE97, LayoutData.coordinateValues[23], LayoutData.coordinateValues[24], LayoutData.coordinateValues[25], LayoutData.coordinateValues[26], true);
						else MidpUtil.drawRect(graphics, 0x77BFFF, LayoutData.coordinateValues[23], LayoutData.coordinateValues[24], LayoutData.coordinateValues[25], LayoutData.coordinateValues[26], true);
					} else MidpUtil.drawRect(graphics, 0xDAEDFF, LayoutData.coordinateValues[23], LayoutData.coordinateValues[24], LayoutData.coordinateValues[25], LayoutData.coordinateValues[26], true);
					if (avatarRightHeld) marker.currentFrame = 3;
					else marker.currentFrame = 2;
					marker.paintAt(graphics, LayoutData.coordinateValues[27], LayoutData.coordinateValues[28]);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[29], labels[96], labels[96].length, Graphics.LEFT | Graphics.TOP);
					MidpUtil.drawCharsDefault(graphics, LayoutData.labelX, LayoutData.coordinateValues[30], labels[26], labels[26].length, Graphics.LEFT | Graphics.TOP);
				}
				break;
		}
	}

	public void drawFieldStates(Graphics graphics, int page, boolean highlight) {
		switch (page) {
			case 0:
				// Before drawing the row under the cursor, the previously focused row is redrawn
				// unhighlighted. Cursor 9 and 10 map onto field slots 6 and 7, and 6, 7 and 8 are
				// selector lists.
				if (focusField != -1 && focusField != cursorIndex) {
					if (focusField >= 0 && focusField < 6) MidpUtil.renderTextFramed(graphics, fieldTexts[focusField], fieldValues[focusField], null, true, -1);
					else if (focusField == 9) MidpUtil.renderTextFramed(graphics, fieldTexts[6], fieldValues[6], null, true, -1);
					else if (focusField == 10) MidpUtil.renderTextFramed(graphics, fieldTexts[7], fieldValues[7], null, true, -1);
					else if (focusField == 6) MidpUtil.drawSelectableHighlight(graphics, null, panels[2], profileGenderList, profileGender, genderTexts, false, false);
					else if (focusField == 7) MidpUtil.drawSelectableHighlight(graphics, null, panels[2], profileStatusList, profileStatus, statusTexts, false, false);
					else MidpUtil.drawSelectableHighlight(graphics, null, panels[2], profileEyesList, profileEyes, eyesTexts, false, false);
				}
				switch (cursorIndex) {
					case 0:
						if (highlight) MidpUtil.renderTextFramed(graphics, fieldTexts[0], fieldValues[0], null, true, editingField ? 1 : 0);
						else MidpUtil.renderTextFramed(graphics, fieldTexts[0], fieldValues[0], null, true, -1);
						break;
					case 1:
						MidpUtil.renderTextFramed(graphics, fieldTexts[1], fieldValues[1], null, true, editingField ? 1 : 0);
						break;
					case 2:
						MidpUtil.renderTextFramed(graphics, fieldTexts[2], fieldValues[2], null, true, editingField ? 1 : 0);
						break;
					case 3:
						MidpUtil.renderTextFramed(graphics, fieldTexts[3], fieldValues[3], null, true, editingField ? 1 : 0);
						break;
					case 4:
						MidpUtil.renderTextFramed(graphics, fieldTexts[4], fieldValues[4], null, true, editingField ? 1 : 0);
						break;
					case 5:
						MidpUtil.renderTextFramed(graphics, fieldTexts[5], fieldValues[5], null, true, editingField ? 1 : 0);
						break;
					case 6:
						MidpUtil.drawSelectableHighlight(graphics, null, panels[2], profileGenderList, profileGender, genderTexts, true, false);
						break;
					case 7:
						MidpUtil.drawSelectableHighlight(graphics, null, panels[2], profileStatusList, profileStatus, statusTexts, true, false);
						break;
					case 8:
						MidpUtil.drawSelectableHighlight(graphics, null, panels[2], profileEyesList, profileEyes, eyesTexts, true, false);
						break;
					case 9:
						MidpUtil.renderTextFramed(graphics, fieldTexts[6], fieldValues[6], null, true, editingField ? 1 : 0);
						break;
					case 10:
						MidpUtil.renderTextFramed(graphics, fieldTexts[7], fieldValues[7], null, true, editingField ? 1 : 0);
						break;
				}
				break;
			case 1:
				switch (cursorIndex) {
					case 0:
						if (highlight) MidpUtil.drawSelectableHighlight(graphics, null, panels[1], profileSmokingList, profileSmoking, profileSmokingTexts, true, false);
						else MidpUtil.drawSelectableHighlight(graphics, null, panels[1], profileSmokingList, profileSmoking, profileSmokingTexts, false, false);
						if (focusField != -1) MidpUtil.drawSelectableHighlight(graphics, null, panels[1], profileDrinkingList, profileDrinking, profileDrinkingTexts, false, false);
						break;
					case 1:
						MidpUtil.drawSelectableHighlight(graphics, null, panels[1], profileDrinkingList, profileDrinking, profileDrinkingTexts, true, false);
						if (focusField != -1) {
							if (focusField == 0) MidpUtil.drawSelectableHighlight(graphics, null, panels[1], profileSmokingList, profileSmoking, profileSmokingTexts, false, false);
							else MidpUtil.renderTextFramed(graphics, fieldTexts[8], fieldValues[8], null, true, -1);
						}
						break;
					case 2:
						MidpUtil.renderTextFramed(graphics, fieldTexts[8], fieldValues[8], null, true, editingField ? 1 : 0);
						if (focusField != -1 && focusField == 1) MidpUtil.drawSelectableHighlight(graphics, null, panels[1], profileDrinkingList, profileDrinking, profileDrinkingTexts, false, false);
						break;
				}
				break;
			case 2:
				// focusField counts rows within this page, so it is offset by 9 here (and by 13 in
				// state 3) to reach the field slot; it must stay in 0..3 to index the arrays.
				if (focusField != -1 && focusField != cursorIndex) MidpUtil.renderTextFramed(graphics, fieldTexts[focusField + 9], fieldValues[focusField + 9], null, true, -1);
				switch (cursorIndex) {
					case 0:
						if (highlight) MidpUtil.renderTextFramed(graphics, fieldTexts[9], fieldValues[9], null, true, editingField ? 1 : 0);
						else MidpUtil.renderTextFramed(graphics, fieldTexts[9], fieldValues[9], null, true, -1);
						break;
					case 1:
						MidpUtil.renderTextFramed(graphics, fieldTexts[10], fieldValues[10], null, true, editingField ? 1 : 0);
						break;
					case 2:
						MidpUtil.renderTextFramed(graphics, fieldTexts[11], fieldValues[11], null, true, editingField ? 1 : 0);
						break;
					case 3:
						MidpUtil.renderTextFramed(graphics, fieldTexts[12], fieldValues[12], null, true, editingField ? 1 : 0);
						break;
				}
				break;
			case 3:
				if (focusField != -1 && focusField != cursorIndex) MidpUtil.renderTextFramed(graphics, fieldTexts[focusField + 13], fieldValues[focusField + 13], null, true, -1);
				switch (cursorIndex) {
					case 0:
						if (highlight) MidpUtil.renderTextFramed(graphics, fieldTexts[13], fieldValues[13], null, true, editingField ? 1 : 0);
						else MidpUtil.renderTextFramed(graphics, fieldTexts[13], fieldValues[13], null, true, -1);
						break;
					case 1:
						MidpUtil.renderTextFramed(graphics, fieldTexts[14], fieldValues[14], null, true, editingField ? 1 : 0);
						break;
					case 2:
						MidpUtil.renderTextFramed(graphics, fieldTexts[15], fieldValues[15], null, true, editingField ? 1 : 0);
						break;
				}
				break;
			case 4:
				switch (cursorIndex) {
					case 0:
						if (avatarLeftHeld) marker.currentFrame = 1;
						else marker.currentFrame = 0;
						marker.paintAt(graphics, LayoutData.coordinateValues[21], LayoutData.coordinateValues[22]);
						if (editingField) MidpUtil.drawRect(graphics, 0xFFEE97, LayoutData.coordinateValues[23], LayoutData.coordinateValues[24], LayoutData.coordinateValues[25], LayoutData.coordinateValues[26], true);
						else MidpUtil.drawRect(graphics, 0x77BFFF, LayoutData.coordinateValues[23], LayoutData.coordinateValues[24], LayoutData.coordinateValues[25], LayoutData.coordinateValues[26], true);
						if (avatarRightHeld) marker.currentFrame = 3;
						else marker.currentFrame = 2;
						marker.paintAt(graphics, LayoutData.coordinateValues[27], LayoutData.coordinateValues[28]);
						if (focusField != -1) MidpUtil.drawSelectableHighlight(graphics, null, panels[0], optionDataF, mode, optionNamesF, false, false);
						break;
					case 1:
						MidpUtil.drawSelectableHighlight(graphics, null, panels[0], optionDataF, mode, optionNamesF, true, false);
						// When the previous focus was not the extra list, the toggle area is
						// repainted in its idle frames so its highlight clears.
						if (focusField == 2) MidpUtil.drawSelectableHighlight(graphics, null, panels[1], extraValues, extraChoice, extraTexts, false, false);
						else {
							marker.currentFrame = 0;
							marker.paintAt(graphics, LayoutData.coordinateValues[21], LayoutData.coordinateValues[22]);
							MidpUtil.drawRect(graphics, 0xDAEDFF, LayoutData.coordinateValues[23], LayoutData.coordinateValues[24], LayoutData.coordinateValues[25], LayoutData.coordinateValues[26], true);
							marker.currentFrame = 2;
							marker.paintAt(graphics, LayoutData.coordinateValues[27], LayoutData.coordinateValues[28]);
						}
						break;
					case 2:
						MidpUtil.drawSelectableHighlight(graphics, null, panels[1], extraValues, extraChoice, extraTexts, true, false);
						if (focusField == 1) MidpUtil.drawSelectableHighlight(graphics, null, panels[0], optionDataF, mode, optionNamesF, false, false);
						break;
				}
				break;
		}
	}

	/**
	 * Draws every control of one page in its unhighlighted form and clears redrawPending. Page 0
	 * draws text slots 0..7 inclusive.
	 */
	public void drawAllFields(Graphics graphics, int page) {
		switch (page) {
			case 0:
				MidpUtil.drawSelectableItem(graphics, null, panels[2], profileGenderList, profileGender, genderTexts, false, false);
				MidpUtil.drawSelectableItem(graphics, null, panels[2], profileStatusList, profileStatus, statusTexts, false, false);
				MidpUtil.drawSelectableItem(graphics, null, panels[2], profileEyesList, profileEyes, eyesTexts, false, false);
				for (int i = 0; i <= 7; i++) MidpUtil.renderTextFramed(graphics, fieldTexts[i], fieldValues[i], null, true, -1);
				redrawPending = false;
				break;
			case 1:
				MidpUtil.drawSelectableItem(graphics, null, panels[1], profileSmokingList, profileSmoking, profileSmokingTexts, false, false);
				MidpUtil.drawSelectableItem(graphics, null, panels[1], profileDrinkingList, profileDrinking, profileDrinkingTexts, false, false);
				MidpUtil.renderTextFramed(graphics, fieldTexts[8], fieldValues[8], null, true, -1);
				redrawPending = false;
				break;
			case 2:
				for (int i = 0; i < 4; i++) MidpUtil.renderTextFramed(graphics, fieldTexts[i + 9], fieldValues[i + 9], null, true, -1);
				redrawPending = false;
				break;
			case 3:
				for (int i = 0; i < 3; i++) MidpUtil.renderTextFramed(graphics, fieldTexts[i + 13], fieldValues[i + 13], null, true, -1);
				redrawPending = false;
				break;
			case 4:
				marker.currentFrame = 0;
				marker.paintAt(graphics, LayoutData.coordinateValues[21], LayoutData.coordinateValues[22]);
				MidpUtil.drawRect(graphics, 0xDAEDFF, LayoutData.coordinateValues[23], LayoutData.coordinateValues[24], LayoutData.coordinateValues[25], LayoutData.coordinateValues[26], true);
				marker.currentFrame = 2;
				marker.paintAt(graphics, LayoutData.coordinateValues[27], LayoutData.coordinateValues[28]);
				MidpUtil.drawSelectableItem(graphics, null, panels[0], optionDataF, mode, optionNamesF, false, false);
				MidpUtil.drawSelectableItem(graphics, null, panels[1], extraValues, extraChoice, extraTexts, false, false);
				redrawPending = false;
				break;
		}
	}

	/**
	 * Limits index to 0..rows.length-1. With an empty rows array the first step gives -1 and the
	 * second raises it back to 0, which is still not a valid index.
	 */
	public int clampIndex(int index, char[][] rows) {
		if (index >= rows.length) index = rows.length - 1;
		if (index < 0) index = 0;
		return index;
	}

	// Checks the entered fields; on the first invalid one shows a message, moves the cursor there and returns false.
	public boolean validateProfile() {
		int offset = 0;
		if (fieldValues[0][9] == 0) {
			prepareDetails(81, 8, 1);
			cursorIndex = 0;
			// focusField is set only when the page really changes, so the previously focused field
			// can be redrawn on the new page; this pattern repeats at every failure below.
			if (menuPage != 0) focusField = cursorIndex;
			menuPage = 0;
			return screenDrawn = false;
		}
		if (fieldTexts[0][0] == '\u00B5') {
			prepareDetails(82, 8, 1);
			cursorIndex = 0;
			if (menuPage != 0) focusField = cursorIndex;
			menuPage = 0;
			return screenDrawn = false;
		}
		if (fieldValues[1][9] != 0 && fieldTexts[1][0] == 181) {
			prepareDetails(83, 8, 1);
			cursorIndex = 1;
			if (menuPage != 0) focusField = cursorIndex;
			menuPage = 0;
			return screenDrawn = false;
		}
		if (fieldValues[2][9] != 0) {
			offset = MidpUtil.parseNumber(fieldTexts[2],fieldValues[2][9], true);
			if (offset < 10 || offset > 99) {
				prepareDetails(108, 8, 1);
				cursorIndex = 2;
				if (menuPage != 0) focusField = cursorIndex;
				menuPage = 0;
				return screenDrawn = false;
			}
		}
		if (fieldValues[3][9] != 0 && fieldValues[4][9] != 0 && fieldValues[5][9] != 0) {
			int day = MidpUtil.parseNumber(fieldTexts[3],fieldValues[3][9],true);
			int month = MidpUtil.parseNumber(fieldTexts[4],fieldValues[4][9],true);
			int year = MidpUtil.parseNumber(fieldTexts[5],fieldValues[5][9],true);
			// Day is checked against the month before the month itself is range-checked, so an
			// out-of-range month such as 13 skips every day check and is reported on cursor 4
			// below.
			if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) {
				if (day < 1 || day > 31) {
					prepareDetails(111, 8, 1);
					cursorIndex = 3;
					if (menuPage != 0) focusField = cursorIndex;
					menuPage = 0;
					return screenDrawn = false;
				}
			} else if (month == 4 || month == 6 || month == 9 || month == 11) {
				if (day < 1 || day > 30) {
					prepareDetails(111, 8, 1);
					cursorIndex = 3;
					if (menuPage != 0) focusField = cursorIndex;
					menuPage = 0;
					return screenDrawn = false;
				}
			} else if (month == 2) {
				// Every year divisible by 4 counts as a leap year here, so 1900 accepts February
				// 29; within the 1900..2050 window checked below, 1900 is the only year where this
				// differs from the Gregorian rule.
				if (year % 4 == 0) {
					if (day < 1 || day > 29) {
						prepareDetails(111, 8, 1);
						cursorIndex = 3;
						if (menuPage != 0) focusField = cursorIndex;
						menuPage = 0;
						return screenDrawn = false;
					}
				} else if (day < 1 || day > 28) {
					prepareDetails(111, 8, 1);
					cursorIndex = 3;
					if (menuPage != 0) focusField = cursorIndex;
					menuPage = 0;
					return screenDrawn = false;
				}
			}
			if (month < 1 || month > 12) {
				prepareDetails(111, 8, 1);
				cursorIndex = 4;
				if (menuPage != 0) focusField = cursorIndex;
				menuPage = 0;
				return screenDrawn = false;
			}
			// Index 9 of each fieldValues row holds the entered length, so this rejects years
			// typed with more than four characters even when the parsed number is in range.
			if (fieldValues[5][9] > 4) {
				prepareDetails(111, 8, 1);
				cursorIndex = 5;
				if (menuPage != 0) focusField = cursorIndex;
				menuPage = 0;
				return screenDrawn = false;
			}
			if (year < 1900 || year > 2050) {
				prepareDetails(111, 8, 1);
				cursorIndex = 5;
				if (menuPage != 0) focusField = cursorIndex;
				menuPage = 0;
				return screenDrawn = false;
			}
			// Runs only when field 2 held a value that passed the 10..99 check above; an empty
			// field 2 leaves offset at 0 and skips the whole check.
			if (offset != 0) {
				int currentYear = Calendar.getInstance().get(Calendar.YEAR);
				int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
				int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				int invalid = 0;
				int targetYear = year + offset;
				if (targetYear > currentYear) invalid = 1;
				else if (targetYear == currentYear) {
					if (month > currentMonth) invalid = 1;
					else if (month == currentMonth && day > currentDay) invalid = 1;
				} else if (targetYear == --currentYear) {
					if (month < currentMonth) invalid = 1;
					else if (month == currentMonth && day <= currentDay) invalid = 1;
				} else invalid = 1;
				if (invalid != 0) {
					prepareDetails(114, 8, 1);
					cursorIndex = 5;
					if (menuPage != 0) focusField = cursorIndex;
					// The target year must fall in the twelve months ending today: targetYear
					// equal to this year with a date not after today, or last year with a date
					// strictly after today's month and day. Example: today 2024-06-15, birth
					// 1990-07-01, offset 34 gives 2024-07-01, which lies ahead and is rejected;
					// offset 33 gives 2023-07-01, which is accepted.
					menuPage = 0;
					return screenDrawn = false;
				}
			}
		} else if (fieldValues[3][9] != 0 || fieldValues[4][9] != 0 || fieldValues[5][9] != 0) {
			for (int i = 3; i < 6; i++) {
				if (fieldValues[i][9] == 0) {
					cursorIndex = i;
					break;
				}
			}
			if (menuPage != 0) focusField = cursorIndex;
			menuPage = 0;
			screenDrawn = false;
			prepareDetails(111, 8, 1);
			return false;
		}
		if (fieldValues[6][9] != 0) {
			int value = MidpUtil.parseNumber(fieldTexts[6],fieldValues[6][9],true);
			if (value < 20 || value > 300) {
				prepareDetails(110, 8, 1);
				cursorIndex = 9;
				if (menuPage != 0) focusField = cursorIndex;
				menuPage = 0;
				return screenDrawn = false;
			}
		}
		if (fieldValues[7][9] != 0) {
			int value = MidpUtil.parseNumber(fieldTexts[7],fieldValues[7][9],true);
			if (value < 40 || value > 300) {
				prepareDetails(109, 8, 1);
				cursorIndex = 10;
				if (menuPage != 0) focusField = cursorIndex;
				menuPage = 0;
				return screenDrawn = false;
			}
		}
		// Field 10 is accepted only when empty or exactly nine characters long; unlike the checks
		// above it moves to menu page 2 instead of page 0.
		if (fieldValues[10][9] != 0 && fieldValues[10][9] != 9) {
			prepareDetails(112, 8, 1);
			cursorIndex = 1;
			if (menuPage != 2) focusField = cursorIndex;
			menuPage = 2;
			return screenDrawn = false;
		}
		int hCount = 0;
		int slashFound = 0;
		int valid = 1;
		// Field 9 must use only the allowed character ranges, contain exactly one 'H' and at least
		// one '/', and must not start with 'H', '/', '?' or ';'. An empty field passes because
		// valid stays 1.
		if (fieldValues[9][9] != 0) {
			for (int k = 0; k < fieldValues[9][9]; k++) {
				if ((fieldTexts[9][k] < '{' || fieldTexts[9][k] > '\u0094') && (fieldTexts[9][k] < 'J' || fieldTexts[9][k] > 'c') && (fieldTexts[9][k] < '\u00AB' || fieldTexts[9][k] > '\u00B4') && fieldTexts[9][k] != '/' && fieldTexts[9][k] != 'H' && fieldTexts[9][k] != '?' && fieldTexts[9][k] != ';') {
					valid = 0;
					break;
				}
				if (fieldTexts[9][k] == 'H') hCount++;
				if (fieldTexts[9][k] == '/') slashFound = 1;
			}
			if (hCount == 0 || hCount > 1) valid = 0;
			if (slashFound == 0) valid = 0;
			if (fieldTexts[9][0] == 'H' || fieldTexts[9][0] == '/' || fieldTexts[9][0] == '?' || fieldTexts[9][0] == ';') valid = 0;
		}
		if (valid == 0) {
			prepareDetails(113, 8, 1);
			cursorIndex = 0;
			if (menuPage != 2) focusField = cursorIndex;
			menuPage = 2;
			return screenDrawn = false;
		}
		return true;
	}
	
	
    public int[][] windowStyles = new int[2][];
	
	public int currentIndex = -1, detailsReturnState = -100;
    public char[][] encodedValues = new char[8][1];    
    public int detailsTitle, scrollPosition = 0;
    
    /**
     * Only the 16 text fields loaded by loadProfile are reset. Slots 16 to 24, including the
     * dialog buffer in slot 24, are left as they are.
     */
    public void clearBuffers(){

			for(int i = 0; i < 16; i++)
				MidpUtil.resetLayout(fieldValues[i]);
    }
    
    public void loadProfile(Compatibility pInfo){
    	// copy the profile values into the edit buffers
    	clearBuffers();
    	if(pInfo.getValue(3) != null)
    		fieldTexts[0] = MidpUtil.appendToField(pInfo.getValue(3), fieldTexts[0], fieldValues[0]);
    	if(pInfo.getValue(0) != null)
    		fieldTexts[1] = MidpUtil.appendToField(pInfo.getValue(0), fieldTexts[1], fieldValues[1]);
    	if(pInfo.getValue(1) != null)
    		fieldTexts[2] = MidpUtil.appendToField(pInfo.getValue(1), fieldTexts[2], fieldValues[2]);
    	if(pInfo.getValue(14) != null)
    		fieldTexts[3] = MidpUtil.appendToField(pInfo.getValue(14), fieldTexts[3], fieldValues[3]);
    	if(pInfo.getValue(15) != null)
    		fieldTexts[4] = MidpUtil.appendToField(pInfo.getValue(15), fieldTexts[4], fieldValues[4]);
    	if(pInfo.getValue(16) != null)
    		fieldTexts[5] = MidpUtil.appendToField(pInfo.getValue(16), fieldTexts[5], fieldValues[5]);
    	// Only the first char of the stored value is used. A missing value resets the setting to
    	// its default here (0, or 10 for avatarIndex), so a profile never keeps settings left over
    	// from the one edited before.
    	if(pInfo.getValue(2) != null) profileGender = pInfo.getValue(2)[0]-5;
    	else profileGender = 0;
    	if(pInfo.getValue(7) != null) profileStatus = pInfo.getValue(7)[0]-5;
    	else profileStatus = 0;
    	if(pInfo.getValue(6) != null) profileEyes = pInfo.getValue(6)[0]-5;
    	else profileEyes = 0;
    	if(pInfo.getValue(5) != null)
    		fieldTexts[6] = MidpUtil.appendToField(pInfo.getValue(5), fieldTexts[6], fieldValues[6]);
    	if(pInfo.getValue(4) != null)
    		fieldTexts[7] = MidpUtil.appendToField(pInfo.getValue(4), fieldTexts[7], fieldValues[7]);
    	if(pInfo.getValue(8) != null) profileSmoking = pInfo.getValue(8)[0]-5;
    	else profileSmoking = 0;
    	if(pInfo.getValue(9) != null) profileDrinking = pInfo.getValue(9)[0]-5;
    	else profileDrinking = 0;
    	if(pInfo.getValue(10) != null)
    		fieldTexts[8] = MidpUtil.appendToField(pInfo.getValue(10), fieldTexts[8], fieldValues[8]);
    	if(pInfo.getValue(17) != null)
    		fieldTexts[9] = MidpUtil.appendToField(pInfo.getValue(17), fieldTexts[9], fieldValues[9]);
    	if(pInfo.getValue(18) != null)
    		fieldTexts[10] = MidpUtil.appendToField(pInfo.getValue(18), fieldTexts[10], fieldValues[10]);
    	
    	if(pInfo.getValue(19) != null)
    		fieldTexts[11] = MidpUtil.appendToField(pInfo.getValue(19), fieldTexts[11], fieldValues[11]);
    	
    	if(pInfo.getValue(20) != null)
    		fieldTexts[12] = MidpUtil.appendToField(pInfo.getValue(20), fieldTexts[12], fieldValues[12]);
    	
    	if(pInfo.getValue(12) != null)
    		fieldTexts[13] = MidpUtil.appendToField(pInfo.getValue(12), fieldTexts[13], fieldValues[13]);
    	
    	if(pInfo.getValue(11) != null)
    		fieldTexts[14] = MidpUtil.appendToField(pInfo.getValue(11), fieldTexts[14], fieldValues[14]);
    	
    	if(pInfo.getValue(13) != null)
    		fieldTexts[15] = MidpUtil.appendToField(pInfo.getValue(13), fieldTexts[15], fieldValues[15]);
    	
    	if(pInfo.getValue(21) != null) avatarIndex = pInfo.getValue(21)[0]-5;
    	else avatarIndex = 10;
    	if(pInfo.getValue(22) != null) mode = pInfo.getValue(22)[0]-5;
    	else mode = 0;
    	if(pInfo.getValue(23) != null) extraChoice = pInfo.getValue(23)[0]-5;
    	else extraChoice = 0;
    }
    
    public Compatibility storeProfile(Compatibility pInfo){
    	   	
    	// Small settings are stored as one char offset by 5, and loadProfile subtracts the 5
    	// again, so the pair must agree. A setting of 0 is stored as char 5, and -5 would be
    	// stored as char 0; anything below -5 wraps to a large char and does not read back.
    	encodedValues[0][0] = (char)(5 + profileGender);
    	encodedValues[1][0] = (char)(5 + profileStatus);
    	encodedValues[2][0] = (char)(5 + profileEyes);
    	encodedValues[3][0] = (char)(5 + profileSmoking);
    	encodedValues[4][0] = (char)(5 + profileDrinking);
    	encodedValues[5][0] = (char)(5 + avatarIndex);
    	encodedValues[6][0] = (char)(5 + mode);
    	encodedValues[7][0] = (char)(5 + extraChoice);
    	
    	// Element 9 of each field's layout array is passed as the length to store. The order of
    	// slot numbers here mirrors loadProfile field for field (slot 3 is field 0, slot 0 is
    	// field 1, and so on); change both together.
    	pInfo.setValue(3, fieldTexts[0], fieldValues[0][9]);
    	pInfo.setValue(0, fieldTexts[1], fieldValues[1][9]);
    	pInfo.setValue(1, fieldTexts[2], fieldValues[2][9]);
    	pInfo.setValue(14, fieldTexts[3], fieldValues[3][9]);
    	pInfo.setValue(15, fieldTexts[4], fieldValues[4][9]);
    	pInfo.setValue(16, fieldTexts[5], fieldValues[5][9]);
    	
    	pInfo.setValue(2, encodedValues[0], 1);
    	
    	pInfo.setValue(7, encodedValues[1], 1);
    	
    	pInfo.setValue(6, encodedValues[2], 1);
    	
    	
    	pInfo.setValue(5, fieldTexts[6], fieldValues[6][9]);
    	pInfo.setValue(4, fieldTexts[7], fieldValues[7][9]);
    	
    	pInfo.setValue(8, encodedValues[3], 1);
    	
    	pInfo.setValue(9, encodedValues[4], 1);
    	
    	pInfo.setValue(10, fieldTexts[8], fieldValues[8][9]);
    	pInfo.setValue(17, fieldTexts[9], fieldValues[9][9]);
    	pInfo.setValue(18, fieldTexts[10], fieldValues[10][9]);
    	pInfo.setValue(19, fieldTexts[11], fieldValues[11][9]);
    	pInfo.setValue(20, fieldTexts[12], fieldValues[12][9]);
    	pInfo.setValue(12, fieldTexts[13], fieldValues[13][9]);
    	pInfo.setValue(11, fieldTexts[14], fieldValues[14][9]);
    	pInfo.setValue(13, fieldTexts[15], fieldValues[15][9]);
    	
    	pInfo.setValue(21, encodedValues[5], 1);
    	
    	pInfo.setValue(22, encodedValues[6], 1);
    	
    	pInfo.setValue(23, encodedValues[7], 1);
    	
    	return pInfo;
    }
    
    /**
     * Returns the slot 21 value (minus 5) of the first listed profile whose slot 3 text matches.
     * Returns -1 when nothing matches, and also as soon as a listed profile or pInfo has no slot
     * 3. A match with no slot 21 value throws a NullPointerException.
     */
    public int findProfileId(Compatibility pInfo){
    	Compatibility profileInVector;
    	
    	for(int i = 0; i < profileList.size(); i++){
    		profileInVector = (Compatibility)profileList.elementAt(i);
    		if(profileInVector.attributes[3] == null) return -1;
    		if(pInfo.attributes[3] == null) return -1;
    		if(MidpUtil.equalChars(profileInVector.attributes[3], pInfo.attributes[3]))
    			return (profileInVector.getValue(21)[0]-5);
    	}
    	return -1;
    }
    
    // -2: the profile is known but has no usable value in slot 22
    public int findProfileSubValue(Compatibility pInfo){
    	Compatibility profileInVector;
    	
    	for(int i = 0; i < profileList.size(); i++){
    		profileInVector = (Compatibility)profileList.elementAt(i);
    		if(profileInVector.attributes[3] == null) return -1;
    		if(pInfo.attributes[3] == null) return -1;
    		if(MidpUtil.equalChars(profileInVector.attributes[3], pInfo.attributes[3]))
    		{
    			// The slot 22 value is only returned when slot 23 decodes to 1 and slot 22 decodes
    			// to a positive number. Every other matched case gives -2.
    			if(profileInVector.getValue(23) != null && profileInVector.getValue(22) != null
    					&& (profileInVector.getValue(23)[0]-5) == 1 && (profileInVector.getValue(22)[0]-5)>0)
    					return (profileInVector.getValue(22)[0]-5);
    			else return -2;
    		}
    	}
    	return -1;
    }
 
    /**
     * This keeps a reference to fieldLayout, so later edits in editField write straight into the
     * caller's array. Element 9 is the starting cursor position.
     */
    public void selectEditField(int[] fieldLayout, int index){
    	editedLayout = fieldLayout;
    	MidpUtil.setLayoutFont(fieldLayout, font, 1, null, 50, 5);
    	MidpUtil.setLayoutSlot(fieldLayout, 10, 0xFFFFFFFF);
    	MidpUtil.moveCursor(fieldLayout, fieldTexts[index], editedLayout[9]);
    }
    
    public void editField(Graphics g, boolean fullLimit, int index){
    	MidpUtil.drawCursor(g, editedLayout);
		// move cursor back
		if((pressedKeys & 0x2000) != 0 ){
		        	MidpUtil.moveCursor(editedLayout, fieldTexts[index], -1);
		        	MidpUtil.layoutTextDefault(editedLayout, fieldTexts[index]);
		}

		// move cursor forward
		if((pressedKeys & 0x4000) != 0 ){
		        	MidpUtil.moveCursor(editedLayout, fieldTexts[index], 1);
		        	MidpUtil.layoutTextDefault(editedLayout, fieldTexts[index]);
		}
		
		if((heldKeys & 0x20000) != 0){
			softKeys[1].currentFrame = 1; 
			redrawPending = false;
			needsUpdate = true;
			}
		else softKeys[1].currentFrame = 0;
		// delete the current character
		if((pressedKeys & 0x20000) != 0 || (pressedKeys & 0x100000) != 0)
		{
			softKeys[1].currentFrame = 0;
			redrawPending = false;
			needsUpdate = true;
			
			 // realign
			 MidpUtil.deleteCurrentChar(editedLayout, fieldTexts[index], true);
			 MidpUtil.layoutTextDefault(editedLayout, fieldTexts[index]);
		}
				
		// Toggles layout flag 23 between 0 and 1 each time this key is pressed.
		if((pressedKeys & 2048) != 0) editedLayout[23] = ((editedLayout[23] == 0) ? 1 : 0);
		
        // The key bits are cleared after every pass, so each press is handled once. When fullLimit
        // is set, the keys are consumed but no character is inserted.
        if(pressedKeys != 0) {
        	if(!fullLimit){ 
        		fieldTexts[index] = MidpUtil.processKey(editedLayout, fieldTexts[index],pressedKeys);
        		MidpUtil.layoutTextDefault(editedLayout, fieldTexts[index]); 
        	}
        	pressedKeys = 0;
        	redrawPending = false;
        }
    }

    public void saveOwnProfile(Compatibility compat){
    	
    	try{
			int recIndex = 1;
			// The own profile is kept as a single record. The first existing record id is
			// overwritten, and id 1 is used when the store is empty.
			MidpUtil.openRecordStore("my2OwnProfile", true);
	    	if(compat != null){
	    		if(MidpUtil.recordEnumeration.hasNextElement()) recIndex = MidpUtil.recordEnumeration.nextRecordId();
	    	    MidpUtil.saveRecord(recIndex, compat.save());
	    	}
			MidpUtil.closeRecordStore();
			clearLists();
		}catch(Exception e){
			try{
				MidpUtil.openRecordStore("my2OwnProfile", true);
				MidpUtil.closeRecordStore();
				MidpUtil.deleteRecordStore();
			}catch(Exception ae){
				storeFailed = true; prepareDetails(62, -2, 1);
			}
		}
    }
    
    public Compatibility loadOwnProfile(Compatibility compat){
    	byte[] data = null;
    	try{
			MidpUtil.openRecordStore("my2OwnProfile", true);
	    	if(MidpUtil.recordEnumeration.hasNextElement()){
	    		compat = new Compatibility(true);
	    		data = MidpUtil.getRecord(MidpUtil.recordEnumeration.nextRecordId());
	    		compat.load(data);
	    	}
			MidpUtil.closeRecordStore();
			return compat;
    	}catch(Exception e){
			// On a read failure the store is deleted and null is returned, so callers must treat
			// null as "no own profile" whatever compat they passed in.
			try{
			MidpUtil.openRecordStore("my2OwnProfile", true);
			MidpUtil.closeRecordStore();
			MidpUtil.deleteRecordStore();
			if(compat != null) compat = null;
	    	return compat;
			}catch(Exception ae){
				return null;
			}
    	}
    }

    public void removeProfile(Compatibility compat){
    	try{
			int i = 0;
			MidpUtil.openRecordStore("my2thingProfiles", true);
			int recId = -1;
	    			    	
			if(profileList.size() > 0){
		    	// The store is walked in the order loadProfileList fills the list, newest record
		    	// first, so list entry i is the i-th record of the walk.
		    	while(MidpUtil.recordEnumeration.hasNextElement()){
		    		recId = MidpUtil.recordEnumeration.nextRecordId();
		    		if(MidpUtil.equalChars(((Compatibility)profileList.elementAt(i)).attributes[3], compat.attributes[3])){
		    			profileList.removeElementAt(i);
		    			MidpUtil.deleteRecord(recId);
		    			MidpUtil.closeRecordStore();
		    			return;
		    		}
		    		i++;
		    	}
		    }
			MidpUtil.closeRecordStore();
    	}catch(Exception e){
    		storeFailed = true;
    		try{ MidpUtil.closeRecordStore(); }catch(Exception ce){}
    	}    	
    }
    
    public void upsertProfile(Compatibility compat, boolean replace){
    	try{
			int i = 0;
			MidpUtil.openRecordStore("my2thingProfiles", true);
	    	if(profileList.size() > 0){
		    	while(MidpUtil.recordEnumeration.hasNextElement()){
		    		int recId = MidpUtil.recordEnumeration.nextRecordId();
		    		Compatibility comp = (Compatibility)profileList.elementAt(i);
		    		if(MidpUtil.equalChars(comp.attributes[3], compat.attributes[3])){
		    			// Reassigning comp only changes this local; setElementAt below is what
		    			// puts compat into the list.
		    			if(replace) comp = compat;
		    			else{
		    				// Merge mode copies only the first 21 attribute slots. Slots 21 and
		    				// above of the stored profile are kept, so they survive an update made
		    				// without replace.
		    				for(int m = 0; m < 21; m++) comp.attributes[m] = compat.attributes[m];
		    			}
		    			profileList.setElementAt(comp, i);
						MidpUtil.saveRecord(recId, comp.save());
						MidpUtil.closeRecordStore();
		    			return;
		    		}
		    		i++;
		    	}
	    	}
    		// No match found, or the list is empty, so the profile is appended to the store and,
    		// as the newest record, put first in the list.
    		MidpUtil.addRecord(compat.save());
    		profileList.insertElementAt(compat, 0);
			MidpUtil.closeRecordStore();
    	}catch(Exception e){
    		try{ MidpUtil.closeRecordStore(); }catch(Exception ce){}
    	}
    }
    
    public void loadProfileList(){
    	byte[] data = null;
    	
    	try{
			MidpUtil.openRecordStore("my2thingProfiles", true);
	    	while(MidpUtil.recordEnumeration.hasNextElement()){
	    		data = MidpUtil.getRecord(MidpUtil.recordEnumeration.nextRecordId());
	    		if(data != null){
	    			Compatibility compat = new Compatibility(true);
	    			compat.load(data);
	    			profileList.addElement(compat);
	    			compat = null;
	    			data = null;
	    		}
	    	}
			MidpUtil.closeRecordStore();
    	}catch(Exception e){
    		// A corrupt store is discarded as a whole so the next launch starts with an empty list
    		// instead of failing again.
    		try{
    			MidpUtil.openRecordStore("my2thingProfiles", true);
    			MidpUtil.closeRecordStore();
    			MidpUtil.deleteRecordStore();
    			profileList.removeAllElements();
    		}catch(Exception fe){
    			profileList.removeAllElements();
    		}
    	}
    	
    	
    }

    public void paintButtons(Graphics g,boolean topBar, int bottomBar,int titleFrame,int leftKey,int rightKey){
    	
    	if(topBar) MidpUtil.drawImageAnchored(g, barImages[2], 176, 0, Graphics.RIGHT, true);
    	
    	// bottomBar and the button indices are used directly as array indices. -1 means "do
    	// not draw", and for titleFrame -2 means "draw with the current frame".
    	if(bottomBar != -1) MidpUtil.drawImageAnchored(g, barImages[bottomBar], 0, 220, Graphics.BOTTOM, true);
    	
    	if(titleFrame !=  -1) {
    		if(titleFrame != -2) {titleSprite.currentFrame = titleFrame; titleSprite.paintAnchored(g, 6, 4, 0);}
    		else titleSprite.paintAnchored(g, 6, 4, 0);
    	}
    	
    	if(leftKey != -1) softKeys[leftKey].paintAnchored(g, 0, 220, Graphics.LEFT | Graphics.BOTTOM);
    	
    	if(rightKey !=-1) softKeys[rightKey].paintAnchored(g, 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
    }
    
    /**
     * returnState is the state entered when the dialog is dismissed. -2 is passed after a save error,
     * and 5 enables the two-page scroll handling in paintDetails.
     */
    public void prepareDetails(int index, int returnState, int title){
    	detailsReturnState = returnState;
		currentIndex = index;
		detailsTitle = title;
		MidpUtil.resetLayout(fieldValues[24]);
		MidpUtil.setLayoutSlot(fieldValues[24], 26, 1); 
		MidpUtil.setLayoutSlot(fieldValues[24], 24, 0xFFFFFF);
		MidpUtil.setLayoutSlot(fieldValues[24], 25, 0xFFFFFF);
		MidpUtil.setLayoutSlot(fieldValues[24], 29, 0xFFFFFF);
		
		// The label text comes from labels[index], which is the same as currentIndex after the
		// assignment above.
		fieldTexts[24] = MidpUtil.appendPrefixToField(labels[currentIndex], labels[index].length, fieldTexts[24], fieldValues[24]);
    }
    
    public void paintDetails(Graphics g){
    	MidpUtil.fillRect(g, 0xFFFFFF,4, 60+buttonImages[4].getHeight(), buttonImages[4].getWidth()-6, 40, true);
		MidpUtil.drawBox(g, buttonImages[4], buttonImages[0], buttonImages[2],dialogFrame);		
		switch(detailsTitle){
			case 1:
				MidpUtil.drawTiledText(g, arrowImages[0], positions[0], (dialogFrame[13]+2), menuColors, font, labels[55], 1, 0, 32); break;
			case 2:
				MidpUtil.drawTiledText(g, arrowImages[0], positions[0], (dialogFrame[13]+2), menuColors, font, labels[68], 1, 0, 32); break;
			case 3:
				MidpUtil.drawTiledText(g, arrowImages[0], positions[0], (dialogFrame[13]+2), menuColors, font, labels[106], 1, 0, 32); break;
			case 4:
				MidpUtil.drawTiledText(g, arrowImages[0], positions[0], (dialogFrame[13]+2), menuColors, font, labels[44], 1, 0, 32); break;
			default: break;
		}
		if(detailsTitle == 4) paintButtons(g,false, 0, -1, 4, 0);
		else paintButtons(g,false, 0, -1, 4, -1);
		
		MidpUtil.renderTextFramedDefault(g, fieldTexts[24], fieldValues[24], null, true);
		
		if((heldKeys & 0x40000) != 0) softKeys[4].currentFrame = 1; 
		else softKeys[4].currentFrame = 0;
		if((heldKeys & 0x20000) != 0) softKeys[0].currentFrame = 1; 
		else softKeys[0].currentFrame = 0;
		
		// go on to the stored target state
		if((pressedKeys & 0x20000) != 0){
			setState(detailsReturnState);
			redrawPending = false;
			currentIndex = -1;
		}
		
		if((pressedKeys & 0x40000) != 0){
			  
			 // In menu 4 the second soft key goes to state -2 and leaves currentIndex set, so the
			 // dialog data stays in place for that state.
			 if(detailsTitle == 4) setState(-2);
			 else {
				 setState(detailsReturnState);
				 redrawPending = false;
				 currentIndex = -1;
			 }
		}
		
		if(detailsReturnState == 5){
			MidpUtil.drawTriBar(g, (176-buttonImages[2].getWidth()-4), (dialogFrame[13]+buttonImages[4].getHeight()), scrollPosition, 0, 45, iconImage, true, 2,0);
		
			// With detailsReturnState 5, these keys switch between labels[12] at scroll 100 and the
			// original label at scroll 0. currentIndex must still be valid here, so it must not
			// have been cleared to -1 earlier in the same pass.
			if((pressedKeys & 0x8000) != 0 ){
				MidpUtil.resetLayout(fieldValues[24]);
				fieldTexts[24] = MidpUtil.appendPrefixToField(labels[12], labels[12].length, fieldTexts[24], fieldValues[24]);
				scrollPosition = 100;
			}
			
			if((pressedKeys & 0x1000) != 0 ){
				MidpUtil.resetLayout(fieldValues[24]);
				fieldTexts[24] = MidpUtil.appendPrefixToField(labels[currentIndex], labels[currentIndex].length, fieldTexts[24], fieldValues[24]);
				scrollPosition = 0;
			}
		}
		redrawPending = false;
		pressedKeys = 0;
    
	}
}
