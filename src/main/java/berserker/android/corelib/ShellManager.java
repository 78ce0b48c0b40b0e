/*
 * Chooses between a root shell and the app's own shell, judging root by whether "su" exists at the
 * usual paths.
 */
package berserker.android.corelib;

import java.io.File;

public class ShellManager{

	/**
	 * Where rooted Android devices keep "su".
	 */
	private static final String[] SU_PATHS = {"/system/xbin/su", "/system/bin/su"};
	
	public static ShellCommand getShell(){
		
		return ShellFactory.create();
	}
	
	/**
	 * "su" where the device is rooted, otherwise the app's own shell.
	 */
	public static ShellCommand getRootShell(){
		
		// "su" is run by name through PATH; the path check above only decides whether to try it.
		return isRootAvailable() ? new ShellCommand("su") : getShell();
	}
	
	public static boolean isRootAvailable(){
		
		for (final String path : SU_PATHS){
			if (new File(path).exists()){
				return true;
			}
		}
		return false;
	}
}
