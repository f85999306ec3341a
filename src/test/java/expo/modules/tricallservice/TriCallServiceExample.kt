/*
 * Runs the module end to end and prints each call's result and visible side effect instead of
 * asserting. It first sets up the fake devices: an earpiece and a speaker as communication
 * devices, and a supported proximity wake lock. It then builds the module class named first in the
 * config's android modules list, sends events to stdout, and runs OnCreate. The calls follow a
 * fixed order. After the service calls, runService feeds the intent the module started into a real
 * service lifecycle. The run ends by plugging and unplugging a headset, draining the main looper
 * so device callbacks arrive, and destroying the module.
 */
package expo.modules.tricallservice

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import java.util.concurrent.Future
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowPowerManager

// The start: does the host's part. It creates the module that expo-module.config.json lists, on Android's
// application under Robolectric, whose shadows stand in for the phone's devices, and calls it as JS would.
@RunWith(RobolectricTestRunner::class)
class TriCallServiceExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val am = app.getSystemService(AudioManager::class.java)!!
    val device = { type: Int -> AudioDeviceInfoBuilder.newBuilder().setType(type).build() }
    shadowOf(am).setAvailableCommunicationDevices(
      listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)),
    )
    shadowOf(app.getSystemService(PowerManager::class.java))
      .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)

    // The path is relative to the working directory, so the run must start in the folder that
    // holds the config file.
    val config = JSONObject(File("expo-module.config.json").readText())
    val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
    val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
    module.appContext = AppContext(app) { name, body -> println("event $name $body") }
    val definition = module.definition()
    definition.onCreate()
    println("module ${definition.name}, events ${definition.events}")

    fun call(name: String, vararg args: Any?, effect: () -> Any? = { null }) {
      // Async functions return a Future, and get() blocks and rethrows a failure as
      // ExecutionException, which ends the run.
      val result = definition.call(name, *args).let { if (it is Future<*>) it.get() else it }
      println("$name${args.toList()} -> $result${effect()?.let { " ($it)" } ?: ""}")
    }
    fun runService(): TriCallForegroundService {
      // Takes the oldest intent the app started that has not been taken yet.
      val intent = shadowOf(app).nextStartedService
      return Robolectric.buildService(TriCallForegroundService::class.java, intent).create().startCommand(0, 1).get()
    }
    val audio = { "device ${am.communicationDevice?.type}, mode ${am.mode}" }
    call("isAvailable")
    call("isIgnoringBatteryOptimizations")
    call("getAudioRoutes")
    call("setAudioRoute", "speaker", effect = audio)
    call("setSpeakerphoneOn", false, effect = audio)
    call("setProximityScreenOff", true) { "held ${ShadowPowerManager.getLatestWakeLock().isHeld}" }
    call("setProximityScreenOff", false) { "held ${ShadowPowerManager.getLatestWakeLock().isHeld}" }
    call("startCallService", "Call", "Alice", true) {
      val notification = shadowOf(runService()).lastForegroundNotification
      "foreground: ${notification.extras.getString("android.title")} / ${notification.extras.getString("android.text")}"
    }
    call("stopCallService") { "stopped ${shadowOf(runService()).isStoppedBySelf}" }
    call("resetAudio", effect = audio)

    val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
    shadowOf(am).addOutputDevice(headset, true)
    shadowOf(am).removeOutputDevice(headset, true)
    shadowOf(Looper.getMainLooper()).idle()
    definition.onDestroy()
    println("destroyed")
  }
}
