/*
 * Drives AudioPlayerActivity, opened by clicking a track in the music list, and checks the title,
 * time, duration, seek bar and play icon after each button. Robolectric only records the services
 * the player starts and stops, so run() hands those intents to one AudioPlayService controller and
 * then advances the main looper clock by the given time. Each track is a 100-byte file registered
 * with ShadowMediaPlayer for a length in seconds. tearDown destroys the service after every test,
 * and also when the player stops it.
 */
package com.valvorio.filemanager.manage;

import static com.valvorio.filemanager.Screens.click;
import static com.valvorio.filemanager.Screens.next;
import static com.valvorio.filemanager.Screens.text;
import static com.valvorio.filemanager.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.MainActivity;
import com.valvorio.filemanager.R;
import com.valvorio.filemanager.managefiles.MusicListDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** The audio player's jobs, on tracks opened from the music list; AudioPlayService runs where the player starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * The one running service: null until the first start intent arrives, and null again after a
     * stop or tearDown.
     */
    private ServiceController<AudioPlayService> service;

    /** A made audio file that the media player takes as lasting the seconds. */
    private static void track(String path, int seconds) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // The bytes only make the file exist for the list; ShadowMediaPlayer takes the length from
        // the registered info, so 3 seconds gives 3000 ms, shown as 00:03.
        Files.write(file.toPath(), new byte[100]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    /** Does what the system does with the services the player stopped and started, then lets the time pass. */
    private void run(Activity player, long millis) {
        // A recorded stop destroys the current service, so a later start builds a fresh one
        // instead of reusing it.
        if (shadowOf(player).getNextStoppedService() != null) {
            tearDown();
        }
        for (Intent start; (start = shadowOf(player).getNextStartedService()) != null; ) {
            // Only the first start creates the service; later starts, such as a second track
            // opened while one plays, go to the same instance.
            service = service != null ? service : Robolectric.buildService(AudioPlayService.class, start).create();
            service.withIntent(start).startCommand(0, 1);
        }
        // Advancing the clock lets the player's timed updates run; 0 runs only what is already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** The music screen, opened from the main screen, with the tracks listed; a click on one opens the player. */
    private static ActivityController<AudioPlayerActivity> play(int tracks, String name) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.OnClickMainIcon(main.findViewById(R.id.imageView2));
        MusicListDetailActivity music = next(main);
        AdapterView<?> list = music.findViewById(R.id.folder_file_lock_list);
        // The test waits for exactly the number of made tracks, so the click cannot miss its row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == tracks);
        // With no name, the first path of the screen's audio_list is clicked.
        click(list, name != null ? name : new File(FileUtils.getStringList(music, "audio_list").get(0)).getName());
        // setup takes the player through create, start and resume on the intent the music screen
        // started.
        return Robolectric.buildActivity(AudioPlayerActivity.class, shadowOf(music).getNextStartedActivity()).setup();
    }

    /** The title, the time and the duration the player shows. */
    private static String shown(Activity player) {
        // Reads, for example, "a.mp3 00:01 / 00:03".
        return text(player.getWindow().getDecorView(), R.id.titletext) + " " + text(player.getWindow().getDecorView(), R.id.current_time)
                + " / " + text(player.getWindow().getDecorView(), R.id.duration);
    }

    private static int icon(Activity player) {
        // Gives the resource id the play button's drawable came from: player_pause while a track
        // plays, player_play while it is paused or stopped.
        return shadowOf(((ImageView) player.findViewById(R.id.player_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playPauseSeekNextPreviousStopAndBackWhilePlaying() throws Exception {
        track("Songs/a.mp3", 3);
        track("Songs/b.mp3", 5);
        AudioPlayerActivity player = play(2, "a.mp3").get();
        run(player, 1000);
        SeekBar bar = player.findViewById(R.id.audio_status);
        // The seek bar counts tenths of a second: a 3-second track gives a max of 30, and 1 second
        // in gives 10.
        assertEquals("a.mp3 00:01 / 00:03 10/30 " + R.drawable.player_pause, shown(player) + " " + bar.getProgress() + "/" + bar.getMax() + " " + icon(player));

        player.findViewById(R.id.player_play).performClick();
        run(player, 1000);
        // While paused, the time stays at 00:01 even though a second passes.
        assertEquals("a.mp3 00:01 / 00:03 " + R.drawable.player_play, shown(player) + " " + icon(player));
        player.findViewById(R.id.player_play).performClick();
        run(player, 1000);
        assertEquals("a.mp3 00:02 / 00:03 " + R.drawable.player_pause, shown(player) + " " + icon(player));

        // Previous while paused plays the other track at once
        player.findViewById(R.id.player_play).performClick();
        player.findViewById(R.id.player_rewind).performClick();
        run(player, 1000);
        assertEquals("b.mp3 00:01 / 00:05 " + R.drawable.player_pause, shown(player) + " " + icon(player));
        bar.setProgress(30);
        // setProgress alone does not call the listener, so the release of the thumb is sent by
        // hand; 30 on b's 50-step bar seeks to 3 seconds.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        run(player, 100);
        assertEquals("b.mp3 00:03 / 00:05", shown(player));
        player.findViewById(R.id.player_forward).performClick();
        run(player, 1000);
        // b is the last of the two tracks, so forward wraps to a and plays it from the start.
        assertEquals("a.mp3 00:01 / 00:03", shown(player));

        player.onBackPressed();
        // Back leaves the screen open while a track plays, and finishes it only after stop.
        assertFalse(player.isFinishing());
        player.findViewById(R.id.player_stop).performClick();
        run(player, 0);
        // Stop resets both the time and the duration to 00:00.
        assertEquals("a.mp3 00:00 / 00:00 " + R.drawable.player_play, shown(player) + " " + icon(player));
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void aTrackOpenedWhileAnotherPlaysReplacesIt() throws Exception {
        track("Songs/a.mp3", 3);
        track("Songs/b.mp3", 5);
        // The second play builds a new main screen and player while a's service still runs, and
        // run gives b's start intent to that same service.
        run(play(2, "a.mp3").get(), 1000);
        AudioPlayerActivity player = play(2, "b.mp3").get();
        run(player, 1000);
        assertEquals("b.mp3 00:01 / 00:05 " + R.drawable.player_pause, shown(player) + " " + icon(player));
    }

    @Test
    public void turningTheDeviceWhileATrackPlaysKeepsWhatThePlayerShows() throws Exception {
        track("Songs/a.mp3", 4);
        ActivityController<AudioPlayerActivity> player = play(1, "a.mp3");
        run(player.get(), 1000);
        Configuration turned = new Configuration(player.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the change the controller may hold a new activity, so player.get() is called again
        // for every later read.
        player.configurationChange(turned);
        run(player.get(), 1000);
        SeekBar bar = player.get().findViewById(R.id.audio_status);
        // Two seconds into a 4-second track shows 00:02, and the bar's max is 40.
        assertEquals("a.mp3 00:02 / 00:04 40 " + R.drawable.player_pause, shown(player.get()) + " " + bar.getMax() + " " + icon(player.get()));
    }

    @Test
    public void previousOfTheFirstTrackIsTheLastAndNextOfTheLastIsTheFirst() throws Exception {
        track("Songs/a.mp3", 3);
        track("Songs/b.mp3", 5);
        track("Songs/c.mp3", 7);
        // With no name, the first entry of audio_list plays, so rewind must wrap to index 2 and
        // forward must wrap back to index 0.
        AudioPlayerActivity player = play(3, null).get();
        ArrayList<String> playlist = FileUtils.getStringList(player, "audio_list");
        run(player, 0);
        player.findViewById(R.id.player_rewind).performClick();
        run(player, 0);
        assertEquals(new File(playlist.get(2)).getName(), text(player.getWindow().getDecorView(), R.id.titletext));
        player.findViewById(R.id.player_forward).performClick();
        run(player, 0);
        assertEquals(new File(playlist.get(0)).getName(), text(player.getWindow().getDecorView(), R.id.titletext));
    }
}
