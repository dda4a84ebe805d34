/*
 * Daily energy estimate for an adult profile: the basal metabolic rate from the Henry (Oxford,
 * 2005) weight-and-height equations for the profile's sex and age band, times a physical activity
 * level of 1.6, the reference level for moderately active adults.
 */
package studio.beldavan.nutraide

object WhoTable {
    /** kcal per day = a × weight (kg) + b × height (m) + c, by sex and age band (18–30, 30–60, 60+). */
    private val henry = mapOf(
        "male" to listOf(doubleArrayOf(14.4, 313.0, 113.0), doubleArrayOf(11.4, 541.0, -137.0), doubleArrayOf(11.4, 541.0, -256.0)),
        "female" to listOf(doubleArrayOf(10.4, 615.0, -282.0), doubleArrayOf(8.18, 502.0, -11.6), doubleArrayOf(8.52, 421.0, 10.7)),
    )
    private const val PAL = 1.6

    /**
     * The estimate in whole kcal for a profile key such as "male_31" or "female_18" (sex, then the
     * first age of its band), or null when the height is not positive or the key is unknown.
     * Diets do not change it.
     */
    fun dailyEnergy(profileKey: String, age: Int, weight: Double, height: Double, diets: List<String>): Double? {
        val sex = profileKey.substringBefore('_')
        val band = when (profileKey.substringAfter('_')) {
            "18", "19" -> 0
            "31", "51" -> 1
            "61", "71", "76" -> 2
            else -> return null
        }
        val row = henry[sex]?.get(band) ?: return null
        if (height <= 0) return null
        return Math.round((row[0] * weight + row[1] * height / 100 + row[2]) * PAL).toDouble()
    }
}
