package studio.beldavan.nutraide

import org.json.JSONObject

/** Reads the writes still waiting in the store. */
private suspend fun Kitchen.pendingBatch(): List<Pair<Long, JSONObject>> =
    store.pending()
