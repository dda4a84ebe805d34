/*
 * Shows a recipe as a notebook sheet. methodOf rebuilds the method steps from the current step
 * texts and keeps any stored step data whose text still matches. renderInstruction and
 * IngredientRows format line quantities scaled by a multiplier. Notebook keeps the page, portion,
 * portion-input and message state and passes each state to notebookSheet inside a Sheet.
 * Back navigation returns to the notebook page first and closes the sheet only from there.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import android.content.Intent
import android.text.TextUtils
import android.webkit.WebView
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import kotlinx.coroutines.delay
import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableIntStateOf
import kotlin.ranges.coerceIn
import java.time.format.DateTimeFormatter
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebViewClient
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val BOOK_PAGE = "book"

/**
 * Returns one object per English step, with "text" set to the step shown in the chosen language.
 */
fun methodOf(recipe: JSONObject, french: Boolean): List<JSONObject> {
    val english = texts(array(recipe, "steps"))
    val frenchSteps = texts(array(recipe, "stepsFr"))
    val previous = objects(array(recipe, "method"))
    // The English steps set the count, so extra French or stored entries are dropped. Matching is
    // always checked against the English text. For example, steps ["Boil","Stir"] with stored
    // [{text:"Boil",…},{text:"Mix"}] keeps the first stored object and starts the second from an
    // empty JSONObject.
    return english.indices.map { index ->
        // Reuse the stored step only while its text still matches the current step.
        val old = previous.getOrNull(index)?.takeIf { it.optString("text") == english[index] }
        val step = old?.copy() ?: JSONObject()
        // A French step that is missing or blank falls back to the English one.
        val text = if (french) frenchSteps.getOrNull(index)?.takeIf(String::isNotBlank) ?: english[index] else english[index]
        step.put("text", text)
    }
}

internal fun ingredientName(vm: Kitchen, line: JSONObject): String {
    val catalogName = vm.food(line.optString("food"))
    // Uses the line's own text when vm.food gives a blank name for its "food" key.
    return catalogName.ifBlank { line.optString("text") }
}

/**
 * Replaces each {{amount:id}} with the first line whose id matches. For example, qty 200, unit "g"
 * and multiplier 1.5 become format(300.0) followed by "g". The unit is used raw here, not through
 * unitName.
 */
private fun renderInstruction(
    vm: Kitchen,
    text: String,
    lines: List<JSONObject>,
    multiplier: Double,
): String = text.replace(Regex("""\{\{amount:([\w-]+)\}\}""")) { match ->
    val line = lines.firstOrNull { it.optString("id") == match.groupValues[1] }
    when {
        line == null -> vm.label(
            "missing quantity",
            "quantité manquante",
        )
        // A to-taste line never shows its qty. A missing qty counts as 0.
        line.optBoolean("toTaste") -> vm.label("to taste", "selon le goût")
        else -> "${format(line.optDouble("qty", 0.0) * multiplier, vm.locale)} ${line.optString("unit")}"
    }
}

@Composable
private fun IngredientRows(vm: Kitchen, lines: List<JSONObject>, multiplier: Double) {
    lines.forEachIndexed { index, line ->
        val group = line.optString("group")
        // A header appears only when the group changes from the previous line. The first line has
        // no previous line, so a non-blank group always gets a header. The same group split across
        // separate runs gets a header for each run.
        if (group.isNotBlank() && lines.getOrNull(index - 1)?.optString("group") != group) {
            Text(group, style = MaterialTheme.typography.titleMedium)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            val quantity = if (line.optBoolean("toTaste")) {
                vm.label("To taste", "Selon le goût")
            } else {
                "${format(line.optDouble("qty", 0.0) * multiplier, vm.locale)} " +
                    unitName(line.optString("unit"))
            }
            Text(quantity, Modifier.widthIn(min = 64.dp), style = MaterialTheme.typography.labelLarge)
            Text(
                listOf(ingredientName(vm, line), line.optString("note"))
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
            )
        }
        HorizontalDivider()
    }
}

