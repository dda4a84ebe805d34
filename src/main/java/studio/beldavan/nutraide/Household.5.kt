/*
 * Renders grocery lines and sends their changes, and builds the nutrition screen for one adult.
 * The grocery helpers turn a tick, a deletion or typed text into calls on Kitchen, sending a
 * partial grocery item through edit for ticks and deletions. NutritionScreen resolves the chosen
 * adult from saved state and keeps only that adult's coverage rows. It then lays out an optional
 * adult picker, the coverage section and a conditional "under" section.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** The line's food name, or its freehand text when the food has no name. */
@Composable
private fun GroceryFoodLabel(kitchen: Kitchen, grocery: JSONObject) {
    Text(kitchen.food(grocery.optString("food")).ifBlank { grocery.optString("text") })
}

@Composable
private fun GroceryCheckbox(checked: Boolean, kitchen: Kitchen, id: String?) {
    // The box shows only the checked value passed in; a tap hands the new state to checkLine and
    // does not change the box itself.
    Checkbox(checked, { kitchen.checkLine(id!!, it) })
}

private fun checkGroceryItem(kitchen: Kitchen, it: Item, value: Boolean) {
    // Only the checked field is sent, keyed by the item's id.
    kitchen.edit(listOf(Item(it.id, "grocery", json("checked" to value))))
}

private fun deleteGroceryItem(kitchen: Kitchen, item: Item) {
    // Deletion is sent as a deleted flag on the same id.
    kitchen.edit(listOf(Item(item.id, "grocery", json("deleted" to true))))
}

// Add the typed line, then clear the field.
private fun addGroceryLine(kitchen: Kitchen, state: MutableState<String>) {
    // Whitespace-only input is still sent, as an empty string.
    kitchen.addGrocery(state.value.trim())
    state.value = ""
}

@Composable
fun NutritionScreen(vm: Kitchen) {
    // adult the report is for; falls back to the first adult
    var nutritionAdultId by rememberSaveable { mutableStateOf("") }
    // Needs at least one adult, since first() throws on an empty list; an id that matches no
    // adult, such as the initial "", shows the first adult.
    val adult = vm.adults.firstOrNull { it.optString("id") == nutritionAdultId } ?: vm.adults.first()
    val adultId = adult.optString("id")
    val coverageRows = vm.report.array("coverage").objects().filter { it.optString("adult") == adultId }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        own("core:nutrition", "t:nutrition")
        if (vm.adults.size > 1)
            item { FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { // several adults: pick which one this report is for
                // The tapped id goes into saveable state, so the choice outlives recreation.
                vm.adults.forEach { adult -> Chip("adult:" + adult.optString("id"), adult.optString("name"), adult.optString("id") == adultId, { nutritionAdultId = adult.optString("id") }) }
            } }
        Section("t:nutrition_coverage")
        coverageRows.forEach {
            item { CoverageRow(vm, it) }
        }
        // The heading appears only when the report has "under" lines.
        if (vm.report.lines("under").isNotEmpty())
            Section("t:nutrition_under")
    }
}
