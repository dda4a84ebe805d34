/*
 * Shows one recipe step at a time and scales the ingredient amounts by the ratio of the entered
 * portions to the recipe's yield. An optional round-pan diameter input rewrites the portions by
 * area ratio. The step position, the ingredient check marks and a per-step timer deadline are read
 * from the "recipe-cooking" SharedPreferences under keys prefixed with the recipe id. The buttons
 * pass those preferences and states to helper functions. A LaunchedEffect keyed on the deadline
 * advances the `now` state every 500 ms so the countdown redraws until the deadline passes.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.json.JSONObject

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
    val stepItem = steps[currentStep(stepIndex)]
    val ingredientIds = stepItem.array("ingredients").texts()
    val stepNumber = currentStep(stepIndex)
    // The key falls back to the step index when a step has no id, so each step keeps its own
    // deadline; recipe "r1", step index 2 without an id gives "r1.timer.2".
    val timerKey = recipeId + ".timer." + stepItem.optString("id", stepNumber.toString())
    // A stored value of 0 means no timer has been started for this step.
    val deadline = remember(timerKey) { mutableLongStateOf(preferences.getLong(timerKey, 0)) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever the deadline value changes. The update after the loop makes the
    // display reach zero once the time is up.
    LaunchedEffect(timerDeadline(deadline)) {
        while (timerDeadline(deadline) > System.currentTimeMillis()) {
            setTimerNow(now, System.currentTimeMillis())
            delay(500)
        }
        setTimerNow(now, System.currentTimeMillis())
    }

    Text(kitchen.label("Step", "Étape") + " " + (currentStep(stepIndex) + 1) + " / " + steps.size, style = MaterialTheme.typography.labelLarge)
    RecipeImage(kitchen, stepItem.copy().put("image", recipe.optString("asset_" + stepItem.optString("photo"))), Modifier.fillMaxWidth().heightIn(max = 220.dp))
    // The scale passed is portions divided by yield: 6 portions with a yield of 4 gives 1.5, and
    // unreadable portions give 0.0.
    Text(renderInstruction(kitchen, stepItem.optString("text"), lines, (number(portionsText(portionsState)) ?: 0.0) / recipe.optDouble("yield")), style = MaterialTheme.typography.headlineSmall, fontFamily = FontFamily.Serif)
    Input(portionsText(portionsState), { setPortionsText(portionsState, it) }, kitchen.label("Cook portions", "Portions à cuisiner"))
    val diameter = recipe.optDouble("diameter", 0.0)
    if (diameter > 0.0) {
        val diameterState = rememberSaveable { mutableStateOf(diameter.toString()) }
        Input(diameterText(diameterState), { text ->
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
    val factor = number(portionsText(portionsState))?.takeIf { it > 0.0 }?.let { it / recipe.optDouble("yield") }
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
                    val isChecked = key in checkedIngredients(checked)
                    Checkbox(
                        checked = isChecked,
                        onCheckedChange = { toggleIngredient(key, preferences, recipeId, checked, it) },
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
        val remaining = ((timerDeadline(deadline) - timerNow(now) + 999) / 1000).coerceAtLeast(0)
        // The countdown appears only after a deadline has been stored.
        if (timerDeadline(deadline) > 0L) {
            Text(if (remaining == 0L) kitchen.label("Timer finished", "Minuteur terminé") else "%d:%02d".format(remaining / 60, remaining % 60))
        }
        OutlinedButton({ startTimer(minutes, preferences, timerKey, deadline, now) }) { timerButtonContent(kitchen, minutes, deadline, now) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Previous is disabled on the first step.
        OutlinedButton(onClick = { stepBack(preferences, recipeId, stepIndex) }, enabled = currentStep(stepIndex) > 0) { Text(kitchen.label("Previous", "Précédent")) }
        Button(onClick = { nextStep(steps, preferences, recipeId, finish, stepIndex) }) { nextButtonContent(steps, kitchen, stepIndex) }
    }
}
