/*
 * Bridges a file tailer's background thread and the UI: each line read is prefixed with a name and
 * posted to a handler, so onOutput always runs on the handler's thread.
 */
package berserker.android.servicelib;

import android.os.Handler;

import org.apache.commons.io.input.TailerListenerAdapter;

/**
 * Receives the lines a Tailer reads from a process's output file and hands each one, prefixed with
 * the name, to onOutput on the handler's thread.
 */
public abstract class OutputReceiver extends TailerListenerAdapter{

	private final String name;
	
	private final Handler handler;
	
	public OutputReceiver(final String name, final String path, final Handler handler){
		
		this.name = name;
		this.handler = handler;
	}
	
	public abstract void onOutput(String data);
	
	@Override
	public void handle(final String line){
		
		// Built here, on the tailer's thread, so the posted runnable captures one final string;
		// the name is joined with no separator, e.g. "sshd: " and "ready" give "sshd: ready".
		final String data = this.name + line;
		this.handler.post(new Runnable(){
			public void run(){
				onOutput(data);
			}
		});
	}
}
