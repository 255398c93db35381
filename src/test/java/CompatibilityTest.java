import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Profile storage and matching: searchProfile.matchScore(peerProfile) with a 13-slot search
 * profile (new Compatibility(false)) and a 24-slot peer profile (new Compatibility(true)).
 * Every criterion that is checked adds 10 to either the matches or the misses, the score is
 * matches * 100 / checked (integer steps of 1/1000), the places bonus is added, and the result is
 * clamped to 0..100.
 */
public class CompatibilityTest
{
	// search profile slots (GameScreen.saveProfile)
	static final int S_NAME = 0, S_AGE_MIN = 1, S_AGE_MAX = 2, S_GENDER = 3, S_STATUS = 4, S_EYES = 5,
			S_WEIGHT_MIN = 6, S_WEIGHT_MAX = 7, S_HEIGHT_MIN = 8, S_HEIGHT_MAX = 9, S_SMOKING = 10,
			S_DRINKING = 11, S_PLACES = 12;
	// peer profile slots (GameScreen.storeProfile)
	static final int P_NAME = 0, P_AGE = 1, P_GENDER = 2, P_HEIGHT = 4, P_WEIGHT = 5, P_EYES = 6,
			P_STATUS = 7, P_SMOKING = 8, P_DRINKING = 9, P_PLACES = 10;

	private static int savedOffset;

	@BeforeClass
	public static void useAppDigits()
	{
		// GameScreen installs digit glyph 171 with MidpUtil.setFont; parseNumber needs it.
		savedOffset = MidpUtil.alphabetOffset;
		MidpUtil.alphabetOffset = 171;
	}

	@AfterClass
	public static void restoreDigits()
	{
		MidpUtil.alphabetOffset = savedOffset;
	}

