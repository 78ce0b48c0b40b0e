/*
 * Names the two SSH implementations, dropbear and openssh.
 */
package berserker.android.apps.sshdroid;

public enum SshImplementation{
	
	dropbear,
	
	openssh;
}
