/*
 * Runs the planner, groceries, nutrition and settings screens of MainActivity under Robolectric on
 * a tall 411 by 1500 dp screen. Each test checks both what the screens show and what Kitchen holds
 * afterwards. The Screen extensions are shared helpers: they resolve string resources, find nodes
 * by text or by editable label, and wait up to 20 seconds for text. FreshData is chained ahead of
 * the compose rule, so each test's Kitchen is created for that test's Application. Each test runs
 * after ready() has seen Kitchen loaded and idle; the WhoTable tests call the estimate directly.
 */
package studio.beldavan.nutraide

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Names the type that createAndroidComposeRule<MainActivity>() returns, so the extensions below
 * apply to any such rule.
 */
typealias Screen = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Looked up through the activity on each access, so it follows the activity after a recreation.
 */
val Screen.vm: Kitchen get() = ViewModelProvider(activity)[Kitchen::class.java]
/**
 * Formats the resource with the given arguments in the activity's current locale.
 */
fun Screen.s(id: Int, vararg args: Any): String = activity.getString(id, *args)
/**
 * Reports whether any node carries the text, without failing when none does.
 */
fun Screen.shown(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
fun Screen.waitFor(text: String, substring: Boolean = false) = waitUntil(20_000) { shown(text, substring) }
/**
 * isSelectable tells the tab labels apart from other nodes with the same words.
 */
fun Screen.tab(id: Int) = onNode(hasText(s(id)) and isSelectable()).performClick()
/**
 * Limited to editable nodes, so a label matches its text field and not a heading with the same
 * text.
 */
fun Screen.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(label))
fun Screen.scrollTo(text: String) = onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

/**
 * Robolectric gives each test a new Application, but AndroidViewModelFactory keeps the first one
 * in a static field, so each test's Kitchen would open the first test's files: forget it.
 */
class FreshData : ExternalResource() {
    // Clears the factory's static _instance by reflection, so the next ViewModelProvider builds
    // one for the current Application.
    override fun before() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
}

