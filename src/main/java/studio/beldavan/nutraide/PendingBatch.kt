package studio.beldavan.nutraide

import org.json.JSONObject

/** Reads the writes still waiting in the store. */
internal suspend fun Kitchen.batch(): List<Pair<Long, JSONObject>> =
    store.pending()
