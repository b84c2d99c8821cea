/*
 * Opens a URL, typically a downloaded file, in a WebView and keeps it loaded across recreation.
 * onCreate configures the view, routes JavaScript alerts to native dialogs and keeps link clicks
 * inside the view. It then loads either the URL that onSaveInstanceState stored or, on a first
 * start, the intent's data. The close button just finishes the activity.
 */
package dr.android.ez.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

public class FileViewer extends Activity{

	ImageView del_btn;
	WebView myView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_fileview);

		myView = (WebView) findViewById(R.id.my_file_webview);
		
		del_btn = (ImageView)findViewById(R.id.fileviewer_del_btn);
		del_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
	    myView.getSettings().setJavaScriptEnabled(true);
	    myView.getSettings().setBuiltInZoomControls(true);
	    myView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);  //window.open() 키워드 관련
	    myView.getSettings().setSupportMultipleWindows(true);
		myView.getSettings().setLoadsImagesAutomatically(true);
		myView.getSettings().setAppCacheEnabled(true);
		myView.getSettings().setDomStorageEnabled(true);
		// Scripts in pages loaded from file URLs may not read other files, and with the next line
		// may not reach content from any other origin.
		myView.getSettings().setAllowFileAccessFromFileURLs(false);
		myView.getSettings().setAllowUniversalAccessFromFileURLs(false);
	    
	    myView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(FileViewer.this)
			 	.setMessage(message)
			 	.setCancelable(false)
			 	.setNeutralButton(getString(R.string.button_close), new DialogInterface.OnClickListener() {
			 		@Override
			 		public void onClick(DialogInterface dlg, int which) {
			 		}
			 	})
			 	.show();
			 
			 	// The alert is confirmed at once rather than when the button is pressed, so the
			 	// page's script resumes while the dialog is still up; returning true keeps the
			 	// WebView from showing its own alert.
			 	result.confirm();
			 
				return true;
			}
		});
		
		myView.setWebViewClient(new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Every link is loaded in this same view instead of being handed to another app.
				view.loadUrl(url);
				return true;
			}
		});
		
		// After recreation the saved URL is loaded. The intent URL is loaded only on a first start.
		restoreMe(savedInstanceState);
		
		Intent intent = getIntent();
		
		if(savedInstanceState == null && intent != null && intent.getDataString() != null){
			try {
	 			// A load error shows a notice instead of ending the activity.
	 			myView.loadUrl(intent.getDataString());
	 		} catch (Exception e) {
	 			Toast.makeText(FileViewer.this, getString(R.string.notice_error_accured), Toast.LENGTH_SHORT).show();                    					
	 		}
		}
	}

	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (myView != null) {
			// Saved under currentUrl, the key restoreMe reads back after recreation.
			outState.putString("currentUrl", myView.getUrl());
		}

	}
	
	private void restoreMe(Bundle state) {
		String url;
		if (state != null) {
			url = state.getString("currentUrl");
			myView.loadUrl(url);
		}
	}
	
}
