/*
 * Shows the web page named by the KeyWebLink argument in a WebView with JavaScript enabled. It
 * exposes a JavaScript object named lollicam_notice that the page can call to close the screen,
 * copy text, or start a marketing action described by JSON. Links the page follows are
 * intercepted: plain web links open in an external viewer and finish the host activity, and other
 * schemes become NoticeUtils runnables that run after this fragment is popped. The progress bar
 * shows while a page loads and hides when it finishes.
 */
package com.alraro.lollicam.fragment;

import android.annotation.SuppressLint;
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

import com.google.gson.Gson;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.LinkInfo;
import com.alraro.lollicam.utils.NoticeUtils;

public class NoticeWebFragment2 extends BaseFragment {

    private static final String TAG = "WebViewFragment";

    /**
     * Shown in onPageStarted and hidden in onPageFinished by the web client.
     */
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notice_web, container, false);

        ImageButton buttonClose = (ImageButton) view.findViewById(R.id.imageButtonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoticeWebFragment2.this.getFragmentManager().popBackStack();
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.loading_progressbar);

        WebView webView = (WebView) view.findViewById(R.id.notice_webview);
        // The fragment must be created with arguments; a missing KeyWebLink key loads an empty
        // URL.
        Bundle bundle = getArguments();
        String url = bundle.getString("KeyWebLink", "");

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "start " + url);
        }

        webView.setWebViewClient(new NoticeWebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The page reaches the methods of WebAppInterface as
        // window.lollicam_notice.MethodName(...).
        webView.addJavascriptInterface(new WebAppInterface(), "lollicam_notice");
        webView.loadUrl(url);
        return view;
    }

    private class WebAppInterface {

        @JavascriptInterface
        public void CloseWebView() {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "jsInterface: CloseWebView()");
            }
            getActivity().getSupportFragmentManager().popBackStack();
        }

        /**
         * Only logs; the page's request has no effect in the app.
         */
        @JavascriptInterface
        public void Check1DayNoView() {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "jsInterface: Check1DayNoView()");
            }
        }

        @JavascriptInterface
        public void WebToApp_SendEvent(String source) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "jsInterface: WebToApp_SendEvent() " + source);
            }

            Gson gson = new Gson();
            LinkInfo result = null;

            // Malformed JSON is caught and leaves result null, so the fragment is still popped but
            // no marketing action runs.
            try {
                result = gson.fromJson(source, LinkInfo.class);
            } catch (Throwable e) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(TAG, e + "");
                }
            }

            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "jsInterface: WebToApp_SendEvent() result " + result);
            }

            getActivity().getSupportFragmentManager().popBackStack();
            if (result != null) {
                // Passes the parsed link type, link, message id and market URL on to NoticeUtils
                // under the event name "WebBannerClicked".
                NoticeUtils.executeMarketing(activity, "WebBannerClicked", result.linkType, result.link, result.msgId, result.marketUrl);
            }
        }

        @JavascriptInterface
        public void WebToApp_Hide(String source) {
            // Only logs; the source argument is ignored.
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "jsInterface: WebToApp_Hide() ");
            }
        }

        @JavascriptInterface
        public void WebToApp_Clipboard(String source) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "jsInterface: WebToApp_Clipboard() ");
            }
            // Puts the page's raw string on the clipboard as plain text and confirms with a short
            // toast.
            ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("clipdata", source);
            cb.setPrimaryClip(clip);

            Toast.makeText(activity, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }

    private class NoticeWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "shouldOverrideUrlLoading url= " + url);
            }
            handleUrlScheme(url);
            // Returning true means the WebView never loads the link itself; every intercepted link
            // goes through handleUrlScheme.
            return true;
        }

        public void handleUrlScheme(String urlScheme) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "handleUrlScheme= " + urlScheme);
            }
            int code = NoticeUtils.schemeType(urlScheme);
            // type 1 is a plain web link
            boolean result = code != 1;
            // Any scheme type other than 1 is turned into a runnable; type 1 goes to an external
            // viewer.
            if (result) {
                Runnable runnable = NoticeUtils.makeSchemeRunnable(getActivity(), urlScheme);
                runScheme(runnable);
            } else {
                openWebPage(urlScheme);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
        }

        public void openWebPage(String einfoLink) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "openWebPage= " + einfoLink);
            }
            Uri webpage = Uri.parse(einfoLink);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            // When no installed app can view the URL, nothing happens and the page stays open.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
                // The host activity is finished only after the external viewer has been launched.
                getActivity().finish();
            }
        }

        public void runScheme(Runnable runnable) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "runScheme");
            }

            // Pops this fragment first, then posts the runnable to the current thread's looper so
            // it runs after this callback returns.
            NoticeWebFragment2.this.getActivity().getSupportFragmentManager().popBackStack();
            Handler handler = new Handler();
            handler.post(runnable);
        }
    }
}
