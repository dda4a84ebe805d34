/*
 * Runs the payload through Mobile.run and parses the reply as JSON.
 */
package studio.beldavan.nutraide

import mobile.Mobile
import org.json.JSONObject

suspend fun analyzePayload(payload: String): JSONObject =
        JSONObject(Mobile.run(payload))
