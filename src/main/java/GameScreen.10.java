import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable, BluetoothListener{
	
    public static boolean redrawPending = false;
    public static int heldKeys = 0;
    public static int pressedKeys = 0;
	
    public static AnimatedSprite fontSprite;
    public AnimatedSprite focusedItem = null;
    public AnimatedSprite listPanel = null;
    
    public char[][] labels;
    public static final char[] punctuationChars = new char[] {'.',',',':',';','/','\\','(',')','[',']','<','>','-','+','=','*','_','%','?','#','$','?','?','!','?','@','~'};
    
    public Image iconImage = null, frameImage = null;
    
    public Image bannerImage = null, buttonImage = null, icons[] = null;
    
    public Image[] buttonImages = new Image[6];
    public Image[] arrowImages = new Image[2];
    public Image[] barImages = new Image[3];
    
	public AnimatedSprite[] panels = new AnimatedSprite[3]; 
    public AnimatedSprite[] buttons2 = new AnimatedSprite[6];
    
	public boolean active = false;
	
    public int[][] windowStyles = new int[2][];
	
	public int[] positions = { 10, 36 };
	
	public int currentIndex = -1, confirmCounter = -100;
	
    public String recordStoreName = "searchProfileRec";
    public int[][] fieldValues = new int[25][];
    public char[][] fieldTexts = new char[25][];
    
    /*profile editor specific vars*/
    public int[] menuColors = null;
    public char[][] optionNamesF;
    public int lineSpacing = 10, dayLength = 0, monthLength = 0, filterMode = 0, hourLength = 0;
    public int minuteLength = 0, mode = 0, extraLength = 0;
    public char[][] encodedValues = new char[8][1];
    public boolean needsUpdate = true;
    public int[] screenBuffer;
    
    public static boolean confirmed2 = false;
    public int[] dialogData = null;
    public Vector profileList = new Vector();    
    public int menuMode, scrollPosition = 0;
    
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
    		fieldTexts[0] = MidpUtil.formatChars(pInfo.getValue(3), fieldTexts[0], fieldValues[0]);
    	if(pInfo.getValue(0) != null)
    		fieldTexts[1] = MidpUtil.formatChars(pInfo.getValue(0), fieldTexts[1], fieldValues[1]);
    	if(pInfo.getValue(1) != null)
    		fieldTexts[2] = MidpUtil.formatChars(pInfo.getValue(1), fieldTexts[2], fieldValues[2]);
    	if(pInfo.getValue(14) != null)
    		fieldTexts[3] = MidpUtil.formatChars(pInfo.getValue(14), fieldTexts[3], fieldValues[3]);
    	if(pInfo.getValue(15) != null)
    		fieldTexts[4] = MidpUtil.formatChars(pInfo.getValue(15), fieldTexts[4], fieldValues[4]);
    	if(pInfo.getValue(16) != null)
    		fieldTexts[5] = MidpUtil.formatChars(pInfo.getValue(16), fieldTexts[5], fieldValues[5]);
    	// Only the first char of the stored value is used. A missing value resets the setting to
    	// its default here (0, or 10 for lineSpacing), so a profile never keeps settings left over
    	// from the one edited before.
    	if(pInfo.getValue(2) != null) dayLength = pInfo.getValue(2)[0]-5;
    	else dayLength = 0;
    	if(pInfo.getValue(7) != null) monthLength = pInfo.getValue(7)[0]-5;
    	else monthLength = 0;
    	if(pInfo.getValue(6) != null) filterMode = pInfo.getValue(6)[0]-5;
    	else filterMode = 0;
    	if(pInfo.getValue(5) != null)
    		fieldTexts[6] = MidpUtil.formatChars(pInfo.getValue(5), fieldTexts[6], fieldValues[6]);
    	if(pInfo.getValue(4) != null)
    		fieldTexts[7] = MidpUtil.formatChars(pInfo.getValue(4), fieldTexts[7], fieldValues[7]);
    	if(pInfo.getValue(8) != null) hourLength = pInfo.getValue(8)[0]-5;
    	else hourLength = 0;
    	if(pInfo.getValue(9) != null) minuteLength = pInfo.getValue(9)[0]-5;
    	else minuteLength = 0;
    	if(pInfo.getValue(10) != null)
    		fieldTexts[8] = MidpUtil.formatChars(pInfo.getValue(10), fieldTexts[8], fieldValues[8]);
    	if(pInfo.getValue(17) != null)
    		fieldTexts[9] = MidpUtil.formatChars(pInfo.getValue(17), fieldTexts[9], fieldValues[9]);
    	if(pInfo.getValue(18) != null)
    		fieldTexts[10] = MidpUtil.formatChars(pInfo.getValue(18), fieldTexts[10], fieldValues[10]);
    	
    	if(pInfo.getValue(19) != null)
    		fieldTexts[11] = MidpUtil.formatChars(pInfo.getValue(19), fieldTexts[11], fieldValues[11]);
    	
    	if(pInfo.getValue(20) != null)
    		fieldTexts[12] = MidpUtil.formatChars(pInfo.getValue(20), fieldTexts[12], fieldValues[12]);
    	
    	if(pInfo.getValue(12) != null)
    		fieldTexts[13] = MidpUtil.formatChars(pInfo.getValue(12), fieldTexts[13], fieldValues[13]);
    	
    	if(pInfo.getValue(11) != null)
    		fieldTexts[14] = MidpUtil.formatChars(pInfo.getValue(11), fieldTexts[14], fieldValues[14]);
    	
    	if(pInfo.getValue(13) != null)
    		fieldTexts[15] = MidpUtil.formatChars(pInfo.getValue(13), fieldTexts[15], fieldValues[15]);
    	
    	if(pInfo.getValue(21) != null) lineSpacing = pInfo.getValue(21)[0]-5;
    	else lineSpacing = 10;
    	if(pInfo.getValue(22) != null) mode = pInfo.getValue(22)[0]-5;
    	else mode = 0;
    	if(pInfo.getValue(23) != null) extraLength = pInfo.getValue(23)[0]-5;
    	else extraLength = 0;
    }
    
    public Compatibility storeProfile(Compatibility pInfo){
    	   	
    	// Small settings are stored as one char offset by 5, and loadProfile subtracts the 5
    	// again, so the pair must agree. A setting of 0 is stored as char 5, and -5 would be
    	// stored as char 0; anything below -5 wraps to a large char and does not read back.
    	encodedValues[0][0] = (char)(5 + dayLength);
    	encodedValues[1][0] = (char)(5 + monthLength);
    	encodedValues[2][0] = (char)(5 + filterMode);
    	encodedValues[3][0] = (char)(5 + hourLength);
    	encodedValues[4][0] = (char)(5 + minuteLength);
    	encodedValues[5][0] = (char)(5 + lineSpacing);
    	encodedValues[6][0] = (char)(5 + mode);
    	encodedValues[7][0] = (char)(5 + extraLength);
    	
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
     * This keeps a reference to pntCut, so later edits in paintProfile write straight into the
     * caller's array. Element 9 is the starting cursor position.
     */
    public void setupBuffer(int[] pntCut, int index){
    	screenBuffer = pntCut;
    	MidpUtil.setLayoutFont(pntCut, fontSprite, 1, null, 50, 5);
    	MidpUtil.setProperty(pntCut, 10, 0xFFFFFFFF);
    	MidpUtil.moveCursor(pntCut, fieldTexts[index], screenBuffer[9]);
    }
    
    public void paintProfile(Graphics g, boolean fullLimit, int index){
    	MidpUtil.drawCursor(g, screenBuffer);
		// move cursor back
		if((pressedKeys & 0x2000) != 0 ){
		        	MidpUtil.moveCursor(screenBuffer, fieldTexts[index], -1);
		        	MidpUtil.layoutTextDefault(screenBuffer, fieldTexts[index]);
		}

		// move cursor forward
		if((pressedKeys & 0x4000) != 0 ){
		        	MidpUtil.moveCursor(screenBuffer, fieldTexts[index], 1);
		        	MidpUtil.layoutTextDefault(screenBuffer, fieldTexts[index]);
		}
		
		if((heldKeys & 0x20000) != 0){
			buttons2[1].sequenceFrame = 1; 
			redrawPending = false;
			needsUpdate = true;
			}
		else buttons2[1].sequenceFrame = 0;
		// delete the current character
		if((pressedKeys & 0x20000) != 0 || (pressedKeys & 0x100000) != 0)
		{
			buttons2[1].sequenceFrame = 0;
			redrawPending = false;
			needsUpdate = true;
			
			 // realign
			 MidpUtil.deleteCurrentChar(screenBuffer, fieldTexts[index], true);
			 MidpUtil.layoutTextDefault(screenBuffer, fieldTexts[index]);
		}
				
		// Toggles layout flag 23 between 0 and 1 each time this key is pressed.
		if((pressedKeys & 2048) != 0) screenBuffer[23] = ((screenBuffer[23] == 0) ? 1 : 0);
		
        // The key bits are cleared after every pass, so each press is handled once. When fullLimit
        // is set, the keys are consumed but no character is inserted.
        if(pressedKeys != 0) {
        	if(!fullLimit){ 
        		fieldTexts[index] = MidpUtil.processKey(screenBuffer, fieldTexts[index],(int)pressedKeys);
        		MidpUtil.layoutTextDefault(screenBuffer, fieldTexts[index]); 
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
				MidpUtil.closeRecordStore();
	    	}
			clearLists();
		}catch(Exception e){
			try{
				MidpUtil.openRecordStore("my2OwnProfile", true);
				MidpUtil.closeRecordStore();
				MidpUtil.deleteRecordStore();
			}catch(Exception ae){
				confirmed2 = true; prepareDetails(62, -2, 1);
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
		    	// The store is walked backwards while profileList is indexed forwards from 0. This
		    	// lines records up with list entries only because loadProfileList fills the list
		    	// in the same backward order. Anything that reorders the list or the store breaks
		    	// which record gets deleted.
		    	while(MidpUtil.recordEnumeration.hasPreviousElement()){
		    		recId = MidpUtil.recordEnumeration.previousRecordId();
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
    		confirmed2 = true;
    	}    	
    }
    
    public void upsertProfile(Compatibility compat, boolean replace){
    	try{
			int i = 0;
			MidpUtil.openRecordStore("my2thingProfiles", true);
	    	if(profileList.size() > 0){
		    	while(MidpUtil.recordEnumeration.hasPreviousElement()){
		    		int recId = MidpUtil.recordEnumeration.previousRecordId();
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
    		// No match found, or the list is empty, so the profile is appended both to the store
    		// and to the end of the list. This keeps the backward-walk index pairing used above
    		// only while loading and appending stay consistent.
    		MidpUtil.addRecord(compat.save());
    		profileList.addElement(compat);    		
			MidpUtil.closeRecordStore();
    	}catch(Exception e){}
    }
    
    public void loadProfileList(){
    	byte[] data = null;
    	
    	try{
			MidpUtil.openRecordStore("my2thingProfiles", true);
	    	while(MidpUtil.recordEnumeration.hasPreviousElement()){
	    		data = MidpUtil.getRecord(MidpUtil.recordEnumeration.previousRecordId());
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

    public void paintButtons(Graphics g,boolean navUP, int NavDownButton,int ButtonMiddle,int ButtonLeft,int buttonRight){
    	
    	if(navUP) MidpUtil.drawImageAnchored(g, barImages[2], 176, 0, Graphics.RIGHT, true);
    	
    	// NavDownButton and the button indices are used directly as array indices. -1 means "do
    	// not draw", and for ButtonMiddle -2 means "draw with the current frame".
    	if(NavDownButton != -1) MidpUtil.drawImageAnchored(g, barImages[NavDownButton], 0, 220, Graphics.BOTTOM, true);
    	
    	if(ButtonMiddle !=  -1) {
    		if(ButtonMiddle != -2) {listPanel.sequenceFrame = ButtonMiddle; listPanel.paintAnchored(g, 6, 4, 0);}
    		else listPanel.paintAnchored(g, 6, 4, 0);
    	}
    	
    	if(ButtonLeft != -1) buttons2[ButtonLeft].paintAnchored(g, 0, 220, Graphics.LEFT | Graphics.BOTTOM);
    	
    	if(buttonRight !=-1) buttons2[buttonRight].paintAnchored(g, 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
    }
    
    /**
     * confirm is the state entered when the dialog is dismissed. -2 is passed after a save error,
     * and 5 enables the two-page scroll handling in paintDetails.
     */
    public void prepareDetails(int index, int confirm, int menu){
    	confirmCounter = confirm;
		currentIndex = index;
		menuMode = menu;
		MidpUtil.resetLayout(fieldValues[24]);
		MidpUtil.setProperty(fieldValues[24], 26, 1); 
		MidpUtil.setProperty(fieldValues[24], 24, 0xFFFFFF);
		MidpUtil.setProperty(fieldValues[24], 25, 0xFFFFFF);
		MidpUtil.setProperty(fieldValues[24], 29, 0xFFFFFF);
		
		// The label text comes from labels[index], which is the same as currentIndex after the
		// assignment above.
		fieldTexts[24] = MidpUtil.formatCharsPrefix(labels[currentIndex], labels[index].length, fieldTexts[24], fieldValues[24]);
    }
    
    public void paintDetails(Graphics g){
    	MidpUtil.fillRect(g, 0xFFFFFF,4, 60+buttonImages[4].getHeight(), buttonImages[4].getWidth()-6, 40, true);
    	//menu
		MidpUtil.drawSlider(g, buttonImages[4], buttonImages[0], buttonImages[2],dialogData);		
		switch(menuMode){
			case 1:
				MidpUtil.drawTiledText(g, arrowImages[0], positions[0], (dialogData[13]+2), menuColors, fontSprite, labels[55], 1, 0, 32); break;
			case 2:
				MidpUtil.drawTiledText(g, arrowImages[0], positions[0], (dialogData[13]+2), menuColors, fontSprite, labels[68], 1, 0, 32); break;
			case 3:
				MidpUtil.drawTiledText(g, arrowImages[0], positions[0], (dialogData[13]+2), menuColors, fontSprite, labels[106], 1, 0, 32); break;
			case 4:
				MidpUtil.drawTiledText(g, arrowImages[0], positions[0], (dialogData[13]+2), menuColors, fontSprite, labels[44], 1, 0, 32); break;
			default: break;
		}
		if(menuMode == 4) paintButtons(g,false, 0, -1, 4, 0);
		else paintButtons(g,false, 0, -1, 4, -1);
		
		MidpUtil.renderTextFramedDefault(g, fieldTexts[24], fieldValues[24], null, true);
		
		if((heldKeys & 0x40000) != 0) buttons2[4].sequenceFrame = 1; 
		else buttons2[4].sequenceFrame = 0;
		if((heldKeys & 0x20000) != 0) buttons2[0].sequenceFrame = 1; 
		else buttons2[0].sequenceFrame = 0;
		
		// go on to the stored target state
		if((pressedKeys & 0x20000) != 0){
			setState(confirmCounter);
			redrawPending = false;
			currentIndex = -1;
		}
		
		if((pressedKeys & 0x40000) != 0){
			  
			 // In menu 4 the second soft key goes to state -2 and leaves currentIndex set, so the
			 // dialog data stays in place for that state.
			 if(menuMode == 4) setState(-2);
			 else {
				 setState(confirmCounter);
				 redrawPending = false;
				 currentIndex = -1;
			 }
		}
		
		if(confirmCounter == 5){
			MidpUtil.drawTriBar(g, (176-buttonImages[2].getWidth()-4), (dialogData[13]+buttonImages[4].getHeight()), scrollPosition, 0, 45, iconImage, true, 2,0);
		
			// With confirmCounter 5, these keys switch between labels[12] at scroll 100 and the
			// original label at scroll 0. currentIndex must still be valid here, so it must not
			// have been cleared to -1 earlier in the same pass.
			if((pressedKeys & 0x8000) != 0 ){
				MidpUtil.resetLayout(fieldValues[24]);
				fieldTexts[24] = MidpUtil.formatCharsPrefix(labels[12], labels[12].length, fieldTexts[24], fieldValues[24]);
				scrollPosition = 100;
			}
			
			if((pressedKeys & 0x1000) != 0 ){
				MidpUtil.resetLayout(fieldValues[24]);
				fieldTexts[24] = MidpUtil.formatCharsPrefix(labels[currentIndex], labels[currentIndex].length, fieldTexts[24], fieldValues[24]);
				scrollPosition = 0;
			}
		}
		redrawPending = false;
		pressedKeys = 0;
    
	}
    
}
