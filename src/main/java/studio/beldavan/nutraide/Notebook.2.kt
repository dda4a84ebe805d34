/*
 * Builds the recipe screen's overflow menu and its numbered method steps in Jetpack Compose, and
 * turns an entered yield into a background rescaling job. Each menu item first closes the menu
 * through writeMenuOpen(false). It then passes the dialog state to notebookLambda9, sends the text
 * to the Android share sheet, or loads that text into an offscreen WebView. Small extensions read
 * and write MutableState<Boolean> values.
 */
package studio.beldavan.nutraide

import android.content.Intent
import android.text.TextUtils
import android.webkit.WebView
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file shows part 3 of 7 of the Notebook file. The other parts hold the rest of its
// members, so a name used here but not declared here is declared in another part. This part
// holds the dropdown menu content, the share and print actions, the yield rescaling handler,
// the method steps section, and the state read and write helpers.
//
// Members used here, declared in other parts:
//   fun ingredientName(kitchen: Kitchen, line: JSONObject): String
//   fun renderInstruction(kitchen: Kitchen, text: String, lines: List<JSONObject>, scale: Double): String
//   fun notebookLambda9(state: MutableState<Boolean>, z: Boolean)
@Composable
private fun ColumnScope.DropdownMenuContent(
    dialogOpen: MutableState<Boolean>,
    context: android.content.Context,
    text: String,
    kitchen: Kitchen,
    recipe: JSONObject,
    menuOpen: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text(kitchen.label("Add to groceries", "Ajouter aux courses")) },
        onClick = { menuOpen.writeMenuOpen(false); notebookLambda9(dialogOpen, true) }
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
                webViewClient = ShareWebViewClient(context, kitchen, recipe)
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

// Rescales the steps by the ratio of the entered yield to the recipe's yield.
private fun onYieldEntered(
    servings: Double?,
    recipe: JSONObject,
    scope: CoroutineScope,
    kitchen: Kitchen,
    steps: List<JSONObject>,
    scaleFactor: MutableState<Boolean>,
    scaleError: MutableState<Boolean>
) {
    // servings must be non-null or !! throws, and recipe needs a numeric "yield" for getDouble.
    // Example: 6 servings over a yield of 4 gives a factor of 1.5. launch returns at once, before
    // rescaleSteps has run.
    val factor = servings!! / recipe.getDouble("yield")
    scope.launch { rescaleSteps(kitchen, steps, factor, scaleFactor, scaleError) }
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
