/*
 * Runs the audio player and its media session inside an Android service that is also its own
 * lifecycle owner, passing create, start, stop and destroy events to lifecycleDispatcher. onCreate
 * builds the player, using buffer thresholds taken from the saved buffer window, and then builds
 * the session and notification provider; onDestroy releases them in roughly the reverse order. A
 * source is chosen through applyBrowseItem or prepareBrowseItem, which record the URL, metadata
 * and play-intent state, and resumePlayback loads a new media item only when currentUrl differs
 * from loadedUrl. Player state, errors and selections reach connected controllers as custom
 * session commands. A main-looper handler drives the progress tick, the idle grace check and the
 * foreground timeout. The sessions map is guarded by lock, and the stream configuration fields are
 * volatile so that updates become visible across threads.
 */
package com.synonex.audio_stream_player.service

import D2.b_2
import O1.J_2
import R2.s_2
import S2.E0_2
import S2.U_2
import X2.H_2
import X2.r_2
import X2.t_2
import a5.l_2
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.net.Uri
import android.os.BaseBundle
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.util.TypedValue
import android.view.Display
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import audio.AudioProcessingHandle
import audio.AudioProcessingState
import browse.BrowseItem
import browse.BrowseItemCache
import browse.BrowseRequestTask
import browse.CustomAction
import com.google.android.gms.internal.play_billing.o0_2
import connection.ConnectionHolder
import e0.F_2
import e0.G_2
import e0.L_2
import e0.N_2
import e0.O_2
import e0.V_2
import e0.Y_2
import e0.l0_2
import e0.m0_2
import e0.o_2
import e0.z_2
import h0.M_2
import h0.v_2
import io.appmetrica.analytics.flutter.pigeon.d_2
import io.appmetrica.analytics.impl.Ko
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import m0.C_2
import m0.j_2
import org.json.JSONObject
import p1.B0_2
import p1.T1
import p1.U1_2
import p1.c_2
import p1.g0_2
import p1.g1_2
import p1.h1_2
import p1.j0_2
import p1.r0_2
import p1.t0_2
import p1.x0_2
import p1.y_2
import playback.AnalyticsEventListener
import playback.MainThreadTask
import playback.PlayIntentState
import playback.PlayerEventListener
import playback.PreparedItemTask
import playback.RetryGatePolicy
import playback.ServiceActionFactory
import playback.ServiceTask
import position.PositionExtrapolator
import q1.K_2
import q1.P_2
import q1.Q
import q1.S_2
import session.AnalyticsForwardingPlayer
import session.SessionCallback
import v.e_2
import x.k
import x.m_2

/**
 * Service that owns the player and the media session, and acts as its own lifecycle owner.
 */
class PlaybackService : Service(), LifecycleOwner {

  // Stream metadata of the current source
  var streamTitle: String? = null
  var streamSubtitle: String? = null
  /**
   * applyBrowseItem resets this flag and both title fields only when the newly selected URL
   * differs from currentUrl, so re-selecting the same stream keeps them.
   */
  var streamMetadataSeen: Boolean = false

  // Skip buttons offered in the media button preferences
  var canSkipNext: Boolean = false
  /**
   * publishMediaButtons reads both flags to build the previous and next buttons and the allowed
   * player commands, so it must be called again after either flag changes.
   */
  var canSkipPrevious: Boolean = false

  // Connected controllers; events are only broadcast while one of these is positive
  var controllerCount: Int = 0
  var browserCount: Int = 0
  /**
   * broadcastIfConnected and refreshControllerPresence look only at controllerCount and
   * browserCount; neither of them reads auxiliaryCount.
   */
  var auxiliaryCount: Int = 0

  // Current playback source state
  var currentMediaId: String? = null
  /**
   * Replaced by resumePlayback when it builds a fresh item and by applyBrowseItem on selection; it
   * is volatile so readers on other threads see the newest item.
   */
  @Volatile var currentMediaItem: L_2? = null

  // Player and session
  var mediaBinder: h1_2? = null
  var notificationManager: x0_2? = null
  var actionFactory: ServiceActionFactory? = null
  /**
   * Becomes true only when a start intent's uid extra equals the notification manager's g value;
   * while it is false, a session-less media button intent or an empty custom action leads to
   * ensureForeground.
   */
  var startIntentVerified: Boolean = false
  var player: C_2? = null
  /**
   * applyBrowseItem sets this back to zero for every newly selected item.
   */
  var retryCount: Int = 0
  var mediaSession: j0_2? = null
  var connectionHolder: ConnectionHolder? = null
  var audioProcessingHandle: AudioProcessingHandle? = null
  /**
   * currentUrl is what should play and loadedUrl is what was last handed to the player;
   * resumePlayback compares the two to choose between rebuilding the item and just restarting it.
   */
  var currentUrl: String? = null
  var loadedUrl: String? = null
  var bandwidthManager: A0.i_2? = null
  /**
   * applyBrowseItem clears this whenever a new item is selected.
   */
  var mediaReady: Boolean = false

  val lifecycleDispatcher = b_2(this, 0.toByte())
  /**
   * Guards every read and write of sessions, including the lookup by data URI in
   * handleStartCommand.
   */
  val lock = Any()
  val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Keyed by each session's a.i value; addSession rejects a second, different session that uses
   * the same key.
   */
  val sessions = e_2(0)
  @Volatile var userAgent: String = "audio_stream_player/0.0.149"
  @Volatile var requestProperties: HashMap<String, String> = HashMap()
  @Volatile var headers: HashMap<String, String> = HashMap()
  @Volatile var startTimeMs: Long = 0L
  @Volatile var stopTimeMs: Long = 0L
  /**
   * applyBrowseItem sets isLiveStream to false and bufferStartMs to zero for each selected item.
   */
  @Volatile var isLiveStream: Boolean = false
  @Volatile var bufferStartMs: Long = 0L

  // Last broadcast player state: 1 = idle, 2 = waiting for the play intent, 3 = play requested
  var lastPlayerState: Int = 1

