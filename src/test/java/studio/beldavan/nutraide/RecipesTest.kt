/*
 * Exercises the Recipes tab and its sheets through Compose semantics on a running MainActivity:
 * search, the notebook, cook mode, batch planning, groceries, sharing, editing, importing by link,
 * photo or archive, and the library tools. FreshData runs before the compose rule, so each test's
 * Kitchen belongs to that test's Application. Tests act on screen text and then check Kitchen's
 * JSON through vm, which is looked up from the current activity on each access. Link and photo
 * imports need a paired sync server, started per test on a free port and stopped in finally.
 * Picker results are handed in through answer.
 */
package studio.beldavan.nutraide

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.ZipFile
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import mobile.Mobile
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import syncserver.SyncServer

@RunWith(AndroidJUnit4::class)
class RecipesTest {
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The RuleChain runs FreshData's before ahead of the activity launch. Without it, the view
     * model factory would keep the previous test's Application.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshData()).around(rule)
    /**
     * As a getter it asks the current activity's provider on each access instead of holding one
     * reference.
     */
    private val vm get() = ViewModelProvider(rule.activity)[Kitchen::class.java]

    /**
     * Fails the test after 15 seconds if check never holds.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(15_000, check)
    private fun text(value: String) = rule.onNodeWithText(value)
    /**
     * Scrolls first because the target may sit below the visible part of a scrolling sheet.
     */
    private fun click(value: String) = text(value).performScrollTo().performClick()
    /**
     * index picks among nodes with the same text, such as 1 for the second of two rows that share
     * a label.
     */
    private fun field(label: String, index: Int = 0): SemanticsNodeInteraction = rule.onAllNodesWithText(label)[index].performScrollTo()

    private fun recipesTab() {
        // The tab is tapped only once Kitchen has loaded, so the list is already filled.
        until { vm.ready }
        text("Recipes").performClick()
    }

    private fun open(search: String, title: String) {
        recipesTab()
        text("Find a recipe").performTextInput(search)
        text(title).performClick()
    }

    /**
     * Uses last because a saved recipe is listed after an earlier entry with the same id.
     */
    private fun recipe(id: String) = vm.recipes.last { it.optString("id") == id }

    @Test fun searchNarrowsTheList() {
        recipesTab()
        text("Overnight oats").assertExists()
        text("Find a recipe").performTextInput("lentil")
        text("Red lentil soup").assertExists()
        text("Overnight oats").assertDoesNotExist()
    }

