/*
 * Runs a phone's saved-profiles list, state 0, by key presses: it adds profiles through the
 * editor, changes an avatar and deletes an entry, then restarts on the same home to check that the
 * stored list came back. openList reaches the list on a first start or a restart, and names reads
 * the nicknames from the printed fields.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.Test;

/** The saved-profiles list and its editor (jobs J6, J7). */
public class SavedListTest {

	static final int LSK = PhoneProcess.LSK, FIRE = PhoneProcess.FIRE, UP = PhoneProcess.UP, RIGHT = PhoneProcess.RIGHT;

	/** In the list: menu entry "new", a nickname of one tap, save. */
	static void addProfile(PhoneProcess phone, int tap) throws Exception {
		phone.keys(LSK, UP, UP, FIRE);
		phone.waitState(8);
		phone.keys(FIRE, tap, FIRE, LSK, FIRE);
		phone.waitState(0);
	}

	/** The nicknames in the list, in its order. */
	static String names(PhoneProcess phone) throws Exception {
		StringBuffer names = new StringBuffer();
		// Counts entries by the class name in the printed list: two entries split into three
		// parts, count 2, and an empty list [] into one part, count 0.
		int count = phone.get("Mid.core.profileList").split("Compatibility").length - 1;
		for (int i = 0; i < count; i++) {
			names.append(phone.get("Mid.core.profileList[" + i + "].attributes[3]"));
		}
		return names.toString();
	}

	static PhoneProcess openList(File home, boolean first) throws Exception {
		PhoneProcess phone = new PhoneProcess(home);
		// A first start needs the nickname saved before the menu appears; a restart opens on state
		// 10.
		if (first) {
			phone.saveNickname('2');
		} else {
			phone.waitState(10);
		}
		phone.openEntry(0);
		phone.waitState(0);
		return phone;
	}

	@Test
	public void newProfileIsListedAndKeptWithItsAvatar() throws Exception {
		File home = PhoneProcess.home("list");
		PhoneProcess phone = openList(home, true);
		assertEquals("", names(phone));
		addProfile(phone, '3');
		assertEquals(PhoneProcess.codes("d"), names(phone));
		// View it, and on page 4 step its avatar down from 10 (none) to 7.
		phone.keys(LSK, FIRE);
		phone.waitState(8);
		// Four RIGHTs reach page 4; the three RIGHTs between the two FIREs step the avatar from 10
		// to 7, then LSK, FIRE saves.
		phone.keys(RIGHT, RIGHT, RIGHT, RIGHT, FIRE, RIGHT, RIGHT, RIGHT, FIRE, LSK, FIRE);
		phone.waitState(0);
		assertEquals("7", phone.get("Mid.core.rendererIndex"));
		phone.close();
		phone = openList(home, false);
		assertEquals(PhoneProcess.codes("d"), names(phone));
		// The avatar 7 is stored as 7 + 5 = 12.
		assertEquals("the avatar, stored as its index + 5", "[12]", phone.get("Mid.core.selectedRecord.attributes[21]"));
		assertEquals("7", phone.get("Mid.core.rendererIndex"));
		phone.close();
	}

	@Test
	public void deletingOneOfTwoLeavesTheOther() throws Exception {
		File home = PhoneProcess.home("delete");
		PhoneProcess phone = openList(home, true);
		addProfile(phone, '3');
		addProfile(phone, '4');
		String first = phone.get("Mid.core.selectedRecord.attributes[3]");
		// Removing the selected entry's codes from both names leaves the other's; LSK, UP, FIRE
		// then deletes the selected one.
		String other = names(phone).replace(first, "");
		phone.keys(LSK, UP, FIRE);
		assertEquals(other, names(phone));
		phone.close();
		phone = openList(home, false);
		assertEquals("the store keeps the other one", other, names(phone));
		phone.close();
	}
}
