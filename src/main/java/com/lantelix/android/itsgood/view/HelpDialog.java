/*
 * A dialog with no title bar, stretched to the full screen width, that shows the app's raw help
 * resource as HTML in a WebView, with a back view that closes it. onCreate reads the resource
 * through readRawResource; when that returns null, the WebView is left empty.
 */
package com.lantelix.android.itsgood.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.lantelix.itsgood.R;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

public class HelpDialog extends Dialog {

	private Context context;
	private WebView webView;
	
	public HelpDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Copies the whole resource into a String, 1024 chars at a time. Any exception is logged and
	 * gives null. The reader is closed whenever it was opened.
	 */
	private String readRawResource(Resources resource, int id)  {
		Reader reader = null;
		try {
			reader = new InputStreamReader(resource.openRawResource(id));
			StringWriter writer = new StringWriter();
			char[] buf = new char[1024];
			int len;
			while((len = reader.read(buf)) > 0) {
				writer.write(buf, 0, len);
			}
			return writer.toString();
		} catch(Exception e) {
			Log.e("HelpDialog", "load help error", e);
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch(Exception e) {}
			}
		}
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    dismiss();
			}
		});
		
		String help = readRawResource(context.getResources(), R.raw.help);
		if(help != null) {
			webView = (WebView) findViewById(R.id.content);
			// Colour 0 is fully transparent, so the dialog background shows behind the HTML.
			webView.setBackgroundColor(0);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webView.loadDataWithBaseURL(null, help, "text/html", "utf-8", null);
		}
	}
}
