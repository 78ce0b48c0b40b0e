/*
 * Starts each command as a separate shell process and collects its full output. Standard input is
 * closed, standard error is drained on a helper thread while standard output is drained on the
 * caller's thread, and the exit code is read only after both streams end.
 */
package berserker.android.corelib;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import app.text.StringBuilderWriter;

/**
 * Runs command lines through one shell program ("sh" or "su") with its -c option and waits for them.
 */
public class ShellCommand{

	/**
	 * A program name or path handed to ProcessBuilder, searched on PATH when not absolute.
	 */
	private final String shell;
	
	public ShellCommand(final String shell){
		
		this.shell = shell;
	}
	
	/**
	 * Blocks until the command ends. A command that cannot be run at all gives exit code -1 and the
	 * exception's message as its error.
	 */
	public CommandResult execute(final String command){
		
		try{
			final Process process = new ProcessBuilder(this.shell, "-c", command).start();
			// Closing standard input makes a command that reads input see end of file instead of
			// waiting.
			process.getOutputStream().close();
			final StringBuilderWriter error = new StringBuilderWriter();
			// Reading both streams at once keeps either pipe from filling and stalling the process
			// while the other one is read.
			final Thread errorReader = new Thread(){
				@Override
				public void run(){
					copy(process.getErrorStream(), error);
				}
			};
			errorReader.start();
			final StringBuilderWriter output = new StringBuilderWriter();
			copy(process.getInputStream(), output);
			// Joined before building the result, so the error text is complete.
			errorReader.join();
			final int exitCode = process.waitFor();
			return new CommandResult(exitCode, output.toString(), error.toString());
		}catch(Exception e){
			// A null exception message becomes the text "null" through String.valueOf.
			return new CommandResult(-1, "", String.valueOf(e.getMessage()));
		}
	}
	
	/**
	 * Decodes with the platform's default charset; the caller's writer keeps what was read before
	 * any failure.
	 */
	private static void copy(final InputStream in, final StringBuilderWriter out){
		
		try{
			final Reader reader = new InputStreamReader(in);
			final char[] buf = new char[1024];
			int n;
			while ((n = reader.read(buf)) != -1){
				out.write(buf, 0, n);
			}
			reader.close();
		}catch(Exception e){
			// the process closed its stream
		}
	}
}
