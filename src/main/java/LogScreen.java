/*
 * Shows log messages on a single Form and can keep them in record 1 of the "RECORD_SMOOKY" record
 * store through MidpUtil. appendLog creates the form on first use, adds each message as a line
 * and, when storeLog is set, appends the same text to the stored record. show and showWithHistory
 * put the form on screen and remember the screen to return to on Back. showWithHistory can first
 * replace the form's text with the stored record. clearLog and the Delete Log command both remove
 * the store and empty the form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class LogScreen extends Form implements CommandListener
    {
    public static boolean storeLog = false;
    /**
     * appendLog clears the log when the line count equals this value exactly; the default -1 never
     * equals a count, so there is no limit.
     */
    public static int maxLines = -1;
    /**
     * When set, show and showWithHistory do nothing; appendLog does not check it.
     */
    public static boolean locked = false;
    public static LogScreen instance = null;
    public static boolean enabled = true;

    private Displayable previous = null;
    private MIDlet midlet = null;

    public Command backCommand = new Command("B", Command.BACK, 1);
    public static Command clearCommand = new Command("Delete Log", Command.SCREEN, 1);

    private int lineCount = 0;

    public static final synchronized void show(MIDlet midlet, Displayable previous)
        {
        if (locked)
            {
            return;
            }

        if (!enabled)
            {
            return;
            }

        if (instance == null)
            {
            instance = new LogScreen();
            }
        instance.midlet = midlet;
        instance.previous = previous;

        Display.getDisplay(midlet).setCurrent(instance);
        }

    public static final synchronized void showWithHistory(MIDlet midlet, Displayable previous, boolean includeHistory)
        {
        if (locked)
            {
            return;
            }

        if (!enabled)
            {
            return;
            }

        if (instance == null)
            {
            instance = new LogScreen();
            }
        instance.midlet = midlet;
        instance.previous = previous;
        if (includeHistory)
            {
            // The form is emptied before reading, so a failure to read leaves it blank. The
            // record's bytes are decoded with the default charset, matching the getBytes calls in
            // appendLog.
            instance.deleteAll();
            try
                {
                MidpUtil.openRecordStore("RECORD_SMOOKY", false);
                byte[] contents = MidpUtil.getRecord(1);
                MidpUtil.closeRecordStore();
                instance.append(new String(contents));
                }
            catch (Exception exception)
                {
                }
            }

        Display.getDisplay(midlet).setCurrent(instance);
        }

    public static final synchronized void clearLog()
        {
        try
            {
            MidpUtil.openRecordStore("RECORD_SMOOKY", true);
            MidpUtil.deleteRecordStore();
            }
        catch (Exception ex)
            {
            }
        // instance is used without a null test, so the log form must already exist when this runs.
        instance.deleteAll();
        instance.lineCount = 0;
        }

    public static final synchronized void appendLog(String message)
        {
        if (!enabled)
            {
            return;
            }

        if (instance == null)
            {
            instance = new LogScreen();
            }
        instance.append(message + "\n");
        if (storeLog)
            {
            try
                {
                MidpUtil.openRecordStore("RECORD_SMOOKY", true);
                // An empty store gets its first record through addRecord; later messages are
                // appended to record 1, the record showWithHistory reads.
                if (MidpUtil.getRecordCount() == 0)
                    {
                    MidpUtil.addRecord((message + "\n").getBytes());
                    }
                else
                    {
                    MidpUtil.appendRecord(1, (message + "\n").getBytes());
                    }
                MidpUtil.closeRecordStore();
                }
            catch (Exception ex)
                {
                // After a failure the store is closed again, and any error from closing is
                // ignored.
                try
                    {
                    MidpUtil.closeRecordStore();
                    }
                catch (Exception e)
                    {
                    }
                }
            }

        instance.lineCount++;
        if (maxLines == instance.lineCount)
            {
            clearLog();
            }
        }

    private LogScreen()
        {
        super("Smooookyyy");
        addCommand(backCommand);
        addCommand(clearCommand);
        setCommandListener(this);
        }

    public void commandAction(Command c, Displayable d)
        {
        if (c == backCommand)
            {
            // Back returns to the screen passed to the most recent show or showWithHistory call.
            Display.getDisplay(midlet).setCurrent(previous);
            }

        // Does the same as clearLog: deletes the store, empties the form and resets the line
        // count.
        if (c == clearCommand)
            {
            try
                {
                MidpUtil.openRecordStore("RECORD_SMOOKY", true);
                MidpUtil.deleteRecordStore();
                }
            catch (Exception ex)
                {
                }

            instance.deleteAll();
            instance.lineCount = 0;
            }

        }
    }
