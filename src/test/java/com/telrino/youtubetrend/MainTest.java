/*
 * Drives Main under Robolectric through Start.launch and checks what the user and the page meet.
 * It covers the progress dialog and asset copy on first start, the recopy when the stored
 * codeVersion is lower, and the bridge object the page calls. It also covers the store and share
 * intents, ad timing, back and recreation. The helpers read back the copied folder, the WebView's
 * shadow and the log lines written by the InterstitialAd in stubs, which the ad tests count.
 */
package com.telrino.youtubetrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.google.ads.AdRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * The folder the copy fills under the files dir; index.html and every file it links are
	 * resolved against it.
	 */
	private static File app() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "app");
	}

	private static WebView browser(Main main) {
		return main.findViewById(R.id.webview);
	}

	/** The object that the page reaches as window.java. */
	private static Main.Native java(Main main) {
		return (Main.Native) shadowOf(browser(main)).getJavascriptInterface("java");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * One log line per show() of the InterstitialAd in stubs, so this is the number of ads shown
	 * so far; the tag must match the one it logs under.
	 */
	private static int adsShown() {
		return ShadowLog.getLogsForTag("InterstitialAd").size();
	}

	@Test
	public void firstStartCopiesTheAppBehindLoadingAndLoadsIt() throws Exception {
		Main main = Start.launch().get();
		// Exactly one dialog on first start, the progress one; as it is not cancelable, back
		// cannot dismiss it while the copy runs.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading...", shadowOf(progress).getMessage());
		assertFalse(shadowOf(progress).isCancelable());
		// codeVersion 1 is stored once the copy is done, which is what lets a later launch skip
		// the copy.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("codeVersion", 0));
		assertEquals("file://" + main.getFilesDir().getAbsolutePath() + "/app/index.html",
				shadowOf(browser(main)).getLastLoadedUrl());
	}

	@Test
	public void aPageAlreadyThereIsLoadedAtOnce() throws Exception {
		Start.launch();
		ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
		Main again = Start.launch().get();
		// The second launch opened no dialog of its own, so the latest one is still the first
		// launch's.
		assertSame(first, ShadowDialog.getLatestDialog());
		assertTrue(shadowOf(browser(again)).getLastLoadedUrl().endsWith("/app/index.html"));
	}

	@Test
	public void aLowerStoredCodeVersionCopiesAfresh() throws Exception {
		Main main = Start.launch().get();
		Files.write(new File(app(), "index.html").toPath(), "old".getBytes());
		// A stored 0 is lower than 1, so the next launch copies again and overwrites the "old"
		// page with the real one, which contains menu_btn.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("codeVersion", 0).commit();
		Start.launch();
		assertTrue(read(new File(app(), "index.html")).contains("menu_btn"));
	}

	@Test
	public void aCopyThatLeavesNoIndexIsToasted() throws Exception {
		// A plain file named app leaves the copy no folder for index.html, so launch ends in the
		// toast instead of a load.
		app().getParentFile().mkdirs();
		app().createNewFile();
		Start.launch();
		assertEquals("sorry unable to copy files...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePageHasItsLibrariesAndEveryElementInitSelects() throws Exception {
		Main main = Start.launch().get();
		String page = read(new File(app(), "index.html"));
		// Every src or href value must name a file in the copied folder, so a link to an outside
		// URL would fail here.
		Matcher named = Pattern.compile("(?:src|href)=\"([^\"]+)\"").matcher(page);
		while (named.find())
			assertTrue(named.group(1), new File(app(), named.group(1)).isFile());
		String script = java(main).init();
		// Each $('#x') in init's script needs id="x" in the script's own markup or in the page.
		Matcher selected = Pattern.compile("\\$\\('#(\\w+)'\\)").matcher(script);
		while (selected.find()) {
			String id = "id=\"" + selected.group(1) + "\"";
			assertTrue(id, script.contains(id) || page.contains(id));
		}
		// Lazily cuts clean_count's source up to the next " function ", so clean_count must be
		// followed by another function in init's text.
		Matcher count = Pattern.compile("function clean_count.*?(?= function )").matcher(script);
		assertTrue(count.find());
		try (Context js = Context.enter()) {
			// Rhino runs that source alone: 1734567 gives "1,7 M", with one decimal after a comma
			// and a space before the unit.
			assertEquals("1,7 M", Context.toString(js.evaluateString(js.initStandardObjects(),
					count.group() + " clean_count('1734567')", "init", 1, null)));
		}
	}

	@Test
	public void countryIsTheSavedOneElseTheLocales() throws Exception {
		// Locale.CANADA's country is "CA"; with nothing saved, country() hands it back lowercased,
		// and a saved "fr" then wins over the locale.
		Locale.setDefault(Locale.CANADA);
		Main.Native java = java(Start.launch().get());
		assertEquals("ca", java.country());
		java.saveCountry("fr");
		assertEquals("Country updated.", ShadowToast.getTextOfLatestToast());
		assertEquals("fr", java.country());
	}

	@Test
	public void aSecondMarkUnmarksKeepingTheOthersSeparated() throws Exception {
		Main.Native java = java(Start.launch().get());
		// Nothing marked gives an empty string, not null.
		assertEquals("", java.marked());
		java.mark("a");
		java.mark("b");
		java.mark("c");
		assertEquals("Video Marked.", ShadowToast.getTextOfLatestToast());
		// Newest first, comma-separated.
		assertEquals("c,b,a", java.marked());
		// Marking an id that is already there removes it, and the rest keep their order with
		// single commas: "c,a".
		java.mark("b");
		assertEquals("Video un-Marked.", ShadowToast.getTextOfLatestToast());
		assertEquals("c,a", java.marked());
	}

	@Test
	public void twentyMarksAtMostDroppingTheOldest() throws Exception {
		Main.Native java = java(Start.launch().get());
		StringBuilder newest = new StringBuilder("v21");
		// 21 marks against a cap of 20: v1, the oldest, is dropped, leaving v21 down to v2.
		for (int i = 1; i <= 21; i++)
			java.mark("v" + i);
		for (int i = 20; i >= 2; i--)
			newest.append(",v").append(i);
		assertEquals(newest.toString(), java.marked());
	}

	@Test
	public void rateAndMoreOpenTheStore() throws Exception {
		Main main = Start.launch().get();
		java(main).rate();
		assertEquals("market://details?id=com.telrino.youtubetrend",
				shadowOf(main).getNextStartedActivity().getDataString());
		java(main).more();
		assertEquals("market://search?q=pub:Example+Publisher",
				shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void shareOffersAChooser() throws Exception {
		Main main = Start.launch().get();
		java(main).share();
		// share starts a chooser, and the send intent travels inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Youtube Trend", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.telrino.youtubetrend"));
	}

	@Test
	public void eachReceivedAdIsShownOnceOnTheMainThread() throws Exception {
		Main.Native java = java(Start.launch().get());
		// Runs the posted onReceiveAd, so an ad is ready before the page asks.
		shadowOf(Looper.getMainLooper()).idle();
		java.ads();
		// The second call finds no received ad left, so the count stays at 1.
		java.ads();
		assertEquals(1, adsShown());
		// Runs the answer to the next request, readying a second ad.
		shadowOf(Looper.getMainLooper()).idle();
		// The page's calls come on the WebView's own thread
		Thread bridge = new Thread(java::ads);
		bridge.start();
		bridge.join();
		// From another thread, ads() only posts the show, so nothing is shown until the main
		// looper runs it.
		assertEquals(1, adsShown());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, adsShown());
	}

	@Test
	public void aFailedAdIsAskedForAgain() throws Exception {
		Main main = Start.launch().get();
		shadowOf(Looper.getMainLooper()).idle();
		main.onFailedToReceiveAd(null, AdRequest.ErrorCode.NO_FILL);
		// A task left waiting on the main looper shows that the ad was asked for again.
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void backClosesTheActivity() throws Exception {
		Main main = Start.launch().get();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both down and up are sent, as a real key press would send them.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void theWebViewStateSurvivesRecreation() throws Exception {
		ActivityController<Main> controller = Start.launch();
		// The page's link to a video, followed inside the WebView
		shadowOf(browser(controller.get())).pushEntryToHistory("https://www.youtube.com/watch?v=x");
		// recreate destroys and rebuilds Main; the new WebView must report the pushed URL, so the
		// state saved on the way down has to be restored into it.
		controller.recreate();
		assertEquals("https://www.youtube.com/watch?v=x", browser(controller.get()).getUrl());
	}
}
