/*
 * Callbacks from IamModule; onError's message argument is the message id, not its text.
 */
package sdk.main.core

/** Hears what becomes of in-app messages. */
interface InAppMessageListener {
    enum class ErrorType { NO_ACTIVITY }

    fun onError(errorType: ErrorType, message: String)
    fun onMessageClick(message: InAppMessage)
    fun onMessageDismiss(message: InAppMessage)
    fun onMessageTrigger(message: InAppMessage)
}
