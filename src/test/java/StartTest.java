/*
 * Starts PhoneProcess instances on separate home directories and checks start-up through key
 * presses and state numbers. A first start shows notice 53, and saving a nickname stores a default
 * own profile, after which starts open the menu in state 10. Menu entries and the exit dialog are
 * walked by key paths. Once a password is stored, later starts ask for it in state 7 until it is
 * cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

/** Start-up, main menu, dialogs and the password (jobs J1, J2, J3, J4, J11). */
public class StartTest {

	static final int LSK = PhoneProcess.LSK, RSK = PhoneProcess.RSK, FIRE = PhoneProcess.FIRE, UP = PhoneProcess.UP,
			DOWN = PhoneProcess.DOWN, CLR = PhoneProcess.CLR;

	@Test
	public void firstStartAsksForOwnProfileThenOpensMenu() throws Exception {
		File home = PhoneProcess.home("start");
		PhoneProcess phone = new PhoneProcess(home);
		phone.waitState(9);
		assertEquals("first-run notice", "53", phone.get("Mid.core.currentIndex"));
		phone.saveNickname('2');
		// The whole default profile record is compared as one string, so any change to its stored
		// values fails here.
		assertEquals("1:[1,0,1,0,5,0,74,0,1,0,1,0,5,0,5,0,5,0,5,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,15,0,5,0,5,0]",
				phone.records("my2OwnProfile"));
		phone.close();
		phone = new PhoneProcess(home);
		phone.waitState(10);
		phone.close();
	}

	@Test
	public void menuOpensEachEntryAndBackReturns() throws Exception {
		PhoneProcess phone = new PhoneProcess(PhoneProcess.home("menu"));
		phone.saveNickname('2');
		int[] states = { 0, 1, 2, 8, 4, 5 };
		// The key path back to the menu in each entry's own menu, which stacks upward.
		int[][] back = { { LSK, UP, UP, UP, FIRE }, { LSK, UP, UP, UP, UP, FIRE }, { LSK, UP, UP, UP, FIRE },
				{ LSK, UP, FIRE }, { LSK, UP, FIRE }, { LSK, UP, UP, FIRE } };
		// Each key path ends back in state 10, so every openEntry call starts from the menu.
		for (int entry = 0; entry < 6; entry++) {
			phone.openEntry(entry);
			phone.waitState(states[entry]);
			phone.keys(back[entry]);
			phone.waitState(10);
		}
		phone.close();
	}

	@Test
	public void exitDialogQuitsOnlyOnConfirm() throws Exception {
		PhoneProcess phone = new PhoneProcess(PhoneProcess.home("exit"));
		phone.saveNickname('2');
		phone.keys(RSK);
		phone.waitState(9);
		assertEquals("27", phone.get("Mid.core.currentIndex"));
		// A second RSK cancels the dialog, and exited(500) being false shows the process is still
		// running.
		phone.keys(RSK);
		phone.waitState(10);
		assertFalse(phone.exited(500));
		phone.keys(RSK);
		phone.waitState(9);
		assertTrue("the program ends", phone.endsOn(LSK));
	}

	@Test
	public void passwordIsStoredAndAskedAtStart() throws Exception {
		File home = PhoneProcess.home("password");
		PhoneProcess phone = new PhoneProcess(home);
		phone.saveNickname('2');
		phone.openEntry(5);
		phone.waitState(5);
		// After the typed digits, LSK, UP and FIRE lead to help dialog 13.
		phone.keys('1', '2', '3', LSK, UP, FIRE);
		phone.waitState(9);
		assertEquals("help page 1", "13", phone.get("Mid.core.currentIndex"));
		phone.keys(DOWN);
		assertTrue("help page 2", phone.get("Mid.core.fieldTexts[24]").startsWith("[172,173,"));
		phone.keys(UP);
		assertTrue("help page 1", phone.get("Mid.core.fieldTexts[24]").startsWith("[172,174,"));
		// RSK leaves help and returns to state 5, where LSK and FIRE store the password.
		phone.keys(RSK);
		phone.waitState(5);
		phone.keys(LSK, FIRE);
		phone.waitState(10);
		assertEquals("the digits' codes as bytes", "1:[-84,-83,-82]", phone.records("recPASSWD"));
		phone.close();

		// One entry is too short, one has a wrong last digit and one is too long; each needs a new
		// process because the previous one has ended.
		String[] wrong = { "12", "124", "1234" };
		for (int i = 0; i < wrong.length; i++) {
			phone = new PhoneProcess(home);
			phone.waitState(7);
			phone.type(wrong[i]);
			assertTrue("a wrong password ends the program: " + wrong[i], phone.endsOn(LSK));
		}

		phone = new PhoneProcess(home);
		phone.waitState(7);
		phone.keys('1', '2', '3', LSK);
		phone.waitState(10);
		// An empty password deletes the store: the next start opens the menu.
		phone.openEntry(5);
		phone.waitState(5);
		// Three CLR presses empty the three-digit password before it is saved.
		phone.keys(CLR, CLR, CLR, LSK, FIRE);
		phone.waitState(10);
		assertEquals("none", phone.records("recPASSWD"));
		phone.close();
		phone = new PhoneProcess(home);
		phone.waitState(10);
		phone.close();
	}
}
