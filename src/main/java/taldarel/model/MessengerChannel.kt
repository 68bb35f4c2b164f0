/*
 * A chat channel; its id names it in every messages request.
 */
package taldarel.model

data class MessengerChannel(
    val id: String,
    val name: String?,
    val isGroup: Boolean,
    val enabled: Boolean
)
