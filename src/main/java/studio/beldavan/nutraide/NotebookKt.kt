/*
 * Renders one recipe as a Compose sheet inside the caller's Column, switching on the shared mode
 * state: "cook" hands off to Cooking, "batch" to BatchPlanner, and any other value shows the
 * notebook page. Fields are read from the recipe JSONObject with opt* defaults, so absent keys
 * show as zero, blank or "any" instead of throwing. The caller owns mode, portion text, the
 * portion-input flag and the message, while the menu, method chip and nutrition toggle are held
 * here. Nutrition is computed only after its section is opened.
 */
package studio.beldavan.nutraide

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

// Recipe sheet: the cook and batch modes, the header, the action buttons, the ingredient and
// instruction lists, and the nutrition and source sections.
@Composable
private fun ColumnScope.notebookSheet(
    kitchen: Kitchen,
    recipe: JSONObject,
    steps: List<JSONObject>,
    ingredients: List<JSONObject>,
    mode: MutableState<String>,
    onApply: () -> Unit,
    portionsText: MutableState<String>,
    scope: CoroutineScope,
    showPortionInput: MutableState<Boolean>,
    onEdit: () -> Unit,
    ctx: Context,
    message: MutableState<String>,
    update: (String) -> Unit
) {
    // Cooking's exit callback sets the mode to "book"; any string other than "cook" or "batch"
    // reaches the page below, so an unknown mode still shows the sheet.
    if (currentMode(mode) == "cook") Cooking(kitchen, recipe, steps, ingredients) { setMode(mode, "book") } else if (currentMode(mode) == "batch") BatchPlanner(kitchen, recipe, onApply) else {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        RecipeImage(kitchen, recipe, Modifier.size(86.dp, 80.dp))
        Column(verticalArrangement = Arrangement.Top) {
            Text(kitchen.title(recipe), style = MaterialTheme.typography.headlineMedium, fontFamily = FontFamily.Serif)
            // Yield is formatted with kitchen.locale, and a missing slot is labelled as "any".
            Text(t(R.string.yield_count, format(recipe.optDouble("yield"), kitchen.locale)) + " · " + t(slotLabel(recipe.optString("slot", "any"))), style = MaterialTheme.typography.labelLarge)
            // The raw yield text is repeated with its unit, e.g. yield 4 and yieldUnit "jars" give
            // "4 jars".
            if (recipe.optString("yieldUnit").isNotBlank()) Text(recipe.optString("yield") + " " + recipe.optString("yieldUnit"))
            if (recipe.optString("description").isNotBlank()) Text(recipe.optString("description"))
            // Shown when the two times sum above zero, so working 20 and waiting 0 still prints
            // both parts, the second as "0 min".
            if (recipe.optInt("working") + recipe.optInt("waiting") > 0) Text(kitchen.label("Active", "Préparation") + " · ${recipe.optInt("working")} min   " + kitchen.label("Waiting", "Repos") + " · ${recipe.optInt("waiting")} min")
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Cook needs at least one step; adding to the week is disabled while the recipe is a
        // draft.
        Button(enabled = steps.isNotEmpty(), onClick = { setMode(mode, "cook") }) { Text(kitchen.label("Cook", "Cuisiner")) }
        OutlinedButton(enabled = !recipe.optBoolean("draft"), onClick = { setMode(mode, "batch") }) { Text(kitchen.label("Add to week", "Ajouter à la semaine")) }
    }
    // Plain-text version of the recipe, handed to the "more actions" menu.
    val text = (listOf(kitchen.title(recipe)) + ingredients.map { ingredientName(kitchen, it) + " · " + if (it.optBoolean("toTaste")) kitchen.label("to taste", "selon le goût") else it.optString("qty") + " " + it.optString("unit") } + steps.mapIndexed { i, step -> "${i + 1}. " + renderInstruction(kitchen, step.optString("text"), ingredients, 1.0) } + recipe.optString("source")).joinToString("\n")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // When the recipe's id matches any starter recipe, the button reads edit_copy instead of
        // edit.
        TextButton(onClick = onEdit) { Text(t(if (kitchen.starter.any { x -> x.optString("id") == recipe.optString("id") }) R.string.edit_copy else R.string.edit)) }
        // Plain remember, so the menu's open state is not kept across configuration changes.
        val menu = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            TextButton(onClick = { setMenuOpen(menu, true) }) { Text(kitchen.label("More actions", "Autres actions")) }
            DropdownMenu(expanded = isMenuOpen(menu), onDismissRequest = { setMenuOpen(menu, false) }) {
                // The menu content receives the portion-input flag, the plain-text recipe and the
                // menu state.
                dropdownMenuContent(showPortionInput, ctx, text, kitchen, recipe, menu)
            }
        }
    }
    if (showPortionInput(showPortionInput)) {
        Input(portionsText(portionsText), { setPortionsText(portionsText, it) }, kitchen.label("Shopping portions", "Portions à acheter"))
        val portions = number(portionsText(portionsText))
        // Enabled only for a parsed value in (0, 10000]: "4" enables it, while "0", "12000" or
        // unparsable text leave it disabled.
        Button(enabled = portions != null && portions > 0 && portions <= 10000, onClick = { addPortionsAction(portions, recipe, scope, kitchen, ingredients, showPortionInput, message) }) { Text(kitchen.label("Add ingredients", "Ajouter les ingrédients")) }
    }
    // The message appears only when it is non-empty.
    if (messageText(message).isNotEmpty()) Text(messageText(message))
    // Both layouts below reuse these lambdas, so ingredients are always listed at scale 1.0.
    val ingredientsContent: @Composable ColumnScope.() -> Unit = {
        Text(t(R.string.ingredients), style = MaterialTheme.typography.headlineSmall, fontFamily = FontFamily.Serif)
        IngredientRows(kitchen, ingredients, 1.0)
    }
    val methodContent: @Composable ColumnScope.() -> Unit = {
        methodSection(kitchen, steps, ingredients, recipe, update)
    }
    // Wide screens show ingredients and method side by side; narrow ones switch between them with chips.
    BoxWithConstraints {
        // At 640dp or wider the 1 : 1.3 weights give the method about 57% of the row (1.3 / 2.3).
        if (maxWidth >= 640.dp) Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) { Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) { ingredientsContent() }; Column(Modifier.weight(1.3f), verticalArrangement = Arrangement.spacedBy(10.dp)) { methodContent() } } else Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Saveable, so the chosen tab survives recreation; it exists only in the narrow
            // layout.
            val showMethod = rememberSaveable { mutableStateOf(false) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(selected = !isFilterSelected(showMethod), onClick = { setFilterSelected(showMethod, false) }, label = { Text(t(R.string.ingredients)) })
                FilterChip(selected = isFilterSelected(showMethod), onClick = { setFilterSelected(showMethod, true) }, label = { Text(kitchen.label("Method", "Préparation")) })
            }
            // Exactly one list is composed at a time.
            if (isFilterSelected(showMethod)) methodContent() else ingredientsContent()
        }
    }
    // Each entry in the properties array is printed as "name · value".
    objects(array(recipe, "properties")).forEach { Text(it.optString("name") + " · " + it.optString("value")) }
    // Starts collapsed, and the open state survives recreation.
    val nutritionOpen = rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { setNutritionOpen(nutritionOpen, !isNutritionOpen(nutritionOpen)) }) { Text(kitchen.label("Estimated nutrition per portion", "Apports estimés par portion")) }
    if (isNutritionOpen(nutritionOpen)) {
        // Starts as "[]", so nothing is listed until the loader produces a value; keying on
        // recipe.toString() restarts it whenever any recipe field changes.
        val value = produceState("[]", recipe.toString(), nutritionLoader(recipe))
        objects(JSONArray(nutritionJson(value))).forEach {
        val nutrient = kitchen.catalog.nutrients[it.optString("id")]
        // Falls back to the raw id when the catalog has no such nutrient; the language follows
        // kitchen.french.
        val name = nutrient?.optString(if (kitchen.french) "fr" else "en") ?: it.optString("id")
        // An unknown nutrient has no unit, so only the formatted value is shown.
        Text(name + " · " + format(it.optDouble("value"), kitchen.locale) + " " + nutrient?.optString("unit").orEmpty())
        val missing = texts(array(it, "missing"))
        // Listed ids are shown by food name under a "Partial" note.
        if (missing.isNotEmpty()) Text(kitchen.label("Partial", "Partiel") + " · " + missing.joinToString(", ") { id -> kitchen.food(id) }, style = MaterialTheme.typography.labelSmall)
    }
    }
    // The source closes the sheet, just as it ends the plain-text copy.
    if (recipe.optString("source").isNotBlank()) Text(recipe.optString("source"))
    }
}
