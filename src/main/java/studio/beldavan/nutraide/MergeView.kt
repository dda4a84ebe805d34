/*
 * Folds a fetched view's records array into the store and returns the projection recomputed from
 * the merged store.
 */
package studio.beldavan.nutraide

import org.json.JSONObject

/** Merges the records of a fetched view into the store and returns the
 *  store's projection. */
internal suspend fun Kitchen.refresh(view: JSONObject): Projection {
    store.merge(array(view, "records"))
    return store.projection()
}
