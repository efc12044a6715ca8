/*
 * Shows a web page in a WebView, taking its URL from the "KeyWebView" fragment argument, with
 * JavaScript enabled and caching turned off; links followed inside the page are loaded by the
 * private client.
 */
package com.alraro.lollicam.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alraro.lollicam.R;
import com.alraro.lollicam.base.BaseFragment;

public class SettingsTermsFragment extends BaseFragment {

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewCardList = inflater.inflate(R.layout.fragment_settings_detail_terms, container, false);

        WebView wvApply = viewCardList.findViewById(R.id.settings_terms);

        Bundle bundle = getArguments();
        String webView = bundle.getString("KeyWebView", "");
        wvApply.setWebViewClient(new TermsWebViewClient());
        WebSettings webSetting = wvApply.getSettings();
        webSetting.setJavaScriptEnabled(true);
        // With LOAD_NO_CACHE each load goes to the network instead of reusing cached copies.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvApply.loadUrl(webView);

        return viewCardList;
    }

    // Keeps followed links inside this WebView
    private class TermsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            // Returning true marks the URL as handled by this client, so WebView keeps to the
            // loadUrl call above.
            return true;
        }
    }
}
