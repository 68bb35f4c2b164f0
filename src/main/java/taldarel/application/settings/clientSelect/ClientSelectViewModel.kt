/*
 * Holds the fetched clients and the search hits as LiveData; search filters the last fetched list
 * locally, so it finds nothing until fetchClients has succeeded.
 */
package taldarel.application.settings.clientSelect

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import taldarel.api.ApiClient
import taldarel.api.enqueueResult
import taldarel.model.User

class ClientSelectViewModel(private val didSelect: () -> Unit) : ViewModel() {

    val listItems = MutableLiveData<List<User>>()
    val searchResults = MutableLiveData<List<User>>()

    fun didSelectClient() = didSelect()

    fun fetchClients() {
        ApiClient.service.clients().enqueueResult { result ->
            result.onSuccess { listItems.value = it }
        }
    }

    /**
     * The clients whose name contains the query, whatever its case.
     */
    fun search(query: String) {
        searchResults.value = listItems.value.orEmpty().filter {
            // Clients without a name never match, and an empty query matches every named client.
            it.fullname?.contains(query, ignoreCase = true) == true
        }
    }
}
