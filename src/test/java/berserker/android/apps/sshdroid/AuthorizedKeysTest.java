package berserker.android.apps.sshdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;


import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.io.StringReader;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthorizedKeysTest {

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)));
	}

	private static SshKey key(KeyType type, String data, String comment) {
		SshKey key = new SshKey(type);
		key.setKeyData(data);
		key.setComment(comment);
		return key;
	}

	/** Lines need type and data, the comment is optional; others are skipped, an unknown type fails the read. */
	@Test
	public void readsKeyLines() {
		ArrayList keys = AuthorizedKeys.readKeys(new StringReader(
				"ssh-rsa QUJD me@host\n\nnot a key\nssh-rsa QUJD\nssh-dss REVG two words\n"));
		assertEquals(3, keys.size());
		SshKey first = (SshKey) keys.get(0);
		assertEquals(KeyType.RSA, first.getType());
		assertEquals("QUJD", first.getKeyData());
		assertEquals("me@host", first.getComment());
		// md5("ABC")
		assertEquals("90:2f:bd:d2:b1:df:0c:4f:70:b4:a5:d2:35:25:e9:32", first.getFingerprint());
		assertEquals("", ((SshKey) keys.get(1)).getComment());
		assertEquals("two words", ((SshKey) keys.get(2)).getComment());
		assertEquals("ssh-dss REVG two words", AuthorizedKeys.formatKey((SshKey) keys.get(2)));

		assertNull(AuthorizedKeys.readKeys(new StringReader("ssh-rsa QUJD a\nssh-foo QUJD b\n")));
	}

	/** Save joins keys by CRLF, a key without comment too; duplicates are refused, remove takes one, clear empties the file. */
	@Test
	public void savesAddsAndRemoves() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DropbearManager server = DropbearManager.create(app, new Preferences(app));
		new File(server.getAuthorizedKeysFile()).getParentFile().mkdirs();
		AuthorizedKeys keys = new AuthorizedKeys(app, server);
		keys.add(key(KeyType.RSA, "QUJD", "one"));
		keys.add(key(KeyType.DSS, "REVG", "two"));
		keys.add(key(KeyType.RSA, "R0hJ", ""));
		try {
			keys.add(key(KeyType.RSA, "QUJD", "again"));
			fail();
		} catch (Exception e) {
			assertEquals(app.getString(R.string.sshkeys_key_already_exists, "QUJD"), e.getMessage());
		}
		keys.save();
		assertEquals("ssh-rsa QUJD one\r\nssh-dss REVG two\r\nssh-rsa R0hJ ", read(server.getAuthorizedKeysFile()));

		assertEquals(3, keys.getKeys().size());
		assertTrue(keys.remove("QUJD"));
		assertFalse(keys.remove("QUJD"));
		keys.save();
		assertEquals("ssh-dss REVG two\r\nssh-rsa R0hJ ", read(server.getAuthorizedKeysFile()));

		keys.clear();
		keys.save();
		assertEquals("", read(server.getAuthorizedKeysFile()));
	}
}
