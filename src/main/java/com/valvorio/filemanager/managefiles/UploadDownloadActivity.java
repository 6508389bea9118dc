package com.valvorio.filemanager.managefiles;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The transfer screen: starts UploadDownloadService, shows its "valvorio.UPLOAD_DOWNLOAD"
 * broadcasts and, when the copy has ended, the summary the service stored.
 */
public class UploadDownloadActivity extends Activity {

	private BroadcastReceiver receiver;
	private Dialog summaryDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_download);
		FileUtils.applyFont((TextView)findViewById(R.id.titletext), this);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The service moved the destination and waits to be started again
				if(intent.getBooleanExtra("askToChangePathKitKat", false)){
					startService(new Intent(UploadDownloadActivity.this, UploadDownloadService.class));
				}
				if(intent.hasExtra("textView1")){
					((TextView)findViewById(R.id.textView1)).setText(intent.getStringExtra("textView1"));
				}
				if(intent.hasExtra("textView2")){
					((TextView)findViewById(R.id.textView2)).setText(intent.getStringExtra("textView2"));
				}
				if(intent.hasExtra("progressInt")){
					((ProgressBar)findViewById(R.id.progressBar1)).setProgress(intent.getIntExtra("progressInt", 0));
				}
				if(intent.getBooleanExtra("finished", false)){
					showSummary();
				}
			}
		};

		// Opened again while a copy runs or its summary waits, the screen only watches
		if(!FileUtils.getBooleanPref(this, "upldown_service_running", false) && !summaryWaits(this)){
			startService(new Intent(this, UploadDownloadService.class));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The service broadcasts the end while this is true, and notifies otherwise
		FileUtils.putBoolean(this, "upldown_activity_running", true);
		registerReceiver(receiver, new IntentFilter("valvorio.UPLOAD_DOWNLOAD"));
		if(!FileUtils.getBooleanPref(this, "upldown_service_running", false)){
			showSummary();
		}
	}

	@Override
	protected void onPause() {
		FileUtils.putBoolean(this, "upldown_activity_running", false);
		unregisterReceiver(receiver);
		super.onPause();
	}

	/** Brings the transfer screen back while a copy runs or its summary waits. */
	public static void resumeTransfers(Context context) {
		if(FileUtils.getBooleanPref(context, "upldown_service_running", false) || summaryWaits(context)){
			context.startActivity(new Intent(context, UploadDownloadActivity.class));
		}
	}

	private static boolean summaryWaits(Context context) {
		return FileUtils.getStringList(context, "show_sumary") != null || FileUtils.getStringList(context, "show_sumary_failed") != null;
	}

	/** Shows the stored summary (HTML); closing it deletes the summary and leaves the screen. */
	private void showSummary() {
		String summary = "";
		for(String name : new String[]{"show_sumary", "show_sumary_failed"}){
			ArrayList<String> lines = FileUtils.getStringList(this, name);
			if(lines != null){
				for(String line : lines){
					summary += line;
				}
			}
		}
		if(summary.length() == 0 || (summaryDialog != null && summaryDialog.isShowing())){
			return;
		}
		summaryDialog = FileUtils.showInfoDialog(this, summary, false, false);
		summaryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				new File(getDir("store", MODE_PRIVATE), "show_sumary").delete();
				new File(getDir("store", MODE_PRIVATE), "show_sumary_failed").delete();
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
			}
		});
	}

	public void goBack(View v) {
		if(FileUtils.getBooleanPref(this, "upldown_service_running", false)){
			// The copy goes on; the main screen would bring this screen straight back
			moveTaskToBack(true);
		}else{
			finish();
			overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
		}
	}

	@Override
	public void onBackPressed() {
		goBack(null);
	}
}
