import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable, BluetoothListener {

  public static Mid midlet;
  public static int state;
    public Image iconImage = null;
  public AnimatedSprite marker = null;
  public Image backgroundImage = null;
  public Image frameImage = null;
  public char[][] labels;
  public Image buttonImage = null;
  public Image bannerImage = null;
  public Image[] icons = null;
  static public int heldKeys, pressedKeys;
  public AnimatedSprite[] listRenderers = new AnimatedSprite[10 + 1];
  public AnimatedSprite[] buttons2 = new AnimatedSprite[6];
  public AnimatedSprite listView = new AnimatedSprite();
  public static AnimatedSprite font;
  public Image[] buttonImages = new Image[6];
  public Image[] arrowImages = new Image[2];
  public Image[] barImages = new Image[3];
  public AnimatedSprite[] panels = new AnimatedSprite[3];
  public int[] pageData;
  public int frame1;
  public char[][] labels2 = new char[4][];
  public String recordName = "recPASSWD";
  public byte[] savedBytes = null;
  public int[] countdownData;
  public boolean repaintPending = false;
  public int tabIndex = 0;
    public boolean active = false;
    public int highlight = 0;
    public Compatibility selectedRecord;
    public int rendererIndex = 10;
    static public boolean redrawPending = false;
    public int[] listLayout;
    public char[][] labelsB;
    public static Vector itemList = new Vector();
    public static Vector itemImages = new Vector();
  public Image helpImage = null;
      public Graphics helpGraphics;
      public boolean helpVisible = false;
    public int[] gaugeDataA; // scrolling state of the first detail text
  public int[] gaugeDataB; // scrolling state of the second detail text
  public char[][] normalLabels;
  public char[][] alternateLabels;
  public char[][] activeLabels;
  public int[] menuLayout2;
  public int listX, listY;
  public int scrollHeight = 0;
  public Vector entryNames = new Vector();

  public boolean inSubMenu = false;
  public long idleSince = 0;

  public int[] textLayoutA;
  public int[] textLayoutB;

  public long pendingSince = 0;
  public long lastQueryTime = 0;
   public int actionState = -1;
  public int pendingIndex = -1;
  public int queryIndex = -1;
   public int frame2 = 0;
   public char[][] fieldTexts = new char[25][];
   public int[] fieldLimits =  null;

   static public boolean confirmed2 = false;
   public Vector profileList = new Vector();

  public void paintPasswordPanel(Graphics g) {

    if(redrawPending == false) {
    
      MidpUtil.fillRectAtOrigin(g, 0x00ffffff, 176, 220, true);
      MidpUtil.drawImageAnchored(g, bannerImage, 166, 208, 40, true);

        if(state != 7) {
          MidpUtil.drawCharsSimple(g, 88, 40,
              labels[38], labels[38].length, 3);
        }
        else {
                   MidpUtil.drawCharsSimple(g, 88, 40,
              labels[54], labels[54].length, 3);
        }
        MidpUtil.drawImageAnchored(g, backgroundImage, 88, 60, 1, true);
        MidpUtil.renderTextFramedDefault(g, fieldTexts[0], pageData, null, true);
        redrawPending = true;
     if(state != 7){
       drawTextRow(g, labels2, frame1);
       if(repaintPending) {
            paintButtons(g, true, 0, 5, 3, -1);
        }
       else {
         if(pageData[9] != 0) {
           paintButtons(g, true, 0, 5, 3, 1);
        }
       else paintButtons(g, true, 0, 5, 3, -1);
        }
     }
     else {
       if(pageData[9] != 0) {
         paintButtons(g, true, 0, 5, 4, 1);
        }
       else paintButtons(g, true, 0, 5, 4, -1);
     }


    if(repaintPending && state != 7) {
    if(MidpUtil.isLastPage(listView, countdownData, labels2)) {
         buttons2[3].sequenceFrame = 1;
         buttons2[3].paintAnchored(g, 0, 220, 36);
    }

    }

      }

      if(!repaintPending) MidpUtil.drawCursor(g, pageData);

      if((pressedKeys & 0x8000) != 0 ) {
          if(repaintPending) {
            frame1--;
            if(frame1 < 0) {

                frame1 = 3;
            }
            redrawPending = false;
         }
      }

      if((pressedKeys & 0x1000) != 0 ) {
          if(repaintPending) {
            frame1++;
            if(frame1 > 3) {

                frame1 = 0;
          }
          redrawPending = false;
         }
      }



      if(state != 7) {
      if((heldKeys & 0x40000) != 0) {
          if(buttons2[3].sequenceFrame  == 0)redrawPending = false;
          buttons2[3].sequenceFrame = 1;



        }
       else {

        if(repaintPending) {
         buttons2[3].sequenceFrame = 1;

        }
      else buttons2[3].sequenceFrame = 0;
      }
      }
      else {
        if((heldKeys & 0x40000) != 0) {
          if(buttons2[4].sequenceFrame  == 0)redrawPending = false;
          buttons2[4].sequenceFrame = 1;



        }
       else buttons2[4].sequenceFrame = 0;


      }


      // while the options are shown this key acts as the select key
      if((pressedKeys & 0x10000) != 0 && repaintPending ) {
        pressedKeys = 262144;
      }

      if((pressedKeys & 0x40000) != 0 && repaintPending) {
            switch(frame1) {
                case 0: // save the password, or clear it when empty
                    savedBytes = null;
                    savedBytes = new byte[pageData[9]];

                    if(pageData[9] == 0) {
                        // clear
                        try{
                        MidpUtil.openRecordStore(recordName, true);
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
                        savedBytes = MidpUtil.charsToBytes(fieldTexts[0], pageData[9]);
                        // save
                        try{
                        MidpUtil.openRecordStore(recordName, true);
                        MidpUtil.saveRecord(1, savedBytes);
                        MidpUtil.closeRecordStore();
                        }
                        catch(Exception ex) {
                            System.err.println(" EXCEPTION REC" + ex.toString());
                        }
                        setStateWithFade(g, 10, 0x00ffffff);
                        pressedKeys = 0;
                        redrawPending = false;
                    }
                                   MidpUtil.resetFlags(countdownData);
                                                       repaintPending = false;
                                                       frame1 = 0;
                                                       buttons2[3].sequenceFrame = 0;
                                    pressedKeys = 0;
                                 heldKeys = 0;
                    break;
                case 1:
                     MidpUtil.resetFlags(countdownData);
                       repaintPending = false;
                       frame1 = 0;
                       buttons2[3].sequenceFrame = 0;
                    pressedKeys = 0;
                 heldKeys = 0;
                   prepareDetails(13, 5,  2);
                    setState(9);

                  g.setClip(0, 220 -  barImages[1].getHeight() - (listView.frameHeight * 4), listView.frameWidth, listView.frameHeight*4);

                    g.setColor(0x00ffffff);
                  g.fillRect(0, 220 -  barImages[1].getHeight() - (listView.frameHeight * 4), listView.frameWidth, listView.frameHeight * 4);

                    break;
                case 2:
                    buttons2[3].sequenceFrame = 0;
                    frame1 = 0;
                    repaintPending = false;
                    MidpUtil.resetFlags(countdownData);
                    setState(10);
                   pressedKeys = 0;
                    redrawPending = false;
                    break;
                case 3:
                    MidpUtil.toggleFlag(countdownData);
                    frame1 = 0;
                     repaintPending = false;
                    redrawPending = false;

                    pressedKeys = 0;
                    break;
            }
            }

      if(state != 7) {
      if((pressedKeys & 0x40000) != 0 && !repaintPending) {//edit mode
       MidpUtil.setLayoutFont(pageData, font, 1, null, 50,  5);
       MidpUtil.setProperty(pageData, 10, -1);
       MidpUtil.renderTextFramedDefault(g, fieldTexts[0], pageData, null, true);
       MidpUtil.moveCursor(pageData, fieldTexts[0], pageData[9]);
       MidpUtil.toggleFlag(countdownData);

        repaintPending = true;


        pressedKeys = 0;
        redrawPending = false;
      }
      }
    else {
      if((pressedKeys & 0x40000) != 0 &&  state == 7) { // check the entered password
        int i1 = 0;

                                   if(savedBytes.length != pageData[9]) {
                                          setState(-2);
                                          return;
                                   }


                              for(i1 = 0; i1 < pageData[9]; i1++) {
                               if(savedBytes[i1] != (byte)fieldTexts[0][i1])
                               {
                                 setState(-2);
                                return;
                               }
                               else setStateWithFade(g, 10,0x00ffffff );
                              }


        pressedKeys = 0;
        redrawPending = false;
                              }
        }
      if((heldKeys & 0x20000) != 0) {
          if(buttons2[1].sequenceFrame  == 0)redrawPending = false;
          buttons2[1].sequenceFrame = 1;

        }
       else buttons2[1].sequenceFrame = 0;

       if(pressedKeys != 0 && !repaintPending) {
        if(pageData[9] < 10)
        paintProfile(g, false, 0);
         else {
           paintProfile(g, true, 0);
         }
        }

        pressedKeys = 0;

        if(heldKeys != 0) {
        redrawPending = false;
        }
        heldKeys = 0;
        }
  public void initLayoutData() {
    itemsReset();
    listLayout = MidpUtil.createTiledLayout(LayoutData.coordinateValues[0],
                                        LayoutData.coordinateValues[1], 32,
                                        buttonImages[4].getWidth() - 20, 1, 0, 2, 0, 1, 3,
                                        6, 6);
    for(int i3 = 0; i3 < profileList.size(); i3++) {
      try {
      MidpUtil.addItem(((Compatibility)(profileList.elementAt(i3))).getValue(3), itemList, itemImages, listLayout, arrowImages[0], 0, 0);
          }
      catch(Exception e) {
        profileList.removeElementAt(i3);
      }
    }
    if(profileList.size() > 0) {

    MidpUtil.selectFirst(listLayout, itemList, itemImages);
    selectedRecord = (Compatibility)(profileList.elementAt(0));
    rendererIndex = selectedRecord.getValue(21)[0] - 5;
    }

  }
  public  void refreshList() {
    MidpUtil.clearItems(itemList, itemImages, listLayout);
    for(int i3 = 0; i3 < profileList.size(); i3++) {
      MidpUtil.addItem(((Compatibility)(profileList.elementAt(i3))).getValue(3), itemList, itemImages, listLayout, arrowImages[0], 0, 0);
    }
    if(profileList.size() > 0) {
      MidpUtil.selectFirst(listLayout, itemList, itemImages);
      selectedRecord = (Compatibility)(profileList.elementAt(0));
      rendererIndex = selectedRecord.getValue(21)[0] - 5;
      highlight = 0;
      MidpUtil.layoutChars(gaugeDataA, (selectedRecord.attributes[0]));
      MidpUtil.layoutChars(gaugeDataB, (selectedRecord.attributes[19]));
      }
  }
    public void addText(char[] record) {

		MidpUtil.removeItem(record, itemList, itemImages, listLayout);


  }

    public void paintHelp(Graphics g) {
     helpGraphics = helpImage.getGraphics();
      paintList(helpGraphics);
      MidpUtil.drawImageAnchored(g, helpImage, 0, 0, 0, false);

                                          if(!MidpUtil.isLastPage(listView, countdownData, labelsB) )helpVisible = true;
                                          else if(!active)helpVisible = false;
    if(helpVisible) {
    MidpUtil.drawMenu(g, listView, countdownData, tabIndex, labelsB, false);
    paintButtons(g, true, 0, 0, 3, -1);
    }
      }

  public void paintList(Graphics g) {

    if(redrawPending == false ) {
      MidpUtil.fillRectAtOrigin(g, 0x00ffffff, 176, 220, true);
      MidpUtil.drawSlider(g, buttonImages[4], buttonImages[0], buttonImages[2], fieldLimits);
      MidpUtil.drawItems(g, itemList, itemImages, listLayout, arrowImages[0]);

        if(profileList.size() > 0) {
        if(MidpUtil.isLastItemVisible(listLayout, itemList, itemImages)) {
          marker.sequenceFrame = 3;
          marker.paintAt(g, LayoutData.sizeValues[1], LayoutData.sizeValues[2]);
          }
        if(MidpUtil.hasScrolled(listLayout)) {
          marker.sequenceFrame = 1;
          marker.paintAt(g, LayoutData.sizeValues[0], LayoutData.sizeValues[2]);
          }
        }
      if(selectedRecord != null) {
        MidpUtil.drawCharsSimple(g, LayoutData.coordinateValues[2], LayoutData.coordinateValues[3], labels[84], labels[84].length, 24);
        MidpUtil.drawCharsSimple(g, LayoutData.coordinateValues[4], LayoutData.coordinateValues[5], labels[65], labels[65].length, 24);
        if(selectedRecord.attributes[0] != null && selectedRecord.attributes[0][0] != '\u0001')
          MidpUtil.drawScrolledChars(g, LayoutData.coordinateValues[6], LayoutData.coordinateValues[7], selectedRecord.attributes[0], gaugeDataA, 20);
        else MidpUtil.drawCharsSimple(g, LayoutData.coordinateValues[6], LayoutData.coordinateValues[7], labels[115], labels[115].length, 20);
        if(selectedRecord.attributes[19] != null && selectedRecord.attributes[19][0] != '\u0001')
          MidpUtil.drawScrolledChars(g, LayoutData.coordinateValues[8], LayoutData.coordinateValues[9], selectedRecord.attributes[19], gaugeDataB, 20);
        else MidpUtil.drawCharsSimple(g, LayoutData.coordinateValues[8], LayoutData.coordinateValues[9], labels[115], labels[115].length, 20);
      }
      else MidpUtil.drawCharsSimple(g, 88, 110,
              labels[50], labels[50].length, 3);


      paintButtons(g, true, 0, 0, 3, -1);

      redrawPending = true;

      }



    if(selectedRecord != null) {
    listRenderers[rendererIndex].paintAt(g, LayoutData.coordinateValues[12], LayoutData.coordinateValues[13]);
    listRenderers[rendererIndex].advanceFrame();
    }
    if((heldKeys & 0x40000) != 0) {
      if(!active) {
        buttons2[3].sequenceFrame = 1;
       redrawPending = false;
      }
    }
    if(selectedRecord != null) {
      if(selectedRecord.attributes[19] != null)if(selectedRecord.attributes[19][0] != '\u0001')
        if(!MidpUtil.advanceScroll(gaugeDataB)) redrawPending = false;
      if(selectedRecord.attributes[0] != null) if(selectedRecord.attributes[0][0] != '\u0001')
        if(!MidpUtil.advanceScroll(gaugeDataA)) redrawPending = false;
    }



      if((pressedKeys & 0x40000) != 0 || ((pressedKeys & 0x10000) != 0 && active)) {
      if(!active) {
        active = true;
        tabIndex = 0;
        MidpUtil.toggleFlag(countdownData);
        redrawPending = false;
        }
      else {
         active = false;
       buttons2[3].sequenceFrame = 0;
       MidpUtil.toggleFlag(countdownData);
       switch(tabIndex) {
        case 0:
         if(selectedRecord != null) {
          enterState(selectedRecord, false, 0);
          setState(8);
        }


          redrawPending = false;

        MidpUtil.resetFlags(countdownData);
          break;
        case 1: // delete
          if(selectedRecord != null) {
            removeProfile(selectedRecord);
             if(confirmed2 == false) {

              addText(selectedRecord.attributes[3]);
              if(profileList.size() > 0) {
                 if(highlight > profileList.size() - 1) highlight = profileList.size() - 1;
                 selectedRecord = (Compatibility)(profileList.elementAt(highlight));
                 MidpUtil.selectIndex(listLayout, itemList, itemImages, highlight, 0);
                 MidpUtil.adjustScroll(listLayout, itemList, itemImages);
                 rendererIndex = selectedRecord.getValue(21)[0] - 5;
                 MidpUtil.layoutChars(gaugeDataA, (selectedRecord.attributes[0]));
                 MidpUtil.layoutChars(gaugeDataB, (selectedRecord.attributes[19]));

                }

              else  {
                   highlight = 0;
                   selectedRecord = null;
                  rendererIndex = 10;
                }
            }
            else {
              confirmed2 = false;
                setState(10);
                redrawPending = false;
                 refreshList();
                if(profileList.size() > 0) {
                MidpUtil.layoutChars(gaugeDataA, (selectedRecord.attributes[0]));
                MidpUtil.layoutChars(gaugeDataB, (selectedRecord.attributes[19]));
                }
               MidpUtil.resetFlags(countdownData);

            }


          }

        redrawPending = false;
                  MidpUtil.resetFlags(countdownData);
          break;
        case 2: // new
          enterState(new Compatibility(true), true, 0);
          setState(8);
          redrawPending = false;
          MidpUtil.resetFlags(countdownData);
          if(profileList.size() > 0) {
          MidpUtil.layoutChars(gaugeDataA, (selectedRecord.attributes[0]));
          MidpUtil.layoutChars(gaugeDataB, (selectedRecord.attributes[19]));
         }
          break;
        case 3: //refresh list
        setState(10);
        redrawPending = false;
                 refreshList();
                                MidpUtil.resetFlags(countdownData);
                                if(profileList.size() > 0) {
                                MidpUtil.layoutChars(gaugeDataA, (selectedRecord.attributes[0]));
                                MidpUtil.layoutChars(gaugeDataB, (selectedRecord.attributes[19]));
                                }
          break;
        case 4:
          redrawPending = false;
         break;
          }
        }



      }

      if((heldKeys & 0x1000) != 0 && active) {
        tabIndex++;
      if(tabIndex > labelsB.length - 1) {

        tabIndex = 0;
      }
      }
      if((heldKeys & 0x8000) != 0 && active) {
        tabIndex--;
        if(tabIndex < 0) {
         tabIndex = labelsB.length - 1;
       }
      }

      if((heldKeys & 0x2000) != 0 && !active) {
      if(profileList.size() > 0) {
      highlight-=1;
      if(highlight < 0) {
        highlight = 0;
      }

       selectedRecord = (Compatibility)(profileList.elementAt(highlight));

       MidpUtil.selectPrevious(listLayout, itemList, itemImages);
       rendererIndex = selectedRecord.getValue(21)[0] - 5;
       MidpUtil.layoutChars(gaugeDataA, (selectedRecord.attributes[0]));
       MidpUtil.layoutChars(gaugeDataB, (selectedRecord.attributes[19]));
      }
        redrawPending = false;
       }
      if((heldKeys & 0x4000) != 0 && !active) {
      if(profileList.size() > 0){
        highlight+=1;
        if(highlight > profileList.size() - 1) {
         highlight = profileList.size() - 1;
        }
       selectedRecord = (Compatibility)(profileList.elementAt(highlight));

       MidpUtil.selectNext(listLayout, itemList, itemImages);
       rendererIndex = selectedRecord.getValue(21)[0] - 5;
       MidpUtil.layoutChars(gaugeDataA, (selectedRecord.attributes[0]));
       MidpUtil.layoutChars(gaugeDataB, (selectedRecord.attributes[19]));
      }
        redrawPending = false;
      }


                heldKeys = 0;
                pressedKeys = 0;
    }




  public void initMenuLayout() {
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
              actionState = -1;
   menuLayout2 = MidpUtil.createViewport(buttonImages[4], buttonImages[0], buttonImages[2],
                                          1, barImages[2].getHeight() + 20,
                                          203 - buttonImages[0].getHeight() - (barImages[2].getHeight() + 20),
                                          0);

   scrollHeight = 203 - buttonImages[0].getHeight() - (barImages[2].getHeight() + 20);

   listX = 1 + (buttonImages[2].getWidth() >> 1) + 5;
   listY = barImages[2].getHeight() + 20 + buttonImages[4].getHeight() + 5;

   textLayoutA = MidpUtil.createTextBox(15, 15, 115);
   textLayoutB = MidpUtil.createTextBox(15, 15, 115);
  }

  public synchronized void updateTimers() {
    if(actionState == -1 && inSubMenu) { // 20 second idle timeout
      if(System.currentTimeMillis() - idleSince > 20000) {
        startBrowsing();
      }
    }
    if(actionState == 2 && (System.currentTimeMillis() - lastQueryTime > 10000)) { // 10 second timeout, the entry gets the timeout label
      entryNames.setElementAt(labels[14], queryIndex);

      redrawPending = false;
      continueBrowse(queryIndex);
    }


  if(pressedKeys == 2048) LogScreen.show(midlet, this);


    if(actionState == 3 && System.currentTimeMillis() - pendingSince > 10000) { // 10 second timeout
        entryNames.setElementAt(labels[14], pendingIndex);
        redrawPending = false;
        continueBrowse(pendingIndex);
    }
  }

  }
