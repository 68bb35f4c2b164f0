/*
 * Keeps the application context in a static field for code that has none of its own, such as
 * ApiClient.
 */
package taldarel

import android.app.Application
import android.content.Context

class App : Application() {

    companion object {
        /**
         * The application context, set in onCreate before any activity starts.
         */
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        // Reading appContext before this line runs throws, since it is lateinit.
        appContext = applicationContext
    }
}
