/*
 * Shows a sheet for applying one bulk change (cookbook, tag, tag rename, unit or food) to a list
 * of recipes, with a live preview before saving. Each form edit rebuilds a JSON request string.
 * Whenever that string changes, produceState sends it to Mobile.recipeTools off the main thread.
 * The returned JSON array of objects sets both the count on the apply button and the items that
 * get saved.
 */
package studio.beldavan.nutraide

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun LibraryTools(vm: Kitchen, recipes: List<JSONObject>, close: () -> Unit) {
    // Form fields use rememberSaveable so they survive recreation, but busy uses plain remember
    // and starts false again.
    var action by rememberSaveable { mutableStateOf("book") }
    var from by rememberSaveable { mutableStateOf("") }
    var target by rememberSaveable { mutableStateOf("") }
    var unitFactor by rememberSaveable { mutableStateOf("1") }
    var typed by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A factor that number() cannot parse, such as "abc", is sent as 0.0.
    val request = json("action" to action, "from" to from, "to" to target, "factor" to (number(unitFactor) ?: 0.0), "recipes" to array(recipes)).toString()
    // The preview is reset to "[]" before each run so an old result is not shown. A thrown error
    // also yields "[]", which leaves the apply button disabled.
    val preview by produceState("[]", request) { value="[]"; value=withContext(Dispatchers.Default){runCatching{Mobile.recipeTools(request)}.getOrDefault("[]")} }
    val changes = objects(JSONArray(preview))
    Sheet(vm.label("Organize matching recipes", "Organiser les recettes trouvées"), close) {
        Choose(vm.label("Change", "Modification"), action, listOf(
            "book" to vm.label("Move to cookbook", "Déplacer vers un livre"),
            "tag" to vm.label("Add tag", "Ajouter une étiquette"),
            "renameTag" to vm.label("Rename or merge tag", "Renommer ou fusionner une étiquette"),
            "unit" to vm.label("Convert unit", "Convertir une unité"),
            "food" to vm.label("Replace food", "Remplacer un aliment")
        )) { action=it; from=""; target=""; typed = "" }
        if (action !in listOf("book","tag")) {
            // For renameTag the choices are every recipe tag. For unit or food they are each
            // line's field named by the action key. Values are deduplicated, blank ones dropped
            // and the rest sorted.
            val values = recipes.flatMap { recipe -> if (action == "renameTag") texts(array(recipe,"tags")) else objects(array(recipe,"lines")).map { it.optString(action) } }.distinct().filter{it.isNotBlank()}.sorted()
            Choose(vm.label("From", "De"), from, values.map{it to if(action=="food")vm.food(it) else it}) { from=it }
        }
        // Typing clears target, so a food counts as chosen only after tapping one of at most 12
        // suggestions. A suggestion matches by display name, ignoring case, or by exact id.
        if (action=="food") { Input(typed,{typed=it;target=""},t(R.string.find_food)); if (typed.isNotBlank() && target.isBlank()) vm.catalog.foods.filter{vm.food(it.getString("id")).contains(typed,true) || it.getString("id")==typed}.take(12).forEach{ val id=it.getString("id"); TextButton({target=id;typed=vm.food(id)}){ Text(vm.food(id)) } } }
        else Input(target,{target=it},vm.label("New value", "Nouvelle valeur"))
        if (action=="unit") Input(unitFactor,{unitFactor=it},vm.label("New units per old unit", "Nouvelles unités par ancienne unité"))
        if (error.isNotBlank()) Text(error)
        // A successful save closes the sheet. A failure shows an error instead. In both cases
        // finally re-enables the button.
        Button({ busy=true; scope.launch{ try { vm.saveNotebookItems(changes.map { Item(it.getString("id"),"recipe",it) }); close() } catch (_: Exception) { error=vm.label("Could not update recipes", "Impossible de modifier les recettes") } finally { busy=false } } }, enabled=changes.isNotEmpty()&&!busy) { Text(vm.label("Apply to recipes", "Modifier les recettes")+" ("+changes.size+")") }
    }
}
