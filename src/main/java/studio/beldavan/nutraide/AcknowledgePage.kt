/*
 * Marks a sent page as done in the store, then rereads whatever is still waiting.
 */
package studio.beldavan.nutraide

import org.json.JSONObject

/** Acknowledges the store up to the last entry of [page] and returns what
 *  is still pending. */
internal suspend fun Kitchen.pull(
    page: List<Pair<Long, JSONObject>>,
): List<Pair<Long, JSONObject>> {
    // page.last() throws on an empty page, so callers must pass at least one entry.
    store.acknowledge(page.last().first)
    return store.pending()
}
