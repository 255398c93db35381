import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Screen for editing profile fields across five menu pages (0 to 4); key input arrives as bit
 * masks in heldKeys and pressedKeys, which drawMenu consumes and clears once per frame.
 */
public class GameScreen extends GameCanvas implements Runnable, BluetoothListener {

	/**
	 * Static and shared by every instance: false asks for the field states to be drawn again on
	 * the next frame, and drawMenu sets it back to true once they are drawn.
	 */
	public static boolean redrawPending = false;

	/**
	 * Key bits seen since the last frame; drawMenu may overwrite this with 65536 (0x10000) to turn
	 * a press into a select action on the same frame, then clears it at the end.
	 */
	public static int heldKeys = 0;

	/**
	 * Companion bit mask to heldKeys; bits 0x20000, 0x2000 and 0x4000 are tested here to end a
	 * soft key or button highlight.
	 */
	public static int pressedKeys = 0;

	private static long lastTime = 0L;

	public static final char[] punctuationChars = { '.', ',', ':', ';', '/', '\\', '(', ')', '[', ']',
			'<', '>', '-', '+', '=', '*', '_', '%', '?', '#', '$', '?', '?', '!', '?', '@', '~' };

	public AnimatedSprite focusedItem = null;

	public Image frameImage = null;

	public Image buttonImage = null;

	/**
	 * Eleven renderers, indexed by lineSpacing, which wraps through 0..10 on page 4.
	 */
	public AnimatedSprite[] listRenderers = new AnimatedSprite[11];

	public AnimatedSprite[] buttons2 = new AnimatedSprite[6];

	public Image[] buttonImages = new Image[6];

	public AnimatedSprite[] panels = new AnimatedSprite[3];

	public Compatibility cursor;

	public static final int[] indexMap = { 24, 91, 39, 52, 93, 87 };

	public Image[] iconImages;

	/**
	 * Indexed by field number: page 0 uses 0..7, page 1 uses 8, page 2 uses 9..12 and page 3 uses
	 * 13..15. Slot [9] of each row is read as the entry count that decides when editing moves on.
	 */
	public int[][] fieldValues = new int[25][];

	public int[] countdownData;

	public int[] fieldLimits = null;

	public char[][] menuLabels;

	public char[][] altMenuLabels;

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

	public int[] activeItems;

	public int menuPage = 0;

	public boolean confirmed = false;

	public int cursorIndex = 0;

	/**
	 * Used as an index into listRenderers, not as a pixel gap; it must stay in 0..10.
	 */
	public int lineSpacing = 10;

	public int profileIndex = 0;

	public boolean drawn = false;

	public boolean busy = false;

	public int dayLength = 0;

	public int monthLength = 0;

	public int filterMode = 0;

	public int hourLength = 0;

	public int minuteLength = 0;

	public int mode = 0;

	public int extraLength = 0;

	public Compatibility pendingItem = new Compatibility(true);

	public boolean fromStart = false;

	public int exitCode;

	public boolean rebuildRequested = false;

	public boolean softKeyOn = false;

	public boolean softKeyAlt = false;

	public int focusField = 0;

	public boolean showPreview = false;

	public boolean refreshMenu = true;

	public boolean refreshImages = true;

	public boolean needsUpdate = true;

	public boolean refreshTitle = true;

	public boolean dateValid = false;

	public boolean inAlternateList = false;

	public boolean debugOn = false;

	public boolean cancelled = false;

	public int[] layout;

	public Vector dayEntries;

	public Vector dayEntryGroups;

	public Vector itemsC;

	public Vector itemsD;

	public static boolean confirmed2 = false;

