import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable, BluetoothListener {

   // Reference to the MIDlet to control the application
   public static Mid midlet;
   public static int state; // state of the game
   public static boolean redrawPending=false;  // false forces a full repaint on the next frame
   public static int heldKeys=0;
   public static int pressedKeys=0;

   // Images
   public AnimatedSprite backButton = null;
   public AnimatedSprite s2 = null;
   public Image down = null;
   public AnimatedSprite marker = null;
   public Image leftButtons1 = null;
   public char[][] labels;
   public Image leftButtons2a = null;
   public Image[] panelImages = null;
   public AnimatedSprite[] w2 = new AnimatedSprite[6];
   public AnimatedSprite listView = new AnimatedSprite();
   public Image[] buttonImages = new Image[6];
   // Scroll indicator images
   public Image[] downImages = new Image[2];
   // Right Button images
   public Image[] leftButtons2 = new Image[3];

   public Compatibility cursor;

   public static Vector profiles = new Vector();
   public static Vector names = new Vector();
   public static BluetoothServer connectionInfo;

   public int tabOffsetX=0;
   public static int pendingMode=0;
   public static final int[] xMoves = {24, 91, 39, 52, 93, 87};

   public char[][] labels2=new char[4][];
   public boolean changesMade=false;
   public boolean active=false;
   public int debugLevel=0;
   public long lastAction=0L;

   // devices have a variety of screen sizes which are stored here
   public static int canvasHeight;
   public int[][] arrowProperties=new int[2][];
   // which items should be displayed in each of the two list boxes
   public Vector[] arrowList=new Vector[2];
   public Vector[] selectionBox=new Vector[2]; // scrollable selection box
   // currently selected item in each of the two boxes
   public int[][] sliderProperties=new int[2][];
   // active column: -1 is the options menu, 0 the profile list, 1 the editor, 2 the cell grid
   public int numberOfColumns=1;
   // arrays storing data to populate the onscreen menus
   public char[][] optionNames;
   public int optionIndex=0;
   public int previousColumnMode=0; // column to return to when the options menu closes

   public boolean needBackButtonRedraw=false;
   public boolean needVerticalRedraw=true;
   public boolean needHorizontalRedraw=true;
   public boolean needCompleteRedraw=true;
   public boolean needGraphicsRedraw=true;

   // Right column
   public Image[] cellImages;
   // cellImages animation
   public AnimatedSprite cellImagesAni;
   public int cNum=0;
   public int rightGridButtonChoice=0;

   public Vector textProperties=new Vector();
   public Vector cellImageStrings=new Vector();
   public Vector cellProperties=new Vector();
   public Vector cellImageProperties=new Vector();

   public char[] statusMessage;

   private long lastSearch; // time of the last search request sent

   public int[] menuLayout=null;
   public String rmsParameters="searchProfileRec";
   public Compatibility profileRecordStore=new Compatibility(false);
   public int[][] options=new int[25][];
   public char[][] optionLabels=new char[25][];
   public int[] menuOptions;

   public void drawCells(Graphics graphics, int x, int y, int maxWidth, int maxHeight, int verticalOffset, int selection) {
      int wrapCount=0;
      int rowOffset=0;
      // The last entry of cellImages is never drawn as a cell of its own: it is the frame used for
      // every unselected cell, so only the selected index shows its own frame.
      for (int i=0; i<cellImages.length-1; i++) {
         cellImagesAni.frame=i;
         // Cells flow left to right and wrap when the next one would not fit; the test is strict,
         // so a cell that would end exactly at maxWidth also wraps.
         if (wrapCount+cellImagesAni.width<maxWidth) {
            if (selection==i) {
               // A cell is painted only when it lies wholly inside 0..maxHeight after applying
               // verticalOffset, so partly scrolled rows are skipped rather than clipped.
               if (rowOffset+verticalOffset>=0&&rowOffset+verticalOffset+cellImagesAni.height<=maxHeight) {
                  cellImagesAni.paintAnchored(graphics, x+wrapCount, y+rowOffset+verticalOffset, 0);
               }
            } else {
               // Unselected cells all share the final frame; the frame is set again on each pass
               // because the selected cell changed it.
               cellImagesAni.frame=cellImages.length-1;
               if (rowOffset+verticalOffset>=0&&rowOffset+verticalOffset+cellImagesAni.height<=maxHeight) {
                  cellImagesAni.paintAnchored(graphics, x+wrapCount, y+rowOffset+verticalOffset, 0);
               }
            }
            wrapCount+=cellImagesAni.width;
         } else {
            // 'soft wrap': start the cell on the next line if it can't fit on the current line
            int lineStart=0;
            // The wrapped cell starts a new row one cell height lower; rowOffset never goes back,
            // so rows only grow downward.
            rowOffset+=cellImagesAni.height;
            if (selection==i) {
               if (rowOffset+verticalOffset>=0&&rowOffset+verticalOffset+cellImagesAni.height<=maxHeight) {
                  cellImagesAni.paintAnchored(graphics, x+lineStart, y+rowOffset+verticalOffset, 0);
               }
            } else {
               cellImagesAni.frame=cellImages.length-1;
               if (rowOffset+verticalOffset>=0&&rowOffset+verticalOffset+cellImagesAni.height<=maxHeight) {
                  cellImagesAni.paintAnchored(graphics, x+lineStart, y+rowOffset+verticalOffset, 0);
               }
            }
            // After a wrap the next cell continues right of the wrapped one, e.g. with width 20
            // the next cell starts at x+20.
            wrapCount=lineStart+cellImagesAni.width;
         }
      }
   }

   public void resetView(Graphics graphics) {
      // Clears the whole 176 by 220 area and raises every redraw flag so the next frame repaints
      // everything from scratch.
      MidpUtil.fillRectAtOrigin(graphics, 0xFFFFFF, 176, 220, true);
      needCompleteRedraw=true;
      needHorizontalRedraw=true;
      needVerticalRedraw=true;
      needBackButtonRedraw=true;
      numberOfColumns=1;
      backButton.frame=0;
      s2.frame=0;
      optionIndex=0;
      for (int i=0; i<2; i++) {
         // Both list boxes go back to their first item, so the profile list and the editor list
         // start at the top.
         MidpUtil.selectFirst(sliderProperties[i], arrowList[i], selectionBox[i]);
      }
      backButton.setFrameIndex(0);
      s2.setFrameIndex(1);
      determineCellVisibility();
      // Entry 103 of labels is the status text shown after a reset.
      statusMessage=labels[103];
      needGraphicsRedraw=true;
   }

   public void clearBottomRightLabels() {
      MidpUtil.clearItems(arrowList[0], selectionBox[0], sliderProperties[0]);
      cellImageProperties.removeAllElements();
      cellProperties.removeAllElements();
      textProperties.removeAllElements();
      cellImageStrings.removeAllElements();
      // The four per-profile vectors are cleared together so their indexes stay matched to the
      // items in the first list box.
      System.gc();
   }

   public void setBottomRightLabels(char[] label, int position) {
      MidpUtil.setItem(label, arrowList[0], selectionBox[0], sliderProperties[0], downImages[0], position);
   }

   public void createLabel(char[] text) {

      // Each profile adds one entry to cellProperties, cellImageStrings, cellImageProperties and
      // textProperties; all four must stay the same length and order as the items of arrowList[0],
      // since they are all indexed by the selected item.
      cellProperties.addElement(MidpUtil.createViewport(11, arrowProperties[1][13]+buttonImages[4].getHeight(), arrowProperties[1][0]-22, 55-buttonImages[4].getHeight()-4, 2, 4, 2, 0));
      MidpUtil.setPadding((int[]) cellProperties.elementAt(cellProperties.size()-1), 0xffffff, 0xffffff, 0, 0, 0, 0);
      // Slot 10 of the new viewport is set to -1 before any text exists for it.
      MidpUtil.setProperty((int[]) cellProperties.elementAt(cellProperties.size()-1), 10, -1);

      cellImageStrings.addElement(MidpUtil.emptyChars());
      // The description viewport uses the upper box geometry (arrowProperties[0]) and the full
      // canvas height, while the edit viewport above uses the lower box and a fixed 55 pixel band.
      cellImageProperties.addElement(MidpUtil.createViewport(11, arrowProperties[0][13]+buttonImages[4].getHeight(), arrowProperties[0][0]-22, canvasHeight-buttonImages[4].getHeight()-4, 2, 4, 2, 0));
      MidpUtil.setPadding((int[]) cellImageProperties.elementAt(cellImageProperties.size()-1), 0xffffff, 0xffffff, 0, 0, 0, 0);
      // Index 5 of sliderProperties holds the selected item, -1 when nothing is selected; the
      // first label added while nothing is selected becomes selected, and its edit layout is
      // prepared right away.
      if (sliderProperties[0][5]==-1) {
         MidpUtil.addItemAndScroll(text, arrowList[0], selectionBox[0], sliderProperties[0], downImages[0], 0, 2, true);
         determineCellVisibility();
      } else
         MidpUtil.addItemAndScroll(text, arrowList[0], selectionBox[0], sliderProperties[0], downImages[0], 0, 2, false);

      textProperties.addElement(MidpUtil.emptyChars());
      MidpUtil.adjustScroll(sliderProperties[0], arrowList[0], selectionBox[0]);

   }

   public void updateLabel(int selection, char[] label, boolean addColon) {
      // The label is selected first so the redraw that follows shows the box being updated.
      if (sliderProperties[0][5]!=selection) selectLabel(selection);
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
      char[] newImage=MidpUtil.formatCharsPrefix(MidpUtil.getCharBuffer(), MidpUtil.bufferLength, (char[])textProperties.elementAt(selection), (int[])cellImageProperties.elementAt(selection));
      textProperties.setElementAt(newImage, selection);
      MidpUtil.renderText((int[])cellImageProperties.elementAt(selection), newImage, cellImages);
      // Failures while playing the sound are ignored, so a missing sound never blocks the text
      // update.
      if (state!=2)
         try {
             MidpUtil.playSound(5, 1, true); // play a sound whenever a textbox is updated, except in state 2
         } catch (Exception e) {
         } // not a critical failure
   }

   public void updateLabelPartial(int selection, char[] label, int width, boolean addColon) {
      // Only the first width characters of label are used, and unlike updateLabel the selection is
      // not changed and no sound is played.
      MidpUtil.setCharBuffer(label, width);

      if (addColon) {
         MidpUtil.insertChar(0, ':');
      } else {
         MidpUtil.insertChar(0, '9');
      }
      MidpUtil.appendChar('\n');
      char[] previous=(char[])textProperties.elementAt(selection);
      char[] newImage=MidpUtil.formatCharsPrefix(MidpUtil.getCharBuffer(), MidpUtil.bufferLength, previous, (int[])cellImageProperties.elementAt(selection));
      textProperties.setElementAt(newImage, selection);
      MidpUtil.renderText((int[])cellImageProperties.elementAt(selection), newImage, cellImages);
      // The shared character buffer is reset here so the partial text does not leak into the next
      // use of the buffer.
      MidpUtil.resetCharBuffer();
   }

   public void selectLabel(int selection) {
      MidpUtil.selectIndexOptionally(sliderProperties[0], arrowList[0], selectionBox[0], selection, 2, false);
   }

   public void advanceToNextColumn() {
      // Moving to the cell grid needs a selected profile, because the grid inserts into that
      // profile's edit text.
      if (sliderProperties[0][5]>=0) {
         numberOfColumns=2;
         if (sliderProperties[0][5]!=-1) {
            MidpUtil.renderText((int[])cellImageProperties.elementAt(sliderProperties[0][5]), (char[])textProperties.elementAt(sliderProperties[0][5]), cellImages);
         }
         // selectFirst then selectNext leaves the second item of the lower list selected; index 0
         // of that list shows the edit text and any other index shows the cell grid in
         // renderFrame.
         MidpUtil.selectFirst(sliderProperties[1], arrowList[1], selectionBox[1]);
         MidpUtil.selectNext(sliderProperties[1], arrowList[1], selectionBox[1]);
         w2[0].setFrameIndex(0);
         backButton.frame=0;
         s2.frame=0;
         needHorizontalRedraw=true;
         needGraphicsRedraw=true;
         needVerticalRedraw=true;
      }
   }

   public void showEditColumn() {
      // Coming back from the profile list, the edit layout and description are rebuilt because the
      // selection may have changed there.
      if (numberOfColumns==0) {
         needCompleteRedraw=true;
         determineCellVisibility();
         if (sliderProperties[0][5]>=0) {
            MidpUtil.renderText((int[])cellImageProperties.elementAt(sliderProperties[0][5]), (char[])textProperties.elementAt(sliderProperties[0][5]), cellImages);
         }
      }
      numberOfColumns=1;
      MidpUtil.selectFirst(sliderProperties[1], arrowList[1], selectionBox[1]);
      backButton.frame=0;
      s2.frame=0;
      needHorizontalRedraw=true;
      needGraphicsRedraw=true;
      needVerticalRedraw=true;
   }

   public void showProfileColumn() {
      numberOfColumns=0;
      backButton.frame=1;
      s2.frame=1;
      needHorizontalRedraw=true;
      needCompleteRedraw=true;
      needGraphicsRedraw=true;
      needVerticalRedraw=true;
      if (sliderProperties[0][5]>=0) {
         // The entry is written back to its own slot, leaving the stored text unchanged.
         cellImageStrings.setElementAt((char[])cellImageStrings.elementAt(sliderProperties[0][5]), sliderProperties[0][5]);
      }
   }

   public void determineCellVisibility() {
      if (sliderProperties[0][5]>=0) {

         // The layout is rebuilt for the selected profile's edit viewport only; with no selection
         // nothing changes.
         MidpUtil.setLayoutFont((int[])cellProperties.elementAt(sliderProperties[0][5]), MidpUtil.font, MidpUtil.letterSpacing, cellImages, 50, 4);
         needHorizontalRedraw=true;
      }
   }

   public synchronized void startSearch() {
      // A negative loader status means profiles could not be loaded, so a message is shown and the
      // game moves to state 9 instead of searching.
      if (ProfileLoader.status<0) {
         showMessage(116, state, 1);
         setState(9);
         return;
      }
      // don't allow users to spam the servers
      if (!DataSender.isIdle()&&System.currentTimeMillis()-lastSearch<10000L) {
         return;
      }
      if (!DataSender.isIdle()) {
         try {
            DataSender.stop();
         } catch (Exception e2) {
         }
      }

      try {
         if ((sliderProperties[0][5]>=0)) {

            // Slot 9 of the edit viewport holds the text length; an empty text or no connection
            // sends nothing.
            if (connectionInfo.isConnected()&&((int[])cellProperties.elementAt(sliderProperties[0][5]))[9]!=0) {

               lastSearch=System.currentTimeMillis();
               // The request tag is 200 plus the profile index, so replies can be matched to the
               // profile that asked.
               DataSender.send(MidpUtil.buildRecord(2,connectionInfo.getServerUrl(),MidpUtil.charsToBytes((char[])cellImageStrings.elementAt(sliderProperties[0][5]), ((int[])cellProperties.elementAt(sliderProperties[0][5]))[9])), (String)names.elementAt(sliderProperties[0][5]), this, 200+sliderProperties[0][5]);
               // Keys are cleared so the key press that started the search is not handled again
               // this frame.
               heldKeys=0;
               pressedKeys=0;
            }
         }
      } catch (Exception e) { }
   }

   /*
   * Called once a frame.
   *
   * Draws the parts of the screen that are marked for redrawing and then
   * handles the keys pressed since the last frame.
   */
   public synchronized void renderFrame(Graphics graphics) {

      // renderings that need only be done once, right after viewing has changed somehow
      if (!redrawPending) {
         // redrawPending false means the screen was shown fresh or changed mode, so every area is
         // cleared and redrawn once.
         MidpUtil.fillRectAtOrigin(graphics, 0xFFFFFF, 176, 220, true);
         needGraphicsRedraw=true;
         needCompleteRedraw=true;
         needHorizontalRedraw=true;
         needVerticalRedraw=true;
         needBackButtonRedraw=true;
      }

      // The strip above the bottom buttons is cleared only when the menu overlay is neither on its
      // last page nor turned on by flag 9.
      if ((needBackButtonRedraw)&&(!MidpUtil.isLastPage(listView, menuOptions, optionNames))&&(!(menuOptions[9]!=0))) {
         MidpUtil.fillRect(graphics, 0xFFFFFF, 0, 220-leftButtons2[0].getHeight()-2-55, 176, 220-(220-leftButtons2[0].getHeight()-2-55), true);
      } // clear over the border
      if (needCompleteRedraw) {

         MidpUtil.fillRect(graphics, 0xFFFFFF, 0, 0, 176, canvasHeight, true);

         // The upper box images use the highlighted set (offset 0) while the profile list is
         // active and the plain set (offset 1) otherwise.
         MidpUtil.drawSlider(graphics, buttonImages[4+(0==numberOfColumns?0:1)], buttonImages[0+(0==numberOfColumns?0:1)], buttonImages[2+(0==numberOfColumns?0:1)], arrowProperties[0]);

         if (sliderProperties[0][5]>=0) {
            MidpUtil.renderTextFramedDefault(graphics,(char[])textProperties.elementAt(sliderProperties[0][5]),(int[])cellImageProperties.elementAt(sliderProperties[0][5]), cellImages,true);
            MidpUtil.drawTriBar(graphics, 168, 8+buttonImages[4].getHeight(), MidpUtil.getScrollPercent((int[])cellImageProperties.elementAt(sliderProperties[0][5])), 0, canvasHeight-20, down, true, 2, 8);
         } else {
            // With no profile selected, labels[79] is centred in the upper box instead of a
            // description.
            MidpUtil.drawCharsSimple(graphics,      arrowProperties[0][12]+(arrowProperties[0][0])/2,
                    (canvasHeight+arrowProperties[0][13])>>1, labels[79],labels   [79].length,3);
         }

          MidpUtil.drawItems(graphics, arrowList[0], selectionBox[0], sliderProperties[0], downImages[(0==numberOfColumns?0:1)]);
         if (arrowList[0].size()>0) {
            // Markers show there is more above (sequence 1) and at the right edge (sequence 3) of
            // the list.
            if (MidpUtil.hasScrolled(sliderProperties[0])) {

               marker.sequenceIndex=1;
               marker.paintAt(graphics, arrowProperties[0][12], arrowProperties[0][13]);

            }
            if (MidpUtil.isLastItemVisible(sliderProperties[0], arrowList[0], selectionBox[0])) {

               marker.sequenceIndex=3;
               marker.paintAnchored(graphics, 176-arrowProperties[0][12], arrowProperties[0][13], 8);

            }
         }
      }

      // The && binds tighter than ||, so this runs either when flagged or whenever the menu is
      // neither on its last page nor shown by flag 9.
      if (needHorizontalRedraw||(!(MidpUtil.isLastPage(listView, menuOptions, optionNames)))&&(!(menuOptions[9]!=0))) {

         MidpUtil.fillRect(graphics, 0xFFFFFF, 0, 220-leftButtons2[0].getHeight()-2-55-downImages[0].getHeight()-1, 176, 55, true);

         // The lower box is highlighted while the editor or cell grid is active, the opposite of
         // the upper box.
         MidpUtil.drawSlider(graphics, buttonImages[4+(1!=numberOfColumns&&2!=numberOfColumns?1:0)], buttonImages[0+(1!=numberOfColumns&&2!=numberOfColumns?1:0)], buttonImages[2+(1!=numberOfColumns&&2!=numberOfColumns?1:0)], arrowProperties[1]);
         // Item 0 of the lower list shows the edit text; any other item shows the cell grid at the
         // rectangle held in the first viewport.
         if (sliderProperties[1][5]==0) {
             if (sliderProperties[0][5]>=0)
                MidpUtil.renderTextFramedDefault(graphics,(char[])cellImageStrings.elementAt(sliderProperties[0][5]),(int[])cellProperties.elementAt(sliderProperties[0][5]), cellImages,true);
         } else {
            int[] grid=(int[])cellProperties.elementAt(0);
            drawCells(graphics, grid[0], grid[1], grid[2], grid[3], cNum, rightGridButtonChoice);
         }

         MidpUtil.drawItems(graphics, arrowList[1], selectionBox[1], sliderProperties[1], downImages[(1!=numberOfColumns&&2!=numberOfColumns?1:0)]);
         needGraphicsRedraw=true;

      }

      if (needBackButtonRedraw)   {
         MidpUtil.drawMenu(graphics, listView, menuOptions, optionIndex, optionNames, false);
      }
      if (needVerticalRedraw||needBackButtonRedraw) {
         // Which buttons are painted depends on the active column; the options menu and the case
         // with no selection share one layout.
         if (numberOfColumns!=-1&&sliderProperties[0][5]!=-1) {
            if (numberOfColumns==1) paintButtons(graphics, false, 0, -1, 3, 1);
            else if (numberOfColumns==2) paintButtons(graphics, false, 0, -1, 4, 0);
            else if (numberOfColumns==0) paintButtons(graphics, false, 0, -1, 3, -1);
         } else paintButtons(graphics, false, 0, -1, 3, -1);
      }

      if (needGraphicsRedraw) {
         MidpUtil.fillRect(graphics, 0xffffff, 116, 135, 50, 10, true);
         // Status text is right anchored at x 166 inside the 50 by 10 area cleared above it.
         MidpUtil.drawCharsSimple(graphics, 166, 135, statusMessage,statusMessage.length, 8);
         needGraphicsRedraw=false;
      }

      // mark redraw statuses as false

      needCompleteRedraw=false;
      needHorizontalRedraw=false;
      needVerticalRedraw=false;
      needBackButtonRedraw=false;
      // Flags are cleared here before input is read so the key handling below can set them again
      // for the next frame.
      redrawPending=true;

      // While the menu is not on its last page it is redrawn every frame.
      if (!(MidpUtil.isLastPage(listView, menuOptions, optionNames)))    needBackButtonRedraw=true;

      if (numberOfColumns>=0) {

         if (numberOfColumns==0) {
            // Masks 0x2000 and 0x4000 move through profiles; the exact values 4096 and 32768
            // scroll the description and open the editor.
            if ((pressedKeys & 0x2000)!=0) {
                // navigates through the list of profiles
               MidpUtil.selectPrevious(sliderProperties[0], arrowList[0], selectionBox[0]);
               determineCellVisibility();
               needCompleteRedraw=true;
            }

            if ((pressedKeys & 0x4000)!=0) {
                // navigates through the list of profiles
               MidpUtil.selectNext(sliderProperties[0], arrowList[0], selectionBox[0]);
               determineCellVisibility();
               needHorizontalRedraw=true;
               needCompleteRedraw=true;
            }

            // Exact comparisons such as == 4096 only match when that single key was pressed this
            // frame.
            if ((pressedKeys==4096)) {
                // scrolls down through the description in the top box
               if (sliderProperties[0][5]!=-1) {
                  MidpUtil.scrollBy((int[])cellImageProperties.elementAt(sliderProperties[0][5]), 1);
               }
                needCompleteRedraw=true;
            }

            if (pressedKeys==32768) {
               showEditColumn();
               pressedKeys=0;
            }
         }
         if (numberOfColumns==1&&sliderProperties[0][5]>=0) {

                if (pressedKeys==32768) {
                   advanceToNextColumn();
                   pressedKeys=0;
                }

                if (pressedKeys==4096) {
                   showProfileColumn();
                }
                // The text cursor is drawn only when the menu is not covering the screen.
                if (!needBackButtonRedraw) {
                    MidpUtil.drawCursor(graphics, (int[])cellProperties.elementAt(sliderProperties[0][5]));
                }
               if (pressedKeys==8192) {
                  MidpUtil.moveCursor(((int[])cellProperties.elementAt(sliderProperties[0][5])),  ((char[])cellImageStrings.elementAt(sliderProperties[0][5])), -1);
                  MidpUtil.layoutTextDefault((int[])cellProperties.elementAt(sliderProperties[0][5]), ((char[])cellImageStrings.elementAt(sliderProperties[0][5])));
                  needHorizontalRedraw=true;
                  needGraphicsRedraw=true;
               }
               if (pressedKeys==16384) {
                  MidpUtil.moveCursor(((int[])cellProperties.elementAt(sliderProperties[0][5])), ((char[])cellImageStrings.elementAt(sliderProperties[0][5])), 1);
                  MidpUtil.layoutTextDefault((int[])cellProperties.elementAt(sliderProperties[0][5]), ((char[])cellImageStrings.elementAt(sliderProperties[0][5])));
                  needHorizontalRedraw=true;
                  needGraphicsRedraw=true;
               }
               // Held keys only show the button as pressed; the delete itself happens on the press
               // in the next check.
               if ((heldKeys&0x120000)!=0) {
                  w2[1].sequenceIndex=1;// press graphic
                  needHorizontalRedraw=true;
                  needVerticalRedraw=true;
                  needGraphicsRedraw=true;
               }
               if ((pressedKeys&0x120000)!=0) {
                  w2[1].sequenceIndex=0;// unpress button graphic
                  MidpUtil.deleteCurrentChar((int[])cellProperties.elementAt(sliderProperties[0][5]), ((char[])cellImageStrings.elementAt(sliderProperties[0][5])), true);
                  ((int[]) (cellProperties.elementAt(sliderProperties[0][5])))[14]=0;
                  MidpUtil.layoutTextDefault((int[])cellProperties.elementAt(sliderProperties[0][5]), ((char[])cellImageStrings.elementAt(sliderProperties[0][5])));
                  needHorizontalRedraw=true;
                  needVerticalRedraw=true;
                  needGraphicsRedraw=true;
               }
               if (pressedKeys==2048) {
                  int[] props=(int[]) cellProperties.elementAt(sliderProperties[0][5]);
                  // Key 2048 toggles slot 23 between 0 and 1.
                  props[23]=props[23]==0?1:0;
               }

               // Any key that maps to a single index is typed into the text; pressedKeys is
               // cleared so no later check in this frame also acts on it.
               if (MidpUtil.bitToIndex(pressedKeys)!=-1) {

                  cellImageStrings.setElementAt(MidpUtil.processKey((int[])cellProperties.elementAt(sliderProperties[0][5]), ((char[])cellImageStrings.elementAt(sliderProperties[0][5])), pressedKeys), sliderProperties[0][5]);

                  MidpUtil.layoutTextDefault((int[])cellProperties.elementAt(sliderProperties[0][5]), ((char[])cellImageStrings.elementAt(sliderProperties[0][5])));
                  pressedKeys=0;
                  needHorizontalRedraw=true;
                  needGraphicsRedraw=true;

               }

               if ((pressedKeys==65536)) {
                 startSearch();
               }
         }

         if (numberOfColumns==2) {
            if ((pressedKeys&0x20000)!=0) {
               w2[0].setFrameIndex(1);
               needVerticalRedraw=true;
            }
            if (heldKeys==131072) {
               w2[0].setFrameIndex(1);
               needVerticalRedraw=true;
            }

            if ((pressedKeys&0x20000)!=0) {
               showEditColumn();
               pressedKeys=0;
            }
            if (pressedKeys==16384) {

               rightGridButtonChoice++;
               // The choice stays between 0 and cellImages.length-2, since the last image is the
               // unselected frame and never a choice.
               if (rightGridButtonChoice>=cellImages.length-2) rightGridButtonChoice=cellImages.length-2;
               needHorizontalRedraw=true;
               needGraphicsRedraw=true;
               int[] grid=(int[])cellProperties.elementAt(0);
               layoutCellGrid(grid[2], grid[3]);
            }
            if (pressedKeys==8192) {
               rightGridButtonChoice--;
               if (rightGridButtonChoice<0) rightGridButtonChoice=0;
               needHorizontalRedraw=true;
               needGraphicsRedraw=true;
               int[] grid=(int[])cellProperties.elementAt(0);
               layoutCellGrid(grid[2], grid[3]);
            }
            if ((heldKeys&0x50000)!=0) {
               w2[4].setFrameIndex(1);
               needVerticalRedraw=true;
            }
            if ((pressedKeys&0x50000)!=0) {
               // insert the chosen cell into the text being edited
               w2[4].setFrameIndex(0);
               MidpUtil.syncBuffer(); // ready the character buffer

               // A tab followed by the chosen index as a character is the encoding inserted for a
               // cell.
               MidpUtil.appendString("\t");
               MidpUtil.appendChar((char)rightGridButtonChoice);
               MidpUtil.clearBuffer();

               cellImageStrings.setElementAt(MidpUtil.insertCharAt((char[])cellImageStrings.elementAt(sliderProperties[0][5]), ((int[])cellProperties.elementAt(sliderProperties[0][5])), MidpUtil.charBuffer, MidpUtil.bufferLength, ((int[]) cellProperties.elementAt(sliderProperties[0][5]))[10], true), sliderProperties[0][5]);
               ((int[]) cellProperties.elementAt(sliderProperties[0][5]))[14]=0;
               // After inserting, the lower list steps back one item and the editor becomes the
               // active column again.
               MidpUtil.selectPrevious(sliderProperties[1], arrowList[1], selectionBox[1]);
               needHorizontalRedraw=true;
               needGraphicsRedraw=true;
               needVerticalRedraw=true;
               numberOfColumns=1;
               pressedKeys=0;
            }
         }
             // General code for displaying options as a menu on the screen
         if (heldKeys==262144&&numberOfColumns!=2) {
           w2[3].setFrameIndex(1);
           needVerticalRedraw=true;
         }
         // The options key opens the menu everywhere but the cell grid, remembering the column to
         // return to.
         if (pressedKeys==262144&&numberOfColumns!=2) {
           w2[3].setFrameIndex(1);
           previousColumnMode=numberOfColumns;
           numberOfColumns=-1;
           MidpUtil.toggleFlag(menuOptions); // turn on overlay
           backButton.frame=1;
           s2.frame=1;
           needBackButtonRedraw=true;
           needVerticalRedraw=true;
         }
      } else if (numberOfColumns==-1) {
         if ((pressedKeys==4096)) {
            needBackButtonRedraw=true;
            optionIndex++;
            // Option selection wraps around in both directions.
            if (optionIndex>=optionNames.length) optionIndex=0;
         }

         if ((pressedKeys==32768)) {
            needBackButtonRedraw=true;
             optionIndex--;
            if (optionIndex<0) optionIndex=optionNames.length-1;
         }
          // exit the secondary menu
         if ((pressedKeys&0x50000)!=0) {
            needBackButtonRedraw=true;
            w2[3].setFrameIndex(0);
            numberOfColumns=previousColumnMode;
            if (numberOfColumns==1) {
               backButton.frame=0;
               s2.frame=0;
            }
            switch (optionIndex) {

               case 0:
               MidpUtil.toggleFlag(menuOptions); // turn off
               startSearch();
               break;
               case 1:
               MidpUtil.toggleFlag(menuOptions); // turn off
               advanceToNextColumn();
               pressedKeys=0;
               break;
               case 2:
                MidpUtil.toggleFlag(menuOptions); // turn off
                pressedKeys=0;

                if (sliderProperties[0][5]>=0)
                   upsertProfile(((Compatibility)profiles.elementAt(sliderProperties[0][5])), false);

               break;

               case 3:
                  // Option 3 resets all menu flags and leaves for state 10 with a full repaint
                  // pending; it returns at once, skipping the rest of the frame.
                  MidpUtil.resetFlags(menuOptions);
                  pendingMode=2;
                  setState(10);
                  pressedKeys=0;
                  redrawPending=false;
               return;

               default:
               MidpUtil.toggleFlag(menuOptions); // turn off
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

   public void showRoot(Graphics graphics) {
      enterState(cursor, true, 3);
      setState(8);
   }

   public void loadSearchProfile() {
      try {
         MidpUtil.openRecordStore(rmsParameters, true);
         // An empty store means nothing was saved, so defaults stay.
         if (MidpUtil.getRecordCount()==0) {
            MidpUtil.closeRecordStore();
         } else {
            profileRecordStore.load(MidpUtil.getRecord(1));
            applySearchProfile();
            MidpUtil.closeRecordStore();
         }
      } catch (Exception e3) {
         // On a read failure the store is deleted so the next start begins empty; if even that
         // fails the application closes.
         System.err.println("Can't read saved search profile"+e3.toString());
         // if the record store is corrupted somehow, delete it
         try {
            MidpUtil.openRecordStore(rmsParameters, true);
            MidpUtil.closeRecordStore();
            MidpUtil.deleteRecordStore();
         } catch (Exception e2) {
            midlet.destroyApp(true);
         }
      }
   }

   public void paintMenu(Graphics g) {
      drawLabels(g, 0);
      MidpUtil.drawSlider(g, buttonImages[4], buttonImages[0], buttonImages[2], menuLayout);
      drawTabs(g);
      paintButtons(g, true, 0, 4, 3, 5);
      drawPanels(g,0);
      MidpUtil.renderTextFramed(g, optionLabels[16], options[16],null, true, 0);

      for (int i=1; i<7; i++)
         MidpUtil.renderTextFramed(g, optionLabels[i+16], options[i+16], null, true, -1);
      drawMarkers(g);
      pressedKeys=0;
      // Forces a full repaint on the first frame after the menu.
      redrawPending=false;
   }
}
