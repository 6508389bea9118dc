/*
 * Player screen that drives AudioPlayService through start intents and redraws itself from the
 * service's broadcasts. On create it starts the track named in AudioPlayService.audioFileLocation
 * when needed; the buttons then toggle pause, stop, or move through a saved list of audio paths by
 * rewriting that static field and sending new_start. While the screen is resumed a receiver
 * updates the time labels, seek bar and play icon, and a finished drag on the seek bar goes back
 * to the service as a seek command. The AppGlobals flags playerStarted, trackLoaded and
 * playerPaused choose the icons and the back behaviour.
 */
package com.valvorio.filemanager.manage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppFileManager;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class AudioPlayerActivity extends Activity {

    private AdView adView;
    private BroadcastReceiver mPlayerReceiver;

    private TextView currentTime;
    private TextView duration;
    private SeekBar sb;
    private TextView titleText;
    /**
     * Loaded from the saved audio_list preference by the first previous or next press, then kept
     * for the life of the activity.
     */
    private ArrayList<String> audioFiles;
    private ProgressDialog downloading;
    private ProgressDialog uploading;

    /**
     * True between onStart and onStop.
     */
    protected static boolean activityIsActive = false;

    @Override
    protected void onCreate(Bundle savedinstancestate) {

        super.onCreate(savedinstancestate);
        setContentView(R.layout.player_audio_layout);

        // obtain the shared Tracker instance
        try {

            AppFileManager application = (AppFileManager) getApplication();
            application.getTracker(AppFileManager.TrackerType.APP_TRACKER);

            // Turns the analytics opt-out on when the analytics preference is off and the opt-out
            // is not already set.
            if (!FileUtils.getBooleanPref(this, "analytics", true) && !GoogleAnalytics.getInstance(this).getAppOptOut()) {
                GoogleAnalytics.getInstance(this).setAppOptOut(true);
            }

        } catch (Exception e) {
        }

        loadAds();

        titleText = ((TextView) findViewById(R.id.titletext));
        titleText.setSelected(true);

        // The service is started when a track is set and nothing plays, or when the caller set
        // another track than the one playing, which new_start then replaces. The intent has no
        // seek flag, so it starts playback.
        if ((AudioPlayService.audioFileLocation != null) && (!AppGlobals.playerStarted || !AudioPlayService.audioFileLocation.equals(AudioPlayService.playingFile))) {

            Intent mIntent = new Intent(this, AudioPlayService.class);
            mIntent.putExtra("extras", "extras");
            // new_start is true only when a service is already marked started, so that service
            // swaps tracks; otherwise the service builds its first player.
            mIntent.putExtra("new_start", AppGlobals.playerStarted);
            startService(mIntent);

        }

        // The title shows only the file name part of the path.
        if (AudioPlayService.audioFileLocation != null) {
            titleText.setText(new File(AudioPlayService.audioFileLocation).getName());
        }
    }

    /**
     * Handles the rewind, play, stop and forward button ids.
     */
    public void onClick(View v) {

        int vID = v.getId();

        switch (vID) {

            case R.id.player_rewind:
                startPreviousAudio();
                break;

            case R.id.player_play:

                try {

                    Intent mIntent = new Intent(this, AudioPlayService.class);
                    // The extras entry makes getExtras() non-null, which the service requires
                    // before acting on a start.
                    mIntent.putExtra("extras", "extras");

                    if (AudioPlayService.audioFileLocation != null) {

                        try {

                            // The icon is set to the state the toggle is about to produce: with no
                            // track loaded or while paused the service will play, so the pause
                            // icon shows; otherwise it will pause, so the play icon shows.
                            if (!AppGlobals.trackLoaded) {
                                ((ImageView) findViewById(R.id.player_play)).setImageDrawable(getResources().getDrawable(R.drawable.player_pause));
                            } else {
                                if (AppGlobals.playerPaused) {
                                    ((ImageView) findViewById(R.id.player_play)).setImageDrawable(getResources().getDrawable(R.drawable.player_pause));
                                } else {
                                    ((ImageView) findViewById(R.id.player_play)).setImageDrawable(getResources().getDrawable(R.drawable.player_play));
                                }
                            }

                        } catch (Exception e) {
                        }

                        // The intent carries neither seek nor new_start, so a running service
                        // toggles pause and a stopped one starts the current track.
                        startService(mIntent);
                    }

                } catch (Exception e) {

                    FirebaseCrash.report(e);
                }
                break;

            case R.id.player_stop:

                // Stopping destroys the service, whose teardown clears the flags and broadcasts
                // finished, which the receiver handles if the screen is resumed.
                stopService(new Intent(this, AudioPlayService.class));

                try {

                    ((ImageView) findViewById(R.id.player_play)).setImageDrawable(getResources().getDrawable(R.drawable.player_play));

                    if (downloading != null) {
                        downloading.dismiss();
                    }

                } catch (Exception e) {
                }

                break;

            case R.id.player_forward:
                startNextAudio();
                break;
        }
    }

    /**
     * Adds a medium-rectangle ad view to the placeforads container only when the ads preference is
     * on; a failed load hides the container.
     */
    private void loadAds() {

        if (FileUtils.getBooleanPref(this, "ads", true)) {

            try {

                final RelativeLayout layout = (RelativeLayout) findViewById(R.id.placeforads);
                adView = new AdView(this);
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {

                        try {
                            layout.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                    }
                });

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_BOTTOM);

                layout.addView(adView, params);

                adView.loadAd(FileUtils.buildAdRequest());

            } catch (Exception e) {
            }
        }
    }

    /**
     * Steps audioFileLocation back by one in the saved list and asks the service to replace the
     * track. Stepping before the first entry throws on get(-1), and the catch wraps to the last
     * entry; a path not found in the list leaves the location unchanged, so the same track
     * restarts.
     */
    private void startPreviousAudio() {

        try {

            if (audioFiles == null) {
                audioFiles = FileUtils.getStringList(this, "audio_list");
            }

            for (int i = 0; i < audioFiles.size(); i++) {

                try {

                    if (audioFiles.get(i).contentEquals(AudioPlayService.audioFileLocation)) {
                        AudioPlayService.audioFileLocation = audioFiles.get(i - 1);
                        break;
                    }

                } catch (Exception e) {

                    // wrap around to the last audio
                    if (audioFiles.size() > 0) {
                        AudioPlayService.audioFileLocation = audioFiles.get(audioFiles.size() - 1);
                    }

                    break;
                }
            }

            // A running service replaces its player because of new_start; a stopped one ignores
            // the flag and builds a fresh player.
            Intent mIntent = new Intent(this, AudioPlayService.class);
            mIntent.putExtra("extras", "extras");
            mIntent.putExtra("new_start", true);
            startService(mIntent);

            titleText.setText(new File(AudioPlayService.audioFileLocation).getName());

        } catch (Exception e) {
        }
    }

    /**
     * Forward counterpart of startPreviousAudio: stepping past the last entry throws on get(size)
     * and the catch restarts at index 0. For a list [a, b, c] with c playing, the next track is a.
     */
    private void startNextAudio() {

        try {

            if (audioFiles == null) {
                audioFiles = FileUtils.getStringList(this, "audio_list");
            }

            for (int i = 0; i < audioFiles.size(); i++) {

                try {

                    if (audioFiles.get(i).contentEquals(AudioPlayService.audioFileLocation)) {
                        AudioPlayService.audioFileLocation = audioFiles.get(i + 1);
                        break;
                    }

                } catch (Exception e) {

                    // load first audio
                    if (audioFiles.size() > 0) {
                        AudioPlayService.audioFileLocation = audioFiles.get(0);
                    }

                    break;
                }
            }

            // Unlike the previous button, this stops a running service first; the start below then
            // creates it again with the new location.
            if (AppGlobals.playerStarted) {
                stopService(new Intent(this, AudioPlayService.class));
            }

            Intent mIntent = new Intent(this, AudioPlayService.class);
            mIntent.putExtra("extras", "extras");
            mIntent.putExtra("new_start", true);
            startService(mIntent);

            titleText.setText(new File(AudioPlayService.audioFileLocation).getName());

        } catch (Exception e) {
        }
    }

    /**
     * View click handler with the same rule as onBackPressed; when nothing plays it also runs a
     * custom exit transition.
     */
    public void goBack(View v) {

        if (AppGlobals.playerStarted) {
            moveTaskToBack(true);
        } else {
            finish();
            overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
        }
    }

    @Override
    public void onBackPressed() {

        // While playback is marked started, the task moves to the background instead of finishing,
        // so this screen is kept.
        if (AppGlobals.playerStarted) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        try {

            if (adView != null) {
                adView.resume();
            }

        } catch (Exception e) {
        }

        try {

            // The receiver lives only from onResume to onPause, so broadcasts sent while the
            // screen is hidden are missed and the views catch up on the next tick.
            IntentFilter mIntentFilter = new IntentFilter("valvorio.PLAYER");

            mPlayerReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    try {

                        // Views are looked up on the first broadcast rather than in onCreate, and
                        // the seek bar listener is attached at the same time.
                        if (currentTime == null) {
                            currentTime = (TextView) findViewById(R.id.current_time);
                        }

                        if (duration == null) {
                            duration = (TextView) findViewById(R.id.duration);
                        }

                        if (sb == null) {

                            sb = (SeekBar) findViewById(R.id.audio_status);
                            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                @Override
                                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar arg0) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar arg0) {

                                    try {

                                        // Seeks are only sent while the service is marked started,
                                        // since its seek branch uses the existing player.
                                        if (AppGlobals.playerStarted) {

                                            Intent mIntent = new Intent(AudioPlayerActivity.this, AudioPlayService.class);
                                            mIntent.putExtra("seek", true);
                                            // The bar counts 100 ms steps, so dividing by 10 gives
                                            // whole seconds for the service: progress 1234 sends
                                            // 123, a seek to 123000 ms.
                                            mIntent.putExtra("seek_value", arg0.getProgress() / 10);
                                            startService(mIntent);
                                        }

                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }

                        if (intent.getBooleanExtra("just_started", false)) {
                            ((ImageView) findViewById(R.id.player_play)).setImageDrawable(getResources().getDrawable(R.drawable.player_pause));
                        }

                        if (intent.getStringExtra("currentTime") != null) {
                            currentTime.setText(intent.getStringExtra("currentTime"));
                        }

                        sb.setProgress(intent.getIntExtra("cPosition", 0));

                        if (intent.getBooleanExtra("setAudioDuration", false)) {

                            if (intent.getStringExtra("audioDuration") != null) {
                                duration.setText(intent.getStringExtra("audioDuration"));
                            }

                            // The max uses the same 100 ms units as cPosition, so the thumb
                            // position matches the played fraction.
                            sb.setMax(intent.getIntExtra("cDuration", 0));
                        }

                        // finished comes from the service teardown and resets the screen to a
                        // stopped state.
                        if (intent.getBooleanExtra("finished", false)) {

                            sb.setProgress(0);
                            currentTime.setText("00:00");
                            duration.setText("00:00");
                            ((ImageView) findViewById(R.id.player_play)).setImageDrawable(getResources().getDrawable(R.drawable.player_play));
                        }

                    } catch (Exception e) {
                    }
                }
            };

            registerReceiver(mPlayerReceiver, mIntentFilter);

        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {

        try {

            if (adView != null) {
                adView.pause();
            }

        } catch (Exception e) {
            // do nothing
        }

        super.onPause();

        try {

            // Paired with the registration in onResume; the catch also absorbs the exception
            // thrown if the receiver was never registered.
            unregisterReceiver(mPlayerReceiver);

            if (downloading != null) {
                downloading.dismiss();
            }

            if (uploading != null) {
                uploading.dismiss();
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        activityIsActive = true;

        // Activity start and stop are reported to analytics only while the analytics preference is
        // on.
        if (FileUtils.getBooleanPref(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        activityIsActive = false;

        if (FileUtils.getBooleanPref(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    @Override
    public void onDestroy() {

        try {

            if (adView != null) {
                adView.destroy();
            }

        } catch (Exception e) {
        }

        super.onDestroy();
    }
}
