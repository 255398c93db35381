import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable, BluetoothListener {
    public static Mid midlet;
    public static boolean immediateRedraw = false;
    public static int heldKeys = 0;
    public static int pressedKeys = 0;
    public static final char[] punctuationChars = {'.', ',', ':', ';', '/', '\\', '(', ')', '[', ']', '<', '>', '-', '+', '=', '*',
            '_', '%', '?', '#', '$', '?', '?', '!', '?', '@', '~'};
    public static AnimatedSprite font;
    public AnimatedSprite firstButton = null;
    public AnimatedSprite focusedItem = null;
    public Image scrollBarImage = null;
    public Image frameImage = null;
    public char[][] labels;
    public Image buttonImage = null;
    public Image bannerImage = null;
    public Image[] icons = null;
    public AnimatedSprite[] listRenderers = new AnimatedSprite[11];
    public AnimatedSprite[] buttons = new AnimatedSprite[6];
    public AnimatedSprite[] buttons2 = new AnimatedSprite[6];
    public AnimatedSprite listView = new AnimatedSprite();
    public Image[] buttonImages = new Image[6];
    public Image[] arrowImages = new Image[2];
    public Image[] barImages = new Image[3];
    public Compatibility cursor;
    public static Vector profiles = new Vector();
    public static Vector profileNames = new Vector();
    public static BluetoothServer connectionInfo;
    public int scrollOffset = 0;
    public int loadingPhase = 0;
    public char[][] labels2 = new char[4][];
    public boolean progressVisible = false;
    public char[][] normalLabels;
    public char[][] alternateLabels;
    public char[][] activeLabels;
    public int[] menuLayout2;
    public int listX;
    public int listY;
    public int menuSelection;
    public boolean menuNeedsInit = true;
    public boolean active = false;
    public int selectedIndex = 0;
    public int firstVisibleIndex = 0;
    public int scrollHeight = 0;
    public Vector displayTexts = new Vector();
    public Vector entryNames = new Vector();
    public Vector entryValues = new Vector();
    public Vector entryObjects = new Vector();
    public boolean inSubMenu = false;
    public long idleSince = 0L;
    public int[] textLayoutA;
    public int[] textLayoutB;
    public long pendingSince = 0L;
    public long lastQueryTime = 0L;
    // -1 idle, 0 device inquiry, 1 service search, 2 sending request, 3 awaiting reply, 4 inquiry finished
    public int actionState = -1;
    public boolean browsing = false;
    public int pendingIndex = -1;
    public int queryIndex = -1;
    public static int canvasHeight;
    public int[][] headerData = new int[2][];
    public Vector[] columnLists = new Vector[2];
    public Vector[] columnViews = new Vector[2];
    public int[][] columnStates = new int[2][];
    public int columnCount = 1;
    public char[][] optionNames;
    public int optionIndex = 0;
    public boolean clearColumns = true;
    public boolean fullRepaint = true;
    public boolean redraw = true;
    public Image[] cellImages;
    public AnimatedSprite gridCursor;
    public int frame2 = 0;
    public int resultCount = 0;
    public Vector pendingData = new Vector();
    public Vector cellData = new Vector();
    public char[] statusText;
    public Compatibility profileRecord = new Compatibility(false);
    public int[] countdownData;
    public int[] menuColors = null;

    /**
     * Called by the scanner when a service search ends. When services were found, only the first
     * UUID is used to send the profile request. Otherwise the row gets its device name back and
     * the label is set to labels[19]. Then browsing moves on to the next device.
     */
    public synchronized void onServicesDiscovered(int deviceIndex, ServiceRecord[] records, String[] uuids, int count) {
        try {
            immediateRedraw = false;
            if (count > 0) {
                queryEntry(uuids[0], deviceIndex);
            } else {
                actionState = -1;
                displayTexts.setElementAt(BluetoothScanner.getDeviceNames()[deviceIndex], deviceIndex);
                entryNames.setElementAt(labels[19], deviceIndex);
                if (deviceIndex == selectedIndex) {
                    MidpUtil.layoutChars(textLayoutB, labels[19]);
                    MidpUtil.layoutString(textLayoutA, BluetoothScanner.getDeviceNames()[deviceIndex]);
                }
                continueBrowse(deviceIndex);
            }
        } catch (Exception e) {
        }
    }

    public synchronized void paintMenu2(Graphics graphics) {
        // The short menu (alternateLabels) is used while any search, request or submenu is active.
        // Its entries are handled by the second switch below.
        if (!browsing && actionState == -1 && !inSubMenu) {
            activeLabels = normalLabels;
        } else {
            activeLabels = alternateLabels;
        }
        prepareFrame();

        // immediateRedraw false means the whole list must be repainted on the next frame. Any
        // state change clears it.
        if (!immediateRedraw) {
            MidpUtil.fillRectAtOrigin(graphics, 0xFFFFFF, 176, 220, true);
            MidpUtil.drawSlider(graphics, buttonImages[4], buttonImages[0], buttonImages[2], menuLayout2);
            MidpUtil.drawTiledText(graphics, arrowImages[0], 10, menuLayout2[13] + 2, menuColors, font, labels[59], 1, 0, 32);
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
                        int fitLen = MidpUtil.fitCharCount(font, (char[]) entryNames.elementAt(i), ((char[]) entryNames.elementAt(i)).length, MidpUtil.letterSpacing, 115);
                        MidpUtil.drawCharsSimple(graphics, textX, listY + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5) + (listRenderers[0].frameHeight >> 1) + 2 + 2, (char[]) entryNames.elementAt(i), fitLen + 1, 2);
                        if (i == selectedIndex) {
                            MidpUtil.drawRect(graphics, 0x77BFFF, listX - 2, listY - 2 + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5), 164 - listX - 2, listRenderers[0].frameHeight + 2, true);
                        }
                    } catch (Exception e) {
                    }
                }
                if (selectedIndex != displayTexts.size() - 1) {
                    // The bar position is a percentage: row 3 of 10 gives 3*100/10 = 30. On the
                    // last row the formula would give only 90, so 100 is passed directly.
                    MidpUtil.drawTriBar(graphics, 168, menuLayout2[13] + buttonImages[4].getHeight(), (selectedIndex * 100) / displayTexts.size(), 0, scrollHeight - 20, scrollBarImage, true, 2, 8);
                } else {
                    MidpUtil.drawTriBar(graphics, 168, menuLayout2[13] + buttonImages[4].getHeight(), 100, 0, scrollHeight - 20, scrollBarImage, true, 2, 8);
                }
            }
        }
        // Icons and the scrolling text of the selected row are redrawn on every frame, even when
        // the static part is skipped, so the animations keep moving.
        if (countdownData[9] == 0 && displayTexts.size() > 0) {
            try {
                for (int i = firstVisibleIndex; i < firstVisibleIndex + 4 && i < displayTexts.size(); i++) {
                    if (entryObjects.elementAt(i) instanceof String) {
                        listRenderers[10].paintAt(graphics, listX, listY + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5));
                        listRenderers[10].advanceFrame();
                    } else if (entryObjects.elementAt(i) instanceof Compatibility) {
                        int iconIdx = getIconIndex((Compatibility) entryObjects.elementAt(i));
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
                        MidpUtil.drawScrolledChars(graphics, textX, listY + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5) + (listRenderers[0].frameHeight >> 1) + 2 + 2, (char[]) entryNames.elementAt(i), textLayoutB, 2);
                        MidpUtil.advanceScroll(textLayoutA);
                        MidpUtil.advanceScroll(textLayoutB);
                        MidpUtil.drawRect(graphics, 0x77BFFF, listX - 2, listY - 2 + (i - firstVisibleIndex) * (listRenderers[0].frameHeight + 5), 164 - listX - 2, listRenderers[0].frameHeight + 2, true);
                    }
                }
            } catch (Exception e) {
            }
        }
        //menu slides
        if (menuNeedsInit || !immediateRedraw) {
            MidpUtil.drawMenu(graphics, listView, countdownData, menuSelection, activeLabels, false);
            paintButtons(graphics, true, 0, 1, 3, -1);
            menuNeedsInit = false;
            immediateRedraw = true;
        }
        if (!MidpUtil.isLastPage(listView, countdownData, activeLabels)) {
            if (countdownData[9] == 0) {
                immediateRedraw = false;
            } else {
                menuNeedsInit = true;
            }
        }
        if (actionState != -1) {
            MidpUtil.drawCharsSimple(graphics, 176, 28, labels[92], labels[92].length, 8);
        }
        if (countdownData[9] == 1) {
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
                if (actionState == -1 && !inSubMenu) {
                    MidpUtil.resetFlags(countdownData);
                    buttons2[3].frame = 0;
                    immediateRedraw = false;
                    switch (menuSelection) {
                        case 0:
                            startBrowsing();
                            break;
                        case 1:
                            openSelectedEntry(graphics);
                            break;
                        case 2:
                            resetView(graphics);
                            setStateWithFade(graphics, 2, 0xFFFFFF);
                            break;
                        case 3:
                            inSubMenu = true;
                            startBrowsing();
                            break;
                        case 4:
                            goHome(graphics);
                            break;
                    }
                } else {
                    MidpUtil.toggleFlag(countdownData);
                    buttons2[3].frame = 0;
                    immediateRedraw = false;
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
                if (countdownData[9] == 0) {
                    immediateRedraw = false;
                } else {
                    menuNeedsInit = true;
                }
            }
        } else {
            if ((heldKeys & 0x40000) != 0) {
                buttons2[3].frame = 1;
            }
            if (pressedKeys == 262144) {
                MidpUtil.toggleFlag(countdownData);
                pressedKeys = 0;
            }
            if (pressedKeys == 65536) {
                if (actionState == -1) {
                    if (displayTexts.size() == 0) {
                        startBrowsing();
                    } else if (MidpUtil.equalChars((char[]) entryNames.elementAt(selectedIndex), labels[15])) {
                        resetView(graphics);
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
                        MidpUtil.layoutString(textLayoutA, (String) displayTexts.elementAt(selectedIndex));
                    }
                    if (displayTexts.elementAt(selectedIndex) instanceof char[]) {
                        MidpUtil.layoutChars(textLayoutA, (char[]) displayTexts.elementAt(selectedIndex));
                    }
                    MidpUtil.layoutChars(textLayoutB, (char[]) entryNames.elementAt(selectedIndex));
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
                        MidpUtil.layoutString(textLayoutA, (String) displayTexts.elementAt(selectedIndex));
                    }
                    if (displayTexts.elementAt(selectedIndex) instanceof char[]) {
                        MidpUtil.layoutChars(textLayoutA, (char[]) displayTexts.elementAt(selectedIndex));
                    }
                    MidpUtil.layoutChars(textLayoutB, (char[]) entryNames.elementAt(selectedIndex));
                }
            }
        }
        if (pressedKeys != 0) {
            pressedKeys = 0;
            immediateRedraw = false;
        }

    }

    /**
     * entryObjects is left alone here. onDeviceFound adds one element to it for every new device,
     * just as it does for the other lists.
     */
    private void clearLists() {
        displayTexts.removeAllElements();
        entryNames.removeAllElements();
        entryValues.removeAllElements();
        profiles.removeAllElements();
        profileNames.removeAllElements();
        clearLists2();
    }

    private void startBrowsing() {
        browsing = true;
        actionState = 0;
        clearLists();
        try {
            BluetoothScanner.startDiscovery(this);
        } catch (Exception e) {
        }
        immediateRedraw = false;
    }

    private void goHome(Graphics graphics) {
        MidpUtil.resetFlags(countdownData);
        setStateWithFade(graphics, 10, 0xFFFFFF);
        cancelAction(graphics);
        inSubMenu = false;
        immediateRedraw = false;
        actionState = -1;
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
     * State 0 leaves actionState alone. The inquiry's completion callback calls continueBrowse,
     * and since browsing is now false, that returns actionState to -1. State 3 goes through
     * continueBrowse for the same reason.
     */
    private void cancelAction(Graphics graphics) {
        inSubMenu = false;
        browsing = false;
        if (actionState == 0) {
            BluetoothScanner.stopInquiry();
        } else if (actionState == 1) {
            BluetoothScanner.stopServiceSearch();
            actionState = -1;
        } else if (actionState == 2) {
            DataSender.stop();
            actionState = -1;
        } else if (actionState == 3) {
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
     * getProfileState gives -2 for no signal. -1 means no state, and then a match score over 50
     * selects signal 4 instead of 0. States 0 to 2 map to signals 1, 3 and 2.
     */
    public void notifyRecordStatus(Compatibility li) {
        try {
            int state = getProfileState(li);
            if (state == -1) {
                if (profileRecord.matchScore(li) > 50) {
                    MidpUtil.signal(4, 1, true);
                } else {
                    MidpUtil.signal(0, 1, true);
                }
            } else if (state != -2) {
                if (state == 0) {
                    MidpUtil.signal(1, 1, true);
                }
                if (state == 1) {
                    MidpUtil.signal(3, 1, true);
                }
                if (state == 2) {
                    MidpUtil.signal(2, 1, true);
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
            int idx = findRecordIndex(MidpUtil.readRecordString(connectionInfo.getReceivedData()));
            if (idx == -1) {
                notifyRecordStatus(li);
                profiles.addElement(li);
                profileNames.addElement(MidpUtil.readRecordString(connectionInfo.getReceivedData()));
                if (li.getValue(3) != null) {
                    addValue(li.getValue(3));
                } else {
                    MidpUtil.clearBuffer();
                    MidpUtil.appendChars(labels[115]);
                    addValue(MidpUtil.getBufferChars());
                }
            } else {
                profiles.setElementAt(li, idx);
                drawTextLine(li.getValue(3), idx);
            }
        }
    }

    public synchronized void onConnectionOpened(Object connection) {
        statusText = labels[102];
        redraw = true;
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
            redraw = true;
            if (MidpUtil.readRecordType(conn.getReceivedData()) == 0) {
                immediateRedraw = false;

                Compatibility otherProfile = new Compatibility(true);
                try {
                    otherProfile.load(MidpUtil.stripRecordHeader(conn.getReceivedData(), true, true));
                    addRecord(otherProfile);

                    // The reply is sent back to the address read from the incoming record, with
                    // progress id 1. That id is below 100, so onProgress ignores it.
                    DataSender.send(MidpUtil.buildRecord(1, connectionInfo.getServerUrl(), cursor.save()), MidpUtil.readRecordString(conn.getReceivedData()), this, 1);
                    System.gc();
                } catch (Exception e) {
                    LogScreen.appendLog(new StringBuffer().append(" ON PROFILE SEND IN REQUEST:").append(e.toString()).toString());
                }
            } else if (MidpUtil.readRecordType(conn.getReceivedData()) == 1) {
                immediateRedraw = false;

                Compatibility profile = new Compatibility(true);
                int idx = -1;
                try {
                    profile.load(MidpUtil.stripRecordHeader(conn.getReceivedData(), true, true));
                    String peer = MidpUtil.readRecordName(conn.getReceivedData());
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
                            MidpUtil.layoutChars(textLayoutB, labels[15]);
                            MidpUtil.layoutChars(textLayoutA, (char[]) displayTexts.elementAt(selectedIndex));
                        }
                        entryNames.setElementAt(labels[15], idx);
                        entryObjects.setElementAt(profile, idx);
                    }
                    addRecord(profile);
                    System.gc();
                } catch (Exception e) {
                }
                // A reply ends the wait for this device, and browsing resumes after the row that
                // sent the request (pendingIndex).
                actionState = -1;
                continueBrowse(pendingIndex);
            } else if (MidpUtil.readRecordType(conn.getReceivedData()) == 2) {
                fullRepaint = true;
                try {
                    int idx = findNameIndex(MidpUtil.readRecordString(conn.getReceivedData()));
                    if (idx != -1) {
                        updateValueText(idx, MidpUtil.readCharSequence(MidpUtil.stripRecordHeader(conn.getReceivedData(), true, true)), true);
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
     * Only errors on cell ids (200 and up) change the status line.
     */
    public synchronized void onError(int code) {
        if (code >= 200) {
            redraw = true;
            statusText = labels[101];
        }
    }

    public synchronized void onProgress(int id, int action) {
        // Ids from 200 up belong to cell data. id % 200 picks the entry in pendingData and
        // cellData, which must both already hold that index.
        if (id >= 200) {
            try {
                if (1 == action) {
                    int index = id % 200;
                    updateValueTextPart(index, (char[]) pendingData.elementAt(index), ((int[]) cellData.elementAt(index))[9], false);
                    MidpUtil.resetLayout((int[]) cellData.elementAt(index));
                    updateCellLayout();
                    clearColumns = true;
                    fullRepaint = true;
                    redraw = true;
                    statusText = labels[103];
                    LayoutData.rowCount--;
                } else if (2 == action) {
                    redraw = true;
                    statusText = labels[55];
                }
            } catch (Exception e) {
            }
        }
        // ids 100..199 are replies to profile requests sent by queryEntry
        if (id >= 100 & id < 200) {
            immediateRedraw = false;
            if (action == 2) {
                entryNames.setElementAt(labels[16], id % 100);
                if (id % 100 == selectedIndex) {
                    MidpUtil.layoutChars(textLayoutB, labels[16]);
                }
                actionState = -1;
                continueBrowse(id % 100);
            } else if (action == 1) {
                pendingIndex = id % 100;
                entryNames.setElementAt(labels[17], id % 100);
                if (id % 100 == selectedIndex) {
                    MidpUtil.layoutChars(textLayoutB, labels[17]);
                }
                pendingSince = System.currentTimeMillis();
                actionState = 3;
            }
        }
    }

    /**
     * The inquiry has finished. Starting at -1 makes the service walk begin with row 0.
     */
    public synchronized void onDevicesDiscovered(RemoteDevice[] devices, String[] names, String[] uuids, int count) {
        immediateRedraw = false;
        actionState = 4;
        continueBrowse(-1);
    }

    /**
     * Each found device adds one element to each of the four parallel vectors. Every later index
     * lookup relies on the four vectors staying the same length. The newest device becomes the
     * selection, and the window is scrolled so it is visible.
     */
    public synchronized void onDeviceFound(RemoteDevice device, String name, String uuid) {
        immediateRedraw = false;
        displayTexts.addElement(name);
        entryNames.addElement(labels[18]);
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
        MidpUtil.layoutString(textLayoutA, name);
        MidpUtil.layoutChars(textLayoutB, labels[18]);
    }

    /**
     * Passing -1 starts the walk at row 0, because the index is incremented before browseEntry.
     * After a cancel, browsing is false, so this only returns actionState to idle.
     */
    public synchronized void continueBrowse(int lastIndex) {
        if (!browsing) {
            actionState = -1;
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
                immediateRedraw = false;
                actionState = 1;
                entryNames.setElementAt(labels[20], index);
                if (index == selectedIndex) {
                    MidpUtil.layoutChars(textLayoutB, labels[20]);
                }
                BluetoothScanner.startServiceSearch(index, BluetoothScanner.getFoundDevices()[index], this);
            } catch (Exception e) {
            }
        } else {
            browsing = false;
            actionState = -1;
            idleSince = System.currentTimeMillis();
        }
    }

    /**
     * Marks the row as sending (state 2) and stores the UUID in entryValues. That makes the row no
     * longer match "world", so later opens query it directly. Progress arrives under id 100 + row.
     */
    public synchronized void queryEntry(String uuid, int queryIndex) {
        try {
            actionState = 2;
            lastQueryTime = System.currentTimeMillis();
            this.queryIndex = queryIndex;
            entryNames.setElementAt(labels[21], queryIndex);
            if (queryIndex == selectedIndex) {
                MidpUtil.layoutChars(textLayoutB, labels[21]);
            }
            entryValues.setElementAt(uuid, queryIndex);
            DataSender.send(MidpUtil.buildRecord(0, connectionInfo.getServerUrl(), cursor.save()), uuid, this, 100 + queryIndex);
        } catch (Exception e) {
        }
    }

    public void loadImages() {
        cellImages = MidpUtil.createImages(MidpUtil.resData, FrameTables.spriteOffsets, FrameTables.spriteLengths);
        gridCursor = new AnimatedSprite();
        gridCursor.setImages(cellImages);
        gridCursor.clipEnabled = true;
    }

    public void initLayout() {
        frame2 = 0;
        resultCount = 0;
        optionIndex = 0;
        columnCount = 1;
        for (int i = 0; i < columnLists.length; i++) {
            columnLists[i] = new Vector();
        }
        for (int i = 0; i < columnLists.length; i++) {
            columnViews[i] = new Vector();
        }
        optionNames = new char[5][];
        optionNames[0] = labels[94];
        optionNames[1] = labels[97];
        optionNames[2] = labels[22];
        optionNames[3] = labels[29];
        optionNames[4] = labels[37];
        // The first header reserves 30 pixels above the 55-pixel lower panel. canvasHeight repeats
        // the same height so both stay equal.
        headerData[0] = MidpUtil.createSliderLayout(buttonImages[4], buttonImages[0], buttonImages[2], 1, 10, 220 - barImages[0].getHeight() - 2 - 55 - 30, 0);
        headerData[1] = MidpUtil.createSliderLayout(buttonImages[4], buttonImages[0], buttonImages[2], 1, 220 - barImages[0].getHeight() - 2 - 55, 55, 0);
        canvasHeight = 220 - barImages[0].getHeight() - 2 - 55 - 30;
        columnStates[0] = MidpUtil.createMenuState(headerData[0][12] + 9, headerData[0][13] + 1, 32, buttonImages[4].getWidth() - 20, 1, 0, 6, 0, 1, 3, 6, 6);
        columnStates[1] = MidpUtil.createMenuState(headerData[1][12] + 9, headerData[1][13] + 1, 32, buttonImages[4].getWidth() - 20, 1, 0, 2, 0, 1, 3, 6, 6);
        MidpUtil.addItemAndScroll(firstButton, columnLists[1], columnViews[1], columnStates[1], arrowImages[0], 0, -2, true);
        MidpUtil.addItem(focusedItem, columnLists[1], columnViews[1], columnStates[1], arrowImages[0], 0, -2);
    }

    public void ignoreEvent(int first, int second) {
    }
}
