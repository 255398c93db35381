/*
 * Receives callbacks from the Bluetooth code: BluetoothServer passes itself as the Object in
 * onConnectionOpened and onDataReceived, and the remaining methods report discovery results,
 * progress and sends.
 */
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public interface BluetoothListener {

	public void onConnectionOpened(Object server);
	
	public void onDataReceived(Object server);
	
	public void onProgress(int requestId, int status);
	
	public void onServicesDiscovered(int deviceIndex, ServiceRecord[] records, String[] urls, int count);
	
	public void onDevicesDiscovered(RemoteDevice[] devices, String[] names, String[] addresses, int count);
	
    public void onDeviceFound(RemoteDevice device, String name, String address);
	
	public void onSendStarted(int requestId);
}
