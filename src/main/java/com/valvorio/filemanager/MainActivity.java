/*
 * Runs the home screen: onCreate builds the layout through FileUtils, creates a TouchTracker that
 * dispatchTouchEvent feeds, and sets up analytics and the audience SDK while swallowing any
 * failure. Click handlers named by the layout open the category, storage, search and cloud
 * screens, and most of them use the same slide-in transition. A side menu is inflated on demand
 * and laid over the main layout. Whether it is open is known only from the sideMenu field and
 * whether it still has a parent, which OnClickShowPrefs, onBackPressed, hideSideMenu and the
 * TouchTracker callback all check. Back and start also reset or consume values held in AppGlobals.
 */
package com.valvorio.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.filemanager.manage.ManagerFavorites;
import com.valvorio.filemanager.managefiles.ApksActivity;
import com.valvorio.filemanager.managefiles.AppsActivity;
import com.valvorio.filemanager.managefiles.DocsListDetailActivity;
import com.valvorio.filemanager.managefiles.ImagesListActivity;
import com.valvorio.filemanager.managefiles.ManagerSdCardActivity;
import com.valvorio.filemanager.managefiles.MusicListDetailActivity;
import com.valvorio.filemanager.managefiles.SearchActivity;
import com.valvorio.filemanager.managefiles.UploadDownloadActivity;
import com.valvorio.filemanager.managefiles.VideoListDetailActivity;
import com.oneaudience.sdk.OneAudience;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements TouchTracker.TouchListener {

    /**
     * Non-null and attached to a parent only while the side menu is open. hideSideMenu sets it
     * back to null, so the next OnClickShowPrefs inflates a fresh copy.
     */
    private LinearLayout sideMenu;
    /**
     * Built in onCreate with this activity as both context and listener. dispatchTouchEvent hands
     * it every touch.
     */
    private TouchTracker touchTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs after setContentView, so the layout is already in place when FileUtils sets up the
        // main screen.
        FileUtils.initMainScreen(this);

        touchTracker = new TouchTracker(this, this);

        // Google Analytics opt-out
        try {
            AppFileManager application = (AppFileManager) getApplication();
            // The returned tracker is not kept; only the call itself matters here.
            application.getTracker(AppFileManager.TrackerType.APP_TRACKER);
            // The "analytics" preference defaults to true, so only an explicit false opts the app
            // out. setAppOptOut is skipped when the opt-out is already on.
            if (!FileUtils.getBooleanPref(this, "analytics", true)) {
                if (!GoogleAnalytics.getInstance(this).getAppOptOut()) {
                    GoogleAnalytics.getInstance(this).setAppOptOut(true);
                }
            }
        } catch (Exception e) {
            // ignore exceptions
        }

        try {
            // Init failures are swallowed so the home screen still opens.
            OneAudience.init(this, "YOUR_ONEAUDIENCE_APP_KEY");
        } catch (Exception e) {
            // ignore exceptions
        }

    }

    /**
     * Serves both the side-menu items and the button that toggles the menu. A known item id runs
     * its action first. Then, for any view and even for null, the second block toggles the menu:
     * if it is open it closes, otherwise a new one is inflated. So tapping an item both starts its
     * action and closes the open menu.
     */
    public void OnClickShowPrefs(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.menu_share:
                    FileUtils.shareLink(this,
                            "http://play.google.com/store/apps/details?id=com.example.filemanager",
                            getString(R.string.app_name));
                    break;
                case R.id.menu_settings:
                    startActivity(new Intent(this, PrefsActivity.class));
                    overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                    break;
                case R.id.menu_five_star:
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.example.filemanager"));
                        // NO_HISTORY keeps the store page out of the back stack. The surrounding
                        // catch covers the case where no app can handle the market URI.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        startActivity(intent);
                    } catch (Exception e) {
                        // ignore exceptions
                    }
                    break;
                case R.id.menu_feedback:
                    FileUtils.sendFeedback(this);
                    break;
                case R.id.menu_cloud:
                    FileUtils.showCloudMenu(this);
                    break;
                case R.id.menu_storage_analysis:
                    FileUtils.showStorageAnalysis(this);
                    break;
                case R.id.menu_about:
                    FileUtils.showAbout(this);
                    break;

            }
        }

        try {

            RelativeLayout titleBar = (RelativeLayout) this.findViewById(R.id.maintitlebar);

            // An open menu is closed here; in that case nothing is inflated.
            if (sideMenu != null && sideMenu.getParent() != null) {
                this.hideSideMenu();
            } else {
                sideMenu = (LinearLayout) View.inflate(this, R.layout.side_menu, null);

                try {
                    TextView tv0 = (TextView) sideMenu.findViewById(R.id.menu_settings);
                    TextView tv1 = (TextView) sideMenu.findViewById(R.id.menu_share);
                    TextView tv2 = (TextView) sideMenu.findViewById(R.id.menu_five_star);
                    TextView tv3 = (TextView) sideMenu.findViewById(R.id.menu_feedback);
                    TextView tv4 = (TextView) sideMenu.findViewById(R.id.menu_cloud);
                    TextView tv5 = (TextView) sideMenu.findViewById(R.id.menu_storage_analysis);
                    TextView tv6 = (TextView) sideMenu.findViewById(R.id.menu_about);

                    // Each item is marked selected, which is what lets a marquee-ellipsized
                    // TextView scroll. If an id is missing, the null view throws and the remaining
                    // items are skipped.
                    tv0.setSelected(true);
                    tv1.setSelected(true);
                    tv2.setSelected(true);
                    tv3.setSelected(true);
                    tv4.setSelected(true);
                    tv5.setSelected(true);
                    tv6.setSelected(true);
                } catch (Exception e) {
                    // ignore exceptions
                }

                RelativeLayout main = (RelativeLayout) this.findViewById(R.id.main_activity);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The top margin equals the title bar's measured height, so the menu starts just
                // below the bar. The margin is 0 if the bar has not been measured yet.
                lp.setMargins(0, titleBar.getMeasuredHeight(), 0, 0);
                main.addView(sideMenu, lp);

                Animation anim = AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right);
                sideMenu.startAnimation(anim);

                // Looked up only after the menu has been added. Tapping this area closes the menu.
                LinearLayout rightpaddingmenu = (LinearLayout) this.findViewById(R.id.right_padding_menu);
                rightpaddingmenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.this.hideSideMenu();
                    }
                });
            }
        } catch (Exception e) {
            // ignore exceptions
        }

    }

    /**
     * Icon and label of each category share a case, so either one opens the same list screen. Ids
     * that match no case do nothing.
     */
    public void OnClickMainIcon(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.imageView1:
                case R.id.textView1:
                    startActivity(new Intent(this, ImagesListActivity.class));
                    overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                    break;
                case R.id.imageView2:
                case R.id.textView2:
                    startActivity(new Intent(this, MusicListDetailActivity.class));
                    overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                    break;
                case R.id.imageView3:
                case R.id.textView3:
                    startActivity(new Intent(this, VideoListDetailActivity.class));
                    overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                    break;
                case R.id.imageView4:
                case R.id.textView4:
                    startActivity(new Intent(this, DocsListDetailActivity.class));
                    overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                    break;
                case R.id.imageView5:
                case R.id.textView5:
                    startActivity(new Intent(this, AppsActivity.class));
                    overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                    break;
                case R.id.imageView6:
                case R.id.textView6:
                    startActivity(new Intent(this, ApksActivity.class));
                    overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                    break;
            }
        }
    }

    /**
     * The path is the tag of the sdcard_1 label and is passed as the "mPath" extra. A missing view
     * or a tag that is not a String throws, and the click is then ignored.
     */
    public void OnClickSDCard1(View v) {
        try {
            Intent intent2 = new Intent(this, ManagerSdCardActivity.class);
            TextView sd1 = (TextView) findViewById(R.id.sdcard_1);
            String path = (String) sd1.getTag();
            intent2.putExtra("mPath", path);
            startActivity(intent2);
            overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
        } catch (Exception e) {
        }
    }

    /**
     * Same as OnClickSDCard1 but reads the tag of sdcard_2.
     */
    public void OnClickSDCard2(View v) {
        try {
            Intent intent2 = new Intent(this, ManagerSdCardActivity.class);
            TextView sd1 = (TextView) findViewById(R.id.sdcard_2);
            String path = (String) sd1.getTag();
            intent2.putExtra("mPath", path);
            startActivity(intent2);
            overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
        } catch (Exception e) {
        }
    }

    /**
     * Each cloud handler only hands this activity to its FileUtils helper.
     */
    public void OnClickGoogleDrive(View v) {
        FileUtils.openGoogleDrive(this);
    }

    public void OnClickOneDrive(View v) {
        FileUtils.openOneDrive(this);
    }

    public void OnClickDropbox(View v) {
        FileUtils.openDropbox(this);
    }

    public void OnClickBox(View v) {
        FileUtils.openBox(this);
    }

    /**
     * Starts the slide-out animation, detaches the view from its parent and clears the field, so
     * OnClickShowPrefs and onBackPressed then see the menu as closed. The catch also clears the
     * field, so a failure still leaves the menu treated as closed.
     */
    private void hideSideMenu() {
        try {
            if (sideMenu != null && sideMenu.getParent() != null) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.tr_from_right_to_left);
                sideMenu.startAnimation(anim);
                ((ViewManager) sideMenu.getParent()).removeView(sideMenu);
                sideMenu = null;
            }
        } catch (Exception e) {
            sideMenu = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs each time the activity returns to the foreground, resuming transfers through
        // UploadDownloadActivity.
        UploadDownloadActivity.resumeTransfers(this);
    }

    public void OnClickSearch(View v) {
        startActivity(new Intent(this, SearchActivity.class));
        overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
    }

    /**
     * ManagerFavorites.menu_10 is a static view shared with that class. It is hidden, animated,
     * detached, and its static reference is cleared so later checks treat it as closed.
     */
    public void OnClickHideMenu(View v) {
        try {
            if (ManagerFavorites.menu_10 != null) {
                ManagerFavorites.menu_10.setVisibility(View.INVISIBLE);
                Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_out_2);
                ManagerFavorites.menu_10.startAnimation(anim);
                ((ViewManager) ManagerFavorites.menu_10.getParent()).removeView(ManagerFavorites.menu_10);
                ManagerFavorites.menu_10 = null;
            }
        } catch (Exception e) {
            // ignore exceptions
        }
    }

    public void OnClickFinish(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        try {
            // Back checks in order: an open side menu closes first, then an open favorites menu.
            // Only when neither is open are the AppGlobals counters reset to 0 and the activity
            // left. Any exception takes the same reset-and-leave path.
            if (sideMenu != null && sideMenu.getParent() != null) {
                hideSideMenu();
            } else if (ManagerFavorites.menu_10 != null && ManagerFavorites.menu_10 != null) {
                ManagerFavorites.OnClickHideMenu(this);
            } else {
                AppGlobals.interstitialsShown = 0;
                AppGlobals.backStackIndex = 0;
                super.onBackPressed();
            }
        } catch (Exception e) {
            AppGlobals.interstitialsShown = 0;
            AppGlobals.backStackIndex = 0;
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Activity starts are reported only while the analytics preference is true, its
            // default.
            if (FileUtils.getBooleanPref(this, "analytics", true)) {
                GoogleAnalytics.getInstance(this).reportActivityStart(this);
            }
            // The flag is cleared before relaunching, so the new instance does not restart again.
            // The same intent is started after this instance finishes.
            if (AppGlobals.restartRequested) {
                AppGlobals.restartRequested = false;
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        } catch (Exception e) {
            // ignore exceptions
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the TouchTracker first. The return value comes from the normal
        // dispatch, so tracking does not decide whether the event is consumed.
        touchTracker.handleTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onSideMenuEvent(int arg0) {
        // Only event code 3 closes the side menu; every other code is ignored.
        switch (arg0) {
            case 3:
                this.hideSideMenu();
                break;
        }
    }

    /**
     * Dismissal needs no action here.
     */
    @Override
    public void onSideMenuDismissed() {
    }

}
