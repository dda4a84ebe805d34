/*
 * Builds a catalogue from the foods and from the nutrients keyed by "id" in Mobile.catalog's JSON,
 * and returns it with the starter objects and the store's projection.
 */
package studio.beldavan.nutraide

import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

suspend fun Kitchen.loadCatalog(): Triple<Catalogue, List<JSONObject>, Projection> {
        val root = JSONObject(Mobile.catalog())
        val catalogue = Catalogue(
            objects(array(root, "foods")),
            objects(array(root, "nutrients")).associateBy { it.getString("id") },
        )
        val starter = objects(JSONArray(Mobile.starter()))
        return Triple(catalogue, starter, store.projection())
    }
