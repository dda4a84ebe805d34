/*
 * Drives the Kitchen view model against the real engine under Robolectric and checks the JSON it
 * publishes: meals, report, recipes and records. Kitchen's jobs run asynchronously, so each test
 * starts a job and then polls with await. await pumps the main looper until the job's flag drops
 * and its result appears. The vm field waits for a loaded, idle Kitchen at construction, and JUnit
 * builds a new instance per test. Engine calls made straight through Mobile, such as recipeTools,
 * return JSON text directly and need no waiting.
 */
package studio.beldavan.nutraide

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import mobile.Mobile
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, so Kitchen's coroutines get to finish. */
fun await(timeout: Long = 60_000, done: () -> Boolean) {
    // The deadline is wall-clock time. Once it passes, check throws IllegalStateException with
    // "timed out" and fails the test.
    val end = System.currentTimeMillis() + timeout
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling the shadowed main looper runs the work queued on the main thread. The short sleep
        // gives other threads time before done is tested again.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** The planning, nutrition, recipe-tool and archive jobs through Kitchen and the real engine. */
@RunWith(AndroidJUnit4::class)
class EngineTest {
    /**
     * Waiting here means no test sees the startup load still running.
     */
    private val vm = Kitchen(ApplicationProvider.getApplicationContext()).also { kitchen -> await { kitchen.ready && !kitchen.working } }

    private fun saveAdult(vararg changes: Pair<String, Any>) {
        // Each pair overwrites one key of the default adult's JSON. For example, "diets" set to a
        // one-element array makes the adult vegan, while the id stays the default one.
        val adult = defaultAdult().apply { changes.forEach { put(it.first, it.second) } }
        vm.edit(listOf(Item(adult.getString("id"), "adult", adult)))
        await { !vm.working && vm.records.items.any { it.kind == "adult" } }
    }

    private fun generate(action: String = "generate", day: Int = 0, slot: String = "dinner") {
        vm.analyze(action, day, slot)
        // The wait needs both the working flag down and a non-empty plan, so the meals are never
        // read before the first result arrives.
        await { !vm.working && vm.meals.isNotEmpty() }
    }

    /**
     * Finds the recipe by id among the loaded recipes; first throws NoSuchElementException if none
     * matches.
     */
    private fun lines(recipeId: String) = objects(vm.recipes.first { it.getString("id") == recipeId }.array("lines"))

    @Test fun generateFillsTheWeekWithRecipesThatSuitAVeganAdult() {
        saveAdult("diets" to JSONArray().put("vegan"))
        generate()
        // 28 is seven days times the four slots (breakfast, lunch, dinner, snack), so no slot of
        // the week is left empty.
        assertEquals(28, vm.meals.size)
        // Every line of every planned recipe must name a catalog food whose diets include vegan.
        // getValue throws if the food id is missing from the catalog.
        vm.meals.forEach { meal ->
            lines(meal.getString("recipe")).forEach { line -> assertTrue(line.toString(), "vegan" in vm.catalog.byId.getValue(line.getString("food")).array("diets").texts()) }
        }
        assertTrue(vm.report.array("issues").length() == 0)
    }

    @Test fun groceriesSumTheWeeksMealsByPortionsAndYield() {
        vm.saveMeal(0, "breakfast", json("recipe" to "starter-overnight-oats", "portions" to json("adult-default-0001" to 2)))
        vm.saveMeal(1, "breakfast", json("recipe" to "starter-overnight-oats", "portions" to json("adult-default-0001" to 1)))
        // saveMeal returns before the engine recomputes. The wait therefore covers both meals and
        // a grocery list that is no longer empty.
        await { !vm.working && vm.meals.size == 2 && vm.report.array("groceries").length() > 0 }
        // optString keeps grocery entries that have no food key from throwing during the search
        // for oats.
        val oats = objects(vm.report.array("groceries")).first { it.optString("food") == "oats" }
        // 120 g for a yield of 2, eaten 2 + 1 times.
        assertEquals(180.0, oats.getDouble("qty"), 0.01)
        assertEquals("g", oats.getString("unit"))
    }

    @Test fun nutritionReportsDailyEnergyAndAStatusPerNutrient() {
        generate()
        val daily = objects(vm.report.array("daily"))
        // With one adult, comparing the sorted days to 0..6 means exactly one daily row per day of
        // the week.
        assertEquals((0..6).toList(), daily.map { it.getInt("day") }.sorted())
        assertTrue(daily.all { it.getDouble("kcal") > 0 })
        val coverage = objects(vm.report.array("coverage"))
        // Coverage has one entry per catalog nutrient, no more and no fewer.
        assertEquals(vm.catalog.nutrients.keys, coverage.map { it.getString("nutrient") }.toSet())
        assertTrue(coverage.all { it.getString("status") in listOf("low", "met", "high", "unknown") })
    }

    @Test fun aLockedMealSurvivesRegenerateAndSwapChangesOneSlot() {
        generate()
        val dinner = vm.meals.first { it.getInt("day") == 0 && it.getString("slot") == "dinner" }
        vm.saveMeal(0, "dinner", dinner.copy().put("locked", true))
        await { !vm.working && vm.meals.any { it.optBoolean("locked") } }
        generate()
        assertEquals(dinner.getString("recipe"), vm.meals.first { it.getInt("day") == 0 && it.getString("slot") == "dinner" }.getString("recipe"))
        // Keys such as "2:lunch" name each slot, so the plans before and after the swap can be
        // compared slot by slot.
        val before = vm.meals.associate { "${it.getInt("day")}:${it.getString("slot")}" to it.getString("recipe") }
        vm.analyze("swap", 2, "lunch")
        // The wait ends only once day 2's lunch holds a different recipe. A swap that picked the
        // same recipe would run into the timeout.
        await { !vm.working && vm.meals.first { it.getInt("day") == 2 && it.getString("slot") == "lunch" }.getString("recipe") != before["2:lunch"] }
        val after = vm.meals.associate { "${it.getInt("day")}:${it.getString("slot")}" to it.getString("recipe") }
        assertEquals(before.keys, after.keys)
        assertEquals(listOf("2:lunch"), before.keys.filter { before[it] != after[it] })
        // Swapping the locked dinner leaves it as it is.
        vm.analyze("swap", 0, "dinner")
        // The locked dinner cannot change, so there is no recipe change to wait for; only the job
        // has to end.
        await { !vm.working }
        assertEquals(dinner.getString("recipe"), vm.meals.first { it.getInt("day") == 0 && it.getString("slot") == "dinner" }.getString("recipe"))
    }

    @Test fun portionsFollowEachAdultsEnergyTarget() {
        // With autoEnergy off, the manual targets 3000 and 1500 make the first adult need twice
        // the second's energy.
        vm.edit(listOf(
            Item("adult-default-0001", "adult", defaultAdult().put("energy", 3000).put("autoEnergy", false)),
            Item("small", "adult", defaultAdult().put("id", "small").put("name", "Small").put("energy", 1500).put("autoEnergy", false)),
        ))
        await { !vm.working && vm.adults.size == 2 }
        generate()
        // In every meal, the 3000 kcal adult's portion must be at least the 1500 kcal adult's. The
        // next check demands a strict difference in at least one meal.
        vm.meals.forEach { val p = it.getJSONObject("portions"); assertTrue(p.toString(), p.getDouble("adult-default-0001") >= p.getDouble("small")) }
        assertTrue(vm.meals.any { val p = it.getJSONObject("portions"); p.getDouble("adult-default-0001") > p.getDouble("small") })
    }

    @Test fun libraryToolsPreviewAndTagOnlyTheMatchingRecipes() {
        val breakfasts = vm.recipes.filter { it.getString("slot") == "breakfast" }
        // A blank from with to set to "morning" asks for the tag to be added to the breakfast
        // recipes sent along.
        val request = json("action" to "tag", "from" to "", "to" to "morning", "factor" to 1.0, "recipes" to array(breakfasts)).toString()
        // recipeTools answers with a JSON array of the recipes it would change. One entry per
        // breakfast means none of them had the tag yet.
        val changes = objects(JSONArray(Mobile.recipeTools(request)))
        assertEquals(breakfasts.size, changes.size)
        // saveNotebookItems is a suspend function, so runBlocking calls it from the test thread;
        // await then lets Kitchen reload.
        runBlocking { vm.saveNotebookItems(changes.map { Item(it.getString("id"), "recipe", it) }) }
        await { !vm.working }
        // An edited starter recipe is saved under its id, and the saved one is the one listed last.
        vm.recipes.associateBy { it.getString("id") }.values.forEach { assertEquals(it.getString("id"), it.getString("slot") == "breakfast", "morning" in it.array("tags").texts()) }
        // A second run changes nothing, so its preview count is zero.
        assertEquals(0, JSONArray(Mobile.recipeTools(json("action" to "tag", "to" to "morning", "recipes" to array(vm.recipes.associateBy { it.getString("id") }.values.filter { it.getString("slot") == "breakfast" })).toString())).length())
    }

    @Test fun importingAFileThatIsNotAnArchiveChangesNothing() {
        val uri = Uri.parse("content://documents/notes.txt")
        // The shadow resolver serves these plain-text bytes when the Uri is opened, so the import
        // reads a file that is not an archive.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver).registerInputStream(uri, "not an archive".byteInputStream())
        val before = vm.recipes.map { it.toString() }
        // runCatching keeps the thrown exception so its message can be checked; a successful
        // import would leave failure null.
        val failure = runCatching { runBlocking { vm.importArchive(uri) } }.exceptionOrNull()
        assertEquals("archive_invalid", failure?.message)
        // The recipes, compared as JSON text, are unchanged, so the failed import wrote nothing.
        assertEquals(before, vm.recipes.map { it.toString() })
    }
}
