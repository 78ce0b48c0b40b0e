/*
 * Immutable result of one shell command: exit code, standard output and standard error.
 */
package berserker.android.corelib;

/**
 * Exit code and captured output of a finished command.
 */
public class CommandResult{

	private final int exitCode;
	
	private final String output;
	
	private final String error;
	
	public CommandResult(final int exitCode, final String output, final String error){
		
		this.exitCode = exitCode;
		this.output = output;
		this.error = error;
	}
	
	public boolean isSuccess(){
		
		// Only exit code 0 counts as success; -1 marks a command that could not be started.
		return this.exitCode == 0;
	}
	
	public String getOutput(){
		
		return this.output;
	}
	
	/**
	 * Standard error, or standard output when the command wrote nothing there.
	 */
	public String getError(){
		
		// For example an error of only blanks and output "denied" returns "denied".
		return (this.error == null || this.error.trim().length() == 0) ? this.output : this.error;
	}
}
