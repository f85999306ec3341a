// Stands in for the Expo module runtime: the context that the host hands to each module.
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context?,
  // Where the host takes the events that modules send to JS.
  val onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> },
)
