/*
 * Maps the device SDK level and the app's target level to permission aliases a caller should
 * request. Both levels must reach a threshold for its branch to apply, so an older target on a
 * newer device falls to the older rule. Every function checks S before Q, so the first matching
 * branch wins.
 */
package io.github.belbelio.bluetoothclassic

import android.os.Build

object PermissionPolicy {
  const val BLUETOOTH = "bluetooth"
  const val LOCATION = "location"
  const val COARSE_LOCATION = "coarseLocation"
  const val BACKGROUND_LOCATION = "backgroundLocation"

  /* The permission aliases to request, by Android level. */
  fun requiredAliases(sdk: Int, targetSdk: Int, backgroundLocation: Boolean): List<String> =
    when {
      // Example: sdk at S with targetSdk below S but at least Q yields LOCATION, plus
      // BACKGROUND_LOCATION when requested.
      sdk >= Build.VERSION_CODES.S && targetSdk >= Build.VERSION_CODES.S -> listOf(BLUETOOTH)
      sdk >= Build.VERSION_CODES.Q && targetSdk >= Build.VERSION_CODES.Q -> {
        if (backgroundLocation) {
          listOf(LOCATION, BACKGROUND_LOCATION)
        } else {
          listOf(LOCATION)
        }
      }
      else -> listOf(COARSE_LOCATION)
    }

  /* The location alias for this Android level, or null on Android 12+. */
  fun locationAlias(sdk: Int, targetSdk: Int): String? =
    when {
      sdk >= Build.VERSION_CODES.S && targetSdk >= Build.VERSION_CODES.S -> null
      sdk >= Build.VERSION_CODES.Q && targetSdk >= Build.VERSION_CODES.Q -> LOCATION
      else -> COARSE_LOCATION
    }

  /* True when Bluetooth scan/connect are runtime permissions (Android 12+). */
  fun bluetoothIsRuntime(sdk: Int, targetSdk: Int): Boolean =
    sdk >= Build.VERSION_CODES.S && targetSdk >= Build.VERSION_CODES.S
}
