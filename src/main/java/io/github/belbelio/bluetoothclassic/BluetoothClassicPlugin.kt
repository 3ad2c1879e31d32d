/*
 * Exposes Android Bluetooth Classic to a Capacitor app: it lists bonded devices, scans for
 * unpaired ones, opens RFCOMM links through a registry, and moves text or Base64 bytes in both
 * directions. JS calls come in as PluginCalls. Connection work is handed to the registry built in
 * load, and registry callbacks come back out as "data", "rawData" and "disconnected" events. Scan
 * results go out as "deviceDiscovered" events and as one array shared by every call waiting on the
 * same scan. Calls that need permissions either run at once or request the missing aliases and
 * resume in a @PermissionCallback named by string. Failures are thrown as exceptions and turned
 * into coded rejections by reject.
 */
package io.github.belbelio.bluetoothclassic

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

/**
 * These aliases are the names passed to getPermissionState and requestPermissionForAliases below;
 * PermissionPolicy decides which of them apply at a given SDK level.
 */
@CapacitorPlugin(
    name = "BluetoothClassic",
    permissions = [
        Permission(
            alias = "bluetooth",
            strings = [
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT,
            ],
        ),
        Permission(
            alias = "location",
            strings = [android.Manifest.permission.ACCESS_FINE_LOCATION],
        ),
        Permission(
            alias = "coarseLocation",
            strings = [android.Manifest.permission.ACCESS_COARSE_LOCATION],
        ),
        Permission(
            alias = "backgroundLocation",
            strings = [android.Manifest.permission.ACCESS_BACKGROUND_LOCATION],
        ),
    ],
)
class BluetoothClassicPlugin : Plugin() {
    // All link state lives in the registry; this class maps it onto JS.
    private lateinit var registry: ConnectionRegistry

    /**
     * Runs before any plugin method can use registry. The links lambda is what the registry
     * calls to open a link, and its failures are thrown as BluetoothClassicException so each keeps
     * its own code when it reaches reject.
     */
    override fun load() {
        registry = ConnectionRegistry(
            events = object : RegistryEvents {
                override fun onData(address: String, interfaceId: String, text: String) {
                    notifyListeners("data", JSObject()
                        .put("deviceId", address)
                        .put("interfaceId", interfaceId)
                        .put("data", text))
                }

                override fun onRawData(address: String, interfaceId: String, bytes: ByteArray) {
                    // Bytes are sent to JS as Base64 text; write decodes the same encoding coming
                    // the other way.
                    notifyListeners("rawData", JSObject()
                        .put("deviceId", address)
                        .put("interfaceId", interfaceId)
                        .put("data", Base64.getEncoder().encodeToString(bytes)))
                }

                override fun onDisconnected(address: String, interfaceId: String, message: String) {
                    notifyListeners("disconnected", JSObject()
                        .put("deviceId", address)
                        .put("interfaceId", interfaceId)
                        .put("message", message))
                }
            },
            links = { address, uuid, secure, listener ->
                val adapter = adapter() ?: throw BluetoothClassicException(
                    "BLUETOOTH_UNAVAILABLE",
                    "This device has no Bluetooth.",
                )
                RfcommLink(
                    adapter = adapter,
                    // A malformed address is a caller mistake, not a runtime
                    // connect failure.
                    device = try {
                        adapter.getRemoteDevice(address)
                    } catch (e: IllegalArgumentException) {
                        throw BluetoothClassicException(
                            "INVALID_ARGUMENT",
                            "Could not connect to $address",
                        )
                    },
                    uuid = try {
                        // UUID.fromString needs the full dashed form, so a short id such as "1101"
                        // ends up in the INVALID_ARGUMENT branch.
                        UUID.fromString(uuid)
                    } catch (e: IllegalArgumentException) {
                        throw BluetoothClassicException(
                            "INVALID_ARGUMENT",
                            "$uuid is not a UUID",
                        )
                    },
                    secure = secure,
                    listener = listener,
                )
            },
        )
    }

