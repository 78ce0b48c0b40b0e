/*
 * Base for running a server program: startProcess builds one shell line with redirections and runs
 * it through a given shell, and helpers delete files and look for a running process by its kernel
 * name.
 */
package berserker.android.servicelib;

import java.io.File;
import java.util.ArrayList;

import berserker.android.corelib.CommandResult;
import berserker.android.corelib.ShellCommand;
import berserker.util.FileUtils;
import berserker.util.StringUtils;

/**
 * Runs a server program through a shell and looks after its files and process.
 */
public abstract class ServiceBase{

	/**
	 * Pid of the running server, or null when none is known.
	 */
	protected abstract Integer getPid();
	
	/**
	 * Runs the program with its arguments as one shell command line, input and output redirected to
	 * the given files (standard error joins the output), and blocks until it ends.
	 */
	protected CommandResult startProcess(final ShellCommand shell, final String path, final ArrayList args, final String input, final String output){
		
		// For example path "/x/prog" with args "-p" and 22, input "in" and output "log" gives
		// "/x/prog -p 22 < in >> log 2>&1".
		final StringBuilder cmdLine = new StringBuilder(path);
		for (final Object arg : args){
			// Arguments are joined with single spaces and not quoted, so the shell splits any
			// argument that contains blanks.
			cmdLine.append(' ').append(arg);
		}
		// ">>" appends, so earlier output in the file is kept.
		cmdLine.append(" < ").append(input).append(" >> ").append(output).append(" 2>&1");
		return shell.execute(cmdLine.toString());
	}
	
	protected boolean deleteFile(final String path){
		
		return FileUtils.deleteIfExists(path);
	}
	
	/**
	 * True while a process of that name runs (the name the kernel keeps for it, /proc/<pid>/comm).
	 */
	protected boolean isProcessRunning(final String name){
		
		final File[] procs = new File("/proc").listFiles();
		if (procs != null){
			for (final File proc : procs){
				// Only numeric names under /proc are processes; other entries are skipped.
				if (proc.getName().matches("\\d+")){
					try{
						// Compared after trimming the trailing newline that comm ends with.
						if (name.equals(FileUtils.readFile(StringUtils.joinPath(proc.getPath(), "comm")).trim())){
							return true;
						}
					}catch(Exception e){
						// the process has ended
					}
				}
			}
		}
		return false;
	}
}
