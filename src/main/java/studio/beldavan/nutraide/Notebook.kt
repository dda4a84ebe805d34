/*
 * Shows a recipe as a notebook sheet. methodOf rebuilds the method steps from the current step
 * texts and keeps any stored step data whose text still matches. renderInstruction and
 * IngredientRows format line quantities scaled by a multiplier. Notebook keeps the page, portion,
 * focus and timer state and passes each value with its setter to notebookContent inside a Sheet.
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
    // page, portion and focused survive recreation through rememberSaveable, while timerValue uses
    // remember and does not.
    var page by rememberSaveable { mutableStateOf(BOOK_PAGE) }
    val lines = objects(array(recipe, "lines"))
    val method = methodOf(recipe, vm.french)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The portion starts as the recipe's raw "yield" string.
    var portion by rememberSaveable {
        mutableStateOf(recipe.optString("yield"))
    }
    var focused by rememberSaveable { mutableStateOf(false) }
    var timerValue by remember { mutableStateOf("") }

    // From the notebook page the sheet closes; from any other page it returns to the notebook.
    fun goBack() {
        if (page == BOOK_PAGE) close() else page = BOOK_PAGE
    }

    Sheet(
        if (page == BOOK_PAGE) vm.label("Recipe notebook", "Carnet de recette") else vm.title(recipe),
        ::goBack,
    ) {
        // Each piece of state is passed as a value followed by its setter lambda, and this is the
        // Sheet content's receiver.
        notebookContent(
            vm,
            recipe,
            method,
            lines,
            page,
            { page = it },
            close,
            portion,
            { portion = it },
            scope,
            focused,
            { focused = it },
            edit,
            context,
            timerValue,
            { timerValue = it },
            openRelated,
            this,
        )
    }
}
