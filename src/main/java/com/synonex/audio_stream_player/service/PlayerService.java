/*
 * Wraps a PlayerController in an Android service that keeps a MediaSessionCompat, audio focus, a
 * partial wake lock and the playback notification in step with playback. Clients bind through
 * LocalBinder, call play, pause and the setters, and register state listeners for controller
 * events or PlayerListener for session transport commands. startPlayback starts the service
 * itself, takes focus and activates the session; stopPlayback pauses but keeps focus;
 * stopPlaybackAndService also drops focus, deactivates the session and stops the service. State
 * changes reach the notification through updatePlaybackState, and onCreate builds the session,
 * controller and wake lock used by the rest.
 */
package com.synonex.audio_stream_player.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bridge.PlayerEventBridge;

import io.flutter.embedding.android.FlutterActivity;

import notifications.NotificationHelper;

import player.PlayerController;
import player.PlayerState;

public final class PlayerService extends Service {

    private static final String TAG = PlayerService.class.getSimpleName();

    /**
     * Static, so it is shared across instances; set true near the end of onCreate, set false by
     * releaseResources, and read through isServiceRunning.
     */
    private static boolean serviceRunning = false;

    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    /**
     * One id is used for every post, so each build replaces the previous notification and
     * startForeground refers to the same one.
     */
    private final int notificationId = 404;
    /**
     * The channel is created in onCreate on O and later, and NotificationHelper builds every
     * notification on it.
     */
    private final String channelId = "radio_playback_channel";

    /**
     * Non-null while registered; created on a start or resume and set back to null on each
     * unregister path.
     */
    private BroadcastReceiver noisyReceiver;
    private MediaSessionCompat mediaSession;
    /**
     * These three are built during construction, before onCreate; the builder is reused, so each
     * setState call overwrites the state used by the previous build.
     */
    private final PlaybackStateCompat.Builder playbackStateBuilder = createPlaybackStateBuilder();
    private final MediaSessionCompat.Callback mediaSessionCallback = createMediaSessionCallback();
    private final AudioManager.OnAudioFocusChangeListener focusListener = createFocusListener();

    private PlayerController controller;
    private AudioManager audioManager;
    private boolean hasAudioFocus = false;

    /**
     * Last state passed to updatePlaybackState; notifications rebuilt by the setters and
     * onStartCommand use it, and it starts at STATE_NONE.
     */
    private int playbackState = PlaybackStateCompat.STATE_NONE;
    /**
     * -1 means no ducked volume is saved; duckVolume stores the prior level and restoreVolume puts
     * it back.
     */
    private float savedVolume = -1.0f;
    /**
     * Checked and cleared in startPlayback, where a set flag turns the start into a stop.
     */
    private boolean pendingStop;
    /**
     * Records whether playback should stay held: play clears it, while pause, noisy output and a
     * session stop set it, and a focus gain resumes only when it is false.
     */
    private boolean paused = true;

    /**
     * State listeners get controller events and player listeners get session transport commands;
     * both are plain lists notified in insertion order, so a listener added twice is called twice.
     */
    private final List<PlayerController.Listener> stateListeners = new ArrayList<>();
    private final List<PlayerListener> playerListeners = new ArrayList<>();
    private PlayerEventBridge eventBridge;

    /**
     * Passed to NotificationHelper on every build; the setters refresh the notification at once.
     */
    private boolean showPrevious = false;
    private boolean showNext = false;

    /**
     * Built only on O and later and null below, where the listener-based focus calls are used
     * instead.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * Created in onCreate; every acquire carries a ten-minute timeout, 60 × 10 × 1000 = 600000 ms,
     * so the lock lapses even without a release.
     */
    private PowerManager.WakeLock wakeLock;


