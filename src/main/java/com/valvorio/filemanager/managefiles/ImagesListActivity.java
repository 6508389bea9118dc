package com.valvorio.filemanager.managefiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The image folders: finds the images on the storage roots, stores them as the list "images_list"
 * ("folder||path" entries) and shows one row per folder with its count. A tap opens the folder in
 * ImagesListDetailActivity.
 */
public class ImagesListActivity extends Activity {

	/** The folder opened in ImagesListDetailActivity: its name and its path. */
	public static String folderName, folderPath;
	/** Set by a screen opened from here whose first crumb goes back to the main screen. */
	public static boolean returnToMain;

	private ArrayAdapter<String> adapter;
	private TreeMap<String, Integer> folders = new TreeMap<String, Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.images_list);
		FileUtils.applyFont((TextView)findViewById(R.id.titletext), this);

		// The flag may be left over from a screen that Main opened directly
		returnToMain = false;

		adapter = new ArrayAdapter<String>(this, R.layout.folder_file_row_list, R.id.name) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				String folder = getItem(position);
				((ImageView)row.findViewById(R.id.icon)).setImageResource(R.drawable.folder);
				TextView name = (TextView)row.findViewById(R.id.name);
				name.setText(new File(folder).getName());
				TextView count = (TextView)row.findViewById(R.id.description);
				count.setText(folders.get(folder) + " " + getString(R.string.items));
				TextView path = (TextView)row.findViewById(R.id.description_2);
				path.setText(folder);
				FileUtils.applyFont(name, ImagesListActivity.this);
				FileUtils.applyFont(count, ImagesListActivity.this);
				FileUtils.applyFont(path, ImagesListActivity.this);
				return row;
			}
		};
		ListView listView = (ListView)findViewById(R.id.folder_file_lock_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				folderPath = adapter.getItem(position);
				folderName = new File(folderPath).getName();
				startActivity(new Intent(ImagesListActivity.this, ImagesListDetailActivity.class));
				overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
			}
		});

		new LoadImagesTask().execute();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(returnToMain){
			returnToMain = false;
			finish();
			overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
		}else{
			// The folder screen may have deleted or renamed images in the stored list
			showFolders(FileUtils.getStringList(this, "images_list"));
		}
	}

	public void goBack(View v) {
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	@Override
	public void onBackPressed() {
		goBack(null);
	}

	/** Counts the "folder||path" entries per folder and shows the folders by path. */
	private void showFolders(ArrayList<String> entries) {
		folders.clear();
		if(entries != null){
			for(String entry : entries){
				String folder = entry.split("\\|\\|")[0];
				Integer count = folders.get(folder);
				folders.put(folder, count == null ? 1 : count + 1);
			}
		}
		adapter.clear();
		adapter.addAll(folders.keySet());
	}

	/**
	 * Walks the storage roots for files with the image extensions and stores them as
	 * "folder||path" entries under "images_list".
	 */
	class LoadImagesTask extends AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			findViewById(R.id.barloading).setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> entries = new ArrayList<String>();
			try{
				Context ctx = ImagesListActivity.this;
				ArrayList<String> extensions = FileUtils.extensionList(FileUtils.getStringPref(ctx, "images_types", "bmp,gif,jpg,png,psd,pspimage,thm,tif,yuv"), ctx);
				ArrayList<String> found = new ArrayList<String>();
				for(String root : FileUtils.getStorageRoots(ctx)){
					FileUtils.findFiles(new File(root), extensions, found);
				}
				for(String path : found){
					entries.add(new File(path).getParent() + "||" + path);
				}
				FileUtils.saveList(entries, ctx, "images_list");
			}catch(Exception e){
				FirebaseCrash.report(e);
			}
			return entries;
		}

		@Override
		protected void onPostExecute(ArrayList<String> entries) {
			findViewById(R.id.barloading).setVisibility(View.GONE);
			showFolders(entries);
		}
	}
}
