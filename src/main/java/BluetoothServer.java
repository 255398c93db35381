/*
 * Runs a Bluetooth serial-port service that accepts connections one at a time on its own thread,
 * reads one length-prefixed message per connection and hands it to a BluetoothListener. create
 * builds the service and start launches run; stop clears the running flag and closes the notifier.
 * For each message, two length bytes are read and decoded by MidpUtil.readUnsignedShort, then that
 * many payload bytes go into receivedData, which the listener fetches with getReceivedData during
 * onDataReceived. ready is false while a message is being received. The static flags are shared by
 * every instance.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BluetoothServer implements Runnable {

	public Thread thread;

	private BluetoothListener listener;
	public static boolean fetchRemoteAddress = false;
	public static boolean describeService 			 = true;
	public static boolean echoAck 			 = false;
	public static boolean closeOnStop 		 = true;
	private StreamConnectionNotifier notifier 					 = null;
	private String serverUrl 									 = null;
	private volatile boolean running 							 = false;
	private byte[] receivedData;
	private int dataLength;
	private boolean ready 										 = true;
	private String remoteAddress 								 = null;
	public String serviceDescription 								 	 = "Blacktooth";
	public String serviceVersion 								 = "1.0";
	private OutputStream outputStream 							 = null;
	private InputStream inputStream 							 = null;
	private StreamConnection connection 						 = null;
	
	/**
	 * The static describeService is set before construction because the constructor reads it. Any
	 * exception yields null rather than propagating, so callers must check for null.
	 */
	public static synchronized BluetoothServer create(BluetoothListener listener, String serviceName, String appUuid, boolean describeService) throws IOException, IllegalArgumentException {
		BluetoothServer.describeService = describeService;
		try {
			return new BluetoothServer(serviceName, appUuid, listener);
		} catch(Exception exc) {
			return null;
		}
	}
	
	public synchronized void start() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * The run loop checks running only after acceptAndOpen returns or throws, and closing the
	 * notifier is what ends a blocked accept. Errors are swallowed.
	 */
	public synchronized void stop() throws Exception {
		try {
			running = false;
			if(getNotifier() != null) {
				closeStreams();
				if(closeOnStop)
					getNotifier().close();
				notifier = null;
			}
		} catch(Exception exc) {}
	}
	
	public synchronized boolean isReady() {
		return ready;
	}
	
	public synchronized byte[] getReceivedData() {
		return receivedData;
	}
	
	public synchronized StreamConnectionNotifier getNotifier() {
		return notifier;
	}
	
	public synchronized String getServerUrl() {
		return serverUrl;
	}
		
	/**
	 * Makes the local device generally discoverable and opens a btspp notifier on the given UUID;
	 * the connection string gets the name and security options only when describeService is set.
	 */
	private BluetoothServer(String serviceName, String appUuid, BluetoothListener listener) throws IOException, IllegalArgumentException {
		LocalDevice localDevice = LocalDevice.getLocalDevice();
		localDevice.setDiscoverable(DiscoveryAgent.GIAC);
		this.listener = listener;
		
		if(describeService)
			notifier = (StreamConnectionNotifier)Connector.open(new StringBuffer().append("btspp://localhost:").append(appUuid).append(";authenticate=false;encrypt=false;name=").append(serviceName).toString());
		else
			notifier = (StreamConnectionNotifier)Connector.open(new StringBuffer().append("btspp://localhost:").append(appUuid).toString());

		ServiceRecord record = localDevice.getRecord(notifier);
		// Writes serviceName, serviceDescription and serviceVersion as string attributes plus a
		// one-byte 255. The field initialisers are what is stored, since the public fields can
		// only be changed after construction.
		if(describeService) {
			record.setAttributeValue(0x0100, new DataElement(DataElement.STRING, serviceName));
			record.setAttributeValue(0x0101, new DataElement(DataElement.STRING, this.serviceDescription));
			record.setAttributeValue(0x0300, new DataElement(DataElement.STRING, serviceVersion));
			record.setAttributeValue(0x0008, new DataElement(DataElement.U_INT_1, 255L));

			try {
				localDevice.updateRecord(record); 
			} catch(Exception exc) {
				LogScreen.appendLog(new StringBuffer().append("exc: server:").append(exc.toString()).toString());
			}
		}

		// The URL that clients use to connect, built without authentication or encryption.
		serverUrl = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		LogScreen.appendLog(serverUrl);
	}
	
	public void run() {
		while(running) {
			try {
				// Blocks until a client connects; the listener is told before any data is read.
				connection = notifier.acceptAndOpen();
				listener.onConnectionOpened(this);
				inputStream = connection.openInputStream();

				// stop may have cleared the notifier while this connection was being accepted; the
				// streams are then closed and the loop checks running again.
				if(notifier == null) {
					closeStreams();
					continue;
				}

				try {
					ready = false;
					if(fetchRemoteAddress)
						remoteAddress = RemoteDevice.getRemoteDevice(connection).getBluetoothAddress();

					byte[] buffer = new byte[2];
					buffer[0] = (byte)inputStream.read();
					buffer[1] = (byte)inputStream.read();

					dataLength = MidpUtil.readUnsignedShort(buffer, 0);
					receivedData = new byte[dataLength];
					LogScreen.appendLog(new StringBuffer().append("recived data lentgh:").append(dataLength).toString());

					int receivedCount = 0;
					// Reads byte by byte until the announced length is reached or the stream ends.
					while(receivedCount < dataLength) {
						int readByte = inputStream.read();

						if(readByte != -1) {
							receivedData[receivedCount++] = (byte)readByte;
						} else
							break;
					}

					// On a short read, receivedData becomes null and dataLength 0, but
					// onDataReceived is still called below, so listeners must handle null data.
					if(receivedCount != dataLength) {
						LogScreen.appendLog("data legnth do not match!!");
						receivedData = null;
						dataLength = 0;
					}

					// When set, a single zero byte is sent back as an acknowledgement before the
					// connection closes.
					if(echoAck) {
						outputStream = connection.openOutputStream();
						outputStream.write(0);
						outputStream.flush();
					}

					inputStream.close();
					inputStream = null;
					connection.close();
					connection = null;

					if(outputStream != null)
						outputStream.close();

					outputStream = null;
					ready = true;
					listener.onDataReceived(this);
				} catch(Exception exc) {
					ready = true;
					closeStreams();
					receivedData = null;
					dataLength = 0;
					LogScreen.appendLog(new StringBuffer().append("SERVER Exception RECIEVE - ").append(exc.toString()).toString());
				}
			} catch(Exception exc) {
				closeStreams();
				receivedData = null;
				dataLength = 0;
				ready = true;
				LogScreen.appendLog(new StringBuffer().append("SERVER Exception MAJOR - ").append(exc.toString()).toString());
			}
			
			System.gc();
		}
		
		ready = true;
	}
	
	/**
	 * Each resource is closed in its own try, so a failing close does not stop the others; all
	 * three references are then cleared.
	 */
	private synchronized void closeStreams() {
		try {
			if(outputStream != null)
				outputStream.close();
		} catch(Exception exc) {}
		
		try {
			if(inputStream != null)
				inputStream.close();
		} catch(Exception exc) {}
		
		try {
			if(connection != null)
				connection.close();
		} catch(Exception exc) {}
		
		connection = null;
		outputStream = null;
		inputStream = null;
	}
}