  /**
   * Starts at speed 1.0 so the first extrapolation has a usable rate; it is reset on every source
   * change and whenever playback is cleared.
   */
  val positionTracker = PositionExtrapolator().apply { speed = 1.0f }
  /**
   * Phase 1 marks an active play intent, which broadcastPlayerState and onTaskRemoved both check;
   * starting in phase 2 means no play intent exists at creation.
   */
  val playIntent = PlayIntentState().apply { phase = 2 }
  /**
   * Int.MAX_VALUE means applyLiveConfiguration leaves items untouched; any other value maps to a
   * live offset as described there.
   */
  var maxTimeoutSec: Int = Int.MAX_VALUE
  /**
   * Built with all nulls, so title, artist and album are empty strings rather than null.
   */
  var currentMetadata: O_2 = buildMetadata(null, null, null, null)
  /**
   * Every ServiceTask is posted here, and clearPlayerAndStop and onDestroy remove them by
   * identity.
   */
  val delayedHandler = Handler(Looper.getMainLooper())
  /**
   * Its a field holds a BrowseItemCache that also serves as the monitor for every get and put.
   */
  val browseCache = s_2(23)
  /**
   * requestBrowseItem posts through the Handler held in this object's c field.
   */
  val requestBridge = b_2(this)
  var customActions: List<CustomAction> = Collections.emptyList()
  /**
   * The second argument selects which job each ServiceTask runs; keeping the instances as fields
   * lets the same object be removed from delayedHandler later.
   */
  val gracePeriodRunnable = ServiceTask(this, 0)
  /**
   * resetUrlErrors stores the tracked URL in b and empties the HashSet in c, both under this
   * object's monitor.
   */
  val urlErrorState = Q(29)
  val foregroundTimeoutRunnable = ServiceTask(this, 1)
  /**
   * Shared with the RetryGatePolicy given to the media source factory in onCreate; resumePlayback
   * sets it back to true whenever the player's f0() is false.
   */
  val retryEnabled = AtomicBoolean(true)
  val progressRunnable = ServiceTask(this, 2)
  val delayedRunnable = ServiceTask(this, 3)
  val playerListener = PlayerEventListener(this)
  val analyticsListener = AnalyticsEventListener(this)

  companion object {
    const val DEFAULT_MODE = 0

    /** Buffer window in milliseconds, read from the preferences in onCreate. */
    @JvmField @Volatile var bufferTargetMsGlobal: Long = 50_000L

    const val NO_FLAGS = 0

    // Writes title to field a, artist to b and album title to c, turning nulls into empty strings
    // so that no text field is ever null. Artwork is attached, with the extra argument 3, only
    // when it is non-null. applyBrowseItem passes (null, subtitle, title, null), which is why
    // persistLastPlayed reads the title from a and the subtitle from b.
    @JvmStatic
    fun buildMetadata(albumTitle: String?, artist: String?, title: String?, artwork: ByteArray?): O_2 {
      val builder = N_2()
      builder.a = title ?: ""
      builder.b = artist ?: ""
      builder.c = albumTitle ?: ""
      if (artwork != null) {
        builder.b(artwork, 3)
      }
      return O_2(builder)
    }

    @JvmStatic
    fun toBundle(map: HashMap<*, *>): Bundle {
      val bundle = Bundle()
      for (entry in map.entries) {
        val value = entry.value
        if (value is String) {
          bundle.putString(entry.key as String, value)
          continue
        }
        if (value is Int) {
          bundle.putInt(entry.key as String, value)
          continue
        }
        if (value is Boolean) {
          bundle.putBoolean(entry.key as String, value)
        }
      }
      return bundle
    }

    @JvmStatic
    fun createMediaButtonControllerInfo(intent: Intent): B0_2 {
      val component: ComponentName? = intent.component
      val packageName = if (component != null) component.packageName else "androidx.media3.session.MediaSessionService"
      val hints = Bundle()
      hints.putString("androidx.media3.session.hint.controller_info_type", "android.intent.action.MEDIA_BUTTON")
      val extras = intent.extras
      if (extras != null) {
        hints.putBundle("androidx.media3.session.hint.intent_extras", extras)
      }
      val data = intent.data
      if (data != null) {
        val pathSegments = data.pathSegments
        hints.putString(
          "androidx.media3.session.hint.session_id",
          if (Objects.equals(data.scheme, "androidx") && Objects.equals(data.authority, "media3.session") && !pathSegments.isEmpty())
            pathSegments[0]
          else ""
        )
      }
      return B0_2(S_2(packageName, -1, -1), 1011000300, 10, false, null, hints)
    }

    @JvmStatic
    fun describeError(error: V_2): String {
      // Walk at most 8 levels down the cause chain
      var depth = 0
      var cause: Throwable = error
      while (cause.cause != null && depth < 8) {
        cause = cause.cause!!
        depth++
      }
      val suffix = if (cause !== error && cause.message != null) ": " + cause.message else ""
      return error.b() + suffix
    }
  }

  override val lifecycle: Lifecycle
    get() = lifecycleDispatcher.b as LifecycleRegistry

  // ── Notification ─────────────────────────────────────────────────────────

  fun createNotificationFuture(session: j0_2, startInForeground: Boolean): X2.a_2 {
    val showInForeground = getMediaNotificationManager(null).d(startInForeground)
    val manager = getMediaNotificationManager(null)
    val resolver = t0_2(manager, session, showInForeground)
    val completer = x.i_2()
    completer.c = m_2()
    val future = k(completer)
    completer.b = future
    completer.a = t0_2::class.java
    try {
      completer.a = resolver.a(completer)
    } catch (e: Exception) {
      future.b.j(e)
    }
    val transformed: r_2 = x2.a_2.F(future, n1.a_2(21), l_2.Q(this))
    val fallback = d_2(19, this)
    val executor: Executor = l_2.Q(this)
    val catching = X2.a_2()
    catching.h = transformed
    catching.i = Throwable::class.java
    catching.j = fallback
    // A direct executor is used as it is; any other executor is wrapped together with the catching
    // future before the listener is registered.
    transformed.a(catching, if (executor !== t_2.INSTANCE) C0.a_2(executor, catching, 1) else executor)
    return catching
  }

  // ── State building ────────────────────────────────────────────────────────

