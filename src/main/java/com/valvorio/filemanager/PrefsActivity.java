/*
 * Lets the user connect or disconnect each of four clouds and shows each one's state in its
 * preference summary. A cloud counts as connected when its account-name key holds a value, and a
 * click toggles that state. Connecting can also start at launch from the intent extra. Connecting
 * first stores any tokens, then ConnectTask does the blocking checks off the main thread and
 * writes the name. Disconnecting clears every key of the cloud.
 */
package com.valvorio.filemanager;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.e.a.ac;
import com.e.a.r;
import com.e.a.s;
import com.e.a.t;
import com.e.a.u;
import com.e.a.v;
import com.valvorio.filemanager.managefiles.ManagerBoxActivity;

import java.util.Arrays;
import java.util.UUID;

/**
 * The settings screen, and where each cloud is connected or disconnected. Started with the int
 * extra "cloud" (1 Google Drive, 2 OneDrive, 3 Dropbox, 4 Box) it connects that cloud.
 */
public class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Position i belongs to cloud number i + 1, and ACCOUNT_KEYS must follow the same order; for
     * example index 2, connect_dropbox, is cloud 3, whose name key is dropbox_connected_name.
     */
    private static final String[] CONNECT_KEYS = {"connect_google_drive", "connect_onedrive", "connect_dropbox", "connect_box"};

    /** Per cloud the keys a connection writes; the first holds the account name. */
    private static final String[][] ACCOUNT_KEYS = {
            {"google_drive_username"},
            {"onedrive_owner_name", "onedrive_root_folder_id"},
            {"dropbox_connected_name", "dropbox_access_token"},
            {"box_owner_name", "box_access_token", "box_refresh_token"}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Registered here and unregistered in onDestroy, so the writes made by connect, disconnect
        // and ConnectTask reach onSharedPreferenceChanged while the screen exists.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        for (int i = 0; i < CONNECT_KEYS.length; i++) {
            // A final copy per iteration, so each listener keeps its own cloud number.
            final int cloud = i + 1;
            findPreference(CONNECT_KEYS[i]).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    if (isConnected(cloud)) {
                        disconnect(cloud);
                    } else {
                        connect(cloud);
                    }
                    return true;
                }
            });
        }
        showAccounts();

        // The extra is 0 when absent, and the range check turns that into no action. The check
        // also keeps ACCOUNT_KEYS[cloud - 1] in bounds, and a cloud that is already connected is
        // left alone rather than toggled.
        int cloud = getIntent().getIntExtra("cloud", 0);
        if (cloud >= 1 && cloud <= 4 && !isConnected(cloud)) {
            connect(cloud);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide-right and fade-out pair replaces the default exit
        // animation.
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    }

    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The main screen reads the cloud rows once; it rebuilds them on return (MainActivity.onStart).
        AppGlobals.restartRequested = true;
    }

    private boolean isConnected(int cloud) {
        // Only the first key counts, so a cloud with tokens but no name reads as disconnected, as
        // Box does after a failed ConnectTask, and a click connects it again.
        return FileUtils.getStringPref(this, ACCOUNT_KEYS[cloud - 1][0], null) != null;
    }

    private void showAccounts() {
        for (int i = 0; i < CONNECT_KEYS.length; i++) {
            String account = FileUtils.getStringPref(this, ACCOUNT_KEYS[i][0], null);
            findPreference(CONNECT_KEYS[i]).setSummary(account != null ? account : getString(R.string.not_connected));
        }
    }

    /**
     * Signs in to the cloud: OneDrive through its login, Dropbox and Box with new tokens; then
     * ConnectTask checks the account and stores its name.
     */
    private void connect(final int cloud) {
        if (cloud == 2) {
            new r(this, "YOUR_ONEDRIVE_CLIENT_ID").a(Arrays.asList(AppGlobals.oauthScopes), new t() {
                // Only a CONNECTED status starts ConnectTask with the session it needs; other
                // statuses end silently, while the error callback shows the failure toast.
                public void a(ac status, v session, Object userState) {
                    if (status == ac.CONNECTED) {
                        new ConnectTask(cloud, session).execute();
                    }
                }

                public void a(s error, Object userState) {
                    Toast.makeText(PrefsActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                }
            });
            // OneDrive continues in the callback, so the shared ConnectTask start below is
            // skipped.
            return;
        }
        if (cloud == 3) {
            // Written before ConnectTask starts and left in place if it fails; disconnect clears
            // these tokens along with the cloud's other keys.
            FileUtils.setStringPreference(this, "dropbox_access_token", UUID.randomUUID().toString());
        }
        if (cloud == 4) {
            FileUtils.setStringPreference(this, "box_access_token", UUID.randomUUID().toString());
            FileUtils.setStringPreference(this, "box_refresh_token", UUID.randomUUID().toString());
        }
        new ConnectTask(cloud, null).execute();
    }

    private void disconnect(int cloud) {
        // Writes null to each key of the cloud, including the name key that isConnected and
        // showAccounts read.
        for (String key : ACCOUNT_KEYS[cloud - 1]) {
            FileUtils.setStringPreference(this, key, null);
        }
        showAccounts();
        Toast.makeText(this, R.string.completed_successfully, Toast.LENGTH_SHORT).show();
    }

    /**
     * The blocking part of a connection, off the main thread: OneDrive's root folder id, Box's
     * first token refresh. Then the account name is stored.
     */
    class ConnectTask extends AsyncTask<Void, Void, Boolean> {

        private final int cloud;
        private final v session;
        private String rootId;

        ConnectTask(int cloud, v session) {
            this.cloud = cloud;
            this.session = session;
        }

        /**
         * Clouds 1 and 3 do nothing here and succeed. Box succeeds only when createBoxClient
         * returns a client. Any exception becomes false, so nothing is stored.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (cloud == 2) {
                    // Kept in a field because onPostExecute stores it on the main thread.
                    rootId = new u(session).c("me/skydrive").a().optString("id");
                }
                if (cloud == 4) {
                    return ManagerBoxActivity.createBoxClient(PrefsActivity.this) != null;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (ok) {
                if (cloud == 2) {
                    FileUtils.setStringPreference(PrefsActivity.this, "onedrive_root_folder_id", rootId);
                }
                // The stored name is the local_account string for every cloud, and writing it is
                // what makes isConnected true; for OneDrive it follows the root folder id.
                FileUtils.setStringPreference(PrefsActivity.this, ACCOUNT_KEYS[cloud - 1][0], getString(R.string.local_account));
                showAccounts();
            }
            // On failure nothing is written, so the cloud stays disconnected.
            Toast.makeText(PrefsActivity.this, ok ? R.string.completed_successfully : R.string.failed, Toast.LENGTH_SHORT).show();
        }
    }
}
