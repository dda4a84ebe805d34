/*
 * Exchanges a code for a session token, connects the replica, then saves the origin and token in
 * the store.
 */
package studio.beldavan.nutraide

import mobile.Replica

suspend fun Kitchen.session(base: String, key: String, replica: Replica): String {
        val token = api(base, "session", json("code" to key)).getString("token")
        replica.connect(base, token)
        store.set("origin", base)
        store.set("session", token)
        return token
    }
