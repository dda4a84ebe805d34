/*
 * Plans one recipe batch across the week's meal slots. The draft meals live in saveable state as a
 * JSON array string. Each recomposition parses that string into `planned`, totals the portions and
 * checks every meal, turning `canPlan` off whenever a rule fails. Every edit copies the array from
 * the string, changes the copy and writes the string back, which triggers the next recomposition.
 * The submit button hands the parsed meals to `kitchen.planBatch` in a coroutine.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Lets the user choose a batch size, pick meal slots for each day, set adult portions and
// add the batch to the week.
@Composable fun BatchPlanner(
    kitchen: Kitchen,
    recipe: JSONObject,
    done: () -> Unit,
    initialDay: Int = 0,
    initialSlot: String = "dinner",
    initialQuantity: String = recipe.optString("yield")
) {
    val scope = rememberCoroutineScope()
    // Only `remember`, not `rememberSaveable`, so the saving flag and the error text reset when
    // the state is restored.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var replaceSelected by rememberSaveable { mutableStateOf(false) }
    val slots = listOf("breakfast", "lunch", "dinner", "snack")
    var quantity by rememberSaveable { mutableStateOf(initialQuantity) }
    // Stored as a string rather than JSON objects so it can be saved. It starts as the cooking
    // meal built by `newMealsState`.
    var meals by rememberSaveable { mutableStateOf(newMealsState(initialDay, initialSlot, kitchen)) }
    val draft = JSONArray(meals)
    val planned = objects(draft)
    // Sums every adult's portions over all meals. For example, a cooking meal with "2" and "1.5"
    // plus a leftover with "1" gives 4.5. Text that does not parse counts as 0 here.
    var plannedPortions = 0.0
    for (meal in planned) {
        var batchPortions = 0.0
        for (adult in kitchen.adults) batchPortions += meal.getJSONObject("portions").optString(adult.getString("id")).number() ?: 0.0
        plannedPortions += batchPortions
    }
    val total = quantity.number() ?: 0.0
    // With quantity "4", the 4.5 allocated above makes this false. A blank or unparseable quantity
    // gives 0, which also fails.
    var canPlan = total > 0.0 && total <= 100_000.0 && plannedPortions <= total
    // Each meal maps to a unique slot index; leftovers must come after the cooking meal.
    val selectedSlots = planned.map { it.optInt("day") * slots.size + slots.indexOf(it.optString("slot")) }
    // Example: day 1 dinner is 1*4+2=6, so a leftover on day 1 lunch (5) or a second day 1 dinner
    // (6) blocks planning.
    canPlan = canPlan && selectedSlots.distinct().size == planned.size && selectedSlots.drop(1).all { it > selectedSlots.first() }
    // Set if any selected slot already holds a meal. Replacing it then needs the checkbox below.
    var occupied = false
    Text(kitchen.label("Plan this batch", "Planifier cette préparation"), style = MaterialTheme.typography.headlineSmall)
    Input(quantity, { quantity = it }, kitchen.label("Portions to cook", "Portions à cuisiner"))
    var showIngredients by rememberSaveable { mutableStateOf(false) }
    TextButton({ showIngredients = !showIngredients }) { Text(kitchen.label("Ingredients for this batch", "Ingrédients pour cette préparation")) }
    // Scales the recipe lines by batch size over yield. With a yield of 4 and a quantity of 6,
    // each line is multiplied by 1.5.
    if (showIngredients) IngredientRows(kitchen, objects(recipe.array("lines")), total / recipe.getDouble("yield"))
    planned.forEachIndexed { index, meal ->
        val day = meal.getInt("day")
        val slot = meal.getString("slot")
        Text(if (index == 0) kitchen.label("Cooking meal", "Repas cuisiné") else kitchen.label("Leftovers", "Restes"), style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Edits go through a fresh copy parsed from `meals`, never through `planned`.
            // Assigning the new string is what records the change.
            Choose(kitchen.label("Day", "Jour"), day.toString(), (0..6).map { it.toString() to kitchen.week.plusDays(it.toLong()).format(DateTimeFormatter.ofPattern("EEE d MMM", kitchen.locale)) }) { value ->
                val next = JSONArray(meals)
                next.getJSONObject(index).put("day", value.toInt())
                meals = next.toString()
            }
            Choose(t(R.string.meal), slot, slots.map { it to t(it.slotLabel()) }) { value ->
                val next = JSONArray(meals)
                next.getJSONObject(index).put("slot", value)
                meals = next.toString()
            }
        }
        val existing = kitchen.meals.firstOrNull { it.optInt("day") == day && it.optString("slot") == slot }
        occupied = occupied || existing != null
        // Locked meals and meals that belong to a batch cannot be replaced, even with the checkbox
        // ticked. Any other occupant only needs the checkbox.
        if (existing != null && (existing.optBoolean("locked") || existing.optString("batch").isNotBlank())) {
            Text(kitchen.label("This meal is occupied. Choose another slot.", "Ce repas est déjà planifié. Choisissez un autre créneau."))
            canPlan = false
        }
        val portions = meal.getJSONObject("portions")
        var eaters = 0.0
        for (adult in kitchen.adults) {
            val id = adult.getString("id")
            val value = portions.optString(id).number()
            // A blank, unparseable or out-of-range entry blocks planning. Only valid values count
            // toward `eaters`.
            if (value == null || value !in 0.0..1_000.0) canPlan = false else eaters += value
            Input(portions.optString(id), {
                val next = JSONArray(meals)
                val meal = next.getJSONObject(index)
                meal.getJSONObject("portions").put(id, it)
                meals = next.toString()
            }, adult.getString("name"))
        }
        // Gathers the diets of every adult who eats from this meal. Adults with zero or blank
        // portions are left out.
        val selectedDiets = kitchen.adults.filter { (portions.optString(it.getString("id")).number() ?: 0.0) > 0 }.flatMap { it.array("diets").texts() }
        // Every recipe food must list all of those diets. A food missing from the catalog counts
        // as having none, so it fails as soon as any diet is selected.
        if (objects(recipe.array("lines")).any { line -> !((kitchen.catalog.byId[line.optString("food")]?.array("diets")?.texts() ?: emptyList()).containsAll(selectedDiets)) }) {
            Text(t(R.string.diet_mismatch))
            canPlan = false
        }
        if (eaters <= 0.0) canPlan = false
        // Only leftovers have a remove button; index 0 stays the cooking meal.
        if (index > 0) TextButton({ val next = JSONArray(meals); next.remove(index); meals = next.toString() }) { Text(t(R.string.remove_meal)) }
    }
    // 28 equals seven days times four slots. The new meal takes the first slot from `weekSlots`
    // not used yet, and nothing is added if none is free.
    if (planned.size < 28) OutlinedButton({
        val next = JSONArray(meals)
        val used = planned.map { it.optInt("day") to it.optString("slot") }.toMutableSet()
        val slot = kitchen.weekSlots().firstOrNull { it !in used } ?: return@OutlinedButton
        // The new meal starts with empty portions, so planning stays blocked until someone enters
        // a portion.
        next.put(JSONObject().put("day", slot.first).put("slot", slot.second).put("portions", JSONObject()))
        meals = next.toString()
    }) { Text(kitchen.label("Add leftover meal", "Ajouter un repas de restes")) }
    Text(kitchen.label("Allocated", "Réparties") + " · " + format(plannedPortions, kitchen.locale) + " / " + quantity)
    if (occupied) Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(replaceSelected, { replaceSelected = it })
        Text(kitchen.label("Replace selected meals", "Remplacer les repas sélectionnés"))
    }
    if (error.isNotBlank()) Text(error)
    // An occupied slot needs `replaceSelected` before the button enables.
    Button(enabled = canPlan && !saving && (!occupied || replaceSelected), onClick = {
        saving = true
        error = ""
        scope.launch {
            // On success `saving` stays true and `done` is called. On failure the message, or a
            // fallback, is shown and `saving` is reset so the user can retry.
            kitchen.planBatch(recipe.getString("id"), planned, total).onSuccess { done() }
                .onFailure { error = it.message ?: kitchen.label("Could not plan the batch.", "Impossible de planifier le repas.") }
                .onFailure { saving = false }
        }
    }) { Text(kitchen.label("Add batch to week", "Ajouter à la semaine")) }
}