  fun publishMediaButtons() {
    val session = mediaSession ?: return
    val preferences = U_2.j()
    if (canSkipPrevious) {
      val button = c_2(57413)
      button.d(T1(Bundle.EMPTY, "audio_stream_player.SKIP_PREV"))
      button.f(2, 6)
      button.f = "Previous"
      preferences.c(button.a())
    }
    if (canSkipNext) {
      val button = c_2(57412)
      button.d(T1(Bundle.EMPTY, "audio_stream_player.SKIP_NEXT"))
      button.f(3, 6)
      button.f = "Next"
      preferences.c(button.a())
    }
    for (action in customActions) {
      val button = c_2(action.iconRes)
      button.d(T1(Bundle.EMPTY, "audio_stream_player.action." + action.id))
      button.f(6)
      button.f = action.title
      preferences.c(button.a())
    }
    val built: E0_2 = preferences.f()
    f0.i_2.l(built, "media button preferences must not be null")
    val impl = session.a
    val buttons = U_2.l(built)
    impl.G(j3.d_2(impl, 24, buttons))
    // Session and player commands are pushed only when session.a.j() returns a controller info;
    // otherwise only the buttons change.
    val controllerInfo: B0_2? = session.a.j()
    if (controllerInfo != null) {
      // The command list is built as the defaults, then the extras, then one command per custom
      // action; the player commands depend on both skip flags.
      val commands = ArrayList<Any?>(SessionCallback.defaultCommands)
      commands.addAll(SessionCallback.extraCommands)
      SessionCallback.addCustomActionCommands(commands, customActions)
      val sessionCommands: U1_2 = SessionCallback.buildSessionCommands(commands)
      val playerCommands: Y_2 = SessionCallback.buildPlayerCommands(canSkipNext, canSkipPrevious)
      val notificationImpl = session.a
      notificationImpl.G(Ko(notificationImpl, controllerInfo, sessionCommands, playerCommands, 14))
    }
  }

  /**
   * Saves the current source under last_played in the audio_stream_player.browse preferences as a
   * playable, non-browsable JSON entry, and does nothing without currentUrl. Empty title or
   * subtitle text counts as missing: the subtitle is then left out, while the title is written as
   * an empty string. For a URL u with no media id, both id and url are written as u.
   */
  fun persistLastPlayed() {
    if (currentUrl == null) {
      return
    }
    var headerCopy: Map<String, String>? = null
    var title: String? = currentMetadata.a?.toString()
    if (title != null && title.isEmpty()) {
      title = null
    }
    var subtitle: String? = currentMetadata.b?.toString()
    if (subtitle != null && subtitle.isEmpty()) {
      subtitle = null
    }
    var id = currentMediaId
    if (id == null) {
      id = currentUrl
    }
    if (title == null) {
      title = ""
    }
    val url = currentUrl
    if (!headers.isEmpty()) {
      // Copied into a new map before use, because headers is volatile and can be replaced at any
      // time.
      headerCopy = HashMap(headers)
    }
    val editor: SharedPreferences.Editor =
      applicationContext.getSharedPreferences("audio_stream_player.browse", MODE_PRIVATE).edit()
    val json = JSONObject()
    try {
      json.put("id", id)
      json.put("title", title)
      if (subtitle != null) {
        json.put("subtitle", subtitle)
      }
      json.put("playable", true)
      json.put("browsable", false)
      if (url != null) {
        json.put("url", url)
      }
      if (headerCopy != null && !headerCopy.isEmpty()) {
        json.put("headers", JSONObject(headerCopy))
      }
    } catch (e: Exception) {
      // Whatever was written before the failure is still saved
    }
    editor.putString("last_played", json.toString())
    // apply() commits asynchronously, so a read made right after this may still see the previous
    // entry.
    editor.apply()
  }

  // ── Sessions ──────────────────────────────────────────────────────────────

  fun removeSession(session: j0_2) {
    f0.i_2.l(session, "session must not be null")
    synchronized(lock) {
      f0.i_2.e("session not found", sessions.containsKey(session.a.i))
      sessions.remove(session.a.i)
    }
    h0.N_2.T(mainHandler, g1_2(this, session, 1))
  }

  /**
   * Refuses released sessions and a different session reusing an existing id. Registering the same
   * session again is accepted and posts nothing; only a first registration posts the g1_2 task
   * with mode 0.
   */
  fun addSession(session: j0_2) {
    f0.i_2.l(session, "session must not be null")
    val released = session.a.p()
    f0.i_2.e("session is already released", !released)
    val existing = synchronized(lock) {
      val previous = sessions[session.a.i] as j0_2?
      f0.i_2.e("Session ID should be unique", previous == null || previous === session)
      sessions.put(session.a.i, session)
      previous
    }
    if (existing == null) {
      h0.N_2.T(mainHandler, g1_2(this, session, 0))
    }
  }

  /**
   * Returns a copy, so callers can iterate it without holding lock.
   */
  fun getConnectedSessions(): ArrayList<Any?> {
    synchronized(lock) {
      return ArrayList<Any?>(sessions.values)
    }
  }

  fun isSessionRegistered(session: j0_2): Boolean {
    synchronized(lock) {
      return sessions.containsKey(session.a.i)
    }
  }

  // ── Playback control ──────────────────────────────────────────────────────

  fun resumePlayback() {
    val current = player
    if (current != null) {
      if (!current.f0()) {
        retryEnabled.set(true)
      }
      val state = playIntent
      // The flag keeps a second call from queuing another one-second progress tick while one is
      // pending.
      if (!state.progressScheduled) {
        state.progressScheduled = true
        delayedHandler.postDelayed(progressRunnable, 1000L)
      }
      val url = currentUrl
      if (url != null) {
        if (url != loadedUrl) {
          positionTracker.reset()
          val sourceUrl = currentUrl
          val builder = z_2()
          builder.b = if (sourceUrl == null) null else Uri.parse(sourceUrl)
          builder.k = currentMetadata
          val mediaId = currentMediaId
          if (mediaId != null) {
            builder.a = mediaId
          }
          applyLiveConfiguration(builder)
          val item = builder.a()
          currentMediaItem = item
          resetUrlErrors(currentUrl)
          player!!.E0(item)
          player!!.d()
          // Recording the URL last means a repeated call with the same URL takes the cheaper
          // branch below.
          loadedUrl = currentUrl
        } else if (player!!.g() == 1) {
          resetUrlErrors(loadedUrl)
          player!!.d()
        }
        player!!.h()
        persistLastPlayed()
        return
      }
    }
  }

  /**
   * Increments generation, clears the progress flag and removes the progress and grace runnables
   * before stopping, so none of them stays queued. loadedUrl is nulled only when a player exists,
   * which makes the next resumePlayback rebuild the item. The state broadcast happens before the
   * notification is removed and the service stops itself.
   */
  fun clearPlayerAndStop() {
    val state = playIntent
    state.generation += 1L
    state.progressScheduled = false
    state.lastTickMs = 0L
    val handler = delayedHandler
    handler.removeCallbacks(progressRunnable)
    handler.removeCallbacks(gracePeriodRunnable)
    handler.post(f2.a_2(2))
    positionTracker.reset()
    val current = player
    if (current != null) {
      current.stop()
      player!!.q()
      loadedUrl = null
    }
    broadcastPlayerState()
    stopForeground(Service.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * Passes the notification manager's current id and notification to h0.N_2.Y, calls b() and then
   * leaves the foreground with the notification removed. stopSelf runs in finally on every path,
   * including the rethrow. On Android 12 and later, an IllegalStateException accepted by o0.a_2.x
   * is swallowed and a MainThreadTask with mode 2 is posted instead; any other case propagates.
   */
  fun ensureForeground() {
    try {
      val pair: Pair<*, *> = getMediaNotificationManager(null).a(this)
      h0.N_2.Y(this, pair.first as Int, pair.second as Notification)
      getMediaNotificationManager(null).b()
      stopForeground(Service.STOP_FOREGROUND_REMOVE)
    } catch (e: IllegalStateException) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !o0.a_2.x(e)) {
        throw e
      }
      mainHandler.post(MainThreadTask(this, 2))
      return
    } finally {
      stopSelf()
    }
  }

