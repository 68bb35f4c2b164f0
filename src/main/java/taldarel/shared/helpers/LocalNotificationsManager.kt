package taldarel.shared.helpers

import android.content.Context

/**
 * Holds the context that schedule event alerts are posted from. The schedule is not part of this
 * program, so it posts none yet.
 */
class LocalNotificationsManager(private val context: Context)
