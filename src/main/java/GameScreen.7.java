import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable, BluetoothListener {

	public static boolean redrawPending = false;
	public Thread gameThread;
	public static AnimatedSprite font;
	public Image frameImage = null;
	public char[][] labels;
	public Image frame = null;
	public Image buttonImage = null;
	public Image[] icons = null;
	public AnimatedSprite listView = new AnimatedSprite();
	public Image[] buttonImages = new Image[6];
	public Image[] arrowImages = new Image[2];
	public Image[] barImages = new Image[3];
	public AnimatedSprite panels[] = new AnimatedSprite[3];
	public static final int[] indexMap = {24, 91, 39, 52, 93, 87};
	public char[][] labels2 = new char[4][];
	public boolean active = false;
	public int[] clockData = null;
	public int[] tabIndexes = {90, 73};
	public int[] positions = {10, 36};
	public char[][] hintTextA;
	public char[][] hintTextB;
	public int tabIndex = 0;
	public int stage = 0;
	public int cursorRow = 0;
	public int cursorCol = 0;
	public int tailCol = 0;
	public int rightCursor = 0;
	public int leftCursor = 0;
	public int stageReason = 29;
	public boolean stageChanged = false;
	public int[] bonusRowsA;
	public int[] bonusRowsB;
	public int[] bonusRowsC;
	public int[] rightCounts;
	public int[] leftCounts;
	public int[][] fieldValues = new int[25][];
	public char[][] fieldTexts = new char[25][];
	public int[] countdownData;
	public int[] menuColors = null;
	public char[][] menuLabels;
	public char[][] altMenuLabels;
	public int[] dayValues;
	public char[][] dayTexts;
	public char[][] keyLabels;
	public char[][] colLabels;
	public int[] activeItems;
	public int menuPage = 0;
	public boolean confirmed = false;
	public int cursorIndex = 0;
	public int profileIndex = 0;
	public boolean drawn = false;
	public boolean busy = false;
	public Compatibility pendingItem = new Compatibility(true);
	public boolean fromStart = false;
	public int exitCode;
	public boolean rebuildRequested = false;
	public boolean needsRedraw = true;
	public Image backBuffer;
	public Graphics backGraphics;
	public int focusField = 0;
	public boolean dateValid = false;
	public boolean inAlternateList = false;
	public boolean debugOn = false;
	public boolean cancelled = false;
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
	public void drawStageIcons(Graphics g, int k) {
		if (tabIndex == 0) {
			if (k == 1) {
				switch (stage) {
					case 1:
					case 2: {
						MidpUtil.drawField(g, fieldTexts[stage - 1 + 16], fieldValues[stage - 1 + 16], null, true, -1);
						MidpUtil.drawField(g, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 0);
						break;
					}
					case 3: {
						MidpUtil.drawField(g, fieldTexts[stage - 1 + 16], fieldValues[stage - 1 + 16], null, true, -1);
						break;
					}
					case 6: {
						MidpUtil.drawList(g, null, panels[2], bonusRowsC, tailCol, colLabels, false, false);
						MidpUtil.drawField(g, fieldTexts[stage + 13], fieldValues[stage + 13], null, true, 0);
						break;
					}
					case 7:
					case 8:
					case 9: {
						MidpUtil.drawField(g, fieldTexts[stage - 1 + 13], fieldValues[stage - 1 + 13], null, true, -1);
						MidpUtil.drawField(g, fieldTexts[stage + 13], fieldValues[stage + 13], null, true, 0);
						break;
					}
				}
			} else {
				switch (stage) {
					case 0:
					case 1: {
						MidpUtil.drawField(g, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 0);
						MidpUtil.drawField(g, fieldTexts[stage + 1 + 16], fieldValues[stage + 1 + 16], null, true, -1);
						break;
					}
					case 2: {
						MidpUtil.drawList(g, null, panels[2], bonusRowsA, cursorRow, dayTexts, false, false);
						MidpUtil.drawField(g, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 0);
						break;
					}
					case 5: {
						MidpUtil.drawField(g, fieldTexts[stage + 1 + 13], fieldValues[stage + 1 + 13], null, true, -1);
						break;
					}
					case 6:
					case 7:
					case 8: {
						MidpUtil.drawField(g, fieldTexts[stage + 13], fieldValues[stage + 13], null, true, 0);
						MidpUtil.drawField(g, fieldTexts[stage + 1 + 13], fieldValues[stage + 1 + 13], null, true, -1);
						break;
					}
				}
			}
		}
	}

	public void drawPanels(Graphics g, int k) {
		// Any list still animating forces a full clear of panel 0 first. Stages 3, 4 and 5 draw
		// their focused list last with the highlight flag so it paints over the others.
		if (k == 0) {
			if (!MidpUtil.isListReady(null, bonusRowsC, colLabels) || !MidpUtil.isListReady(null, bonusRowsB, keyLabels) || !MidpUtil.isListReady(null, bonusRowsA, dayTexts)) {
				clearPanel(g, 0);
			}
			switch (stage) {
				case 3: {
					MidpUtil.drawList(g, null, panels[2], bonusRowsC, tailCol, colLabels, false, false);
					MidpUtil.drawList(g, null, panels[2], bonusRowsB, cursorCol, keyLabels, false, false);
					MidpUtil.drawList(g, null, panels[2], bonusRowsA, cursorRow, dayTexts, true, false);
					break;
				}
				case 4: {
					MidpUtil.drawList(g, null, panels[2], bonusRowsA, cursorRow, dayTexts, false, false);
					MidpUtil.drawList(g, null, panels[2], bonusRowsC, tailCol, colLabels, false, false);
					MidpUtil.drawList(g, null, panels[2], bonusRowsB, cursorCol, keyLabels, true, false);
					break;
				}
				case 5: {
					MidpUtil.drawList(g, null, panels[2], bonusRowsA, cursorRow, dayTexts, false, false);
					MidpUtil.drawList(g, null, panels[2], bonusRowsB, cursorCol, keyLabels, false, false);
					MidpUtil.drawList(g, null, panels[2], bonusRowsC, tailCol, colLabels, true, false);
					break;
				}
				default: {
					MidpUtil.drawList(g, null, panels[2], bonusRowsA, cursorRow, dayTexts, false, false);
					MidpUtil.drawList(g, null, panels[2], bonusRowsB, cursorCol, keyLabels, false, false);
					MidpUtil.drawList(g, null, panels[2], bonusRowsC, tailCol, colLabels, false, false);
					break;
				}
			}
			// A list that has not finished leaves redrawPending false; it is set false, never
			// true, here.
			if (!MidpUtil.isListReady(null, bonusRowsA, dayTexts)) {
				redrawPending = false;
			}
			if (!MidpUtil.isListReady(null, bonusRowsB, keyLabels)) {
				redrawPending = false;
			}
			if (!MidpUtil.isListReady(null, bonusRowsC, colLabels)) {
				redrawPending = false;
			}
		}
		if (k == 1) {
			if (!MidpUtil.isListReady(null, rightCounts, hintTextB)
					|| !MidpUtil.isListReady(null, leftCounts, hintTextA)) {
				clearPanel(g, 1);
				MidpUtil.drawField(g, fieldTexts[23], fieldValues[23], null, true, -1);
			}
			switch (stage) {
				case 0: {
					MidpUtil.drawList(g, null, panels[1], leftCounts, leftCursor, hintTextA, false, false);
					MidpUtil.drawList(g, null, panels[1], rightCounts, rightCursor, hintTextB, true, false);
					break;
				}
				case 1: {
					MidpUtil.drawList(g, null, panels[1], rightCounts, rightCursor, hintTextB, false, false);
					MidpUtil.drawList(g, null, panels[1], leftCounts, leftCursor, hintTextA, true, false);
					break;
				}
				default: {
					MidpUtil.drawList(g, null, panels[1], rightCounts, rightCursor, hintTextB, false, false);
					MidpUtil.drawList(g, null, panels[1], leftCounts, leftCursor, hintTextA, false, false);
					break;
				}
			}
			if (!MidpUtil.isListReady(null, rightCounts, hintTextB)) {
				redrawPending = false;
			}
			if (!MidpUtil.isListReady(null, leftCounts, hintTextA)) {
				redrawPending = false;
			}
		}
	}

	public void drawTextRow(Graphics g, char[][] text, int i) {
		MidpUtil.drawScrollText(g, listView, countdownData, i, text, false);
		if (!MidpUtil.isScrollDone(listView, countdownData, text)) {
			redrawPending = false;
		}
	}

	public void drawTabs(Graphics g) {
		for (int i = 0; i < 2; ++i) {
			if (tabIndex != i) {
				MidpUtil.drawTab(g, arrowImages[0], positions[i], 44, menuColors, font, labels[tabIndexes[i]], 1, 1, 32);
			}
		}
		// The selected tab is drawn after the others, one pixel lower (45 vs 44), so it overlaps
		// its neighbours.
		MidpUtil.drawTab(g, arrowImages[0], positions[tabIndex], 45, menuColors, font, labels[tabIndexes[tabIndex]], 1, 0, 32);
	}

	public void drawLabels(Graphics g, int k) {
		if (k == 0) {
			MidpUtil.drawChars(g, 10, 62, labels[84], labels[84].length, 20);
			MidpUtil.drawChars(g, 10, 62 + 16, labels[25], labels[25].length, 20);
			MidpUtil.drawChars(g, 10, 62 + 32, labels[61], labels[61].length, 20);
			MidpUtil.drawChars(g, 10, 62 + 48, labels[57], labels[57].length, 20);
			MidpUtil.drawChars(g, 10, 62 + 64, labels[66], labels[66].length, 20);
			MidpUtil.drawChars(g, 10, 62 + 80, labels[105], labels[105].length, 20);
			MidpUtil.drawChars(g, 10, 62 + 96, labels[67], labels[67].length, 20);
			// The last two labels sit in a second column 104 pixels to the right, aligned with the
			// fifth and sixth rows (78 + 64 = 62 + 80).
			MidpUtil.drawChars(g, 10 + 104, 78 + 64, labels[74], labels[74].length, 20);
			MidpUtil.drawChars(g, 10 + 104, 78 + 80, labels[42], labels[42].length, 20);
		} else {
			MidpUtil.drawChars(g, 10, 62, labels[48], labels[48].length, 20);
			MidpUtil.drawChars(g, 10, 62 + 16, labels[95], labels[95].length, 20);
			MidpUtil.drawChars(g, 10, 62 + 32, labels[71], labels[71].length, 20);
			// Both labels are centred on the button at the right edge (176 - 3 - half its width);
			// the second sits 10 pixels below the first.
			MidpUtil.drawChars(g, 176 - 3 - (buttonImages[2].getWidth() >> 1), clockData[13] + 140 - clockData[4] - 12, labels[10], labels[10].length, 40);
			MidpUtil.drawChars(g, 176 - 3 - (buttonImages[2].getWidth() >> 1), clockData[13] + 140 - clockData[4] - 2, labels[11], labels[11].length, 40);
		}
	}

	public void clearTabArea(Graphics g) {
		g.setClip(positions[0], 44 - arrowImages[0].getHeight(), 86, arrowImages[0].getHeight() + 1);
		g.setColor(0xFFFFFF);
		g.fillRect(positions[0], 44 - arrowImages[0].getHeight(), 86, arrowImages[0].getHeight() + 1);
	}

	public void clearMenuArea(Graphics g) {
		// Operator precedence: the shift applies to the whole sum, so x is (clockData[12] + 1 +
		// clockData[5]) / 2, not clockData[12] + 1 + clockData[5] / 2.
		g.setClip(clockData[12] + 1 + clockData[5] >> 1, clockData[13] + clockData[1], clockData[0] - clockData[5], 140 - clockData[1] - clockData[4]);
		g.setColor(0xFFFFFF);
		g.fillRect(clockData[12] + 1 + clockData[5] >> 1, clockData[13] + clockData[1], clockData[0] - clockData[5], 140 - clockData[1] - clockData[4]);
	}

	public void clearPanel(Graphics g, int id) {
		if (id == 0) {
			// Panel 0 is eight list rows tall plus 4 pixels, starting at y = 103. Clearing also
			// erases the markers and fields 19 to 22, so they are redrawn right after.
			g.setClip(bonusRowsA[0], 103, bonusRowsA[12] + 1, panels[2].frameHeight * 8 + 4);
			g.setColor(0xFFFFFF);
			g.fillRect(bonusRowsA[0], 103, bonusRowsA[12] + 1, panels[2].frameHeight * 8 + 4);
			drawMarkers(g);
			for (int i = 19; i <= 22; ++i) {
				MidpUtil.drawField(g, fieldTexts[i], fieldValues[i], null, true, -1);
			}
			MidpUtil.drawImage(g, buttonImages[0], clockData[12], clockData[13] + 140 - clockData[4], 0, true);
		} else {
			// Panel 1 is six rows tall minus 4 pixels, using panels[2] row height even though
			// panel 1's lists draw with panels[1].
			g.setClip(rightCounts[0], rightCounts[1], rightCounts[12] + 1, panels[2].frameHeight * 6 - 4);
			g.setColor(0xFFFFFF);
			g.fillRect(rightCounts[0], rightCounts[1], rightCounts[12] + 1, panels[2].frameHeight * 6 - 4);
		}
	}

	public void drawFooter(Graphics g) {
		// The cleared strip is the menu text block directly above the bottom bar, with 220 as the
		// screen bottom, so its height grows with menuLabels.length.
		g.setClip(0, 220 - barImages[1].getHeight() - listView.frameHeight * menuLabels.length, listView.frameWidth, listView.frameHeight * menuLabels.length);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 220 - barImages[1].getHeight() - listView.frameHeight * menuLabels.length, listView.frameWidth, listView.frameHeight * menuLabels.length);
		paintButtons(g, false, 0, -1, 3, 5);
		MidpUtil.drawClock(g, buttonImages[4], buttonImages[0], buttonImages[2], clockData);
		drawTabs(g);
		// Row 96 of the first-tab labels overlaps the footer area, so it is repainted after
		// clearing.
		if (tabIndex == 0) {
			MidpUtil.drawChars(g, 10, 62 + 96, labels[67], labels[67].length, 20);
		}
	}

	// Checks the entered fields; on the first problem found, records the reason and the stage to go back to.
	public boolean chooseStage() {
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
	 * are loaded, and dateValid is cleared after it so the profile load cannot leave it set.
	 */
	public void enterState(Compatibility item, boolean fromStart, int code) {
		if (debugOn) {
			prepareDetails(53, 0x00000003, 0x00000003);
		}
		activeItems = dayValues;
		menuPage = 0;
		confirmed = false;
		cursorIndex = 0;
		focusField = 0;
		profileIndex = 0;
		drawn = false;
		busy = false;
		pendingItem = item;
		this.fromStart = fromStart;
		rebuildRequested = false;
		exitCode = code;
		needsRedraw = true;
		cancelled = false;
		MidpUtil.loadEntries(layout, dayEntries, dayEntryGroups);
		MidpUtil.loadEntries(layout, itemsC, itemsD);
		loadProfile(pendingItem);
		dateValid = false;
	}

	public void renderFrame2(Graphics g) {
		// The menu is painted into the off-screen buffer first and copied in one call, which
		// avoids visible partial frames.
		backGraphics = backBuffer.getGraphics();
		drawMenu(backGraphics);
		MidpUtil.drawImage(g, backBuffer, 0, 0, 0, false);
		// While the menu text is still scrolling the frame keeps requesting redraws. It stops only
		// once scrolling is done and drawn is false.
		if (!inAlternateList) {
			if (!MidpUtil.isScrollDone(listView, countdownData, menuLabels)) {
				needsRedraw = true;
			} else if (!drawn) {
				needsRedraw = false;
			}
		} else if (!MidpUtil.isScrollDone(listView, countdownData, altMenuLabels)) {
			needsRedraw = true;
		} else if (!drawn) {
			needsRedraw = false;
		}
		if (needsRedraw) {
			if (!inAlternateList) {
				MidpUtil.drawScrollText(g, listView, countdownData, profileIndex, menuLabels, false);
			} else {
				MidpUtil.drawScrollText(g, listView, countdownData, profileIndex, altMenuLabels, false);
			}
			// When not entered from the start, button 5 appears only on menu page 4. When entered
			// from the start, buttons are shown only until confirmed.
			if (!fromStart) {
				if (menuPage != 4) {
					paintButtons(g, false, 0, exitCode, 3, -1);
				} else {
					paintButtons(g, false, 0, exitCode, 3, 5);
				}
			} else if (!confirmed) {
				paintButtons(g, false, 0, exitCode, 3, 5);
			}
		}
		drawPreview(g);
	}
}