  /**
   * Only controllerCount and browserCount count as connected controllers here.
   */
  fun refreshControllerPresence() {
    val connected = controllerCount > 0 || browserCount > 0
    playIntent.controllersConnected = connected
  }

  /**
   * Maps to 3 when f0() is true, to 2 when phase is 1 and not halted, and to 1 otherwise. For
   * example, phase 1, not halted and f0() false gives 2. The event is sent only on a change, so
   * repeated calls in the same state broadcast once, and nothing happens without a player.
   */
  fun broadcastPlayerState() {
    val current = player
    if (current != null) {
      val playWhenReady = current.f0()
      val state = playIntent
      val playerState = if (playWhenReady) {
        3
      } else if (state.phase == 1 && !state.halted) {
        2
      } else {
        1
      }
      // lastPlayerState is updated before sending, so a broadcast that fails is not retried on the
      // next call.
      if (playerState != lastPlayerState) {
        lastPlayerState = playerState
        val stateBundle = Bundle()
        stateBundle.putString("value", o_2.r(playerState))
        broadcastEvent(stateBundle, "audio_stream_player.evt.PLAYER_STATE")
      }
    }
  }

  /**
   * Phase is set to 2 before clearPlayerAndStop, so the state broadcast inside it cannot report 2.
   * The error is sent while loadedUrl is still set, so it carries sourceUrl.
   */
  fun failPlayIntent(errorType: Int, errorCode: Int?, message: String) {
    Log.w("PlaybackService", "giving up on the play intent (" + o_2.c(errorType) + "): " + message)
    playIntent.phase = 2
    broadcastError(errorType, errorCode, message)
    clearPlayerAndStop()
  }

  /**
   * Ignores items without a URL. Sets both currentUrl and loadedUrl to the new URL, so a later
   * resumePlayback finds them equal and does not rebuild the item. It resets the play intent into
   * phase 1 unhalted, zeroes retryCount, starts the progress tick if it is idle, saves the source
   * and announces the selection only while a controller is connected.
   */
  fun applyBrowseItem(item: BrowseItem, mediaItem: L_2) {
    val url = item.url ?: return
    positionTracker.reset()
    isLiveStream = false
    bufferStartMs = 0L
    headers = if (item.headers != null) HashMap(item.headers) else HashMap()
    if (!TextUtils.equals(url, currentUrl)) {
      streamTitle = null
      streamSubtitle = null
      streamMetadataSeen = false
    }
    currentMetadata = buildMetadata(null, item.subtitle, item.title, null)
    currentMediaId = item.mediaId
    currentUrl = url
    loadedUrl = url
    mediaReady = false
    currentMediaItem = mediaItem
    playIntent.reset()
    val state = playIntent
    state.phase = 1
    state.halted = false
    state.reset()
    retryCount = 0
    val progressState = playIntent
    if (!progressState.progressScheduled) {
      progressState.progressScheduled = true
      delayedHandler.postDelayed(progressRunnable, 1000L)
    }
    persistLastPlayed()
    val mediaId = item.mediaId
    val selection = Bundle()
    selection.putString("mediaId", mediaId)
    broadcastIfConnected(selection, "audio_stream_player.evt.BROWSE_ITEM_SELECTED")
  }

  /**
   * Leaves the builder alone when maxTimeoutSec is Int.MAX_VALUE. A value of -1 or less gives its
   * magnitude times 4000 ms, so -3 gives 12000 ms; zero or any positive value gives a fixed 600000
   * ms. The offset goes into field a of the F_2 builder.
   */
  fun applyLiveConfiguration(builder: z_2) {
    val setting = maxTimeoutSec
    if (setting != Int.MAX_VALUE) {
      val offsetMs = if (setting <= -1) -setting.toLong() * 4000L else 600000L
      val liveBuilder = F_2()
      liveBuilder.a = offsetMs
      builder.l = G_2(liveBuilder).a()
    }
  }

  /**
   * Replacing the URL and clearing the set inside one monitor means no reader sees the new URL
   * paired with the old errors.
   */
  fun resetUrlErrors(url: String?) {
    val state = urlErrorState
    synchronized(state) {
      state.b = url
      (state.c as HashSet<*>).clear()
    }
  }

  // ── Events to Flutter ─────────────────────────────────────────────────────

  fun broadcastEvent(data: Bundle, type: String) {
    val session = mediaSession ?: return
    try {
      val command = T1(Bundle.EMPTY, type)
      val impl = session.a
      impl.G(C3.a_2(impl, command, data, 23))
    } catch (e: Exception) {
      Log.w("PlaybackService", "broadcast $type failed: ${e.message}")
    }
  }

  /**
   * kind is turned into text by o_2.c, and httpStatus is added only when it is non-null. sourceUrl
   * comes from loadedUrl, so it is missing once clearPlayerAndStop has cleared that field.
   */
  fun broadcastError(kind: Int, httpStatus: Int?, message: String) {
    val errorBundle = Bundle()
    errorBundle.putString("value", message)
    errorBundle.putString("kind", o_2.c(kind))
    if (httpStatus != null) errorBundle.putInt("httpStatus", httpStatus)
    loadedUrl?.let { errorBundle.putString("sourceUrl", it) }
    broadcastEvent(errorBundle, "audio_stream_player.evt.ERROR")
  }

  /**
   * Returns whether the event was sent. With no controller or browser connected, the pending grace
   * check is removed and posted again, so exactly one stays queued.
   */
  fun broadcastIfConnected(extras: Bundle, action: String): Boolean {
    if (controllerCount <= 0 && browserCount <= 0) {
      // Nobody is listening: schedule the idle shutdown check instead
      val handler = delayedHandler
      handler.removeCallbacks(gracePeriodRunnable)
      handler.post(gracePeriodRunnable)
      return false
    }
    broadcastEvent(extras, action)
    return true
  }

