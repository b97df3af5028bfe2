/*
 * A full-screen dialog with no title that edits the host:port part shared by the app's four
 * service URLs. onCreate takes the host from rcMetadataUrl, shows it in the text field and keeps
 * it as originalHost. Done swaps that text in rcMetadataUrl, roadCamPathUrl, dynaResUrl and
 * usdReportUrl for what was typed, then closes the dialog.
 */
package com.lantelix.android.itsgood.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

/**
 * 變更server dailog
 */
public class ServerAddressDialog extends Dialog {

	private MyApplication app;
	
	private EditText ipEdit;
	
	private String originalHost;
	
	private Button doneButton;
	
	public ServerAddressDialog(Context context, MyApplication app) {
		super(context);
		this.app = app;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.test_use);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		
		doneButton = (Button)findViewById(R.id.done);
		ipEdit = (EditText)findViewById(R.id.ip);
		// replaceHost later searches for this saved value, so it must be read before the user can
		// edit the field.
		originalHost = extractHost();
		ipEdit.setText(originalHost);
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String host = ipEdit.getText().toString();
				replaceHost(host);
				dismiss();
			}
		});
	}
	/**
	 * 取得host,
	 * 即url中 "//" 之後到第一個 "/" 之前的部分 (host:port)
	 */
	private String extractHost() {
		int index = app.rcMetadataUrl.indexOf("//");
		if(index == -1) return null;
		String host = app.rcMetadataUrl.substring(index + "//".length());
		return host.substring(0, host.indexOf("/"));
	}
	
	private void replaceHost(String host) {
		// String.replace changes every occurrence of originalHost, not only the host part. All
		// four URLs are matched against the host read from rcMetadataUrl.
		app.rcMetadataUrl = app.rcMetadataUrl.replace(originalHost, host);
		app.roadCamPathUrl = app.roadCamPathUrl.replace(originalHost, host);
		app.dynaResUrl = app.dynaResUrl.replace(originalHost, host);
		app.usdReportUrl = app.usdReportUrl.replace(originalHost, host);
	}
}
