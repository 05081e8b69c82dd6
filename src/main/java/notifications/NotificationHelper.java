/*
 * Creates a low-importance notification channel and builds the player's MediaStyle notification
 * from a media session's controller. build reads title and artist from the controller's metadata,
 * adds up to three buttons in the order previous, play or pause, next, and lists every added
 * button in the compact view. Each button and the delete intent are media button pending intents,
 * so a tap reaches the session as the matching transport action. On Android 8 and later a
 * notification is only shown on a channel that exists, so createChannel with the same id must run
 * before a built notification is posted.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

/**
 * The player's notification channel and its media notification, whose buttons are media button
 * intents for the session.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    public static void createChannel(Context context, String id, String name) {
        // IMPORTANCE_LOW posts the notification without sound.
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        // Creating a channel whose id already exists does not add a second one.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Title and artist come from the session's metadata, when it has any; the play button turns
     * into pause while the state is playing, buffering or connecting.
     */
    public static Notification build(Context context, MediaSessionCompat session, int playbackState,
                                     String channelId, boolean showPrevious, boolean showNext) {
        MediaControllerCompat controller = session.getController();
        // The content intent opens the session's activity, and the delete intent sends
        // ACTION_STOP, so swiping the notification away stops playback through the session; public
        // visibility shows it in full on the lock screen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        MediaMetadataCompat metadata = controller.getMetadata();
        // Without metadata no title or text is set, and the notification shows only its icon and
        // buttons.
        if (metadata != null) {
            builder.setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        }

        // Counts the added buttons so the compact view indices below match what was added.
        int actions = 0;
        if (showPrevious) {
            addAction(builder, context, android.R.drawable.ic_media_previous, "Previous", PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            actions++;
        }
        // Buffering and connecting count as playing, so a stream that is still loading can be
        // paused from the notification.
        if (playbackState == PlaybackStateCompat.STATE_PLAYING
                || playbackState == PlaybackStateCompat.STATE_BUFFERING
                || playbackState == PlaybackStateCompat.STATE_CONNECTING) {
            addAction(builder, context, android.R.drawable.ic_media_pause, "Pause", PlaybackStateCompat.ACTION_PAUSE);
        } else {
            addAction(builder, context, android.R.drawable.ic_media_play, "Play", PlaybackStateCompat.ACTION_PLAY);
        }
        // Play or pause is always added, so actions is at least 1 and at most 3.
        actions++;
        if (showNext) {
            addAction(builder, context, android.R.drawable.ic_media_next, "Next", PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            actions++;
        }

        // Indices run 0..actions-1: with showPrevious true and showNext false, actions is 2 and
        // the compact view shows {0, 1}, Previous and Pause; with both on it shows {0, 1, 2}.
        int[] compactView = new int[actions];
        for (int i = 0; i < actions; i++) {
            compactView[i] = i;
        }
        // The session token ties the notification to the session, so system media controls drive
        // the same session.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(compactView));
        return builder.build();
    }

    /**
     * The pending intent carries the action as a media button event, which MediaButtonReceiver
     * hands to the session.
     */
    private static void addAction(NotificationCompat.Builder builder, Context context, int icon, String title, long action) {
        builder.addAction(icon, title, MediaButtonReceiver.buildMediaButtonPendingIntent(context, action));
    }
}