  // ── Browse items ──────────────────────────────────────────────────────────

  fun requestBrowseItem(mediaId: String?): H_2 {
    val bridge = requestBridge
    val request = Bundle()
    request.putString("mediaId", mediaId)
    val future = H_2()
    val parser = g2.f_2(7)
    val handler = bridge.c as Handler
    handler.post(BrowseRequestTask(bridge, "audio_stream_player.req.BROWSE_ITEM", request, null, parser, future, 0))
    handler.postDelayed(A3.a_2(future, 22, "audio_stream_player.req.BROWSE_ITEM"), 6000L)
    return future
  }

  /**
   * Unlike resumePlayback, this uses the item's own title and subtitle rather than
   * currentMetadata; a null url gives an item with no URI.
   */
  fun buildMediaItem(item: BrowseItem, url: String?): L_2 {
    val builder = z_2()
    builder.a = item.mediaId
    builder.b = if (url == null) null else Uri.parse(url)
    builder.k = buildMetadata(null, item.subtitle, item.title, null)
    applyLiveConfiguration(builder)
    return builder.a()
  }

  /**
   * A null id returns null without locking the cache.
   */
  fun getBrowseItem(mediaId: String?): BrowseItem? {
    val cache = browseCache
    if (mediaId == null) {
      return null
    }
    synchronized(cache.a as BrowseItemCache) {
      return (cache.a as BrowseItemCache).get(mediaId) as BrowseItem?
    }
  }

  /**
   * Caches a non-null item under its mediaId. Without a URL, it posts a j3.d_2 task with mode 14
   * and returns null. Otherwise it builds the media item, resets URL errors to the item's URL at
   * once, and leaves the PreparedItemTask to run later on delayedHandler.
   */
  fun prepareBrowseItem(item: BrowseItem?): L_2? {
    val cache = browseCache
    if (item != null) {
      synchronized(cache.a as BrowseItemCache) {
        (cache.a as BrowseItemCache).put(item.mediaId, item)
      }
    }
    val url = item!!.url
    if (url == null) {
      delayedHandler.post(j3.d_2(this, 14, item))
      return null
    }
    val mediaItem = buildMediaItem(item, url)
    resetUrlErrors(item.url)
    delayedHandler.post(PreparedItemTask(this, item, mediaItem, 1))
    return mediaItem
  }

  /**
   * Creates the manager once and returns that same instance afterwards, so the provider argument
   * counts only on the first call. With a null provider, one is built from the application
   * context, and the base-context check fails if this runs before onCreate. actionFactory is
   * shared with handleStartCommand.
   */
  fun getMediaNotificationManager(provider: p1.l_2?): x0_2 {
    if (notificationManager == null) {
      var notificationProvider = provider
      if (notificationProvider == null) {
        f0.i_2.l(baseContext, "Accessing service context before onCreate()")
        val providerBuilder = v_2(applicationContext, 1)
        f0.i_2.q(!providerBuilder.b)
        val built = p1.l_2(providerBuilder)
        providerBuilder.b = true
        notificationProvider = built
      }
      if (actionFactory == null) {
        actionFactory = ServiceActionFactory(this)
      }
      notificationManager = x0_2(this, notificationProvider, actionFactory)
    }
    return notificationManager!!
  }

  /** Current position, extrapolated between player updates at the last known speed. */
  fun computeCurrentPosition(): Long {
    // Returns 0 when there is no player.
    val current = player ?: return 0L
    val positionMs = current.F0()
    val windowOffsetMs: Long
    val active = player
    if (active != null) {
      // The window offset comes from the q0() timeline window at index i0() when that index is in
      // range; an empty timeline, an out-of-range index or the unset sentinel all give 0.
      val timeline: m0_2 = active.q0()
      if (!timeline.p()) {
        val index = player!!.i0()
        if (index >= 0 && index < timeline.o()) {
          val window = l0_2()
          timeline.n(index, window)
          var offset = h0.N_2.d0(window.p)
          if (offset == -9223372036854775807L) {
            offset = 0L
          }
          windowOffsetMs = offset
        } else {
          windowOffsetMs = 0L
        }
      } else {
        windowOffsetMs = 0L
      }
    } else {
      windowOffsetMs = 0L
    }
    val playWhenReady = player!!.f0()
    val speed = player!!.c().a
    val now = SystemClock.elapsedRealtime()
    val tracker = positionTracker
    // Clamps the player position at zero, adds the window offset with saturation and clamps at
    // zero again.
    val base = Math.max(0L, PositionExtrapolator.saturatedAdd(Math.max(0L, positionMs), windowOffsetMs))
    // Extrapolates only when a previous sample exists and both that sample and the current state
    // were playing; otherwise a fresh sample is stored and base is returned.
    if (tracker.hasSample && playWhenReady && tracker.wasPlaying) {
      val elapsed = Math.max(0L, now - tracker.sampleRealtimeMs)
      val lastSpeed = tracker.speed
      // Elapsed wall time is scaled by the speed saved with the previous sample, with NaN,
      // infinite, zero or negative speeds treated as 1.0. For example, a previous position of
      // 10000 ms at speed 1.5 and 2000 ms elapsed gives 13000 ms, unless base is larger.
      val scaled = elapsed.toDouble() * (if (!lastSpeed.isFinite() || !(lastSpeed > 0.0f)) 1.0f else lastSpeed)
      // A scaled value at or beyond the Long range goes straight to Long.MAX_VALUE before
      // rounding.
      val advanceMs = if (scaled >= 9.223372036854776E18) Long.MAX_VALUE else Math.round(scaled)
      // Taking the max with base stops the extrapolated position from falling behind what the
      // player reports.
      val extrapolated = Math.max(base, PositionExtrapolator.saturatedAdd(tracker.positionMs, advanceMs))
      tracker.positionMs = extrapolated
      tracker.sampleRealtimeMs = now
      // The current speed is stored for the next call, so a speed change takes effect from this
      // sample onward.
      tracker.speed = if (!speed.isFinite() || !(speed > 0.0f)) 1.0f else speed
      tracker.wasPlaying = true
      return extrapolated
    }
    tracker.hasSample = true
    tracker.wasPlaying = playWhenReady
    tracker.positionMs = base
    tracker.sampleRealtimeMs = now
    tracker.speed = if (!speed.isFinite() || !(speed > 0.0f)) 1.0f else speed
    return base
  }

  // ── Binding ───────────────────────────────────────────────────────────────

  override fun onBind(intent: Intent?): IBinder? {
    intent ?: return null
    if ("androidx.media3.session.MediaLibraryService" == intent.action) {
      return mediaBinder!!
    }
    return bindSession(intent)
  }

