import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Bluetooth record [type][URL length][URL][payload], read back the way
 * GameScreen.onDataReceived reads it.
 */
public class RecordFormatTest
{
	// the form BluetoothServer.getServerUrl gives
	static final String URL = "btspp://0B1000000001:1;authenticate=false;encrypt=false;master=false";

	/** Builds a record and checks its type and sender URL; returns the payload as read back. */
	static byte[] received(int type, byte[] data)
	{
		byte[] record = MidpUtil.buildRecord(type, URL, data);
		assertEquals(type, MidpUtil.readRecordType(record));
		assertEquals(URL, MidpUtil.readRecordUrl(record));
		if (type == 1)
		{
			// a reply finds its row by the device address inside the URL
			assertEquals("0B1000000001", MidpUtil.readRecordAddress(record));
		}
		return MidpUtil.stripRecordHeader(record, true, true);
	}

	@Test
	public void eachTypeGivesBackTypeSenderAndPayload() throws Exception
	{
		// types 0 (request) and 1 (reply) carry a saved profile; its glyph codes 123.. and 171..
		// become negative bytes
		Compatibility own = new Compatibility(true);
		own.setValue(3, new char[] { 123, 87, 87, 82, 78 }, 5);
		own.setValue(4, new char[] { 172, 178, 171 }, 3);
		own.setValue(2, new char[] { 6 }, 1);
		for (int type = 0; type < 2; type++)
		{
			assertArrayEquals(own.save(), received(type, own.save()));
		}
		// type 2 carries a label's glyph codes, which onDataReceived turns back with bytesToChars
		char[] label = { 123, 75, 181, 175, 173 };
		assertArrayEquals(label, MidpUtil.bytesToChars(received(2, MidpUtil.charsToBytes(label, label.length))));
	}
}
