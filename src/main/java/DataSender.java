/*
 * Sends one byte payload over a connection opened through the Java ME Connector, on a background
 * thread, and reports start, success or failure to a listener. send() stores the URL, listener and
 * a length-prefixed payload in static fields that the single shared instance reads, then starts a
 * thread running run(). run() writes the payload in chunks and checks the shared idle flag between
 * bytes, so stop() can cut a send short. That flag decides whether progress code 1 or 2 is
 * reported.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class DataSender implements Runnable {

    /**
     * Read by run() to size each chunk, so a change affects sends started afterwards.
     */
    public static int chunkSize = 512;
    public static boolean expectResponse = false;


    private static String url;
    private static byte[] payload;
    private static Exception lastError;


    public static synchronized void send(byte[] data, String url, BluetoothListener listener, int requestId) {
	DataSender.listener = listener;
	DataSender.url = url;
	instance.requestId = requestId;
	// two-byte length prefix followed by the data
	payload = new byte[data.length + 2];
	// For example, 3 data bytes give a 5-byte payload whose first two bytes hold 3.
	MidpUtil.writeUnsignedShort(payload, 0, data.length);
	System.arraycopy(data, 0, payload, 2, data.length);
	lastError = null;
	idle = false;
	// Each call starts a fresh thread on the same instance, so every send uses the same stream
	// fields.
	instance.thread = new Thread(instance);
	instance.thread.start();
    }



    public static synchronized void stop() {
	// Reports code 2 when a send was still running and code 1 when none was.
	if (!idle) {
	    if (listener != null) listener.onProgress(instance.requestId, 2);
	} else {
	    if (listener != null) listener.onProgress(instance.requestId, 1);
	}
	idle = true;
	instance.closeStreams();
	lastError = null;
	LogScreen.appendLog("FORCED STOP SEND COMPLITE");
    }




    private static BluetoothListener listener;
    public  static DataSender instance = new DataSender();
    private static boolean idle = true;

    public static synchronized boolean isIdle() {
	return idle;
    }

    private StreamConnection connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    public Thread thread;
    private int requestId;

    public DataSender() {

    }


    private void writeChunk(byte[] chunk, OutputStream outputStream) throws Exception {
        for (int i = 0; i < chunk.length; i++) {
            // Checking idle before every byte lets stop() end a chunk partway, and the flush still
            // runs.
            if (idle) {
                break;
            }
            outputStream.write(chunk[i]);
        }
        outputStream.flush();
    }


    public void run() {
	try {
	    if (listener != null) listener.onSendStarted(requestId);
	    idle = false;
	    connection = (StreamConnection) Connector.open(url);
	    outputStream = connection.openOutputStream();

	    if (payload.length <= chunkSize) {
		writeChunk(payload, outputStream);
	    } else {
		byte[] chunk = new byte[chunkSize];
		int count = 0;
		while (count < payload.length) {
		    if (idle) break;
		    // With a 1200-byte payload and chunkSize 512, this writes 512 bytes at offsets 0 and
		    // 512, then a 176-byte final chunk.
		    if (count + chunk.length < payload.length) {
			System.arraycopy(payload, count, chunk, 0, chunk.length);
			writeChunk(chunk, outputStream);
			count += chunk.length;
		    } else {
			chunk = new byte[payload.length - count];
			System.arraycopy(payload, count, chunk, 0, chunk.length);
			writeChunk(chunk, outputStream);
			count = payload.length;
		    }
		}
	    }
	    // idle turns true before the success report, so any error after this point, such as
	    // reading the reply, is logged but never reported as code 2. A send that stop() cut short
	    // has already been reported as code 2 and is not reported again.
	    synchronized (DataSender.class) {
		if (idle) throw new Exception("stopped");
		idle = true;
	    }
	    if (listener != null) listener.onProgress(requestId, 1);
	    if (expectResponse) {
		inputStream = connection.openInputStream();
		// Waits for one reply byte and discards its value.
		inputStream.read();
		inputStream.close();
		inputStream = null;
	    }
	    outputStream.close();
	    outputStream = null;
	    connection.close();
	    connection = null;

	} catch (Exception e) {
	    lastError = e;
	    LogScreen.appendLog("SEND EXCEPTION:" + e.toString());
	    closeStreams();
	    // A failure is reported only while idle is still false, so a send that stop() already
	    // reported is not reported again.
	    if (!idle && listener != null) listener.onProgress(requestId, 2);
	    idle = true;
	}
	LogScreen.appendLog("#send operation done");
	System.gc();
    }


    /**
     * Each close has its own try, so one failing close does not skip the rest.
     */
    private synchronized void closeStreams() {
	try {
	    if (outputStream != null) {
		outputStream.close();
	    }
	} catch (Exception e) {
	}
	try {
	    if (inputStream != null) {
		inputStream.close();
	    }
	} catch (Exception e) {
	}
	try {
	    if (connection != null) {
		connection.close();
	    }
	} catch (Exception e) {
	}
	connection = null;
	outputStream = null;
	inputStream = null;
    }
}
