/*
 * Checks the executor that a connected ShellProcess hands out. It covers how output of one or more
 * commands comes back, how failures and empty output are reported, whether root is reported, and
 * that nothing runs after disconnect.
 */
package com.briravex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellProcessTest {
	private ShellProcess shell;

	/**
	 * Keeps the shell in a field so the After method can disconnect it even when an assertion
	 * fails.
	 */
	private ShellProcess.ShellProcessExecutor connect(ShellProcess.RootMode mode) {
		shell = new ShellProcess(RuntimeEnvironment.getApplication(), mode);
		assertTrue(shell.connect());
		return shell.getShellProcessExecutor();
	}

	@After
	public void disconnect() {
		if (shell != null) shell.disconnect();
	}

	@Test
	public void standardOutputComesBackBetweenTheMarkers() {
		ShellProcess.ShellProcessExecutor executor = connect(ShellProcess.RootMode.ROOT_NOT_NEEDED);
		assertTrue(executor.execute(new String[] { "echo first", "echo 'second line'" }));
		// Output of several commands comes back as one string joined by newlines, with no trailing
		// newline.
		assertEquals("first\nsecond line", executor.getStandardOutput());
		assertNull(executor.getErrorOutput());
		assertFalse(executor.isRoot());
	}

	@Test
	public void failingCommandGivesErrorOutputAndQuietOneGivesNone() {
		ShellProcess.ShellProcessExecutor executor = connect(ShellProcess.RootMode.ROOT_NOT_NEEDED);
		// execute answers true even though ls fails, so its result is not the command's exit
		// status.
		assertTrue(executor.execute("ls /no/such/folder"));
		assertNotNull(executor.getErrorOutput());
		assertNull(executor.getStandardOutput());
		assertTrue(executor.execute("true"));
		assertNull(executor.getErrorOutput());
		// A command that writes nothing leaves both outputs null, not empty strings.
		assertNull(executor.getStandardOutput());
	}

	@Test
	public void rootShellReportsRoot() {
		ShellProcess.ShellProcessExecutor executor = connect(ShellProcess.RootMode.ROOT_REQUIRED);
		assertTrue(executor.isRoot());
		assertTrue(executor.execute("id -u"));
		assertEquals("0", executor.getStandardOutput());
	}

	@Test
	public void disconnectedShellRunsNothing() {
		ShellProcess.ShellProcessExecutor executor = connect(ShellProcess.RootMode.ROOT_NOT_NEEDED);
		shell.disconnect();
		// After disconnect the same executor runs nothing and answers false.
		assertFalse(executor.execute("echo lost"));
	}
}
