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
