/*
 * Shows a TV app store page in a WebView and installs the packages the page links to. The page
 * address is the base address plus the device buyer code. Load errors, or pages whose address
 * contains "err", step through a chain of fallback addresses. Links ending in .apk are installed
 * directly. Links ending in .cpk are downloaded on a DownloadProcessor thread, and its messages
 * reach mDownloadHandler, which moves the dialog's progress bar. When the download finishes, the
 * handler decrypts the file with the device model and buyer code and installs the result. The
 * dialog must be built before a download starts, because its constructor sets the progress views
 * the handler writes to.
 */
package net.fentarel.defaultapps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.innoapi.InnoApi;
import android.innoapi.InnoControlApi;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class MarketActivity extends Activity {


	static final String TAG = "MarketActivity";

	static final boolean DEBUG = false;

	private static final String FIXED_BUYER_CODE = "4001";

	private static final String MainURL = "http://store.vendor.example/g4defaultapps";

	private static final String MainURL1 = "http://store.vendor.example/g4defaultapps";

	/**
	 * Read from the url.default.apps system property in onCreate. Every fallback test counts it as
	 * set only when it is non-null and longer than seven characters.
	 */
	private static String MainURL2 = null;

	private static final String FIXED_MODEL_NAME = "ITS40BR";

	private Context mContext;

	private String src;

	private TVAppWebChromeClient webchrome_client = new TVAppWebChromeClient();

	private ProgressBar webprogress;

	private WebView webview;

	private boolean mInLoad = false;

	/**
	 * Static and replaced on every onCreate; both install paths go through it.
	 */
	private static InnoControlApi mInnoCtrlApi = null;

	private static InnoApi mInnoApi = InnoApi.getInstance();

	private String mUrl = MainURL;

	/**
	 * These fixed defaults last only until onCreate replaces them with values from mInnoApi. The
	 * buyer code becomes the last path segment of the store address, and both values feed
	 * decryption.
	 */
	private String mDeviceModel = FIXED_MODEL_NAME;

	private String mDeviceBuyer = FIXED_BUYER_CODE;

	private static final String DOWN_PATH = "/data/tmp/";

	/**
	 * The downloaded encrypted file and the decrypted package both sit in the directory the
	 * download is pointed at.
	 */
	private static final String DOWN_CPK_FILE = DOWN_PATH + "users.cpk";

	private static final String CONV_APK_FILE = DOWN_PATH + "users.apk";

	private static final String PREF_APK_FILE = ".apk";

	private static final String PREF_CPK_FILE = ".cpk";

	private DownloadProcessor mDownloadThread;

	private CustomProgressDialog mDownloadProgress;

	private LinearLayout mProgressLayout;

	private ProgressBar mProgressBar;

	private TextView mProgressTitle = null;

	private TextView mProgressText = null;

	private int mProgressCount = 0;

	private final DownloadHandler mDownloadHandler = new DownloadHandler() {

		@Override
		public void handleMessage(Message msg) {
			// The current download's state, read from mDownloadThread before the message is
			// dispatched.
			DownloadProcessor.Download dl = mDownloadThread.getDownload();
			switch (msg.what) {
			case DownloadHandler.MSG_START:
				mProgressBar.setProgress(0);
				mProgressBar.setMax(100);

				// A file left from an earlier download is removed before the thread starts, so
				// decryption reads only the new data.
				final File file = new File(DOWN_CPK_FILE);
				if (file.isFile())
					file.delete();
				mDownloadThread.start();
				break;
			case DownloadHandler.MSG_SET_LENGTH:
				if (dl != null) {
					dl.length = ((Long) msg.obj).longValue();
					// A positive length keeps the bar at zero, ready for percentage updates. A
					// length of zero or less gives no base for progress, so the bar jumps to full
					// and the dialog is hidden.
					if (dl.length > 0) {
						mProgressBar.setProgress(0);
						mProgressBar.setMax(100);
						break;
					}
				}
				mProgressBar.setProgress(100);
				mProgressBar.setMax(100);
				HideDownloadDialog();
				break;
			case DownloadHandler.MSG_ON_RECV:
				if (dl != null && dl.length > 0) {
					final long value = ((Long) msg.obj).longValue();
					if (value >= 0) {
						// Received bytes as a percentage of the total: 512 of 2048 bytes gives 25,
						// shown as "25 %". Negative counts and unknown lengths are ignored.
						final float prog = (float) value / dl.length * 100;
						mProgressBar.setProgress((int) prog);
						mProgressText.setText(Integer.toString((int) prog) + " %");
					}
				}
				break;
			case DownloadHandler.MSG_FINISHED:
				mDownloadThread = null;
				HideDownloadDialog();
				// Installation happens only if decryption into the .apk path succeeds with this
				// device's model and buyer code; otherwise a failure toast is shown.
				final DecryptApp decrypt = new DecryptApp();
				if (decrypt.DecryptDataFile(DOWN_CPK_FILE, CONV_APK_FILE, mDeviceModel, mDeviceBuyer))
					mInnoCtrlApi.installApplication(CONV_APK_FILE);
				else
					Toast.makeText(mContext, R.string.install_fail,
							Toast.LENGTH_SHORT).show();
				break;
			// Any other message counts as a failed download: the thread reference is dropped and
			// the dialog closed.
			default:
				mDownloadThread = null;
				HideDownloadDialog();
				Toast.makeText(mContext, R.string.download_fail,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	/**
	 * A non-cancelable download dialog. Its constructor fills the activity's progress fields,
	 * which mDownloadHandler then updates.
	 */
	class CustomProgressDialog extends Dialog {

		TextView mDownloadProgressText;

		TextView mTitleText;

		Context mContext;

		public CustomProgressDialog(Context context) {
			super(context);
			mContext = context;
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);

			this.setContentView(R.layout.upgrade);
			mProgressLayout = findViewById(R.id.progressbar_layout);
			mProgressTitle = findViewById(R.id.progressbar_title);
			mProgressText = findViewById(R.id.progressbar_text);

			mProgressBar = findViewById(R.id.progressbar);
			mProgressBar.setProgress(0);
			mProgressBar.setMax(100);
			mProgressBar.setIndeterminate(false);
			mProgressLayout.setVisibility(View.VISIBLE);

		}

		public void setMessage(String mMessage) {
			mDownloadProgressText.setText(mMessage);
		}

		public void setTitle(String mTitle) {
			mTitleText.setText(mTitle);
		}
	}


	private class TVAppWebChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			// The bar is shown only when it changes from hidden, and mInLoad marks the load as in
			// progress until it reaches 100, when the WebView gets focus if it lacks it.
			if (newProgress < 100) {
				if (View.GONE == webprogress.getVisibility()) {
					mInLoad = true;
					webprogress.setVisibility(View.VISIBLE);
				}
			}

			webprogress.setProgress(newProgress);

			if (newProgress == 100) {
				mInLoad = false;
				webprogress.setVisibility(View.GONE);

				if (!view.hasFocus())
					view.requestFocus();
			}
		}
	}

	private class TVAppWebViewClient extends WebViewClient {
		/**
		 * Each failure moves to the next address. The property address plus buyer code falls back
		 * to the base address plus buyer code. That goes to the property address if set, or else
		 * the bare base address, and the property address goes to the base address. An error
		 * anywhere else only shows the error text. For example, with buyer 4001 and the property
		 * unset, a failure on the buyer page loads the base address, and a second failure shows a
		 * toast.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Handle the error
			if(MainURL2 != null && MainURL2.length() > 7 && mUrl.equals(MainURL2 + "/" + mDeviceBuyer)) {
				mUrl = MainURL + "/" + mDeviceBuyer;
				view.loadUrl(mUrl);
			}
			else if(mUrl.equals(MainURL + "/" + mDeviceBuyer)) {
				if(MainURL2 != null && MainURL2.length() > 7){
					mUrl = MainURL2;
				}
				else{
					mUrl = MainURL;
				}
				
				view.loadUrl(mUrl);
			}
			else if(MainURL2 != null &&MainURL2.length() > 7 &&  mUrl.equals(MainURL2)) {
				mUrl = MainURL;
				view.loadUrl(mUrl);
			}				
			else {
				Toast.makeText(mContext, description, Toast.LENGTH_SHORT).show();
			}
			
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The clicked address is kept in src for the download or install below.
			src = url;

			if ((url != null) && (url.endsWith(PREF_CPK_FILE) || url.endsWith(PREF_APK_FILE))) {
				if (url.endsWith(PREF_APK_FILE)) {
					// A .apk link is installed only when its host matches the current store page's
					// host. Otherwise nothing is loaded, since true is still returned.
					if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mUrl).getHost()))
						mInnoCtrlApi.installApplication(src);
				} else {
					try {
						InitDownloadDialog();
						ShowDownloadDialog();
						// The dialog is built first so the progress fields exist. The download
						// then goes to the handler, whose start message deletes any old file and
						// starts the thread.
						DownloadProcessor.Download download = new DownloadProcessor.Download(new URL(src), new File(DOWN_PATH));
						mDownloadThread = new DownloadProcessor(download, mDownloadHandler);
						mDownloadHandler.sendStart();
					} catch (MalformedURLException e) {
						// An unparsable address is left for the WebView to handle itself.
						return false;
					}
				}
				return true;
			}

			// Pages whose address contains "err" advance the same fallback chain as
			// onReceivedError.
			if(MainURL2 != null && MainURL2.length() > 7 && url.contains("err") && mUrl.equals(MainURL2 + "/" + mDeviceBuyer)) {
				mUrl = MainURL + "/" + mDeviceBuyer;
				view.loadUrl(mUrl);
			} else if(url.contains("err") && mUrl.equals(MainURL + "/" + mDeviceBuyer)) {
				if(MainURL2 != null && MainURL2.length() > 7){
					mUrl = MainURL2;
				}
				else{
					mUrl = MainURL;
				}
				
				view.loadUrl(mUrl);
			}
			else if( url.contains("err") && (MainURL2 != null) && MainURL2.length() > 7 && mUrl.equals(MainURL2) ) {
				mUrl = MainURL;
				
				view.loadUrl(mUrl);
			}
			else if(url.equals("http://store.vendor.example/")){
				// the bare site root is not opened
			}
			else
			{
				// Every other address is loaded in this same WebView, and true is returned so the
				// default handling is skipped.
				view.loadUrl(url);
			}
			
			return true;
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void pauseMusicActive() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Only while music is playing, a broadcast asks the music service to pause.
		if (am.isMusicActive()) {
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			sendBroadcast(i);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mContext = this;

		mInnoCtrlApi = new InnoControlApi(this);

		// The model and buyer code must be read before the store address is built below.
		mDeviceModel = mInnoApi.getModelName();
		mDeviceBuyer = mInnoApi.getBuyerCode();

		pauseMusicActive();
		setContentView(R.layout.main);

		webprogress = findViewById(R.id.webprogress);

		webview = findViewById(R.id.webview);

		WebSettings settings = webview.getSettings();
		// JavaScript stays off, and history, form data and cache are cleared, so each launch
		// starts without stored page data.
		settings.setJavaScriptEnabled(false);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.setVisibility(View.VISIBLE);
		
		webview.clearHistory();
		webview.clearFormData();
		webview.clearCache(true);
		
		webview.setWebChromeClient(webchrome_client);

		// The property is read on each creation; an empty or short value leaves that step out of
		// the fallback chain.
		MainURL2 = SystemProperties.get("url.default.apps");
		mUrl = MainURL + "/" + mDeviceBuyer;

		webview.loadUrl(mUrl);
		
		// All link handling and fallbacks come from this client, which is attached after the first
		// load is requested.
		webview.setWebViewClient(new TVAppWebViewClient());
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (webview != null) {
			
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A new dialog is created for each download, which rebinds the shared progress fields to its
	 * views.
	 */
	private void InitDownloadDialog() {
		mDownloadProgress = new CustomProgressDialog(this);
		mDownloadProgress.setCancelable(false);
	}

	private void ShowDownloadDialog() {
		mDownloadProgress.show();
	}

	private void HideDownloadDialog() {
		mDownloadProgress.dismiss();
	}

}
