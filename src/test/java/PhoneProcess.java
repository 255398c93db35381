import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Test helper: starts one Phone in a child JVM on the emulated Bluetooth air and talks to it.
 * The phone keeps its record stores under home, so a second PhoneProcess on the same home is
 * the same phone restarted.
 */
public class PhoneProcess {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, CLR = -8,
			STAR = 42, POUND = 35;

	private final Process process;
	private final PrintWriter out;
	private final BufferedReader in;

	public PhoneProcess(File home) throws Exception {
		Air.start();
		File log = new File(home, "phone.log");
		home.mkdirs();
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Duser.home=" + home,
				"-Dbluecove.stack=emulator", "Phone");
		builder.redirectError(ProcessBuilder.Redirect.appendTo(log));
		process = builder.start();
		out = new PrintWriter(process.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	public synchronized String send(String command) throws Exception {
		out.println(command);
		String line;
		while ((line = in.readLine()) != null) {
			if (line.startsWith("=")) {
				return line.substring(1);
			}
		}
		throw new IllegalStateException("phone ended on: " + command);
	}

	public void keys(int... codes) throws Exception {
		StringBuffer command = new StringBuffer("k");
		for (int i = 0; i < codes.length; i++) {
			command.append(' ').append(codes[i]);
		}
		send(command.toString());
	}

	/** Types digits, one key each. */
	public void type(String digits) throws Exception {
		for (int i = 0; i < digits.length(); i++) {
			keys(digits.charAt(i));
		}
	}

	public String get(String path) throws Exception {
		return send("g " + path);
	}

	public int state() throws Exception {
		return Integer.parseInt(get("GameScreen.state"));
	}

	public String records(String store) throws Exception {
		return send("r " + store);
	}

	/** Waits until the field shows the value, and returns what it shows last. */
	public String waitFor(String path, String value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		String seen = get(path);
		while (!seen.equals(value) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			seen = get(path);
		}
		return seen;
	}

	/** Waits for the program to reach the state, and fails the test if it does not. */
	public void waitState(int state) throws Exception {
		org.junit.Assert.assertEquals("state", String.valueOf(state), waitFor("GameScreen.state", String.valueOf(state), 20000));
	}

	/** From the main menu, moves the focus to entry and opens it, as a user does with RIGHT and FIRE. */
	public void openEntry(int entry) throws Exception {
		int focus = Integer.parseInt(get("GameScreen.pendingScreen"));
		for (int i = 0; i < (entry - focus + 6) % 6; i++) {
			keys(RIGHT);
		}
		keys(FIRE);
	}

	/** On a first start: closes the notice, types the nickname with single taps and saves it. */
	public void saveNickname(int... taps) throws Exception {
		waitState(9);
		keys(LSK);
		waitState(8);
		keys(FIRE);
		keys(taps);
		keys(FIRE, LSK, FIRE);
		waitState(10);
	}

	/** A fresh phone home under target/phones. */
	public static File home(String name) {
		File home = new File("target/phones/" + name);
		delete(home);
		return home;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	/** The program's character codes of a text of lowercase letters, digits and spaces, as get prints them. */
	public static String codes(String text) {
		StringBuffer list = new StringBuffer("[");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			list.append(i == 0 ? "" : ",").append(c == ' ' ? 181 : c <= '9' ? 171 + c - '0' : 74 + c - 'a');
		}
		return list.append("]").toString();
	}

	/** Presses a key that may end the program, and tells whether the phone ended. */
	public boolean endsOn(int code) throws Exception {
		try {
			keys(code);
		} catch (IllegalStateException ended) {
		}
		return exited(15000);
	}

	/** Whether the char array at the path begins with the text's codes. */
	public boolean startsWith(String path, String text) throws Exception {
		String codes = codes(text);
		return get(path).startsWith(codes.substring(0, codes.length() - 1));
	}

	public boolean exited(long millis) throws Exception {
		return process.waitFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	public void close() throws Exception {
		try {
			out.println("q");
		} finally {
			if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
			}
		}
	}
}