    @Test fun notebookShowsYieldIngredientsAndNumberedMethod() {
        open("lentil", "Red lentil soup")
        text("4 portions · Lunch").assertExists()
        text("Red lentils").assertExists()
        text("200 g").assertExists()
        click("Method")
        text("2. Add 200 g lentils, the tomatoes and 1 l of water; simmer 20 minutes.").assertExists()
        click("Estimated nutrition per portion")
        // The nutrition section fills in later, so the test waits for an Energy line instead of
        // asserting at once.
        until { rule.onAllNodes(hasText("Energy · ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun cookModeWalksStepsTimesAndKeepsTicks() {
        open("tofu", "Tofu and broccoli stir-fry")
        click("Cook")
        text("Step 1 / 3").assertExists()
        text("Cook 300 g rice.").assertExists()
        // Starting the timer shows 15:00 before any time has passed.
        click("Start timer · 15 min")
        text("15:00").assertExists()
        // Wall time moves on 1.6 s and the compose test clock 0.6 s. 15:00 less either amount
        // reads 14:58 or 14:59, so the substring 14:5 matches whichever clock the countdown
        // follows.
        Thread.sleep(1_600)
        rule.mainClock.advanceTimeBy(600)
        rule.onNode(hasText("14:5", substring = true)).assertExists()
        // The first toggleable is the first tick of step 1; clicking it must turn it on.
        rule.onAllNodes(isToggleable())[0].performClick().assertIsOn()
        // Leaving cook mode and the notebook, then coming back, keeps the tick.
        rule.onNode(hasContentDescription("Close")).performClick()
        // The first Close leaves cook mode and the second leaves the notebook, so the tick must
        // outlive both.
        rule.onNode(hasContentDescription("Close")).performClick()
        text("Tofu and broccoli stir-fry").performClick()
        click("Cook")
        rule.onAllNodes(isToggleable())[0].assertIsOn()
        click("Next step")
        text("Step 2 / 3").assertExists()
        click("Next step")
        // Finishing ends the session: the next start is back at step 1 with the tick off.
        click("Finish cooking")
        click("Cook")
        text("Step 1 / 3").assertExists()
        rule.onAllNodes(isToggleable())[0].assertIsOff()
    }

    @Test fun batchPlacesCookAndLeftoverMeals() {
        open("chili", "Bean chili with rice")
        click("Add to week")
        // Six portions are cooked once, and the leftover meal draws on them.
        field("Portions to cook").performTextReplacement("6")
        click("Add leftover meal")
        val day = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)
        // Index 1 takes the second field showing the week's first day, which is the leftover's
        // date; the next click moves it to the following day.
        field(vm.week.format(day), 1).performClick()
        click(vm.week.plusDays(1).format(day))
        // Opens the leftover's slot choice, shown as Breakfast, and picks Lunch.
        click("Breakfast")
        click("Lunch")
        // The second Adult 1 field belongs to the leftover row and gets one portion.
        field("Adult 1", 1).performTextInput("1")
        click("Add batch to week")
        until { vm.meals.size == 2 }
        val dinner = vm.meals.first { it.getString("slot") == "dinner" }
        val lunch = vm.meals.first { it.getString("slot") == "lunch" }
        // The cooking dinner sits on day 0 with 6 cooked portions. The leftover lunch sits on day
        // 1 with 0 cooked, since it draws from the batch.
        assertEquals(listOf(0, 6.0, 1, 0.0), listOf(dinner.getInt("day"), dinner.getDouble("cooked"), lunch.getInt("day"), lunch.getDouble("cooked")))
        // A shared batch id ties the leftover to the meal that cooks it.
        assertEquals(dinner.getString("batch"), lunch.getString("batch"))
        text("Planner").performClick()
        text("Cook 6 portions").assertExists()
        // Day chips are found by their long date description; opening day 1 shows its leftover
        // label.
        rule.onNode(hasContentDescription(vm.week.plusDays(1).format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH)))).performClick()
        text("Leftovers").assertExists()
    }

    @Test fun batchPlannerRefusesALockedSlot() {
        until { vm.ready }
        // A locked dinner holds the day-0 dinner slot, which the chili's batch planner then
        // reports as occupied.
        vm.saveMeal(0, "dinner", json("recipe" to "starter-tofu-stir-fry", "portions" to json("adult-default-0001" to 1), "locked" to true))
        until { vm.meals.isNotEmpty() }
        open("chili", "Bean chili with rice")
        click("Add to week")
        text("This meal is occupied. Choose another slot.").assertExists()
        // Even with replacing allowed, a locked meal stays.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        // The add button stays disabled, so the lock outranks the replace toggle.
        text("Add batch to week").assertIsNotEnabled()
    }

    @Test fun addToGroceriesAddsScaledLines() {
        open("chickpea", "Chickpea salad")
        click("More actions")
        text("Add to groceries").performClick()
        // Scales the chickpea salad to 4 portions; the grocery list then holds the scaled lines
        // checked below.
        field("Shopping portions").performTextReplacement("4")
        click("Add ingredients")
        // Waits for the confirmation before closing the sheet, so the lines are stored.
        until { rule.onAllNodesWithText("Added to groceries").fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("Close")).performClick()
        text("Groceries").performClick()
        // performScrollToNode fails if no item has this exact text, so each scroll doubles as an
        // assertion.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Chickpeas (cooked) · 800 g"))
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Lemon · 2 piece"))
    }

