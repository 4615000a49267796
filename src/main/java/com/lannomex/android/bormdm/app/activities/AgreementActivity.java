/*
 * Shows either the privacy policy or the user agreement in a WebView, with JavaScript enabled. The
 * choice comes from the AGREEMENT_TYPE passed as the "agreement_type" extra. The privacy page
 * depends on which of two application package names is running. The agreement page is the server
 * URL plus the path stored in prefs, opened inside an embedded online document viewer. A
 * WebViewClient hides the progress loader once any page finishes loading.
 */
package com.lannomex.android.bormdm.app.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.deskcenter.mobile.R;

public class AgreementActivity extends base.BaseActivity {

	private PrefManager userPrefs;
	public enum AGREEMENT_TYPE{
		PRIVACY_POLICY,
		AGREEMENT
	}
	public AGREEMENT_TYPE agreementType;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(userPrefs == null){
			userPrefs = new PrefManager(this);
		}
		setContentView(R.layout.agreement_view);
		final WebView mWebView = findViewById(R.id.webView1);
		final ProgressBar progressBar = findViewById(R.id.progress_loader);
		// onPageFinished is the only place the loader is hidden, so it stays visible until some
		// URL has been loaded.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView pView, String pUrl) {
				progressBar.setVisibility(View.GONE);
			}
		});

		mWebView.getSettings().setJavaScriptEnabled(true);
		// If the extra is missing, the cast yields null and neither branch below runs.
		agreementType = (AGREEMENT_TYPE)getIntent().getSerializableExtra("agreement_type");
		if(agreementType == AGREEMENT_TYPE.PRIVACY_POLICY){
			String packageName = getApplicationContext().getPackageName();
			// For any other package name, or when agreementType is null, no page is loaded and the
			// loader never goes away.
			if(packageName.equals("com.deskcenter.mobile")){
				mWebView.loadUrl("https://vendor-portal.example/privacy.html");
			}else if(packageName.equals("com.lannomex.android.bormdm.app")) {
				mWebView.loadUrl("https://mdm-site.example/privacy.html");
			}
		}else if(agreementType == AGREEMENT_TYPE.AGREEMENT){
			// Example: a server URL S and a stored path P produce a viewer address that ends in
			// url=S/P.
			mWebView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Util.getServerUrl(getApplicationContext()) + "/" + userPrefs.getAgreementPath() );
		}

	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
