/*
 * Robolectric tests of PlayerService through its local binder. bindService gives ShadowMediaPlayer
 * media info for the stream, binds, registers a Recorder as both state and player listener, and
 * sets the source, so each test starts stopped with no events. The tests then drive play and
 * pause, audio focus changes, the noisy-audio broadcast and the session callback, and check the
 * ordered events, wake lock, notification buttons, equalizer levels, stream title and event-bridge
 * broadcasts. Preparation and posted callbacks only run when the main looper is idled, so most
 * steps are followed by idle.
 */
package com.synonex.audio_stream_player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import bridge.PlayerEventBridge;
import player.PlayerController;
import player.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Registered with ShadowMediaPlayer in bindService, so preparing this URL succeeds.
     */
    private static final String STREAM = "https://radio.example/live.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> serviceController;
    private PlayerService service;
    /** What the service reports to a state listener and a player listener, in order. */
    private final List<String> events = new ArrayList<>();

    /**
     * onError records the service state at that moment, which shows whether STOPPED was already
     * reported before the error.
     */
    private final class Recorder implements PlayerController.Listener, PlayerService.PlayerListener {
        @Override public void onPlaybackStateChanged(PlayerState state) { events.add(state.name()); }
        @Override public void onError(Error error) { events.add(error.getMessage() + " in " + service.getState()); }
        @Override public void onMetadata(String source, String metadata) { events.add(source + " " + metadata); }
        @Override public void onPause() { events.add("pause"); }
        @Override public void onPlay() { events.add("play"); }
        @Override public void onSkipToPrevious() { events.add("previous"); }
        @Override public void onSkipToNext() { events.add("next"); }
        @Override public void onStop() { events.add("stop"); }
    }

    @Before
    public void bindService() {
        // MediaInfo takes a duration of 600000 ms and a preparation delay of 200 ms, so one idle
        // of a second completes prepareAsync.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600_000, 200));
        serviceController = Robolectric.buildService(PlayerService.class).create();
        // The local binder hands back the service instance itself, so tests call it directly.
        service = ((PlayerService.LocalBinder) serviceController.get().onBind(new Intent())).getService();
        Recorder recorder = new Recorder();
        service.addStateListener(recorder);
        service.addPlayerListener(recorder);
        // The controller starts STOPPED, so setting the source reports nothing and events stay
        // empty.
        service.setSource(STREAM);
    }

    /** The stream's title is read on a thread of its own: let it end before the next test. */
    @After
    public void awaitMetadataThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joining by thread name waits for every title read still running.
            if (thread.getName().equals("PlayerController metadata")) thread.join();
        }
    }

    private static void idle() {
        // One second of looper time covers the 200 ms preparation and the callbacks it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<String> notificationActions() {
        // The service posts its notification under id 404; the button titles show which buttons
        // are present.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(404);
        return Arrays.stream(notification.actions).map(action -> action.title.toString()).collect(Collectors.toList());
    }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        // The listener passed with the last focus request; focusChange calls it directly, as the
        // system would.
        return shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
    }

    private void focusChange(int focus) {
        focusListener().onAudioFocusChange(focus);
        idle();
    }

    @Test
    public void playThenPause() {
        service.play();
        idle();

        // Exactly two events: preparation went through LOADING to PLAYING.
        assertEquals(List.of("LOADING", "PLAYING"), events);
        assertTrue(service.isPrepared());
        assertTrue(shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest() != null);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is held while playing and released by pause.
        assertTrue(wakeLock.isHeld());
        // With previous and next off, the only button is Pause while playing and Play after
        // pausing.
        assertEquals(List.of("Pause"), notificationActions());

        service.pause();
        idle();

        assertEquals(PlayerState.PAUSED, service.getState());
        assertFalse(wakeLock.isHeld());
        assertEquals(List.of("Play"), notificationActions());
    }

    @Test
    public void pauseWhileLoadingKeepsTheStreamFromStarting() {
        service.play();
        // Pausing before idle means the prepared callback finds PAUSED and does not start, so
        // PLAYING never appears even though the player is prepared.
        service.pause();
        idle();

        assertEquals(List.of("LOADING", "PAUSED"), events);
        assertTrue(service.isPrepared());
    }

    @Test
    public void deniedFocusIsRequestedAgainOnTheNextPlay() {
        ShadowAudioManager audioManager = shadowOf(app.getSystemService(AudioManager.class));
        // The first play gets a failed focus response; the second, granted, must make a new
        // request and reach PLAYING.
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        service.play();
        ShadowAudioManager.AudioFocusRequest denied = audioManager.getLastAudioFocusRequest();

        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        service.play();
        idle();

        assertNotSame(denied, audioManager.getLastAudioFocusRequest());
        assertEquals(PlayerState.PLAYING, service.getState());
    }

    @Test
    public void transientFocusLossPausesAndGainResumesUnlessTheUserPaused() {
        service.play();
        idle();

        // A transient loss pauses and a gain resumes; after the user has paused, a gain leaves the
        // player paused.
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlayerState.PAUSED, service.getState());
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlayerState.PLAYING, service.getState());

        service.pause();
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlayerState.PAUSED, service.getState());
    }

    @Test
    public void duckingLowersTheVolumeUntilGainAndLossStopsTheService() {
        service.setVolume(0.8f);
        service.play();
        idle();

        // Ducking lowers the volume from 0.8 to exactly 0.2 while playback continues, and a gain
        // restores 0.8.
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, service.getVolume(), 0f);
        assertEquals(PlayerState.PLAYING, service.getState());
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.8f, service.getVolume(), 0f);

        // A permanent loss pauses and the service stops itself.
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlayerState.PAUSED, service.getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unpluggedHeadphonesPause() {
        service.play();
        idle();

        // Unplugging headphones is signalled by this system broadcast, which must reach the
        // service and pause it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();

        assertEquals(PlayerState.PAUSED, service.getState());
    }

    @Test
    public void transportCommandsGoToPlayerListenersAndStopStopsTheService() {
        // Reads the private session callback by field name, so transport commands can be called
        // without media button intents.
        MediaSessionCompat.Callback callback = ReflectionHelpers.getField(service, "mediaSessionCallback");

        callback.onPlay();
        callback.onPause();
        callback.onSkipToNext();
        callback.onSkipToPrevious();
        // Only onStop stops the service; the four commands before it leave it running.
        assertFalse(shadowOf(service).isStoppedBySelf());
        callback.onStop();

        assertEquals(List.of("play", "pause", "next", "previous", "stop"), events);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void previousAndNextButtonsFollowTheirSettings() {
        service.play();
        idle();

        // Each setter updates the notification at once, with no idle in between; buttons keep the
        // order previous, play or pause, next.
        service.setShowPrevious(true);
        assertEquals(List.of("Previous", "Pause"), notificationActions());
        service.setShowNext(true);
        assertEquals(List.of("Previous", "Pause", "Next"), notificationActions());
        service.setShowPrevious(false);
        assertEquals(List.of("Pause", "Next"), notificationActions());
    }

    @Test
    public void playerErrorReachesOnErrorStopped() {
        String broken = "https://radio.example/broken.mp3";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600_000, 200);
        // An error with what 1 and extra -1004 is raised 100 ms into playback, after the 200 ms
        // preparation.
        info.scheduleErrorAtOffset(100, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
        service.setSource(broken);

        service.play();
        idle();

        // PLAYING precedes the error, and "in STOPPED" shows STOPPED was reported before onError.
        assertEquals(List.of("LOADING", "PLAYING", "STOPPED", "MediaPlayer error what=1 extra=-1004 in STOPPED"), events);
    }

    @Test
    public void equalizerBandsAreSetInMillibels() {
        // Six values on the five bands of Robolectric's equalizer: the sixth is ignored, and dB
        // becomes millibels, so 3.0 gives 300 and -2.5 gives -250.
        service.setEqualizerBands(new ArrayList<>(List.of(3.0, -2.5, 0.0, 1.0, 12.0, 5.0)));

        // Reads the controller's private equalizer, which the service gives no getter for.
        Equalizer equalizer = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "controller"), "equalizer");
        assertTrue(equalizer.getEnabled());
        assertEquals(5, equalizer.getNumberOfBands());
        assertEquals(List.of(300, -250, 0, 100, 1200), List.of((int) equalizer.getBandLevel((short) 0),
                (int) equalizer.getBandLevel((short) 1), (int) equalizer.getBandLevel((short) 2),
                (int) equalizer.getBandLevel((short) 3), (int) equalizer.getBandLevel((short) 4)));
    }

    @Test
    public void streamTitleReachesOnMetadata() throws InterruptedException {
        // Tells the shadow retriever what title to return for STREAM.
        ShadowMediaMetadataRetriever.addMetadata(STREAM, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Show");

        service.play();
        // The first idle prepares the player and starts the title thread, the join lets the thread
        // finish, and the second idle runs the title update it posted.
        idle();
        awaitMetadataThreads();
        idle();

        assertTrue(events.contains(STREAM + " Morning Show"));
        assertEquals("Morning Show", service.getInfo().get("metadata"));
    }

    @Test
    public void bridgeBroadcastsStateChangesToTheApp() {
        service.play();
        idle();

        // Only the bridge's state broadcasts; other events and other broadcasts are filtered out.
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> PlayerEventBridge.ACTION.equals(intent.getAction())
                        && "state".equals(intent.getStringExtra("event")))
                .collect(Collectors.toList());
        assertEquals(List.of("LOADING", "PLAYING"),
                sent.stream().map(intent -> intent.getStringExtra("state")).collect(Collectors.toList()));
        // The broadcast is limited to the app's own package.
        assertEquals(app.getPackageName(), sent.get(0).getPackage());
    }

    @Test
    public void taskRemovedThenDestroyedDoesNotCrash() {
        service.play();
        idle();

        // After the task is removed, play and pause must still run without failing, and destroy
        // must leave no running service.
        service.onTaskRemoved(new Intent());
        service.play();
        service.pause();
        serviceController.destroy();

        assertFalse(PlayerService.isServiceRunning());
    }
}
