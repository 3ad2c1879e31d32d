/*
 * Callbacks a Link makes; RfcommLink calls them from its reader thread.
 */
package io.github.belbelio.bluetoothclassic

interface LinkListener {
  fun onConnected()

  fun onConnectFailed(message: String)

  fun onConnectionLost(message: String)

  fun onData(bytes: ByteArray)
}
