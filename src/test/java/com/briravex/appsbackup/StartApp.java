/*
 * Runs the launch path once, with native graphics and a 360 by 640 dp screen. The launcher
 * activity is set up, the activity it asked to start is rebuilt from that same intent, and the
 * screen is printed and drawn once its list has loaded.
 */
package com.briravex.appsbackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: starts the app as Android does (see the README), from the manifest's launcher
 * activity to the screen it opens, prints that screen's visible texts and saves it as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
	private static void printTexts(View view) {
		// isShown is false for a view inside a hidden parent, so a hidden subtree is skipped
		// whole.
		if (!view.isShown()) return;
		if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}

	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The shadow application records what the launcher activity started, which is the screen
		// to open.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Building with the recorded intent gives the screen the same extras it had when launched.
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// The screen's list loads in the background; its end reaches the main thread.
		ListView list = (ListView) screen.findViewById(R.id.list);
		// Polls up to 100 times at 50 ms, about five seconds, until the adapter exists and has
		// rows; on timeout it goes on with whatever was loaded.
		for (int i = 0; (i < 100) && ((list.getAdapter() == null) || (list.getAdapter().getCount() == 0)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A further half second and idle give work still posted after the first rows a chance to
		// run before drawing.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen " + screen.getClass().getName() + ":");
		printTexts(root);
		// The bitmap matches the decor view's laid-out size, set by the configured screen
		// qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		// Quality 100 has no effect on PNG, which is lossless.
		try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("Saved " + file.getAbsolutePath());
	}
}
