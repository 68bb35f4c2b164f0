/*
 * One map for the whole process; resetAll empties it for every key at once.
 */
package taldarel.shared.helpers

/**
 * Remembers when each keyed fetch last ran. Nothing in this part of the program is rate limited
 * yet, so resetting clears an empty record.
 */
object RateLimiter {

    private val lastFetched = mutableMapOf<String, Long>()

    fun resetAll() {
        lastFetched.clear()
    }
}
