import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two phones on the emulated air: search, profile exchange and score (job J9), then chat (J10).
 * The tests run in name order: the chat needs the profiles swapped by the search.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {

	static final int LSK = PhoneProcess.LSK, FIRE = PhoneProcess.FIRE, UP = PhoneProcess.UP, DOWN = PhoneProcess.DOWN,
			RIGHT = PhoneProcess.RIGHT;

	static PhoneProcess one, two;

	@BeforeClass
	public static void startPhones() throws Exception {
		one = new PhoneProcess(PhoneProcess.home("one"));
		two = new PhoneProcess(PhoneProcess.home("two"));
		one.saveNickname('2');
		// Phone two: nickname "d", age 20.
		two.waitState(9);
		two.keys(LSK);
		two.waitState(8);
		two.keys(FIRE, '3', FIRE, DOWN, DOWN, FIRE, '2', '0', FIRE, LSK, FIRE);
		two.waitState(10);
		// Phone one looks for ages 18 to 30.
		one.openEntry(4);
		one.waitState(4);
		SearchProfileTest.setField(one, 1, "18");
		SearchProfileTest.setField(one, 2, "30");
		one.keys(LSK, LSK);
		one.waitState(10);
	}

	@AfterClass
	public static void stopPhones() throws Exception {
		one.close();
		two.close();
	}

	/** Waits until the field's printed value holds the part, and returns it. */
	static String waitFor(PhoneProcess phone, String path, String part) throws Exception {
		String seen = phone.get(path);
		for (int i = 0; i < 200 && !seen.contains(part); i++) {
			Thread.sleep(100);
			seen = phone.get(path);
		}
		assertTrue(path + " = " + seen, seen.contains(part));
		return seen;
	}

	static Compatibility stored(PhoneProcess phone, String store, boolean own) throws Exception {
		String[] values = phone.records(store).replaceAll("^1:\\[|\\]$", "").split(",");
		byte[] data = new byte[values.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = Byte.parseByte(values[i]);
		}
		Compatibility profile = new Compatibility(own);
		profile.load(data);
		return profile;
	}

	static String codes(char[] text) {
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < text.length; i++) {
			list.append(',').append((int) text[i]);
		}
		return list.toString();
	}

	@Test
	public void a_searchSwapsProfilesAndShowsTheScore() throws Exception {
		one.openEntry(1);
		one.waitState(1);
		one.keys(FIRE);
		// The row becomes the peer's nickname, " - ", the score and '%' once its profile arrives.
		int saved = MidpUtil.alphabetOffset;
		MidpUtil.alphabetOffset = 171;
		int score = stored(one, "searchProfileRec", false).matchScore(stored(two, "my2OwnProfile", true));
		char[] digits = MidpUtil.formatNumber(score, true);
		MidpUtil.alphabetOffset = saved;
		assertEquals(100, score);
		waitFor(one, "Mid.core.displayTexts", "[[77,181,59,181" + codes(digits) + ",64]");
		assertEquals(PhoneProcess.codes("d"), one.get("Mid.core.profiles[0].attributes[3]"));
		// Phone two kept phone one's profile and its server's address, as a peer to chat with.
		waitFor(two, "Mid.core.profiles[0].attributes[3]", PhoneProcess.codes("a"));
		waitFor(two, "Mid.core.profileNames", "[btspp://");
	}

	/**
	 * Sends the text in phone one's edit box, and waits for the line in both histories: after
	 * ':' on phone two, after '9' on phone one.
	 */
	static void send(String sent) throws Exception {
		one.keys(FIRE);
		waitFor(two, "Mid.core.historyTexts[0]", "58," + sent + ",10,");
		waitFor(one, "Mid.core.historyTexts[0]", "57," + sent + ",10,");
	}

	@Test
	public void b_messagesTravelBothWays() throws Exception {
		one.openEntry(2);
		one.waitState(2);
		one.keys('2', '3');
		send("74,77");
		two.openEntry(2);
		two.waitState(2);
		two.keys('4', FIRE);
		waitFor(one, "Mid.core.historyTexts[0]", "58,80,10,");
	}

	@Test
	public void c_emoticonTravelsWithTheMessage() throws Exception {
		// DOWN opens the grid, RIGHT picks emoticon 1, FIRE puts it in the box as a tab and its index.
		one.keys(DOWN, RIGHT, FIRE);
		assertTrue(one.get("Mid.core.draftTexts[0]").startsWith("[9,1,"));
		assertEquals("its length", "2", one.get("Mid.core.draftLayouts[0]").split(",")[9]);
		send("9,1");
	}

	@Test
	public void d_sendingStopsAfterTheLimit() throws Exception {
		// Two messages are sent: two more reach the limit, and the next one is refused.
		one.keys('5');
		send("83");
		one.keys('6');
		send("86");
		String history = two.get("Mid.core.historyTexts[0]");
		one.keys('7', FIRE);
		one.waitState(9);
		assertEquals("116", one.get("Mid.core.currentIndex"));
		Thread.sleep(2000);
		assertEquals("nothing sent", history, two.get("Mid.core.historyTexts[0]"));
		one.keys(LSK);
		one.waitState(2);
	}

	@Test
	public void e_savingThePeerPutsItInTheList() throws Exception {
		one.keys(LSK, UP, UP, FIRE);
		assertEquals(PhoneProcess.codes("d"), one.get("Mid.core.profileList[0].attributes[3]"));
		assertTrue(one.records("my2thingProfiles").startsWith("1:"));
	}
}
