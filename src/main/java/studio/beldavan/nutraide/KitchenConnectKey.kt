/*
 * Trades a whitespace-trimmed invite for the "code" the redeem call returns.
 */
package studio.beldavan.nutraide

suspend fun Kitchen.key(base: String, value: String): String = api(
        base,
        "redeem",
        json("invite" to value.trim()),
    ).getString("code")