  /**
   * Only dispatches ON_START and always returns null.
   */
  fun dispatchBind(intent: Intent): IBinder? {
    lifecycleDispatcher.I(Lifecycle.Event.ON_START)
    return null
  }

  /**
   * The session-service action returns mediaBinder. The legacy browser action registers
   * mediaSession and creates the legacy service under impl.a only when impl.x is unset, so later
   * binds reuse that one instance.
   */
  fun bindSession(intent: Intent): IBinder? {
    dispatchBind(intent)
    val action = intent.action
    if (action != null) {
      if (action == "androidx.media3.session.MediaSessionService") {
        return mediaBinder!!
      }
      if (action == "android.media.browse.MediaBrowserService") {
        if (TextUtils.isEmpty("android.media.session.MediaController")) {
          throw IllegalArgumentException("packageName should be nonempty")
        }
        val session = mediaSession
        if (session != null) {
          addSession(session)
          val impl = session.a
          val legacyService = synchronized(impl.a) {
            if (impl.x == null) {
              val token: P_2 = (impl.h.o.b as K_2).c
              val service = p1.o0_2(impl)
              service.c(token)
              impl.x = service
            }
            impl.x
          }
          return legacyService.onBind(Intent("android.media.browse.MediaBrowserService"))
        }
      }
    }
    return null
  }

  // ── Lifecycle ─────────────────────────────────────────────────────────────

  override fun onCreate() {
    // Must run first: it dispatches ON_CREATE, calls Service.onCreate and creates mediaBinder
    // before anything else here uses them.
    initBinder()
    Log.d("PlaybackService", "onCreate")
    val audioAttributes = e0.d_2(2, 0, 1, 1, 0, false, true)
    // Saved buffer window, clamp to 1.1–112s
    bufferTargetMsGlobal = Math.max(
      1100L,
      Math.min(112000L, getSharedPreferences("audio_stream_player.buffer", MODE_PRIVATE).getLong("target_ms", 50_000L))
    )
    // For example, a saved 200000 becomes 112000, a saved 500 becomes 1100 and nothing saved gives
    // 50000.
    val targetMs = bufferTargetMsGlobal.toInt()
    val targetBufferBytes = HashMap<Any?, Any?>()
    targetBufferBytes[n0.k.c.a] = 144179200
    // The thresholds are capped at 1000 and 2000 ms and never exceed targetMs; at the 1100 ms
    // minimum they become 1000 and 1100.
    val bufferForPlaybackMs = Math.min(1000, targetMs)
    val bufferAfterRebufferMs = Math.min(2000, targetMs)
    m0.g_2.a("bufferForPlaybackMs", bufferForPlaybackMs, 0, "0")
    m0.g_2.a("bufferForPlaybackAfterRebufferMs", bufferAfterRebufferMs, 0, "0")
    m0.g_2.a("minBufferMs", targetMs, bufferForPlaybackMs, "bufferForPlaybackMs")
    m0.g_2.a("minBufferMs", targetMs, bufferAfterRebufferMs, "bufferForPlaybackAfterRebufferMs")
    m0.g_2.a("maxBufferMs", targetMs, targetMs, "minBufferMs")
    val allocator = A0.g_2()
    val loadControl = m0.g_2(
      allocator, targetMs, targetMs, targetMs, targetMs,
      bufferForPlaybackMs, bufferForPlaybackMs, bufferAfterRebufferMs, bufferAfterRebufferMs, true, targetBufferBytes
    )
    val unset: Long = -9223372036854775807L
    // Only key 0 gets a concrete starting value; the other listed keys get the unset sentinel.
    val initialBitrates = HashMap<Int, Long>(8)
    initialBitrates[0] = 1000000L
    initialBitrates[2] = unset
    initialBitrates[3] = unset
    initialBitrates[4] = unset
    initialBitrates[5] = unset
    initialBitrates[10] = unset
    initialBitrates[9] = unset
    initialBitrates[7] = unset
    // Must exist before the builder is configured, because it is passed to builder.g below.
    bandwidthManager = A0.i_2(applicationContext, initialBitrates)
    val processingState = AudioProcessingState()
    val renderersFactory = l1.k(this, processingState)
    val factory = ServiceActionFactory(this)
    val mediaSourceFactory = w0.p_2(factory)
    mediaSourceFactory.g(RetryGatePolicy(retryEnabled))
    val builder = m0.k(this, renderersFactory, mediaSourceFactory)
    // Each setter is preceded by a check on !builder.D; D is set only after the last setting, just
    // before the player is constructed.
    f0.i_2.q(!builder.D)
    builder.f = j_2(0, loadControl)
    f0.i_2.q(!builder.D)
    builder.j = audioAttributes
    builder.k = true
    f0.i_2.q(!builder.D)
    builder.n = true
    f0.i_2.q(!builder.D)
    builder.l = 2
    builder.m = true
    val meter = bandwidthManager!!
    f0.i_2.q(!builder.D)
    f0.i_2.f(meter !== A0.f_2.a)
    builder.g = j_2(1, meter)
    f0.i_2.q(!builder.D)
    builder.D = true
    val exoPlayer = C_2(builder)
    player = exoPlayer
    exoPlayer.v0(playerListener)
    Log.i("PlaybackService", "buffer target configured: $targetMs ms")
    connectionHolder = ConnectionHolder()
    audioProcessingHandle = AudioProcessingHandle(processingState)
    // The analytics listener registered here is removed again in onDestroy before the player is
    // released.
    val analytics = player!!.s
    analytics.f.a(analyticsListener)
    // The session is given the AnalyticsForwardingPlayer wrapper, not the player itself, so
    // session-driven calls go through it.
    val sessionPlayer = AnalyticsForwardingPlayer(player!!)
    val callback = SessionCallback(this)
    val sessionBuilder = g0_2(this, sessionPlayer, callback)
    // A session activity is set only when the package has a launch intent.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val sessionActivity: PendingIntent?
    if (launchIntent == null) {
      sessionActivity = null
    } else {
      launchIntent.addFlags(805306368)
      sessionActivity = PendingIntent.getActivity(this, 0, launchIntent, 201326592)
    }
    if (sessionActivity != null) {
      // From API 31 on, the pending intent must target an activity.
      if (Build.VERSION.SDK_INT >= 31) {
        f0.i_2.f(sessionActivity.isActivity)
      }
      sessionBuilder.e = sessionActivity
    }
    // The o flag allows this builder to build only once.
    f0.i_2.q(!sessionBuilder.o)
    sessionBuilder.o = true
    val context: Context = sessionBuilder.a
    // Below API 27, the bitmap size is at least 320 dp converted to pixels.
    var bitmapSize = r0_2.K.get() as Int
    val sdk = Build.VERSION.SDK_INT
    if (sdk < 27) {
      bitmapSize = Math.max(
        bitmapSize,
        TypedValue.applyDimension(1, 320.0f, context.resources.displayMetrics).toInt()
      )
    }
    if (sessionBuilder.h == null) {
      val loaderConfig = J_2(context, 11, 0.toByte())
      // The base loader's b is set to twice the bitmap size minus one.
      loaderConfig.b = bitmapSize * 2 - 1
      sessionBuilder.h = j0.j_2(loaderConfig)
    }
    val baseLoader = sessionBuilder.h
    val sizedLoader = J_2(bitmapSize, 13, baseLoader)
    sessionBuilder.h = sizedLoader
    // On API 29, the limits are computed once and cached in the shared g0_2.p reference for later
    // builds. Each limit is a sixth of the larger side of the usable size and of the rotated size.
    // For example, a real size of 1080x2340 and a usable size of 1080x2200 give a rotated size of
    // 2340x940 and limits of 366 and 390.
    if (sdk == 29) {
      @Suppress("UNCHECKED_CAST")
      val sizeCache = g0_2.p as AtomicReference<Any?>
      var displaySizes = sizeCache.get() as W2.a_2?
      if (displaySizes == null) {
        val display: Display = context.getSystemService(WindowManager::class.java).defaultDisplay
        val size = Point()
        display.getSize(size)
        val realSize = Point()
        display.getRealSize(realSize)
        val realHeight = realSize.y
        val realWidth = realSize.x
        val rotatedWidth = realHeight - (realWidth - size.x)
        val rotatedHeight = realWidth - (realHeight - size.y)
        val rotated = Point(rotatedWidth, rotatedHeight)
        val limits = intArrayOf(Math.max(size.x / 6, size.y / 6), Math.max(rotated.x / 6, rotated.y / 6))
        displaySizes = W2.a_2(limits, 2)
        sizeCache.set(displaySizes)
      }
      sessionBuilder.h = l1.i_2(sizedLoader, 6, displaySizes)
    }
    val currentLoader = sessionBuilder.h
    sessionBuilder.h = l1.i_2(currentLoader)
    mediaSession = j0_2(
      sessionBuilder.a, sessionBuilder.c, sessionBuilder.b, sessionBuilder.e,
      sessionBuilder.j, sessionBuilder.k, sessionBuilder.l, sessionBuilder.d,
      sessionBuilder.f, sessionBuilder.g, sessionBuilder.h, sessionBuilder.i,
      sessionBuilder.m, sessionBuilder.n
    )
    // Uses the same audio_stream_player id as the fallback notification channel in onStartCommand.
    // The provider is installed through a main-handler task, while publishMediaButtons runs
    // straight away.
    val providerBuilder = v_2(this, 1)
    providerBuilder.d = n1.a_2(9)
    providerBuilder.e = "audio_stream_player"
    providerBuilder.a = android.R.string.unknownName
    f0.i_2.q(!providerBuilder.b)
    val notificationProvider = p1.l_2(providerBuilder)
    providerBuilder.b = true
    notificationProvider.g = android.R.drawable.ic_media_play
    h0.N_2.T(mainHandler, j3.d_2(this, 28, notificationProvider))
    publishMediaButtons()
  }