/** Each job of the planner, groceries, nutrition and settings tabs, tried from MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1500dp")
class ScreensTest {
    val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshData()).around(app)
    /**
     * Formats dates as a full weekday name, day and month, matching the content descriptions of
     * the planner's day chips.
     */
    private val longDay = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH)

    @Before fun ready() = app.waitUntil(20_000) { app.vm.ready && !app.vm.working }

    /** The week switcher's previous (0) or next (1) arrow. */
    private fun arrow(index: Int) {
        // The arrows are the clickable siblings of the week range label, found by its en dash.
        app.onAllNodes(hasClickAction() and hasAnySibling(hasText("\u2013", substring = true)))[index].performClick()
        // Changing week reloads, so the step waits until Kitchen is idle.
        app.waitUntil { !app.vm.working }
    }

    private fun generate() {
        app.onNodeWithText(app.s(R.string.generate)).performClick()
        app.waitUntil(20_000) { app.vm.meals.isNotEmpty() && !app.vm.working }
    }

    /**
     * With these defaults, the editor shows the 2,572 kcal estimate checked in the adult test.
     */
    private fun openEditor(name: String = "Sam", age: String = "34", weight: String = "70", height: String = "175") {
        app.tab(R.string.settings)
        app.onNodeWithText(app.s(R.string.add_adult)).performClick()
        app.field(app.s(R.string.name)).performTextReplacement(name)
        app.field(app.s(R.string.age)).performTextReplacement(age)
        app.field(app.s(R.string.weight)).performTextReplacement(weight)
        app.field(app.s(R.string.height)).performTextReplacement(height)
    }

    @Test fun startShowsNoErrorAndAnErrorShowsOnce() {
        // No node offering a Dismiss action means no message is on screen at start.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).assertCountEquals(0)
        assertEquals("", app.vm.error)
        app.runOnUiThread { app.vm.notifyError("plan_failed") }
        app.waitFor(app.s(R.string.plan_failed))
        // The message must then clear by itself: error back to empty and its text gone.
        app.waitUntil(20_000) { app.vm.error.isEmpty() && !app.shown(app.s(R.string.plan_failed)) }
    }

    @Test fun plannerMovesBetweenWeeksAndOpensTuesday() {
        val week = app.vm.week
        // The week's first day is found by its description; the next arrow moves it seven days on.
        app.onNodeWithContentDescription(week.format(longDay)).assertExists()
        arrow(1)
        app.onNodeWithContentDescription(week.plusDays(7).format(longDay)).assertExists()
        arrow(0)
        // Opens the day after the week's first day.
        app.onNodeWithContentDescription(week.plusDays(1).format(longDay)).performClick()
        listOf(R.string.breakfast, R.string.lunch, R.string.dinner, R.string.snack).forEach { app.onNodeWithText(app.s(it)).assertExists() }
        // Four add buttons, one per slot of an empty day.
        app.onAllNodesWithText(app.s(R.string.add_meal)).assertCountEquals(4)
    }

    @Test fun aMealIsAddedLockedAndRemovedThroughItsSlot() {
        app.onNodeWithContentDescription(app.vm.week.plusDays(1).format(longDay)).performClick()
        app.onNodeWithText(app.s(R.string.lunch)).performClick()
        // Picks a recipe allowed at lunch, treating a missing slot as any.
        val recipe = app.vm.recipes.first { it.optString("slot", "any") in listOf("lunch", "any", "") }
        app.onNodeWithText(app.vm.title(recipe)).performClick()
        // Gives the first adult 1.5 portions; the slot then reads "× 1.5" after the adult's name.
        app.field(app.s(R.string.adult_one)).performTextReplacement("1.5")
        app.onNodeWithText(app.s(R.string.save)).performClick()
        app.waitFor("${app.s(R.string.adult_one)} × 1.5")
        // The actions button's description names its slot, so the lunch one is found by it.
        val actions = app.s(R.string.meal_actions, app.s(R.string.lunch))
        app.onNodeWithContentDescription(actions).performClick()
        app.onNodeWithText(app.s(R.string.lock)).performClick()
        app.waitUntil(20_000) { app.onAllNodesWithContentDescription(app.s(R.string.meal_locked)).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription(actions).performClick()
        // A locked meal cannot be swapped, so Swap is disabled while Unlock is offered.
        app.onNodeWithText(app.s(R.string.swap)).assertIsNotEnabled()
        app.onNodeWithText(app.s(R.string.unlock)).performClick()
        app.onNodeWithText(app.s(R.string.lunch)).performClick()
        app.onNodeWithText(app.s(R.string.remove)).performClick()
        // Removing the lunch brings back four add buttons.
        app.waitUntil(20_000) { app.onAllNodesWithText(app.s(R.string.add_meal)).fetchSemanticsNodes().size == 4 }
    }

    @Test fun groceryTicksStayWithTheirWeekAndOwnItemsComeAndGo() {
        generate()
        app.tab(R.string.groceries)
        // Ticks the first grocery line; the tick is stored as a grocery record with checked set.
        app.onAllNodes(isToggleable())[0].performClick()
        app.waitUntil(20_000) { app.vm.records.items.any { it.kind == "grocery" && it.fields.optBoolean("checked") } }
        arrow(1)
        // The next week has no plan, so its grocery list is empty.
        app.waitFor(app.s(R.string.grocery_empty))
        arrow(0)
        app.waitUntil(20_000) { app.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        // Back on the first week the tick is still on, so ticks stay with their week.
        app.onAllNodes(isToggleable())[0].assertIsOn()
        // Scrolls to the editable field for an own item.
        app.onNode(hasScrollToNodeAction()).performScrollToNode(hasSetTextAction())
        app.field(app.s(R.string.other_item)).performTextReplacement("batteries")
        app.onNodeWithText(app.s(R.string.add_item)).performClick()
        app.waitFor("batteries")
        app.scrollTo("batteries")
        // The own item is the last toggleable; its tick is saved on the record whose text is
        // batteries.
        app.onAllNodes(isToggleable()).onLast().performClick()
        app.waitUntil(20_000) { app.vm.records.items.any { it.fields.optString("text") == "batteries" && it.fields.optBoolean("checked") } }
        app.onAllNodes(isToggleable()).onLast().assertIsOn()
        app.onNodeWithContentDescription(app.s(R.string.remove)).performClick()
        app.waitUntil(20_000) { !app.shown("batteries") }
    }

    @Test fun nutritionShowsTheChosenAdultsEnergyAndCoverage() {
        val sam = defaultAdult().put("id", "sam").put("name", "Sam").put("energy", 2800)
        // Two adults, the default one and Sam at 2800 kcal, edited on the UI thread.
        app.runOnUiThread { app.vm.edit(listOf(Item("adult-default-0001", "adult", defaultAdult()), Item("sam", "adult", sam))) }
        app.waitUntil(20_000) { app.vm.adults.size == 2 && !app.vm.working }
        generate()
        app.tab(R.string.nutrition)
        // Takes the adult's first daily row and formats its kcal in English, the way the screen
        // shows it.
        fun kcal(adult: String) = objects(app.vm.report.getJSONArray("daily")).first { it.getString("adult") == adult }
            .let { format(it.getDouble("kcal"), Locale.ENGLISH) + " kcal" }
        // The default adult's figure appears first, before any adult is picked.
        app.waitFor(kcal("adult-default-0001"), substring = true)
        app.onNodeWithText(app.s(R.string.weekly_coverage)).assertExists()
        val nutrient = objects(app.vm.report.getJSONArray("coverage")).first().getString("nutrient")
        // The first coverage nutrient is shown under its English name from the catalog.
        app.onAllNodesWithText(app.vm.catalog.nutrients[nutrient]!!.getString("en")).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        // The picker shows the first adult's label; choosing Sam switches the figures to Sam's
        // kcal.
        app.onNodeWithText(app.s(R.string.adult_one)).performClick()
        app.onNodeWithText("Sam").performClick()
        app.waitFor(kcal("sam"), substring = true)
        app.onNodeWithText("Sam").assertExists()
    }

    @Test fun anAddedAdultGetsAnEstimateAndJoinsTheListAndThePortions() {
        openEditor()
        // 34 years, 70 kg and 175 cm give an estimate of 2,572, written with a grouping comma.
        app.onNodeWithText(app.s(R.string.estimated_energy, "2,572")).assertExists()
        listOf(R.string.age to "25", R.string.weight to "60", R.string.height to "165").forEach { (field, value) -> app.field(app.s(field)).performTextReplacement(value) }
        // After each profile switch the estimate reads 2,171, the figure WhoTable gives for
        // female_18 at 60 kg and 165 cm.
        listOf(R.string.adult_m to R.string.adult_f, R.string.adult_f to R.string.adult_iron).forEach { (from, to) ->
            app.onNodeWithText(app.s(from)).performClick()
            app.onNodeWithText(app.s(to)).performClick()
            app.onNodeWithText(app.s(R.string.estimated_energy, "2,171")).assertExists()
        }
        app.onNodeWithText(app.s(R.string.save)).performClick()
        app.waitFor("Sam")
        app.onNodeWithText(app.s(R.string.adult_one)).assertExists()
        app.tab(R.string.planner)
        generate()
        // After generating, portions appear under Sam's name, so the new adult joined the plan.
        app.waitFor("Sam × ", substring = true)
    }

    @Test fun frenchRecreatesTheActivityAndEnglishComesBack() {
        app.tab(R.string.settings)
        val before = app.activity
        app.onNodeWithText(app.s(R.string.system)).performClick()
        // Choosing French recreates the activity, so app.activity afterwards is a new instance.
        app.onNodeWithText("Français").performClick()
        app.waitUntil(20_000) { app.shown("Réglages") }
        assertTrue(app.activity !== before)
        // The French tab labels are matched as selectable tabs.
        listOf("Semaine", "Recettes", "Courses").forEach { app.onNode(hasText(it) and isSelectable()).assertExists() }
        app.onNodeWithText("Français").performClick()
        app.onNodeWithText("English").performClick()
        app.waitUntil(20_000) { app.shown("Settings") }
        listOf("Planner", "Recipes", "Groceries").forEach { app.onNode(hasText(it) and isSelectable()).assertExists() }
    }

    @Test fun eachSourceLinkAsksTheSystemToOpenItsAddress() {
        app.tab(R.string.settings)
        listOf(
            "Anses, Table de composition nutritionnelle des aliments Ciqual 2025" to "https://ciqual.anses.fr/cms/fr/node/19",
            app.s(R.string.seasons_source) to "https://agirpourlatransition.ademe.fr/acteurs-education/enseigner/catalogue/calendrier-fruits-legumes-saison",
            app.s(R.string.intake_source) to "https://www.anses.fr/fr/dossier/alimentation-quels-besoins-et-apports-nutritionnels",
        ).forEach { (label, address) ->
            app.scrollTo(label)
            app.onNodeWithText(label).performClick()
            // The shadow records the intent each click starts; its data string must equal the
            // label's address.
            assertEquals(address, shadowOf(app.activity as ComponentActivity).nextStartedActivity.dataString)
        }
    }

    @Test fun theEstimatePicksTheEquationOfTheProfilesSexAndAgeBand() {
        // Each estimate is exact, and the vegan diet list still yields a value for the male_76
        // band.
        assertEquals(2670.0, WhoTable.dailyEnergy("male_19", 25, 70.0, 175.0, listOf())!!, 0.0)
        assertEquals(2382.0, WhoTable.dailyEnergy("male_76", 80, 70.0, 175.0, listOf("vegan"))!!, 0.0)
        assertEquals(2171.0, WhoTable.dailyEnergy("female_18", 18, 60.0, 165.0, listOf())!!, 0.0)
    }

    @Test fun thereIsNoEstimateWithoutHeight() {
        // A height of zero gives null, so there is no estimate.
        assertNull(WhoTable.dailyEnergy("female_31", 40, 60.0, 0.0, listOf()))
    }

    @Test fun theEditorSavesOnlyAValidProfile() {
        // A blank name and height leave the profile invalid from the start.
        openEditor(name = "", height = "")
        val save = app.onNodeWithText(app.s(R.string.save))
        save.assertIsNotEnabled()
        app.field(app.s(R.string.name)).performTextReplacement("Sam")
        // With a name but no height, the calorie profile message shows and saving stays off.
        app.onNodeWithText(app.s(R.string.calorie_profile_needed)).assertExists()
        save.assertIsNotEnabled()
        app.field(app.s(R.string.height)).performTextReplacement("175")
        save.assertIsEnabled()
        // An age of 12, a height of 40 and a weight of 0 each disable saving.
        app.field(app.s(R.string.age)).performTextReplacement("12")
        save.assertIsNotEnabled()
        app.field(app.s(R.string.age)).performTextReplacement("34")
        app.field(app.s(R.string.height)).performTextReplacement("40")
        save.assertIsNotEnabled()
        app.field(app.s(R.string.height)).performTextReplacement("175")
        app.field(app.s(R.string.weight)).performTextReplacement("0")
        save.assertIsNotEnabled()
        // A comma decimal such as 70,5 is accepted as a weight.
        app.field(app.s(R.string.weight)).performTextReplacement("70,5")
        save.assertIsEnabled()
        // Switching to manual shows an energy target field: a target of 0 disables saving, 2400
        // enables it.
        app.onNodeWithText(app.s(R.string.automatic)).performClick()
        app.onNodeWithText(app.s(R.string.manual)).performClick()
        app.field(app.s(R.string.energy_target)).performTextReplacement("0")
        save.assertIsNotEnabled()
        app.field(app.s(R.string.energy_target)).performTextReplacement("2400")
        save.assertIsEnabled()
    }
}
