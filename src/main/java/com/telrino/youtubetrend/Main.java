/*
 * Runs a web app from internal storage inside a WebView and links it to Android through a
 * JavaScript bridge. On create, onCreate compares the saved codeVersion with the package
 * versionCode and checks that index.html exists, then either copies the bundled "app" assets or
 * loads the page directly. copy_data runs copyAssets on a worker thread, which recurses into
 * copyFile, then returns to the UI thread to load the page or show a toast. Native is exposed to
 * page scripts as "java": it returns the page's script and reads or writes preferences, launches
 * intents and shows interstitial ads. preferences, fullPath, browser, interstitial and adsLoaded
 * are shared by the activity and the bridge.
 */
package com.telrino.youtubetrend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Also receives the interstitial's AdListener callbacks. onReceiveAd and Native.ads communicate
 * through adsLoaded.
 */
public class Main extends Activity implements AdListener {

	/**
	 * Starts false, becomes true in onReceiveAd, and goes back to false once Native.ads shows the
	 * ad, so each loaded ad is shown at most once.
	 */
	private Boolean adsLoaded = false;
	private InterstitialAd interstitial;
	private WebView browser;
	/**
	 * Absolute path of the internal files directory. Copied assets mirror their asset paths below
	 * it, for example fullPath + "/app/index.html".
	 */
	private String fullPath;
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	
		browser = findViewById(R.id.webview);
		setBrowser();
		// Page scripts test window.java before each bridge call, so the name "java" here must
		// match the scripts.
		browser.addJavascriptInterface(new Native(this), "java");
		
		// Must be set before copy_data, because both the worker thread and the load step build
		// paths from it.
		fullPath = getFilesDir().getAbsolutePath();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to 0 on a fresh install, so any real versionCode above 0 forces a copy.
		int codeVersion = preferences.getInt("codeVersion", 0);
		int currentVersion = 0;
		// If the package lookup fails, currentVersion stays 0, the comparison below is false, and
		// the existing-files branch runs.
		try {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		
		// Example: a stored value of 3 and an installed value of 4 recopy the assets over the old
		// files once and store 4. The new value is saved as soon as the background copy starts,
		// not when it finishes.
		if (codeVersion<currentVersion) {
			
	        File dir = new File (fullPath);
	        if(!dir.exists())
	        	dir.mkdir();

	        copy_data();
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("codeVersion", currentVersion);
			editor.commit();
		} else {

        // The versions match, so assets are copied only if the folder or index.html is missing.
        // Otherwise the page loads at once, without the progress dialog.
        File dir = new File (fullPath);
        if(!dir.exists()){
        	dir.mkdir();
        	copy_data();
        }else {
        	File indexF = new File (fullPath+"/app/index.html");
        	if(!indexF.exists())
        		copy_data();    	
        	else
        		browser.loadUrl("file://"+fullPath+"/app/index.html");
        }
		}
        
		// Requests the first interstitial. onReceiveAd marks it ready and onFailedToReceiveAd asks
		// again.
		interstitial = new InterstitialAd(this, "YOUR_AD_UNIT_ID");
		interstitial.loadAd(new AdRequest());
		interstitial.setAdListener(this);
	}

	private void setBrowser(){
		WebSettings webSettings = browser.getSettings();
		webSettings.setJavaScriptEnabled(true);
	    // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices skip the
	    // call. On newer ones it lets page media start without a tap.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	    	webSettings.setMediaPlaybackRequiresUserGesture(false);
	}
	
