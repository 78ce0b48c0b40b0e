/*
 * Wraps a key file path together with its key type and builds shell commands that act on it, run
 * through ShellManager's plain shell. Each command takes the tool's executable path as its first
 * word, and the file's absolute path fills the file argument.
 */
package berserker.android.apps.sshdroid;

import java.io.File;

import berserker.android.corelib.CommandResult;
import berserker.android.corelib.ShellManager;

public class SshKeyFile{

	private KeyType type;

	private File file;


	public SshKeyFile(final KeyType type, final String path){
		
		this.type = type;
		
		this.file = new File(path);
	}
	
	public SshKeyFile(final String path){
		
		// The type defaults to RSA.
		this(KeyType.RSA, path);
	}
	
	public CommandResult runGenerateCommand(final String path){

		// The type's text is lowercased into the -t option; for example, a type printing as RSA
		// gives -t rsa.
		return ShellManager.getShell().execute(path + " -t " + this.type.toString().toLowerCase() + " -f " + getPath());
	}
	
	public CommandResult runConvertCommand(final String path, final String privateFilePath){
		
		return ShellManager.getShell().execute(path + " dropbear openssh " + getPath() + " " + privateFilePath);
	}

	public String getPath(){
		
		return this.file.getAbsolutePath();
	}

	public CommandResult runExportCommand(final String path){
		
		return ShellManager.getShell().execute(path + " -f " + getPath() + " -y");
	}
	
	public CommandResult runConvertBackCommand(final String path, final String privateFilePath){
		
		// Same as runConvertCommand with the words dropbear and openssh swapped.
		return ShellManager.getShell().execute(path + " openssh dropbear " + getPath() + " " + privateFilePath);
	}

	public boolean fileExists() {
		
		return this.file.exists();
	}
}
