/*
 * Renders the weekly meal planner as a list of seven day rows that start at the kitchen's week.
 * Each row shows that day's dinner, and the chosen day expands into all four meal slots with
 * per-adult portions and planned energy. All data is read from Kitchen as JSON objects: meals are
 * found by day offset 0–6 and slot name, and recipes by id. User actions go back through Kitchen
 * calls (analyze, saveMeal) and the selectDate callback. The open slot editor is kept as saveable
 * local state, and RecipeImage and BatchLabel serve both the day rows and the slot rows.
 */
package studio.beldavan.nutraide

import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

val plannerCocoa = Color(0xFF352219)

val plannerIvory = Color(0xFFFFFAF1)

val plannerBeige = Color(0xFFF2E5D6)

val plannerApricot = Color(0xFFF6AB76)

val plannerOrange = Color(0xFFA84424)

val plannerDisplay = FontFamily(Font(R.font.archivo_black))

private val plannerScript = FontFamily(Font(R.font.caveat_variable))

/**
 * Fixed display order of the slot rows in the expanded day; these names are also the "slot" values
 * matched against meals.
 */
internal val plannerSlots = listOf("breakfast", "lunch", "dinner", "snack")

/**
 * A "photo" value is sent to readRecipePhoto only when it is exactly 64 lowercase hex characters;
 * anything else, including an empty string, never triggers a read.
 */
private val privatePhotoId = Regex("[0-9a-f]{64}")

/**
 * Only recipe images whose URL matches this exact pattern are mapped to bundled assets; other
 * remote URLs are never loaded.
 */
private val catalogueImage = Regex("https://media\\.recipes\\.example/recipes/v1/nutraide-[a-z-]+\\.webp")

/**
 * Picks one image source for a recipe and draws it cropped with rounded corners, or draws nothing
 * at all when no source applies or loading fails, so callers must not rely on it taking up space.
 */
@Composable
fun RecipeImage(
    vm: Kitchen,
    recipe: JSONObject?,
    modifier: Modifier,
) {
    val uri = recipe?.optString("image").orEmpty()
    val photoId = recipe?.optString("photo").orEmpty()
    val origin = vm.origin
    val connected = vm.connected
    // Re-runs whenever the photo id, origin or connection state changes, so a reconnect or a new
    // recipe triggers a fresh read.
    val photo by produceState<ByteArray?>(null, photoId, origin, connected) {
        // Clears the previous result first, so a photo from the old key is never shown while the
        // new one loads or after it fails.
        value = null
        if (!vm.connected || !privatePhotoId.matches(photoId)) return@produceState
        value = try {
            vm.readRecipePhoto(photoId)
        } catch (error: CancellationException) {
            // Cancellation must propagate so the old read stops when the keys change; only real
            // read failures are turned into null.
            throw error
        } catch (_: Exception) {
            null
        }
    }
    // Inline uploads are decoded only for JPEG data URIs shorter than 100,000 characters;
    // malformed base64 yields null instead of throwing.
    val uploaded = remember(uri) {
        uri.takeIf { it.startsWith("data:image/jpeg;base64,") && it.length < 100_000 }
            ?.let { runCatching { Base64.decode(it.substringAfter(","), Base64.DEFAULT) }.getOrNull() }
    }
    // Catalogue images are bundled as assets under the same file name.
    val model = photo
        ?: uploaded
        ?: uri.takeIf { catalogueImage.matches(it) }?.let { "file:///android_asset/${it.substringAfterLast("/")}" }
        ?: return
    // Keyed on the model, so a new source gets a fresh attempt; after a load error the image is
    // removed instead of showing a broken placeholder.
    var failed by remember(model) { mutableStateOf(false) }
    if (failed) return
    AsyncImage(
        model = model,
        contentDescription = null,
        modifier = modifier.clip(RoundedCornerShape(5.dp)),
        contentScale = ContentScale.Crop,
        onError = { failed = true },
    )
}

