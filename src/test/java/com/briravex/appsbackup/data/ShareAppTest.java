/*
 * Drives the data screen's share action for an installed app from start to finish and checks what
 * is handed to the send intent. The private share helper opens the screen, picks the share item
 * from the app's row menu and answers the follow-up dialog. Declining must share the bare apk.
 * Accepting must share one tar that holds both the apk and a file from the app's data folder.
 */
package com.briravex.appsbackup.data;

import static com.briravex.appsbackup.data.DataFixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.briravex.appsbackup.Fixtures;
import com.briravex.appsbackup.Main;
import com.briravex.appsbackup.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareAppTest {
	@After
	public void settle() throws Exception {
		// Runs after every test, failing ones included.
		Fixtures.settle();
	}

	/** Shares the app from the data screen's context menu, answering whether to add its data. */
	private static File share(int button) throws Exception {
		MainActivity screen = DataFixtures.open();
		DataFixtures.row(screen, "org.example.notes").findViewById(R.id.show_options).performClick();
		screen.onContextItemSelected(new RoboMenuItem(R.id.share_it));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Queued main-thread work runs here, before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The started intent carries the actual send intent in EXTRA_INTENT, so the action and
		// stream are read from that inner intent.
		Intent send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream must name a file directly in the temp files folder: rebuilding the file from
		// the URI's last segment and converting it back must give the same URI.
		File file = new File(Main.getInstance().getTempFilesFolder(), uri.getLastPathSegment());
		assertEquals(Main.getUriFromFile(app(), file), uri);
		return file;
	}

	@Test
	public void sharesTheApkOrOneTarOfTheApkAndTheDataFolder() throws Exception {
		File dataDir = DataFixtures.install("org.example.notes");
		// The negative button declines adding data, so only the apk is shared, and the installed
		// apk holds the text apk.
		File apk = share(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("org.example.notes.apk", apk.getName());
		assertEquals("apk", new String(Files.readAllBytes(apk.toPath())));
		File tar = share(DialogInterface.BUTTON_POSITIVE);
		assertEquals("org.example.notes.tar", tar.getName());
		Process list = new ProcessBuilder("tar", "-tf", tar.getPath()).start();
		List<String> entries;
		try (InputStream out = list.getInputStream()) { entries = Arrays.asList(new String(out.readAllBytes()).split("\n")); }
		// Tar entries are compared relative to the data folder's grandparent. For a data folder
		// /r/d/org.example.notes the base is /r/, and the expected entry is
		// d/org.example.notes/files/notes/a.txt.
		String base = dataDir.getParentFile().getParentFile().getPath() + "/";
		String apkPath = Main.getInstance().getPackageManager().getApplicationInfo("org.example.notes", 0).sourceDir;
		assertTrue(entries.toString(), entries.contains(apkPath.substring(base.length())));
		assertTrue(entries.toString(), entries.contains(dataDir.getPath().substring(base.length()) + "/files/notes/a.txt"));
	}
}
