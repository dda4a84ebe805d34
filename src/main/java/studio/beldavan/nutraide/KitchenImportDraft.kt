/*
 * Posts the callback's body to "import/<type>" at the stored origin with the saved session and
 * returns the reply.
 */
package studio.beldavan.nutraide

import org.json.JSONObject

suspend fun Kitchen.imported(type: String, body: () -> JSONObject): JSONObject = api(
            origin,
            "import/$type",
            body(),
            store.setting("session"),
        )
