/*
 * Handles a trainer pick: the choice is written to preferences first and reload runs after, so the
 * reload reads the new trainer.
 */
package taldarel.application.settings.trainerSelect

import androidx.lifecycle.ViewModel
import taldarel.model.Trainer
import taldarel.store.UserPreferences

class TrainerSelectViewModel(val trainers: List<Trainer>, private val reload: () -> Unit) : ViewModel() {

    /**
     * Stores the pick as the selected trainer and reloads the dashboard.
     */
    fun didSelectTrainer(trainer: Trainer) {
        UserPreferences().setSelectedTrainer(trainer)
        reload()
    }
}
