/*
 * Shows one web page in a WebView built in code, with JavaScript enabled and links opened in the
 * same view; the URL is kept across recreation.
 */
package com.bradetia.apt.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewFragment extends Fragment {
	private static final String URL_KEY = "com.bradetia.androidpowertools.ui.fragment.WebViewFragment.urlKey";
	private String _url = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			_url = savedInstanceState.getString(URL_KEY);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(URL_KEY, _url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView web = new WebView(getActivity());
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		web.loadUrl(_url);
		return web;
	}

	/**
	 * The URL is read only in onCreateView, so it has to be set before the view is built; a later
	 * call does not reload the page.
	 */
	public void setUrl(String url) {
		this._url = url;
	}
}
