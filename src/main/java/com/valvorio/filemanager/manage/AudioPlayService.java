/*
 * Plays one audio file in a foreground service and reports progress to the player screen by
 * broadcast. Callers set the static audioFileLocation and then start the service; extras in the
 * start intent choose between building a player, replacing the track, toggling pause or seeking.
 * Preparation is asynchronous, and onPrepared starts playback and a Handler loop that broadcasts
 * the position every 100 ms. Play state is shared with the activity through AppGlobals flags, and
 * stopMyService, reached on completion, errors and destroy, tears the player down and broadcasts
 * that playback finished.
 */
package com.valvorio.filemanager.manage;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.R;

import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class AudioPlayService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Serves both as the loop period in milliseconds and as the unit for broadcast positions:
     * positions go out divided by 100, so the activity's seek bar counts tenths of a second.
     */
    private static final int FREQ = 100;
    private static final int FREQ_DURATION = 100;

    public static String audioFileLocation;
    /** The track the player was last built for. */
    static String playingFile;

    private MediaPlayer mMediaPlayer;

    /**
     * Instance flag meaning a MediaPlayer has been built in this service; it decides whether a
     * start command creates a player or acts on the existing one.
     */
    private boolean isPlaying;
    /**
     * Set by onError; the next loop tick then stops the service.
     */
    private boolean unsupportedConfig;

    private NotificationManager m_notificationMgr;
    private PendingIntent pi;
    private String message;
    private String title;
    private Notification note;
    private int mAudioDuration;

    private Handler myHandler = new Handler();
    long timeInMillies = 0L;
    long timeSwap = 0L;
    long finalTime = 0L;

    /**
     * Each run sends an update and reposts itself, so the loop keeps going until removeCallbacks
     * is called. If the update throws, for example once the player field is null, the repost is
     * never reached and the service is stopped instead.
     */
    private Runnable updateTimerMethod = new Runnable() {

        @Override
        public void run() {

            try {

                update(false);
                myHandler.postDelayed(this, FREQ);

                if (unsupportedConfig) {
                    stopSelf();
                }

            } catch (Exception e) {

                stopMyService();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        m_notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            // Any start that is not a seek marks the player as active through
            // AppGlobals.playerStarted. The activity reads that flag to tell whether playback is
            // running.
            if ((intent != null) && (intent.getExtras() != null) && !intent.getExtras().getBoolean("seek", false)) {

                if (audioFileLocation == null) {
                    audioFileLocation = "";
                }

                AppGlobals.playerStarted = true;
            }

            // A null intent, as when the system recreates this sticky service, or one without
            // extras, changes nothing.
            if ((intent != null) && (intent.getExtras() != null)) {

                if (intent.getExtras().getBoolean("seek", false)) {

                    // seek_value is in whole seconds and is scaled by FREQ * 10 = 1000 to
                    // milliseconds: a value of 123 seeks to 123000 ms.
                    int newPosition = intent.getExtras().getInt("seek_value", 0) * FREQ * 10;

                    // With rewind_forward the value is an offset added to the current position
                    // rather than an absolute position.
                    if (intent.getExtras().getBoolean("rewind_forward", false)) {

                        newPosition = mMediaPlayer.getCurrentPosition() + (intent.getExtras().getInt("seek_value", 0) * FREQ * 10);
                    }

                    mMediaPlayer.seekTo(newPosition);
                    // An immediate update moves the activity's seek bar without waiting for the
                    // next tick.
                    update(false);

                } else {

                    if (!isPlaying) {

                        isPlaying = true;
                        AppGlobals.trackLoaded = true;
                        AppGlobals.playerPaused = false;

                        mMediaPlayer = new MediaPlayer();
                        try {
                            mMediaPlayer.setDataSource(audioFileLocation);
                        } catch (Exception e) {
                            stopMyService();
                            return START_STICKY;
                        }
                        playingFile = audioFileLocation;
                        mMediaPlayer.setOnPreparedListener(this);
                        mMediaPlayer.setOnErrorListener(this);
                        mMediaPlayer.setOnCompletionListener(this);
                        mMediaPlayer.setOnSeekCompleteListener(this);
                        mMediaPlayer.setOnVideoSizeChangedListener(this);
                        mMediaPlayer.setOnInfoListener(this);
                        mMediaPlayer.setOnBufferingUpdateListener(this);
                        // prepareAsync returns at once; playback and the loop begin in onPrepared.
                        mMediaPlayer.prepareAsync();

                        startMyService();

                    } else {

                        // For an already playing service, AppGlobals.trackLoaded and
                        // playerPaused act as play and pause state flags. playerPaused true
                        // means paused.
                        if (intent.getExtras().getBoolean("new_start", false)) {

                            newStart();

                            AppGlobals.trackLoaded = true;
                            AppGlobals.playerPaused = false;

                        } else if (AppGlobals.trackLoaded) {

                            if (AppGlobals.playerPaused) {

                                // Resuming must restart the position loop that the pause branch
                                // removed.
                                mMediaPlayer.start();
                                myHandler.postDelayed(updateTimerMethod, FREQ);

                                AppGlobals.playerPaused = false;

                            } else {

                                mMediaPlayer.pause();
                                myHandler.removeCallbacks(updateTimerMethod);

                                AppGlobals.playerPaused = true;
                            }

                        } else {

                            // A player exists but no track is marked loaded, so the track is
                            // rebuilt from audioFileLocation.
                            newStart();
                        }
                    }
                }
            }

        } catch (Exception e) {
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return START_STICKY;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {

        stopMyService();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Resetting returns the player to its idle state; returning true marks the error handled,
        // so MediaPlayer does not go on to call onCompletion.
        mp.reset();

        unsupportedConfig = true;

        myHandler.removeCallbacks(updateTimerMethod);
        // Restarting the loop makes sure a tick runs, which sees unsupportedConfig and stops the
        // service.
        myHandler.postDelayed(updateTimerMethod, FREQ);

        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {

        // Clears any loop left from an earlier track so only one runs.
        myHandler.removeCallbacks(updateTimerMethod);

        mAudioDuration = mediaplayer.getDuration();

        mediaplayer.start();

        // The first update also carries the duration, so the activity can size its seek bar, and
        // just_started, so it shows the pause icon for this track however it was started.
        update(true);

        myHandler.postDelayed(updateTimerMethod, FREQ);
    }

    @Override
    public void onSeekComplete(MediaPlayer arg0) {
        // do nothing
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // do nothing
    }

    @Override
    public void onDestroy() {

        // The flags are cleared before teardown so the activity sees playback as stopped.
        AppGlobals.playerStarted = false;
        AppGlobals.trackLoaded = false;

        stopMyService();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Puts the service in the foreground with a notification that reopens AudioPlayerActivity,
     * then broadcasts just_started so the activity shows the pause icon even before preparation
     * ends.
     */
    private void startMyService() {

        title = getString(R.string.app_name);
        message = getString(R.string.playing);

        Intent notificationIntent = new Intent(this, AudioPlayerActivity.class);

        note = new Notification();
        note.tickerText = title;
        note.icon = R.drawable.ic_launcher;

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        pi = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // dismiss the note when it is clicked
        note.flags |= Notification.FLAG_AUTO_CANCEL;

        // Notification.Builder exists only from API level 11, so older devices get
        // setLatestEventInfo through reflection; a failure there leaves the notification without
        // its text.
        if (Build.VERSION.SDK_INT < 11) {

            try {

                Method deprecatedMethod = note.getClass().getMethod("setLatestEventInfo", new Class[]{Context.class, CharSequence.class, CharSequence.class, PendingIntent.class});
                deprecatedMethod.invoke(note, this, title, message, pi);

            } catch (Exception e) {
            }

        } else {

            Notification.Builder builder = new Notification.Builder(this);

            builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(message).setContentIntent(pi);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            note = builder.getNotification();
        }

        // The id is fixed, so each call replaces the same notification.
        startForeground(12546, note);

        Intent i = new Intent("valvorio.PLAYER");
        i.putExtra("just_started", true);
        i.setPackage("com.valvorio.filemanager");
        sendBroadcast(i);
    }

    /**
     * Teardown shared by completion, errors, destroy and failed builds. Only when a player exists
     * does it release it, leave the foreground, stop the service and broadcast finished, so a
     * second call just removes the loop.
     */
    private void stopMyService() {

        timeSwap = 0;

        try {

            myHandler.removeCallbacks(updateTimerMethod);

            if (mMediaPlayer != null) {

                try {
                    // stop() throws when the player was never prepared; catching it here lets
                    // release still run.
                    mMediaPlayer.stop();
                } catch (IllegalStateException e) {
                }
                mMediaPlayer.release();
                mMediaPlayer = null;

                isPlaying = false;

                stopForeground(true);
                stopSelf();

                Intent i = new Intent("valvorio.PLAYER");
                i.putExtra("finished", true);
                i.setPackage("com.valvorio.filemanager");
                sendBroadcast(i);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Broadcasts the position as text and in 100 ms units; with setDuration it also sends the
     * total length in both forms for the labels and the seek bar maximum. A 185000 ms track gives
     * audioDuration "03:05" and cDuration 1850.
     */
    private void update(boolean setDuration) {

        Intent i = new Intent("valvorio.PLAYER");
        i.putExtra("currentTime", formatTime(mMediaPlayer.getCurrentPosition() / 1000));

        if (setDuration) {
            i.putExtra("just_started", true);
            i.putExtra("setAudioDuration", true);
            i.putExtra("audioDuration", formatTime(mAudioDuration / 1000));
            i.putExtra("cDuration", mAudioDuration / FREQ);
        }

        i.putExtra("cPosition", mMediaPlayer.getCurrentPosition() / FREQ);

        i.setPackage("com.valvorio.filemanager");

        sendBroadcast(i);
    }

    /**
     * Replaces the current player with a new one for audioFileLocation, attaching the same
     * listeners. A null location, or any exception, including one from stopping or releasing the
     * old player, ends in stopMyService.
     */
    private void newStart() {

        try {

            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;

            mMediaPlayer = new MediaPlayer();

            if (audioFileLocation != null) {

                mMediaPlayer.setDataSource(audioFileLocation);
                playingFile = audioFileLocation;
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnSeekCompleteListener(this);
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                mMediaPlayer.setOnInfoListener(this);
                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.prepareAsync();

                AppGlobals.trackLoaded = true;

            } else {

                stopMyService();
            }

        } catch (Exception e) {

            stopMyService();
        }
    }

    /**
     * Turns whole seconds into mm:ss, or hh:mm:ss once there is at least an hour: 125 gives
     * "02:05" and 3725 gives "01:02:05".
     */
    private String formatTime(int seconds) {

        String timeString = "";

        int hours = seconds / 60 / 60;
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;

        timeString += String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

        if (hours > 0) {

            timeString = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        }

        return timeString;
    }
}
