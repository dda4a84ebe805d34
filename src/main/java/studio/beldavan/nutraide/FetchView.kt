package studio.beldavan.nutraide

import mobile.Replica

import org.json.JSONObject

/** Reads the replica's view and parses it as JSON. */
internal suspend fun view(remote: Replica): JSONObject = JSONObject(remote.view())
