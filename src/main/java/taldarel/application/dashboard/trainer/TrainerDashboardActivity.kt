/*
 * Hosts the trainer dashboard's navigation graph under a toolbar action bar and hands setup to
 * TrainerDashboardCoordinator. A local broadcast receiver is registered in onCreate and removed in
 * onDestroy, so it listens for a logout for as long as the activity lives. On a logout it starts
 * InitialActivity and finishes itself, so pressing back does not return here.
 */
package taldarel.application.dashboard.trainer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController

import com.taldarel.ptd.R

import taldarel.InitialActivity
import taldarel.coordinators.TrainerDashboardCoordinator
import taldarel.shared.helpers.LocalNotificationsManager

class TrainerDashboardActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var notifications: LocalNotificationsManager

    // Returns to the initial screen when a logout is broadcast
    private val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the didLogout action is handled; any other action delivered to this receiver is
            // ignored.
            when (intent.action) {
                "didLogout" -> {
                    didSelectClient()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trainer_dashboard)

        LocalBroadcastManager.getInstance(this).registerReceiver(
            receiver,
            IntentFilter("didLogout")
        )
        notifications = LocalNotificationsManager(this)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val navController = findNavController(R.id.nav_host_fragment_content_trainer_dashboard)
        // Built from the whole graph, so the graph's start destination counts as top level and
        // shows no up arrow.
        appBarConfiguration = AppBarConfiguration(navController.graph)
        setupActionBarWithNavController(navController, appBarConfiguration)

        // A null bundle means a fresh launch, so the coordinator starts; after a recreation such
        // as a rotation, it is only updated.
        if (savedInstanceState == null) {
            TrainerDashboardCoordinator.start(this)
        } else {
            TrainerDashboardCoordinator.update(this)
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_trainer_dashboard)
        // Falls back to the default handling when the nav controller has no earlier destination to
        // go back to.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    private fun didSelectClient() {
        val intent = InitialActivity.newIntent(this)
        intent.addFlags(0)
        startActivity(intent)
        finish()
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, TrainerDashboardActivity::class.java)
        }
    }
}
