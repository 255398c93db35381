import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: one phone, run in its own JVM (the program's state is static). It starts the
 * MIDlet Mid in MicroEmulator without a window and reads commands from standard input:
 * "k CODE..." presses and releases keys as a user does, "g PATH" prints a field read through the
 * MIDlet's own class loader (e.g. GameScreen.state, Mid.core.profileNames), "r STORE" prints the
 * records of a record store, "q" quits. Every answer is one line.
 */
public class Phone {

	public static void main(String[] args) throws Exception {
		String[] emu = new String[args.length + 3];
		emu[0] = "--rms";
		emu[1] = "file";
		System.arraycopy(args, 0, emu, 2, args.length);
		emu[emu.length - 1] = "Mid";
		org.microemu.app.Headless.main(emu);
		// When the program ends its MIDlet, the phone ends too.
		new Thread() {
			public void run() {
				boolean started = false;
				while (true) {
					try {
						boolean running = get("Mid.core") != null;
						if (started && !running) {
							break;
						}
						started |= running;
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
				System.exit(0);
			}
		}.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] cmd = line.trim().split(" ");
			String answer;
			try {
				if (cmd[0].equals("k")) {
					for (int i = 1; i < cmd.length; i++) {
						press(Integer.parseInt(cmd[i]));
					}
					answer = "ok";
				} else if (cmd[0].equals("g")) {
					answer = format(get(cmd[1]));
				} else if (cmd[0].equals("r")) {
					answer = records(cmd[1]);
				} else {
					break;
				}
			} catch (Throwable t) {
				answer = "error " + t;
			}
			System.out.println("=" + answer);
			System.out.flush();
		}
		System.exit(0);
	}

	static void press(int code) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		Thread.sleep(40);
		display.keyReleased(code);
		// Waits for the game loop to take the key, as a user waits for the screen.
		long end = System.currentTimeMillis() + 2000;
		try {
			while (!"0".equals(format(get("GameScreen.pressedKeys"))) && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
		} catch (Exception e) {
		}
		Thread.sleep(60);
	}

	static Object get(String path) throws Exception {
		String[] parts = path.split("\\.");
		ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		Class type = loader.loadClass(parts[0]);
		Object value = null;
		for (int i = 1; i < parts.length; i++) {
			String name = parts[i];
			int index = -1;
			if (name.endsWith("]")) {
				index = Integer.parseInt(name.substring(name.indexOf('[') + 1, name.length() - 1));
				name = name.substring(0, name.indexOf('['));
			}
			Field field = (value == null ? type : value.getClass()).getField(name);
			value = field.get(value);
			if (index >= 0) {
				value = value instanceof Vector ? ((Vector) value).elementAt(index) : Array.get(value, index);
			}
		}
		return value;
	}

	static String format(Object value) {
		if (value instanceof Vector) {
			value = ((Vector) value).toArray();
		}
		if (value == null || !value.getClass().isArray()) {
			return value instanceof Character ? String.valueOf((int) ((Character) value).charValue()) : String.valueOf(value);
		}
		StringBuffer text = new StringBuffer("[");
		for (int i = 0; i < Array.getLength(value); i++) {
			text.append(i == 0 ? "" : ",").append(format(Array.get(value, i)));
		}
		return text.append("]").toString();
	}

	static String records(String name) throws Exception {
		String[] names = RecordStore.listRecordStores();
		boolean found = false;
		for (int i = 0; names != null && i < names.length; i++) {
			found |= names[i].equals(name);
		}
		if (!found) {
			return "none";
		}
		RecordStore store = RecordStore.openRecordStore(name, false);
		StringBuffer text = new StringBuffer();
		try {
			for (int id = 1; id < store.getNextRecordID(); id++) {
				try {
					text.append(text.length() == 0 ? "" : ";").append(id).append(':').append(format(store.getRecord(id)));
				} catch (Exception gone) {
				}
			}
		} finally {
			store.closeRecordStore();
		}
		return text.toString();
	}
}
