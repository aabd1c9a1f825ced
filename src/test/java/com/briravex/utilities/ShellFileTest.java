/*
 * Runs ShellFile operations on real files in a temporary folder through a root-required shell.
 * Each test gets a freshly connected executor from the Before method, and the After method
 * disconnects it. Every ShellFile query takes that executor except isHidden. The tests cover
 * listing awkward names, md5 sums that follow content, and canonical paths through symbolic links,
 * a cycle included.
 */
package com.briravex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShellFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ShellProcess shell;
	private ShellProcess.ShellProcessExecutor executor;

	@Before
	public void connect() {
		shell = new ShellProcess(RuntimeEnvironment.getApplication(), ShellProcess.RootMode.ROOT_REQUIRED);
		// Setup fails here if the root-required shell cannot connect.
		assertTrue(shell.connect());
		executor = shell.getShellProcessExecutor();
	}

	@After
	public void disconnect() {
		shell.disconnect();
	}

	private static void write(File file, String text) throws Exception {
		try (FileWriter writer = new FileWriter(file)) { writer.write(text); }
	}

	@Test
	public void listsFilesAndFoldersKeepingNamesWhole() throws Exception {
		write(new File(folder.getRoot(), "settings.xml"), "<map/>");
		write(new File(folder.getRoot(), "name with space.db"), "data");
		new File(folder.getRoot(), "databases").mkdir();
		// The folder holds two files, one with spaces in its name, and one directory. Exactly
		// three entries must come back, so spaces must not split a name, and the folder itself and
		// its parent must not be listed.
		List<ShellFile> files = new ShellFile(folder.getRoot().getPath()).listFiles(executor);
		assertNotNull(files);
		List<String> names = new ArrayList<String>();
		for (ShellFile file : files) {
			names.add(file.getFilename());
			assertEquals(folder.getRoot().getPath(), file.getParentPath());
			// Only databases is a directory, so each entry must be either a directory or a plain
			// file, never both.
			assertEquals(file.getFilename().equals("databases"), file.isDirectory(executor));
			assertEquals(!file.getFilename().equals("databases"), file.isPlainFile(executor));
		}
		assertEquals(3, names.size());
		assertTrue(names.contains("name with space.db"));
		assertTrue(names.contains("settings.xml"));
		assertTrue(new ShellFile(folder.getRoot().getPath()).exists(executor));
		assertFalse(new ShellFile(new ShellFile(folder.getRoot().getPath()), "missing").exists(executor));
	}

	@Test
	public void md5sumChangesWhenTheFileChanges() throws Exception {
		// The apostrophe in the name checks that the path survives shell quoting.
		File file = new File(folder.getRoot(), "it's.txt");
		write(file, "one");
		String before = new ShellFile(file.getPath()).md5sum(executor);
		// An MD5 digest written in hex is 32 characters long.
		assertEquals(32, before.length());
		write(file, "two");
		assertNotEquals(before, new ShellFile(file.getPath()).md5sum(executor));
	}

	@Test
	public void linksEndAtTheirTargetUnlessTheyMakeACycle() throws Exception {
		File target = new File(folder.getRoot(), ".hidden");
		write(target, "data");
		java.nio.file.Files.createSymbolicLink(new File(folder.getRoot(), "link").toPath(), target.toPath());
		assertEquals(target.getPath(), new ShellFile(new File(folder.getRoot(), "link").getPath()).getCanonicalPath(executor));
		java.nio.file.Files.createSymbolicLink(new File(folder.getRoot(), "a").toPath(), new File(folder.getRoot(), "b").toPath());
		java.nio.file.Files.createSymbolicLink(new File(folder.getRoot(), "b").toPath(), new File(folder.getRoot(), "a").toPath());
		// The a-to-b-to-a cycle is resolved on its own thread with a 20-second limit, so a
		// resolver that never ends fails the test with a timeout instead of hanging it. A cycle
		// must yield null.
		java.util.concurrent.FutureTask<String> cycle = new java.util.concurrent.FutureTask<String>(() -> new ShellFile(new File(folder.getRoot(), "a").getPath()).getCanonicalPath(executor));
		new Thread(cycle).start();
		assertEquals(null, cycle.get(20, java.util.concurrent.TimeUnit.SECONDS));
		assertTrue(new ShellFile(target.getPath()).isHidden());
	}
}
