/*
 * Picks the default shell for commands that run as the app's own user.
 */
package berserker.android.corelib;

import java.io.File;

public class ShellFactory{

	/**
	 * A shell for the app's own user: Android's /system/bin/sh, or /bin/sh where that is missing.
	 */
	public static ShellCommand create(){
		
		return new ShellCommand(new File("/system/bin/sh").exists() ? "/system/bin/sh" : "/bin/sh");
	}
}