  /**
   * Runnables are removed and generation is incremented before teardown. Session release errors
   * are ignored, and the session is removed from j0_2.c under j0_2.b. The player listener and
   * analytics listener are detached before the player is released. releaseResources then ends the
   * lifecycle.
   */
  override fun onDestroy() {
    Log.d("PlaybackService", "onDestroy")
    delayedHandler.removeCallbacks(gracePeriodRunnable)
    delayedHandler.removeCallbacks(progressRunnable)
    delayedHandler.removeCallbacks(foregroundTimeoutRunnable)
    val state = playIntent
    state.generation += 1L
    state.progressScheduled = false
    state.lastTickMs = 0L
    o0_2.v()
    val session = mediaSession
    if (session != null) {
      try {
        synchronized(j0_2.b) {
          j0_2.c.remove(session.a.i)
        }
        session.a.H()
      } catch (e: Exception) {
        // Release failures are ignored during shutdown
      }
      mediaSession = null
    }
    val holder = connectionHolder
    if (holder != null) {
      val connection = holder.connection
      if (connection != null) {
        try {
          connection.D()
        } catch (e: Exception) {
          // Release failures are ignored during shutdown
        }
        holder.connection = null
      }
      connectionHolder = null
    }
    val handle = audioProcessingHandle
    if (handle != null) {
      // processingState was also handed to the renderers factory in onCreate, so disabling it
      // reaches that side too.
      handle.state.enabled = false
      audioProcessingHandle = null
    }
    val current = player
    if (current != null) {
      current.l0(playerListener)
      val active = player!!
      active.A1()
      active.s.f.e(analyticsListener)
      player!!.p1()
      player = null
    }
    releaseResources()
  }

  /**
   * Only dispatches ON_START before the platform call.
   */
  override fun onStart(intent: Intent?, startId: Int) {
    lifecycleDispatcher.I(Lifecycle.Event.ON_START)
    super.onStart(intent, startId)
  }

