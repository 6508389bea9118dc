/*
 * Fills a storage summary screen in the given Activity with used and total sizes and percentage
 * bars for up to two local storage roots and four cloud accounts. updateStorageInfo measures local
 * volumes on the calling thread. For each cloud it then checks a show preference and a stored
 * account name, and either starts a background task, greys the row out or hides the row. Each task
 * stores quota numbers in its own fields during doInBackground, and onPostExecute hands them to
 * showResult, which writes them into fixed views or shows a no-connection message. OneDrive first
 * goes through connectOneDrive, whose callback stores the access token that OneDriveQuotaTask
 * reads. The static showNotConnectedDialog offers to open the preferences screen for a cloud
 * chosen by number.
 */
package com.valvorio.filemanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.e.a.ac;
import com.e.a.r;
import com.e.a.s;
import com.e.a.t;
import com.e.a.v;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.valvorio.filemanager.managefiles.DriveHelper;
import com.valvorio.filemanager.managefiles.ManagerBoxActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class StorageSummaryLoader
{

     /**
      * Google Drive account name read from preferences in updateStorageInfo; GoogleDriveQuotaTask
      * passes it to the credential lookup, so it must be set before that task runs.
      */
     private String googleDriveUsername;
     /**
      * Set by the connectOneDrive callback just before OneDriveQuotaTask is started, then appended
      * to the quota request URL.
      */
     private String oneDriveAccessToken;
     /**
      * Static, so it is shared by every instance and replaced each time a GoogleDriveQuotaTask
      * builds a new service.
      */
     private static Drive driveService;  
     /**
      * Static and replaced on every connectOneDrive call that finds a network.
      */
     private static r oneDriveClient;
     /**
      * Every view lookup in the tasks and in updateStorageInfo goes through this activity, so its
      * layout must contain all the ids used here.
      */
     private Activity activity;
  
     /**
     * Creates a new instance of StorageSummaryLoader class.
     */

    public StorageSummaryLoader(Activity activity)   
    {
	// Only stores the activity; nothing is loaded until updateStorageInfo is called.
	this.activity=activity;
    } 

    /**
     * Updates storage info from various storage types. The following types of storage are updated:
     * up to two local storage volumes, Google Drive, OneDrive, Dropbox, Box
     */

    public void updateStorageInfo()
    {
        // Any exception, such as a missing view, silently ends the whole method, so cloud rows
        // after the failing step keep whatever the layout defined.
        try {
            File file;
            TextView nameText;
            TextView text;
            ProgressBar progress;
            int percent;
            long total;
            long free;
            long used;
            // Counts the roots handled; only counts 0 and 1 are written to views.
            int counter=0;

            // A null list skips the local section, and counter stays 0, so the secondary row is
            // hidden below.
            ArrayList<String> mounts = FileUtils.getStorageRoots(activity);

            if(mounts!=null)
            {
                for(String m: mounts)
                {
                    file = new File(m);

	            if(file!=null)
	            {
                        total=Math.abs(file.getTotalSpace());
                        free=Math.abs(file.getFreeSpace());
                        // When File reports zero for total or free space, FileUtils is asked for
                        // that path instead.
                        if(total==0) total=FileUtils.getTotalSpace(activity,file.getPath());
                        if(free==0) free=FileUtils.getFreeSpace(activity,file.getPath());
                        // Example: total 64,000,000,000 and free 16,000,000,000 give used
                        // 48,000,000,000.
                        used = total-free;

                        if(counter==0)
                        {
                            nameText = (TextView)activity.findViewById(R.id.sdcard_1);
                            nameText.setText(file.getName());
                            nameText.setTag(file.getPath());
                            text = (TextView)activity.findViewById(R.id.sdcard_1_space);
                            text.setText(FileUtils.formatSize(used,"#,##0.##")+" / "+
                                    FileUtils.formatSize(total,"#,##0.##"));
                            // The percentage comes from the free share, rounded: with the numbers
                            // above, 16/64 = 0.25 gives 25, and 100 - 25 = 75 on the bar.
                            percent=100-Math.round((((float)free)/total)*100);
                            progress=(ProgressBar)activity.findViewById(R.id.progressBar1);
                            progress.setProgress(percent);
                            FileUtils.applyFont(nameText,activity);
                            FileUtils.applyFont(text,activity);
                        }
                        // The second root fills the secondary row; any further roots still
                        // increment counter but are not displayed.
                        if(counter==1)
                        {
                            nameText = (TextView)activity.findViewById(R.id.sdcard_2);
                            nameText.setText(file.getName());
                            nameText.setTag(file.getPath());
                            text = (TextView)activity.findViewById(R.id.sdcard_2_space);
                            text.setText(FileUtils.formatSize(used,"#,##0.##")+" / "+
                                    FileUtils.formatSize(total,"#,##0.##"));
                            percent=100-Math.round((((float)free)/total)*100);
                            progress=(ProgressBar)activity.findViewById(R.id.progressBar2);
                            progress.setProgress(percent);
                            FileUtils.applyFont(nameText,activity);
                            FileUtils.applyFont(text,activity);
                        }

	            counter++;
	            }

                }
            }

            // With zero or one root found, the whole secondary storage row is removed from the
            // layout.
            if(counter<2)
                ((LinearLayout)activity.findViewById(R.id.secondary_storage)).setVisibility(View.GONE);
             
            // The preference defaults to true, so a cloud row stays visible unless it was
            // explicitly disabled; the same pattern repeats for all four clouds.
            if(FileUtils.getBooleanPref(activity,"enable_showm_google_drive",true))
            {
                googleDriveUsername = FileUtils.getStringPref(activity,"google_drive_username",null);
                   
                if(googleDriveUsername!=null)
                {
                    // When offline, the task is not started and the row shows the no-connection
                    // text directly.
                    if(FileUtils.isNetworkAvailable(activity))
                    {
                        new GoogleDriveQuotaTask().execute();

                    }else
                    ((TextView)activity.findViewById(R.id.google_drive_text_space)).setText(R.string.no_connection);
                }else
                {
                    ((LinearLayout)activity.findViewById(R.id.google_drive)).setBackgroundColor(activity.getResources().getColor(R.color.f_color_24));
                    ((TextView)activity.findViewById(R.id.google_drive_text)).setTextColor(activity.getResources().getColor(R.color.f_color_14)); 
                }

            }else((LinearLayout)activity.findViewById(R.id.google_drive)).setVisibility(View.GONE);
            
            // No network check here; connectOneDrive does its own check.
            if(FileUtils.getBooleanPref(activity,"enable_showm_onedrive",true))
            {
                // A stored owner name is what marks OneDrive as connected; without one the row is
                // only recoloured.
                if(FileUtils.getStringPref(activity,"onedrive_owner_name",null)!=null)
                {
                    connectOneDrive();

                }else
                {
                    ((LinearLayout)activity.findViewById(R.id.onedrive)).setBackgroundColor(activity.getResources().getColor(R.color.f_color_24));
                    ((TextView)activity.findViewById(R.id.onedrive_text)).setTextColor(activity.getResources().getColor(R.color.f_color_14));  
                }

            }else ((LinearLayout)activity.findViewById(R.id.onedrive)).setVisibility(View.GONE);
            
            if(FileUtils.getBooleanPref(activity,"enable_showm_dropbox",true))
            {
                if(FileUtils.getStringPref(activity,"dropbox_connected_name",null)!=null)
                {
                    // DropboxQuotaTask checks the network inside doInBackground, so when offline
                    // it ends with quota 0 and the no-connection text.
                    new DropboxQuotaTask().execute();

                }else
                {
                    ((LinearLayout)activity.findViewById(R.id.dropbox)).setBackgroundColor(activity.getResources().getColor(R.color.f_color_24));
                    ((TextView)activity.findViewById(R.id.dropbox_text)).setTextColor(activity.getResources().getColor(R.color.f_color_14));
                }
            }else((LinearLayout)activity.findViewById(R.id.dropbox)).setVisibility(View.GONE);
            
            if(FileUtils.getBooleanPref(activity,"enable_showm_box",true))
            {
                if(FileUtils.getStringPref(activity,"box_owner_name",null)!=null)
                {
			// As with Dropbox, the network check happens inside the task.
			new BoxQuotaTask().execute();

                }else
                {
                    ((LinearLayout)activity.findViewById(R.id.box)).setBackgroundColor(activity.getResources().getColor(R.color.f_color_24));
                    ((TextView)activity.findViewById(R.id.box_text)).setTextColor(activity.getResources().getColor(R.color.f_color_14)); 
                }

            }else ((LinearLayout)activity.findViewById(R.id.box)).setVisibility(View.GONE);

        }catch(Exception e){  }
        
        
    }

    /**
     * Loads OneDrive Quota info
     */

    class OneDriveQuotaTask extends AsyncTask<Void, Void, Void>
    { 

	 /**
	  * Written on the background thread in doInBackground and read by showResult after
	  * onPostExecute; AsyncTask runs onPostExecute on the UI thread only after doInBackground
	  * returns.
	  */
	 long quota=0;  
	 long available=0;    
	 long used=0;
		  
	 protected Void doInBackground(Void... param)
	 {  
	     try {

		 if(FileUtils.isNetworkAvailable(activity))
		 {
		     // The base address can be overridden through the onedrive.api.base system property;
		     // the token travels as a query parameter.
		     URL url = new URL(System.getProperty("onedrive.api.base", "https://apis.live.net/v5.0")+"/me/skydrive/quota?access_token="+oneDriveAccessToken);
		     HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		     urlConnection.setConnectTimeout(8000);
		     urlConnection.setRequestMethod("GET");
		     urlConnection.connect();

		     InputStream ins = urlConnection.getInputStream();                 
		     StringBuilder sb = new StringBuilder();
		     BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
		     String line = null;

		     // Whatever was read is parsed, even if reading stopped early
		     try {
		         while ((line = reader.readLine()) != null)
		             sb.append(line);
		     }catch (Exception e) {

		     } finally {

		         JSONObject json = new JSONObject(sb.toString());
	                 // optString returns an empty string for a missing key, and Long.valueOf on
	                 // that throws NumberFormatException, which the outer catch turns into quota 0
	                 // and the no-connection text.
	                 quota = Long.valueOf(json.optString("quota"));
	                 available = Long.valueOf(json.optString("available"));
	                 used = quota-available;
	                 // Example: quota 5,000,000,000 and available 1,250,000,000 give used
	                 // 3,750,000,000 and 75.0; showResult casts this to int, which truncates.
	                 percentUsed=(quota-available)/((float)quota)*100;
		     }

		 }else quota=0;

	     }catch(Exception e){ quota=0; }

	     return null;
	 } 

	 /**
	  * Declared after the methods but still initialised when the task is constructed, before
	  * execute runs.
	  */
	 float percentUsed=0;

	 protected void onPostExecute(Void param)
	 {
	     showResult(param);
	 }

	 /**
	  * Any quota of zero or less, whether from a failure or a real zero, shows the no-connection
	  * text instead of figures.
	  */
	 protected void showResult(Void param)
	 {
	         try{

	             TextView text = (TextView)activity.findViewById(R.id.onedrive_text_space);

		     if(quota>0)
		     {
	                 TextView title = (TextView)activity.findViewById(R.id.onedrive_text);
	                 text.setText(FileUtils.formatSize(used,"#,##0.##")+" / " + FileUtils.formatSize(quota,"#,##0.##"));
	                 ((ProgressBar)activity.findViewById(R.id.progressBar4)).setProgress((int)percentUsed);
	                 FileUtils.applyFont(title,activity);FileUtils.applyFont(text,activity);

		     }else text.setText(R.string.no_connection);

	         }catch(Exception e){}        
	 }
     } 

    /**
     * Loads Google Drive Quota info
     */

     class GoogleDriveQuotaTask extends AsyncTask<Void, Void, Void>
     { 
	 long quota=0;  
	 long available=0;    
	 long used=0;

	 protected Void doInBackground(Void... param)
	 {  
	     try {

		 if(FileUtils.isNetworkAvailable(activity) && quota==0 )
		 {
	                 DriveHelper helper=new DriveHelper();
		         // Builds the Drive service from the credential for the stored username and keeps
		         // it in the shared static field.
		         driveService = helper.getDriveService(helper.getCredential(activity,googleDriveUsername));
		         // Only the storageQuota field is requested from the about endpoint.
		         About about = driveService.about().get().setFields("storageQuota").execute();

		         quota = Math.abs(about.getStorageQuota().getLimit());
		         // Available space counts only usage in Drive: a limit of 15 GB with 5 GB used in
		         // Drive gives available 10 GB, used 5 GB and 33.33, shown as 33 on the bar.
		         available = Math.abs(about.getStorageQuota().getLimit()-about.getStorageQuota().getUsageInDrive());
		         used = quota-available;
		         // Any exception in the request or in these steps resets quota to 0, so showResult
		         // reports no connection.
		         percentUsed=(quota-available)/((float)quota)*100;

		 }

	     }catch(Exception e) {  quota=0; }

	     return null;
	 } 

	 float percentUsed=0;
	 protected void onPostExecute(Void param)
	 {
	     showResult(param);
	 }

	 protected void showResult(Void param)
	 {
	     try{

	         TextView text = (TextView)activity.findViewById(R.id.google_drive_text_space);

	         // Same rule as the other tasks: only a positive quota fills the progressBar3 row.
	         if(quota>0)
	         {
	             TextView title = (TextView)activity.findViewById(R.id.google_drive_text);
	             text.setText(FileUtils.formatSize(used,"#,##0.##")+" / "+FileUtils.formatSize(quota,"#,##0.##"));			
	             ((ProgressBar)activity.findViewById(R.id.progressBar3)).setProgress((int)percentUsed);
	             FileUtils.applyFont(title,activity);FileUtils.applyFont(text,activity);

		 }else text.setText(R.string.no_connection);

	     }catch(Exception e){}     
	 }
    }

    /**
     * Loads Dropbox Quota info
     */

    class DropboxQuotaTask extends AsyncTask<Void, Void, Void>
    { 
	 long quota=0;  
	 long available=0;    
	 long used=0;

	 protected Void doInBackground(Void... param)
	 {  
	     try {

		 if(FileUtils.isNetworkAvailable(activity) && quota==0  )
		 {
		     // The client returned by FileUtils.getDropboxClient is queried through its
		     // short-named calls; lst.b().b().a() is then used as the limit and lst.a() is
		     // subtracted from it.
		     com.dropbox.core.e.g.i lst = FileUtils.getDropboxClient(activity).b().b();

	                 quota = Math.abs(lst.b().b().a());
	                 available = Math.abs(lst.b().b().a()-lst.a());
	                 used = quota-available;
	                 // Example: a limit of 2,000,000,000 and 500,000,000 subtracted give available
	                 // 1,500,000,000, used 500,000,000 and 25.0.
	                 percentUsed=(quota-available)/((float)quota)*100;

		 }

	     }catch(Exception e){ quota=0; }

	     return null;
	 } 

	 float percentUsed=0;

	 protected void onPostExecute(Void param)
	 {
	     showResult(param);
	 }

	 protected void showResult(Void param)
	 {
	         try{
	             TextView text = (TextView)activity.findViewById(R.id.dropbox_text_space);

	             // Results go to progressBar5 and the dropbox views only when the quota is
	             // positive.
	             if(quota>0)
	             {
	                 TextView title = (TextView)activity.findViewById(R.id.dropbox_text);
	                 text.setText(FileUtils.formatSize(used,"#,##0.##")+" / "+FileUtils.formatSize(quota,"#,##0.##"));		
	                 ((ProgressBar)activity.findViewById(R.id.progressBar5)).setProgress((int)percentUsed);
	                 FileUtils.applyFont(title,activity);FileUtils.applyFont(text,activity);

	             }else text.setText(R.string.no_connection);

	         }catch(Exception e){ }        
	 }
     }

    /**
     * Loads Box Quota info
     */

     class BoxQuotaTask extends AsyncTask<Void, Void, Void>
     { 
		 long quota=0;  
		 long available=0;    
		 long used=0;

		 protected Void doInBackground(Void... param)
		 {  
		     try {
		        if(FileUtils.isNetworkAvailable(activity) )
		        {
	 	            // The Box connection comes from ManagerBoxActivity and is passed to the short-named client.
	 	            // root.d() is then used as the limit and root.e() is subtracted from it.
	 	            com.a.a.s.a_2 root = com.a.a.s.a(ManagerBoxActivity.createBoxClient(activity)).a();
	 	            quota = Math.abs(root.d());
	 	            available = Math.abs(root.d()-root.e());
	 	            used = quota-available;
	 	            // Example: d() of 10,000,000,000 and e() of 4,000,000,000 give available
	 	            // 6,000,000,000, used 4,000,000,000 and 40.0.
	 	            percentUsed=(quota-available)/((float)quota)*100;

		        }

	            }catch(Exception e) {  quota=0; }

	            return null;

		 } 

		float percentUsed=0;
	    
	 	protected void onPostExecute(Void param)
	 	{
			showResult(param);
		}
		
		 protected void showResult(Void param)
		 {
		 	 try{

		 	     TextView text = (TextView)activity.findViewById(R.id.box_text_space);

		 	     // Results go to progressBar6 and the box views only when the quota is positive.
		 	     if(quota>0)
		 	     {
		 		TextView title = (TextView)activity.findViewById(R.id.box_text);
		 		text.setText(FileUtils.formatSize(used,"#,##0.##")+" / "+FileUtils.formatSize(quota,"#,##0.##"));		
		 		((ProgressBar)activity.findViewById(R.id.progressBar6)).setProgress((int)percentUsed);
		 		FileUtils.applyFont(title,activity);FileUtils.applyFont(text,activity);

		 	     }else text.setText(R.string.no_connection);

		 	 }catch(Exception e){ }
		}

    }

    /**
     * OneDrive figures appear only after the client callback reports ac.CONNECTED; for any other
     * status no task is started and the row keeps its layout text.
     */
    private void connectOneDrive()
    {
    	try{

	     if(FileUtils.isNetworkAvailable(activity))
	     {         
	    	 oneDriveClient = new r(activity, "YOUR_ONEDRIVE_CLIENT_ID");

		 // The scopes in AppGlobals.oauthScopes are passed as a list along with a callback object
		 // that implements both a methods.
		 oneDriveClient.a(Arrays.asList(AppGlobals.oauthScopes), new t() 
		 {
			@Override
			public void a(s request, Object callback) {}

			@Override
			public void a(ac status, v sessionOrError, Object callback) 
			{
				// The token is stored before the task starts, so doInBackground sees it when it
				// builds the URL.
				if(status==ac.CONNECTED)
				{
					 oneDriveAccessToken=sessionOrError.a();
					 new OneDriveQuotaTask().execute();

				}
			}


		  });

	   }else((TextView)activity.findViewById(R.id.onedrive_text_space)).setText(R.string.no_connection);

       }catch(Exception e){}
    }

    /**
     * A cloud of 1 to 4 selects Google Drive, OneDrive, Dropbox or Box; any other value keeps the
     * layout's message text and sends no extra to the preferences screen.
     */
    static public void showNotConnectedDialog(final int cloud, final Activity activity)
    {
	    final Dialog dialog= new Dialog(activity);
	    // requestWindowFeature has to come before setContentView, because Android rejects window
	    // features requested after content is set.
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

	    try{

		dialog.setContentView(R.layout.custom_dialog_2);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		TextView dMessage = (TextView)dialog.findViewById(R.id.dMessage);

		// Each message is built as the cloud name, the not-connected text, a full stop and the
		// connect-now text.
		if(cloud==1) dMessage.setText(activity.getString(R.string.google_drive)+" "+activity.getString(R.string.not_connected)+
		   ". "+activity.getString(R.string.connect_now));

		if(cloud==2) dMessage.setText(activity.getString(R.string.onedrive)+" "+activity.getString(R.string.not_connected)+
		   ". "+activity.getString(R.string.connect_now));

		if(cloud==3) dMessage.setText(activity.getString(R.string.dropbox)+" "+activity.getString(R.string.not_connected)+
		   ". "+activity.getString(R.string.connect_now));

		if(cloud==4) dMessage.setText(activity.getString(R.string.box)+" "+activity.getString(R.string.not_connected)+
		   ". "+activity.getString(R.string.connect_now));

		Button button=(Button)dialog.findViewById(R.id.button1);

		button.setText(R.string.ok);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
			    // The cloud extra tells PrefsActivity which account was chosen; it is added only
			    // for values 1 to 4.
			    Intent intent = new Intent(activity,PrefsActivity.class);
			    if(cloud==1) intent.putExtra("cloud",1);
			    if(cloud==2) intent.putExtra("cloud",2);
			    if(cloud==3) intent.putExtra("cloud",3);
			    if(cloud==4) intent.putExtra("cloud",4);
			    activity.startActivity(intent);
			    // Called right after startActivity so the custom slide and fade apply to this
			    // transition.
			    activity.overridePendingTransition(R.anim.tr_from_right_to_left_2,R.anim.fade_out_500);
			    // The dialog is dismissed after the new screen is launched, so the preferences
			    // screen opens on top of this activity.
			    dialog.dismiss();
			}

		});

		// The second button only closes the dialog and starts nothing.
		button=(Button)dialog.findViewById(R.id.button2);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v){ dialog.dismiss(); }

		});

		// Both buttons, the title and the message are looked up again just to apply the app font.
		button=(Button)dialog.findViewById(R.id.button1);
		FileUtils.applyFont(button,activity);
		button=(Button)dialog.findViewById(R.id.button2);
		FileUtils.applyFont(button,activity);
		TextView text=(TextView)dialog.findViewById(R.id.app_name);
		FileUtils.applyFont(text,activity);
		text=(TextView)dialog.findViewById(R.id.dMessage);
		FileUtils.applyFont(text,activity);
		// Any exception before this line means the dialog is never shown and nothing is reported.
		dialog.show();

	    }catch(Exception e){  }

    }


}
