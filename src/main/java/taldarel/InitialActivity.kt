/*
 * The launcher step reads the stored user once in onCreate. It either forwards to one dashboard
 * and closes, or shows the signed-out layout itself.
 */
package taldarel

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.taldarel.ptd.R

import taldarel.application.dashboard.DashboardActivity
import taldarel.application.dashboard.trainer.TrainerDashboardActivity
import taldarel.model.UserType
import taldarel.store.UserPreferences

/**
 * Routes by the stored session: a trainer goes to the trainer dashboard, a client or a trainer
 * viewing as a client goes to the client dashboard, and with no signed-in user the signed-out
 * screen stays.
 */
class InitialActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = UserPreferences()
        val user = prefs.getCurrentUser()
        when {
            user == null -> setContentView(R.layout.activity_initial)
            // A trainer with a client stored in trainerViewingAsClient fails this test and falls
            // to the client dashboard.
            user.type == UserType.trainer && prefs.trainerViewingAsClient == null -> route(TrainerDashboardActivity.newIntent(this))
            else -> route(DashboardActivity.newIntent(this))
        }
    }

    /**
     * Finishing right after starting keeps this screen off the back stack, so Back from a
     * dashboard does not land here.
     */
    private fun route(intent: Intent) {
        startActivity(intent)
        finish()
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, InitialActivity::class.java)
        }
    }
}
