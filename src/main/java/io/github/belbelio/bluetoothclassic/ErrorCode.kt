/*
 * Error code strings carried by BluetoothClassicException; each value equals its constant's name.
 */
package io.github.belbelio.bluetoothclassic

/* Stable error codes. */
object ErrorCode {
  const val BLUETOOTH_UNAVAILABLE = "BLUETOOTH_UNAVAILABLE"
  const val BLUETOOTH_DISABLED = "BLUETOOTH_DISABLED"
  const val PERMISSION_DENIED = "PERMISSION_DENIED"
  const val DISCOVERY_FAILED = "DISCOVERY_FAILED"
  const val INVALID_ARGUMENT = "INVALID_ARGUMENT"
  const val NOT_OPEN = "NOT_OPEN"
  const val WRITE_FAILED = "WRITE_FAILED"
  /**
   * Thrown by ConnectionRegistry when an address has no entry.
   */
  const val NO_CONNECTION = "NO_CONNECTION"
  const val CONNECT_FAILED = "CONNECT_FAILED"
  const val PICKER_FAILED = "PICKER_FAILED"
  const val PICKER_CANCELLED = "PICKER_CANCELLED"
  const val PICKER_NOT_FOUND = "PICKER_NOT_FOUND"
}
