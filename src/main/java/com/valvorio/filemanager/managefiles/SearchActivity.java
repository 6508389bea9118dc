package com.valvorio.filemanager.managefiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;

/**
 * The search form. It sets the criteria that SearchResultActivity reads and starts it.
 */
public class SearchActivity extends Activity {

	/** Where to search: 0 local, 1 Google Drive, 2 OneDrive, 3 Dropbox, 4 Box. */
	public static int searchSource;
	public static String searchText;
	/** 0 all, 1 images, 2 video, 3 audio, 4 documents. */
	public static int fileType;
	/** 0 the name contains the text, 1 the name is the text. */
	public static int matchOption;
	/** The folder a local search starts from. */
	public static String startPath;

	private EditText textEdit, folderEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		textEdit = (EditText)findViewById(R.id.editText1);
		folderEdit = (EditText)findViewById(R.id.editText2);
		folderEdit.setText(Environment.getExternalStorageDirectory().getPath());
		FileUtils.applyFont((TextView)findViewById(R.id.titletext), this);
		FileUtils.applyFont(textEdit, this);
		FileUtils.applyFont(folderEdit, this);
	}

	public void OnClickSearch(View v) {
		searchText = textEdit.getText().toString();
		fileType = ((Spinner)findViewById(R.id.spinner1)).getSelectedItemPosition();
		matchOption = ((Spinner)findViewById(R.id.spinner2)).getSelectedItemPosition();
		searchSource = ((Spinner)findViewById(R.id.spinner3)).getSelectedItemPosition();
		startPath = folderEdit.getText().toString();
		startActivity(new Intent(this, SearchResultActivity.class));
		overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
	}

	public void goBack(View v) {
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	@Override
	public void onBackPressed() {
		goBack(null);
	}
}
