/*
 * The recipes tab: the starter and own recipes with search, the notebook of one recipe, the
 * import sheet (link, photo, camera, manual entry), library tools, the recipe archive and the
 * recipe editor. Text shared to the app lands in the import link field; an import's draft opens
 * in the editor.
 */
package studio.beldavan.nutraide

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Where the camera writes the photo to import, shared with the camera app through FileProvider. */
private fun cameraUri(context: Context): Uri =
    FileProvider.getUriForFile(context, "studio.beldavan.nutraide.photos", File(context.cacheDir, "photos").apply { mkdirs() }.resolve("camera.jpg"))

/**
 * Add recipe starts from this with no source, and manual entry passes the import link, which is
 * trimmed and stored as the source; the random id is what keeps the list key and the editor key
 * distinct.
 */
private fun newRecipe(source: String = ""): JSONObject = json(
    "id" to UUID.randomUUID().toString(), "title" to "", "slot" to "dinner", "yield" to 2,
    "lines" to JSONArray(), "steps" to JSONArray(), "source" to source.trim(),
)

@Composable
fun RecipesScreen(vm: Kitchen, query: String, shared: MutableState<String>, clearQuery: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on query, so a new query from outside discards the saved search and starts it again
    // from that query.
    var search by rememberSaveable(query) { mutableStateOf(query) }
    // Id of the recipe shown in the notebook, blank when none is open.
    var open by rememberSaveable { mutableStateOf("") }
    // The recipe in the editor as JSON text, blank when the editor is closed.
    var editing by rememberSaveable { mutableStateOf("") }
    var importing by rememberSaveable { mutableStateOf(false) }
    var tools by rememberSaveable { mutableStateOf(false) }
    var link by rememberSaveable { mutableStateOf("") }
    // Copies incoming shared text into the link field and opens the import sheet, then empties
    // shared so the same text is not handled twice; the rerun caused by emptying it does nothing.
    LaunchedEffect(shared.value) {
        if (shared.value.isNotEmpty()) { link = shared.value; importing = true; shared.value = "" }
    }
    // A finished import is handed over once: its draft goes to the editor as text, the sheet
    // closes, and vm.imported is reset so the effect does not reopen it.
    LaunchedEffect(vm.imported) {
        vm.imported?.let { editing = it.toString(); importing = false; vm.imported = null }
    }
    // An own record with a starter's id stands for it, as in the planner.
    val recipes = vm.recipes.associateBy { it.optString("id") }.values.toList()
    // contains with an empty string is true, so a blank search shows every recipe.
    val shown = recipes.filter { vm.title(it).contains(search.trim(), ignoreCase = true) }
    // A cancelled pick gives a null uri and nothing happens.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { vm.importPhoto(it) } }
    // TakePicture writes into the uri given at launch; cameraUri always resolves the same cache
    // file, so the uri rebuilt here names the file just written, and each photo replaces the
    // previous one.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken -> if (taken) vm.importPhoto(cameraUri(context)) }
    // Exports copies of the deduplicated recipes, not only the filtered ones; any failure is
    // reported as save_failed.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) scope.launch {
            try { vm.exportArchive(recipes.map { copy(it) }, uri) } catch (_: Exception) { vm.notifyError("save_failed") }
        }
    }
    val archive = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // An import failure shows its own message, or save_failed when it has none.
            try { vm.importArchive(uri) } catch (error: Exception) { vm.notifyError(error.message ?: "save_failed") }
        }
    }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(content = ComposableSingletonsEditors.recipesHeading)
        item {
            // Emptying the field also calls clearQuery, so the outer query is reset along with the
            // local search.
            Input(search, { search = it; if (it.isEmpty()) clearQuery() }, t(R.string.find_recipe))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ editing = newRecipe().toString() }, content = ComposableSingletonsEditors.addRecipeButtonText)
                OutlinedButton({ importing = true }, content = ComposableSingletonsEditors.importRecipeButtonText)
                TextButton({ tools = true }) { Text(vm.label("Organize recipes", "Organiser les recettes")) }
                TextButton({ exporter.launch("nutraide-recipes.zip") }) { Text(vm.label("Export recipes", "Exporter les recettes")) }
                TextButton({ archive.launch(arrayOf("application/zip", "application/octet-stream")) }) { Text(vm.label("Import archive", "Importer une archive")) }
            }
        }
        // Keys are recipe ids, so rows keep their identity while the filter changes.
        items(shown, key = { it.optString("id") }) { recipe ->
            Row(Modifier.fillMaxWidth().clickable { open = recipe.optString("id") }.padding(vertical = 6.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
                RecipeImage(vm, recipe, Modifier.size(52.dp, 43.dp))
                Text(vm.title(recipe), Modifier.weight(1f))
                ComposableSingletonsEditors.openRecipeIcon()
            }
        }
    }
    // If the open id matches no recipe, nothing is shown; key(open) gives each recipe a fresh
    // notebook state when openRelated switches to another one.
    recipes.firstOrNull { it.optString("id") == open }?.let { recipe ->
        key(open) {
            Notebook(vm, recipe, edit = {
                // A starter recipe is edited as an own copy under a new id.
                val copy = copy(recipe)
                if (vm.starter.any { it.optString("id") == recipe.optString("id") }) copy.put("id", UUID.randomUUID().toString())
                editing = copy.toString()
                open = ""
            }, close = { open = "" }, openRelated = { open = it })
        }
    }
    if (importing) Sheet(t(R.string.import_recipe), { importing = false }) {
        Input(link, { link = it }, t(R.string.recipe_url))
        // Disabled while the link is blank or an import is running, so fetches do not overlap.
        Button({ vm.importLink(link) }, enabled = link.isNotBlank() && !vm.importing, content = ComposableSingletonsEditors.fetchButtonText)
        OutlinedButton({ gallery.launch("image/*") }, content = ComposableSingletonsEditors.choosePhotoButtonText)
        OutlinedButton({ camera.launch(cameraUri(context)) }, content = ComposableSingletonsEditors.takePhotoButtonText)
        // Manual entry keeps the typed link as the new recipe's source.
        TextButton({ importing = false; editing = newRecipe(link).toString() }, content = ComposableSingletonsEditors.enterManuallyButtonText)
    }
    // The tools receive only the recipes matching the current search.
    if (tools) LibraryTools(vm, shown) { tools = false }
    // The editor text is parsed again on each recomposition; keying on the id drops the editor's
    // remembered state when a different recipe is opened.
    if (editing.isNotEmpty()) {
        val recipe = JSONObject(editing)
        key(recipe.optString("id")) { RecipeEditor(vm, recipe) { editing = "" } }
    }
}

