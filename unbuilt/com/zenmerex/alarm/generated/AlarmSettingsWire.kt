/*
 * Holds one alarm's settings and converts them to and from a flat positional list for the
 * generated Flutter bindings. `toList` writes the fields in a fixed order, and `fromList` reads
 * them back by the same indexes, so the two must change together. Equality and hashing both work
 * on the list form, so nested settings objects are compared by their contents.
 */
package com.zenmerex.alarm.generated

data class AlarmSettingsWire(
  val id: Long,
  val millisecondsSinceEpoch: Long,
  val assetAudioPath: String? = null,
  val volumeSettings: VolumeSettingsWire,
  val notificationSettings: NotificationSettingsWire,
  val loopAudio: Boolean,
  val vibrate: Boolean,
  val warningNotificationOnKill: Boolean,
  val androidFullScreenIntent: Boolean,
  val allowAlarmOverlap: Boolean,
  val allowSameSecondScheduling: Boolean,
  val iOSBackgroundAudio: Boolean,
  val androidStopAlarmOnTermination: Boolean,
  val preferConnectedAudioDevice: Boolean,
  val androidSnoozeDurationMillis: Long? = null,
  val androidStaleAfterMillis: Long? = null
) {
  /**
   * Rejects other types first, then takes the identity shortcut, then deep-compares both list
   * forms.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is AlarmSettingsWire) {
      return false
    }
    if (this === other) {
      return true
    }
    return FlutterBindingsPigeonUtils.deepEquals(toList(), other.toList())
  }

  /**
   * Combines the hash codes of the elements in list order, so it agrees with `equals` as long as
   * the nested objects hash consistently.
   */
  override fun hashCode(): Int = toList().hashCode()

  /**
   * The position of each field here is its wire index: index 0 is `id` and index 15 is
   * `androidStaleAfterMillis`, and `fromList` must use the same numbers. Adding a field means
   * appending it here and reading the next index there.
   */
  fun toList(): List<Any?> {
    return listOf(
      id,
      millisecondsSinceEpoch,
      assetAudioPath,
      volumeSettings,
      notificationSettings,
      loopAudio,
      vibrate,
      warningNotificationOnKill,
      androidFullScreenIntent,
      allowAlarmOverlap,
      allowSameSecondScheduling,
      iOSBackgroundAudio,
      androidStopAlarmOnTermination,
      preferConnectedAudioDevice,
      androidSnoozeDurationMillis,
      androidStaleAfterMillis,
    )
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): AlarmSettingsWire {
      // A list shorter than 16 elements fails on indexing, and an element of the wrong type fails
      // its cast, so malformed input throws instead of producing partial settings.
      val id = pigeonVar_list[0] as Long
      val millisecondsSinceEpoch = pigeonVar_list[1] as Long
      // Only the casts with a `?` accept null, so a null at any other index throws.
      val assetAudioPath = pigeonVar_list[2] as String?
      val volumeSettings = pigeonVar_list[3] as VolumeSettingsWire
      val notificationSettings = pigeonVar_list[4] as NotificationSettingsWire
      val loopAudio = pigeonVar_list[5] as Boolean
      val vibrate = pigeonVar_list[6] as Boolean
      val warningNotificationOnKill = pigeonVar_list[7] as Boolean
      val androidFullScreenIntent = pigeonVar_list[8] as Boolean
      val allowAlarmOverlap = pigeonVar_list[9] as Boolean
      val allowSameSecondScheduling = pigeonVar_list[10] as Boolean
      val iOSBackgroundAudio = pigeonVar_list[11] as Boolean
      val androidStopAlarmOnTermination = pigeonVar_list[12] as Boolean
      val preferConnectedAudioDevice = pigeonVar_list[13] as Boolean
      // Both optional durations are read as nullable, matching their `null` defaults in the
      // constructor.
      val androidSnoozeDurationMillis = pigeonVar_list[14] as Long?
      val androidStaleAfterMillis = pigeonVar_list[15] as Long?
      return AlarmSettingsWire(id, millisecondsSinceEpoch, assetAudioPath, volumeSettings, notificationSettings, loopAudio, vibrate, warningNotificationOnKill, androidFullScreenIntent, allowAlarmOverlap, allowSameSecondScheduling, iOSBackgroundAudio, androidStopAlarmOnTermination, preferConnectedAudioDevice, androidSnoozeDurationMillis, androidStaleAfterMillis)
    }
  }
}
