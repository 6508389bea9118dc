/*
 * Displays a document file in a WebView under a title showing its name. The path comes from
 * AppGlobals.pendingPath, which must be set before the activity starts. Back and goBack close the
 * screen with a slide-out animation.
 */
package com.valvorio.filemanager.manage;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;

import java.io.File;

/**
 * Shows the document at AppGlobals.pendingPath (xml, html, htm, txt) in a WebView.
 */
public class DocumentViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_view);

        File file = new File(AppGlobals.pendingPath);
        TextView title = (TextView) findViewById(R.id.titletext);
        FileUtils.applyFont(title, this);
        title.setText(file.getName());

        WebView webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(Uri.fromFile(file).toString());
    }

    /**
     * Takes a View so it can act as a click handler; onBackPressed passes null.
     */
    public void goBack(View v) {
        finish();
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    }

    @Override
    public void onBackPressed() {
        goBack(null);
    }
}
