/*
 * Implements Link over an Android RFCOMM socket. connect starts a daemon thread that opens the
 * socket, reports onConnected, then reads chunks until end of stream or an IOException, and
 * finally reports onConnectionLost. Opening tries the service-record socket first, then a
 * fallback. stop may run on any thread; the volatile stopped flag and shared socket field let it
 * close whichever socket the worker is using.
 */
package io.github.belbelio.bluetoothclassic

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import java.util.UUID

class RfcommLink(
  private val adapter: BluetoothAdapter,
  private val device: BluetoothDevice,
  private val uuid: UUID,
  private val secure: Boolean,
  private val listener: LinkListener
) : Link {
  @Volatile private var linked = false
  @Volatile private var stopped = false
  @Volatile private var socket: BluetoothSocket? = null

  override val connected: Boolean
    get() = linked

  override fun connect() {
    Thread(::run, "bluetooth-classic-${device.address}")
      .apply { isDaemon = true }
      .start()
  }

  override fun write(bytes: ByteArray): Boolean {
    // Writes only while linked; false means not connected or the stream threw.
    val active = socket?.takeIf { connected } ?: return false
    return try {
      active.outputStream.write(bytes)
      true
    } catch (exception: IOException) {
      Log.e(TAG, "write failed", exception)
      false
    }
  }

  /**
   * Closing the socket makes a blocked connect or read on the worker thread fail with an
   * IOException.
   */
  override fun stop() {
    stopped = true
    linked = false
    socket?.let(::close)
  }

  private fun run() {
    val opened = try {
      open()
    } catch (exception: SecurityException) {
      Log.e(TAG, "connect refused", exception)
      listener.onConnectFailed(Message.CONNECT_DENIED)
      return
    }
    // Also reached after stop; Connection ignores onConnectFailed once ended.
    if (opened == null) {
      listener.onConnectFailed(Message.UNABLE_TO_CONNECT)
      return
    }

    linked = true
    listener.onConnected()

    // Each chunk is copied to its exact length because the array is reused on the next read.
    val buffer = ByteArray(1024)
    try {
      val input = opened.inputStream
      while (true) {
        val count = input.read(buffer)
        if (count < 0) {
          break
        }
        if (count > 0) {
          listener.onData(buffer.copyOf(count))
        }
      }
    } catch (exception: IOException) {
      Log.i(TAG, "disconnected: ${exception.message}")
    }

    // Reached on remote close and after stop(); Connection reports the loss only if it had
    // connected and was not ended.
    linked = false
    close(opened)
    listener.onConnectionLost(Message.CONNECTION_LOST)
  }

  private fun open(): BluetoothSocket? {
    // Cancelling discovery first keeps an ongoing scan from slowing the connect.
    adapter.cancelDiscovery()

    val modern = try {
      if (secure) device.createRfcommSocketToServiceRecord(uuid)
      else device.createInsecureRfcommSocketToServiceRecord(uuid)
    } catch (exception: IOException) {
      Log.e(TAG, "socket create failed", exception)
      null
    }
    if (modern != null && attempt(modern)) {
      return modern
    }
    if (stopped) {
      return null
    }

    // Fall back to the hidden channel-1 RFCOMM socket factory.
    val fallback = try {
      @Suppress("DiscouragedPrivateApi")
      val method = device.javaClass
        .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
      method.invoke(device, 1) as BluetoothSocket
    } catch (exception: ReflectiveOperationException) {
      Log.e(TAG, "fallback socket create failed", exception)
      return null
    }

    return if (attempt(fallback)) fallback else null
  }

  private fun attempt(candidate: BluetoothSocket): Boolean {
    // Published before connecting so stop() can close this candidate mid-connect. stopped is
    // checked both before and after the blocking connect to catch a stop at either point.
    socket = candidate
    if (stopped) {
      close(candidate)
      return false
    }

    return try {
      candidate.connect()
      if (stopped) {
        close(candidate)
        false
      } else {
        true
      }
    } catch (exception: IOException) {
      Log.e(TAG, "connect failed: ${exception.message}")
      close(candidate)
      false
    }
  }

  private fun close(target: BluetoothSocket) {
    try {
      target.close()
    } catch (exception: IOException) {
      Log.e(TAG, "close failed", exception)
    }
  }

  private companion object {
    const val TAG = "BluetoothClassic"
  }
}
