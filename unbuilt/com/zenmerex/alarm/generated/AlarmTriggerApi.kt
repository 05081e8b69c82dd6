/*
 * Sends three kinds of notification from the host side to Dart: an alarm rang, an alarm stopped,
 * or a general alarm event. Each send builds a channel name from a fixed prefix plus an optional
 * suffix, opens a channel on the stored messenger with the shared codec, and sends the argument
 * wrapped in a one-element list. The reply goes to a private handler that turns it into a `Result`
 * for the caller's callback. A list with more than one element becomes a `FlutterError`, any other
 * list counts as success, and a reply that is not a list becomes a connection error.
 */
package com.zenmerex.alarm.generated

import A0.u_2

import R3.f_2
import R3.l_2

/**
 * Sends alarm notifications from the host to Dart.
 */
class AlarmTriggerApi(
  private val binaryMessenger: f_2,
  private val messageChannelSuffix: String = ""
) {
  /**
   * The codec is created lazily on first use and then shared by every instance.
   */
  companion object {
    /** The codec used by AlarmTriggerApi. */
    val codec: l_2<Any?> by lazy {
      FlutterBindingsPigeonCodec()
    }
    /**
     * When the reply list has more than one element, it is read as error code, message and
     * optional details. An empty or one-element list means success.
     */
    private fun alarmStoppedHandler(callback: (Result<Unit>) -> Unit, channelName: String, message: Any?) {
      if (message is List<*>) {
        if (message.size > 1) {
          callback(Result.failure(FlutterError(message[0] as String, message[1] as String, message[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(FlutterBindingsPigeonUtils.createConnectionError(channelName)))
      }
    }
    /**
     * Applies the same reply rules as `alarmStoppedHandler`.
     */
    private fun alarmRangHandler(callback: (Result<Unit>) -> Unit, channelName: String, message: Any?) {
      if (message is List<*>) {
        if (message.size > 1) {
          callback(Result.failure(FlutterError(message[0] as String, message[1] as String, message[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(FlutterBindingsPigeonUtils.createConnectionError(channelName)))
      }
    }
    /**
     * Applies the same reply rules as `alarmStoppedHandler`.
     */
    private fun alarmEventHandler(callback: (Result<Unit>) -> Unit, channelName: String, message: Any?) {
      if (message is List<*>) {
        if (message.size > 1) {
          callback(Result.failure(FlutterError(message[0] as String, message[1] as String, message[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(FlutterBindingsPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
  /** Notifies Dart that the alarm with the given id rang. */
  fun alarmRang(idArg: Long, callback: (Result<Unit>) -> Unit) {
    // A suffix is appended after a dot: with suffix `x` the name ends in `alarmRang.x`, and an
    // empty suffix adds nothing.
    val channelName = "dev.flutter.pigeon.alarm.AlarmTriggerApi.alarmRang${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
    // A new channel object is built on every call. Only the name, messenger and codec carry over
    // between calls.
    val channel = u_2(binaryMessenger, channelName, codec, null)
    channel.C(listOf(idArg)) { alarmRangHandler(callback, channelName, it) }
  }
  /** Notifies Dart that the alarm with the given id stopped. */
  fun alarmStopped(idArg: Long, callback: (Result<Unit>) -> Unit) {
    val channelName = "dev.flutter.pigeon.alarm.AlarmTriggerApi.alarmStopped${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
    val channel = u_2(binaryMessenger, channelName, codec, null)
    channel.C(listOf(idArg)) { alarmStoppedHandler(callback, channelName, it) }
  }
  /** Sends an alarm event to Dart. */
  fun alarmEvent(eventArg: AlarmEventWire, callback: (Result<Unit>) -> Unit) {
    val channelName = "dev.flutter.pigeon.alarm.AlarmTriggerApi.alarmEvent${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
    val channel = u_2(binaryMessenger, channelName, codec, null)
    // The event object itself goes into the list, so the codec has to encode it.
    channel.C(listOf(eventArg)) { alarmEventHandler(callback, channelName, it) }
  }
}
