import java.io.File;
import java.net.Socket;

/**
 * Test helper: the emulated Bluetooth air (BlueCove's emulator RMI service on port 8090), started
 * once in the test JVM with the host's device class setting; the phones join it.
 */
public class Air {

	public static boolean running() {
		try {
			new Socket("localhost", 8090).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static synchronized void start() {
		if (!running()) {
			System.setProperty("bluecove.emulator.properties", new File("stubs/bluecove.emulator.properties").getAbsolutePath());
			com.intel.bluetooth.rmi.Server.start(null);
		}
	}
}
