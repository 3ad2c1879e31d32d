/*
 * Human-readable texts used as exception messages or disconnect reasons.
 */
package io.github.belbelio.bluetoothclassic

/* User-facing error messages. */
object Message {
  const val NO_INTERFACE = "No Interface"
  const val UNABLE_TO_CONNECT = "Unable to connect to device"
  const val MANUALLY_DISCONNECTED = "Device was manually disconnected"
  /**
   * Sent by RfcommLink when its read loop ends after a successful connect.
   */
  const val CONNECTION_LOST = "Device connection was lost"
  const val WRITE_FAILED = "Unable to write to device"
  const val SCAN_DENIED = "Bluetooth scan permission not granted."
  /**
   * Reported when opening the socket throws SecurityException.
   */
  const val CONNECT_DENIED = "Bluetooth Connect permission not granted."
  const val BLUETOOTH_DISABLED = "Bluetooth is disabled."
  const val NOT_ENABLED_BY_USER = "User did not enable Bluetooth"
  const val LOCATION_DENIED = "Location permission not granted."
}
