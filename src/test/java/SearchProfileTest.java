/*
 * Drives the partner-preferences editor through a PhoneProcess by key presses and reads its state
 * back with get and records. openEditor reaches the editor in state 4. setField steps to a stage,
 * clears that field and types digits into it. One test saves fields, restarts on the same home
 * directory and checks that they load back. The other checks the dialog reason and the returning
 * stage for each wrong entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

/** The search-profile (partner preferences) editor (job J8). */
public class SearchProfileTest {

	static final int LSK = PhoneProcess.LSK, FIRE = PhoneProcess.FIRE, UP = PhoneProcess.UP, DOWN = PhoneProcess.DOWN,
			CLR = PhoneProcess.CLR;

	/** Replaces the text of the field at a stage of tab 0 with the digits, as a user does. */
	static void setField(PhoneProcess phone, int stage, String digits) throws Exception {
		int at;
		// The stage is read again after every key, so the loop moves one press at a time toward
		// the target and stops on it from either side.
		while ((at = Integer.parseInt(phone.get("Mid.core.stage"))) != stage) {
			phone.keys(at < stage ? DOWN : UP);
		}
		// Three CLR presses cover the longest texts these tests type, which have three digits.
		phone.keys(FIRE, CLR, CLR, CLR);
		phone.type(digits);
		// A second FIRE is sent only if the field still reports editing after the digits are
		// typed.
		if (phone.get("Mid.core.editing").equals("true")) {
			phone.keys(FIRE);
		}
	}

	static PhoneProcess openEditor(File home) throws Exception {
		PhoneProcess phone = new PhoneProcess(home);
		phone.saveNickname('2');
		phone.openEntry(4);
		phone.waitState(4);
		return phone;
	}

	@Test
	public void preferencesAreSavedAndLoadedBack() throws Exception {
		File home = PhoneProcess.home("search");
		PhoneProcess phone = openEditor(home);
		// Edits the first field with key 3, and its text is later expected as "d" in field 16.
		phone.keys(FIRE, '3', FIRE);
		setField(phone, 1, "18");
		setField(phone, 2, "30");
		setField(phone, 6, "50");
		setField(phone, 9, "190");
		phone.keys(LSK, LSK);
		phone.waitState(10);
		String record = phone.records("searchProfileRec");
		phone.close();
		phone = new PhoneProcess(home);
		phone.waitState(10);
		assertTrue(record.startsWith("1:"));
		assertEquals(record, phone.records("searchProfileRec"));
		String[] texts = { "d", "18", "30", "50", "190" };
		// These are paired by position with texts: stages 0, 1, 2, 6 and 9 show in fields 16, 17,
		// 18, 19 and 22.
		int[] fields = { 16, 17, 18, 19, 22 };
		for (int i = 0; i < texts.length; i++) {
			assertTrue("field " + fields[i], phone.startsWith("Mid.core.fieldTexts[" + fields[i] + "]", texts[i]));
		}
		phone.close();
	}

	@Test
	public void eachWrongEntryShowsItsReasonAndStage() throws Exception {
		PhoneProcess phone = openEditor(PhoneProcess.home("stages"));
		// stage, digits typed there, expected reason (the dialog's label) and stage; "" clears it.
		String[][] cases = { { "0", "0", "9", "0" }, { "0", "", "", "" }, { "1", "5", "0", "1" }, { "1", "30", "", "" },
				{ "2", "5", "1", "2" }, { "2", "20", "2", "1" }, { "2", "", "", "" }, { "1", "", "", "" },
				{ "6", "20", "3", "6" }, { "6", "250", "4", "6" }, { "6", "", "", "" }, { "7", "250", "4", "7" },
				{ "7", "90", "", "" }, { "6", "100", "5", "6" }, { "6", "", "", "" }, { "7", "", "", "" },
				{ "8", "70", "6", "8" }, { "8", "350", "7", "8" }, { "8", "200", "", "" }, { "9", "150", "8", "8" } };
		// Cases run in order on one editor, so a field keeps its text until a later row clears it.
		// In row 5, stage 2 gets 20 while stage 1 still holds 30, and the dialog reports reason 2
		// at stage 1.
		for (int i = 0; i < cases.length; i++) {
			if (cases[i][0].equals("0")) {
				// The name field: key 0 types the space code first.
				phone.keys(FIRE, CLR);
				phone.keys(cases[i][1].length() > 0 ? new int[] { '0', FIRE } : new int[] { FIRE });
			} else {
				setField(phone, Integer.parseInt(cases[i][0]), cases[i][1]);
			}
			if (cases[i][2].length() > 0) {
				phone.keys(LSK, LSK);
				phone.waitState(9);
				assertEquals("reason, case " + i, cases[i][2], phone.get("Mid.core.currentIndex"));
				assertEquals("nothing saved", "", phone.records("searchProfileRec"));
				phone.keys(LSK);
				phone.waitState(4);
				assertEquals("stage, case " + i, cases[i][3], phone.get("Mid.core.stage"));
			}
		}
		phone.close();
	}
}