@Composable
fun Notebook(
    vm: Kitchen,
    recipe: JSONObject,
    edit: () -> Unit,
    close: () -> Unit,
    openRelated: (String) -> Unit = {},
) {
    // page, portion and showPortionInput survive recreation through rememberSaveable, while message
    // uses remember and does not.
    val page = rememberSaveable { mutableStateOf(BOOK_PAGE) }
    val lines = objects(array(recipe, "lines"))
    val method = methodOf(recipe, vm.french)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The portion starts as the recipe's raw "yield" string.
    val portion = rememberSaveable {
        mutableStateOf(recipe.optString("yield"))
    }
    val showPortionInput = rememberSaveable { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }

    // From the notebook page the sheet closes; from any other page it returns to the notebook.
    fun goBack() {
        if (page.value == BOOK_PAGE) close() else page.value = BOOK_PAGE
    }

    Sheet(
        if (page.value == BOOK_PAGE) vm.label("Recipe notebook", "Carnet de recette") else vm.title(recipe),
        ::goBack,
    ) {
        // Each piece of state is passed as its MutableState, and the Sheet content's receiver is
        // the ColumnScope.
        notebookSheet(
            vm,
            recipe,
            method,
            lines,
            page,
            close,
            portion,
            scope,
            showPortionInput,
            edit,
            context,
            message,
            openRelated,
        )
    }
}

/*
 * Renders one recipe as a Compose sheet inside the caller's Column, switching on the shared mode
 * state: "cook" hands off to Cooking, "batch" to BatchPlanner, and any other value shows the
 * notebook page. Fields are read from the recipe JSONObject with opt* defaults, so absent keys
 * show as zero, blank or "any" instead of throwing. The caller owns mode, portion text, the
 * portion-input flag and the message, while the menu, method chip and nutrition toggle are held
 * here. Nutrition is computed only after its section is opened.
 */
