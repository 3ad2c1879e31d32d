/*
 * A failure that carries its own error code, one of ErrorCode's, so reject can pass it on.
 */
package io.github.belbelio.bluetoothclassic

class BluetoothClassicException(val code: String, override val message: String) : Exception(message)
