/*
 * Trainer version of the settings menu: it reuses SettingsMenuFragment, built with true, but takes
 * its view model from TrainerDashboardCoordinator.
 */
package taldarel.application.dashboard.trainer

import android.os.Bundle
import kotlin.jvm.JvmStatic
import taldarel.application.settings.menu.SettingsMenuFragment
import taldarel.coordinators.TrainerDashboardCoordinator

class TrainerSettingsFragment : SettingsMenuFragment(true) {

  companion object {
    @JvmStatic fun newInstance() = TrainerSettingsFragment().apply {
      arguments = Bundle().apply { }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This runs after super.onCreate, so it replaces any view model the base class assigned there.
    viewModel = TrainerDashboardCoordinator.getSettingsViewModel()
  }

}