// Recipe sheet: the cook and batch modes, the header, the action buttons, the ingredient and
// instruction lists, and the nutrition and source sections.
@Composable
private fun ColumnScope.notebookSheet(
    kitchen: Kitchen,
    recipe: JSONObject,
    steps: List<JSONObject>,
    ingredients: List<JSONObject>,
    mode: MutableState<String>,
    close: () -> Unit,
    portionsText: MutableState<String>,
    scope: CoroutineScope,
    showPortionInput: MutableState<Boolean>,
    onEdit: () -> Unit,
    context: Context,
    message: MutableState<String>,
    openRelated: (String) -> Unit
) {
    // Cooking's exit callback sets the mode to "book"; any string other than "cook" or "batch"
    // reaches the page below, so an unknown mode still shows the sheet.
    if (readLabel(mode) == "cook") Cooking(kitchen, recipe, steps, ingredients) { setMode(mode, BOOK_PAGE) } else if (readLabel(mode) == "batch") BatchPlanner(kitchen, recipe, close) else {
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
            TextButton(onClick = { menu.writeMenuOpen(true) }) { Text(kitchen.label("More actions", "Autres actions")) }
            DropdownMenu(expanded = menu.readMenuOpen(), onDismissRequest = { menu.writeMenuOpen(false) }) {
                // The menu content receives the portion-input flag, the plain-text recipe and the
                // menu state.
                DropdownMenuContent(showPortionInput, context, text, kitchen, recipe, menu)
            }
        }
    }
    if (showPortionInput.readPanelOpen()) {
        Input(readLabel(portionsText), { setPortionsText(portionsText, it) }, kitchen.label("Shopping portions", "Portions à acheter"))
        val portions = number(readLabel(portionsText))
        // Enabled only for a parsed value in (0, 10000]: "4" enables it, while "0", "12000" or
        // unparsable text leave it disabled.
        Button(enabled = portions != null && portions > 0 && portions <= 10000, onClick = { onYieldEntered(portions, recipe, scope, kitchen, ingredients, showPortionInput, message) }) { Text(kitchen.label("Add ingredients", "Ajouter les ingrédients")) }
    }
    // The message appears only when it is non-empty.
    if (readDetail(message).isNotEmpty()) Text(readDetail(message))
    // Both layouts below reuse these lambdas, so ingredients are always listed at scale 1.0.
    val ingredientsContent: @Composable ColumnScope.() -> Unit = {
        Text(t(R.string.ingredients), style = MaterialTheme.typography.headlineSmall, fontFamily = FontFamily.Serif)
        IngredientRows(kitchen, ingredients, 1.0)
    }
    val methodContent: @Composable ColumnScope.() -> Unit = {
        StepsSection(kitchen, steps, ingredients, recipe, openRelated)
    }
    // Wide screens show ingredients and method side by side; narrow ones switch between them with chips.
    BoxWithConstraints {
        // At 640dp or wider the 1 : 1.3 weights give the method about 57% of the row (1.3 / 2.3).
        if (maxWidth >= 640.dp) Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) { Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) { ingredientsContent() }; Column(Modifier.weight(1.3f), verticalArrangement = Arrangement.spacedBy(10.dp)) { methodContent() } } else Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Saveable, so the chosen tab survives recreation; it exists only in the narrow
            // layout.
            val showMethod = rememberSaveable { mutableStateOf(false) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(selected = !showMethod.readToggle(), onClick = { showMethod.writeToggle(false) }, label = { Text(t(R.string.ingredients)) })
                FilterChip(selected = showMethod.readToggle(), onClick = { showMethod.writeToggle(true) }, label = { Text(kitchen.label("Method", "Préparation")) })
            }
            // Exactly one list is composed at a time.
            if (showMethod.readToggle()) methodContent() else ingredientsContent()
        }
    }
    // Each entry in the properties array is printed as "name · value".
    objects(array(recipe, "properties")).forEach { Text(it.optString("name") + " · " + it.optString("value")) }
    // Starts collapsed, and the open state survives recreation.
    val nutritionOpen = rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { nutritionOpen.writePanelOpen(!nutritionOpen.readPanelOpen()) }) { Text(kitchen.label("Estimated nutrition per portion", "Apports estimés par portion")) }
    if (nutritionOpen.readPanelOpen()) {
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

/*
 * Builds the recipe screen's overflow menu and its numbered method steps in Jetpack Compose, and
 * turns entered portions into a background job that adds the scaled lines to groceries. Each menu
 * item first closes the menu through writeMenuOpen(false). It then opens the portion input through
 * setPortionInputOpen, sends the text to the Android share sheet, or loads that text into an
 * offscreen WebView. Small extensions read and write MutableState<Boolean> values.
 */
@Composable
private fun ColumnScope.DropdownMenuContent(
    showPortionInput: MutableState<Boolean>,
    context: Context,
    text: String,
    kitchen: Kitchen,
    recipe: JSONObject,
    menuOpen: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text(kitchen.label("Add to groceries", "Ajouter aux courses")) },
        onClick = { menuOpen.writeMenuOpen(false); setPortionInputOpen(showPortionInput, true) }
    )
    // A chooser with a null title always shows the system picker instead of a default app, and the
    // text goes out as plain text.
    DropdownMenuItem(
        text = { Text(kitchen.label("Share", "Partager")) },
        onClick = {
            menuOpen.writeMenuOpen(false)
            context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
        }
    )
    DropdownMenuItem(
        text = { Text(kitchen.label("Print", "Imprimer")) },
        onClick = {
            menuOpen.writeMenuOpen(false)
            WebView(context).apply {
                // The WebView is never placed in the layout; its client is set before
                // loadDataWithBaseURL so it receives the callbacks for this page.
                webViewClient = PrintWebViewClient(context, kitchen, recipe)
                // htmlEncode escapes characters such as < and &, so the recipe text shows
                // literally inside the pre block. Pre-wrap keeps its line breaks while still
                // wrapping long lines.
                loadDataWithBaseURL(
                    null,
                    "<meta charset='utf-8'><pre style='white-space:pre-wrap;font:18px serif'>" +
                        TextUtils.htmlEncode(text) + "</pre>",
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        }
    )
}

private fun MutableState<Boolean>.readMenuOpen(): Boolean = value

/**
 * Writing value makes Compose recompose whatever composable read this state.
 */
private fun MutableState<Boolean>.writeMenuOpen(value: Boolean) {
    this.value = value
}

// Adds the lines to groceries, scaled by the ratio of the entered portions to the recipe's yield.
private fun onYieldEntered(
    servings: Double?,
    recipe: JSONObject,
    scope: CoroutineScope,
    kitchen: Kitchen,
    lines: List<JSONObject>,
    input: MutableState<Boolean>,
    message: MutableState<String>
) {
    // servings must be non-null or !! throws, and recipe needs a numeric "yield" for getDouble.
    // Example: 6 servings over a yield of 4 gives a factor of 1.5. launch returns at once, before
    // addToGroceries has run.
    val factor = servings!! / recipe.getDouble("yield")
    scope.launch { addToGroceries(kitchen, lines, factor, input, message) }
}

@Composable
private fun ColumnScope.StepsSection(
    kitchen: Kitchen,
    steps: List<JSONObject>,
    ingredients: List<JSONObject>,
    recipe: JSONObject,
    onRecipeClick: (String) -> Unit
) {
    Text(
        kitchen.label("Method", "Préparation"),
        style = MaterialTheme.typography.headlineSmall,
        fontFamily = FontFamily.Serif
    )
    steps.forEachIndexed { index, step ->
        val text = step.optString("text")
        // Numbering starts at 1, and this list always renders instructions at scale 1.0.
        Text("${index + 1}. ${renderInstruction(kitchen, text, ingredients, 1.0)}")
        // Only the first recipe whose id equals the step's recipeId gets a button, and its click
        // passes that id to onRecipeClick.
        kitchen.recipes.find { it.optString("id") == step.optString("recipeId") }
            ?.let { linked ->
                TextButton(onClick = { onRecipeClick(linked.getString("id")) }) {
                    Text(kitchen.title(linked))
                }
            }
        // The image key is read from recipe as "asset_" plus the step's photo value, so photo "2"
        // reads "asset_2".
        RecipeImage(
            kitchen,
            step.copy().put("image", recipe.optString("asset_${step.optString("photo")}")),
            Modifier.widthIn(max = 220.dp).heightIn(max = 150.dp)
        )
        val ids = step.array("ingredients").texts()
        // Matches keep the order of the ingredients list rather than the step's ids, and ids with
        // no matching ingredient are dropped.
        val amounts = ingredients
            .filter { it.optString("id") in ids }
            .map { ingredientName(kitchen, it) }
        if (amounts.isNotEmpty()) {
            Text(amounts.joinToString(" · "), style = MaterialTheme.typography.labelMedium)
        }
        HorizontalDivider()
    }
}

/**
 * Like the menu helpers, writes here recompose every reader of the same state.
 */
private fun MutableState<Boolean>.readPanelOpen(): Boolean = value

private fun MutableState<Boolean>.writePanelOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readToggle(): Boolean = value

private fun MutableState<Boolean>.writeToggle(value: Boolean) {
    this.value = value
}

/** Opens or closes the portion input of the groceries action. */
private fun setPortionInputOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/** Adds the recipe's lines, scaled by factor, to the week's groceries as own items. */
private suspend fun addToGroceries(kitchen: Kitchen, lines: List<JSONObject>, factor: Double, input: MutableState<Boolean>, message: MutableState<String>) {
    val items = lines.map { line ->
        val amount = if (line.optBoolean("toTaste")) kitchen.label("to taste", "selon le goût") else "${format(line.optDouble("qty", 0.0) * factor, kitchen.locale)} ${line.optString("unit")}"
        Item(UUID.randomUUID().toString(), "grocery", json("week" to kitchen.week.toString(), "text" to ingredientName(kitchen, line) + " · " + amount, "manual" to true, "checked" to false))
    }
    try {
        kitchen.saveNotebookItems(items)
        setPortionInputOpen(input, false)
        message.value = kitchen.label("Added to groceries", "Ajouté aux courses")
    } catch (_: Exception) {
        kitchen.notifyError("save_failed")
    }
}

/** Computes the recipe's nutrients per portion through the engine, as a JSON array. */
private fun nutritionLoader(recipe: JSONObject): suspend ProduceStateScope<String>.() -> Unit = {
    value = withContext(Dispatchers.Default) { analyzePayload(json("action" to "nutrition", "recipe" to recipe).toString()) }.array("nutrients").toString()
}

private fun nutritionJson(state: State<String>): String = state.value

/** Prints the loaded page through Android's print service. */
private class PrintWebViewClient(val context: Context, val kitchen: Kitchen, val recipe: JSONObject) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        val name = kitchen.title(recipe)
        (context.getSystemService(Context.PRINT_SERVICE) as PrintManager).print(name, view.createPrintDocumentAdapter(name), PrintAttributes.Builder().build())
    }
}

