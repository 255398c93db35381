/*
 * Drives the own-profile editor of a phone in a child JVM by key presses, and checks the record
 * store my2OwnProfile and the editor's field texts. One test types a whole profile, restarts the
 * phone on the same home and expects the fields and the stored record back unchanged. The other
 * makes one mistake after another, each of which must show its message in dialog state 9 and store
 * nothing, until a last valid save reaches state 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

/** The own-profile editor (job J5). */
public class ProfileTest {

	static final int LSK = PhoneProcess.LSK, RSK = PhoneProcess.RSK, FIRE = PhoneProcess.FIRE, UP = PhoneProcess.UP,
			DOWN = PhoneProcess.DOWN, LEFT = PhoneProcess.LEFT, RIGHT = PhoneProcess.RIGHT, CLR = PhoneProcess.CLR;

	@Test
	public void typedProfileIsSavedAndLoadedBack() throws Exception {
		File home = PhoneProcess.home("profile");
		PhoneProcess phone = new PhoneProcess(home);
		// A fresh home opens on state 9; LSK closes it, and state 8 is the editor.
		phone.waitState(9);
		phone.keys(LSK);
		phone.waitState(8);
		phone.keys(FIRE, '2', '2', '3', FIRE, DOWN, DOWN, FIRE);
		// Age, day, month and year: each full field moves on to the next.
		phone.type("20" + "10" + "05" + "2006");
		assertEquals("6", phone.get("Mid.core.cursorIndex"));
		phone.keys(FIRE, DOWN, FIRE, DOWN, DOWN, DOWN);
		assertEquals("9", phone.get("Mid.core.cursorIndex"));
		phone.keys(FIRE);
		phone.type("70");
		phone.keys(FIRE, DOWN, FIRE);
		phone.type("180");
		phone.keys(LSK, FIRE);
		phone.waitState(10);
		String record = phone.records("my2OwnProfile");
		phone.close();

		// Same home, so the same phone with its stores: it starts straight in state 10.
		phone = new PhoneProcess(home);
		phone.waitState(10);
		phone.openEntry(3);
		phone.waitState(8);
		// Expected prefixes of fields 0 to 7: the taps 2, 2, 3 typed bd, then age, day, month,
		// year, 70 and 180.
		String[] fields = { "bd", "", "20", "10", "05", "2006", "70", "180" };
		for (int i = 0; i < fields.length; i++) {
			assertTrue("field " + i, phone.startsWith("Mid.core.fieldTexts[" + i + "]", fields[i]));
		}
		assertEquals(record, phone.records("my2OwnProfile"));
		phone.close();
	}

	/** Moves the editor's cursor on the current page to the field. */
	static void moveTo(PhoneProcess phone, int cursor) throws Exception {
		int at;
		while ((at = Integer.parseInt(phone.get("Mid.core.cursorIndex"))) != cursor) {
			phone.keys(at < cursor ? DOWN : UP);
		}
	}

	/** Saves, expects the dialog with the message and nothing stored, and closes the dialog. */
	static void expectMessage(PhoneProcess phone, int label) throws Exception {
		// An empty answer, unlike none, means the store exists but holds no record.
		phone.keys(LSK, FIRE);
		phone.waitState(9);
		assertEquals("message", String.valueOf(label), phone.get("Mid.core.currentIndex"));
		assertEquals("nothing saved", "", phone.records("my2OwnProfile"));
		phone.keys(LSK);
		phone.waitState(8);
	}

	@Test
	public void eachMistakeShowsItsMessageAndSavesNothing() throws Exception {
		PhoneProcess phone = new PhoneProcess(PhoneProcess.home("mistakes"));
		phone.waitState(9);
		phone.keys(LSK);
		phone.waitState(8);
		expectMessage(phone, 81);
		phone.keys(FIRE, '2', FIRE);
		moveTo(phone, 2);
		phone.keys(FIRE, '5', FIRE);
		expectMessage(phone, 108);
		phone.keys(FIRE, CLR);
		// Day 31 in month 04 is refused with message 111, and the cursor goes back to the day
		// field.
		phone.type("20" + "31" + "04" + "2006");
		expectMessage(phone, 111);
		assertEquals("back on the day", "3", phone.get("Mid.core.cursorIndex"));
		phone.keys(FIRE, CLR, CLR);
		phone.type("10");
		phone.keys(FIRE);
		moveTo(phone, 2);
		phone.keys(FIRE, CLR, CLR);
		phone.type("30");
		phone.keys(FIRE);
		expectMessage(phone, 114);
		moveTo(phone, 5);
		phone.keys(FIRE, CLR, CLR, CLR, CLR);
		phone.type("1996");
		moveTo(phone, 9);
		phone.keys(FIRE, '1', '0', FIRE);
		expectMessage(phone, 110);
		phone.keys(FIRE, CLR, CLR, '7', '0', FIRE, DOWN, FIRE, '3', '0', FIRE);
		expectMessage(phone, 109);
		phone.keys(FIRE, CLR, CLR);
		phone.type("180");
		phone.keys(FIRE, RIGHT, RIGHT, FIRE, '2', FIRE);
		expectMessage(phone, 113);
		phone.keys(FIRE, CLR, FIRE, DOWN, FIRE, '1', '2', FIRE);
		expectMessage(phone, 112);
		// With the last mistake cleared the save passes, and record 1 appears in the store.
		phone.keys(FIRE, CLR, CLR, FIRE, LSK, FIRE);
		phone.waitState(10);
		assertTrue(phone.records("my2OwnProfile").startsWith("1:"));
		phone.close();
	}
}
