/*
 * Makes a WebView the fragment's whole view and points it at the restore page of the configured
 * server. Across recreation it saves and restores the WebView's own state instead of reloading.
 * actionIfBackPressed is the back hook.
 */
package ru.gs.geotasks.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.gs.geotasks.rest.ServerFactory;

/**
 * The server's password restore page in a web view. Loading shows in the window's progress bar,
 * which RestorePasswordActivity requests; back steps back through the page's history before
 * leaving the screen.
 */
public class RestorePasswordFragment extends Fragment {

    /**
     * Path of the restore page on the server; the app's API has no restore call of its own.
     */
    private static final String RESTORE_PASSWORD_PATH = "/restore-password";

    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code with the activity as context rather than inflated, and returned as the
        // fragment's root view.
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links stay inside the screen instead of opening a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress callbacks can still arrive after the fragment is detached; getActivity
                // is then null and the update is dropped.
                if (getActivity() != null) {
                    // The window progress bar runs from 0 to 10000.
                    getActivity().setProgress(newProgress * 100);
                }
            }
        });
        // First creation loads the page; after recreation the saved page and history are restored
        // instead of loading from the start.
        if (savedInstanceState == null) {
            mWebView.loadUrl(ServerFactory.getFullServerUrl() + RESTORE_PASSWORD_PATH);
        } else {
            mWebView.restoreState(savedInstanceState);
        }
        return mWebView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // Stores the back and forward history, so a rotation keeps the same page and back
            // still steps through it.
            mWebView.saveState(outState);
        }
    }

    public void actionIfBackPressed() {
        // Null when the view was never created; back then simply finishes the activity.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            getActivity().finish();
        }
    }
}
