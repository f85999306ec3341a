/*
 * Exposes Android call controls to JavaScript as an Expo module. These cover audio output routing,
 * a proximity screen-off wake lock, a battery-optimization check, and starting and stopping a
 * foreground call service. Audio functions branch on API level: from API 31 they pick
 * communication devices, and below that they toggle the speakerphone and Bluetooth SCO flags.
 * routeForType produces the route keys that getAudioRoutes reports and setAudioRoute matches, so
 * both speak the same vocabulary. The wake lock and device callback live in fields shared with the
 * lifecycle hooks: OnCreate registers the callback and OnDestroy releases both.
 */
package expo.modules.tricallservice

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class TriCallServiceModule : Module() {
  /**
   * Created lazily by setProximityScreenOff and reused across calls; null until first enabled and
   * again after releaseProximity.
   */
  private var proximityWakeLock: PowerManager.WakeLock? = null
  /**
   * Kept so OnDestroy can unregister the exact instance that OnCreate registered.
   */
  private var deviceCallback: AudioDeviceCallback? = null

  /**
   * Returns null once the React context is gone; callers either throw ReactContextLost or return
   * without doing anything.
   */
  private fun audioManager(): AudioManager? =
    appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

  /**
   * Checking isHeld first makes a repeated call, or a call with no lock, a no-op; clearing the
   * field means the next enable builds a new lock.
   */
  private fun releaseProximity() {
    proximityWakeLock?.let { if (it.isHeld) it.release() }
    proximityWakeLock = null
  }

  // Notifies JS that audio devices were added or removed.
  fun emitDevicesChanged() {
    // Failures from sendEvent are swallowed so they never propagate out of the audio device
    // callback that calls this.
    try {
      sendEvent("onAudioDevicesChanged", emptyMap<String, Any>())
    } catch (_: Throwable) {
      // ignore.
    }
  }

  // Stable route keys exposed to JS: earpiece | speaker | bluetooth | wired.
  private fun routeForType(type: Int): String? = when {
    // Device types not listed here return null, and callers skip those devices.
    type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
    type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
    type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
    type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
    // USB headsets share the "wired" key with wired headsets, so getAudioRoutes lists only the
    // first wired device it finds.
    type == AudioDeviceInfo.TYPE_USB_HEADSET -> "wired"
    // The SDK check comes first because TYPE_BLE_HEADSET exists only from API 31.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      type == AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth"
    else -> null
  }

  /**
   * Fallback labels for devices without a usable product name; an unknown key is returned
   * unchanged.
   */
  private fun defaultName(route: String): String = when (route) {
    "earpiece" -> "Phone"
    "speaker" -> "Speaker"
    "bluetooth" -> "Bluetooth"
    "wired" -> "Headset"
    else -> route
  }

  override fun definition() = ModuleDefinition {
    Name("TriCallService")
    Events("onAudioDevicesChanged")

    // Always true once this native module is linked.
    Function("isAvailable") { true }

    Function("isIgnoringBatteryOptimizations") {
      // With no context or PowerManager this reports true rather than failing.
      val ctx = appContext.reactContext ?: return@Function true
      val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return@Function true
      pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    AsyncFunction("setProximityScreenOff") { want: Boolean ->
      val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
      if (want) {
        // Devices without proximity wake lock support get no lock, and the call still resolves
        // normally.
        if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
          val wl = proximityWakeLock ?: pm.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
            "tri1:call-proximity",
          ).also { proximityWakeLock = it }
          // Acquired without a timeout, so it stays held until setProximityScreenOff(false) or
          // OnDestroy.
          if (!wl.isHeld) wl.acquire()
        }
      } else {
        releaseProximity()
      }
    }

    AsyncFunction("setSpeakerphoneOn") { on: Boolean ->
      val am = audioManager() ?: throw Exceptions.ReactContextLost()
      // Communication mode is set before routing; resetAudio later restores MODE_NORMAL.
      am.mode = AudioManager.MODE_IN_COMMUNICATION
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // API 31+ supports communication-device routing.
        val want = if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        val dev = am.availableCommunicationDevices.firstOrNull { it.type == want }
        // If the wanted built-in device is not offered, for example no earpiece, it falls back to
        // the deprecated speakerphone flag.
        if (dev != null) am.setCommunicationDevice(dev) else @Suppress("DEPRECATION") run { am.isSpeakerphoneOn = on }
      } else {
        // API <31 has no communication-device routing.
        @Suppress("DEPRECATION")
        run { am.isSpeakerphoneOn = on }
      }
      Unit
    }

    // Available audio routes for the current call: earpiece, speaker, bluetooth, wired.
    // On API 31+ this enumerates real devices.
    AsyncFunction("getAudioRoutes") {
      val am = audioManager() ?: throw Exceptions.ReactContextLost()
      val routes = mutableListOf<Map<String, Any?>>()
      val seen = HashSet<String>()

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        for (dev in am.availableCommunicationDevices) {
          val key = routeForType(dev.type) ?: continue
          // seen.add returns false for a repeated key, so two Bluetooth devices yield one
          // "bluetooth" entry named after the first.
          if (!seen.add(key)) continue
          routes.add(mapOf("type" to key, "name" to (dev.productName?.toString()?.ifBlank { null } ?: defaultName(key))))
        }
      } else {
        // Pre-31: infer from connected device types + Bluetooth SCO availability.
        routes.add(mapOf("type" to "earpiece", "name" to "Phone"))
        routes.add(mapOf("type" to "speaker", "name" to "Speaker"))
        // Earpiece and speaker are always listed before API 31; Bluetooth appears only if SCO is
        // available off call.
        if (am.isBluetoothScoAvailableOffCall) {
          routes.add(mapOf("type" to "bluetooth", "name" to "Bluetooth"))
        }
        @Suppress("DEPRECATION")
        val wired = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
          routeForType(it.type) == "wired"
        }
        if (wired) routes.add(mapOf("type" to "wired", "name" to "Headset"))
      }
      routes
    }

    // Route the call onto a specific output (earpiece | speaker | bluetooth | wired).
    // bluetooth → startBluetoothSco + isBluetoothScoOn; others set the speakerphone.
    AsyncFunction("setAudioRoute") { route: String ->
      val am = audioManager() ?: throw Exceptions.ReactContextLost()
      am.mode = AudioManager.MODE_IN_COMMUNICATION
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val dev = am.availableCommunicationDevices.firstOrNull { routeForType(it.type) == route }
        // An unknown key or an absent device clears the selection and leaves the route to the
        // system default.
        if (dev != null) am.setCommunicationDevice(dev) else am.clearCommunicationDevice()
      } else {
        @Suppress("DEPRECATION") run {
          if (route == "bluetooth") {
            am.startBluetoothSco()
            am.isBluetoothScoOn = true
          } else {
            if (am.isBluetoothScoOn) am.stopBluetoothSco()
            am.isBluetoothScoOn = false
            // Before API 31, "earpiece" and "wired" take the same path: SCO off and speaker off.
            am.isSpeakerphoneOn = (route == "speaker")
          }
        }
      }
      Unit
    }

    AsyncFunction("startCallService") { title: String, caller: String, video: Boolean ->
      val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      val intent = Intent(ctx, TriCallForegroundService::class.java).apply {
        action = "expo.modules.tricallservice.action.START"
        putExtra("title", title)
        // The caller string travels under the extra key "body".
        putExtra("body", caller)
        putExtra("video", video)
      }
      // From API 26 a background start must go through startForegroundService, and the service
      // must then enter the foreground promptly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
      else ctx.startService(intent)
      Unit
    }

    AsyncFunction("stopCallService") {
      // A missing context resolves quietly here, whereas startCallService throws.
      val ctx = appContext.reactContext ?: return@AsyncFunction
      val intent = Intent(ctx, TriCallForegroundService::class.java).apply {
        action = "expo.modules.tricallservice.action.STOP"
      }
      // Stopping is sent as a START-style intent carrying the STOP action rather than through
      // stopService.
      ctx.startService(intent)
      Unit
    }

    AsyncFunction("resetAudio") {
      val am = audioManager() ?: return@AsyncFunction
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        am.clearCommunicationDevice()
      } else {
        @Suppress("DEPRECATION") run {
          if (am.isBluetoothScoOn) am.stopBluetoothSco()
          am.isBluetoothScoOn = false
          am.isSpeakerphoneOn = false
        }
      }
      // Mode is reset last, after routing has been undone.
      am.mode = AudioManager.MODE_NORMAL
    }

    OnCreate {
      val am = audioManager() ?: return@OnCreate
      val cb = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = emitDevicesChanged()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = emitDevicesChanged()
      }
      deviceCallback = cb
      // Device-change callbacks run on the main looper.
      am.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper()))
    }

    OnDestroy {
      releaseProximity()
      val cb = deviceCallback
      if (cb != null) {
        // If the context is already gone, unregistering is skipped, but the field is still cleared
        // below.
        audioManager()?.unregisterAudioDeviceCallback(cb)
      }
      deviceCallback = null
    }
  }
}
