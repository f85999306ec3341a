// Stands in for the Expo module runtime: the errors with which a module rejects a call.
package expo.modules.kotlin.exception

class Exceptions {
  /**
   * This extends IllegalStateException here, while in Expo it is a CodedException.
   */
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
