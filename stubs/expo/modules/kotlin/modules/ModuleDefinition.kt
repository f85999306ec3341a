// Stands in for the Expo module runtime: what a module declares, kept for the host to call by name.
package expo.modules.kotlin.modules

import java.util.concurrent.CompletableFuture

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  val events = mutableListOf<String>()
  val functions = HashMap<String, (Array<out Any?>) -> Any?>()
  var onCreate: () -> Unit = {}
  var onDestroy: () -> Unit = {}

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  // Async functions with parameters are Module's, so that a lambda without parameters finds this one first.
  fun <R> AsyncFunction(name: String, body: () -> R) = promise(name) { body() }

  // An async function answers with a promise, rejected when the body throws.
  fun promise(name: String, body: (Array<out Any?>) -> Any?) {
    // Runs the body at once on the caller's thread, so the future is already done, while Expo runs
    // async functions on a queue.
    functions[name] = { args ->
      CompletableFuture<Any?>().apply {
        try {
          complete(body(args))
        } catch (e: Throwable) {
          completeExceptionally(e)
        }
      }
    }
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  // The host's call from JS: a function's result, or a promise for an async one.
  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args)
}
