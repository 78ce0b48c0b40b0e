/*
 * Immutable message text of one log entry.
 */
package berserker.android.corelib;

/**
 * One line of the application log.
 */
public class LogEntry{

	private final String message;
	
	public LogEntry(final String message){
		
		this.message = message;
	}
	
	public String getMessage(){
		
		return this.message;
	}
}