	/**
	 * ASCII to the app's glyph codes: a..z 74.., A..Z 123.., 0..9 171.., space 181, and ',' 48, the
	 * code of the comma a user types, which matchScore splits places on.
	 */
	static char[] text(String s)
	{
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++)
		{
			if (c[i] >= 'a' && c[i] <= 'z')
			{
				c[i] = (char) (74 + c[i] - 'a');
			} else if (c[i] >= 'A' && c[i] <= 'Z')
			{
				c[i] = (char) (123 + c[i] - 'A');
			} else if (c[i] >= '0' && c[i] <= '9')
			{
				c[i] = (char) (171 + c[i] - '0');
			} else if (c[i] == ' ')
			{
				c[i] = 181;
			} else if (c[i] == ',')
			{
				c[i] = 48;
			}
		}
		return c;
	}

	/**
	 * A profile as the app holds it after storing or receiving it: pairs of slot and value (a
	 * String is text, an Integer a list choice stored as index + 5), saved and loaded again, so
	 * unset slots hold the 0x01 marker.
	 */
	static Compatibility profile(boolean own, Object... slotValues) throws Exception
	{
		Compatibility p = new Compatibility(own);
		for (int i = 0; i < slotValues.length; i += 2)
		{
			Object v = slotValues[i + 1];
			char[] c = v instanceof String ? text((String) v) : new char[] { (char) ((Integer) v + 5) };
			p.setValue((Integer) slotValues[i], c, c.length);
		}
		Compatibility loaded = new Compatibility(own);
		loaded.load(p.save());
		return loaded;
	}

	static Compatibility search(Object... slotValues) throws Exception
	{
		return profile(false, slotValues);
	}

	static Compatibility peer(Object... slotValues) throws Exception
	{
		return profile(true, slotValues);
	}

	@Test
	public void saveAndLoadKeepEverySlot() throws Exception
	{
		Compatibility own = new Compatibility(true);
		char[][] slots = new char[24][];
		for (int i = 0; i < 24; i++)
		{
			// text with every glyph class, a list choice, or empty (slots 2, 5, .. 23, the last)
			if (i % 3 == 0)
			{
				slots[i] = text("Ann Lee, 19" + i);
			} else if (i % 3 == 1)
			{
				slots[i] = new char[] { (char) (5 + i) };
			}
			own.setValue(i, slots[i], slots[i] == null ? 0 : slots[i].length);
		}
		Compatibility loaded = new Compatibility(true);
		loaded.load(own.save());
		for (int i = 0; i < 24; i++)
		{
			if (slots[i] == null)
			{
				assertNull("slot " + i, loaded.getValue(i));
			} else
			{
				assertArrayEquals("slot " + i, slots[i], loaded.getValue(i));
			}
		}
		// an empty slot comes back as the 0x01 marker, which saves exactly as null did
		assertArrayEquals(own.save(), loaded.save());
	}

	@Test
	public void nameMustBeEqual() throws Exception
	{
		assertEquals(100, search(S_NAME, "Anna").matchScore(peer(P_NAME, "Anna")));
		assertEquals(0, search(S_NAME, "Anna").matchScore(peer(P_NAME, "Anne")));
		// a peer without a name is a miss next to the matching gender: 1 of 2
		assertEquals(50, search(S_NAME, "Anna", S_GENDER, 1).matchScore(peer(P_GENDER, 1)));
		// no searched name: only the gender is checked
		assertEquals(100, search(S_GENDER, 1).matchScore(peer(P_NAME, "Anne", P_GENDER, 1)));
	}

	/**
	 * The three range rules work alike on their own slots: bounds are inclusive, a single bound
	 * limits one side, and a peer without a value is a miss under a single bound but is not
	 * checked at all when both bounds are set. The name anchor makes a miss 50 and no check 100.
	 */
	static void assertRangeRule(int minSlot, int maxSlot, int peerSlot, int lo, int hi) throws Exception
	{
		String min = "" + lo, max = "" + hi, below = "" + (lo - 1), above = "" + (hi + 1);
		Compatibility both = search(minSlot, min, maxSlot, max);
		assertEquals(100, both.matchScore(peer(peerSlot, min)));
		assertEquals(100, both.matchScore(peer(peerSlot, max)));
		assertEquals(0, both.matchScore(peer(peerSlot, below)));
		assertEquals(0, both.matchScore(peer(peerSlot, above)));
		assertEquals(0, search(minSlot, min).matchScore(peer(peerSlot, below)));
		assertEquals(100, search(minSlot, min).matchScore(peer(peerSlot, above)));
		assertEquals(0, search(maxSlot, max).matchScore(peer(peerSlot, above)));
		assertEquals(100, search(maxSlot, max).matchScore(peer(peerSlot, below)));
		Compatibility named = peer(P_NAME, "Anna");
		assertEquals(100, search(S_NAME, "Anna", minSlot, min, maxSlot, max).matchScore(named));
		assertEquals(50, search(S_NAME, "Anna", minSlot, min).matchScore(named));
		assertEquals(50, search(S_NAME, "Anna", maxSlot, max).matchScore(named));
	}

	@Test
	public void ageRange() throws Exception
	{
		assertRangeRule(S_AGE_MIN, S_AGE_MAX, P_AGE, 20, 30);
	}

	@Test
	public void weightRange() throws Exception
	{
		// 100, above the bound, has one digit more than it
		assertRangeRule(S_WEIGHT_MIN, S_WEIGHT_MAX, P_WEIGHT, 50, 99);
	}

	@Test
	public void heightRange() throws Exception
	{
		// 99, below the bound, has one digit less than it
		assertRangeRule(S_HEIGHT_MIN, S_HEIGHT_MAX, P_HEIGHT, 100, 190);
	}

	@Test
	public void choiceColumns() throws Exception
	{
		// gender, status and eyes match on the same list index; index 0 means "any" and is not
		// checked, so with the name anchor it stays 100 where a miss would give 50
		int[][] same = { { S_GENDER, P_GENDER }, { S_STATUS, P_STATUS }, { S_EYES, P_EYES } };
		for (int i = 0; i < same.length; i++)
		{
			assertEquals(100, search(same[i][0], 2).matchScore(peer(same[i][1], 2)));
			assertEquals(0, search(same[i][0], 2).matchScore(peer(same[i][1], 3)));
			assertEquals(100, search(S_NAME, "Anna", same[i][0], 0).matchScore(peer(P_NAME, "Anna", same[i][1], 3)));
		}
		// smoking and drinking match when the peer's index is the searched one minus 1 (kept as
		// the code has it); the same index is a miss, and index 0 is not checked
		int[][] shifted = { { S_SMOKING, P_SMOKING }, { S_DRINKING, P_DRINKING } };
		for (int i = 0; i < shifted.length; i++)
		{
			assertEquals(100, search(shifted[i][0], 3).matchScore(peer(shifted[i][1], 2)));
			assertEquals(0, search(shifted[i][0], 3).matchScore(peer(shifted[i][1], 3)));
			assertEquals(100, search(S_NAME, "Anna", shifted[i][0], 0).matchScore(peer(P_NAME, "Anna", shifted[i][1], 3)));
		}
	}

	@Test
	public void placesAddABonus() throws Exception
	{
		// bonus = 20 * common entries / the shorter list's entry count, added after the percentage
		// (0 here, nothing else is checked): 1 of min(2, 2) gives 10
		assertEquals(10, search(S_PLACES, "park,cinema").matchScore(peer(P_PLACES, "cinema,zoo")));
		assertEquals(20, search(S_PLACES, "park,cinema").matchScore(peer(P_PLACES, "cinema,park")));
		// 1 of min(1, 3)
		assertEquals(20, search(S_PLACES, "zoo").matchScore(peer(P_PLACES, "park,cinema,zoo")));
		// places are never a miss: none in common, or none given, leaves the name's 100
		assertEquals(100, search(S_NAME, "Anna", S_PLACES, "park").matchScore(peer(P_NAME, "Anna", P_PLACES, "zoo")));
		assertEquals(100, search(S_NAME, "Anna", S_PLACES, "park").matchScore(peer(P_NAME, "Anna")));
	}

	@Test
	public void overallScore() throws Exception
	{
		// all 9 criteria match (100) plus the full places bonus (20), clamped to 100
		Compatibility all = search(S_NAME, "Anna", S_AGE_MIN, "20", S_AGE_MAX, "30", S_GENDER, 1, S_STATUS, 2,
				S_EYES, 3, S_WEIGHT_MIN, "50", S_WEIGHT_MAX, "80", S_HEIGHT_MIN, "160", S_HEIGHT_MAX, "190",
				S_SMOKING, 2, S_DRINKING, 3, S_PLACES, "park,cinema");
		Compatibility anna = peer(P_NAME, "Anna", P_AGE, "25", P_GENDER, 1, P_STATUS, 2, P_EYES, 3, P_WEIGHT, "60",
				P_HEIGHT, "170", P_SMOKING, 1, P_DRINKING, 2, P_PLACES, "cinema,park");
		assertEquals(100, all.matchScore(anna));
		// 2 of 3: 20 * 1000 / 30 = 666, * 100 / 1000 = 66, plus the 10 places bonus of 1 in 2
		assertEquals(76, search(S_NAME, "Anna", S_GENDER, 1, S_EYES, 3, S_PLACES, "park,cinema")
				.matchScore(peer(P_NAME, "Anna", P_GENDER, 1, P_EYES, 2, P_PLACES, "cinema,zoo")));
		// an empty search profile checks nothing and scores 0, even against a full peer
		// (slots left null in memory, or loaded back as markers)
		assertEquals(0, new Compatibility(false).matchScore(anna));
		assertEquals(0, search().matchScore(anna));
	}
}
