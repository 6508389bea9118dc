package com.valvorio.filemanager.managefiles;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileDeleter;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the image at AppGlobals.imagePath. Callers showing a cloud file's downloaded copy pass
 * "hideMenu", which hides the share and delete actions.
 */
public class ImageDetailActivity extends Activity {

	private String path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail);

		path = AppGlobals.imagePath;
		TextView title = (TextView)findViewById(R.id.titletext);
		FileUtils.applyFont(title, this);
		title.setText(new File(path).getName());

		if(getIntent().getBooleanExtra("hideMenu", false)){
			findViewById(R.id.button1).setVisibility(View.GONE);
			findViewById(R.id.button2).setVisibility(View.GONE);
		}

		try{
			// Large photos are decoded at a reduced size, at most about 2048 pixels a side
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = 1;
			while(Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048){
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			((ImageView)findViewById(R.id.imageView1)).setImageBitmap(BitmapFactory.decodeFile(path, options));
		}catch(Throwable e){
			FirebaseCrash.report(e);
		}
	}

	public void OnClickShare(View v) {
		FileUtils.shareFile(this, path);
	}

	// After a delete the screen that opened the viewer drops or reloads the file at
	// deletedImagePath when it comes back to the front.
	public void OnClickDelete(View v) {
		final Dialog dialog = FileUtils.createDialog(this, R.layout.custom_dialog_2, true);
		((TextView)dialog.findViewById(R.id.dMessage)).setText(R.string.confirm_delete);
		dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				File file = new File(path);
				if(!file.delete()){
					new FileDeleter(getContentResolver()).delete(file);
				}
				// The Images screens count and list from the saved "folder||path" entries, if stored
				ArrayList<String> images = FileUtils.getStringList(ImageDetailActivity.this, "images_list");
				if(images != null && images.remove(file.getParent() + "||" + path)){
					FileUtils.saveList(images, ImageDetailActivity.this, "images_list");
				}
				AppGlobals.deletedImagePath = path;
				AppGlobals.imageDeleted = true;
				goBack(null);
			}
		});
		dialog.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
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
