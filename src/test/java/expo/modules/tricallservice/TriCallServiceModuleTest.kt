/*
 * Checks each exported function of TriCallServiceModule through a ModuleDefinition built as the
 * host would build it, with shadows playing the audio, power and service managers. The helpers
 * share the setup. host builds and creates a fresh module and collects emitted event names into
 * events. await unwraps async results, and offer sets the communication devices the AudioManager
 * reports. runService turns the next started intent into a running TriCallForegroundService.
 * Assertions read state back from the shadows: the communication device, the audio mode, the
 * latest wake lock and the foreground notification. The legacy tests force SDK_INT to 30 to reach
 * the module's older-platform paths.
 */
package expo.modules.tricallservice

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo.TYPE_BLE_HEADSET
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_USB_HEADSET
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TriCallServiceModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val am = app.getSystemService(AudioManager::class.java)!!
  private val pm = app.getSystemService(PowerManager::class.java)!!
  private val events = mutableListOf<String>()

  /**
   * Passing null gives a host with no React context, which withoutContext relies on.
   */
  private fun host(context: Context? = app): ModuleDefinition {
    val module = TriCallServiceModule()
    module.appContext = AppContext(context) { name, _ -> events += name }
    return module.definition().also { it.onCreate() }
  }

  /**
   * Only async functions return a Future; a plain Function would fail this cast. A body that
   * throws surfaces from get as ExecutionException.
   */
  private fun ModuleDefinition.await(name: String, vararg args: Any?) = (call(name, *args) as Future<*>).get()

  private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  private fun offer(vararg types: Int) = shadowOf(am).setAvailableCommunicationDevices(types.map(::device))

  /**
   * Keeps only each route's type key and drops names, so lists compare by type alone.
   */
  private fun routes(m: ModuleDefinition) = (m.await("getAudioRoutes") as List<*>).map { (it as Map<*, *>)["type"] }

  /**
   * Pops the intent the module sent and drives a real service through create and one
   * onStartCommand, returning the instance for its shadow.
   */
  private fun runService() = Robolectric.buildService(TriCallForegroundService::class.java, shadowOf(app).nextStartedService)
    .create().startCommand(0, 1).get()

  /**
   * Without this, the proximity level counts as unsupported and the module gets no wake lock, as
   * proximityLockIsSingleAndReleasedOnDestroy shows.
   */
  private fun supportProximity() = shadowOf(pm).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)

  @Test
  fun isAvailable() = assertEquals(true, host().call("isAvailable"))

  @Test
  fun isIgnoringBatteryOptimizations() {
    // No await: this is a plain Function, so call returns the Boolean directly.
    assertEquals(false, host().call("isIgnoringBatteryOptimizations"))
    shadowOf(pm).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, host().call("isIgnoringBatteryOptimizations"))
  }

  @Test
  fun setProximityScreenOff() {
    supportProximity()
    val m = host()
    m.await("setProximityScreenOff", true)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    m.await("setProximityScreenOff", false)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun setSpeakerphoneOn() {
    offer(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER)
    host().await("setSpeakerphoneOn", true)
    assertEquals(TYPE_BUILTIN_SPEAKER, am.communicationDevice?.type)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
  }

  @Test
  fun getAudioRoutes() {
    offer(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER, TYPE_WIRED_HEADSET)
    assertEquals(listOf("earpiece", "speaker", "wired"), routes(host()))
  }

  @Test
  fun setAudioRoute() {
    offer(TYPE_BUILTIN_EARPIECE, TYPE_BLUETOOTH_SCO)
    host().await("setAudioRoute", "bluetooth")
    assertEquals(TYPE_BLUETOOTH_SCO, am.communicationDevice?.type)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
  }

  @Test
  fun resetAudio() {
    offer(TYPE_BUILTIN_SPEAKER)
    val m = host()
    m.await("setAudioRoute", "speaker")
    m.await("resetAudio")
    assertNull(am.communicationDevice)
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
  }

  @Test
  fun startCallService() {
    // The third argument is the video flag, which is why the camera type is expected alongside the
    // microphone.
    host().await("startCallService", "Call", "Alice", true)
    val service = runService()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Call", notification.extras.getString("android.title"))
    assertEquals("Alice", notification.extras.getString("android.text"))
    val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
    assertEquals(type, service.foregroundServiceType)
    // This context throws from startForegroundService, as Android does when a background app may
    // not start one, and the error must reject the promise.
    val denied = object : ContextWrapper(app) {
      override fun startForegroundService(service: Intent?) = throw IllegalStateException("start not allowed")
    }
    val failure = assertThrows(ExecutionException::class.java) { host(denied).await("startCallService", "Call", "Alice", false) }
    assertTrue(failure.cause is IllegalStateException)
  }

  @Test
  fun stopCallService() {
    host().await("stopCallService")
    val service = shadowOf(runService())
    assertTrue(service.isForegroundStopped && service.isStoppedBySelf)
  }

  @Test
  fun onAudioDevicesChanged() {
    host()
    events.clear()
    // Adding and then removing one headset should emit one event each, and idle runs the posted
    // callbacks before the check.
    shadowOf(am).addOutputDevice(device(TYPE_WIRED_HEADSET), true)
    shadowOf(am).removeOutputDevice(device(TYPE_WIRED_HEADSET), true)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("onAudioDevicesChanged", "onAudioDevicesChanged"), events)
  }

  @Test
  fun withoutContext() {
    val m = host(null)
    // Every call that needs the context must reject with ReactContextLost rather than crash.
    for (call in listOf<() -> Any?>(
      { m.await("setProximityScreenOff", true) }, { m.await("setSpeakerphoneOn", true) }, { m.await("getAudioRoutes") },
      { m.await("setAudioRoute", "speaker") }, { m.await("startCallService", "Call", "Alice", false) },
    )) assertTrue(assertThrows(ExecutionException::class.java) { call() }.cause is Exceptions.ReactContextLost)
    // With no context these still succeed: battery optimisation reads true, reset and stop do
    // nothing, and no service intent is sent.
    assertEquals(true, m.call("isIgnoringBatteryOptimizations"))
    m.await("resetAudio")
    m.await("stopCallService")
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun speakerFlagWhenBuiltInDeviceNotOffered() {
    offer(TYPE_BUILTIN_EARPIECE)
    // Only an earpiece is offered, so the module falls back to the deprecated speakerphone flag.
    host().await("setSpeakerphoneOn", true)
    @Suppress("DEPRECATION")
    assertTrue(am.isSpeakerphoneOn)
  }

  @Test
  fun absentRouteClearsCommunicationDevice() {
    offer(TYPE_BUILTIN_EARPIECE)
    val m = host()
    m.await("setAudioRoute", "earpiece")
    // A route with no matching device clears the earlier earpiece choice instead of keeping it.
    m.await("setAudioRoute", "wired")
    assertNull(am.communicationDevice)
  }

  @Test
  fun routesKeepOneEntryPerKeyAndLabelBlankNames() {
    // BLE and SCO both map to bluetooth, USB maps to wired, and duplicates collapse to one entry
    // per key.
    offer(TYPE_BLE_HEADSET, TYPE_USB_HEADSET, TYPE_BLUETOOTH_SCO)
    assertEquals(listOf("bluetooth", "wired"), routes(host()))
    val blank = device(TYPE_BUILTIN_SPEAKER)
    // Sets the device's name to whitespace through its internal port, so the route must take the
    // default label.
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(blank, "mPort"), "mName", " ")
    shadowOf(am).setAvailableCommunicationDevices(listOf(blank))
    assertEquals(listOf(mapOf("type" to "speaker", "name" to "Speaker")), host().await("getAudioRoutes"))
  }

  @Test
  fun legacyRoutes() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    shadowOf(am).setIsBluetoothScoAvailableOffCall(false)
    assertEquals(listOf("earpiece", "speaker"), routes(host()))
    // Bluetooth is listed only when SCO is available off call, and wired only when a USB headset
    // is an output.
    shadowOf(am).setIsBluetoothScoAvailableOffCall(true)
    shadowOf(am).addOutputDevice(device(TYPE_USB_HEADSET), false)
    assertEquals(listOf("earpiece", "speaker", "bluetooth", "wired"), routes(host()))
  }

  @Test
  @Suppress("DEPRECATION")
  fun legacyRoutingAndReset() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val m = host()
    m.await("setAudioRoute", "bluetooth")
    assertTrue(am.isBluetoothScoOn)
    // Choosing speaker turns SCO off and the speaker on, and reset turns both off and returns to
    // normal mode.
    m.await("setAudioRoute", "speaker")
    assertFalse(am.isBluetoothScoOn)
    assertTrue(am.isSpeakerphoneOn)
    m.await("setAudioRoute", "bluetooth")
    m.await("resetAudio")
    assertFalse(am.isBluetoothScoOn || am.isSpeakerphoneOn)
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
  }

  @Test
  fun proximityLockIsSingleAndReleasedOnDestroy() {
    val m = host()
    m.await("setProximityScreenOff", true)
    // With the proximity level unsupported, no lock is created at all.
    assertNull(ShadowPowerManager.getLatestWakeLock())
    supportProximity()
    m.await("setProximityScreenOff", true)
    val lock = ShadowPowerManager.getLatestWakeLock()
    // A repeated enable reuses the same lock and acquires it only once.
    m.await("setProximityScreenOff", true)
    assertSame(lock, ShadowPowerManager.getLatestWakeLock())
    assertEquals(1, shadowOf(lock).timesHeld)
    // Destroy releases the lock and drops the device callback, so a later headset change emits
    // nothing.
    m.onDestroy()
    assertFalse(lock.isHeld)
    events.clear()
    shadowOf(am).addOutputDevice(device(TYPE_WIRED_HEADSET), true)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf<String>(), events)
  }
}
