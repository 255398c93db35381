import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable, BluetoothListener {
	public static boolean redrawPending = false;
	private static long keyDownTime = 0L;

	public FrameSprite sprite = null;
	public Image frameImage = null;

	public char[][] labels;

	public Image buttonImage = null;
	public Image[] buttonImages = new Image[6];
	public Image[] arrowImages = new Image[2];

	public FrameSprite[] panels = new FrameSprite[3];

	public boolean paused2 = false;

	public int[][] fieldValues = new int[25][];
	public char[][] fieldTexts = new char[25][];
	public int[] fieldLimits = null;

	public char[][] items;

	public int[] dayValues;
	public char[][] dayTexts;
	public int[] monthValues;
	public char[][] keyLabels;
	public int[] optionDataC;

	public char[][] colLabels;
	public int[] hourValues;
	public char[][] hourTexts;
	public int[] minuteValues;
	public char[][] minuteTexts;
	public int[] optionDataF;

	public char[][] optionNamesF;
	public int[] extraValues;
	public char[][] extraTexts;

	public int menuPage = 0;
	public boolean confirmed = false;
	public int cursorIndex = 0;

	public int dayLength = 0;
	public int monthLength = 0;
	public int filterMode = 0;
	public int hourLength = 0;
	public int minuteLength = 0;
	public int mode = 0;
	public int extraLength = 0;
	public boolean fromStart = false;
	public boolean softKeyOn = false;
	public boolean softKeyAlt = false;

	public int focusField = 0;

	public boolean dateValid = false;
	public int[] layout;
	public Vector dayEntries;
	public Vector dayEntryGroups;
	public Vector itemsC;
	public Vector itemsD;

	public void initLists() {
		dayEntries = new Vector();
		dayEntryGroups = new Vector();
		itemsC = new Vector();
		itemsD = new Vector();
		// Assumes fieldLimits, buttonImages[4] and arrowImages[0] are already set; the entry
		// height is fieldLimits[13]+1, and the width is 18 pixels narrower than the button image.
		layout = MidpUtil.createMenuState(10, fieldLimits[13] + 1, 32, buttonImages[4].getWidth() - 18, 1, 0, 2, 0, 1, 3, 6, 6);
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
			if (MidpUtil.isLastItemVisible(layout, dayEntries, dayEntryGroups)) {
				sprite.sequenceFrame = 3;
				sprite.paintAt(graphics, LayoutData.arrowPositions[1], LayoutData.arrowPositions[2]);
			}
			if (MidpUtil.hasScrolled(layout)) {
				sprite.sequenceFrame = 1;
				sprite.paintAt(graphics, LayoutData.arrowPositions[0], LayoutData.arrowPositions[2]);
			}
		} else {
			MidpUtil.drawItems(graphics, itemsC, itemsD, layout, arrowImages[0]);
			if (MidpUtil.isLastItemVisible(layout, itemsC, itemsD)) {
				sprite.sequenceFrame = 3;
				sprite.paintAt(graphics, LayoutData.arrowPositions[1], LayoutData.arrowPositions[2]);
			}
			if (MidpUtil.hasScrolled(layout)) {
				sprite.sequenceFrame = 1;
				sprite.paintAt(graphics, LayoutData.arrowPositions[0], LayoutData.arrowPositions[2]);
			}
		}
	}

	/**
	 * Besides drawing, this clamps cursorIndex to the last valid row of each state (10, 2, 3, 2,
	 * 2). In state 0 the clamp also applies while highlighted; in the other states it happens only
	 * when not highlighted.
	 */
	public void drawStatePanel(Graphics graphics, int state, boolean highlight) {
		switch (state) {
			case 0:
				if (cursorIndex > 10) cursorIndex = 10;
				if (!highlight) {
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[0], labels[80], labels[80].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[1], labels[84], labels[84].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[2], labels[25], labels[25].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[3], labels[30], labels[30].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[4], labels[61], labels[61].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[5], labels[57], labels[57].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[6], labels[66], labels[66].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[7], labels[105], labels[105].length, 20);
				}
				MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[8], labels[67], labels[67].length, 20);
				break;
			case 1:
				if (!highlight) {
					if (cursorIndex > 2) cursorIndex = 2;
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[9], labels[48], labels[48].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[10], labels[95], labels[95].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[11], labels[71], labels[71].length, 20);
					if (fromStart) {
						MidpUtil.drawCharsSimple(graphics, 169, LayoutData.coordinateValues[12], labels[10], labels[10].length, 24);
						MidpUtil.drawCharsSimple(graphics, 169, LayoutData.coordinateValues[13], labels[11], labels[11].length, 24);
					}
				}
				break;
			case 2:
				if (!highlight) {
					if (cursorIndex > 3) cursorIndex = 3;
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[14], labels[49], labels[49].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[15], labels[70], labels[70].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[16], labels[78], labels[78].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[17], labels[69], labels[69].length, 20);
				}
				break;
			case 3:
				if (!highlight) {
					if (cursorIndex > 2) cursorIndex = 2;
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[18], labels[45], labels[45].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[19], labels[40], labels[40].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[20], labels[23], labels[23].length, 20);
				}
				break;
			case 4:
				if (!highlight) {
					if (cursorIndex > 2) cursorIndex = 2;
					if (softKeyOn) sprite.sequenceFrame = 1;
					else sprite.sequenceFrame = 0;
					sprite.paintAt(graphics, LayoutData.coordinateValues[21], LayoutData.coordinateValues[22]);
					if (cursorIndex == 0) {
						// The bar colour reflects three states: confirmed while selected,
						// selected, and unselected.
						if (confirmed) MidpUtil.drawRect(graphics, 0xFFEE97, LayoutData.coordinateValues[23], LayoutData.coordinateValues[24], LayoutData.coordinateValues[25], LayoutData.coordinateValues[26], true);
						else MidpUtil.drawRect(graphics, 0x77BFFF, LayoutData.coordinateValues[23], LayoutData.coordinateValues[24], LayoutData.coordinateValues[25], LayoutData.coordinateValues[26], true);
					} else MidpUtil.drawRect(graphics, 0xDAEDFF, LayoutData.coordinateValues[23], LayoutData.coordinateValues[24], LayoutData.coordinateValues[25], LayoutData.coordinateValues[26], true);
					if (softKeyAlt) sprite.sequenceFrame = 3;
					else sprite.sequenceFrame = 2;
					sprite.paintAt(graphics, LayoutData.coordinateValues[27], LayoutData.coordinateValues[28]);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[29], labels[96], labels[96].length, 20);
					MidpUtil.drawCharsSimple(graphics, LayoutData.columnCount, LayoutData.coordinateValues[30], labels[26], labels[26].length, 20);
				}
				break;
		}
	}

	public void drawFieldStates(Graphics graphics, int state, boolean highlight) {
		switch (state) {
			case 0:
				// Before drawing the row under the cursor, the previously focused row is redrawn
				// unhighlighted. Cursor 9 and 10 map onto field slots 6 and 7, and 6, 7 and 8 are
				// selector lists.
				if (focusField != -1 && focusField != cursorIndex) {
					if (focusField >= 0 && focusField < 6) MidpUtil.renderTextFramed(graphics, fieldTexts[focusField], fieldValues[focusField], null, true, -1);
					else if (focusField == 9) MidpUtil.renderTextFramed(graphics, fieldTexts[6], fieldValues[6], null, true, -1);
					else if (focusField == 10) MidpUtil.renderTextFramed(graphics, fieldTexts[7], fieldValues[7], null, true, -1);
					else if (focusField == 6) MidpUtil.drawSelectableHighlight(graphics, null, panels[2], dayValues, dayLength, dayTexts, false, false);
					else if (focusField == 7) MidpUtil.drawSelectableHighlight(graphics, null, panels[2], monthValues, monthLength, keyLabels, false, false);
					else MidpUtil.drawSelectableHighlight(graphics, null, panels[2], optionDataC, filterMode, colLabels, false, false);
				}
				switch (cursorIndex) {
					case 0:
						if (highlight) MidpUtil.renderTextFramed(graphics, fieldTexts[0], fieldValues[0], null, true, confirmed ? 1 : 0);
						else MidpUtil.renderTextFramed(graphics, fieldTexts[0], fieldValues[0], null, true, -1);
						break;
					case 1:
						MidpUtil.renderTextFramed(graphics, fieldTexts[1], fieldValues[1], null, true, confirmed ? 1 : 0);
						break;
					case 2:
						MidpUtil.renderTextFramed(graphics, fieldTexts[2], fieldValues[2], null, true, confirmed ? 1 : 0);
						break;
					case 3:
						MidpUtil.renderTextFramed(graphics, fieldTexts[3], fieldValues[3], null, true, confirmed ? 1 : 0);
						break;
					case 4:
						MidpUtil.renderTextFramed(graphics, fieldTexts[4], fieldValues[4], null, true, confirmed ? 1 : 0);
						break;
					case 5:
						MidpUtil.renderTextFramed(graphics, fieldTexts[5], fieldValues[5], null, true, confirmed ? 1 : 0);
						break;
					case 6:
						MidpUtil.drawSelectableHighlight(graphics, null, panels[2], dayValues, dayLength, dayTexts, true, false);
						break;
					case 7:
						MidpUtil.drawSelectableHighlight(graphics, null, panels[2], monthValues, monthLength, keyLabels, true, false);
						break;
					case 8:
						MidpUtil.drawSelectableHighlight(graphics, null, panels[2], optionDataC, filterMode, colLabels, true, false);
						break;
					case 9:
						MidpUtil.renderTextFramed(graphics, fieldTexts[6], fieldValues[6], null, true, confirmed ? 1 : 0);
						break;
					case 10:
						MidpUtil.renderTextFramed(graphics, fieldTexts[7], fieldValues[7], null, true, confirmed ? 1 : 0);
						break;
				}
				break;
			case 1:
				switch (cursorIndex) {
					case 0:
						if (highlight) MidpUtil.drawSelectableHighlight(graphics, null, panels[1], hourValues, hourLength, hourTexts, true, false);
						else MidpUtil.drawSelectableHighlight(graphics, null, panels[1], hourValues, hourLength, hourTexts, false, false);
						if (focusField != -1) MidpUtil.drawSelectableHighlight(graphics, null, panels[1], minuteValues, minuteLength, minuteTexts, false, false);
						break;
					case 1:
						MidpUtil.drawSelectableHighlight(graphics, null, panels[1], minuteValues, minuteLength, minuteTexts, true, false);
						if (focusField != -1) {
							if (focusField == 0) MidpUtil.drawSelectableHighlight(graphics, null, panels[1], hourValues, hourLength, hourTexts, false, false);
							else MidpUtil.renderTextFramed(graphics, fieldTexts[8], fieldValues[8], null, true, -1);
						}
						break;
					case 2:
						MidpUtil.renderTextFramed(graphics, fieldTexts[8], fieldValues[8], null, true, confirmed ? 1 : 0);
						if (focusField != -1 && focusField == 1) MidpUtil.drawSelectableHighlight(graphics, null, panels[1], minuteValues, minuteLength, minuteTexts, false, false);
						break;
				}
				break;
			case 2:
				// focusField counts rows within this page, so it is offset by 9 here (and by 13 in
				// state 3) to reach the field slot; it must stay in 0..3 to index the arrays.
				if (focusField != -1 && focusField != cursorIndex) MidpUtil.renderTextFramed(graphics, fieldTexts[focusField + 9], fieldValues[focusField + 9], null, true, -1);
				switch (cursorIndex) {
					case 0:
						if (highlight) MidpUtil.renderTextFramed(graphics, fieldTexts[9], fieldValues[9], null, true, confirmed ? 1 : 0);
						else MidpUtil.renderTextFramed(graphics, fieldTexts[9], fieldValues[9], null, true, -1);
						break;
					case 1:
						MidpUtil.renderTextFramed(graphics, fieldTexts[10], fieldValues[10], null, true, confirmed ? 1 : 0);
						break;
					case 2:
						MidpUtil.renderTextFramed(graphics, fieldTexts[11], fieldValues[11], null, true, confirmed ? 1 : 0);
						break;
					case 3:
						MidpUtil.renderTextFramed(graphics, fieldTexts[12], fieldValues[12], null, true, confirmed ? 1 : 0);
						break;
				}
				break;
			case 3:
				if (focusField != -1 && focusField != cursorIndex) MidpUtil.renderTextFramed(graphics, fieldTexts[focusField + 13], fieldValues[focusField + 13], null, true, -1);
				switch (cursorIndex) {
					case 0:
						if (highlight) MidpUtil.renderTextFramed(graphics, fieldTexts[13], fieldValues[13], null, true, confirmed ? 1 : 0);
						else MidpUtil.renderTextFramed(graphics, fieldTexts[13], fieldValues[13], null, true, -1);
						break;
					case 1:
						MidpUtil.renderTextFramed(graphics, fieldTexts[14], fieldValues[14], null, true, confirmed ? 1 : 0);
						break;
					case 2:
						MidpUtil.renderTextFramed(graphics, fieldTexts[15], fieldValues[15], null, true, confirmed ? 1 : 0);
						break;
				}
				break;
			case 4:
				switch (cursorIndex) {
					case 0:
						if (softKeyOn) sprite.sequenceFrame = 1;
						else sprite.sequenceFrame = 0;
						sprite.paintAt(graphics, LayoutData.coordinateValues[21], LayoutData.coordinateValues[22]);
						if (confirmed) MidpUtil.drawRect(graphics, 0xFFEE97, LayoutData.coordinateValues[23], LayoutData.coordinateValues[24], LayoutData.coordinateValues[25], LayoutData.coordinateValues[26], true);
						else MidpUtil.drawRect(graphics, 0x77BFFF, LayoutData.coordinateValues[23], LayoutData.coordinateValues[24], LayoutData.coordinateValues[25], LayoutData.coordinateValues[26], true);
						if (softKeyAlt) sprite.sequenceFrame = 3;
						else sprite.sequenceFrame = 2;
						sprite.paintAt(graphics, LayoutData.coordinateValues[27], LayoutData.coordinateValues[28]);
						if (focusField != -1) MidpUtil.drawSelectableHighlight(graphics, null, panels[0], optionDataF, mode, optionNamesF, false, false);
						break;
					case 1:
						MidpUtil.drawSelectableHighlight(graphics, null, panels[0], optionDataF, mode, optionNamesF, true, false);
						// When the previous focus was not the extra list, the toggle area is
						// repainted in its idle frames so its highlight clears.
						if (focusField == 2) MidpUtil.drawSelectableHighlight(graphics, null, panels[1], extraValues, extraLength, extraTexts, false, false);
						else {
							sprite.sequenceFrame = 0;
							sprite.paintAt(graphics, LayoutData.coordinateValues[21], LayoutData.coordinateValues[22]);
							MidpUtil.drawRect(graphics, 0xDAEDFF, LayoutData.coordinateValues[23], LayoutData.coordinateValues[24], LayoutData.coordinateValues[25], LayoutData.coordinateValues[26], true);
							sprite.sequenceFrame = 2;
							sprite.paintAt(graphics, LayoutData.coordinateValues[27], LayoutData.coordinateValues[28]);
						}
						break;
					case 2:
						MidpUtil.drawSelectableHighlight(graphics, null, panels[1], extraValues, extraLength, extraTexts, true, false);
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
	public void drawAllFields(Graphics graphics, int field) {
		switch (field) {
			case 0:
				MidpUtil.drawSelectableItem(graphics, null, panels[2], dayValues, dayLength, dayTexts, false, false);
				MidpUtil.drawSelectableItem(graphics, null, panels[2], monthValues, monthLength, keyLabels, false, false);
				MidpUtil.drawSelectableItem(graphics, null, panels[2], optionDataC, filterMode, colLabels, false, false);
				for (int i = 0; i <= 7; i++) MidpUtil.renderTextFramed(graphics, fieldTexts[i], fieldValues[i], null, true, -1);
				redrawPending = false;
				break;
			case 1:
				MidpUtil.drawSelectableItem(graphics, null, panels[1], hourValues, hourLength, hourTexts, false, false);
				MidpUtil.drawSelectableItem(graphics, null, panels[1], minuteValues, minuteLength, minuteTexts, false, false);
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
				sprite.sequenceFrame = 0;
				sprite.paintAt(graphics, LayoutData.coordinateValues[21], LayoutData.coordinateValues[22]);
				MidpUtil.drawRect(graphics, 0xDAEDFF, LayoutData.coordinateValues[23], LayoutData.coordinateValues[24], LayoutData.coordinateValues[25], LayoutData.coordinateValues[26], true);
				sprite.sequenceFrame = 2;
				sprite.paintAt(graphics, LayoutData.coordinateValues[27], LayoutData.coordinateValues[28]);
				MidpUtil.drawSelectableItem(graphics, null, panels[0], optionDataF, mode, optionNamesF, false, false);
				MidpUtil.drawSelectableItem(graphics, null, panels[1], extraValues, extraLength, extraTexts, false, false);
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
	public boolean validateDate() {
		int offset = 0;
		if (fieldValues[0][9] == 0) {
			prepareDetails(81, 8, 1);
			cursorIndex = 0;
			// focusField is set only when the page really changes, so the previously focused field
			// can be redrawn on the new page; this pattern repeats at every failure below.
			if (menuPage != 0) focusField = cursorIndex;
			menuPage = 0;
			return dateValid = false;
		}
		if (fieldTexts[0][0] == '\u00B5') {
			prepareDetails(82, 8, 1);
			cursorIndex = 0;
			if (menuPage != 0) focusField = cursorIndex;
			menuPage = 0;
			return dateValid = false;
		}
		if (fieldValues[1][9] != 0 && fieldTexts[1][0] == 181) {
			prepareDetails(83, 8, 1);
			cursorIndex = 1;
			if (menuPage != 0) focusField = cursorIndex;
			menuPage = 0;
			return dateValid = false;
		}
		if (fieldValues[2][9] != 0) {
			offset = MidpUtil.parseNumber(fieldTexts[2],fieldValues[2][9], true);
			if (offset < 10 || offset > 99) {
				prepareDetails(108, 8, 1);
				cursorIndex = 2;
				if (menuPage != 0) focusField = cursorIndex;
				menuPage = 0;
				return dateValid = false;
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
					return dateValid = false;
				}
			} else if (month == 4 || month == 6 || month == 9 || month == 11) {
				if (day < 1 || day > 30) {
					prepareDetails(111, 8, 1);
					cursorIndex = 3;
					if (menuPage != 0) focusField = cursorIndex;
					menuPage = 0;
					return dateValid = false;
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
						return dateValid = false;
					}
				} else if (day < 1 || day > 28) {
					prepareDetails(111, 8, 1);
					cursorIndex = 3;
					if (menuPage != 0) focusField = cursorIndex;
					menuPage = 0;
					return dateValid = false;
				}
			}
			if (month < 1 || month > 12) {
				prepareDetails(111, 8, 1);
				cursorIndex = 4;
				if (menuPage != 0) focusField = cursorIndex;
				menuPage = 0;
				return dateValid = false;
			}
			// Index 9 of each fieldValues row holds the entered length, so this rejects years
			// typed with more than four characters even when the parsed number is in range.
			if (fieldValues[5][9] > 4) {
				prepareDetails(111, 8, 1);
				cursorIndex = 5;
				if (menuPage != 0) focusField = cursorIndex;
				menuPage = 0;
				return dateValid = false;
			}
			if (year < 1900 || year > 2050) {
				prepareDetails(111, 8, 1);
				cursorIndex = 5;
				if (menuPage != 0) focusField = cursorIndex;
				menuPage = 0;
				return dateValid = false;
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
					return dateValid = false;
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
			dateValid = false;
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
				return dateValid = false;
			}
		}
		if (fieldValues[7][9] != 0) {
			int value = MidpUtil.parseNumber(fieldTexts[7],fieldValues[7][9],true);
			if (value < 40 || value > 300) {
				prepareDetails(109, 8, 1);
				cursorIndex = 10;
				if (menuPage != 0) focusField = cursorIndex;
				menuPage = 0;
				return dateValid = false;
			}
		}
		// Field 10 is accepted only when empty or exactly nine characters long; unlike the checks
		// above it moves to menu page 2 instead of page 0.
		if (fieldValues[10][9] != 0 && fieldValues[10][9] != 9) {
			prepareDetails(112, 8, 1);
			cursorIndex = 1;
			if (menuPage != 2) focusField = cursorIndex;
			menuPage = 2;
			return dateValid = false;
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
			return dateValid = false;
		}
		return true;
	}

}
