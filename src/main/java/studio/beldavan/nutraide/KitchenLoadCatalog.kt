/*
 * Builds a catalogue from the foods and from the nutrients keyed by "id" in Mobile.catalog's JSON,
 * and returns it with the starter objects and the store's projection.
 */
package studio.beldavan.nutraide

import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

/** The food catalogue, foods by id, and the nutrients by id. */
data class Catalogue(val foods: List<JSONObject>, val nutrients: Map<String, JSONObject>) {
    val byId: Map<String, JSONObject> = foods.associateBy { it.getString("id") }
}

suspend fun Kitchen.loadCatalog(): Triple<Catalogue, List<JSONObject>, Projection> {
        val root = JSONObject(Mobile.catalog())
        val catalogue = Catalogue(
            objects(array(root, "foods")),
            objects(array(root, "nutrients")).associateBy { it.getString("id") },
        )
        val starter = objects(JSONArray(Mobile.starter()))
        return Triple(catalogue, starter, store.projection())
    }
