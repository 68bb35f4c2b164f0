/*
 * The client-side host activity. The coordinator fills the screen, and a local "didLogout"
 * broadcast sends the user back to InitialActivity. The receiver is registered in onCreate and
 * removed in onDestroy, so it lives exactly as long as the activity.
 */
package taldarel.application.dashboard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.taldarel.ptd.R

import taldarel.InitialActivity
import taldarel.coordinators.TabBarCoordinator

/**
 * The client side: the tab bar coordinator shows its sections in mainContainer.
 */
class DashboardActivity : AppCompatActivity() {

    /**
     * Created with the activity, so a recreated activity gets a new coordinator.
     */
    val coordinator = TabBarCoordinator()

    // Returns to the initial screen when a logout is broadcast
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "didLogout" -> {
                    startActivity(InitialActivity.newIntent(this@DashboardActivity))
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("didLogout"))

        // A fresh launch calls start. After a recreation from saved state, update runs instead, so
        // start runs only on a first creation.
        if (savedInstanceState == null) {
            coordinator.start(this)
        } else {
            coordinator.update(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    companion object {
        /**
         * Carries no extras; the screen reads everything from stored preferences.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, DashboardActivity::class.java)
        }
    }
}
