/*
 * Builds the lazy-list content for the nutrition column as a LazyListScope lambda: a week switcher
 * and diner chooser, one energy row per day for the given member, then one block per nutrient
 * entry of report. Picking a diner only writes memberGuidance, so the list shows the new diner
 * only when it is rebuilt with a new member. A nutrient's suggestion block can place a recipe into
 * a planned meal through applySuggestion.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.format.DateTimeFormatter

import org.json.JSONObject

// Nutrition column: the week header, the diner choice, the energy of each day, and the nutrient rows
// with their missing, upper and suggestion details.
private fun nutritionColumn(
    kitchen: Kitchen,
    report: List<JSONObject>,
    member: String?,
    memberGuidance: MutableState<String>
): LazyListScope.() -> Unit = {
    item { Heading(t(R.string.nutrition)); WeekSwitcher(kitchen) }
    item { Choose(t(R.string.diner), member!!, kitchen.adults.map { it.optString("id") to it.name() }) { v -> memberGuidance.value = v } }
    item { HorizontalDivider() }
    val totals = objects(array(kitchen.report, "daily")).filter { it.optString("adult") == member }
    totals.forEach { day ->
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                // The day offset is added to kitchen.week and shown as a full weekday name in
                // kitchen.locale, so offset 2 on a week starting Monday reads Wednesday.
                Text(kitchen.week.plusDays(day.optInt("day").toLong()).format(DateTimeFormatter.ofPattern("EEEE", kitchen.locale)))
                // An incomplete day still shows its kcal total but appends the unknown label after
                // a dot separator.
                Text(format(day.optDouble("kcal"), kitchen.locale) + " kcal" + if (day.optBoolean("incomplete")) " · " + t(R.string.unknown) else "")
            }
        }
    }
    item { HorizontalDivider() }
    report.forEach { r -> item {
        val key = r.getString("nutrient")
        // A nutrient missing from the catalog shows its raw key, while a catalog entry lacking the
        // language field yields an empty name, since optString returns an empty string.
        val name = kitchen.catalog.nutrients[key]?.optString(if (kitchen.french) "fr" else "en") ?: key
        // Any other status, including a missing one, falls to the unassessed label.
        val status = when (r.optString("status")) {
            "low" -> R.string.low
            "met" -> R.string.met
            "high" -> R.string.high
            "unknown" -> R.string.unknown
            else -> R.string.unassessed
        }
        Subheading(name)
        // The target suffix appears only for a positive target, so total 12 with target 15 in mg
        // reads as the status, 12 mg / 15 mg.
        Text(t(status) + " · " + format(r.optDouble("total", 0.0), kitchen.locale) + " " + r.optString("unit")
            + if (r.optDouble("target", 0.0) > 0) " / " + format(r.optDouble("target"), kitchen.locale) + " " + r.optString("unit") else "")
        val missing = texts(array(r, "missing"))
        if (missing.isNotEmpty()) Text(t(R.string.missing, missing.joinToString { kitchen.food(it) }), style = MaterialTheme.typography.bodySmall)
        // The daily upper and weekly range lines default to 0.0, so an absent or zero value hides
        // them.
        if (r.optDouble("dailyUpper", 0.0) > 0) Text(t(R.string.daily_upper, format(r.optDouble("dailyUpper", 0.0), kitchen.locale), r.optString("unit")), style = MaterialTheme.typography.bodySmall)
        if (r.optDouble("rangeMax", 0.0) > 0) Text(t(R.string.weekly_range, format(r.optDouble("rangeMax", 0.0), kitchen.locale), r.optString("unit")), style = MaterialTheme.typography.bodySmall)
        val over = array(r, "upperDays")
        // Each upperDays entry is a day offset from kitchen.week, listed as short weekday names
        // joined by commas.
        if (over.length() > 0) Text(t(R.string.upper_days, (0 until over.length()).joinToString { day ->
            kitchen.week.plusDays(over.getInt(day).toLong()).format(DateTimeFormatter.ofPattern("EEE", kitchen.locale))
        }), style = MaterialTheme.typography.bodySmall)
        // The suggestion is matched to a recipe by id; with no match or no suggestionDay the whole
        // suggestion block is skipped.
        val source = kitchen.recipes.find { it.optString("id") == r.optString("suggestion") }
        if (source != null && r.has("suggestionDay")) {
            val day = r.getInt("suggestionDay"); val slot = r.optString("suggestionSlot")
            val planned = kitchen.week.plusDays(day.toLong()).format(DateTimeFormatter.ofPattern("EEEE", kitchen.locale))
            Text(t(R.string.suggested, kitchen.title(source)) + " · " + planned + " · " + t(slotLabel(slot)), style = MaterialTheme.typography.bodySmall)
            val meal = kitchen.meals.find { it.optInt("day") == day && it.optString("slot") == slot }
            // The apply button appears only for an existing meal in that day and slot that is
            // neither locked nor in a batch.
            if (meal != null && !meal.optBoolean("locked") && meal.optString("batch").isBlank())
                TextButton(onClick = { applySuggestion(kitchen, day, slot, meal, source) }) { Text(t(R.string.apply)) }
        }
        HorizontalDivider(Modifier.padding(top = 6.dp))
    } }
}
