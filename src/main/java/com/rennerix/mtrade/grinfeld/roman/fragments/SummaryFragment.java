/*
 * Shows a summary page in a WebView, with a progress bar that follows page loading and an
 * action-bar title. The page is the configured local report file when that file is non-empty.
 * Otherwise it is the portal URL from the default preferences key "portalUrl", with homeUrl as the
 * fallback.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.R;

import java.io.File;

public class SummaryFragment extends Fragment {
    /**
     * Used only when the "portalUrl" preference is not set.
     */
    private String homeUrl = "http://portal.example";
    private String fileBaseUrl = "file:///";
    ProgressBar progressBar;
    private WebView webView;

    /**
     * Must run after webView and progressBar are assigned, as onCreateView does. The progress bar
     * hides at 100 percent, load errors appear as a toast, and zoom and JavaScript are enabled.
     */
    private void setupWebView() {
        if (webView != null) {
            final Activity activity = getActivity();
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    progressBar.setProgress(progress);
                    if (progress == 100)
                        progressBar.setVisibility(View.INVISIBLE);
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                    AppUtils.showToast(activity, "Ошибка: " + description);
                }
            });
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setJavaScriptEnabled(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing leaves this screen with no options-menu items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_summary, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_summary);
        progressBar.setVisibility(View.VISIBLE);

        webView = (WebView) rootView.findViewById(R.id.wv);

        setHasOptionsMenu(true);
        ActionBar ab = ((AppCompatActivity) getActivity())
                .getSupportActionBar();
        if (ab != null) {
            ab.setSubtitle("");
            ab.setTitle("Сводные показатели");
        }
        setupWebView();
        File file = new File(AppConfig.getInstance(getActivity()).
                getDolgiPath());
        // File.length returns 0 for a missing file, so a missing report counts as empty.
        long lenght = file.length();

        // a non-empty local report file takes precedence over the home page
        if (webView != null) {
            String path = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("portalUrl", homeUrl);
            if (lenght > 0) {
                // Prefixes the configured report path with the file URL scheme so the WebView
                // loads it from local storage.
                path = fileBaseUrl + AppConfig.getInstance(getActivity()).getDolgiPath();
            }
            webView.loadUrl(path);
        }
        return rootView;
    }
}
