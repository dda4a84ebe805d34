package studio.beldavan.nutraide

import mobile.Replica

import org.json.JSONObject

/** Reads the replica's view and parses it as JSON. */
private suspend fun fetchView(remote: Replica): JSONObject = JSONObject(remote.view())
