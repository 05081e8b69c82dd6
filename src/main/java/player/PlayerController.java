/*
 * Drives one MediaPlayer for one source URL and reports each change of state exactly once to the
 * listener. setSource resets the player and loads the URL; play prepares asynchronously on first
 * use and starts once prepared; pause pauses. The preparing and prepared flags and the state are
 * shared between these calls and the MediaPlayer callbacks, which is how a pause during loading
 * keeps the prepared callback from starting playback. After preparing, a background thread reads
 * the stream title and posts it back to the main thread. Errors reload the source and report
 * STOPPED before onError; volume and looping are stored so each reload reapplies them.
 */
package player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays one audio stream with MediaPlayer and reports its state, errors and title to a listener.
 */
public final class PlayerController {

    private static final String TAG = PlayerController.class.getSimpleName();

    public interface Listener {
        void onPlaybackStateChanged(PlayerState state);

        void onError(Error error);

        void onMetadata(String source, String metadata);
    }

    private final Listener listener;
    /**
     * readTitle uses this handler to bring the title from its background thread back to the main
     * looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MediaPlayer player = new MediaPlayer();
    /**
     * Created on the first setEqualizerBands and dropped again by release.
     */
    private Equalizer equalizer;

    private PlayerState state = PlayerState.STOPPED;
    private String source;
    private String metadata;
    /**
     * preparing is true from prepareAsync until the prepared callback; prepared is true from that
     * callback until the next load, and load clears both.
     */
    private boolean preparing;
    private boolean prepared;
    /**
     * Default 1.0 is full volume; stored so load can reapply it after each reset.
     */
    private float volume = 1.0f;
    private boolean looping;

    public PlayerController(Context context, Listener listener) {
        this.listener = listener;

        // Runs after prepareAsync: it marks the player prepared and starts the title read before
        // deciding whether to start.
        player.setOnPreparedListener(mp -> {
            preparing = false;
            prepared = true;
            readTitle(source);
            // A pause while loading wins: the stream is then only started by the next play.
            if (state == PlayerState.LOADING) {
                player.start();
                setState(PlayerState.PLAYING);
            }
        });
        // Reloading makes the next play prepare again from scratch; STOPPED is reported before
        // onError, so a listener sees the stopped state from inside onError. Returning true marks
        // the error handled, so MediaPlayer does not also call the completion listener.
        player.setOnErrorListener((mp, what, extra) -> {
            load();
            setState(PlayerState.STOPPED);
            listener.onError(new Error("MediaPlayer error what=" + what + " extra=" + extra));
            return true;
        });
        // prepared stays true, so the next play calls start directly without preparing.
        player.setOnCompletionListener(mp -> setState(PlayerState.STOPPED));
    }

    /**
     * When the state was already STOPPED, setState reports nothing, so loading a first source
     * sends no event.
     */
    public void setSource(String source) {
        this.source = source;
        load();
        setState(PlayerState.STOPPED);
    }

    /** Resets the player to the current source, not prepared. */
    private void load() {
        preparing = false;
        prepared = false;
        player.reset();
        // Reapplies the stored settings so they survive every reset, including the one after an
        // error.
        player.setVolume(volume, volume);
        player.setLooping(looping);
        try {
            player.setDataSource(source);
        } catch (IOException e) {
            // A failed setDataSource is only logged; the player is left unloaded.
            Log.e(TAG, "setDataSource " + source, e);
        }
    }

    /**
     * Three cases: prepared starts at once and reports PLAYING; the first call while unprepared
     * starts prepareAsync and reports LOADING; a repeat call while preparing starts no second
     * preparation and, LOADING being unchanged, reports nothing.
     */
    public void play() {
        if (prepared) {
            player.start();
            setState(PlayerState.PLAYING);
            return;
        }
        if (!preparing) {
            preparing = true;
            player.prepareAsync();
        }
        setState(PlayerState.LOADING);
    }

    public void pause() {
        // MediaPlayer.pause is only called while PLAYING; in any other state only the reported
        // state changes to PAUSED.
        if (state == PlayerState.PLAYING) {
            player.pause();
        }
        setState(PlayerState.PAUSED);
    }

    /** True while the stream loads or plays. */
    public boolean isPlaying() {
        return state == PlayerState.LOADING || state == PlayerState.PLAYING;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public PlayerState getState() {
        return state;
    }

    public String getSource() {
        return source;
    }

    public String getMetadata() {
        return metadata;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        player.setVolume(volume, volume);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        player.setLooping(looping);
    }

    /** Sets band i of an equalizer on the player's audio session to bands[i] dB; extra values are ignored. */
    public void setEqualizerBands(List<Double> bands) {
        if (equalizer == null) {
            // Priority 0 on the player's audio session id, so the equalizer acts on this player's
            // output only.
            equalizer = new Equalizer(0, player.getAudioSessionId());
            equalizer.setEnabled(true);
        }
        // For example, 6 values on a 5-band equalizer set bands 0 to 4, and the sixth value is
        // ignored.
        int count = Math.min(equalizer.getNumberOfBands(), bands.size());
        for (int i = 0; i < count; i++) {
            // Multiplying by 100 turns dB into millibels, the unit of setBandLevel: -2.5 becomes
            // -250 and 12.0 becomes 1200.
            equalizer.setBandLevel((short) i, (short) Math.round(bands.get(i) * 100));
        }
    }

    /**
     * A new map on each call; metadata stays null until a title has arrived.
     */
    public Map<String, Object> getInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("source", source);
        info.put("state", state.name());
        info.put("metadata", metadata);
        info.put("volume", volume);
        info.put("looping", looping);
        return info;
    }

    public void release() {
        // The equalizer is released too, since it holds the player's audio session.
        player.release();
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
    }

    private void setState(PlayerState state) {
        // Repeated states are dropped, so listeners only hear real changes.
        if (this.state != state) {
            this.state = state;
            listener.onPlaybackStateChanged(state);
        }
    }

    /** Reads the stream's title off the main thread and reports it on the main thread. */
    private void readTitle(String url) {
        // The thread carries a fixed name so callers can find it and wait for it.
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The empty map means no request headers are sent for the title read.
                retriever.setDataSource(url, new HashMap<>());
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                // With no title nothing is posted and metadata keeps its last value.
                if (title != null) {
                    mainHandler.post(() -> {
                        // Written on the main thread, like the other fields. The url reported is
                        // the one read at prepare time, even if the source has changed since.
                        metadata = title;
                        listener.onMetadata(url, title);
                    });
                }
            } catch (RuntimeException e) {
                // RuntimeException covers failures of setDataSource and extractMetadata; they are
                // only logged.
                Log.w(TAG, "no metadata for " + url, e);
            } finally {
                try {
                    // Released in finally so a failed read still frees the retriever; the
                    // IOException that release can declare is ignored.
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }, "PlayerController metadata").start();
    }
}
