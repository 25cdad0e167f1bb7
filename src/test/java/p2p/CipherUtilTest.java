/*
 * Checks CipherUtil with a password. The sealed text differs from the plain text and decrypts back
 * with the same password.
 */
package p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherUtilTest
{
	@Test
	public void roundTripAndAWrongPasswordGivesNull()
	{
		String sealed = CipherUtil.encrypt("falcon1", "52.237688");
		assertNotEquals("52.237688", sealed);
		assertEquals("52.237688", CipherUtil.decrypt("falcon1", sealed));
		// Any other password gives null rather than wrong text.
		assertNull(CipherUtil.decrypt("deathstar", sealed));
	}
}
