package berserker.android.apps.sshdroid;

import android.content.Context;

import berserker.util.StringUtils;

/**
 * One authorized_keys entry. The type defaults to RSA, and the fingerprint plays no part in
 * validity.
 */
public class SshKey
{

	private KeyType type = null;
	private String keyData = null;
	private String comment = null;
	private String fingerprint = null;

	public SshKey()
	{
		this(KeyType.RSA);
	}

	public SshKey(KeyType type)
	{
		super();
		this.type = type;
	}

	public boolean isSupported(Context context)
	{
		return true;
	}

	public KeyType getType()
	{
		return type;
	}

	public void setKeyData(String data)
	{
		this.keyData = data;
	}

	public String getKeyData()
	{
		return keyData;
	}

	public void setComment(String value)
	{
		comment = value;
	}

	public String getComment()
	{
		return comment;
	}

	public void setFingerprint(String value)
	{
		fingerprint = value;
	}

	public String getFingerprint()
	{
		return fingerprint;
	}

	/**
	 * Key data must be non-empty, the comment is optional; entries without key data are dropped on
	 * read and skipped on save.
	 */
	public boolean isValid()
	{
		return !StringUtils.isEmpty(keyData);
	}

	public String getDecodedComment()
	{
		return StringUtils.nullToEmpty(comment);
	}

}