    /**
     * Pauses through stopPlayback when output is about to become noisy, such as headphones being
     * unplugged, and sets paused so a later focus gain does not resume.
     */
    private BroadcastReceiver createNoisyReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    stopPlayback();
                    paused = true;
                }
            }
        };
    }

    /**
     * Play, pause and skip commands are only forwarded to PlayerListener, leaving the action to
     * the client; stop is the one command the service also acts on itself, ending playback and the
     * service.
     */
    private MediaSessionCompat.Callback createMediaSessionCallback() {
        return new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                notifyPlay();
            }

            @Override
            public void onStop() {
                notifyStop();
                stopPlaybackAndService();
                paused = true;
            }

            @Override
            public void onPause() {
                notifyPause();
            }

            @Override
            public void onSkipToNext() {
                notifySkipNext();
            }

            @Override
            public void onSkipToPrevious() {
                notifySkipPrevious();
            }
        };
    }

    private AudioManager.OnAudioFocusChangeListener createFocusListener() {
        return new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focus) {
                handleFocusChange(focus);
            }
        };
    }

    /**
     * Advertises stop, pause, play, play-pause and both skips to media controllers; the one
     * instance is shared and only its state changes per build.
     */
    private PlaybackStateCompat.Builder createPlaybackStateBuilder() {
        return new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_PAUSE);
    }

    /**
     * Relays controller events to state listeners first, then mirrors the state into the session:
     * LOADING and PLAYING map to STATE_PLAYING and every other state to STATE_PAUSED, which also
     * produces a paused notification.
     */
    private PlayerController.Listener createControllerListener() {
        return new PlayerController.Listener() {
            @Override
            public void onPlaybackStateChanged(PlayerState state) {
                Log.d(TAG, "PlayerController.onPlaybackStateChanged state:" + state);

                notifyPlaybackState(state);

                // mediaSession is null after releaseResources, so later controller callbacks reach
                // only the listeners.
                if (mediaSession != null) {
                    int stateCode = PlaybackStateCompat.STATE_PAUSED;
                    if (state == PlayerState.LOADING || state == PlayerState.PLAYING) {
                        stateCode = PlaybackStateCompat.STATE_PLAYING;
                    }
                    mediaSession.setPlaybackState(playbackStateBuilder.setState(stateCode, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
                    updatePlaybackState(stateCode);
                }
            }

            @Override
            public void onError(Error error) {
                notifyError(error);
            }

            @Override
            public void onMetadata(String source, String metadata) {
                notifyMetadata(source, metadata);
            }
        };
    }

    /**
     * AUDIOFOCUS_LOSS ends playback and the service; a duckable transient loss lowers the volume;
     * a gain restores volume and resumes only when paused is false; any other change, such as a
     * plain transient loss, pauses without touching paused, so the next gain resumes.
     */
    private void handleFocusChange(int focus) {
        switch (focus) {
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "AudioManager.OnAudioFocusChange focus:AUDIOFOCUS_LOSS");
                stopPlaybackAndService();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "AudioManager.OnAudioFocusChange focus:AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                duckVolume();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "AudioManager.OnAudioFocusChange focus:AUDIOFOCUS_GAIN");
                restoreVolume();
                if (!paused) resumePlayback();
                break;
            default:
                Log.d(TAG, "AudioManager.OnAudioFocusChange focus:" + focus);
                stopPlayback();
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind; every one hands out this same service instance.
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from O, and the focus request object is built under
            // the same version check.
            NotificationHelper.createChannel(this, channelId, "com.synonex.audio_stream_player");
            audioFocusRequest = buildAudioFocusRequest();
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaSession = new MediaSessionCompat(this, PlayerService.class.getSimpleName());

        mediaSession.setCallback(mediaSessionCallback);

        {
            // Lets the session receive media button events through MediaButtonReceiver; a
            // mutability flag must be given when targeting S or later.
            Intent notificationIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null, getApplicationContext(), MediaButtonReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            mediaSession.setMediaButtonReceiver(pendingIntent);
        }

        {
            // Tapping the session UI opens the app's launcher activity; when that class cannot be
            // resolved, no session activity is set.
            Class<? extends FlutterActivity> activity = getActivityClass();
            if (activity != null) {
                Intent notificationIntent = new Intent(getApplicationContext(), activity);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                mediaSession.setSessionActivity(pendingIntent);
            }
        }

        // The partial lock keeps the CPU running with the screen off; it is acquired only while
        // starting or resuming playback.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "audiostreamplayer:playerservice:wakelock");

        // serviceRunning turns true only after the controller exists.
        controller = new PlayerController(this, createControllerListener());
        serviceRunning = true;

        eventBridge = new PlayerEventBridge(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Q and later take an explicit media-playback foreground type; the notification
                // uses the last known playbackState, and failures such as a start refused by the
                // platform are only printed before the intent is still handled.
                startForeground(notificationId, buildNotification(playbackState), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(notificationId, buildNotification(playbackState));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        Log.d(TAG, "startForeground");

        // Dispatches a media button key event carried by the intent to the session callback; other
        // intents, including a null one, are ignored by it.
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Releases everything when the app's task is removed; the service itself is not stopped
        // here.
        releaseResources();
    }

    public boolean isPlaying() {
        return controller.isPlaying();
    }

    /**
     * Listeners stay registered until removed; neither list is cleared on release.
     */
    public void addStateListener(PlayerController.Listener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(PlayerController.Listener listener) {
        stateListeners.remove(listener);
    }

    public void addPlayerListener(PlayerListener listener) {
        playerListeners.add(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        playerListeners.remove(listener);
    }

    public boolean isPrepared() {
        return controller.isPrepared();
    }

    public Map<String, Object> getInfo() {
        return controller.getInfo();
    }

    public PlayerState getState() {
        return controller.getState();
    }

    public void setEqualizerBands(ArrayList<Double> equalizerBands) {
        controller.setEqualizerBands(equalizerBands);
    }

    public float getVolume() {
        return controller.getVolume();
    }

    public void setLooping(boolean isLooping) {
        controller.setLooping(isLooping);
    }

    /**
     * Refreshes with the current playbackState, bypassing the change check in updatePlaybackState;
     * while paused this calls stopForeground(false) again, and while stopped or never started it
     * removes the notification.
     */
    public void setShowPrevious(boolean showPrevious) {
        this.showPrevious = showPrevious;
        updateNotification(playbackState);
    }

    public void setShowNext(boolean showNext) {
        this.showNext = showNext;
        updateNotification(playbackState);
    }

    public void setSource(String source) {
        controller.setSource(source);
    }

    public void setVolume(float volume) {
        controller.setVolume(volume);
    }

    /**
     * Only non-null values are stored; title also fills the display title and artist the display
     * subtitle. Each call replaces the whole session metadata, so a field passed as null clears an
     * earlier value.
     */
    public void updateMetadata( String album,
                                String artist,
                                String title,
                                Bitmap artBitmap) {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        if (title != null) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
        }
        if (artist != null) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist);
        }
        if (album != null) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
        }
        if (artBitmap != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artBitmap);
        }

        mediaSession.setMetadata(metadataBuilder.build());

        updateNotification(playbackState);
    }

    /**
     * Ducks to a fixed 0.2 only when louder: at 0.8 it saves 0.8 and sets 0.2; at 0.1 nothing
     * changes and savedVolume stays -1, so the later gain restores nothing.
     */
    private void duckVolume() {
        if (controller.getVolume() > 0.2f) {
            savedVolume = controller.getVolume();
            controller.setVolume(0.2f);
        }
    }

    /**
     * Does nothing once releaseResources has nulled the controller; otherwise pauses while keeping
     * audio focus and leaving the notification in place.
     */
    public void pause() {
        if (controller == null) return;
        stopPlayback();
        paused = true;
    }

    /**
     * paused is cleared after startPlayback returns whether or not focus was granted, so a later
     * focus gain may resume playback.
     */
    public void play() {
        if (controller == null) return;
        startPlayback();
        paused = false;
    }

    /**
     * The notify helpers iterate the live lists, so a callback that adds or removes a listener
     * makes the for-each loop throw ConcurrentModificationException.
     */
    private void notifyPause() {
        for (PlayerListener listener : playerListeners) {
            listener.onPause();
        }
    }

    private void notifySkipNext() {
        for (PlayerListener listener : playerListeners) {
            listener.onSkipToNext();
        }
    }

    private void notifySkipPrevious() {
        for (PlayerListener listener : playerListeners) {
            listener.onSkipToPrevious();
        }
    }

    private void notifyStop() {
        for (PlayerListener listener : playerListeners) {
            listener.onStop();
        }
    }

    private void notifyError(Error error) {
        for (PlayerController.Listener listener : stateListeners) {
            listener.onError(error);
        }
    }

    private void notifyMetadata(String source, String metadata) {
        for (PlayerController.Listener listener : stateListeners) {
            listener.onMetadata(source, metadata);
        }
    }

    private void notifyPlaybackState(PlayerState state) {
        for (PlayerController.Listener listener : stateListeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    private void notifyPlay() {
        for (PlayerListener listener : playerListeners) {
            listener.onPlay();
        }
    }

    /**
     * Unlike startPlayback it neither requests focus nor activates the session, and it does
     * nothing while the controller already plays.
     */
    private void resumePlayback() {
        if (!controller.isPlaying()) {
            wakeLock.acquire(60L * 10L * 1000L);

            controller.play();
            if (noisyReceiver == null) {
                noisyReceiver = createNoisyReceiver();
                registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            }

            // The session reports PLAYING while the notification path gets BUFFERING; the later
            // STATE_PLAYING from the controller listener differs from BUFFERING and so refreshes
            // the notification again.
            mediaSession.setPlaybackState(playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
            updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING);
        }
    }

    /**
     * Cleanup runs only while the controller plays, but the session and notification are always
     * set to PAUSED at speed 0; audio focus and session activity are kept.
     */
    private void stopPlayback() {
        if (controller.isPlaying()) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            controller.pause();
            if (noisyReceiver != null) {
                try {
                    // Any exception from unregistering is swallowed and the field nulled
                    // regardless, so the next start registers a fresh receiver.
                    unregisterReceiver(noisyReceiver);
                } catch (Exception ignored) {
                } finally {
                    noisyReceiver = null;
                }
            }
        }

        mediaSession.setPlaybackState(playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f).build());
        // PAUSED reaches updateNotification, which reposts the notification and calls
        // stopForeground(false), leaving it visible but no longer foreground.
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
    }

    private void startPlayback() {
        if (!controller.isPlaying()) {
            wakeLock.acquire(60*10*1000L /*10 minutes*/);

            try {
                // Starting the service explicitly keeps it running after clients unbind and runs
                // onStartCommand, which moves it to the foreground.
                Intent service = new Intent(getApplicationContext(), PlayerService.class);
                startService(service);
            } catch ( Exception e ) {
                e.printStackTrace();
            }

            // The flag is set before the request result is known and cleared again on denial, so
            // the next start asks once more.
            if (!hasAudioFocus) {
                hasAudioFocus = true;
                int result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        audioManager.requestAudioFocus(audioFocusRequest) : audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                // On denial the method returns early: the wake lock is released and the session
                // is left inactive.
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    hasAudioFocus = false;
                    wakeLock.release();
                    return;
                }
            }

            mediaSession.setActive(true);
            if (noisyReceiver == null) {
                noisyReceiver = createNoisyReceiver();
                registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            }
        }

        // Runs even when the controller was already playing, so a repeated play re-sends the
        // session state and calls controller.play again.
        mediaSession.setPlaybackState(playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
        updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING);

        if (pendingStop) {
            pendingStop = false;
            stopPlayback();
        } else {
            controller.play();
            paused = false;
        }
    }

    /**
     * Restores only a saved level that differs from the current one: saved 0.8 with current 0.2
     * sets 0.8 and resets the sentinel; when they already match, savedVolume is left as is.
     */
    private void restoreVolume() {
        if (savedVolume != -1 && savedVolume != controller.getVolume()) {
            controller.setVolume(savedVolume);
            savedVolume = -1;
        }
    }

    /**
     * Does the same playing-only cleanup as stopPlayback, then abandons focus, deactivates the
     * session, sends STOPPED so updateNotification removes the notification, and calls stopSelf; a
     * bound client still keeps the service alive until it unbinds.
     */
    private void stopPlaybackAndService() {
        if (controller.isPlaying()) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            controller.pause();
            if (noisyReceiver != null) {
                try {
                    unregisterReceiver(noisyReceiver);
                } catch (Exception ignored) {
                } finally {
                    noisyReceiver = null;
                }
            }
        }

        // Clearing the flag here means releaseResources will not abandon focus a second time.
        if (hasAudioFocus) {
            hasAudioFocus = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        }

        mediaSession.setActive(false);
        mediaSession.setPlaybackState(playbackStateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f).build());
        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
        stopSelf();
    }

    /**
     * Runs from onDestroy and onTaskRemoved; a second call finds controller already released and
     * nulled, and skips it. Later play and pause calls are ignored.
     */
    private void releaseResources() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        if (noisyReceiver != null) {
            try {
                unregisterReceiver(noisyReceiver);
            } catch (Exception ignored) {}
            noisyReceiver = null;
        }

        if (hasAudioFocus) {
            hasAudioFocus = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        }

        if (controller != null) controller.release();
        controller = null;
        // wakeLock is never nulled, so this check holds on every call.
        if (wakeLock.isHeld()) wakeLock.release();
        // Reset even from onTaskRemoved, where the service has not yet been destroyed.
        serviceRunning = false;
    }

    /**
     * Loads the launcher activity class by name through reflection; the cast is unchecked, and
     * only a missing class is caught, giving null.
     */
    private Class<? extends FlutterActivity> getActivityClass()  {
        try {
            String packageName = this.getPackageName();

            PackageManager pm = getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

            return (Class<? extends FlutterActivity>) Class.forName(launchIntent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replays source and metadata, then the state, to every registered state listener, so each
     * one, including one just added, sees the current player.
     */
    public void sendCurrentState() {
        notifyMetadata(controller.getSource(), controller.getMetadata());
        notifyPlaybackState(controller.getState());
    }

    /**
     * Skips repeats: BUFFERING followed by BUFFERING refreshes the notification once; setters that
     * must refresh regardless call updateNotification directly.
     */
    private void updatePlaybackState(int state) {
        if (playbackState != state) {
            playbackState = state;

            updateNotification(state);
        }
    }

    /**
     * Active states post the notification, through startForeground below S and only by notify from
     * S on; PAUSED reposts it and leaves the foreground while keeping it; STOPPED, NONE, ERROR and
     * any unlisted state leave the foreground and remove it.
     */
    @SuppressLint("MissingPermission")
    private void updateNotification(int playbackStateCompat) {
        switch (playbackStateCompat) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_CONNECTING:
            {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        startForeground(notificationId, buildNotification(playbackStateCompat));
                        Log.d(TAG,"startForeground");
                    } else {
                        try {
                            NotificationManagerCompat.from(this).notify(notificationId, buildNotification(playbackStateCompat));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG,"only update notification");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case PlaybackStateCompat.STATE_PAUSED:
            {
                boolean removeNotification = false;
                try {
                    Notification notification = buildNotification(playbackStateCompat);
                    NotificationManagerCompat.from(this).notify(notificationId, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // false keeps the just-posted notification on screen after leaving the foreground.
                stopForeground(removeNotification);
                Log.d(TAG,"stopForeground removeNotification:" + removeNotification);
                break;
            }
            case PlaybackStateCompat.STATE_ERROR:
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
            default:
            {
                boolean removeNotification = true;
                stopForeground(removeNotification);
                Log.d(TAG,"stopForeground removeNotification:" + removeNotification);
            }
        }
    }

    private Notification buildNotification(int playbackStateCompat) {
        return NotificationHelper.build(this, mediaSession, playbackStateCompat, channelId, showPrevious, showNext);
    }

    /**
     * Media usage with the music content type, used for the focus request.
     */
    private AudioAttributes buildAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Called only under the O check in onCreate; asks for lasting focus without delayed gain and
     * routes changes to the same focusListener used by the older API.
     */
    private AudioFocusRequest buildAudioFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(focusListener)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(false)
                .setAudioAttributes(buildAudioAttributes())
                .build();
    }

    /**
     * Receives transport commands from the media session, such as notification or headset buttons;
     * of these, the service itself acts on stop only.
     */
    public interface PlayerListener {
        void onPause();
        void onPlay();
        void onSkipToPrevious();
        void onSkipToNext();
        void onStop();
    }
}
