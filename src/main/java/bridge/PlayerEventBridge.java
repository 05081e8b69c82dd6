package bridge;

import android.content.Context;
import android.content.Intent;

import com.synonex.audio_stream_player.service.PlayerService;

import player.PlayerController;
import player.PlayerState;

/**
 * Hands the player service's events on to the app's Flutter side as broadcasts limited to the
 * app's package: action EVENT, the event's name in the extra "event" and its values as extras.
 */
public final class PlayerEventBridge implements PlayerController.Listener, PlayerService.PlayerListener {

    public static final String ACTION = "com.synonex.audio_stream_player.EVENT";

    private final Context context;

    public PlayerEventBridge(PlayerService service) {
        this.context = service;
        service.addStateListener(this);
        service.addPlayerListener(this);
    }

    /** extras are key, value pairs. */
    private void send(String event, String... extras) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName()).putExtra("event", event);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        context.sendBroadcast(intent);
    }

    @Override
    public void onPlaybackStateChanged(PlayerState state) {
        send("state", "state", state.name());
    }

    @Override
    public void onError(Error error) {
        send("error", "message", error.getMessage());
    }

    @Override
    public void onMetadata(String source, String metadata) {
        send("metadata", "source", source, "metadata", metadata);
    }

    @Override
    public void onPlay() {
        send("play");
    }

    @Override
    public void onPause() {
        send("pause");
    }

    @Override
    public void onSkipToNext() {
        send("next");
    }

    @Override
    public void onSkipToPrevious() {
        send("previous");
    }

    @Override
    public void onStop() {
        send("stop");
    }
}