    @Test fun shareOpensAChooserWithTheRecipeText() {
        open("lentil", "Red lentil soup")
        click("More actions")
        text("Share").performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The recipe text sits in the intent wrapped inside the chooser under EXTRA_INTENT.
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.startsWith("Red lentil soup\n") && "2. Add 200 g lentils" in shared)
    }

    @Test fun newRecipeIsSavedListedOpenedAndPlannable() {
        recipesTab()
        text("Add recipe").performClick()
        field("Title").performTextInput("Pantry stew")
        click("Add ingredient")
        field("Find a food").performTextInput("Rice")
        // Typing Rice also leaves that text in the search field. Requiring a clickable,
        // non-editable node therefore selects the suggestion.
        rule.onNode(hasText("Rice") and hasClickAction() and !hasSetTextAction()).performScrollTo().performClick()
        field("Quantity").performTextInput("150")
        click("Add ingredient")
        // No suggestion is picked for House sauce, so that line is kept as free text.
        field("Find a food", 1).performTextInput("House sauce")
        field("Quantity", 1).performTextInput("2")
        click("Add step")
        click("Add step")
        // Step fields are labelled by their number, so the first and second steps are found as 1.
        // and 2.
        field("1.").performTextInput("Simmer everything.")
        field("2.").performTextInput("Serve hot.")
        click("Save")
        until { vm.recipes.any { it.optString("title") == "Pantry stew" } }
        val saved = vm.recipes.first { it.optString("title") == "Pantry stew" }
        // The picked food is stored by its catalog id, rice, in food. The free-text line has no
        // food and keeps its words in text.
        assertEquals(listOf("rice", "House sauce"), (0..1).map { saved.getJSONArray("lines").getJSONObject(it).run { optString("food").ifBlank { optString("text") } } })
        text("Find a recipe").performTextInput("Pantry")
        text("Pantry stew").performClick()
        click("Method")
        text("2. Serve hot.").assertExists()
        // An own recipe can be planned, so Add to week is enabled.
        text("Add to week").assertIsEnabled()
    }

    @Test fun editingAStarterSavesAnOwnCopy() {
        open("oats", "Overnight oats")
        click("Edit a copy")
        // The match needs setText, so only the editable title is replaced, not the heading that
        // shows the same words.
        rule.onNode(hasText("Overnight oats") and hasSetTextAction()).performTextReplacement("My oats")
        click("Save")
        until { vm.recipes.any { it.optString("title") == "My oats" } }
        val copy = vm.recipes.first { it.optString("title") == "My oats" }
        // The copy gets a new id, and the starter under its own id keeps the old title.
        assertTrue(copy.getString("id") != "starter-overnight-oats" && recipe("starter-overnight-oats").getString("title") == "Overnight oats")
        // The copy carries over the starter's four ingredient lines.
        assertEquals(4, copy.getJSONArray("lines").length())
    }

    @Test fun importByLinkNeedsPairingThenOpensTheDraftWithAmounts() {
        // Port 0 lets the system pick a free port, which is read back through page.address.port.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        page.createContext("/soup") { exchange ->
            val body = """<script type="application/ld+json">{"@type":"Recipe","name":"Garden soup","recipeYield":"3","recipeIngredient":["3 leeks","1 l vegetable stock","200 g red lentils","Salt & pepper"],"recipeInstructions":"Boil."}</script>""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        page.start()
        // The sync server runs on a free port with the keystore under target; import by link works
        // only once the app has paired with it.
        val server = SyncServer.start(0, "target/stub-tls/server.p12", "changeit")
        try {
            recipesTab()
            text("Import recipe").performClick()
            text("Recipe link").performTextInput("http://127.0.0.1:${page.address.port}/soup")
            text("Fetch").performClick()
            // The error shows over the open sheet, not under it.
            until { rule.onAllNodes(hasText("Connect to a server first.") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
            // The error clears by itself before connecting, so later checks cannot see a stale
            // message.
            until { vm.error.isEmpty() }
            // firstInvite supplies the pairing code for this server.
            vm.connect("https://127.0.0.1:${server.port()}", server.firstInvite(), true)
            until { vm.connected }
            text("Fetch").performClick()
            until { rule.onAllNodes(hasText("Garden soup") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            click("Save")
            until { vm.recipes.any { it.optString("title") == "Garden soup" } }
            text("Find a recipe").performTextInput("Garden")
            text("Garden soup").performClick()
            click("Cook")
            // The amounts come from the yield of 3. "Salt & pepper" has no amount, so it reads "to
            // taste".
            listOf("leeks · 3 piece", "vegetable stock · 1 l", "red lentils · 200 g", "Salt & pepper · to taste").forEach { text(it).assertExists() }
            field("Cook portions").performTextReplacement("6")
            // 6 portions from a yield of 3 doubles each amount: 3 → 6 leeks, 1 → 2 l of stock, 200
            // → 400 g of lentils.
            listOf("leeks · 6 piece", "vegetable stock · 2 l", "red lentils · 400 g").forEach { text(it).assertExists() }
        } finally {
            // finally stops both servers even when an assertion fails, so neither carries over
            // into the next test.
            server.stop()
            page.stop(0)
        }
    }

    @Test fun importFromAPhotoKeepsThePhotoOnTheSavedRecipe() {
        val server = SyncServer.start(0, "target/stub-tls/server.p12", "changeit")
        try {
            until { vm.ready }
            // Photo import also needs pairing, so the test connects before opening the sheet.
            vm.connect("https://127.0.0.1:${server.port()}", server.firstInvite(), true)
            until { vm.connected }
            val photo = jpeg()
            recipesTab()
            text("Import recipe").performClick()
            text("Choose photo").performClick()
            // The JPEG is written to a temp file, and its file Uri becomes the picker's result.
            answer(Uri.fromFile(File.createTempFile("photo", ".jpg").apply { writeBytes(photo) }))
            // Replace photo appears once the photo is attached to the draft.
            until { rule.onAllNodesWithText("Replace photo").fetchSemanticsNodes().isNotEmpty() }
            field("Title").performTextInput("Photo soup")
            field("Portions made").performTextInput("2")
            click("Save")
            until { vm.recipes.any { it.optString("title") == "Photo soup" } }
            // The saved recipe keeps a photo id. Reading that id back must return the exact bytes.
            val id = vm.recipes.first { it.optString("title") == "Photo soup" }.getString("photo")
            assertArrayEquals(photo, runBlocking { vm.readRecipePhoto(id) })
        } finally {
            server.stop()
        }
    }

    @Test fun sharedTextOpensTheRecipesTabImport() {
        until { vm.ready }
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/soup")
        val launch = rule.activity.intent
        // Delivers the share to the running activity as a new intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, share)
        // The shared link fills the import field, while Find a recipe shows the Recipes tab
        // underneath.
        until { rule.onAllNodesWithText("https://example.org/soup").fetchSemanticsNodes().isNotEmpty() }
        text("Recipe link").assertExists()
        text("Find a recipe").assertExists()
        // The scenario only follows the activity while it holds its launch intent.
        rule.activity.intent = launch
    }

    @Test fun libraryToolsRenameATagOnMatchingRecipesOnly() {
        recipesTab()
        text("Organize recipes").performClick()
        // Clicking the action shown, Move to cookbook, lets Rename or merge tag be chosen in its
        // place.
        click("Move to cookbook")
        text("Rename or merge tag").performClick()
        // The empty clickable, non-editable node is the tag picker before any tag is chosen.
        rule.onNode(hasText("") and hasClickAction() and !hasSetTextAction()).performScrollTo().performClick()
        text("batch").performClick()
        field("New value").performTextInput("batch-cooking")
        // The preview counts the recipes that would change, here the 2 tagged batch.
        until { rule.onAllNodesWithText("Apply to recipes (2)").fetchSemanticsNodes().isNotEmpty() }
        click("Apply to recipes (2)")
        until { recipe("starter-bean-chili").getJSONArray("tags").toString().contains("batch-cooking") }
        val tags = listOf("starter-lentil-soup", "starter-bean-chili", "starter-tofu-stir-fry").map { texts(recipe(it).getJSONArray("tags")) }
        // Only the two recipes that had batch get batch-cooking, in the same position; the
        // stir-fry keeps its tags.
        assertEquals(listOf(listOf("vegan", "glutenFree", "batch-cooking"), listOf("vegan", "glutenFree", "batch-cooking"), listOf("vegan", "glutenFree")), tags)
    }

    @Test fun anImportedArchiveExportsItsPhotoAgainWithoutPairing() {
        until { vm.ready }
        val photo = jpeg()
        // archiveAssets carries the cover as Base64, so the exported zip holds the photo bytes.
        val pie = json("id" to "own-pie", "title" to "Own pie", "yield" to 2, "photo" to "a".repeat(64), "lines" to JSONArray(),
            "steps" to JSONArray().put("Bake."), "archiveAssets" to json("cover" to java.util.Base64.getEncoder().encodeToString(photo)))
        // The archive is built by the engine itself and written to a temp file for import.
        val first = File.createTempFile("recipes", ".zip").apply { writeBytes(Mobile.exportRecipeArchive(JSONArray().put(pie).toString())) }
        recipesTab()
        text("Import archive").performClick()
        answer(Uri.fromFile(first))
        until { vm.recipes.any { it.optString("id") == "own-pie" } }
        val second = File.createTempFile("recipes", ".zip")
        val destination = Uri.parse("content://test.documents/recipes.zip")
        // The export writes through the content resolver, and the shadow routes that write into
        // the second temp file.
        shadowOf(rule.activity.contentResolver).registerOutputStream(destination, second.outputStream())
        text("Export recipes").performClick()
        answer(destination)
        until { second.length() > 0 }
        // The re-exported zip stores the photo under assets/own-pie/cover with its original bytes.
        ZipFile(second).use { assertArrayEquals(photo, it.getInputStream(it.getEntry("assets/own-pie/cover")).readBytes()) }
        text("Find a recipe").performTextInput("pie")
        text("Own pie").assertExists()
        // The whole round trip ran without a server and raised no error.
        assertEquals("", vm.error)
    }

    /** A phone-sized JPEG: its data URI is past the 100,000 characters shown inline. */
    private fun jpeg() = byteArrayOf(0xff.toByte(), 0xd8.toByte()) + Random(1).nextBytes(150_000)

    private fun answer(uri: Uri) {
        // Takes the last activity started for result, so a picker must have been launched before
        // this is called.
        val activity = shadowOf(rule.activity)
        val started = activity.nextStartedActivityForResult
        // receiveResult delivers RESULT_OK with the Uri on the UI thread, as a returning picker
        // would. The base64 of 150,002 bytes is ceil(150,002 / 3) × 4 = 200,004 characters, twice
        // the inline limit.
        rule.runOnUiThread { activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test fun starterCookStepsKeepTheirTimersAndOwnIngredients() {
        open("lentil", "Red lentil soup")
        click("Cook")
        click("Next step")
        // Step 2 of the starter soup keeps its 20-minute timer.
        text("Start timer · 20 min").assertExists()
        // The two toggleables are the ticks for the ingredients of step 2 alone.
        rule.onAllNodes(isToggleable()).assertCountEquals(2)
    }

    @Test fun roundPanDiameterScalesPortionsByArea() {
        until { vm.ready }
        val line = json("id" to "l1", "food" to "oats", "qty" to 200, "unit" to "g")
        // The step's {{amount:l1}} refers to the line with id l1 and shows that line's quantity
        // for the current portions.
        vm.edit(listOf(Item("own-cake", "recipe", json("title" to "Oat cake", "yield" to 8, "diameter" to 20, "lines" to JSONArray().put(line), "steps" to JSONArray().put("Mix {{amount:l1}} oats.")))))
        open("cake", "Oat cake")
        click("Cook")
        text("Mix 200 g oats.").assertExists()
        field("Round pan diameter (cm)").performTextReplacement("30")
        // Area grows with the square of the diameter: (30 / 20)² = 2.25, so 8 portions become
        // 18.0.
        text("18.0").assertExists()
        // The step amount scales by the same factor: 200 g × 2.25 = 450 g.
        text("Mix 450 g oats.").assertExists()
    }
}