	// Copies the bundled web app from assets to the app's internal storage in the background, then loads it
	private void copy_data() {
		
        // The dialog can't be cancelled, so the user waits until the copy thread dismisses it.
        final ProgressDialog progress = ProgressDialog.show(this, "", "Loading...", true);
        progress.setCancelable(false);
        Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
		    	// Any exception is swallowed here. Success is judged afterwards only by whether
		    	// index.html exists.
		    	try {
		    		copyAssets("app");
				} catch (Exception e) {}
		    	// Dismissed whether the copy worked or not, before the UI-thread check below.
		    	progress.dismiss();
		    	runOnUiThread(new Runnable() {
		    		@Override
		    		public void run() {
				    	// Example: if index.html is missing after the copy, only the toast appears
				    	// and the WebView stays empty.
				    	File indexF = new File (fullPath+"/app/index.html");
				    	if(!indexF.exists())
				    	   Toast.makeText(getApplicationContext(), "sorry unable to copy files...", Toast.LENGTH_SHORT).show();
				    	else
				    	   browser.loadUrl("file://"+fullPath+"/app/index.html");
		    		}
		    	});
			}
		});
		thread.start();
	}
	
	/**
	 * Copies an asset path, relative to the assets root, depth-first. For example, "app" leads to
	 * "app/index.html" and "app/css/...", each written to the same relative path under fullPath.
	 */
	public void copyAssets(String path) {
	    AssetManager assetManager = getAssets();
	    String[] files = null;
	    try {
	        files = assetManager.list(path);
	        
	        // AssetManager.list returns an empty array for a plain file, so an empty listing is
	        // copied as a file. An empty asset directory takes the same path, and copyFile's
	        // failed open is logged and nothing is written for it.
	        if(files.length==0){
                copyFile(path);
	        }else {
		        // The directory is created before recursing into it, so copyFile's
		        // FileOutputStream always finds its parent.
		        File dir = new File (fullPath+"/"+path);
		        if(!dir.exists())
		        	dir.mkdir();

        	    for(int i=0; i<files.length; ++i)
		            copyAssets(path+"/"+files[i]);
	        }
	    } 
	    catch (IOException e) {
	        Log.e("tag", "I/O Exception", e);
	    }
	}
	
	/**
	 * Copies one asset to the same relative path under fullPath. The parent directory must already
	 * exist, which copyAssets guarantees. A failure is logged and the partial file removed, so it
	 * can't pass for a copied one.
	 */
	private void copyFile(String f) {
	    AssetManager assetManager = getAssets();
		InputStream in;
		OutputStream out;
		try {
			in = assetManager.open(f);
			String newFileName = fullPath+"/"+f;
		    out = new FileOutputStream(newFileName);
		
		    // Copies in chunks of up to 1024 bytes. read returns -1 at the end of the stream, and
		    // only the bytes actually read are written.
		    byte[] buffer = new byte[1024];
		    int read;
		    while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
		    }
		    in.close();
		    out.flush();
		    out.close();
		} catch (Exception e) {
			Log.e("tag", "I/O Exception", e);
			new File(fullPath+"/"+f).delete();
		}
	    
	}
	
	@Override
	public void onBackPressed() {
		// Closes the activity instead of going back in the WebView's history.
		finish();
	}	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the WebView's state is stored in the bundle. onRestoreInstanceState reads it back.
		browser.saveState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		browser.restoreState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
	@Override
	public void onDismissScreen(Ad arg0) {
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// Requests again at once after every failure, so a load is always pending.
		interstitial.loadAd(new AdRequest());
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
	}

	@Override
	public void onPresentScreen(Ad arg0) {
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		// Only records that an ad is ready. It is shown later, when the page calls java.ads after
		// rendering a list.
		adsLoaded = true;
	}
	
	public class Native {
		Activity act;

		public Native(Activity activity){
			act=activity;
		}
		
		@JavascriptInterface
		public String init(){
			// Returns JavaScript source for the page. It builds two country pickers from
			// country_code, ties menu taps and swipes to bridge calls, and fetches up to 50 videos
			// from YouTube Data API v3, by regionCode or by marked ids. Cards load images lazily,
			// a tap opens the watch page and a hold marks the video. clean_count example: 2345678
			// gives "2,3 M" and 4500 gives "5 K". An HTTP error other than status 0 falls back to
			// 'us'.
			return "var country_code = {'us': 'United States', 'dz': 'Algeria', 'ar': 'Argentina', 'au': 'Australia', 'au':'Austria', 'bh': 'Bahrain', 'be': 'Belgium', 'br': 'Brazil', 'bg': 'Bulgaria', 'ca': 'Canada', 'ch': 'Chile', 'co': 'Colombia', 'hr': 'Croatia', 'cz': 'Czech Republic', 'dk': 'Denmark', 'eg': 'Egypt', 'es': 'Estonia', 'fi': 'Finland', 'fr': 'France', 'de': 'Germany', 'gh': 'Ghana', 'gr': 'Greece', 'hk': 'Hong Kong', 'hu': 'Hungary', 'in': 'India', 'id': 'Indonesia', 'ie': 'Ireland', 'il': 'Israel', 'it': 'Italy', 'jp': 'Japan', 'jo': 'Jordan', 'ke': 'Kenya', 'kw': 'Kuwait', 'lv': 'Latvia', 'lb': 'Lebanon', 'lb':'Libya', 'lt': 'Lithuania', 'mk': 'Macedonia', 'my': 'Malaysia', 'me': 'Mexico', 'ma': 'Morocco', 'nl': 'Netherlands', 'nz': 'New Zealand', 'ng': 'Nigeria', 'no': 'Norway', 'om': 'Oman', 'pe': 'Peru', 'ph': 'Philippines', 'pl': 'Poland', 'pr': 'Portugal', 'pr':'Puerto Rico', 'qa': 'Qatar', 'ro': 'Romania', 'ru': 'Russia', 'sa': 'Saudi Arabia', 'se': 'Senegal', 'sg': 'Singapore', 'za': 'South Africa', 'kr': 'South Korea', 'es': 'Spain', 'se': 'Sweden', 'ch':'Switzerland', 'tw': 'Taiwan', 'th': 'Thailand', 'tn': 'Tunisia', 'tr': 'Turkey', 'ug': 'Uganda', 'ua': 'Ukraine', 'ae': 'United Arab Emirates', 'gb': 'United Kingdom', 'vn': 'Vietnam', 'ye': 'Yemen'}; $.event.special.tap.emitTapOnTaphold = false; function init() { var country = window.java && java.country(); country = country ? country : 'us'; var country_html = '<label>Country : <select id=\"country_list\">'; for (var c in country_code) { var selected = c == country ? 'selected' : ''; country_html += '<option value=\"' + c + '\" ' + selected + ' >' + country_code[c] + '</option>'; } country_html += '</select></label>'; $('#country').html(country_html); $('#country_list').change(function() { $('#videos').html(''); getVideos($(this).val());}); var country_html = '<label>Country : <select id=\"dcountry_list\">'; for (var c in country_code) { var selected = c == country ? 'selected' : ''; country_html += '<option value=\"' + c + '\" ' + selected + ' >' + country_code[c] + '</option>'; } country_html += '</select></label>'; $('#setting_country').html(country_html); $('#dcountry_list').change(function() { country=$(this).val(); if (window.java) java.saveCountry(country);}); $('#setting_rate').on('tap', function() { if (window.java) java.rate(); hideMenu(); }); $('#setting_share').on('tap', function() { if (window.java) java.share(); hideMenu(); }); $('#setting_more').on('tap', function() { if (window.java) java.more(); hideMenu(); }); $('#setting_trend').on('tap', function() { $('#country_list').val(country); $('#country').show(); $('#marked').hide(); hideMenu(); getVideos(country); }); $('#setting_mark').on('tap', function() { $('#country').hide(); $('#marked').show(); $('#videos').html(''); hideMenu(); if (window.java) getVideos('marked', java.marked()); }); $('body').on('swiperight', function() { showMenu(); }).on('swipeleft', function() { hideMenu(); }); $('#menu_btn').on('tap', function() { showMenu(); }); $('.ytt').on('tap', function() { hideMenu(); }); win_width = $(window).width(); getVideos(country); addEventListener('scroll', processScroll);} function getVideos(c, ids) { var marked_video = window.java ? (ids ? ids : java.marked()).split(',') : []; if (c == undefined) c = 'us'; var videos = []; var count = 50; var api_key = 'YOUR_API_KEY'; if (ids) var url = 'https://www.googleapis.com/youtube/v3/videos?part=statistics%2Csnippet&id=' + ids + '&maxResults=' + count + '&fields=items(id%2Csnippet(title%2Cthumbnails%2CpublishedAt)%2Cstatistics)&key=' + api_key; else var url = 'https://www.googleapis.com/youtube/v3/videos?part=statistics%2Csnippet&chart=mostPopular&maxResults=' + count + '&regionCode=' + c + '&fields=items(id%2Csnippet(title%2Cthumbnails%2CpublishedAt)%2Cstatistics)&key=' + api_key; if (c == 'marked' & ids == '') { $('#videos').html('<div style=\"padding:100px 0;\" class=\"video\">No marked video yet!<br/>Hold tap on video to mark.</div>'); return; } $.ajax({ url: url, dataType: 'json', success: function(data) { $(data.items).each(function(i, item) { videos.push({ 'id': item.id, 'title': item.snippet.title, 'publishedAt': item.snippet.publishedAt, 'thumbnail': win_width > 520 ? ((item.snippet.thumbnails.standard != undefined & win_width > 690) ? item.snippet.thumbnails.standard.url : (item.snippet.thumbnails.high != undefined ? item.snippet.thumbnails.high.url : item.snippet.thumbnails.medium.url)) : item.snippet.thumbnails.medium.url, 'viewCount': clean_count(item.statistics.viewCount), 'likeCount': clean_count(item.statistics.likeCount), 'dislikeCount': clean_count(item.statistics.dislikeCount), 'commentCount': clean_count(item.statistics.commentCount) }); }); var html = ''; var link = 'https://www.youtube.com/watch?v='; $(videos).each(function(i, v) { var thumbnail = i < 50 ? v.thumbnail : '_' + v.thumbnail; var marked = marked_video.indexOf(v.id) > -1 ? 'videom' : ''; html += '<div class=\"video ' + marked + ' fa\" data-id=\"' + v.id + '\">' + '<div class=\"thumb\"><img class=\"lazy\" data-src=\"' + thumbnail + '\"/></div>' + '<div class=\"title\">' + $('<div>').text(v.title).html() + '</div>' + '<div class=\"statistics\">' + '<span class=\"fa viewCount\">' + v.viewCount + '</span>' + '<span class=\"fa likeCount\">' + v.likeCount + '</span>' + '<span class=\"fa dislikeCount\">' + v.dislikeCount + '</span>' + '<span class=\"fa commentCount\">' + v.commentCount + '</span>' + '</div>' + '</div>'; }); $('#videos').html(html); $('.video').on('tap', function() { window.location = link + $(this).data('id'); }); $('.video').on('taphold', function() { var $video = $(this); if (window.java) { java.mark($video.attr('data-id')); if ($('#marked').css('display') == 'none') $video.toggleClass('videom'); else $video.remove(); } }); images = $('.lazy'); processScroll(); if (window.java) java.ads();}, error: function(statusCode) { if (statusCode.status == 0) { $('#videos').html('<div id=\"retry\" style=\"padding:100px 0;\" class=\"video\">you are offline, check connection and try again!</div>'); $('#retry').on('tap', function() { getVideos(c, ids); $(this).remove(); }); } else { $('#country_list').val('us'); getVideos('us'); } } }); } function processScroll() { for (var i = 0; i < images.length; i++) { if (elementInViewport(images[i])) { images[i].src = images[i].getAttribute('data-src'); $(images[i]).removeClass('lazy'); images = $('.lazy'); i--; } } } function elementInViewport(el) { var rect = el.getBoundingClientRect(); return ( rect.top >= 0 && rect.left >= 0 && rect.top <= (window.innerHeight || document.documentElement.clientHeight) ); } function clean_count(no) { if (no > 1000000) return Math.floor(no / 1000000) + ',' + Math.floor(no % 1000000 / 100000) + ' M'; else if (no > 1000) return Math.round(no / 1000) + ' K'; else return no; } function showMenu() { $('#menuwrap').finish().animate({left: 0}, 400); } function hideMenu() { $('#menuwrap').finish().animate({left: -win_width}, 400); } init();";
		}
		
		@JavascriptInterface
		public String country(){
			// An empty value means no country was saved yet. In that case the device locale's
			// country code is used, in lower case like the pickers' keys.
			String country = preferences.getString("country", "");
			if ("".equals(country))
				country=Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
			return country;
		}
		
		@JavascriptInterface
		public void saveCountry(String country){
			SharedPreferences.Editor editor = preferences.edit();
			// commit writes synchronously, so country() sees the new value on the next call.
			editor.putString("country", country);
			editor.commit();
			Toast.makeText(getApplicationContext(), "Country updated.", Toast.LENGTH_SHORT).show();			
		}
		
		@JavascriptInterface
		public void mark(String video){
			// Marked ids are stored as one comma-separated string, newest first, for example
			// "c,b,a".
			String videos = preferences.getString("mark", "");
			SharedPreferences.Editor editor = preferences.edit();
			// Removing "id," first keeps the separators intact. For example, unmarking b in
			// "c,b,a" gives "c,a". The last id takes its leading comma with it.
			if (videos.indexOf(video)>-1){ // remove mark
				if (videos.indexOf(video+",")>-1)
					editor.putString("mark", videos.replace(video+",", ""));
				else
					editor.putString("mark", videos.replace(","+video, "").replace(video, ""));
				Toast.makeText(getApplicationContext(), "Video un-Marked.", Toast.LENGTH_SHORT).show();			
			}else{// add mark
				// n commas mean n+1 ids. Example: "a" becomes "new,a", and an empty list becomes
				// just "new". At 19 commas (20 ids), everything after the last comma is dropped,
				// so the list stays at 20.
				if (videos.length()-videos.replace(",", "").length()<19)// limit to 20 videos
					editor.putString("mark", !"".equals(videos) ? video+","+videos : video);
				else // drop the last video and put the new one first
					editor.putString("mark", video+","+videos.substring(0, videos.lastIndexOf(",")));
				Toast.makeText(getApplicationContext(), "Video Marked.", Toast.LENGTH_SHORT).show();
			}
			// A single commit stores the result of whichever branch ran.
			editor.commit();
		}
		
		@JavascriptInterface
		public String marked(){
			// Returns an empty string when nothing is marked. The page treats '' on the marked
			// view as "No marked video yet".
			return preferences.getString("mark", "");
		}

		@JavascriptInterface
		public void rate(){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens this app's store listing, looked up by package name.
			intent.setData(Uri.parse("market://details?id=com.telrino.youtubetrend"));
			startActivity(intent);
		}
		
		@JavascriptInterface
		public void more(){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://search?q=pub:Example+Publisher"));
			startActivity(intent);
		}
		
		/**
		 * Called after each video list renders. Shows a ready ad, then always requests the next
		 * one, on the UI thread, where onReceiveAd sets adsLoaded.
		 */
		@JavascriptInterface
		public void ads(){
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adsLoaded) {
						interstitial.show();
						adsLoaded = false;
					}
					interstitial.loadAd(new AdRequest());
				}
			});
		}
		
		@JavascriptInterface
		public void share(){
			// A plain-text ACTION_SEND is wrapped in a chooser, so the user picks the target app
			// every time.
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody="L love Youtube Trend :)   https://play.google.com/store/apps/details?id=com.telrino.youtubetrend";
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Youtube Trend");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));			
		}
		
	}
	
}
