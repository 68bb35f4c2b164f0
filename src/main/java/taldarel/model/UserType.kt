/*
 * Lowercase names, as Gson writes them into the stored user's JSON.
 */
package taldarel.model

enum class UserType {
    trainer,
    client
}
