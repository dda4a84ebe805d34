/*
 * Strips the Long keys from each pending pair and ships only the JSON records in one call.
 */
package studio.beldavan.nutraide

import mobile.Replica

import org.json.JSONObject

/** Sends the records of [page] to the replica as one JSON array. */
internal suspend fun push(remote: Replica, page: List<Pair<Long, JSONObject>>) {
    remote.apply(array(page.map { it.second }).toString())
}
