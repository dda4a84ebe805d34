/*
 * Shows a sheet for editing one adult's profile, held as JSON. Each field lives in Compose state
 * as text and is parsed again on every recomposition. The parsed values feed estimatedEnergy,
 * which picks a profile key with energyProfile and asks WhoTable.palCoefficient for a value.
 * Validation gates the save button. Saving copies the person, overwrites the edited fields, passes
 * the result to kitchen.edit and then calls close.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * A null age or one outside 18..130 takes the first branch. Age 18 skips 19..30 and falls to else,
 * giving "male_18" or "female_18". For example, age 45 with "adultF" gives "female_31". In 19..30,
 * "adultFHighIron" gives "female_18".
 */
private fun energyProfile(age: Int?, group: String) = when {
    age !in 18..130 -> if (group == "adultM") "male_19" else "female_31"
    age in 19..30 -> when (group) { "adultM" -> "male_19"; "adultF" -> "female_31"; else -> "female_18" }
    age in 31..50 -> if (group == "adultM") "male_31" else "female_31"
    age in 51..60 -> if (group == "adultM") "male_51" else "female_51"
    age in 61..70 -> if (group == "adultM") "male_61" else "female_61"
    age in 71..75 -> if (group == "adultM") "male_71" else "female_71"
    age in 76..130 -> if (group == "adultM") "male_76" else "female_76"
    else -> if (group == "adultM") "male_18" else "female_18"
}

/**
 * Returns 0.0 when age is null or out of range, when weight is not positive, or when
 * palCoefficient returns null. Callers read 0.0 as "no estimate".
 */
private fun estimatedEnergy(age: Int?, weight: Double, height: Double, group: String, diets: List<String>) =
    if (age !in 18..130 || weight <= 0) 0.0 else
    WhoTable.palCoefficient(energyProfile(age, group), age ?: 18, weight, height, diets) ?: 0.0

/**
 * Keeps only the three known diet keys, in array order, and drops anything else. A null array
 * yields an empty array, and duplicates are kept.
 */
private fun dietStrings(array: JSONArray?): Array<String> {
    val out = mutableListOf<String>()
    for (index in 0 until (array?.length() ?: 0)) {
        array!!.getString(index).takeIf { it in listOf("vegan", "vegetarian", "glutenFree") }?.let(out::add)
    }
    return out.toTypedArray()
}

@Composable
private fun ProfileEditor(kitchen: Kitchen, person: JSONObject, close: () -> Unit) {
    val originalName = person.optString("name")
    var name by remember { mutableStateOf(originalName) }
    // optDouble gives NaN for a missing or non-numeric value, and isFinite turns that into an
    // empty field.
    var weight by remember { mutableStateOf(person.optDouble("weight").takeIf { it.isFinite() }?.let { format(it, Locale.getDefault()) }.orEmpty()) }
    var height by remember { mutableStateOf(person.optDouble("height").takeIf { it.isFinite() }?.let { format(it, Locale.getDefault()) }.orEmpty()) }
    // A missing "autoEnergy" counts as true, so the sheet opens in automatic mode.
    var manualEnergy by remember { mutableStateOf(person.optBoolean("autoEnergy", true).not()) }
    var energyTarget by remember { mutableStateOf(person.optDouble("energy").takeIf { it.isFinite() }?.let { format(it, Locale.getDefault()) }.orEmpty()) }
    var age by remember { mutableStateOf(person.optDouble("age").takeIf { it.isFinite() }?.let { format(it, Locale.getDefault()) }.orEmpty()) }
    var group by remember { mutableStateOf(person.optString("group").ifBlank { "adultM" }) }
    var diets by remember { mutableStateOf(dietStrings(person.optJSONArray("diets"))) }
    // Text that fails to parse becomes 0, which then fails validation. Age is truncated, so "45.9"
    // becomes 45.
    val parsedWeight = weight.toDoubleOrNull() ?: 0.0; val parsedAge = age.toDoubleOrNull()?.toInt() ?: 0; val parsedHeight = height.toDoubleOrNull() ?: 0.0; val parsedEnergy = energyTarget.toDoubleOrNull() ?: 0.0
    val estimated = estimatedEnergy(parsedAge, parsedWeight, parsedHeight, group, diets.toList())
    Sheet(close) {
        Input(name, { name = it }, t(R.string.name))
        Input(age, { age = it }, t(R.string.age))
        Input(weight, { weight = it }, t(R.string.weight))
        Input(height, { height = it }, t(R.string.height))
        Choose(t(R.string.reference_group), group, listOf("adultM", "adultF", "adultFHighIron").map { it to t(groupLabel(it)) }, { group = it })
        Choose(t(R.string.calorie_mode), if (manualEnergy) "manual" else "automatic", listOf("automatic" to t(R.string.automatic), "manual" to t(R.string.manual)), { manualEnergy = it == "manual" })
        // In automatic mode the text shows the estimate, or a prompt when the estimate is 0.0.
        if (manualEnergy) Input(energyTarget, { energyTarget = it }, t(R.string.energy_target))
        else Text(if (estimated > 0.0) t(R.string.estimated_energy, format(estimated, kitchen.locale)) else t(R.string.calorie_profile_needed))
        Subheading(t(R.string.diet))
        for (option in listOf("vegan", "vegetarian", "glutenFree")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The toggle goes through a Set, so an option cannot appear twice.
                Checkbox(option in diets, { diets = (if (it) diets.toSet() + option else diets.toSet() - option).toTypedArray() })
                Text(t(dietLabel(option)))
            }
        }
        // Height is optional, but when given it must be 50..300. Manual energy must be 1..30000,
        // and automatic mode needs a positive estimate.
        val valid = name.isNotBlank() && parsedWeight > 0.0 && parsedWeight <= 1000.0 && parsedAge in 18..130 && (height.isBlank() || parsedHeight in 50.0..300.0) && (if (manualEnergy) parsedEnergy in 1.0..30000.0 else estimated > 0.0)
        Button({
            val editedId = person.getString("id")
            // A trimmed name equal to the original keeps the stored value. A blank height is saved
            // as 0.0. "energy" stores the manual value or the estimate, matching the mode.
            val newPerson = person.copy().put("name", if (name.trim() == originalName) person.optString("name") else name.trim()).put("age", parsedAge).put("weight", parsedWeight).put("height", parsedHeight).put("energy", if (manualEnergy) parsedEnergy else estimated).put("autoEnergy", !manualEnergy).put("group", group).put("diets", JSONArray(diets.toList()))
            val edited = Item(editedId, "adult", newPerson)
            // Without any adult yet, the default adult is saved alongside the edited one
            val others = if (kitchen.records.items.any { it.kind == "adult" }) emptyList() else if (edited.id != defaultAdult().getString("id")) listOf(Item("adult-default-0001", "adult", defaultAdult())) else emptyList()
            // The default adult is skipped when the edited item already has its id, so it is never
            // saved twice.
            kitchen.edit(others + edited)
            close()
        }, enabled = valid) { Text(t(R.string.save)) }
    }
}
