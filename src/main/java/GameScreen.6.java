import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable, BluetoothListener
{
  public static boolean redrawPending = false;
  public static int       heldKeys           = 0;
  public static int      pressedKeys        = 0;
  public Thread gameThread;
  public static final char[] punctuationChars = {'.', ',', ':', ';', '/', '\\', '(', ')', '[', ']', '<', '>', '-', '+', '=', '*', '_', '%', '?', '#', '$', '?', '?', '!', '?', '@', '~'};
  public Image frameImage = null;
  public Image frame = null;
  public Image buttonImage = null;
  public Widget[] buttons2 = new Widget[6];
  public Widget listView = new Widget();
  public Image[] buttonImages = new Image[6];
  public Widget[] panels = new Widget[3];
  public ProfileData cursor;
  public static final int[] indexMap = {24, 91, 39, 52, 93, 87};
  public char[][] labels2 = new char[4][];
  public boolean recorderStarted = false;
  public Image[] cellImages;
  public int[] clockData = null;
  public String recordStoreName = "searchProfileRec";
  public ProfileData profileRecord = new ProfileData(false);
  public int tabIndex = 0;
  public int stage = 0;
  public int confirmIndex = 0;
  public int cursorRow = 0;
  public int cursorCol = 0;
  public int tailCol = 0;
  public int bonusCol = 0;
  public int leftCursor = 0;
  public int stageReason = 29;
  public boolean stageChanged = false;
  public boolean editing = false;
  public boolean selecting = false;
  public boolean bonusAActive = false;
  public boolean bonusBActive = false;
  public boolean bonusCActive = false;
  public boolean rightActive = false;
  public boolean leftActive = false;
  public boolean menuDrawn = false;
  public boolean scrollReady = false;
  public int[] bonusRowsA;
  public int[] bonusRowsB;
  public int[] bonusRowsC;
  public int[] rightCounts;
  public int[] leftCounts;
  public int[][] fieldValues = new int[25][];
  public char[][] fieldTexts = new char[25][];
  public int[] countdownData;
  public char[][] menuLabels;
  public char[][] dayTexts;
  public char[][] keyLabels;
  public char[][] colLabels;
  
  
  /**
   * Copies the stored profile into the edit slots. Profile fields 0-2 go to slots 16-18, fields
   * 6-9 to slots 19-22 and field 12 to slot 23. The values buffers are reset first so a missing
   * field leaves its slot empty.
   */
  public void refreshFieldTexts() {
    for (int idx = 16; idx < 25; idx++) {
      Utils.resetBuffer(fieldValues[idx]);
    }
    if (profileRecord.getField(0) != null)
    {
      fieldTexts[16] = Utils.loadText(profileRecord.getField(0), profileRecord.fields[0].length, fieldTexts[16], fieldValues[16]);
    }
    if (profileRecord.getField(1) != null)
    {
      fieldTexts[17] = Utils.loadText(profileRecord.getField(1), profileRecord.fields[1].length, fieldTexts[17], fieldValues[17]);
    }
    if (profileRecord.getField(2) != null)
    {
      fieldTexts[18] = Utils.loadText(profileRecord.getField(2), profileRecord.fields[2].length, fieldTexts[18], fieldValues[18]);
    }
    
    if (profileRecord.getField(6) != null)
    {
      fieldTexts[19] = Utils.loadText(profileRecord.getField(6), profileRecord.fields[6].length, fieldTexts[19], fieldValues[19]);
    }
    
    if (profileRecord.getField(7) != null)
    {
      fieldTexts[20] = Utils.loadText(profileRecord.getField(7), profileRecord.fields[7].length, fieldTexts[20], fieldValues[20]);
    }
    
    if (profileRecord.getField(8) != null)
    {
      fieldTexts[21] = Utils.loadText(profileRecord.getField(8), profileRecord.fields[8].length, fieldTexts[21], fieldValues[21]);
    }
    
    if (profileRecord.getField(9) != null)
    {
      fieldTexts[22] = Utils.loadText(profileRecord.getField(9), profileRecord.fields[9].length, fieldTexts[22], fieldValues[22]);
    }
    
    if (profileRecord.getField(12) != null)
    {
      fieldTexts[23] = Utils.loadText(profileRecord.getField(12), profileRecord.fields[12].length, fieldTexts[23], fieldValues[23]);
    }
    // option indexes are stored as single characters offset by 5
    if (profileRecord.getField(3) != null)
    {
      // Decode the stored option index: the first character minus 5, so a stored code of 7 gives
      // index 2. An absent field resets the index to 0.
      cursorRow = profileRecord.getField(3)[0] - 5;
    } else {
      cursorRow = 0;
    }
    if (profileRecord.getField(4) != null)
    {
      cursorCol = profileRecord.getField(4)[0] - 5;
    } else {
      cursorCol = 0;
    }
    if (profileRecord.getField(5) != null)
    {
      tailCol = profileRecord.getField(5)[0] - 5;
    } else {
      tailCol = 0;
    }
    if (profileRecord.getField(10) != null)
    {
      bonusCol = profileRecord.getField(10)[0] - 5;
    } else {
      bonusCol = 0;
    }
    if (profileRecord.getField(11) != null)
    {
      leftCursor = profileRecord.getField(11)[0] - 5;
    } else {
      leftCursor = 0;
    }
  }

  /**
   * Runs once per frame. It redraws what changed, then handles this frame's keys. On tab 0, stages
   * 0-2 edit slots 16-18, stages 3-5 open the three option lists, and stages 6-9 edit slots 19-22.
   * On tab 1, stages 0 and 1 open the two count lists and stage 2 edits slot 23.
   */
  public void updateProfileScreen(Graphics graphics) {
    if (stageChanged) {
      drawScreenFrame(graphics);
      Utils.drawBackground(graphics, buttonImages[4], buttonImages[0], buttonImages[2], clockData);
      drawTitle(graphics);
      drawPanels(graphics, 0);
      drawFieldLabels(graphics);
      drawTabBar(graphics, tabIndex);
      // Only stages 0-2 and 6-9 are text fields, so indexes 3-5 are skipped. Stage 6 maps to slot
      // 19 through the +13 offset.
      for (int idx = 0; idx < 10; idx++) {
        if (idx < 3) {
          if (stage == idx) {
            Utils.drawTextField(graphics, fieldTexts[idx + 16], fieldValues[idx + 16], null, true, 0);
          } else {
            Utils.drawTextField(graphics, fieldTexts[idx + 16], fieldValues[idx + 16], null, true, -1);
          }
        } else if (idx > 5) {
          if (stage == idx) {
            Utils.drawTextField(graphics, fieldTexts[idx + 13], fieldValues[idx + 13], null, true, 0);
          } else {
            Utils.drawTextField(graphics, fieldTexts[idx + 13], fieldValues[idx + 13], null, true, -1);
          }
        }
      }
      stageChanged = false;
    }
    if (!redrawPending) {
      if (selecting) {
        Utils.drawBackground(graphics, buttonImages[4], buttonImages[0], buttonImages[2], clockData);
        drawTitle(graphics);
      } else if (!Utils.isDialogHidden(listView, countdownData, menuLabels)) {
        drawMainScreen(graphics);
      }
      if (!selecting && Utils.isDialogHidden(listView, countdownData, menuLabels)) {
        if (tabIndex == 0) {
          if (!menuDrawn) {
            drawScreenFrame(graphics);
            drawPanels(graphics, 0);
            Utils.drawTextField(graphics, fieldTexts[16], fieldValues[16], null, true, 0);
            for (int idx = 1; idx < 7; idx++) {
              Utils.drawTextField(graphics, fieldTexts[idx + 16], fieldValues[idx + 16], null, true, -1);
            }
            drawFieldLabels(graphics);
            drawTabBar(graphics, tabIndex);
            menuDrawn = true;
          }
        } else {
          if (!menuDrawn) {
            drawScreenFrame(graphics);
            menuDrawn = true;
          }
          drawPanels(graphics, 1);
          if (stage == 2) {
            if (editing) {
              Utils.drawTextField(graphics, fieldTexts[23], fieldValues[23], null, true, 1);
            } else {
              Utils.drawTextField(graphics, fieldTexts[23], fieldValues[23], null, true, 0);
            }
          } else {
            Utils.drawTextField(graphics, fieldTexts[23], fieldValues[23], null, true, -1);
          }
          drawTabBar(graphics, tabIndex);
        }
      }
      // Marks the frame as drawn. Any key pressed later in this frame clears the flag again, so
      // the next frame repaints.
      redrawPending = true;
      if (tabIndex == 0) {
        if (stage > 2 && stage < 6) {
          drawTabBar(graphics, tabIndex);
        }
      } else if (stage < 2) {
        drawTabBar(graphics, tabIndex);
      }
      drawTextRow(graphics, menuLabels, confirmIndex);
      if (editing && !bonusCActive) {
        buttons2[3].state = 0;
        drawSoftKeys(graphics, true, 0, 4, 3, 1);
      } else if (!bonusCActive) {
        buttons2[3].state = 0;
        drawSoftKeys(graphics, true, 0, 4, 3, 5);
      } else {
        buttons2[3].state = 0;
        buttons2[5].draw(graphics, 176, 220, 40);
      }
    }
    // Bit 0x30000 covers two key bits. The first frame they are held clears the redraw flag so the
    // pressed button face gets painted.
    if ((heldKeys & 0x30000) != 0 && !selecting) {
      if (buttons2[5].state == 0) {
        redrawPending = false;
      }
      buttons2[5].state = 1;
    } else {
      buttons2[5].state = 0;
    }
    if ((heldKeys & 0x40000) != 0 || selecting || !Utils.isDialogHidden(listView, countdownData, menuLabels)) {
      buttons2[3].state = 1;
      buttons2[3].draw(graphics, 0, 220, 36);
    }
    // switch to the first tab
    if ((pressedKeys & 0x2000) != 0 && !editing && !bonusAActive && !bonusBActive && !bonusCActive && tabIndex == 1 && !selecting && Utils.isDialogHidden(listView, countdownData, menuLabels)) {
      tabIndex = 0;
      stage = 0;
      if (rightActive) {
        Utils.closeList(rightCounts);
        rightActive = false;
      }
      if (leftActive) {
        Utils.closeList(leftCounts);
        leftActive = false;
      }
      if (selecting) {
        selecting = false;
        confirmIndex = 0;
        Utils.hideDialog(countdownData);
        drawMainScreen(graphics);
      }
      clearTabArea(graphics);
      menuDrawn = false;
      redrawPending = false;
      drawTitle(graphics);
    }
    // switch to the second tab
    if ((pressedKeys & 0x4000) != 0 && !editing && !rightActive && !leftActive && tabIndex == 0 && !selecting && Utils.isDialogHidden(listView, countdownData, menuLabels)) {
      tabIndex = 1;
      stage = 0;
      if (bonusAActive || !allowsChange()) {
        Utils.closeList(bonusRowsA);
        bonusAActive = false;
      }
      if (bonusBActive || !allowsChange()) {
        Utils.closeList(bonusRowsB);
        bonusBActive = false;
      }
      if (bonusCActive || !allowsChange()) {
        Utils.closeList(bonusRowsC);
        drawTabOptions(graphics, 0);
        bonusCActive = false;
      }
      if (selecting) {
        selecting = false;
        confirmIndex = 0;
        Utils.hideDialog(countdownData);
        drawMainScreen(graphics);
      }
      clearTabArea(graphics);
      menuDrawn = false;
      redrawPending = false;
      drawTitle(graphics);
    }
    // With the confirmation dialog up, this key moves its choice backwards and wraps from 0 to 2.
    // With a list open, it moves that list's cursor and clamps it. Otherwise it advances the
    // stage.
    if ((pressedKeys & 0x8000) != 0) {
      menuDrawn = true;
      if (tabIndex == 0) {
        if (!allowsChange() && !bonusAActive && !bonusBActive && !bonusCActive) {
          Utils.closeList(bonusRowsA);
          bonusAActive = false;
          Utils.closeList(bonusRowsB);
          bonusBActive = false;
          Utils.closeList(bonusRowsC);
          bonusCActive = false;
          drawTabOptions(graphics, 0);
          drawTabBar(graphics, 0);
        }
      } else if (!allowsChange() && !rightActive && !leftActive) {
        Utils.closeList(rightCounts);
        rightActive = false;
        Utils.closeList(leftCounts);
        leftActive = false;
        drawTabOptions(graphics, 1);
        drawTabBar(graphics, 1);
      }
      if (selecting) {
        confirmIndex--;
        if (confirmIndex < 0) {
          confirmIndex = 2;
        }
      } else if (rightActive) {
        bonusCol++;
        if (bonusCol > 2) {
          bonusCol = 2;
        }
      } else if (leftActive) {
        leftCursor++;
        if (leftCursor > 2) {
          leftCursor = 2;
        }
      } else if (bonusBActive) {
        cursorCol++;
        if (cursorCol > 4) {
          cursorCol = 4;
        }
      } else if (bonusAActive) {
        cursorRow++;
        if (cursorRow > 2) {
          cursorRow = 2;
        }
      } else if (bonusCActive) {
        tailCol++;
        if (tailCol > 4) {
          tailCol = 4;
        }
      } else {
        // The buffer is prepared before the clamp, so it is set up for the unclamped stage.
        stage++;
        if (stage < 3) {
          setupBuffer(fieldValues[stage + 16], stage + 16);
        } else if (stage > 5) {
          setupBuffer(fieldValues[stage + 13], stage + 13);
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
        scrollSelection(graphics, 1);
      }
    }
    // This key mirrors the one above: stage goes down, the dialog choice goes forward with a wrap
    // from 2 to 0, and list cursors decrease and are clamped at 0.
    if ((pressedKeys & 0x1000) != 0) {
      menuDrawn = true;
      if (tabIndex == 0) {
        if (!allowsChange() && !bonusAActive && !bonusBActive && !bonusCActive) {
          Utils.closeList(bonusRowsA);
          bonusAActive = false;
          Utils.closeList(bonusRowsB);
          bonusBActive = false;
          Utils.closeList(bonusRowsC);
          bonusCActive = false;
          drawTabOptions(graphics, 0);
          drawTabBar(graphics, 0);
        }
      } else if (!allowsChange() && !rightActive && !leftActive) {
        Utils.closeList(rightCounts);
        rightActive = false;
        Utils.closeList(leftCounts);
        leftActive = false;
        drawTabOptions(graphics, 1);
        drawTabBar(graphics, 1);
      }
      if (!selecting && !rightActive && !leftActive && !bonusBActive && !bonusAActive && !bonusCActive) {
        stage--;
        if (stage < 3) {
          setupBuffer(fieldValues[stage + 16], stage + 16);
        } else if (stage > 5) {
          setupBuffer(fieldValues[stage + 13], stage + 13);
        }
        editing = false;
        if (tabIndex == 0) {
          if (stage < 0) {
            stage = 0;
          }
        } else if (tabIndex == 1 && stage < 0) {
          stage = 0;
        }
        scrollSelection(graphics, -1);
      } else if (selecting) {
        confirmIndex++;
        if (confirmIndex > 2) {
          confirmIndex = 0;
        }
      } else if (rightActive) {
        bonusCol--;
        if (bonusCol < 0) {
          bonusCol = 0;
        }
      } else if (leftActive) {
        leftCursor--;
        if (leftCursor < 0) {
          leftCursor = 0;
        }
      } else if (bonusBActive) {
        cursorCol--;
        if (cursorCol < 0) {
          cursorCol = 0;
        }
      } else if (bonusAActive) {
        cursorRow--;
        if (cursorRow < 0) {
          cursorRow = 0;
        }
      } else if (bonusCActive) {
        tailCol--;
        if (tailCol < 0) {
          tailCol = 0;
        }
      }
    }
    // This key is turned into 0x10000. On list stages it goes into pressedKeys, which opens or
    // closes the list further down. On text stages it goes into heldKeys, which toggles editing.
    // This must stay ahead of the 0x10000 handlers.
    if ((pressedKeys & 0x20000) != 0 && !selecting && !editing && Utils.isDialogHidden(listView, countdownData, menuLabels)) {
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
    // Any key that keyAction maps to an action starts editing, unless editing is already on.
    if (pressedKeys != 0 && !editing && Utils.keyAction(pressedKeys) != -1) {
      heldKeys = 65536;
    }
    // While the dialog is selecting, 0x10000 is turned into 0x40000 so it acts as the confirm key
    // below.
    if ((pressedKeys & 0x10000) != 0 && Utils.isDialogHidden(listView, countdownData, menuLabels) && selecting) {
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
              setupBuffer(fieldValues[stage + 16], stage + 16);
              Utils.drawTextField(graphics, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 1);
            } else if (stage > 5) {
              setupBuffer(fieldValues[stage + 13], stage + 13);
              Utils.drawTextField(graphics, fieldTexts[stage + 13], fieldValues[stage + 13], null, true, 1);
            }
          } else if (stage < 3) {
            Utils.drawTextField(graphics, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 0);
          } else if (stage > 5) {
            Utils.drawTextField(graphics, fieldTexts[stage + 13], fieldValues[stage + 13], null, true, 0);
          }
        }
      } else if (tabIndex == 1 && !selecting && stage == 2) {
        // On tab 1, stage 2 plus 21 is slot 23, the same slot that is set up here.
        setupBuffer(fieldValues[23], 23);
        Utils.drawTextField(graphics, fieldTexts[stage + 21], fieldValues[stage + 21], null, true, 1);
        editing = !editing;
      }
      if (pressedKeys == 131072) {
        pressedKeys = 0;
        buttons2[1].state = 0;
        buttons2[1].draw(graphics, 176, 220, 40);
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
              Utils.toggleList(bonusRowsA);
              bonusAActive = !bonusAActive;
              break;
            case 4:
              Utils.toggleList(bonusRowsB);
              bonusBActive = !bonusBActive;
              break;
            case 5:
              Utils.toggleList(bonusRowsC);
              bonusCActive = !bonusCActive;
              break;
            default:
              break;
          }
        }
      } else if (!selecting) {
        switch (stage) {
          case 0:
            Utils.toggleList(rightCounts);
            rightActive = !rightActive;
            break;
          case 1:
            Utils.toggleList(leftCounts);
            leftActive = !leftActive;
            break;
          default:
            break;
        }
      }
    }
    // confirmation dialog: 0 saves, 1 leaves without saving, 2 returns to editing
    if ((pressedKeys & 0x40000) != 0 && selecting && allowsChange()) {
      switch (confirmIndex) {
        case 0:
          if (!isProfileValid()) {
            selecting = false;
            confirmIndex = 0;
            Utils.hideDialog(countdownData);
            drawMainScreen(graphics);
            pressedKeys = 0;
            redrawPending = false;
            showMessage(stageReason, 4, 1);
            switchScreen(9);
            break;
          }
          // Saving and leaving both reset the tab and stage, so the screen reopens on the first
          // field.
          saveProfile();
          confirmIndex = 0;
          tabIndex = 0;
          stage = 0;
          selecting = false;
          Utils.hideDialog(countdownData);
          buttons2[3].state = 0;
          switchScreen(10);
          pressedKeys = 0;
          heldKeys = 0;
          redrawPending = false;
          break;
        case 1:
          confirmIndex = 0;
          buttons2[3].state = 0;
          tabIndex = 0;
          stage = 0;
          selecting = false;
          Utils.hideDialog(countdownData);
          switchScreen(10);
          pressedKeys = 0;
          heldKeys = 0;
          redrawPending = false;
          break;
        case 2:
          Utils.toggleDialog(countdownData);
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
      if (!bonusAActive && !bonusBActive && !bonusCActive) {
        if (!rightActive && !leftActive) {
          if (editing) {
            if (tabIndex != 1) {
              if (stage > 5) {
                // For stages above 5, stage - 3 + 16 equals stage + 13, the same slot used
                // elsewhere.
                setupBuffer(fieldValues[stage - 3 + 16], stage - 3 + 16);
                Utils.drawTextField(graphics, fieldTexts[stage - 3 + 16], fieldValues[stage - 3 + 16], null, true, 0);
              } else {
                setupBuffer(fieldValues[stage + 16], stage + 16);
                Utils.drawTextField(graphics, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 0);
              }
            } else {
              setupBuffer(fieldValues[stage + 21], stage + 21);
              Utils.drawTextField(graphics, fieldTexts[stage + 21], fieldValues[stage + 21], null, true, 0);
            }
            editing = false;
            selecting = true;
          }
        } else {
          switch (stage) {
            case 0:
              Utils.toggleList(rightCounts);
              rightActive = !rightActive;
              break;
            case 1:
              Utils.toggleList(leftCounts);
              leftActive = !leftActive;
              break;
            default:
              break;
          }
        }
        Utils.toggleDialog(countdownData);
        selecting = true;
      } else {
        switch (stage) {
          case 3:
            Utils.toggleList(bonusRowsA);
            bonusAActive = !bonusAActive;
            break;
          case 4:
            Utils.toggleList(bonusRowsB);
            bonusBActive = !bonusBActive;
            break;
          case 5:
            Utils.toggleList(bonusRowsC);
            bonusCActive = !bonusCActive;
            break;
          default:
            break;
        }
        Utils.toggleDialog(countdownData);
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
            Utils.drawTextField(graphics, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 1);
            if (fieldValues[stage + 16][9] < 20) {
              drawFieldState(graphics, false, stage + 16);
              break;
            }
            drawFieldState(graphics, true, stage + 16);
            break;
          case 1:
          case 2:
            Utils.drawTextField(graphics, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 1);
            if (fieldValues[stage + 16][9] < 2) {
              drawFieldState(graphics, false, stage + 16);
              scrollReady = true;
              break;
            }
            // the field is filled: move on to the next one
            if (stage < 3 && scrollReady) {
              stage++;
              if (stage < 3) {
                scrollReady = false;
                setupBuffer(fieldValues[stage - 1 + 16], stage - 1 + 16);
                Utils.updateBuffer(fieldValues[stage - 1 + 16], 10, 1);
                Utils.drawTextField(graphics, fieldTexts[stage - 1 + 16], fieldValues[stage - 1 + 16], null, true, -1);
                setupBuffer(fieldValues[stage + 16], stage + 16);
                Utils.updateBuffer(fieldValues[stage + 16], 10, 1);
                Utils.drawTextField(graphics, fieldTexts[stage + 16], fieldValues[stage + 16], null, true, 1);
              } else {
                setupBuffer(fieldValues[stage - 1 + 16], stage - 1 + 16);
                Utils.updateBuffer(fieldValues[stage - 1 + 16], 10, 1);
                Utils.drawTextField(graphics, fieldTexts[stage - 1 + 16], fieldValues[stage - 1 + 16], null, true, -1);
                Utils.drawList(graphics, null, panels[2], bonusRowsA, cursorRow, dayTexts, true, false);
                buttons2[5].state = 0;
                buttons2[5].draw(graphics, 176, 220, 40);
                editing = false;
              }
            }
            drawFieldState(graphics, true, stage + 16);
            break;
          case 6:
          case 7:
          case 8:
          case 9:
            Utils.drawTextField(graphics, fieldTexts[stage + 13], fieldValues[stage + 13], null, true, 1);
            if (fieldValues[stage + 13][9] < 3) {
              drawFieldState(graphics, false, stage + 13);
              scrollReady = true;
              break;
            }
            // Stage 9 is the last text field, so it never auto-advances.
            if (stage < 9 && scrollReady) {
              stage++;
              scrollReady = false;
              setupBuffer(fieldValues[stage - 1 + 13], stage - 1 + 13);
              Utils.updateBuffer(fieldValues[stage - 1 + 13], 10, 1);
              Utils.drawTextField(graphics, fieldTexts[stage - 1 + 13], fieldValues[stage - 1 + 13], null, true, -1);
              setupBuffer(fieldValues[stage + 13], stage + 13);
              Utils.updateBuffer(fieldValues[stage + 13], 10, 1);
              Utils.drawTextField(graphics, fieldTexts[stage + 13], fieldValues[stage + 13], null, true, 1);
            }
            drawFieldState(graphics, true, stage + 13);
            break;
          default:
            break;
        }
      } else if (fieldValues[23][9] < 50) {
        drawFieldState(graphics, false, 23);
      } else {
        drawFieldState(graphics, true, 23);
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
    char[] cb;
    cb = new char[1];
    profileRecord.setField(0, fieldTexts[16], fieldValues[16][9]);
    profileRecord.setField(1, fieldTexts[17], fieldValues[17][9]);
    profileRecord.setField(2, fieldTexts[18], fieldValues[18][9]);
    profileRecord.setField(6, fieldTexts[19], fieldValues[19][9]);
    profileRecord.setField(7, fieldTexts[20], fieldValues[20][9]);
    profileRecord.setField(8, fieldTexts[21], fieldValues[21][9]);
    profileRecord.setField(9, fieldTexts[22], fieldValues[22][9]);
    profileRecord.setField(12, fieldTexts[23], fieldValues[23][9]);
    // option indexes are stored as single characters offset by 5
    cb[0] = Utils.toChar(cursorRow + 5);
    profileRecord.setField(3, cb, 1);
    cb[0] = Utils.toChar(cursorCol + 5);
    profileRecord.setField(4, cb, 1);
    cb[0] = Utils.toChar(tailCol + 5);
    profileRecord.setField(5, cb, 1);
    cb[0] = Utils.toChar(bonusCol + 5);
    profileRecord.setField(10, cb, 1);
    cb[0] = Utils.toChar(leftCursor + 5);
    profileRecord.setField(11, cb, 1);
    Object exception = null;
    try {
      Utils.openStore(recordStoreName, true);
      // The profile is kept in a single record. It is added when the store is empty and
      // overwritten at record id 1 after that, since record ids start at 1.
      if (Utils.recordCount() == 0) {
        Utils.addRecord(profileRecord
            .serialize());
      } else {
        Utils.setRecord(
            1, profileRecord.serialize());
      }
      Utils.closeStore();
    } catch (Exception ex) {
      System.err.println("Can't save data" + ex.toString());
    }
  }

  /**
   * True only when all three tab-0 option lists are closed.
   */
  public boolean allowsChange() {
    return Utils.isListClosed(null, bonusRowsA, dayTexts) && Utils.isListClosed(null, bonusRowsB, keyLabels) && Utils.isListClosed(null, bonusRowsC, colLabels);
  }
}
