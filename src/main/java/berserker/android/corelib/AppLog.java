/*
 * Keeps every logged message in memory for the app's log screen while also writing it to the
 * Android system log. One shared instance is created on first use; the entry list is guarded by
 * its own lock, so logging from service threads and reading from the UI can overlap.
 */
package berserker.android.corelib;

import android.util.Log;

import java.util.ArrayList;

/**
 * The application's own log, shown in the log tab: every entry also goes to the system log.
 */
public class AppLog{

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static AppLog instance = null;
	
	/**
	 * Only ever grows; entries are never removed, so positions stay valid once read.
	 */
	private final ArrayList<LogEntry> entries = new ArrayList<LogEntry>();
	
	public static synchronized AppLog getInstance(){
		
		if (instance == null){
			instance = new AppLog();
		}
		return instance;
	}
	
	/**
	 * The level is an android.util.Log priority (4 is INFO, 6 is ERROR).
	 */
	public void log(final int level, final String tag, final String message){
		
		// The system log gets the tag and level; the stored entry keeps only the message.
		Log.println(level, tag, message);
		synchronized (this.entries){
			this.entries.add(new LogEntry(message));
		}
	}
	
	/**
	 * Null for a position outside the log.
	 */
	public LogEntry getEntry(final int position){
		
		synchronized (this.entries){
			// The size check and the read happen under one lock, so an entry cannot vanish between
			// them.
			return (position >= 0 && position < this.entries.size()) ? this.entries.get(position) : null;
		}
	}
	
	public int getCount(){
		
		synchronized (this.entries){
			return this.entries.size();
		}
	}
}