  /**
   * On API 26 and later, it always enters the foreground under id 1001, reusing a notification
   * already shown with that id or building a minimal one on the audio_stream_player channel. If
   * Android 12 or later refuses the foreground start, it calls stopSelf and returns
   * START_NOT_STICKY. The START_STICKY returned by handleStartCommand is discarded, so this always
   * returns START_NOT_STICKY.
   */
  override fun onStartCommand(intent: Intent?, startFlags: Int, startId: Int): Int {
    handleStartCommand(intent, startFlags, startId)
    if (Build.VERSION.SDK_INT >= 26) {
      var launchActivity: PendingIntent? = null
      var notification: Notification? = null
      try {
        val manager = getSystemService("notification") as NotificationManager?
        if (manager != null) {
          for (active: StatusBarNotification in manager.activeNotifications) {
            if (active.id == 1001) {
              notification = active.notification
              break
            }
          }
        }
      } catch (e: Exception) {
        Log.w("PlaybackService", "active notification lookup failed: ${e.message}")
      }
      if (notification == null) {
        if (Build.VERSION.SDK_INT >= 26) {
          val manager = getSystemService("notification") as NotificationManager
          S3.a_2.C()
          // The channel name is the platform's unknownName string.
          val channel: NotificationChannel = M_2.c(getString(android.R.string.unknownName))
          M_2.p(channel)
          manager.createNotificationChannel(channel)
        }
        val builder = z.j_2(this, "audio_stream_player")
        builder.x.icon = android.R.drawable.ic_media_play
        builder.e = z.j_2.c(applicationInfo.loadLabel(packageManager))
        builder.p = "transport"
        builder.s = 1
        builder.k = false
        builder.d(2, true)
        builder.y_3 = true
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent != null) {
          launchIntent.addFlags(805306368)
          launchActivity = PendingIntent.getActivity(this, 0, launchIntent, 201326592)
        }
        if (launchActivity != null) {
          builder.g = launchActivity
        }
        notification = builder.b()
      }
      try {
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 34) {
          // API 34 and API 29 or later go through C.b_2 helpers; older versions call
          // startForeground directly.
          C.b_2.g(this, notification)
        } else if (sdk >= 29) {
          C.b_2.f(this, notification)
        } else {
          startForeground(1001, notification)
        }
      } catch (e: IllegalStateException) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !o0.a_2.x(e)) {
          throw e
        }
        Log.w("PlaybackService", "foreground start not allowed, withdrawing the start: ${e.message}")
        stopSelf()
        return Service.START_NOT_STICKY
      }
      val handler = delayedHandler
      // Removing before posting restarts the 10 second countdown on every start command.
      handler.removeCallbacks(foregroundTimeoutRunnable)
      handler.postDelayed(foregroundTimeoutRunnable, 10000L)
    }
    return Service.START_NOT_STICKY
  }

  override fun onTaskRemoved(intent: Intent?) {
    // Keep running while a play intent is active and the player wants to play; otherwise stop.
    val current = player
    val playing = current != null && current.f0()
    val state = playIntent
    if (state.phase == 1 && playing) {
      return
    }
    // Setting phase 2 first means the state broadcast inside clearPlayerAndStop cannot report 2.
    state.phase = 2
    clearPlayerAndStop()
  }

  /**
   * ON_CREATE is dispatched before Service.onCreate runs.
   */
  fun dispatchCreate() {
    lifecycleDispatcher.I(Lifecycle.Event.ON_CREATE)
    super.onCreate()
  }

  fun initBinder() {
    dispatchCreate()
    mediaBinder = h1_2(this)
  }

  /**
   * ON_STOP and then ON_DESTROY are dispatched before Service.onDestroy runs.
   */
  fun dispatchDestroy() {
    val dispatcher = lifecycleDispatcher
    dispatcher.I(Lifecycle.Event.ON_STOP)
    dispatcher.I(Lifecycle.Event.ON_DESTROY)
    super.onDestroy()
  }

  /**
   * Calls the notification manager's b() and then empties the binder: a_3 is cleared, pending
   * messages on g are removed, and each callback in h goes to a.a_2.l before the set is cleared.
   */
  fun releaseResources() {
    dispatchDestroy()
    val manager = notificationManager
    if (manager != null) {
      manager.b()
    }
    val binder = mediaBinder
    if (binder != null) {
      binder.a_3.clear()
      binder.g.removeCallbacksAndMessages(null)
      val callbacks = binder.h
      for (callback in callbacks as Set<*>) {
        a.a_2.l(callback as p1.n_2)
      }
      callbacks.clear()
      mediaBinder = null
    }
  }

  /**
   * The Service result is ignored and this always returns START_STICKY. For media button and
   * custom notification intents, it uses the registered session whose a.b equals the intent's data
   * URI, or else registers mediaSession. Media button intents are posted to the session's a.l
   * handler. A custom action needs a String action name and runs only when the notification
   * manager returns a controller for the session; its extras default to Bundle.EMPTY.
   */
  fun handleStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    super.onStartCommand(intent, flags, startId)
    if (intent != null) {
      if (actionFactory == null) {
        actionFactory = ServiceActionFactory(this)
      }
      val data = intent.data
      // Route media button and custom notification actions to the session
      if ("android.intent.action.MEDIA_BUTTON" == intent.action ||
        "androidx.media3.session.CUSTOM_NOTIFICATION_ACTION" == intent.action
      ) {
        var session: j0_2? = null
        if (data != null) {
          // The search runs under lock, and the first session whose a.b equals the data URI wins.
          session = synchronized(lock) {
            var match: j0_2? = null
            for (candidate in sessions.values) {
              val registered = candidate as j0_2
              if (Objects.equals(registered.a.b, data)) {
                match = registered
                break
              }
            }
            match
          }
        }
        if (session == null) {
          createMediaButtonControllerInfo(intent)
          session = mediaSession
          if (session == null) {
            if (!startIntentVerified) {
              ensureForeground()
              return Service.START_STICKY
            }
            return Service.START_STICKY
          }
          addSession(session)
        }
        if ("android.intent.action.MEDIA_BUTTON" == intent.action) {
          val impl = session.a
          impl.l.post(j3.d_2(impl, 27, intent))
        } else {
          val extras: BaseBundle? = intent.extras
          val actionValue = extras?.get("androidx.media3.session.EXTRAS_KEY_CUSTOM_NOTIFICATION_ACTION")
          val customAction = if (actionValue is String) actionValue else null
          if (customAction == null) {
            if (!startIntentVerified) {
              ensureForeground()
              return Service.START_STICKY
            }
            return Service.START_STICKY
          }
          val actionExtrasBundle: BaseBundle? = intent.extras
          val actionExtras = actionExtrasBundle?.get("androidx.media3.session.EXTRAS_KEY_CUSTOM_NOTIFICATION_ACTION_EXTRAS")
          val customExtras = if (actionExtras is Bundle) actionExtras else Bundle.EMPTY
          val manager = getMediaNotificationManager(null)
          val controller: y_2? = manager.c(session)
          if (controller != null) {
            h0.N_2.T(session.a.l, Ko(manager, session, customAction, customExtras, controller))
          }
        }
      }
      // Runs only until a uid has matched. A missing uid string compares as null, so it matches
      // only a null g. A mismatch logs and calls ensureForeground, which always ends with
      // stopSelf.
      if (!startIntentVerified && intent.hasExtra("androidx.media3.session.intent.uid")) {
        val uid = intent.getStringExtra("androidx.media3.session.intent.uid")
        startIntentVerified = Objects.equals(getMediaNotificationManager(null).g, uid)
        if (!startIntentVerified) {
          h0.a_2.m("MSessionService", "Terminating service that was started by a stale start intent")
          ensureForeground()
        }
      }
    }
    return Service.START_STICKY
  }
}
