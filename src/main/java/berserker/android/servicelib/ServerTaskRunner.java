/*
 * Keeps a reference to the server task thread so it can later be interrupted or waited for; all
 * methods share one lock.
 */
package berserker.android.servicelib;

import berserker.util.StringUtils;

/**
 * Runs the server task on its own thread, one at a time.
 */
public class ServerTaskRunner{

	private Thread thread = null;
	
	public synchronized void execute(final Thread task){
		
		this.thread = task;
		// The thread must not have been started yet, or start throws.
		task.start();
	}
	
	/**
	 * Interrupts the task and forgets it without waiting.
	 */
	public synchronized void cancel(){
		
		if (this.thread != null){
			// Interrupting only asks the thread to stop; it may still run after the reference is
			// dropped.
			this.thread.interrupt();
			this.thread = null;
		}
	}
	
	/**
	 * Waits for the task to end.
	 */
	public synchronized void finish(){
		
		if (this.thread != null){
			// Waits while holding the lock, so other calls on this runner block until the task
			// ends.
			StringUtils.joinQuietly(this.thread);
			this.thread = null;
		}
	}
}
