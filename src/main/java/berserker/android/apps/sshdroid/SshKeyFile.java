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
		
		this(KeyType.RSA, path);
	}
	
	public CommandResult runGenerateCommand(final String path){

		final String keytype = this.type.toString().toLowerCase();
		final String file = getPath();
		return ShellManager.getShell().execute(path + " -t " + keytype + " -f " + file);
	}
	
	public CommandResult runConvertCommand(final String path, final String privateFilePath){
		
		final String file = getPath();
		return ShellManager.getShell().execute(path + " dropbear openssh " + file + " " + privateFilePath);
	}

	public String getPath(){
		
		return this.file.getAbsolutePath();
	}

	public CommandResult runExportCommand(final String path){
		
		final String keyfile = getPath();
		return ShellManager.getShell().execute(path + " -f " + keyfile + " -y");
	}
	
	public CommandResult runConvertBackCommand(final String path, final String privateFilePath){
		
		final String file = this.getPath();
		return ShellManager.getShell().execute(path + " openssh dropbear " + file + " " + privateFilePath);
	}

	public boolean fileExists() {
		
		return this.file.exists();
	}
}