    override fun handleOnDestroy() {
        // The guard avoids touching registry if load never ran. finishDiscovery(null) then
        // unregisters any scan receiver and resolves waiting discovery calls with what was found
        // so far.
        if (::registry.isInitialized) registry.closeAll()
        finishDiscovery(null)
        super.handleOnDestroy()
    }

    // --- Discovery ---------------------------------------------------------

    @PluginMethod
    fun list(call: PluginCall) {
        // With nothing missing, listBonded runs at once; otherwise Capacitor stores the call and
        // later invokes the method whose name matches the string, so renaming listAfterPermissions
        // breaks this path.
        withPermissions(call, "listAfterPermissions") { listBonded(call) }
    }

    @PermissionCallback
    private fun listAfterPermissions(call: PluginCall) {
        afterPermissions(call) { listBonded(call) }
    }

    @PluginMethod
    fun discoverUnpaired(call: PluginCall) {
        withPermissions(call, "discoverAfterPermissions") { discover(call) }
    }

    @PermissionCallback
    private fun discoverAfterPermissions(call: PluginCall) {
        afterPermissions(call) { discover(call) }
    }

    private fun listBonded(call: PluginCall) {
        val adapter = adapter() ?: throw BluetoothClassicException(
            "BLUETOOTH_UNAVAILABLE",
            "This device has no Bluetooth.",
        )
        val devices = JSArray()
        // A null bonded set is treated as empty, so the call resolves with an empty devices array.
        for (device in adapter.bondedDevices ?: emptySet()) {
            devices.put(toJs(device))
        }
        call.resolve(JSObject().put("devices", devices))
    }

    // Discovery state is shared between plugin calls and the receiver;
    // every access goes through discoveryLock.
    private var discoveryReceiver: BroadcastReceiver? = null
    /**
     * Every call waiting on the running scan; all are answered together by finishDiscovery.
     */
    private val discoveryCalls = mutableListOf<PluginCall>()
    /**
     * Results of the current scan only; replaced with a new array when a new scan starts.
     */
    private var discovered = JSArray()
    private val discoveryLock = Any()

