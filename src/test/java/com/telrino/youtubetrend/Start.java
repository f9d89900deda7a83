/*
 * Gives the tests one way to start Main: launch runs the full lifecycle, then polls until the
 * WebView has loaded a URL or a toast has appeared. Every MainTest test starts through it and
 * reads the returned controller. The start test runs it once and prints the outcome.
 */
package com.telrino.youtubetrend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the host's part that Android does on a phone: launches Main, lets the asset copy finish and
 * the main looper run, then prints what the WebView loaded and what was copied. Run it with
 * mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Launches Main as Android does and hands it back once the page is loaded or the toast shown. */
	static ActivityController<Main> launch() throws InterruptedException {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		WebView browser = controller.get().findViewById(R.id.webview);
		// The cap is 1000 rounds of 10 ms, about ten seconds. Past it, the controller comes back
		// anyway, so callers' assertions fail instead of the test hanging.
		for (int i = 0; i < 1000 && shadowOf(browser).getLastLoadedUrl() == null
				&& ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			// The sleep gives work off the main thread time, and idle runs whatever it posted
			// back, such as the load or the toast.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller;
	}

	@Test
	public void start() throws InterruptedException {
		Main main = launch().get();
		WebView browser = main.findViewById(R.id.webview);
		System.out.println("loaded: " + shadowOf(browser).getLastLoadedUrl());
		System.out.println("files/app: " + Arrays.toString(new File(main.getFilesDir(), "app").list()));
	}
}
