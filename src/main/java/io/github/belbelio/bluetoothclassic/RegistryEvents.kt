/*
 * Events ConnectionRegistry emits outside its lock, keyed by device address.
 */
package io.github.belbelio.bluetoothclassic

interface RegistryEvents {
  fun onData(address: String, interfaceId: String, text: String)

  fun onDisconnected(address: String, interfaceId: String, message: String)

  fun onRawData(address: String, interfaceId: String, bytes: ByteArray)
}
