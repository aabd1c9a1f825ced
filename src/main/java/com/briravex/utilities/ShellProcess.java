/*
 * Runs shell commands through one long-lived sh or su process and collects their standard output
 * and error text. connect starts the process and two reader threads. execute writes the commands
 * wrapped between random begin and end markers echoed to both streams, blocks until both readers
 * have seen the end marker, and copies the text between the markers into the caller's buffers. A
 * run lock lets only one execute proceed at a time, and disconnect closes the streams and wakes
 * any waiting run.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class ShellProcess {
	private static final String SU_COMMAND = "su";
	private static final String GET_UID_COMMAND = "id";
	private static final String SH_COMMAND = "sh";
	/**
	 * Appended to every written command so the shell treats each as its own statement terminated
	 * by a newline.
	 */
	private static final String COMMANDS_SEPARATOR = ";\n";
	/**
	 * Markers are echoed once with stderr redirection and once to stdout, so each reader thread
	 * sees its own begin and end line.
	 */
	private static final String ECHO_USING_STDERR = "echo \"%s\"  >&2";
	private static final String ECHO_USING_STDOUT = "echo \"%s\"  >&1";
	/**
	 * Indexes into iOutputReaderThreads and into the executor's iData array.
	 */
	private static final int STDOUT = 0;
	private static final int STDERR = 1;

	private final RootMode iRootMode;
	/**
	 * iConnected is set before the process starts (see connect), iRunning marks an execute holding
	 * the run lock, and iRoot records that the su attempt succeeded.
	 */
	private boolean iRoot, iRunning, iConnecting, iConnected;
	private final Object iReadSyncObject, iRunSyncObject;
	/**
	 * Set by execute while it waits on iReadSyncObject; cleared by the reader that sees the last
	 * end marker, or by disconnect.
	 */
	private boolean iWaiting;
	/**
	 * Markers of the current run, regenerated by every execute and read by getOutput and
	 * onDataAvailableFromStream.
	 */
	private String iStartBlock, iEndBlock;
	private SecureRandom iSecureRandom;
	private Process iProcess = null;
	private OutputStream iInputStream = null;
	private ShellOutputReaderThread[] iOutputReaderThreads = new ShellOutputReaderThread[] { null, null };

	public ShellProcess(Context context, RootMode rootMode) { 
		iRootMode = rootMode; 
		iSecureRandom = null; 
		iRoot = iRunning = iConnecting = iConnected = false; 
		iReadSyncObject = new Object();
		iRunSyncObject = new Object();
		if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "Class created");
	}

	protected void finalize() throws Exception { disconnect(); if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "Class destroyed"); }

	/**
	 * Runs id through the same shell and reports root only if standard output contains uid=0; an
	 * empty or failed run yields false.
	 */
	private boolean gotRootPermissions() throws Exception {
		boolean result = false; StringBuffer output = new StringBuffer(), errorOutput = new StringBuffer();
		List<String> commands = new ArrayList<String>(); commands.add(GET_UID_COMMAND);
		if (execute(commands, output, errorOutput)) {
			if (output.length() > 0) result = StringBufferUtilities.toString(output).contains("uid=0");
		}
		return result;
	}

	/**
	 * Starts sh or su, keeps its stdin for writing and starts one reader per output stream; the
	 * readers stay idle until a command starts.
	 */
	private boolean connect(boolean root) {
		boolean result = true;
		try {
			iProcess = Runtime.getRuntime().exec(root ? SU_COMMAND : SH_COMMAND);
			iInputStream = iProcess.getOutputStream(); 
			(iOutputReaderThreads[STDOUT] = new ShellOutputReaderThread(iProcess.getInputStream(), "STDOUT")).start();
			(iOutputReaderThreads[STDERR] = new ShellOutputReaderThread(iProcess.getErrorStream(), "STDERR")).start();
			// This check goes through execute, which only works because the public connect has
			// already set iConnected to true.
			if (root) { if (!gotRootPermissions()) throw new Exception("Root access rejected by user or device isn't rooted"); }
		} catch (Exception e) { LogUtilities.show(this, e); disconnect(); result = false; }
		return result;
	}

	public synchronized boolean connect() {
		boolean result = isConnected(); if (!result) {
			// Marking the session connected early lets the root check's execute pass its
			// isConnected test.
			iConnected = true; iConnecting = true;
			if (LogUtilities.isShowingInfoLogs())
				LogUtilities.show(this, String.format("Trying to start shell session (root %s)",
						iRootMode == RootMode.ROOT_NOT_NEEDED ? "isn't needed" :
							iRootMode == RootMode.ROOT_REQUIRED ? "is required" : "isn't required, but preferred"));
			result = connect(iRootMode == RootMode.ROOT_REQUIRED || iRootMode == RootMode.ROOT_PREFERRED);
			if (LogUtilities.isShowingInfoLogs())
				LogUtilities.show(this, String.format("Shell %s started", result ? "is" : "isn't"));
			// Stays false after a ROOT_PREFERRED fallback, because the root attempt's result was
			// false.
			iRoot = result && (iRootMode == RootMode.ROOT_REQUIRED || iRootMode == RootMode.ROOT_PREFERRED);
			if (!result && iRootMode == RootMode.ROOT_PREFERRED) {
				if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "Trying to start shell session without root permissions");
				result = connect(false);
				if (LogUtilities.isShowingInfoLogs())
					LogUtilities.show(this, String.format("Shell without root permissions %s started", result ? "is" : "isn't"));
			}
			// Clears iRunning after the session attempt, then publishes the final connection
			// state.
			iRunning = false;
			iConnected = result;
			iConnecting = false;
		}
		return result;
	}

	public void disconnect() {
		if (isConnected()) {
			try {
				if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "Trying to end shell connections");
				// Cancelling closes each stream, so reader threads blocked in read return and end
				// their loops.
				if (iOutputReaderThreads[STDOUT] != null) iOutputReaderThreads[STDOUT].cancel();
				if (iOutputReaderThreads[STDERR] != null) iOutputReaderThreads[STDERR].cancel();
				if (iInputStream != null) iInputStream.close();
				try { if (iProcess != null) iProcess.destroy(); } catch (Exception e2) {}
				if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "Shell connections are ended");
			} catch (Exception e) { LogUtilities.show(this, e);
			} finally {
				iProcess = null; iInputStream = null; iOutputReaderThreads[STDERR] = iOutputReaderThreads[STDOUT] = null;
				// Wakes an execute blocked on iReadSyncObject, which then sees isConnected false
				// and returns false.
				iConnected = false; synchronized(iReadSyncObject) { iWaiting = false; iReadSyncObject.notify(); }
			}
		}
	}

	public boolean isConnected() { return iConnected; }

	public boolean isConnecting() { return iConnecting; }

	public boolean isRunning() { return iRunning; }

	public boolean isRoot() { return isConnected() && iRoot; }

	// Returns the text captured between the start and end markers, dropping a trailing newline
	private String getOutput(int stream) {
		String result = null;
		if (iOutputReaderThreads[stream] != null) {
			int index1, index2;
			String data = iOutputReaderThreads[stream].toString();
			index1 = data.indexOf(iStartBlock); index2 = data.indexOf(iEndBlock);
			if (index1 != -1 && index2 != -1) {
				// The +1 skips the newline ending the start marker line, and the check requires at
				// least one character between markers. For data
				// "<begin>7</begin>\nabc\n<end>7</end>\n" the slice is "abc\n", and the trailing
				// newline is dropped to give "abc".
				if (index1 < index2 && index1 + iStartBlock.length() + 1 < index2) {
					if (data.substring(index2 - 1 , index2).equals("\n")) result = data.substring(index1 + iStartBlock.length() + 1, index2 - 1);
					else result = data.substring(index1 + iStartBlock.length() + 1, index2);
				}
			}
		}
		return result;
	}
	
	/**
	 * Emptying both buffers before a run makes indexOf find only this run's markers.
	 */
	private void clear(){
		if(iOutputReaderThreads[STDOUT] != null){
			iOutputReaderThreads[STDOUT].clear();
		}
		if(iOutputReaderThreads[STDERR] != null){
			iOutputReaderThreads[STDERR].clear();
		}
	}

	/**
	 * Called by a reader after each stored line; returns false once that stream holds the end
	 * marker, so the reader stops and waits for the next command.
	 */
	private boolean onDataAvailableFromStream(ShellOutputReaderThread thread) {
		boolean result = true;
		synchronized(iReadSyncObject) {
			String data = thread.toString();
			if (data.contains(iEndBlock)) {
				if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this,
						String.format("End block has been readed from %s", iOutputReaderThreads[STDOUT] == thread ? "STDOUT" : "STDERR"));
				thread.commandEnded();
				// The waiting execute is woken only when both streams have reported their end
				// marker.
				boolean stdoutEnded = !iOutputReaderThreads[STDOUT].isCommandStarted();
				if (!iOutputReaderThreads[STDERR].isCommandStarted() && stdoutEnded) {
					if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "End block has been readed from all streams");
					iWaiting = false; iReadSyncObject.notify();
				} else if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "End block hasn't been readed from all streams");
				result = false;
			}
		}
		return result;
	}

	/**
	 * Each command is flushed right away so the shell receives it without buffering delay.
	 */
	private void _execute(List<String> commands) throws Exception {
		for (String command : commands) {
			if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "Executing shell command: " + command);
			iInputStream.write(StringUtilities.getBytes(command + COMMANDS_SEPARATOR));
			iInputStream.flush();
		}
	}

	/**
	 * Blocks while another execute holds the run lock; after waking, it returns false if the
	 * session was disconnected meanwhile, otherwise it takes the lock.
	 */
	private boolean setLock() throws Exception {
		boolean result = false;
		synchronized(iRunSyncObject) {
			while (iRunning) {
				try { iRunSyncObject.wait(); } catch (Exception e) {}
				if (isConnected()) {
					if (iRunning) continue;
					iRunning = true;
					if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "Run sync object locked");
					result = true;
				} else if (LogUtilities.isShowingInfoLogs())
		    		LogUtilities.show(this, "Can't execute commands due to the connection isn't opened");
				return result;
			}
			iRunning = true;
			if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "Run sync object locked");
			result = true;
		}
		return result;
	}

	private void unsetLock() {
		synchronized (iRunSyncObject) { iRunning = false; iRunSyncObject.notify(); }
		if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "Run sync object unlocked");
	}

	/**
	 * Returns true only when the session is still connected after the run; null or empty commands
	 * return the connection state without writing anything.
	 */
	private boolean execute(List<String> commands, StringBuffer output, StringBuffer errorOutput) {
		boolean result = isConnected();
		if (result) {
			if (commands != null && commands.size() > 0) {
				try {
					if (setLock()) {
						result = false;
						clear();
						// Created on the first run and reused for every later marker.
						if (iSecureRandom == null) iSecureRandom = SecureRandom.getInstance("SHA1PRNG");
						// Random markers echoed to both streams delimit the output of this run
						String blockId = String.format("%d%d%d", Math.abs(iSecureRandom.nextInt()),
								Math.abs(iSecureRandom.nextInt()), Math.abs(iSecureRandom.nextInt()));
						iStartBlock = String.format("<begin>%s</begin>", blockId);
						iEndBlock = String.format("<end>%s</end>", blockId);
						if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "Starting commands execution");
						_execute(StringUtilities.getList(new String[] {
								String.format(ECHO_USING_STDOUT, iStartBlock),
								String.format(ECHO_USING_STDERR, iStartBlock) }));
						_execute(commands);
						_execute(StringUtilities.getList(new String[] {
								String.format(ECHO_USING_STDOUT, iEndBlock),
								String.format(ECHO_USING_STDERR, iEndBlock) }));
						if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "Waiting for command execution results");
						synchronized(iReadSyncObject) {
							// Readers are released while iReadSyncObject is held, so their
							// end-marker callback cannot run before iWaiting is set and this
							// thread is waiting.
							iOutputReaderThreads[STDOUT].commandStarted(); iOutputReaderThreads[STDERR].commandStarted();
							// The loop repeats the wait until a reader or disconnect clears
							// iWaiting.
							iWaiting = true; while (iWaiting) try { iReadSyncObject.wait(); } catch (Exception e) {}
							StringBufferUtilities.set(output, getOutput(STDOUT)); StringBufferUtilities.set(errorOutput, getOutput(STDERR));
						}
						result = isConnected();
						if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "Command execution results are now available, returning");
					} else if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "Can't execute commands due to the connection isn't opened");
				} catch (Exception e) { LogUtilities.show(this, e);
				} finally { unsetLock(); }
			}
		} else if (LogUtilities.isShowingInfoLogs()) LogUtilities.show(this, "Can't execute commands due to the connection isn't opened");
		return result;
	}

	public ShellProcessExecutor getShellProcessExecutor() {
		return new ShellProcessExecutor();
	}

	public class ShellProcessExecutor {
		/**
		 * Per-executor output and error buffers, overwritten by each run.
		 */
		private StringBuffer iData[] = new StringBuffer[] { new StringBuffer(), new StringBuffer() };
		ShellProcessExecutor() {}

		public boolean execute(List<String> commands) {
			return ShellProcess.this.execute(commands, iData[STDOUT], iData[STDERR]);
		}

		/**
		 * A null array returns true without running anything; the String overload below does the
		 * same for null.
		 */
		public boolean execute(String[] commands) {
			boolean result = true; if (commands != null) {
				List<String> list = new ArrayList<String>();
				for (String command : commands) list.add(command);
				result = execute(list);
			}
			return result;
		}

		public boolean execute(String command) {
			boolean result = true; if (command != null) {
				List<String> list = new ArrayList<String>(); list.add(command);
				result = execute(list);
			}
			return result;
		}

		private String getOutput(int stream) { return StringBufferUtilities.toString(iData[stream]); }

		public String getStandardOutput() { return getOutput(STDOUT); }

		public String getErrorOutput() { return getOutput(STDERR); }

		public boolean isRoot() { return ShellProcess.this.isRoot(); }
	}

	/**
	 * Reads one process stream line by line into iData, but only between commandStarted and the
	 * line that carries the end marker.
	 */
	private class ShellOutputReaderThread extends Thread {
		private InputStream iStream;
		private String iDescription;
		private StringBuffer iData;
		private boolean iCommandStarted, iCancelled;

		ShellOutputReaderThread(InputStream stream, String description) { 
			iStream = stream; iDescription = description;
			iData = new StringBuffer(); iCommandStarted = false;
			iCancelled = false;
		}

		protected void finalize() throws Throwable { cancel(); super.finalize(); }

		/**
		 * Closing the stream makes a blocked read end; notify releases a thread waiting in
		 * waitForCommand.
		 */
		public synchronized void cancel() {
			if (!iCancelled) {
				try { LogUtilities.show(this,String.format("Trying to cancel thread that reads from %s", iDescription)); 
					  iCancelled = true; if(iStream != null) iStream.close(); } 
				catch(Exception e) { LogUtilities.show(this, e); }
				finally { iStream = null; notify(); LogUtilities.show(this, String.format("Thread that reads from %s has been cancelled", iDescription)); }
			}
		}

		/**
		 * Reads bytes until a newline, which is kept. The buffer grows by 128: on the 129th byte
		 * the remaining space goes to -1, so a 256-char buffer is made with 256-128-1 = 127 slots
		 * left after storing that byte.
		 */
		private String getLine() {
			int index = 0, remaingSpace = 128, b = -1; char c; char[] buffer = new char[128];
			try { while ((b = iStream.read()) != -1) {
					if (--remaingSpace < 0) {
						char[] newBuffer = new char[buffer.length + 128];
						remaingSpace = newBuffer.length - buffer.length - 1;
						System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
						buffer = newBuffer;
					}
					// Each byte becomes one char with no charset decoding.
					c = (char) b; buffer[index++] = c; if (b == '\n') break;
				}
			} catch (Exception e) { LogUtilities.show(this, e); }
			// Returns null only at end of stream with nothing read; a final line without a newline
			// is still returned.
			if (b != -1 || index != 0) return String.copyValueOf(buffer, 0, index);
			return null;
		}

		/**
		 * Each pass waits for a command, then reads lines until the end marker or end of stream;
		 * end of stream disconnects the whole session.
		 */
		public void run() { do { waitForCommand();
				LogUtilities.show(this,String.format("Waiting for strings in %s", iDescription));
				if(!iCancelled){ while(!iCancelled) { String line = getLine();
					if (!iCancelled) {
						// Bare newline lines are skipped; a false result from the callback means
						// the end marker arrived.
						if (line != null) { if (!line.equals("\n")) { add(line); if (!onDataAvailableFromStream(this)) break; } }
						else { LogUtilities.show(this, String.format("Received a unexpected EOF from %s", iDescription)); disconnect(); break; }
					}
					}
				}
			} while(!iCancelled);
			LogUtilities.show(this,String.format("Exiting thread that reads from %s because has cancelled", iDescription));
		}

		/**
		 * Waits only if no command is pending, so a commandStarted issued before this call is not
		 * missed.
		 */
		private synchronized void waitForCommand() { if (!iCommandStarted) { try { wait(); } catch (Exception e) { LogUtilities.show(this, e); } } }

		public synchronized void commandStarted() { iCommandStarted = true; notify(); }

		public synchronized void commandEnded() { iCommandStarted = false; }

		public boolean isCommandStarted() { return iCommandStarted; }

		private synchronized void add(String line){
			LogUtilities.show(this,String.format("Received a new line from %s: %s", iDescription, line));
			StringBufferUtilities.append(iData, line);
		}

		public synchronized String toString() { return StringBufferUtilities.toString(iData); }
		
		public synchronized void clear(){
			StringBufferUtilities.clear(iData);
		}
	}

	public static enum RootMode { ROOT_NOT_NEEDED, ROOT_PREFERRED, ROOT_REQUIRED }

	/**
	 * Connects the given shell on a background thread, then calls the listener on the UI thread
	 * with the shell on success or denial on failure.
	 */
	public static class RootShellProcessConnectorTask extends AsyncTask<Void, Void, Boolean> {
		public static interface OnRootPermissionsListener {
			public void onRootPermissionsGranted(ShellProcess shellProcess);
			public void onRootPermissionsDenied();
		}
		private final ShellProcess iShellProcess;
		private final OnRootPermissionsListener iListener;

		RootShellProcessConnectorTask(ShellProcess shellProcess, OnRootPermissionsListener listener) { iShellProcess = shellProcess; iListener = listener; }
		/**
		 * Builds a new shell in ROOT_REQUIRED mode, so success means root was confirmed.
		 */
		RootShellProcessConnectorTask(Context context, OnRootPermissionsListener listener) { this(new ShellProcess(context, RootMode.ROOT_REQUIRED), listener); }
		protected Boolean doInBackground(Void... args) { return iShellProcess.connect(); }
		protected void onPostExecute(Boolean result) { if (iListener != null) { if (result) iListener.onRootPermissionsGranted(iShellProcess); else iListener.onRootPermissionsDenied(); } }

		public static void start(ShellProcess shellProcess, OnRootPermissionsListener listener) { AsyncTaskUtilities.execute(new RootShellProcessConnectorTask(shellProcess, listener)); }
		public static void start(Context context, OnRootPermissionsListener listener) { AsyncTaskUtilities.execute(new RootShellProcessConnectorTask(context, listener)); }
	}
}
