package links;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * The link that opened an activity: the data URI of its intent.
 */
public final class LinkData {

    public interface Callback {
        void onLinkData(LinkData config);
    }

    private final Uri link;

    private LinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }

    /**
     * Looks up the link that opened the activity and hands it to the callback on the main looper,
     * after the caller has returned; with no link the callback gets null.
     */
    public static void fetch(Activity activity, Callback callback) {
        Uri link = activity.getIntent().getData();
        new Handler(Looper.getMainLooper()).post(() -> callback.onLinkData(link == null ? null : new LinkData(link)));
    }
}
