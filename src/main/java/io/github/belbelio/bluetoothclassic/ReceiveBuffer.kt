/*
 * Accumulates received text and hands it out whole or in delimiter-ended pieces. Every method
 * locks the buffer itself, so readMessages calls readUntil under the same monitor.
 */
package io.github.belbelio.bluetoothclassic

class ReceiveBuffer {
  private val text = StringBuilder()

  @Synchronized
  fun append(received: String) {
    text.append(received)
  }

  @Synchronized
  fun available(): Int = text.length

  @Synchronized
  fun read(): String {
    val all = text.toString()
    text.setLength(0)
    return all
  }

  @Synchronized
  fun readUntil(delimiter: String): String? {
    if (delimiter.isEmpty()) {
      return null
    }
    val index = text.indexOf(delimiter)
    if (index < 0) {
      return null
    }
    // The returned piece keeps its delimiter: for "ok;rest" and ";" it returns "ok;" and leaves
    // "rest".
    val end = index + delimiter.length
    val message = text.substring(0, end)
    text.delete(0, end)
    return message
  }

  @Synchronized
  fun readMessages(delimiter: String): List<String> {
    val messages = mutableListOf<String>()
    while (true) {
      val message = readUntil(delimiter) ?: break
      messages.add(message)
    }
    return messages
  }

  @Synchronized
  fun clear() {
    text.setLength(0)
  }
}
