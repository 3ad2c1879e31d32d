/*
 * Builds a Link that reports its events to the given listener.
 */
package io.github.belbelio.bluetoothclassic

fun interface LinkFactory {
  fun create(address: String, uuid: String, secure: Boolean, listener: LinkListener): Link
}
