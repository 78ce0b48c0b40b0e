/*
 * Checked exception for invalid settings; its message is meant for the user.
 */
package berserker.android.apps.sshdroid;

public class ConfigException extends Exception
{

	public ConfigException(String detailMessage)
	{
		super(detailMessage);
	}

}
