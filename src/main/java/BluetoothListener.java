import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public interface BluetoothListener {

	public void onConnectionOpened(Object obj);
	
	public void onDataReceived(Object obj);
	
	public void onProgress(int i, int j);
	
	public void onServicesDiscovered(int transactionID, ServiceRecord[] services, String[] remote, int respCode);
	
	public void onDevicesDiscovered(RemoteDevice[] addresses, String[] names, String[] services, int respCode);
	
    public void onDeviceFound(RemoteDevice dev, String name, String address);
	
	public void onSendStarted(int requestId);
}
