/*
 * Transport contract: connect starts it, stop ends it, write reports success.
 */
package io.github.belbelio.bluetoothclassic

interface Link {
  val connected: Boolean

  fun connect()

  fun write(bytes: ByteArray): Boolean

  fun stop()
}