/*
 * Shows one recipe step at a time and scales the ingredient amounts by the ratio of the entered
 * portions to the recipe's yield. An optional round-pan diameter input rewrites the portions by
 * area ratio. The step position, the ingredient check marks and a per-step timer deadline are read
 * from the "recipe-cooking" SharedPreferences under keys prefixed with the recipe id. The buttons
 * pass those preferences and states to helper functions. A LaunchedEffect keyed on the deadline
 * advances the `now` state every 500 ms so the countdown redraws until the deadline passes.
 */
// The recipe-cooking screen draws the cooking view: the current step with its
// image and text, the ingredient checkboxes, the portion and pan-diameter inputs, the step
// buttons and a countdown timer that is kept in shared preferences.
@Composable
fun Cooking(kitchen: Kitchen, recipe: JSONObject, steps: List<JSONObject>, lines: List<JSONObject>, initialQuantity: String = recipe.optString("yield"), finish: () -> Unit) {
    val preferences = LocalContext.current.getSharedPreferences("recipe-cooking", 0)
    val recipeId = recipe.getString("id")
    // The state is keyed on recipeId, so opening another recipe builds a fresh step state from the
    // preferences instead of reusing the saved one.
    val stepIndex = rememberSaveable(recipeId) { createStepState(preferences, recipeId, steps) }
    val portionsState = rememberSaveable { mutableStateOf(initialQuantity) }
    val stepItem = steps[readStep(stepIndex)]
    val ingredientIds = stepItem.array("ingredients").texts()
    val stepNumber = readStep(stepIndex)
    // The key falls back to the step index when a step has no id, so each step keeps its own
    // deadline; recipe "r1", step index 2 without an id gives "r1.timer.2".
    val timerKey = recipeId + ".timer." + stepItem.optString("id", stepNumber.toString())
    // A stored value of 0 means no timer has been started for this step.
    val deadline = remember(timerKey) { mutableLongStateOf(preferences.getLong(timerKey, 0)) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever the deadline value changes. The update after the loop makes the
    // display reach zero once the time is up.
    LaunchedEffect(readTimerEnd(deadline)) {
        while (readTimerEnd(deadline) > System.currentTimeMillis()) {
            setTimerNow(now, System.currentTimeMillis())
            delay(500)
        }
        setTimerNow(now, System.currentTimeMillis())
    }

    Text(kitchen.label("Step", "Étape") + " " + (readStep(stepIndex) + 1) + " / " + steps.size, style = MaterialTheme.typography.labelLarge)
    RecipeImage(kitchen, stepItem.copy().put("image", recipe.optString("asset_" + stepItem.optString("photo"))), Modifier.fillMaxWidth().heightIn(max = 220.dp))
    // The scale passed is portions divided by yield: 6 portions with a yield of 4 gives 1.5, and
    // unreadable portions give 0.0.
    Text(renderInstruction(kitchen, stepItem.optString("text"), lines, (number(readLabel(portionsState)) ?: 0.0) / recipe.optDouble("yield")), style = MaterialTheme.typography.headlineSmall, fontFamily = FontFamily.Serif)
    Input(readLabel(portionsState), { setPortionsText(portionsState, it) }, kitchen.label("Cook portions", "Portions à cuisiner"))
    val diameter = recipe.optDouble("diameter", 0.0)
    if (diameter > 0.0) {
        val diameterState = rememberSaveable { mutableStateOf(diameter.toString()) }
        Input(readDetail(diameterState), { text ->
            setDiameterText(diameterState, text)
            // Only diameters above 0 and up to 200 rewrite the portions, scaled by pan area: a
            // yield of 8 at 20 cm, resized to 30 cm, gives 8 * 900 / 400 = 18.0.
            number(text)?.takeIf { it > 0.0 && it <= 200.0 }?.let {
                setPortionsText(portionsState, (recipe.optDouble("yield") * it * it / (diameter * diameter)).toString())
            }
        }, kitchen.label("Round pan diameter (cm)", "Diamètre du moule rond (cm)"))
    }
    // The factor is null when the portions are empty, unreadable or not positive, and then the
    // whole ingredient list below is hidden.
    val factor = number(readLabel(portionsState))?.takeIf { it > 0.0 }?.let { it / recipe.optDouble("yield") }
    val checked = remember(recipeId) {
        val stored = preferences.getStringSet("$recipeId.checked", emptySet()) ?: emptySet()
        mutableStateOf(stored.toSet())
    }
    factor?.let { current ->
        lines.forEachIndexed { index, line ->
            if (ingredientIds.isEmpty() || line.optString("id") in ingredientIds) {
                // Lines without an id use their index as the key, and the checked set holds these
                // same keys.
                val key = line.optString("id", index.toString())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val isChecked = key in readChecked(checked)
                    Checkbox(
                        checked = isChecked,
                        onCheckedChange = { toggleChecked(key, preferences, recipeId, checked, it) },
                    )
                    val name = ingredientName(kitchen, line)
                    val quantity = if (line.optBoolean("toTaste")) kitchen.label("to taste", "selon le goût") else ((line.optDouble("qty") * current).format(kitchen.locale) + " " + line.optString("unit").unitName())
                    Text("$name · $quantity")
                }
            }
        }
    }
    val minutes = stepItem.optInt("minutes")
    if (minutes > 0) {
        // The remaining time is rounded up to whole seconds, so 1500 ms left gives (1500 + 999) /
        // 1000 = 2. A deadline already passed clamps to 0.
        val remaining = ((readTimerEnd(deadline) - readClock(now) + 999) / 1000).coerceAtLeast(0)
        // The countdown appears only after a deadline has been stored.
        if (readTimerEnd(deadline) > 0L) {
            Text(if (remaining == 0L) kitchen.label("Timer finished", "Minuteur terminé") else "%d:%02d".format(remaining / 60, remaining % 60))
        }
        OutlinedButton({ toggleTimer(minutes, preferences, timerKey, deadline, now) }) { timerButtonLabel(kitchen, minutes, deadline, now) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Previous is disabled on the first step.
        OutlinedButton(onClick = { decrementStep(preferences, recipeId, stepIndex) }, enabled = readStep(stepIndex) > 0) { Text(kitchen.label("Previous", "Précédent")) }
        Button(onClick = { advanceStep(steps, preferences, recipeId, finish, stepIndex) }) { finishOrNextLabel(steps, kitchen, stepIndex) }
    }
}

/*
 * Helpers for a cooking screen keep three kinds of state: the step index, the set of checked item
 * keys and the timer end time. Each is saved to SharedPreferences under names derived from one
 * key. Every writer first updates the Compose state through a setter, then reads the state back
 * and saves that value, so the stored copy matches what the UI shows. The label composables test
 * the same conditions as the matching actions, so a button's text always describes what a click
 * will do.
 */
/** Reads the current step index for the cooking screen. */
fun readStep(state: MutableIntState): Int = state.intValue

/** Creates the step index state for a cooking session from its saved value, clamped to the list bounds. */
fun createStepState(preferences: SharedPreferences, key: String, steps: List<JSONObject>): MutableIntState {
    // The saved index is clamped to the step list. For example, a stored 7 with five steps becomes
    // 4. An empty list makes the upper bound -1, and coerceIn throws for that range.
    return mutableIntStateOf(preferences.getInt("$key.step", 0).coerceIn(0, steps.lastIndex))
}

/** Reads the value of a string state. */
fun readLabel(state: MutableState<String>): String = state.value

/** Reads the current timer end timestamp. */
fun readTimerEnd(state: MutableLongState): Long = state.longValue

/** Reads the timestamp the timer end is compared against. */
fun readClock(state: MutableLongState): Long = state.longValue

/** Reads the value of a string state. */
fun readDetail(state: MutableState<String>): String = state.value

/** Returns the set of checked keys. */
fun readChecked(state: MutableState<Set<String>>): Set<String> = state.value

/** Adds or removes one key from the checked set and saves the set. */
fun toggleChecked(
    key: String,
    preferences: SharedPreferences,
    prefKey: String,
    state: MutableState<Set<String>>,
    checked: Boolean,
) {
    // Set plus and minus return a new set, so the state gets a new value even when the key was
    // already present or already absent.
    val next = if (checked) readChecked(state) + key else readChecked(state) - key
    setChecked(state, next)
    preferences.edit().putStringSet("$prefKey.checked", readChecked(state)).apply()
}

/** Toggles cooking timer between started and cancelled states. */
fun toggleTimer(
    minutes: Int,
    preferences: SharedPreferences,
    prefKey: String,
    timerEnd: MutableLongState,
    clock: MutableLongState,
) {
    // A timer counts as running while its end time is later than the clock state. Clicking a
    // running timer cancels it and stores 0. Otherwise the end is set to now plus minutes × 60000
    // ms in Long math, so 5 minutes adds 300000.
    setTimerEnd(timerEnd, if (readTimerEnd(timerEnd) > readClock(clock)) 0L else System.currentTimeMillis() + minutes * 60_000L)
    // The end time is stored under the bare prefKey, with no suffix.
    preferences.edit().putLong(prefKey, readTimerEnd(timerEnd)).apply()
}

/** Renders the timer button text. */
@Composable
fun RowScope.timerButtonLabel(
    kitchen: Kitchen,
    minutes: Int,
    timerEnd: MutableLongState,
    clock: MutableLongState,
) {
    Text(
        if (readTimerEnd(timerEnd) > readClock(clock)) {
            kitchen.label("Cancel timer", "Annuler le minuteur")
        } else {
            "${kitchen.label("Start timer", "Démarrer le minuteur")} · $minutes min"
        },
    )
}

/** Moves cooking to the previous step and stores progress. */
fun decrementStep(preferences: SharedPreferences, key: String, stepIndex: MutableIntState) {
    // The index is lowered without a bound check, unlike the clamp in createStepState.
    setStep(stepIndex, readStep(stepIndex) - 1)
    preferences.edit().putInt("$key.step", readStep(stepIndex)).apply()
}

/** Moves cooking to the next step or clears saved progress at the end. */
fun advanceStep(
    list: List<JSONObject>,
    preferences: SharedPreferences,
    key: String,
    onFinish: () -> Unit,
    stepIndex: MutableIntState,
) {
    if (readStep(stepIndex) == list.lastIndex) {
        // Finishing deletes both the saved step and the checked set, so the next session starts at
        // step 0 with nothing checked. The in-memory index is left as it is.
        preferences.edit().remove("$key.step").remove("$key.checked").apply()
        onFinish()
    } else {
        setStep(stepIndex, readStep(stepIndex) + 1)
        preferences.edit().putInt("$key.step", readStep(stepIndex)).apply()
    }
}

/** Renders the next step or finish label for the cooking button. */
@Composable
fun RowScope.finishOrNextLabel(list: List<JSONObject>, kitchen: Kitchen, stepIndex: MutableIntState) {
    Text(
        if (readStep(stepIndex) == list.lastIndex) {
            kitchen.label("Finish cooking", "Terminer")
        } else {
            kitchen.label("Next step", "Étape suivante")
        },
    )
}

fun setStep(state: MutableIntState, value: Int) { state.intValue = value }

fun setTimerEnd(state: MutableLongState, value: Long) { state.longValue = value }

fun setTimerNow(state: MutableLongState, value: Long) { state.longValue = value }

fun setChecked(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

fun setMode(state: MutableState<String>, value: String) { state.value = value }

fun setPortionsText(state: MutableState<String>, value: String) { state.value = value }

fun setDiameterText(state: MutableState<String>, value: String) { state.value = value }

/*
 * Plans one recipe batch across the week's meal slots. The draft meals live in saveable state as a
 * JSON array string. Each recomposition parses that string into `planned`, totals the portions and
 * checks every meal, turning `canPlan` off whenever a rule fails. Every edit copies the array from
 * the string, changes the copy and writes the string back, which triggers the next recomposition.
 * The submit button hands the parsed meals to `kitchen.planBatch` in a coroutine.
 */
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
    val slots = plannerSlots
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
        if (index > 0) TextButton({ val next = JSONArray(meals); next.remove(index); meals = next.toString() }) { Text(t(R.string.remove)) }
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
