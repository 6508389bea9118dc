/*
 * Shows a file's whole contents as UTF-8 text under a title with its file name, using the path in
 * AppGlobals.pendingPath. Back and goBack close the screen with a slide-out animation.
 */
package com.valvorio.filemanager.manage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Shows the text of the file at AppGlobals.pendingPath.
 */
public class TextViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_view);

        File file = new File(AppGlobals.pendingPath);
        TextView title = (TextView) findViewById(R.id.titletext);
        FileUtils.applyFont(title, this);
        title.setText(file.getName());

        TextView text = (TextView) findViewById(R.id.textView1);
        FileUtils.applyFont(text, this);
        // The file is read fully into memory before it is shown. Any failure, such as a missing
        // file, is reported to Firebase Crash, and the text view keeps its content from the
        // layout.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtils.copyStream(new FileInputStream(file), out);
            text.setText(out.toString("UTF-8"));
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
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
