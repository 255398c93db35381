import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas
	implements Runnable,BluetoothListener {
   
    public static Mid midlet;
    public static int state;
    public static boolean redrawPending = false;
    public static int heldKeys = 0;
    public static int pressedKeys = 0;
    public static final char[] punctuationChars = {
	'.',',',':',';','/','\\',
	'(',')','[',']','<','>',
	'-','+','=','*','_','%',
	'?','#','$','?','?','!',
	'?','@','~'
    };
    /**
     * The fifth entry is punctuationChars.length - 6, which is 27 - 6 = 21 with the current table,
     * so it tracks any change to the punctuation list.
     */
    public static final int[] menuLayout = {
	27,
	76,
	124,
	0,
	punctuationChars.length - 6,
	134
    };
    public AnimatedSprite firstButton =null;
    public AnimatedSprite focusedItem =null;
    public AnimatedSprite listPanel =null;
    public Image iconImage =null;
    public AnimatedSprite marker =null;
    public Image backgroundImage =null;
    public Image frameImage =null;
    public char[][]labels;
    public Image frame =null;
    public Image bgImage =null;
    public Image buttonImage =null;
    public Image[]icons =null;
    public AnimatedSprite[]listRenderers =new AnimatedSprite[11];
    public AnimatedSprite buttons[] =new AnimatedSprite[6];
    public AnimatedSprite[]buttons2 =new AnimatedSprite[6];
    public AnimatedSprite listView=new AnimatedSprite();
    public static AnimatedSprite font;
    public Image buttonImages[] =new Image[6];
    public Image[]arrowImages =new Image[2];
    public Image barImages[] =new Image[3];
    public AnimatedSprite panels[] =new AnimatedSprite[3];
    public Compatibility cursor;
    public int scrollOffset =0;
    public static int pendingScreen=0;
    /**
     * Indexed by pendingScreen (0 to 5), this gives the label shown under each menu button, so it
     * must keep exactly six entries.
     */
    public static final int[]indexMap={24,91,39,52,93,87};
    public int[]pageData;
    public char[][]labels2=new char[4][];
    public String recordName="recPASSWD";
    public byte[]savedBytes=null;
    public char[][]choiceLabels;
    public Image helpImage;
    public int[]gaugeDataA;
    public int[]gaugeDataB;
    public boolean paused2=false;
    public int frame2 =0;
    public int[]clockData=null;
    public char[][]hintTextA;
    public char[][]hintTextB;
    public int[]bonusRowsA;
    public int[]bonusRowsB;
    public int[]bonusRowsC;
    public int[]rightCounts;
    public int[]leftCounts;
    public int[][]fieldValues=new int[25][];
    public char[][]fieldTexts=new char[25][];
    public int[]countdownData;
    public int[]fieldLimits=null;
    public int[]menuColors=null;
    public char[][]items;
    public char[][]menuLabels;
    public char[][]altMenuLabels;
    public int[]dayValues;
    public char[][]dayTexts;
    public int[]monthValues;
    public char[][]keyLabels;
    public int[]optionDataC;
    public char[][]colLabels;
    public int[]hourValues,minuteValues;
    public char[][]hourTexts,minuteTexts;
    public int[]optionDataF;
    public char[][]optionNamesF;
    public int[]extraValues;
    public char[][]extraTexts;
    public char[]separator;
    public Image backBuffer;
    public boolean inAlternateList=false;
    public boolean debugOn=false;
    public int[]dialogData=null;

    // loads one resource group per call, drawing the loading screen first
    public void loadStage(Graphics g0) {
	MidpUtil.drawImageAnchored(g0,bgImage
		,88,10
		,17,true
		);
	// The tiled row's length grows with scrollOffset, which makes the progress bar lengthen by one
	// tile per call.
	MidpUtil.drawTiledRow(g0,frame
		,88,35,scrollOffset
		,1,20,1);
	// Each case depends on data loaded by earlier ones: case 16 reads buttonImages, arrowImages,
	// barImages, listView and panels created in cases 4 to 8, so reordering the cases breaks later
	// steps.
	switch(scrollOffset) {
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
		MidpUtil.setFont(font,menuLayout
			,punctuationChars
			,1
			,171
			,181);
		break;
	    case 2:
		firstButton = MidpUtil.createFontFromBytes(MidpUtil.resData
			,FrameTables.paletteOffsets
			,FrameTables.paletteLengths
			,30288,2,-1,-1);
		firstButton.sequenceMode = 1;
		focusedItem = MidpUtil.createFontFromBytes(MidpUtil.resData
			,FrameTables.iconOffsets
			,FrameTables.iconLengths
			,30288,2,-1,-1);
		focusedItem.sequenceMode = 1;
		for(int i1=0;i1<FrameTables.stripOffsets.length;i1++) {
		    // Strips 1 and 5 use a different frame table from the other strips, so their sprites
		    // are built with other offsets and frame counts.
		    if((i1!=1) &&(i1!=5))
			buttons[i1] = MidpUtil.createFontFromImage(
				MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.stripOffsets[i1]
				    ,FrameTables.stripLengths[i1])
				,MidpUtil.resData
				,8601,2,8605,6);
		    else
			buttons[i1] = MidpUtil.createFontFromImage(
				MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.stripOffsets[i1]
				    ,FrameTables.stripLengths[i1])
				,MidpUtil.resData
				,8603,2,8611,5);
		    // Buttons start on sequence frame 1; updateMenu drops the focused button to frame 0
		    // while a select or direction key is held.
		    buttons[i1].sequenceFrame = 1;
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
		listPanel=MidpUtil.createFontFromImage(
			MidpUtil.createImageFromBytes(MidpUtil.resData
			    ,9838,1595)
		,MidpUtil.resData
		,11433,7,-1,-1);
		for(int i1=0;i1<FrameTables.fontOffsets.length;i1++) {
		    barImages[i1]=MidpUtil.createImageFromBytes(MidpUtil.resData
			    ,FrameTables.fontOffsets[i1],FrameTables.fontLengths[i1]);
		}
		break;
	    case 6:
		buttonImages[0] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.musicOffsets[0]
				    ,FrameTables.musicLengths[0]);
		buttonImages[1] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.musicOffsets[1]
				    ,FrameTables.musicLengths[1]);
		buttonImages[2] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.levelOffsets[0]
				    ,FrameTables.levelLengths[0]);
		buttonImages[3] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.levelOffsets[1]
				    ,FrameTables.levelLengths[1]);
		buttonImages[4] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.soundOffsets[0]
				    ,FrameTables.soundLengths[0]);
		buttonImages[5] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.soundOffsets[1]
				    ,FrameTables.soundLengths[1]);
		for(int i1=0;i1<FrameTables.mapOffsets.length;i1++) {
		    buttons2[i1]=MidpUtil.createFontFromImage(
			    MidpUtil.createImageFromBytes(MidpUtil.resData
				,FrameTables.mapOffsets[i1]
				,FrameTables.mapLengths[i1])
		    ,MidpUtil.resData
		    ,30288,2,-1,-1);
		    buttons2[i1].sequenceMode = 1;
		}
		listView=MidpUtil.createStyledFont(
			MidpUtil.resData
			,11440,1437,30288,2,-1,-1,1);
		for(int i1=0;i1<FrameTables.effectOffsets.length;i1++) {
		    panels[i1] = MidpUtil.createFontFromImage(
			MidpUtil.createImageFromBytes(MidpUtil.resData
			    ,FrameTables.effectOffsets[i1]
			    ,FrameTables.effectLengths[i1])
		    ,MidpUtil.resData
		    ,30288,2,-1,-1);
		    panels[i1].sequenceMode = 1;
		}
		break;
	    case 8:
		iconImage = MidpUtil.createImageFromBytes(MidpUtil.resData
			,30290,431);
		arrowImages[0] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.tileOffsets[0]
				    ,FrameTables.tileLengths[0]);
		arrowImages[1] =
		    MidpUtil.createImageFromBytes(MidpUtil.resData
				    ,FrameTables.tileOffsets[1]
				    ,FrameTables.tileLengths[1]);
		marker = MidpUtil.createFontFromImage(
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
		for(int i1=0;i1<FrameTables.animOffsets.length;i1++) {
		    listRenderers[i1]=MidpUtil.createFontFromImage(
			    MidpUtil.createImageFromBytes(MidpUtil.resData
				,FrameTables.animOffsets[i1]
				,FrameTables.animLengths[i1])
		    ,MidpUtil.resData
		    ,47794,2,47796,6);
		    listRenderers[i1].frameDelay = 30;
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
		    MidpUtil.loadPlayers("/s",26186,OffsetTable2.offsets,17,17);
		} catch(Exception e11) {}
		break;
	    case 16:
		// Loading the second resource replaces the first one's bytes, so every region read from
		// the "/r" data must already have been built in cases 0 to 12.
		MidpUtil.loadResource("/t",1660);
		labels = MidpUtil.readCharSequences(MidpUtil.resData
			,OffsetTable.frameStarts);
		// The raw text bytes are released once labels holds its own char sequences; nothing later
		// in this method reads resData.
		MidpUtil.resData = null;
		fieldLimits = MidpUtil.createSliderLayout(buttonImages[4]
			,buttonImages[0]
			,buttonImages[2]
			,1
			,40
			,150
			,0
			);
		clockData = MidpUtil.createSliderLayout(buttonImages[4]
			,buttonImages[0]
			,buttonImages[2]
			,1
			,43
			,140
			,0
			);
		dialogData = MidpUtil.createSliderLayout(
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
		countdownData =
		    MidpUtil.createTextBox(0
			    ,220-barImages[0].getHeight()-
			    listView.frameHeight
			    ,(7)
			    ,0,1,1,(0xFFFFFFFF)
			    );
		for(int i1=0;i1<25;i1++) {
		    fieldTexts[i1]=MidpUtil.emptyChars();
		    // Fields 0–1, 2–7, 10–12, 16, 17–22 and 23–24 each get a viewport style from the range
		    // they fall in; 8, 9, 15 and 23–24 share style 2, 2–7, 10–12 and 17–22 use 17, and the
		    // rest use 1.
		    if((i1==8)||(i1==9)||(i1==15))
			fieldValues[i1]=MidpUtil.createViewport(
				LayoutData.buttonRects[i1][0]
				,LayoutData.buttonRects[i1][1]
				,LayoutData.buttonRects[i1][2]
				,LayoutData.buttonRects[i1][3],2,0,1,0)
				;
		    else if((i1<2||i1>7)&&((i1<10
				)||(i1>12))) {
			if(i1>16) {
			    if(i1>=23)
				fieldValues[i1]=MidpUtil.createViewport(LayoutData.buttonRects[i1][0],LayoutData.buttonRects[i1][1],LayoutData.buttonRects[i1][2],LayoutData.buttonRects[i1][3],2,0,1,0)
				;
			    else
				fieldValues[i1]=MidpUtil.createViewport(
					LayoutData.buttonRects[i1][0]
					,LayoutData.buttonRects[i1][1]
					,LayoutData.buttonRects[i1][2]
					,LayoutData.buttonRects[i1][3]
					,17
					,0,1,0);
			}
			else
			    fieldValues[i1]=MidpUtil.createViewport(
				    LayoutData.buttonRects[i1][0]
				    ,LayoutData.buttonRects[i1][1]
				    ,LayoutData.buttonRects[i1][2]
				    ,LayoutData.buttonRects[i1][3],1,0,1,0)
				    ;
		    }
		    else
			fieldValues[i1]=MidpUtil.createViewport(
				LayoutData.buttonRects[i1][0]
				,LayoutData.buttonRects[i1][1]
				,LayoutData.buttonRects[i1][2]
				,LayoutData.buttonRects[i1][3],17,0,1,0)
				;
		    MidpUtil.setPadding(fieldValues[i1]
			    ,0xDAEDFF,0xDAEDFF
			    ,2
			    ,0,0x77BFFF,0xFFEE97);
		    MidpUtil.setProperty(fieldValues[i1]
			    ,18,0xDAEDFF);
		}
		separator = new char[1];
		separator[0]=';';
		dayValues =
		    MidpUtil.createAnimationState(LayoutData.labelSequence[0]
			    ,LayoutData.labelSequence[1]
			    ,LayoutData.labelSequence[2]
			    ,LayoutData.labelSequence[3]
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		dayTexts=new char[3][];
		dayTexts[0]=separator;dayTexts[1]=labels[76];
		dayTexts[2]=labels[58];
		monthValues =
		    MidpUtil.createAnimationState(LayoutData.labelSequence[4]
			    ,LayoutData.labelSequence[5]
			    ,LayoutData.labelSequence[6]
			    ,LayoutData.labelSequence[7]
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10,0,1,1);
		keyLabels=new char[5][];
		keyLabels[0]=separator;keyLabels[1]=labels[31];
		keyLabels[2]=labels[33];keyLabels[3]=labels[35];
		keyLabels[4]=labels[64];
		optionDataC =
		    MidpUtil.createAnimationState(LayoutData.labelSequence[8]
			    ,LayoutData.labelSequence[9]
			    ,LayoutData.labelSequence[10]
			    ,LayoutData.labelSequence[11]
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10,0,1,1);
		colLabels=new char[5][];
		colLabels[0]=separator;colLabels[1]=labels[31];
		colLabels[2]=labels[32];colLabels[3]=labels[35];
		colLabels[4]=labels[88];
		hourValues =
		    MidpUtil.createAnimationState(LayoutData.labelSequence[12]
			    ,LayoutData.labelSequence[13]
			    ,LayoutData.labelSequence[14]
			    ,LayoutData.labelSequence[15]
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		hourTexts=new char[3][];
		hourTexts[0]=separator;hourTexts[1]=labels[85];
		hourTexts[2]=labels[107];
		minuteValues =
		    MidpUtil.createAnimationState(LayoutData.labelSequence[16]
			    ,LayoutData.labelSequence[17]
			    ,LayoutData.labelSequence[18]
			    ,LayoutData.labelSequence[19]
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		minuteTexts=new char[3][];
		minuteTexts[0]=separator;minuteTexts[1]=labels[85];
		minuteTexts[2]=labels[107];
		optionDataF =
		    MidpUtil.createAnimationState(LayoutData.labelSequence[20]
			    ,LayoutData.labelSequence[21]
			    ,LayoutData.labelSequence[22]
			    ,LayoutData.labelSequence[23]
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
		    MidpUtil.createAnimationState(LayoutData.labelSequence[24]
			    ,LayoutData.labelSequence[25]
			    ,LayoutData.labelSequence[26]
			    ,LayoutData.labelSequence[27]
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		extraTexts=new char[2][];
		extraTexts[0]=labels[85];
		extraTexts[1]=labels[107];
		bonusRowsA = 
		    MidpUtil.createAnimationState(60
			    ,95
			    ,panels[2].frameWidth-9
			    ,10
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		bonusRowsB = 
		    MidpUtil.createAnimationState(60
			    ,111
			    ,panels[2].frameWidth-9
			    ,10
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		bonusRowsC=
		    MidpUtil.createAnimationState(60
			    ,127
			    ,panels[2].frameWidth-9
			    ,10
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		rightCounts =
		    MidpUtil.createAnimationState(83
			    ,63
			    ,panels[1].frameWidth-9
			    ,10
			    ,(0),-1
			    ,5,0xDAEDFF,0x77BFFF
			    ,0xFFEE97,0xDDB600
			    ,1,10
			    ,0,1,1);
		hintTextB=new char[3][];
		hintTextB[0]=separator;
		hintTextB[1]=labels[85];
		hintTextB[2]=labels[107];
		leftCounts = MidpUtil.createAnimationState(
			83
			,79
			,panels[1].frameWidth-9
			,10
			,(0),-1
			,5,0xDAEDFF,0x77BFFF
			,0xFFEE97,0xDDB600
			,1,10
			,0,1,1);
		hintTextA=new char[3][];
		hintTextA[0]=separator;
		hintTextA[1]=labels[85];
		hintTextA[2]=labels[107];
		helpImage=
		    MidpUtil.createBlankImage(176,220);
		backBuffer=
		    MidpUtil.createBlankImage(176,220);
		// A null profile means none was stored, so a default one is created and the alternate
		// two-item menu with debug on is used instead.
		cursor = loadOwnProfile(cursor);
		if(cursor==null) {
		    cursor = new Compatibility(true);
		    inAlternateList = true;
		    debugOn = true;
		    altMenuLabels=new char[2][];
		    altMenuLabels[0]=labels[89];
		    altMenuLabels[1]=labels[37];
		}
		else {
		    inAlternateList = false;
		    debugOn = false;
		}
		gaugeDataA=MidpUtil.createTextLayout(30,15,80);
		gaugeDataB=MidpUtil.createTextLayout(30,15,80);
		// Failures while loading initial data are swallowed so that the loading sequence can still
		// reach the final case.
		try {
		    loadInitialData();
		}
		catch(Exception e11) {
		}
		// Requests a collection after the largest allocation step, with the first resource's bytes
		// now released.
		System.gc();
		break;
	case 18:
	    try {
		initSaveScreen();
		initLayout();
		initMenus();
		loadSearchProfile();
	    }
	    catch(Exception e) {
	    }
	    break;
	case 20:
	    MidpUtil.fillRectAtOrigin(g0,0xFFFFFF,176,220,true);
	    try {
		MidpUtil.openRecordStore(recordName,true);
		// Record 1 holds the saved bytes; an empty store leads either to state 3 in the alternate
		// list or to closed text 10.
		if(MidpUtil.getRecordCount()!=0) {
		    savedBytes=MidpUtil.getRecord(1);
		    // A store with records but no readable record 1 shows closed text instead of entering
		    // state 7.
		    if(savedBytes==null) {
			if(inAlternateList)
			    showClosedText(g0,3,0xFFFFFF);
			else
			    showClosedText(g0,10,0xFFFFFF);
			pressedKeys = 0;
			redrawPending = false;
			MidpUtil.closeRecordStore();
			return;
		    }
		    setupBuffer(pageData,0);
		    setState(7);
		    pressedKeys = 0;
		    redrawPending = false;
		    MidpUtil.closeRecordStore();
		    return;
		}
		if(inAlternateList)
		    setState(3);
		else
		    showClosedText(g0,10,0xFFFFFF);
		pressedKeys = 0;
		redrawPending = false;
		MidpUtil.closeRecordStore();
		return;
	    }
	    catch(Exception e) {
		System.err.println("Can't open saved data"
			+e.toString());
		try {
		    MidpUtil.openRecordStore(recordName,true);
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
	scrollOffset++;
    }

    public void updateMenu(Graphics g3) {
	listPanel.sequenceFrame = pendingScreen;
        // The full menu is repainted only once per change; afterwards just the focused button is
        // drawn each frame.
        if(!redrawPending){
	    MidpUtil.fillRectAtOrigin(g3,0xffffff,176,220,true);
	    paintButtons(g3,true,1
		    ,pendingScreen,4
		    ,2);
	    MidpUtil.drawCharsSimple(g3,86,205
		    ,labels[indexMap[pendingScreen]]
		    ,(labels[indexMap[pendingScreen]]).length
		    ,1);
	    for(int i4=0;i4<buttons.length;i4++)
		buttons[i4].paint(g3);
            redrawPending=true;
	}
	buttons[pendingScreen].paint(g3);
	// An exact value of 1024 is needed, so this key combined with any other pressed key does not
	// open the log.
	if(pressedKeys==1024) {
	    LogScreen.showWithHistory(midlet,this,true);
	}
	if((heldKeys&0x20000)!=0) {
	    // A held-key highlight clears redrawPending only on the transition from frame 0, so the
	    // full menu is repainted once and not on every frame.
	    if(buttons2[2].sequenceFrame==0)
		redrawPending=false;
	    buttons2[2].sequenceFrame = 1;
	}
	else
	    buttons2[2].sequenceFrame = 0;
	if((heldKeys&0x40000)!=0) {
	    if(buttons2[4].sequenceFrame==0)
		redrawPending=false;
	    buttons2[4].sequenceFrame = 1;
	}
	else
	    buttons2[4].sequenceFrame = 0;
	// Selecting opens the focused entry: screens 2, 4, 5 and 0 also run their own setup, and
	// pressedKeys is cleared so the key is not handled again on the next frame.
	if((pressedKeys&0x50000)!=0) {
	    MidpUtil.fillRectAtOrigin(g3,0xffffff,176,220,true);
	    buttons[pendingScreen].sequenceFrame = 1;
	    setState(pendingScreen);
	    if(pendingScreen==2)
		resetView(g3);
	    else if(pendingScreen==4)
		paintMenu(g3);
	    if(pendingScreen==5)
		saveProgress();
	    if(pendingScreen==0)
		startFirstScreen();
	    pressedKeys=0;
            redrawPending=false;
	    buttons2[4].sequenceFrame = 0;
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
	    buttons[pendingScreen].sequenceFrame = 0;
	// Every button other than the focused one is reset to frame 1 so only the focused one animates
	// or shows a pressed look.
	for(int i4=0;i4<buttons.length;i4++)
	    if(i4!=pendingScreen)
		buttons[i4].sequenceFrame = 1;
	if(heldKeys==0)
	    buttons[pendingScreen].advanceFrame();
	// Any key press forces the full repaint on the next frame.
	if(pressedKeys!=0)
	    redrawPending=false;
	pressedKeys=0;
    }

    public void initSaveScreen() {
	labels2[0] = labels[89];
	labels2[1] = labels[68];
	labels2[2] = labels[29];
	labels2[3] = labels[37];
	pageData=MidpUtil.createViewport(
		98
		,91
		,81
		,12
		,273
		,0,1,1)
		;
	// Entry 31 of the viewport is overwritten after creation, so this value replaces whatever
	// createViewport stored there.
	pageData[31]=62;
	MidpUtil.setPadding(pageData,0xFFFFFF,0xFFFFFF,0,0,0xFF0000,0xFF0000);
	MidpUtil.setLayoutFont(pageData,font,1,null,50,5);
	MidpUtil.setProperty(pageData,10,-1);
    }

    public void saveProgress() {
	// Existing layout text is reset only when the field has content and pageData[9] is non-zero,
	// so the field is not re-laid-out when there is nothing to clear.
	if((fieldTexts[0]!=null)
		&&(pageData[9]!=0))
	    MidpUtil.resetLayout(pageData);
	// Restored bytes are formatted into field 0 only when a non-empty save was read; otherwise the
	// current text stays as it is.
	if((savedBytes!=null)&&(savedBytes.length!=0))
	    fieldTexts[0]=MidpUtil.formatChars(
		    MidpUtil.bytesToChars(savedBytes),
		    fieldTexts[0],pageData);
	MidpUtil.setLayoutFont(pageData,font,1
		,null,50
		,5);
	// The cursor is placed at the position held in pageData[9] once the font has been applied
	// again.
	MidpUtil.moveCursor(pageData,fieldTexts[0]
		,pageData[9]);
	setupBuffer(pageData,0);
    }

}
