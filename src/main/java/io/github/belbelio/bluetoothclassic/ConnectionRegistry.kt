/*
 * Keeps at most one Connection per device address, building its Link through the factory and
 * receiving that link's callbacks. The map and every connection flag change only under one shared
 * lock. User callbacks and RegistryEvents run only after the lock is released. The pending connect
 * callback goes to whichever outcome takes it first. onDisconnected fires only for connections
 * that had actually connected. Received text piles up in each connection's ReceiveBuffer until a
 * delimiter splits it or a read drains it.
 */
package io.github.belbelio.bluetoothclassic

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

class ConnectionRegistry(
  private val events: RegistryEvents,
  private val links: LinkFactory
) {
  private val lock = Any()
  private val connections = HashMap<String, Connection>()

  fun connect(address: String, uuid: String, secure: Boolean, done: (Throwable?) -> Unit) {
    val connection = Connection(address, uuid)
    connection.pending = done

    // An earlier connection to the same address is ended outside the lock. Its pending callback,
    // if any, fails with CONNECT_FAILED and its link stops, with no onDisconnected event.
    val previous = synchronized(lock) { connections.put(address, connection) }
    previous?.end()

    // On a factory error the entry is removed only if it is still this connection, since another
    // connect may already have replaced it.
    val link = try {
      links.create(address, uuid, secure, connection)
    } catch (t: Throwable) {
      synchronized(lock) {
        connection.ended = true
        connection.pending = null
        if (connections[address] === connection) {
          connections.remove(address)
        }
      }
      done(t)
      return
    }

    // A disconnect, closeAll or newer connect that ran before the link was stored found nothing
    // to stop, so the link is not started.
    val ended = synchronized(lock) {
      connection.link = link
      connection.ended
    }
    if (!ended) {
      link.connect()
    }
  }

  fun disconnect(address: String): Boolean {
    // Returns true whenever an entry existed; the event fires only if end() reports it had
    // connected.
    val removed = synchronized(lock) { connections.remove(address) } ?: return false
    if (removed.end()) {
      events.onDisconnected(address, removed.uuid, Message.MANUALLY_DISCONNECTED)
    }
    return true
  }

  fun disconnectAll() {
    val addresses = synchronized(lock) { connections.keys.toList() }
    for (address in addresses) {
      disconnect(address)
    }
  }

  /**
   * Unlike disconnectAll, emits no onDisconnected events.
   */
  fun closeAll() {
    val removed = synchronized(lock) {
      val list = connections.values.toList()
      connections.clear()
      list
    }
    for (connection in removed) {
      connection.end()
    }
  }

  fun isConnected(address: String): Boolean {
    synchronized(lock) {
      return connections[address]?.connected == true
    }
  }

  fun write(address: String, bytes: ByteArray) {
    val connection = synchronized(lock) { connections[address] }
      ?: throw BluetoothClassicException(ErrorCode.NO_CONNECTION, Message.NO_INTERFACE)
    if (connection.link?.write(bytes) != true) {
      throw BluetoothClassicException(ErrorCode.WRITE_FAILED, Message.WRITE_FAILED)
    }
  }

  /**
   * Sets the delimiter and the id that onData uses for split messages.
   */
  fun subscribe(address: String, interfaceId: String, delimiter: String) {
    synchronized(lock) {
      val connection = connections[address]
        ?: throw BluetoothClassicException(ErrorCode.NO_CONNECTION, Message.NO_INTERFACE)
      connection.delimiter = delimiter
      connection.dataInterfaceId = interfaceId
    }
  }

  /**
   * Without a delimiter, onData still appends to the buffer but splits nothing, leaving the text
   * for read calls.
   */
  fun unsubscribe(address: String) {
    synchronized(lock) { connections[address]?.delimiter = null }
  }

  fun subscribeRaw(address: String, interfaceId: String) {
    synchronized(lock) {
      val connection = connections[address]
        ?: throw BluetoothClassicException(ErrorCode.NO_CONNECTION, Message.NO_INTERFACE)
      connection.rawInterfaceId = interfaceId
    }
  }

  fun unsubscribeRaw(address: String) {
    synchronized(lock) { connections[address]?.rawInterfaceId = null }
  }

  /**
   * Readers return 0 or an empty string when no entry exists.
   */
  fun available(address: String): Int = buffer(address)?.available() ?: 0

  fun read(address: String): String = buffer(address)?.read() ?: ""

  fun readUntil(address: String, delimiter: String): String =
    buffer(address)?.readUntil(delimiter) ?: ""

  fun clear(address: String) {
    buffer(address)?.clear()
  }

  private fun buffer(address: String): ReceiveBuffer? =
    synchronized(lock) { connections[address]?.buffer }

  private inner class Connection(val address: String, val uuid: String) : LinkListener {
    val buffer = ReceiveBuffer()
    /**
     * Keeps the bytes of a character split across chunks until the rest arrives.
     */
    private val decoder = Charsets.UTF_8.newDecoder()
      .onMalformedInput(CodingErrorAction.REPLACE)
      .onUnmappableCharacter(CodingErrorAction.REPLACE)
    private var partial = ByteArray(0)

    /**
     * Messages are tagged with the address until subscribe sets an id.
     */
    var dataInterfaceId: String = address
    var delimiter: String? = null
    var rawInterfaceId: String? = null

    var link: Link? = null
    /**
     * Each of onConnected, onConnectFailed and end takes and clears it under the lock, so among
     * them only the first gets it.
     */
    var pending: ((Throwable?) -> Unit)? = null
    var connected = false
    var ended = false

    override fun onConnected() {
      val done: ((Throwable?) -> Unit)?
      synchronized(lock) {
        if (ended) {
          return
        }
        connected = true
        done = pending
        pending = null
      }
      done?.invoke(null)
    }

    override fun onConnectFailed(message: String) {
      val done: ((Throwable?) -> Unit)?
      synchronized(lock) {
        if (ended) {
          return
        }
        ended = true
        if (connections[address] === this) {
          connections.remove(address)
        }
        done = pending
        pending = null
      }
      done?.invoke(BluetoothClassicException(ErrorCode.CONNECT_FAILED, message))
    }

    override fun onConnectionLost(message: String) {
      synchronized(lock) {
        // A loss before onConnected or after end reports nothing.
        if (ended || !connected) {
          return
        }
        ended = true
        connected = false
        if (connections[address] === this) {
          connections.remove(address)
        }
      }
      events.onDisconnected(address, uuid, message)
    }

    override fun onData(bytes: ByteArray) {
      val messages: List<String>
      val dataId: String
      val rawId: String?
      synchronized(lock) {
        if (ended) {
          return
        }
        // Example: with delimiter ";", chunk "a;b" emits "a;" and leaves "b" buffered for a later
        // chunk.
        val input = ByteBuffer.wrap(partial + bytes)
        val output = CharBuffer.allocate(input.remaining())
        decoder.decode(input, output, false)
        partial = ByteArray(input.remaining()).also { input.get(it) }
        buffer.append(String(output.array(), 0, output.position()))
        val streamDelimiter = delimiter
        messages = if (streamDelimiter == null) emptyList() else buffer.readMessages(streamDelimiter)
        dataId = dataInterfaceId
        rawId = rawInterfaceId
      }

      for (message in messages) {
        events.onData(address, dataId, message)
      }
      if (rawId != null) {
        events.onRawData(address, rawId, bytes)
      }
    }

    /**
     * Does not remove the map entry, which callers handle. Returns whether it was connected, so a
     * second call returns false.
     */
    fun end(): Boolean {
      var wasConnected: Boolean
      var done: ((Throwable?) -> Unit)?
      synchronized(lock) {
        wasConnected = connected
        ended = true
        connected = false
        done = pending
        pending = null
      }
      link?.stop()
      done?.invoke(BluetoothClassicException(ErrorCode.CONNECT_FAILED, Message.UNABLE_TO_CONNECT))
      return wasConnected
    }
  }
}