	// Draws the menu page and handles the key bits collected since the last frame.
	public void drawMenu(Graphics graphics) {

		// A cleared dateValid forces a full repaint: background, every field, and all partial
		// refresh flags, so the later blocks redraw in the same frame.
		if (!this.dateValid) {
			MidpUtil.fillRectAtOrigin(graphics, 16777215, 176, 220, true);
			this.dateValid = true;
			redrawPending = false;
			drawAllFields(graphics, this.menuPage);
			this.needsUpdate = true;
			this.refreshMenu = true;
			this.refreshImages = true;
			this.refreshTitle = true;
		}

		if (this.refreshImages) {
			MidpUtil.drawSlider(graphics, this.buttonImages[4], this.buttonImages[0], this.buttonImages[2], this.fieldLimits);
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
			drawFieldStates(graphics, this.menuPage, this.fromStart);
		}

		if (this.refreshTitle) {
			drawStatePanel(graphics, this.menuPage, this.drawn);
			this.refreshTitle = false;
		}

		if (this.needsUpdate) {
			if (!this.fromStart) {
				if (this.menuPage != 4) {
					paintButtons(graphics, true, 0, this.exitCode, 3, -1);
				} else {
					paintButtons(graphics, true, 0, this.exitCode, 3, 5);
				}
			} else if (this.confirmed) {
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
		if (this.rebuildRequested || this.debugOn) {
			setState(9);
			this.rebuildRequested = false;
			this.debugOn = false;
		}

		if (this.menuPage == 4) {
			this.listRenderers[this.lineSpacing].paintAt(graphics, LayoutData.headerValues[0], LayoutData.headerValues[1]);
			this.listRenderers[this.lineSpacing].advanceFrame();
		}

		// Bit 0x20000 shows button 5 pressed while held and releases it on the pressed bit; the
		// release also turns into a select action for this frame.
		if ((heldKeys & 0x20000) != 0 && (!this.confirmed || this.menuPage == 4)) {
			this.buttons2[5].sequenceFrame = 1;
			this.needsUpdate = true;
		}

		if ((pressedKeys & 0x20000) != 0 && (!this.confirmed || this.menuPage == 4)) {
			this.buttons2[5].sequenceFrame = 0;
			this.needsUpdate = true;
			heldKeys = 65536;
			pressedKeys = 0;
		}

		if ((heldKeys & 0x40000) != 0 && !this.busy && !this.drawn) {
			this.buttons2[3].sequenceFrame = 1;
		}

		// The 0x40000 bit, or a select while the profile list is open, toggles that list; closing
		// it carries out the entry chosen by profileIndex.
		if ((pressedKeys & 0x40000) != 0 || ((pressedKeys & 0x10000) != 0 && this.drawn)) {
			if (!this.drawn) {
				this.drawn = true;

				if (this.confirmed) {
					this.confirmed = false;
				}

				// The list always opens on its first entry.
				this.profileIndex = 0;
				MidpUtil.toggleFlag(this.countdownData);
				this.buttons2[5].sequenceFrame = 0;
				// Opening the list closes any open choice field, so only one overlay is active.
				if (this.busy) {
					MidpUtil.toggleState(this.activeItems);
					this.busy = false;
					this.buttons2[3].sequenceFrame = 1;
				} else if (!this.showPreview) {
					redrawPending = false;
				}
			} else {
				this.drawn = false;
				this.buttons2[3].sequenceFrame = 0;
				MidpUtil.toggleFlag(this.countdownData);
				switch (this.profileIndex) {
					case 0:
						// Entry 0 stores the profile only if validateDate() passes; otherwise the
						// edit state is reset and a rebuild is requested.
						if (validateDate()) {
							this.pendingItem = storeProfile(this.pendingItem);

							// Every exitCode other than 3 upserts, commits and returns to state 0;
							// exitCode 3 saves the screen's own profile instead.
							if (this.exitCode != 3) {
								upsertProfile(this.pendingItem, true);
								commitChanges();
								MidpUtil.resetFlags(this.countdownData);
								MidpUtil.resetState(this.activeItems);
								redrawPending = false;
								pressedKeys = 0;
								setState(0);
								return;
							}

							this.inAlternateList = false;
							this.debugOn = false;
							saveOwnProfile(this.pendingItem);
							// Without confirmed2, state 10 is entered at once; with it, the screen
							// rebuilds in place and the flag is consumed.
							if (!confirmed2) {
								MidpUtil.resetFlags(this.countdownData);
								MidpUtil.resetState(this.activeItems);
								redrawPending = false;
								pressedKeys = 0;
								setState(10);
								return;
							}

							MidpUtil.resetFlags(this.countdownData);
							MidpUtil.resetState(this.activeItems);
							this.rebuildRequested = true;

							confirmed2 = false;
						} else {
							MidpUtil.resetFlags(this.countdownData);
							MidpUtil.resetState(this.activeItems);
							this.rebuildRequested = true;
						}

						redrawPending = false;
						break;
					case 1:
						// Entry 1 only acts outside the alternate list: exitCode 0 commits and
						// leaves to state 0, and any other code leaves to state 10.
						if (!this.inAlternateList) {
							if (this.exitCode == 0) {
								commitChanges();
								MidpUtil.resetFlags(this.countdownData);
								MidpUtil.resetState(this.activeItems);
								redrawPending = false;
								pressedKeys = 0;
								setState(0);

								return;
							}

							if (!this.inAlternateList) {
								MidpUtil.resetFlags(this.countdownData);
								MidpUtil.resetState(this.activeItems);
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
		// page 4 while editing the first field, it cycles lineSpacing upward, wrapping 10 back to
		// 0.
		if ((heldKeys & 0x2000) != 0) {
			if (!this.confirmed && !this.drawn) {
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
				this.dateValid = false;
				this.busy = false;
				MidpUtil.resetState(this.activeItems);
			} else if (this.confirmed &&
					this.menuPage == 4 &&
					this.cursorIndex == 0) {
				this.softKeyOn = true;
				this.lineSpacing++;
				if (this.lineSpacing > 10) {
					this.lineSpacing = 0;
				}
				redrawPending = false;
			}
		}

		if ((pressedKeys & 0x2000) != 0 && this.confirmed &&
				this.menuPage == 4 &&
				this.cursorIndex == 0) {
			this.softKeyOn = false;
			redrawPending = false;
		}

		// Bit 0x4000 steps forward a page. The last page is 4 for exitCode 0 and 3 for exitCode 3,
		// and other codes have no limit. On page 4 it cycles lineSpacing downward, wrapping 0 to
		// 10.
		if ((heldKeys & 0x4000) != 0) {
			if (!this.confirmed && !this.drawn) {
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
				this.dateValid = false;
				this.busy = false;
				MidpUtil.resetState(this.activeItems);
			} else if (this.confirmed &&
					this.menuPage == 4 &&
					this.cursorIndex == 0) {
				this.softKeyAlt = true;
				this.lineSpacing--;
				if (this.lineSpacing < 0) {
					this.lineSpacing = 10;
				}
				redrawPending = false;
			}
		}

		if ((pressedKeys & 0x4000) != 0 && this.confirmed &&
				this.menuPage == 4 &&
				this.cursorIndex == 0) {
			this.softKeyAlt = false;
			redrawPending = false;
		}

		// Bit 0x1000 moves the cursor up when no choice field is open; if one is open, it steps
		// that field's option back. In the profile list it moves to the next entry instead,
		// wrapping at the list length.
		if ((heldKeys & 0x1000) != 0) {
			if (!this.drawn) {
				if (!this.busy) {
					if (this.fromStart || this.menuPage == 4) {
						this.busy = false;
						MidpUtil.resetState(this.activeItems);
						this.focusField = this.cursorIndex;
						this.cursorIndex--;
						this.confirmed = false;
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
						this.dayLength--;
					} else if (this.cursorIndex == 7) {
						this.monthLength--;
					} else if (this.cursorIndex == 8) {
						this.filterMode--;
					}

					// All three values are clamped, not just the one that changed, so each stays a
					// valid index into its label table.
					this.dayLength = clampIndex(this.dayLength, this.dayTexts);
					this.monthLength = clampIndex(this.monthLength, this.keyLabels);
					this.filterMode = clampIndex(this.filterMode, this.colLabels);
				} else if (this.menuPage == 1) {
					if (this.cursorIndex == 0) {
						this.hourLength--;
					} else if (this.cursorIndex == 1) {
						this.minuteLength--;
					}

					this.minuteLength = clampIndex(this.minuteLength, this.minuteTexts);
					this.hourLength = clampIndex(this.hourLength, this.hourTexts);
				} else if (this.menuPage == 4) {
					if (this.cursorIndex == 1) {
						this.mode--;
					} else if (this.cursorIndex == 2) {
						this.extraLength--;
					}

					this.mode = clampIndex(this.mode, this.optionNamesF);
					this.extraLength = clampIndex(this.extraLength, this.extraTexts);
				}
			} else {
				this.profileIndex++;
				if (!this.inAlternateList) {
					if (this.profileIndex >= this.menuLabels.length) {
						this.profileIndex = 0;
					}
				} else if (this.profileIndex >= this.altMenuLabels.length) {
					this.profileIndex = 0;
				}
			}
		}

		// Bit 0x8000 mirrors 0x1000: the cursor moves down, up to the page's last field, options
		// step forward, and the profile list steps backward, wrapping from 0 to the last entry.
		if ((heldKeys & 0x8000) != 0) {
			if (!this.drawn) {
				if (!this.busy) {
					if (this.fromStart || this.menuPage == 4) {
						this.busy = false;
						MidpUtil.resetState(this.activeItems);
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

						this.confirmed = false;
						this.needsUpdate = true;
						redrawPending = false;
					}
				} else if (this.menuPage == 0) {
					if (this.cursorIndex == 6) {
						this.dayLength++;
					} else if (this.cursorIndex == 7) {
						this.monthLength++;
					} else if (this.cursorIndex == 8) {
						this.filterMode++;
					}

					this.dayLength = clampIndex(this.dayLength, this.dayTexts);
					this.monthLength = clampIndex(this.monthLength, this.keyLabels);
					this.filterMode = clampIndex(this.filterMode, this.colLabels);
				} else if (this.menuPage == 1) {
					if (this.cursorIndex == 0) {
						this.hourLength++;
					} else if (this.cursorIndex == 1) {
						this.minuteLength++;
					}

					this.minuteLength = clampIndex(this.minuteLength, this.minuteTexts);
					this.hourLength = clampIndex(this.hourLength, this.hourTexts);
				} else if (this.menuPage == 4) {
					if (this.cursorIndex == 1) {
						this.mode++;
					} else if (this.cursorIndex == 2) {
						this.extraLength++;
					}

					this.mode = clampIndex(this.mode, this.optionNamesF);
					this.extraLength = clampIndex(this.extraLength, this.extraTexts);
				}
			} else {
				this.profileIndex--;
				if (!this.inAlternateList) {
					if (this.profileIndex < 0) {
						this.profileIndex = this.menuLabels.length - 1;
					}
				} else if (this.profileIndex < 0) {
					this.profileIndex = this.altMenuLabels.length - 1;
				}
			}
		}

		// Any other pressed key that maps to an index, while no field is being edited, is treated
		// as a select.
		if (pressedKeys != 0 && MidpUtil.bitToIndex(pressedKeys) != -1 && !this.confirmed) {
			heldKeys = 65536;
		}

		// Select on a choice field opens or closes its option list; on a text field it starts or
		// stops editing, and editing only opens when fromStart is set.
		if ((heldKeys & 0x10000) != 0 && !this.drawn) {
			if (this.menuPage == 0) {
				if (this.cursorIndex == 6) {
					if (this.fromStart) {
						this.busy = !this.busy;
						MidpUtil.toggleState(this.dayValues);
						redrawPending = false;
					}
				} else if (this.cursorIndex == 7) {
					if (this.fromStart) {
						this.busy = !this.busy;
						MidpUtil.toggleState(this.monthValues);
						redrawPending = false;
					}
				} else if (this.cursorIndex == 8) {
					if (this.fromStart) {
						this.busy = !this.busy;
						MidpUtil.toggleState(this.optionDataC);
						redrawPending = false;
					}
				} else {
					if (this.fromStart) {
						this.confirmed = !this.confirmed;
					} else {
						this.confirmed = false;
					}
					if (this.confirmed) {
						// Cursor 9 edits buffer 6 and cursor 10 edits buffer 7, since cursor and
						// field numbers part ways from 9 on.
						if (this.cursorIndex != 9 || this.cursorIndex == 10) {
							if (this.cursorIndex == 10) {
								setupBuffer(this.fieldValues[7], 7);
							} else {
								setupBuffer(this.fieldValues[this.cursorIndex], this.cursorIndex);
							}
						} else {
							setupBuffer(this.fieldValues[6], 6);
						}
					}
					redrawPending = false;
					this.needsUpdate = true;
					this.cancelled = false;
				}
			} else if (this.menuPage == 1) {
				if (this.cursorIndex == 0) {
					if (this.fromStart) {
						this.busy = !this.busy;
						MidpUtil.toggleState(this.hourValues);
						redrawPending = false;
					}
				} else if (this.cursorIndex == 1) {
					if (this.fromStart) {
						this.busy = !this.busy;
						MidpUtil.toggleState(this.minuteValues);
						redrawPending = false;
					}
				} else {
					if (this.fromStart) {
						this.confirmed = !this.confirmed;
					} else {
						this.confirmed = false;
					}
					if (this.confirmed &&
							this.cursorIndex == 2) {
						setupBuffer(this.fieldValues[8], 8);
					}
					redrawPending = false;
					this.needsUpdate = true;
					this.cancelled = false;
				}
			} else if (this.menuPage == 2) {
				if (this.fromStart) {
					this.confirmed = !this.confirmed;
				} else {
					this.confirmed = false;
				}
				if (this.confirmed) {
					for (int l = 0; l < 4; l++) {
						if (this.cursorIndex == l) {
							setupBuffer(this.fieldValues[l + 9], l + 9);
						}
					}

				}
				redrawPending = false;
				this.needsUpdate = true;
				this.cancelled = false;
			} else if (this.menuPage == 3) {
				if (this.fromStart) {
					this.confirmed = !this.confirmed;
				} else {
					this.confirmed = false;
				}
				if (this.confirmed) {
					for (int i1 = 0; i1 < 3; i1++) {
						if (this.cursorIndex == i1) {
							setupBuffer(this.fieldValues[i1 + 13], i1 + 13);
						}
					}

				}
				redrawPending = false;
				this.needsUpdate = true;
				this.cancelled = false;
			} else if (this.menuPage == 4) {
				if (this.cursorIndex == 0) {
					this.confirmed = !this.confirmed;
					redrawPending = false;
				} else if (this.cursorIndex == 1) {
					this.busy = !this.busy;
					MidpUtil.toggleState(this.optionDataF);
					redrawPending = false;
				} else if (this.cursorIndex == 2) {
					this.busy = !this.busy;
					MidpUtil.toggleState(this.extraValues);
					redrawPending = false;
				}
			}
		}
		// While a field is being edited, its entry count decides whether input is still shown or moves on
		if (this.confirmed) {
			if (this.menuPage == 0) {
				if (this.cursorIndex == 2 || this.cursorIndex == 3 || this.cursorIndex == 4) {
					if (this.fieldValues[this.cursorIndex][9] < 2) {
						paintProfile(graphics, false, this.cursorIndex);
						// cancelled notes that the field was still short of its limit, so reaching
						// the limit later moves the cursor to the next field only once.
						this.cancelled = true;
					} else if (this.cancelled) {
						setupBuffer(this.fieldValues[this.cursorIndex], this.cursorIndex);
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						// The second setupBuffer prepares the next field for editing, so entry
						// carries straight on.
						setupBuffer(this.fieldValues[this.cursorIndex], this.cursorIndex);
						redrawPending = false;
						this.cancelled = false;
					} else {
						paintProfile(graphics, true, this.cursorIndex);
					}
				} else if (this.cursorIndex == 5) {
					if (this.fieldValues[this.cursorIndex][9] < 4) {
						paintProfile(graphics, false, this.cursorIndex);
						this.cancelled = true;
					} else if (this.cancelled) {
						setupBuffer(this.fieldValues[this.cursorIndex], this.cursorIndex);
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						redrawPending = false;
						this.needsUpdate = true;
						// Field 5 is the last text field before the choice fields, so reaching its
						// limit ends editing instead of chaining into field 6.
						this.confirmed = false;
						this.cancelled = false;
					} else {
						paintProfile(graphics, true, this.cursorIndex);
					}
				} else if (this.cursorIndex == 10) {
					if (this.fieldValues[7][9] < 3) {
						paintProfile(graphics, false, 7);
					} else {
						paintProfile(graphics, true, 7);
					}
				} else if (this.cursorIndex == 9) {
					if (this.fieldValues[6][9] < 3) {
						paintProfile(graphics, false, 6);
						this.cancelled = true;
					} else if (this.cancelled) {
						setupBuffer(this.fieldValues[6], 6);
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						setupBuffer(this.fieldValues[7], 7);
						redrawPending = false;
						this.cancelled = false;
					} else {
						paintProfile(graphics, true, 6);
					}
				} else if (this.cursorIndex == 0) {
					if (this.fieldValues[this.cursorIndex][9] < 10) {
						paintProfile(graphics, false, this.cursorIndex);
						this.cancelled = true;
					} else if (this.cancelled) {
						setupBuffer(this.fieldValues[this.cursorIndex], this.cursorIndex);
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						setupBuffer(this.fieldValues[this.cursorIndex], this.cursorIndex);
						redrawPending = false;
						this.cancelled = false;
					} else {
						paintProfile(graphics, true, this.cursorIndex);
					}
				} else if (this.fieldValues[this.cursorIndex][9] < 20) {
					paintProfile(graphics, false, this.cursorIndex);
					this.cancelled = true;
				} else if (this.cancelled) {
					setupBuffer(this.fieldValues[this.cursorIndex], this.cursorIndex);
					this.focusField = this.cursorIndex;
					this.cursorIndex++;
					setupBuffer(this.fieldValues[this.cursorIndex], this.cursorIndex);
					redrawPending = false;
					this.cancelled = false;
				} else {
					paintProfile(graphics, true, this.cursorIndex);
				}
			} else if (this.menuPage == 1) {
				if (this.fieldValues[8][9] < 40) {
					paintProfile(graphics, false, 8);
				} else {
					paintProfile(graphics, true, 8);
				}
			} else if (this.menuPage == 2) {
				if (this.cursorIndex == 0) {
					if (this.fieldValues[this.cursorIndex + 9][9] < 40) {
						paintProfile(graphics, false, this.cursorIndex + 9);
						this.cancelled = true;
					} else if (this.cancelled) {
						setupBuffer(this.fieldValues[this.cursorIndex + 9], this.cursorIndex + 9);
						// On pages 2 and 3 focusField keeps the cursor position rather than the
						// field number, which is cursor plus 9 or 13.
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						setupBuffer(this.fieldValues[this.cursorIndex + 9], this.cursorIndex + 9);
						redrawPending = false;
						this.cancelled = false;
					} else {
						paintProfile(graphics, true, this.cursorIndex + 9);
					}
				} else if (this.cursorIndex == 1) {
					if (this.fieldValues[this.cursorIndex + 9][9] < 9) {
						paintProfile(graphics, false, this.cursorIndex + 9);
						this.cancelled = true;
					} else if (this.cancelled) {
						setupBuffer(this.fieldValues[this.cursorIndex + 9], this.cursorIndex + 9);
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						setupBuffer(this.fieldValues[this.cursorIndex + 9], this.cursorIndex + 9);
						redrawPending = false;
						this.cancelled = false;
					} else {
						paintProfile(graphics, true, this.cursorIndex + 9);
					}
				} else if (this.cursorIndex == 2) {
					if (this.fieldValues[this.cursorIndex + 9][9] < 20) {
						paintProfile(graphics, false, this.cursorIndex + 9);
						this.cancelled = true;
					} else if (this.cancelled) {
						setupBuffer(this.fieldValues[this.cursorIndex + 9], this.cursorIndex + 9);
						this.focusField = this.cursorIndex;
						this.cursorIndex++;
						setupBuffer(this.fieldValues[this.cursorIndex + 9], this.cursorIndex + 9);
						redrawPending = false;
						this.cancelled = false;
					} else {
						paintProfile(graphics, true, this.cursorIndex + 9);
					}
				} else if (this.fieldValues[this.cursorIndex + 9][9] < 20) {
					paintProfile(graphics, false, this.cursorIndex + 9);
				} else {
					paintProfile(graphics, true, this.cursorIndex + 9);
					this.cancelled = false;
				}
			} else if (this.menuPage == 3) {
				if (this.cursorIndex == 2) {
					if (this.fieldValues[this.cursorIndex + 13][9] < 40) {
						paintProfile(graphics, false, this.cursorIndex + 13);
					} else {
						paintProfile(graphics, true, this.cursorIndex + 13);
						this.cancelled = false;
					}
				} else if (this.fieldValues[this.cursorIndex + 13][9] < 20) {
					paintProfile(graphics, false, this.cursorIndex + 13);
					this.cancelled = true;
				} else if (this.cancelled) {
					setupBuffer(this.fieldValues[this.cursorIndex + 13], this.cursorIndex + 13);
					this.focusField = this.cursorIndex;
					this.cursorIndex++;
					setupBuffer(this.fieldValues[this.cursorIndex + 13], this.cursorIndex + 13);
					redrawPending = false;
					this.cancelled = false;
				} else {
					paintProfile(graphics, true, this.cursorIndex + 13);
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
					this.activeItems = this.dayValues;
					// The list is forced visible while checkLastPage is false. It hides only when
					// no field is open and slot [9] is 0; otherwise showPreview keeps its value
					// from the last frame.
					if (!MidpUtil.checkLastPage(null, this.dayValues, this.dayTexts)) {
						this.showPreview = true;
					} else if (!this.busy && MidpUtil.checkLastPage(null, this.dayValues, this.dayTexts)) {
						if (this.dayValues[9] == 0) {
							this.showPreview = false;
						}
					}
					if (this.showPreview) {
						MidpUtil.drawSelectableItem(graphics, null, this.panels[2], this.dayValues, this.dayLength, this.dayTexts, true, false);
					}
				}
				if (this.cursorIndex == 7) {
					this.activeItems = this.monthValues;
					if (!MidpUtil.checkLastPage(null, this.monthValues, this.keyLabels)) {
						this.showPreview = true;
					} else if (!this.busy && MidpUtil.checkLastPage(null, this.monthValues, this.keyLabels)) {
						if (this.monthValues[9] == 0) {
							this.showPreview = false;
						}
					}
					if (this.showPreview) {
						MidpUtil.drawSelectableItem(graphics, null, this.panels[2], this.monthValues, this.monthLength, this.keyLabels, true, false);
					}
				}
				if (this.cursorIndex == 8) {
					this.activeItems = this.optionDataC;
					if (!MidpUtil.checkLastPage(null, this.optionDataC, this.colLabels)) {
						this.showPreview = true;
					} else if (!this.busy && MidpUtil.checkLastPage(null, this.optionDataC, this.colLabels)) {
						if (this.optionDataC[9] == 0) {
							this.showPreview = false;
						}
					}
					if (this.showPreview) {
						MidpUtil.drawSelectableItem(graphics, null, this.panels[2], this.optionDataC, this.filterMode, this.colLabels, true, false);
					}
				}
				break;
			case 1:
				if (this.cursorIndex == 0) {
					this.activeItems = this.hourValues;
					if (!MidpUtil.checkLastPage(null, this.hourValues, this.hourTexts)) {
						this.showPreview = true;
					} else if (!this.busy && MidpUtil.checkLastPage(null, this.hourValues, this.hourTexts)) {
						if (this.hourValues[9] == 0) {
							this.showPreview = false;
						}
					}
					if (this.showPreview) {
						MidpUtil.drawSelectableItem(graphics, null, this.panels[1], this.hourValues, this.hourLength, this.hourTexts, true, false);
					}
				}
				if (this.cursorIndex == 1) {
					this.activeItems = this.minuteValues;
					if (!MidpUtil.checkLastPage(null, this.minuteValues, this.minuteTexts)) {
						this.showPreview = true;
					} else if (!this.busy && MidpUtil.checkLastPage(null, this.minuteValues, this.minuteTexts)) {
						if (this.minuteValues[9] == 0) {
							this.showPreview = false;
						}
					}
					if (this.showPreview) {
						MidpUtil.drawSelectableItem(graphics, null, this.panels[1], this.minuteValues, this.minuteLength, this.minuteTexts, true, false);
					}
				}
				break;
			case 4:
				if (this.cursorIndex == 1) {
					this.activeItems = this.optionDataF;
					if (!MidpUtil.checkLastPage(null, this.optionDataF, this.optionNamesF)) {
						this.showPreview = true;
					} else if (!this.busy && MidpUtil.checkLastPage(null, this.optionDataF, this.optionNamesF)) {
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
					if (!MidpUtil.checkLastPage(null, this.extraValues, this.extraTexts)) {
						this.showPreview = true;
					} else if (!this.busy && MidpUtil.checkLastPage(null, this.extraValues, this.extraTexts)) {
						if (this.extraValues[9] == 0) {
							this.showPreview = false;
						}
					}
					if (this.showPreview) {
						MidpUtil.drawSelectableItem(graphics, null, this.panels[1], this.extraValues, this.extraLength, this.extraTexts, true, false);
					}
				}
				break;
		}
	}

}
