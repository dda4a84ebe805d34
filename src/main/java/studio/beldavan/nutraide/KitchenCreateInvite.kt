/*
 * Requests a new invite from the stored origin using the saved session.
 */
package studio.beldavan.nutraide

import org.json.JSONObject

suspend fun Kitchen.invite(): String = api(
        origin,
        "invite",
        JSONObject(),
        store.setting("session"),
    ).getString("invite")