@Composable
fun PlannerScreen(
    vm: Kitchen,
    selectedDate: String,
    selectDate: (String) -> Unit,
    listState: LazyListState,
    openNutrition: () -> Unit,
) {
    // Holds the slot whose editor dialog is open, with "" meaning none; the week key resets it
    // when the week changes, so a dialog never stays open for another week.
    var selectedSlot by rememberSaveable(vm.week.toString()) { mutableStateOf("") }
    val meals = vm.meals
    val recipes = vm.recipes
    // Duplicate recipe ids resolve to the last one in the list.
    val recipesById = recipes.associateBy { it.getString("id") }
    val days = (0..6).map { vm.week.plusDays(it.toLong()) }
    // Falls back from the requested ISO date to today if today is in this week, and otherwise to
    // the week's first day. So dayOffset below is always between 0 and 6, never -1.
    val selected = days.firstOrNull { it.toString() == selectedDate } ?: LocalDate.now().takeIf { it in days } ?: vm.week
    val dayOffset = days.indexOf(selected)
    // Later meals overwrite earlier ones with the same slot, so each slot shows a single meal per
    // day.
    val dayMeals = meals.filter { it.optInt("day") == dayOffset }.associateBy { it.getString("slot") }
    // Only dinners appear in the collapsed day rows; the other slots are shown only in the
    // expanded panel.
    val dinnerByDay = meals.filter { it.optString("slot") == "dinner" }.associateBy { it.optInt("day") }
    val weekday = DateTimeFormatter.ofPattern("EEE", vm.locale)
    val longDay = DateTimeFormatter.ofPattern("EEEE d MMMM", vm.locale)
    LazyColumn(state = listState, contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The trailing true is passed through to WeekSwitcher unchanged.
                WeekSwitcher(vm, Modifier.weight(1f), true)
                Button(
                    onClick = openNutrition,
                    modifier = Modifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(7.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 7.dp),
                ) {
                    Text(t(R.string.nutrition))
                }
            }
            // Disabled while Kitchen is working, so a second generate request cannot start during
            // a running one.
            TextButton(
                onClick = { vm.analyze("generate") },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !vm.working,
            ) {
                Text(
                    text = t(
                        when {
                            // While working the label reads as in progress; otherwise "generate"
                            // appears for an empty week and "regenerate" once any meal exists.
                            vm.working -> R.string.planning_week
                            meals.isEmpty() -> R.string.generate
                            else -> R.string.regenerate
                        }
                    ),
                )
            }
        }
        days.forEachIndexed { dayIndex, day ->
            val meal = dinnerByDay[dayIndex]
            val recipe = meal?.let { recipesById[it.optString("recipe")] }
            val current = dayIndex == dayOffset
            // Keyed by the date string so lazy items keep their identity and scroll position when
            // the selected day or meals change.
            item(key = day.toString()) {
                Surface(
                    selected = current,
                    onClick = { selectDate(day.toString()) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(7.dp),
                    color = if (current) plannerApricot else plannerBeige,
                    contentColor = plannerCocoa,
                ) {
                    Row(
                        Modifier.heightIn(min = 56.dp).padding(horizontal = 12.dp, vertical = 7.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Screen readers hear the full date instead of the abbreviated weekday and
                        // day number shown.
                        Column(Modifier.widthIn(min = 46.dp).semantics { contentDescription = day.format(longDay) }) {
                            Text(day.format(weekday), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            Text(day.dayOfMonth.toString(), fontFamily = plannerDisplay, fontSize = 25.sp, lineHeight = 26.sp)
                        }
                        RecipeImage(vm, recipe, Modifier.size(52.dp, 43.dp))
                        Column(Modifier.weight(1f)) {
                            // With no dinner the row invites adding one; a dinner whose recipe id
                            // is missing from recipes shows the "unavailable" text.
                            Text(if (meal == null) t(R.string.add_dinner) else recipe?.let { vm.title(it) } ?: t(R.string.unavailable), fontFamily = plannerScript, fontSize = 27.sp, lineHeight = 28.sp)
                            BatchLabel(vm, meal, selected = current)
                        }
                        if (meal?.optBoolean("locked") == true) Icon(Icons.Outlined.Lock, t(R.string.meal_locked), Modifier.size(16.dp))
                        if (!current) Icon(Icons.Outlined.ExpandMore, contentDescription = null)
                    }
                }
                // Only the selected day expands, so at most one panel is open at a time.
                if (current) {
                    Surface(
                        modifier = Modifier.padding(top = 5.dp).fillMaxWidth(),
                        shape = RoundedCornerShape(7.dp), color = Color(0xFFFFFDF8),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    ) {
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                            // Each slot row opens the editor by setting selectedSlot, which shows
                            // MealDialog at the end of this screen.
                            plannerSlots.forEach { slot ->
                                PlannerMeal(vm, slot, dayOffset, dayMeals[slot], recipesById) { selectedSlot = slot }
                                HorizontalDivider()
                            }
                            // Energy entries from the report are limited to this day, one line per
                            // adult found by id.
                            val daily = objects(vm.report.array("daily")).filter { it.optInt("day") == dayOffset }
                            val adultsById = vm.adults.associateBy { it.optString("id") }
                            val nutrition = daily.mapNotNull { item ->
                                val adult = adultsById[item.optString("adult")] ?: return@mapNotNull null
                                val value = format(item.optDouble("kcal", 0.0), vm.locale)
                                // For example, an entry with kcal 2100 and incomplete true gives
                                // the planned-kcal text followed by the partial-estimate note in
                                // brackets; a missing kcal shows as 0.
                                t(R.string.planned_kcal, adult.name(), value) + if (item.optBoolean("incomplete")) " (${t(R.string.partial_estimate)})" else ""
                            }
                            // The heading is hidden when no entry for this day matched a known
                            // adult.
                            if (nutrition.isNotEmpty()) {
                                Text(t(R.string.planned_energy), Modifier.padding(top = 10.dp), fontWeight = FontWeight.Bold)
                                Text(nutrition.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
        item {
            // Repeated issue codes are shown once, each mapped through reason to a localized
            // message.
            texts(vm.report.array("issues")).distinct().forEach { Text(t(reason(it)), color = MaterialTheme.colorScheme.error) }
        }
    }
    // The dialog sits outside the list so it does not scroll away; it gets the meal currently in
    // the chosen slot (null to add one), and dismissing it clears the selection.
    if (selectedSlot.isNotEmpty()) MealDialog(vm, dayOffset, selectedSlot, dayMeals[selectedSlot]) { selectedSlot = "" }
}

/**
 * One slot row: tapping the left part calls onEdit, while the overflow menu re-suggests the meal
 * or toggles its lock through Kitchen, always for this day offset and slot.
 */
@Composable
private fun PlannerMeal(
    kitchen: Kitchen,
    slot: String,
    day: Int,
    meal: JSONObject?,
    recipes: Map<String, JSONObject>,
    onEdit: () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    val recipe = meal?.let { recipes[it.optString("recipe")] }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.weight(1f).heightIn(min = 48.dp)
                .clickable(onClickLabel = t(if (meal == null) R.string.add_meal else R.string.edit), onClick = onEdit)
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(t(slotLabel(slot)), modifier = Modifier.weight(.34f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Column(Modifier.weight(.66f)) {
                if (meal == null) Text(t(R.string.add_meal), color = plannerOrange, style = MaterialTheme.typography.bodySmall)
                else {
                    Text(recipe?.let { kitchen.title(it) } ?: t(R.string.unavailable))
                    // Portions are keyed by adult id; a missing map or id shows as 0 for that
                    // adult.
                    val portions = meal.optJSONObject("portions") ?: JSONObject()
                    Text(kitchen.adults.map { "${it.name()} × ${format(portions.optDouble(it.optString("id"), 0.0), kitchen.locale)}" }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    // Dinner's batch label is already shown in the day row above, so it is not
                    // repeated here.
                    if (slot != "dinner") BatchLabel(kitchen, meal)
                }
            }
        }
        if (meal != null) {
            RecipeImage(kitchen, recipe, Modifier.size(36.dp))
            if (meal.optBoolean("locked")) Icon(Icons.Outlined.Lock, contentDescription = t(R.string.meal_locked), modifier = Modifier.size(16.dp))
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Outlined.MoreVert, contentDescription = t(R.string.meal_actions, t(slotLabel(slot))))
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    val locked = meal.optBoolean("locked")
                    DropdownMenuItem(
                        text = { Text(t(R.string.swap)) },
                        enabled = !locked && !kitchen.working,
                        onClick = { menuOpen = false; kitchen.analyze("swap", day, slot) },
                    )
                    DropdownMenuItem(
                        text = { Text(if (locked) t(R.string.unlock) else t(R.string.lock)) },
                        enabled = !kitchen.working,
                        onClick = { menuOpen = false; kitchen.saveMeal(day, slot, meal.copy().put("locked", !locked)) },
                    )
                }
            }
        }
    }
}

@Composable
private fun BatchLabel(kitchen: Kitchen, meal: JSONObject?, selected: Boolean = false) {
    if (meal == null || meal.optString("batch").isBlank()) return
    val cooked = meal.optDouble("cooked", 0.0)
    // For example, cooked 4 shows a dark badge with the cook-portions text for 4, while cooked 0
    // in the same batch shows the leftovers label.
    if (cooked > 0) Surface(shape = RoundedCornerShape(4.dp), color = plannerCocoa, contentColor = plannerIvory) {
        Text(t(R.string.cook_portions, format(cooked, kitchen.locale)), Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
    }
    else Text(t(R.string.leftovers), color = if (selected) plannerCocoa else plannerOrange, style = MaterialTheme.typography.labelMedium)
}

/**
 * The editor of one slot of one day: a recipe picked from a search over the recipes planned for
 * this slot or for any meal, a portion count per adult, then save, remove (only for a planned
 * meal) or close. Saving keeps the meal's other fields, such as its lock.
 */
@Composable
private fun MealDialog(vm: Kitchen, day: Int, slot: String, meal: JSONObject?, close: () -> Unit) {
    var query by remember { mutableStateOf("") }
    var recipeId by remember { mutableStateOf(meal?.optString("recipe").orEmpty()) }
    val planned = meal?.optJSONObject("portions") ?: JSONObject()
    // One text per adult id, prefilled from the meal or with one portion.
    val portions = remember {
        mutableStateMapOf(*vm.adults.map { it.optString("id") }.map { it to format(planned.optDouble(it, 1.0), Locale.ROOT) }.toTypedArray())
    }
    // Drafts are not planned, and an own recipe saved under a starter's id replaces it.
    val found = vm.recipes.filterNot { it.optBoolean("draft") }.associateBy { it.optString("id") }.values.filter {
        it.optString("slot", "any") in listOf(slot, "any", "") && vm.title(it).contains(query.trim(), ignoreCase = true)
    }
    val amounts = vm.adults.map { it.optString("id") to number(portions[it.optString("id")].orEmpty()) }
    val date = vm.week.plusDays(day.toLong()).format(DateTimeFormatter.ofPattern("EEEE d MMMM", vm.locale))
    Sheet("$date · ${t(slotLabel(slot))}", close) {
        Input(query, { query = it }, t(R.string.find_recipe))
        found.forEach { recipe ->
            val id = recipe.getString("id")
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable { recipeId = id },
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(recipeId == id, { recipeId = id })
                RecipeImage(vm, recipe, Modifier.size(36.dp))
                Text(vm.title(recipe), Modifier.weight(1f))
            }
        }
        HorizontalDivider()
        Text(t(R.string.portions), fontWeight = FontWeight.Bold)
        vm.adults.forEach { adult ->
            val id = adult.optString("id")
            Input(portions[id].orEmpty(), { portions[id] = it }, adult.name())
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every portion must read as a number of zero or more.
            Button(
                onClick = {
                    val fields = (meal?.copy() ?: json("locked" to false)).put("recipe", recipeId)
                        .put("portions", json(*amounts.toTypedArray()))
                    vm.saveMeal(day, slot, fields)
                    close()
                },
                enabled = recipeId.isNotEmpty() && amounts.all { (it.second ?: -1.0) >= 0.0 },
                content = ComposableSingletonsEditors.saveButtonText,
            )
            // Removal marks the slot's record deleted, as a regenerated week does for dropped meals.
            if (meal != null) TextButton({
                vm.edit(listOf(Item(slotId(vm.week.toString(), day, slot), "slot", json("deleted" to true))))
                close()
            }, content = ComposableSingletonsEditors.removeTextButtonText)
        }
    }
}