/**
 * Edits a recipe: titles, yield, slot, ingredient lines (a catalogue food or free text, quantity,
 * unit), steps, source and photo. Saving goes through Kitchen.edit, or saveRecipeWithPhoto when a
 * photo was picked.
 */
@Composable
fun RecipeEditor(vm: Kitchen, recipe: JSONObject, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    var title by rememberSaveable { mutableStateOf(recipe.optString("title")) }
    var titleFr by rememberSaveable { mutableStateOf(recipe.optString("titleFr")) }
    // The yield is edited as text and parsed only when saving.
    var portions by rememberSaveable { mutableStateOf(recipe.optString("yield")) }
    var slot by rememberSaveable { mutableStateOf(recipe.optString("slot", "dinner")) }
    var source by rememberSaveable { mutableStateOf(recipe.optString("source")) }
    var lines by remember { mutableStateOf(objects(array(recipe, "lines"))) }
    var steps by remember { mutableStateOf(texts(array(recipe, "steps"))) }
    var photo by remember { mutableStateOf<Uri?>(null) }
    // Set when the user removes the existing photo; picking a new one resets it.
    var discarded by remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) { photo = uri; discarded = false } }
    val units = listOf("g", "kg", "ml", "l", "tsp", "tbsp", "piece")
    Sheet(t(R.string.recipe), close) {
        Input(title, { title = it }, t(R.string.title))
        Input(titleFr, { titleFr = it }, vm.label("French title", "Titre en français"))
        Input(portions, { portions = it }, t(R.string.recipe_yield))
        Choose(t(R.string.meal), slot, listOf("breakfast", "lunch", "dinner", "snack", "any").map { it to t(slotLabel(it)) }) { slot = it }
        Subheading(t(R.string.ingredients))
        lines.forEachIndexed { index, line ->
            fun change(vararg values: Pair<String, Any>) {
                // Copies the line, applies the changes and puts it into a new list; assigning a
                // new list is what makes the state change and redraw the editor.
                lines = lines.toMutableList().also { list -> list[index] = copy(line).apply { values.forEach { put(it.first, it.second) } } }
            }
            // Typing makes the line free text; tapping a suggestion picks the catalogue food.
            val name = ingredientName(vm, line)
            // Typing clears the chosen food, so the line becomes free text until a suggestion is
            // tapped.
            Input(name, { change("text" to it, "food" to "") }, t(R.string.find_food))
            if (line.optString("food").isBlank() && name.isNotBlank()) {
                // Shows up to five catalogue foods whose displayed name contains the typed text,
                // ignoring case.
                val matches = vm.catalog.foods.filter { vm.food(it.getString("id")).contains(name.trim(), true) }.take(5)
                if (matches.isNotEmpty()) Text(t(R.string.match_required))
                matches.forEach { food -> TextButton({ change("food" to food.getString("id"), "text" to "") }) { Text(vm.food(food.getString("id"))) } }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Input(line.optString("qty"), { change("qty" to it) }, t(R.string.quantity), Modifier.weight(1f))
                Choose(t(R.string.unit), line.optString("unit"), units.map { it to unitName(it) }) { change("unit" to it) }
                IconButton({ lines = lines.filterIndexed { i, _ -> i != index } }, content = ComposableSingletonsEditors.removeIcon)
            }
        }
        // A new line starts with no food, empty text and quantity, and grams as its unit.
        TextButton({ lines = lines + json("id" to UUID.randomUUID().toString(), "food" to "", "text" to "", "qty" to "", "unit" to "g") }, content = ComposableSingletonsEditors.addIngredientButtonText)
        Subheading(t(R.string.steps))
        steps.forEachIndexed { index, step ->
            Input(step, { value -> steps = steps.toMutableList().also { it[index] = value } }, "${index + 1}.", single = false)
            TextButton({ steps = steps.filterIndexed { i, _ -> i != index } }, content = ComposableSingletonsEditors.removeTextButtonText)
        }
        // A blank step can be added; blank steps are dropped when saving.
        TextButton({ steps = steps + "" }) { Text(vm.label("Add step", "Ajouter une étape")) }
        Input(source, { source = it }, t(R.string.source))
        // && binds tighter than ||, so a newly picked photo always counts, and the stored photo or
        // image counts only if it was not discarded.
        val hasPhoto = photo != null || !discarded && (recipe.optString("photo").isNotBlank() || recipe.optString("image").isNotBlank())
        // Choosing a photo needs vm.connected; otherwise the recipe_photo_pair error is shown.
        OutlinedButton({ if (vm.connected) picker.launch("image/*") else vm.notifyError("recipe_photo_pair") }) {
            Text(t(if (hasPhoto) R.string.recipe_photo_replace else R.string.recipe_photo_add))
        }
        if (hasPhoto) TextButton({ photo = null; discarded = true }, content = ComposableSingletonsEditors.recipePhotoDiscardButtonText)
        // Enabled only for a non-blank title and a yield above zero, e.g. "1,5" parses to 1.5 and
        // is accepted, while "0" or "abc" disables saving. Quantities are parsed the same way and
        // an unreadable one is stored as 0.0. French steps are cleared whenever the kept steps
        // differ from the stored ones, which includes dropping a stored blank step.
        Button(enabled = title.isNotBlank() && (number(portions) ?: 0.0) > 0, onClick = {
            val kept = steps.filter(String::isNotBlank)
            val fields = copy(recipe).put("title", title.trim()).put("titleFr", titleFr.trim()).put("yield", number(portions))
                .put("slot", slot).put("source", source.trim()).put("draft", false).put("steps", array(kept))
                .put("lines", array(lines.map { copy(it).put("qty", number(it.optString("qty")) ?: 0.0) }))
            // French steps no longer match once the steps change.
            if (kept != texts(array(recipe, "steps"))) fields.put("stepsFr", JSONArray())
            if (discarded) fields.put("photo", "").put("image", "")
            val picked = photo
            if (picked == null) {
                // Without a new photo the recipe is saved as one recipe item and the editor closes
                // at once.
                vm.edit(listOf(Item(fields.getString("id"), "recipe", fields)))
                close()
            } else scope.launch {
                try {
                    vm.saveRecipeWithPhoto(fields, picked)
                    close()
                } catch (error: Exception) {
                    vm.notifyError(error.message ?: "save_failed")
                }
            }
        }, content = ComposableSingletonsEditors.saveButtonText)
    }
}