    /**
     * Two calls arriving together share one scan. The first registers the receiver and starts
     * discovery. The second is appended and returns. Both get the same devices array when
     * ACTION_DISCOVERY_FINISHED arrives.
     */
    private fun discover(call: PluginCall) {
        val adapter = adapter() ?: throw BluetoothClassicException(
            "BLUETOOTH_UNAVAILABLE",
            "This device has no Bluetooth.",
        )
        synchronized(discoveryLock) {
            discoveryCalls += call
            // A scan is already running; this call is answered when it ends.
            if (discoveryReceiver != null) return
            // A new array rather than clearing the old one, so an array already handed to finished
            // calls is never changed.
            discovered = JSArray()
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    when (intent.action) {
                        BluetoothDevice.ACTION_FOUND -> {
                            val device = IntentCompat.getParcelableExtra(
                                intent,
                                BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice::class.java,
                            ) ?: return
                            // Reading the device name can throw SecurityException without the
                            // connect permission; such a device is skipped instead of ending the
                            // scan.
                            val info = try { toJs(device) } catch (e: SecurityException) { return }
                            synchronized(discoveryLock) { discovered.put(info) }
                            // The event is sent outside the lock, so listener work never holds up
                            // finishDiscovery.
                            notifyListeners("deviceDiscovered", info)
                        }
                        BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> finishDiscovery(null)
                    }
                }
            }
            discoveryReceiver = receiver
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            // The receiver is registered before startDiscovery, so no early ACTION_FOUND broadcast
            // is missed.
            ContextCompat.registerReceiver(
                context,
                receiver,
                filter,
                ContextCompat.RECEIVER_EXPORTED,
            )
        }
        // A failed start must not strand the caller.
        val started = try {
            adapter.startDiscovery()
        } catch (e: SecurityException) {
            false
        }
        // A failed start rejects every queued call, including any that joined after the receiver
        // was registered.
        if (!started) finishDiscovery("Discovery could not be started.")
    }

    /**
     * The lock is held only to take a snapshot; calls are answered outside it. Repeat calls are
     * harmless: once the receiver is null and the list is empty, nothing is unregistered or
     * answered.
     */
    private fun finishDiscovery(failure: String?) {
        val calls: List<PluginCall>
        val found: JSArray
        synchronized(discoveryLock) {
            discoveryReceiver?.let {
                // An IllegalArgumentException here means the receiver is no longer registered,
                // which is ignored.
                try { context.unregisterReceiver(it) } catch (_: IllegalArgumentException) {}
            }
            discoveryReceiver = null
            calls = discoveryCalls.toList()
            discoveryCalls.clear()
            found = discovered
        }
        for (call in calls) {
            if (failure == null) {
                call.resolve(JSObject().put("devices", found))
            } else {
                call.reject(failure, "DISCOVERY_FAILED")
            }
        }
    }

    /**
     * Null when the service is not a BluetoothManager or the device has no adapter; callers map
     * null to BLUETOOTH_UNAVAILABLE or to false.
     */
    private fun adapter() =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter

    // --- Connections -------------------------------------------------------

    @PluginMethod
    fun connect(call: PluginCall) = guarded(call) {
        val address = deviceId(call)
        // Only the first entry of interfaces is used, for example
        // "00001101-0000-1000-8000-00805F9B34FB" from a one-element array; an empty or missing
        // array is rejected.
        val interfaceId = call.getArray("interfaces")?.toList<Any>()?.firstOrNull()?.toString()
            ?: throw BluetoothClassicException("INVALID_ARGUMENT", "interfaces is required")
        val adapter = adapter() ?: throw BluetoothClassicException(
            "BLUETOOTH_UNAVAILABLE",
            "This device has no Bluetooth.",
        )
        if (!adapter.isEnabled) {
            throw BluetoothClassicException("BLUETOOTH_DISABLED", "Bluetooth is disabled.")
        }
        // Links are secure unless insecure is true. The call is answered only when the registry
        // reports back, with a null error meaning success.
        registry.connect(address, interfaceId, secure = !call.getBoolean("insecure", false)!!) { error ->
            if (error == null) call.resolve() else reject(call, error)
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) = guarded(call) {
        registry.disconnect(deviceId(call))
        call.resolve()
    }

    @PluginMethod
    fun disconnectAll(call: PluginCall) = guarded(call) {
        registry.disconnectAll()
        call.resolve()
    }

    @PluginMethod
    fun isConnected(call: PluginCall) = guarded(call) {
        // Any exception thrown by the registry rejects the call rather than resolving it.
        call.resolve(JSObject().put("connected", registry.isConnected(deviceId(call))))
    }

    // --- Bluetooth state ---------------------------------------------------

    @PluginMethod
    fun isEnabled(call: PluginCall) = guarded(call) {
        // A device without an adapter reports false instead of rejecting.
        call.resolve(JSObject().put("enabled", adapter()?.isEnabled ?: false))
    }

    @PluginMethod
    fun enable(call: PluginCall) = guarded(call) {
        // The string must match the name of the @ActivityCallback method below.
        startActivityForResult(call, Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), "enableAnswered")
    }

    @ActivityCallback
    private fun enableAnswered(call: PluginCall?, result: ActivityResult) {
        // With no saved call there is nothing left to answer.
        call ?: return
        if (result.resultCode == Activity.RESULT_OK) {
            call.resolve()
        } else {
            call.reject("User did not enable Bluetooth", "BLUETOOTH_DISABLED")
        }
    }

    @PluginMethod
    fun showBluetoothSettings(call: PluginCall) = guarded(call) {
        activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        // Resolves as soon as the settings screen is launched, without waiting for the user.
        call.resolve()
    }

    @PluginMethod
    fun getBluetoothState(call: PluginCall) {
        // Only the iOS implementation reports an adapter state.
        call.unimplemented("getBluetoothState is iOS only.")
    }

    // --- Permissions -------------------------------------------------------

    private val targetSdk: Int
        get() = context.applicationInfo.targetSdkVersion

    /**
     * Read from the plugin config; defaults to false, so background location is never requested
     * unless enabled there.
     */
    private val backgroundLocation: Boolean
        get() = getConfig().getBoolean("accessBackgroundLocation", false)

    /**
     * Background location counts only when the config enables it and includeOptional is true; only
     * aliases that are not yet granted are kept.
     */
    private fun missingAliases(includeOptional: Boolean): List<String> =
        PermissionPolicy.requiredAliases(
            Build.VERSION.SDK_INT,
            targetSdk,
            backgroundLocation && includeOptional,
        ).filter { getPermissionState(it) != PermissionState.GRANTED }

    private fun withPermissions(call: PluginCall, callbackName: String, then: () -> Unit) {
        val missing = missingAliases(includeOptional = true)
        if (missing.isEmpty()) {
            try { then() } catch (e: Throwable) { reject(call, e) }
            return
        }
        // Capacitor keeps the call and invokes callbackName after the user answers.
        requestPermissionForAliases(missing.toTypedArray(), call, callbackName)
    }

    private fun afterPermissions(call: PluginCall, then: () -> Unit) {
        // Only required permissions decide; optional background location
        // is not checked here.
        deniedMessage()?.let { call.reject(it, "PERMISSION_DENIED"); return }
        // Because background location is not checked, a denial of it alone still lets the list or
        // scan run.
        try { then() } catch (e: Throwable) { reject(call, e) }
    }

    private fun deniedMessage(): String? {
        // Only the first missing required alias chooses the message.
        val missing = missingAliases(includeOptional = false).firstOrNull() ?: return null
        if (missing == "bluetooth") {
            // The alias covers both scan and connect, so if scan is granted the missing one must
            // be connect.
            return if (granted(android.Manifest.permission.BLUETOOTH_SCAN)) {
                "Bluetooth Connect permission not granted."
            } else {
                "Bluetooth scan permission not granted."
            }
        }
        // Any other missing alias is a location alias.
        return "Location permission not granted."
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    @PluginMethod
    override fun checkPermissions(call: PluginCall) {
        call.resolve(permissionStatus())
    }

    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        // Only ask for the aliases that are still missing.
        val missing = missingAliases(includeOptional = true)
        // With everything already granted, the current status is returned without showing a
        // prompt.
        if (missing.isEmpty()) {
            call.resolve(permissionStatus())
            return
        }
        requestPermissionForAliases(missing.toTypedArray(), call, "permissionsAnswered")
    }

    @PermissionCallback
    private fun permissionsAnswered(call: PluginCall) {
        call.resolve(permissionStatus())
    }

    /**
     * Background location is not reported; only the bluetooth alias and whichever location alias
     * applies are.
     */
    private fun permissionStatus(): JSObject {
        // Permissions that do not apply at this API level report as granted.
        val sdk = Build.VERSION.SDK_INT
        // For example, wherever bluetoothIsRuntime is false, bluetooth reports GRANTED without
        // checking its alias.
        val bluetooth = if (PermissionPolicy.bluetoothIsRuntime(sdk, targetSdk)) {
            getPermissionState("bluetooth")
        } else {
            PermissionState.GRANTED
        }
        val location = PermissionPolicy.locationAlias(sdk, targetSdk)
            ?.let { getPermissionState(it) }
            ?: PermissionState.GRANTED
        return JSObject()
            .put("bluetooth", bluetooth.toString())
            .put("location", location.toString())
    }

    // --- Read stream -------------------------------------------------------

    @PluginMethod fun subscribe(call: PluginCall) = guarded(call) {
        // Unlike most calls here, a missing delimiter is rejected before the registry is touched.
        val delimiter = call.getString("delimiter")
            ?: throw BluetoothClassicException("INVALID_ARGUMENT", "delimiter is required")
        registry.subscribe(deviceId(call), interfaceId(call), delimiter)
        call.resolve()
    }

    @PluginMethod fun unsubscribe(call: PluginCall) = guarded(call) {
        // Only deviceId is used here, while subscribe also takes an interfaceId.
        registry.unsubscribe(deviceId(call)); call.resolve()
    }

    @PluginMethod fun subscribeRaw(call: PluginCall) = guarded(call) {
        registry.subscribeRaw(deviceId(call), interfaceId(call)); call.resolve()
    }

    @PluginMethod fun unsubscribeRaw(call: PluginCall) = guarded(call) {
        registry.unsubscribeRaw(deviceId(call)); call.resolve()
    }

    // --- Pull buffer -------------------------------------------------------

    @PluginMethod fun write(call: PluginCall) = guarded(call) {
        val address = deviceId(call)
        val encoded = call.getString("data")
            ?: throw BluetoothClassicException("INVALID_ARGUMENT", "data is required")
        // A bad payload is the caller's bug, never a broken link.
        val data = try { Base64.getDecoder().decode(encoded) } catch (e: IllegalArgumentException) {
            throw BluetoothClassicException("INVALID_ARGUMENT", "data is not base64")
        }
        registry.write(address, data)
        call.resolve()
    }

    @PluginMethod fun available(call: PluginCall) = guarded(call) {
        call.resolve(JSObject().put("available", registry.available(deviceId(call))))
    }

    @PluginMethod fun read(call: PluginCall) = guarded(call) {
        call.resolve(JSObject().put("data", registry.read(deviceId(call))))
    }

    @PluginMethod fun readUntil(call: PluginCall) = guarded(call) {
        val delimiter = call.getString("delimiter")
            ?: throw BluetoothClassicException("INVALID_ARGUMENT", "delimiter is required")
        // The delimiter is checked first, so a missing one never reaches the registry.
        call.resolve(JSObject().put("data", registry.readUntil(deviceId(call), delimiter)))
    }

    @PluginMethod fun clear(call: PluginCall) = guarded(call) {
        registry.clear(deviceId(call)); call.resolve()
    }

    // --- Helpers -----------------------------------------------------------

    private fun deviceId(call: PluginCall): String =
        call.data.opt("deviceId")?.takeIf { it != JSONObject.NULL }?.toString()
            ?: throw BluetoothClassicException("INVALID_ARGUMENT", "deviceId is required")

    /**
     * Falls back to the device address, so a caller that sends no interfaceId uses deviceId as
     * both keys. deviceId above accepts any non-null JSON value and turns it into text, so a
     * number becomes its decimal string.
     */
    private fun interfaceId(call: PluginCall): String =
        call.getString("interfaceId") ?: deviceId(call)

    /**
     * Inline, so block runs in the caller's frame. Catching Throwable means every failure rejects
     * the call instead of leaving it pending.
     */
    private inline fun guarded(call: PluginCall, block: () -> Unit) {
        try { block() } catch (e: Throwable) { reject(call, e) }
    }

    /**
     * Maps exceptions to rejection codes: BluetoothClassicException keeps its own code,
     * SecurityException always becomes PERMISSION_DENIED with the connect message, and anything
     * else becomes CONNECT_FAILED.
     */
    private fun reject(call: PluginCall, error: Throwable) {
        when (error) {
            is BluetoothClassicException -> call.reject(error.message, error.code)
            is SecurityException ->
                call.reject("Bluetooth Connect permission not granted.", "PERMISSION_DENIED")
            // Any other failure is reported as a connection failure.
            else -> call.reject(error.message ?: error.toString(), "CONNECT_FAILED")
        }
    }

    companion object {
        /** Maps a device to the JS shape shared by listing and discovery. */
        fun toJs(device: BluetoothDevice): JSObject {
            val js = JSObject()
            // The name key is left out when the name is null rather than sent as null.
            device.name?.let { js.put("name", it) }
            js.put("address", device.address)
            // The address is used as both address and id, so ids from list and discovery match the
            // deviceId that connect expects.
            js.put("id", device.address)
            // The class key holds the integer deviceClass and is left out when the device reports
            // no class.
            device.bluetoothClass?.let { js.put("class", it.deviceClass) }
            return js
        }
    }
}
