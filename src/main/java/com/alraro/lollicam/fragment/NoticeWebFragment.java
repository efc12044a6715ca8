/*
 * Shows a notice or marketing page in a WebView and lets that page call back into the app.
 * onCreateView reads the URL and notice id from the arguments, enables JavaScript, and installs a
 * client that intercepts links. It also exposes a bridge object to page script as lollicam_notice,
 * then loads the URL. Intercepted links either run an in-app scheme after this fragment is popped,
 * or open in an external viewer. Bridge calls close the fragment, store a hide period for the
 * notice id, start an email, forward a click event or copy text. noticeId is set before loadUrl,
 * so it is in place for every bridge call.
 */
package com.alraro.lollicam.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.json.JsonBuilder;
import com.alraro.lollicam.models.LinkInfo;
import com.alraro.lollicam.utils.DensityUtils;
import com.alraro.lollicam.utils.NoticeUtils;

/**
 * 주요 기능 notice & marketing popup
 */
public class NoticeWebFragment extends BaseFragment {

	/**
	 * Read from the KeyNoticeId argument, or an empty string when absent; Check1DayNoView and
	 * WebToApp_Hide store their hide period under this id.
	 */
	private String noticeId;
	/**
	 * Made visible in onPageStarted and invisible in onPageFinished by NoticeWebViewClient.
	 */
	private ProgressBar loadingBar;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_notice_web, container, false);
		ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButtonClose);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing pops the back stack rather than removing this fragment by reference.
				getFragmentManager().popBackStack();
			}
		});

		loadingBar = (ProgressBar) view.findViewById(R.id.loading_progressbar);

		WebView webView = (WebView) view.findViewById(R.id.notice_webview);
		// An absent KeyWebLink falls back to an empty string, which is then passed to loadUrl as
		// is.
		String webLink = getArguments().getString("KeyWebLink", "");
		noticeId = getArguments().getString("KeyNoticeId", "");
		if (SLConfig.isLoggingEnabled()) {
			SLLog.logDebug("NoticeWebViewFragment", "start " + webLink);
		}
		// Installed before loadUrl so that links the page follows go through handleUrlScheme
		// instead of loading here.
		webView.setWebViewClient(new NoticeWebViewClient());

		WebSettings websettings = webView.getSettings();
		// Script must run for the page to reach the lollicam_notice bridge added below.
		websettings.setJavaScriptEnabled(true);

		// Only the NoticeJsBridge methods marked @JavascriptInterface are callable from page
		// script, under the global name lollicam_notice.
		webView.addJavascriptInterface(new NoticeJsBridge(),"lollicam_notice");
		webView.loadUrl(webLink);
		return view;
	}

	private class NoticeWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String webUrl) {
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("NoticeWebViewFragment", "shouldOverrideUrlLoading url= " + webUrl);
			}
			handleUrlScheme(webUrl);
			// Returning true stops this WebView from following the link itself; the URL is handled
			// only by handleUrlScheme.
			return true;
		}

		public void handleUrlScheme(String url) {
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("NoticeWebViewFragment", "handleUrlScheme= " + url);
			}
			// scheme type 1 is a plain web link, anything else is an in-app scheme
			if (NoticeUtils.schemeType(url) != 1) {
				// The action is built now but runs only after runScheme has popped this fragment.
				Runnable runnable = NoticeUtils.makeSchemeRunnable(getActivity(), url);

				runScheme(runnable);
			} else {
				openWebPage(url);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadingBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loadingBar.setVisibility(View.INVISIBLE);
		}

		public void openWebPage(String url) {
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("NoticeWebViewFragment", "openWebPage= " + url);
			}
			Uri webpage = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
			// The viewer starts only when some activity can resolve the intent and this fragment
			// is still attached; otherwise the link is dropped without feedback. On success the
			// hosting activity is finished as well.
			if (intent.resolveActivity(activity.getPackageManager()) != null
					&& isActivityAvailable() && isAdded()) {
				startActivity(intent);
				getActivity().finish();
			}
		}

		public void runScheme(final Runnable runnable) {
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("NoticeWebViewFragment", "runScheme");
			}
			// popBackStack is asynchronous, so the scheme action is posted afterwards to run on a
			// later message rather than inline in this callback.
			getActivity().getSupportFragmentManager().popBackStack();
			Handler handler = new Handler();
			handler.post(runnable);
		}
	}

	private class NoticeJsBridge {
		@JavascriptInterface
		public void CloseWebView() {
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("NoticeWebViewFragment", "jsInterface: CloseWebView()");
			}
			getActivity().getSupportFragmentManager().popBackStack();
		}

		@JavascriptInterface
		public void Check1DayNoView() {
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("NoticeWebViewFragment", "jsInterface: Check1DayNoView()");
			}
			// Stores a hide period of 1 for this notice id, the same value WebToApp_Hide falls
			// back to, then closes.
			AppPreferences.getInstance(activity)
					.updateHideWebNotice(noticeId, 1);
			getActivity().getSupportFragmentManager().popBackStack();
		}

		@JavascriptInterface
		public void WebToApp_CloudBackupEmail() {
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("NoticeWebViewFragment", "jsInterface: WebToApp_CloudBackupEmail()");
			}
			try {
				String email = "support@mail.example";
				Uri uri = Uri.parse("mailto:" + email);
				// A signed-out user leaves uid empty, so the last body line carries no id.
				FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
				String uid = "";
				if (user != null) {
					uid = user.getUid();
				}
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				// The body starts with blank lines for the user's message, followed by app
				// version, OS version, device model and the user id.
				intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n"
						+ "lollicam Version: " + DensityUtils.getAppVersion(activity)
						+ "\nOS Version: " + DensityUtils.getOsVersion()
						+ "\nDevice Model: " + DensityUtils.getDeviceModel()
						+ "\n " + uid);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getActivity(), R.string.msg_no_mail_app, Toast.LENGTH_SHORT).show();
			}
		}

		@JavascriptInterface
		public void WebToApp_SendEvent(String json) {
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("NoticeWebViewFragment", "jsInterface: WebToApp_SendEvent() " + json);
			}
			Gson gson = new Gson();
			LinkInfo result = null;
			// A parse failure is only logged and leaves result null, so the fragment still closes
			// below but no marketing action runs.
			try {
				result = gson.fromJson(json, LinkInfo.class);
			} catch (Throwable throwable) {
				if (SLConfig.isLoggingEnabled()) {
					SLLog.logErrorMessage("NoticeWebViewFragment", "" + throwable);
				}
			}
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("NoticeWebViewFragment", "jsInterface: WebToApp_SendEvent() result " + result);
			}

			getActivity().getSupportFragmentManager().popBackStack();

			if (result != null) {
				// The parsed link type, link, message id and market URL are forwarded under the
				// WebBannerClicked event.
				NoticeUtils.executeMarketing(activity, "WebBannerClicked", result.linkType, result.link
						, result.msgId, result.marketUrl);
			}
		}

		@JavascriptInterface
		public void WebToApp_Hide(String json) {
			JsonBuilder jsonBuilder = new JsonBuilder(json);
			// Stays 1 when getInt throws, matching the period Check1DayNoView stores.
			int result = 1;
			try {
				result = jsonBuilder.getInt("duration");
			} catch (Throwable throwable) {
				if (SLConfig.isLoggingEnabled()) {
					SLLog.logErrorMessage("NoticeWebViewFragment", "" + throwable);
				}
			}
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("NoticeWebViewFragment", "jsInterface: WebToApp_Hide() " + result);
			}
			AppPreferences.getInstance(activity).updateHideWebNotice(noticeId, result);
			getActivity().getSupportFragmentManager().popBackStack();
		}

		@JavascriptInterface
		public void WebToApp_Clipboard(String uuid) {
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("NoticeWebViewFragment", "jsInterface: WebToApp_Clipboard() ");
			}
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			// The label is only a description; the copied text is the string passed from the page.
			ClipData clipData = ClipData.newPlainText("clipdata", uuid);
			clipboard.setPrimaryClip(clipData);
			Toast.makeText(activity, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
		}
	}
}
