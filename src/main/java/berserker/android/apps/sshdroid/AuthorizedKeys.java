/*
 * Keeps an in-memory list of SSH public keys that mirrors the server's authorized_keys file.
 * getKeys reloads the list from disk. add, remove and contains work on memory only, so changes
 * reach the file only through save. Parsing turns a line into an SshKey, and formatKey turns one
 * back into a line; loads and saves hold DropbearManager.fileLock.
 */
package berserker.android.apps.sshdroid;

import android.content.Context;
import android.util.Log;

import berserker.android.corelib.AndroidUtils;
import berserker.android.corelib.CodecUtils;
import berserker.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthorizedKeys
{

	private Context context = null;
	private DropbearManager server = null;
	private ArrayList keys = new ArrayList();

	/**
	 * Compiled on first use in parseLine under a lock on SshKey.class, then shared by every
	 * instance.
	 */
	private static Pattern keyPattern = null;

	public AuthorizedKeys(Context context, DropbearManager server)
	{
		super();
		this.context = context;
		this.server = server;
	}

	/**
	 * Returns the valid parsed keys and skips blank and non-matching lines. Any exception discards
	 * the whole list and returns null, so callers must check; one line with an unknown
	 * three-letter type is enough to cause this.
	 */
	public static ArrayList readKeys(BufferedReader reader)
	{
		ArrayList sshKeys = null;
		try
		{
			String line;
			SshKey key;
			sshKeys = new ArrayList();
			while ((line = reader.readLine()) != null)
			{
				key = parseLine(line);

				if (key != null && key.isValid())
					sshKeys.add(key);
			}
		}
		catch (Exception e)
		{
			Log.e("SSHDroid", e.getMessage());
			sshKeys = null;
		}
		return sshKeys;
	}

	public static ArrayList readKeys(Reader reader)
	{
		return readKeys(new BufferedReader(reader));
	}

	/**
	 * Reverses parseLine: an RSA key with data "AAAA" and comment "me@host" gives "ssh-rsa AAAA
	 * me@host". An empty comment still leaves a trailing space.
	 */
	public static String formatKey(SshKey key)
	{
		StringBuilder sb = new StringBuilder();

		sb.append("ssh-");
		sb.append(key.getType().toString().toLowerCase());
		sb.append(" ");
		sb.append(key.getKeyData());
		sb.append(" ");
		sb.append(key.getComment());

		return sb.toString();
	}

	/**
	 * Returns null for empty or non-matching lines. The pattern needs exactly three word
	 * characters and a space after "ssh-", so "ssh-ed25519 ..." yields null while "ssh-abc ..."
	 * throws. The type is compared in lower case. For "ssh-rsa AAAA me@host" the lazy group stops
	 * at the first space, giving data "AAAA" and comment "me@host"; a missing comment becomes "".
	 */
	private static SshKey parseLine(String line) throws Exception
	{
		SshKey result = null;

		if (!StringUtils.isEmpty(line))
		{
			synchronized (SshKey.class)
			{
				if (keyPattern == null)
					keyPattern = Pattern.compile("ssh-(\\w{3}) (.*?)(?: (.*))?$");
			}

			Matcher m = keyPattern.matcher(line);

			if (m.matches())
			{
				KeyType type;
				String s = m.group(1).toLowerCase();

				if (s.equals("rsa"))
					type = KeyType.RSA;
				else if (s.equals("dss"))
					type = KeyType.DSS;
				else
					throw new Exception("Unknown ssh key type '" + s + "'");

				String key = StringUtils.nullToEmpty(m.group(2));

				result = new SshKey(type);
				result.setKeyData(key);
				result.setComment(StringUtils.nullToEmpty(m.group(3)));
				result.setFingerprint(calculateFingerprint(key));
			}
		}

		return result;
	}

	/**
	 * Hashes the decoded bytes with AndroidUtils.md5 and puts a colon after each second character
	 * except the last, so "0a1b2c" becomes "0a:1b:2c". A null at any step, or an exception, gives
	 * a null fingerprint and leaves the parse intact.
	 */
	private static String calculateFingerprint(String key)
	{
		String result = null;
		try
		{
			if (key == null)
				return null;
			byte[] data = CodecUtils.decode(key);
			if (data == null)
				return null;
			String s = AndroidUtils.md5(data);
			if (s == null)
				return null;
			s = StringUtils.toLowerCase(s);
			StringBuilder sb = new StringBuilder();
			int len = s.length();
			for (int i = 0; i < len; i++)
			{
				sb.append(s.charAt(i));
				if (i + 1 < len && (i + 1) % 2 == 0)
					sb.append(":");
			}
			result = sb.toString();
		}
		catch (Exception e)
		{
			Log.d("SSHDroid", "calculateFingerprint: " + e.getMessage());
			result = null;
		}
		return result;
	}

	/**
	 * Clears the list first, so a missing file or a null from readKeys leaves it empty rather than
	 * stale.
	 */
	private void loadKeys()
	{
		clear();
		synchronized (DropbearManager.fileLock)
		{

			FileReader reader = null;
			try
			{
				reader = new FileReader(server.getAuthorizedKeysFile());
				ArrayList list = AuthorizedKeys.readKeys(reader);

				if (list != null)
					keys = list;
			}
			catch (Exception e)
			{
				Log.e("SSHDroid", e.getMessage());
			}
			finally
			{
				try
				{
					if (reader != null)
						reader.close();
				}
				catch (IOException e)
				{
				}
			}

		}
	}

	public int size()
	{
		return keys.size();
	}

	public SshKey get(int index)
	{
		return (SshKey) keys.get(index);
	}

	/**
	 * Null is ignored. A key whose data already exists makes rethrow throw a checked Exception
	 * even though add declares none; empty data shows as "?" in its message.
	 */
	public void add(SshKey key)
	{
		if (key != null)
		{
			key.isSupported(context);
			String data = key.getKeyData();

			if (contains(data))
				throw rethrow(new Exception(context.getString(
						R.string.sshkeys_key_already_exists,
						StringUtils.isEmpty(data) ? "?" : data)));

			keys.add(key);
		}
	}

	/**
	 * Removes only the first entry whose key data is exactly equal; type and comment are not
	 * compared.
	 */
	public boolean remove(String keyData)
	{
		boolean result = false;

		int len = keys.size();
		for (int i = 0; i < len; i++)
		{
			SshKey key = (SshKey) keys.get(i);
			if (key.getKeyData().equals(keyData))
			{
				keys.remove(i);
				result = true;
				break;
			}
		}

		return result;
	}

	public void clear()
	{
		keys.clear();
	}

	public boolean contains(String keyData)
	{
		boolean result = false;

		int len = keys.size();
		for (int i = 0; i < len; i++)
		{
			SshKey key = (SshKey) keys.get(i);
			if (key.getKeyData().equals(keyData))
			{
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Rereads the file on every call, which replaces any unsaved changes, and returns the live
	 * list.
	 */
	public ArrayList getKeys()
	{
		loadKeys();
		return keys;
	}

	/**
	 * An empty list clears the file through the server. Otherwise the valid keys are written with
	 * "\r\n" between them and none after the last; invalid keys are skipped.
	 */
	public void save() throws IOException
	{
		synchronized (DropbearManager.fileLock)
		{
			int len = keys.size();

			if (len == 0)
			{
				server.clearAuthorizedKeys();
				return;
			}

			FileWriter fout;
			fout = new FileWriter(new File(server.getAuthorizedKeysFile()));
			try
			{
				boolean first = true;
				for (int i = 0; i < len; i++)
				{
					SshKey key = (SshKey) keys.get(i);
					if (key.isValid())
					{
						String line = formatKey(key);

						if (!StringUtils.isEmpty(line))
						{
							if (first)
								first = false;
							else
								fout.write("\r\n");

							fout.write(line);
						}
					}
				}
			}
			finally
			{
				fout.close();
			}
		}
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Erasure makes this cast unchecked, so the original throwable propagates unchanged. The
		// RuntimeException return type only lets callers write "throw rethrow(...)".
		throw (T) thrown;
	}

}
