// Stands in for the Expo module runtime: the base class of a native module that the host creates.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)

  abstract fun definition(): ModuleDefinition

  /**
   * Argument count is unchecked here, while Expo rejects a wrong count itself.
   */
  inline fun <reified P0, R> ModuleDefinition.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    promise(name) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, reified P2, R> ModuleDefinition.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = promise(name) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
}
