package taldarel.application.settings.clientSelect

/**
 * The clients that match the search, shown as the client list shows them.
 */
class ClientSelectSearchAdapter : ClientSelectAdapter()
