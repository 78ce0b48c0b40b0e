/*
 * The key algorithms handled here: RSA and DSS only.
 */
package berserker.android.apps.sshdroid;

public enum KeyType
{
	RSA, DSS
}
