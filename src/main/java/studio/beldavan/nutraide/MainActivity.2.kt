/*
 * Builds the app's Compose shell: a locale-bound string context, a light theme, a top bar with
 * sync status, a five-tab bottom navigation, and the screen for the chosen tab, plus shared
 * widgets and label lookups. App builds a configuration context for the Kitchen's locale and
 * provides it through CopyContext, so every t() call beneath it resolves strings in that language
 * rather than the device's. Tab, week, search query and planner scroll position are held in App
 * and passed down to the screens. Error codes from the Kitchen go through reason() to a string and
 * appear as snackbars, and the label helpers map stored keys to string resources.
 */
package studio.beldavan.nutraide

import android.content.Context
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShoppingBasket
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * There is no default, so reading this outside App's provider throws; t() and every composable
 * that calls it must run inside App's content.
 */
val CopyContext = staticCompositionLocalOf<Context> { error("No strings context") }
/**
 * Used as both the background and the surface colour of the scheme below.
 */
val paper = PlannerIvory
/**
 * Only a light scheme exists, and App applies it whatever the system dark-mode setting is.
 */
private val theme = lightColorScheme(
    primary = PlannerCocoa,
    onPrimary = PlannerIvory,
    primaryContainer = PlannerApricot,
    onPrimaryContainer = PlannerCocoa,
    secondary = Color(0xff6d5134),
    secondaryContainer = PlannerBeige,
    onSecondaryContainer = PlannerCocoa,
    tertiary = PlannerOrange,
    background = paper,
    onBackground = PlannerCocoa,
    surface = paper,
    onSurface = PlannerCocoa,
    onSurfaceVariant = Color(0xff684e40),
    outlineVariant = Color(0xffd7beab),
    surfaceContainer = PlannerBeige,
)

/**
 * changeLanguage and checkForUpdates are only handed on to the settings tab.
 */
@Composable
fun App(
    vm: Kitchen,
    changeLanguage: (String) -> Unit,
    checkForUpdates: () -> Unit,
) {
    val context = LocalContext.current
    // Strings are resolved through a context configured for the chosen language.
    val languageContext = remember(context, vm.locale) {
        // The current configuration is copied before the locale is set, so the host context's own
        // configuration is left alone; keyed on context and locale, this is rebuilt only when one
        // of them changes.
        Configuration(context.resources.configuration).also { it.setLocale(vm.locale) }
            .let(context::createConfigurationContext)
    }
    // A tab's index in this list is the value stored in tab and matched by the when below, so
    // reordering the list changes which screen each button opens.
    val tabs = listOf(
        R.string.planner to Icons.Outlined.CalendarToday,
        R.string.recipes to Icons.Outlined.MenuBook,
        R.string.groceries to Icons.Outlined.ShoppingBasket,
        R.string.nutrition to Icons.Outlined.BarChart,
        R.string.settings to Icons.Outlined.Settings,
    )
    // Survives recreation; index 0 is the planner, which is also where back navigation returns.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Held as LocalDate.toString() text, which rememberSaveable can store as a plain String;
    // PlannerScreen receives it and writes it back through the callback.
    var week by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    // Hoisted here because PlannerScreen leaves composition when another tab is shown, so the
    // planner keeps its scroll position across tab switches.
    val listState = rememberLazyListState()
    // Only cleared, never set here: by incoming shared or imported content and by the callback
    // given to RecipesScreen.
    var query by rememberSaveable { mutableStateOf("") }
    val snackbar = remember { SnackbarHostState() }
    CompositionLocalProvider(CopyContext provides languageContext) {
        MaterialTheme(colorScheme = theme) {
            // A new code relaunches the effect and cancels any snackbar still showing for the old
            // one; setting the same code twice in a row does not show it again, and a return to
            // null just cancels the current one.
            LaunchedEffect(vm.error) { vm.error?.let { snackbar.showSnackbar(languageContext.getString(reason(it))) } }
            LaunchedEffect(vm.pendingText, vm.imported) {
                // Shared or imported content opens the recipes tab.
                if (!vm.pendingText.isNullOrEmpty() || vm.imported != null) {
                    // Clearing the search first means the recipes tab opens unfiltered.
                    query = ""
                    tab = 1
                }
            }
            // Back from any other tab returns to the planner; on tab 0 the handler is disabled, so
            // back reaches the system.
            BackHandler(enabled = tab != 0) { tab = 0 }
            Scaffold(
                bottomBar = {
                    NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                        // The icon's content description and the label both go through t(), so
                        // they follow the chosen language.
                        tabs.forEachIndexed { index, item ->
                            NavigationBarItem(
                                selected = tab == index,
                                onClick = { tab = index },
                                icon = { Icon(item.second, t(item.first)) },
                                label = { Text(t(item.first), fontSize = 10.sp, maxLines = 1) },
                                alwaysShowLabel = true,
                                colors = NavigationBarItemDefaults.colors(indicatorColor = PlannerApricot),
                            )
                        }
                    }
                },
                snackbarHost = { SnackbarHost(snackbar) },
                contentWindowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
            ) { pad ->
                Column(Modifier.fillMaxSize().padding(pad)) {
                    // The background is applied before statusBarsPadding, so the bar's colour
                    // extends under the status bar; the Scaffold's insets leave out the top side
                    // for this reason.
                    Row(
                        Modifier.fillMaxWidth().background(PlannerCocoa).statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
                        Arrangement.spacedBy(12.dp),
                        Alignment.CenterVertically,
                    ) {
                        // The app name is literal and is never translated.
                        Text("NutrAide", Modifier.weight(1f), color = PlannerIvory, fontFamily = PlannerDisplay, fontSize = 22.sp)
                        Status(vm, PlannerIvory)
                    }
                    HorizontalDivider()
                    // Until the Kitchen reports ready, only a spinner is composed and no tab
                    // screen is created.
                    if (!vm.ready) Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                    else when (tab) {
                        // The planner's last callback jumps straight to the nutrition tab, index
                        // 3.
                        0 -> PlannerScreen(vm, week, { week = it }, listState, { tab = 3 })
                        1 -> RecipesScreen(vm, query) { query = "" }
                        2 -> GroceriesScreen(vm)
                        3 -> NutritionScreen(vm)
                        4 -> HouseholdScreen(vm, changeLanguage, checkForUpdates)
                    }
                }
            }
        }
    }
}

/**
 * Looks strings up through CopyContext instead of LocalContext, so they follow the in-app
 * language; args fill the resource's format placeholders as Context.getString does.
 */
@Composable fun t(key: Int, vararg args: Any): String = CopyContext.current.getString(key, *args)

@Composable
fun WeekSwitcher(vm: Kitchen, modifier: Modifier = Modifier.fillMaxWidth(), compact: Boolean = false) {
    // The range covers seven days from the Kitchen's week start: when both ends fall in the same
    // year, only the end shows the year, and compact mode drops it too; a range across a year
    // boundary shows the year on both ends.
    val fmt = DateTimeFormatter.ofPattern("d MMM", vm.locale)
    val end = vm.week.plusDays(6)
    val startLabel = buildString {
        append(vm.week.format(fmt))
        if (vm.week.year != end.year) append(" ").append(vm.week.year)
    }
    val endLabel = buildString {
        append(end.format(fmt))
        if (!compact || vm.week.year != end.year) append(" ").append(end.year)
    }
    Row(modifier, Arrangement.SpaceBetween, Alignment.CenterVertically) {
        // changeWeek takes a day offset, so the two buttons move back or forward exactly one week.
        IconButton({ vm.changeWeek(-7) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null) }
        Text("$startLabel \u2013 $endLabel", Modifier.weight(1f), textAlign = TextAlign.Center, style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium)
        IconButton({ vm.changeWeek(7) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) }
    }
}

@Composable
fun Heading(text: String) {
    Text(text, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Medium, fontSize = 32.sp, lineHeight = 38.sp)
}

@Composable
fun Subheading(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
fun Input(value: String, change: (String) -> Unit, label: String, modifier: Modifier = Modifier.fillMaxWidth(), single: Boolean = true) {
    // A caller-supplied modifier replaces the full-width default instead of adding to it.
    OutlinedTextField(value, change, modifier, label = { Text(label) }, singleLine = single)
}

@Composable
fun Status(vm: Kitchen, color: Color = MaterialTheme.colorScheme.primary) {
    // This when has no else branch, so adding a SyncState value will not compile until it is
    // mapped here.
    Text(
        t(when (vm.state) { SyncState.Local -> R.string.local; SyncState.Pending -> R.string.pending; SyncState.Syncing -> R.string.syncing; SyncState.Confirmed -> R.string.confirmed; SyncState.Offline -> R.string.offline }),
        color = color,
        style = MaterialTheme.typography.labelMedium,
    )
}
/**
 * Any unknown slot key, including an empty one, is labelled as dinner.
 */
fun slotLabel(slot: String) = when (slot) { "breakfast" -> R.string.breakfast; "lunch" -> R.string.lunch; "snack" -> R.string.snack; "any" -> R.string.any_meal; else -> R.string.dinner }
/**
 * Any diet other than the two named ones is labelled gluten-free.
 */
fun dietLabel(diet: String) = when (diet) { "vegan" -> R.string.vegan; "vegetarian" -> R.string.vegetarian; else -> R.string.gluten_free }
/**
 * Any group other than the two named ones is labelled as adult_m.
 */
fun groupLabel(group: String) = when (group) { "adultF" -> R.string.adult_f; "adultFHighIron" -> R.string.adult_iron; else -> R.string.adult_m }

// The untouched default adult is shown under a translated name.
@Composable
fun name(adult: JSONObject): String = if (adult.optString("id") == "adult-default-0001" && adult.optString("name") == "Adult 1") t(R.string.adult_one) else adult.optString("name")

/**
 * Uses the locale's separators with at most two fraction digits and no trailing zeros: in an
 * English locale, 3.0 gives "3" and 1234.567 gives "1,234.57".
 */
fun format(n: Double, locale: Locale): String = NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 2 }.format(n)
/**
 * The three photo-storage codes share one message, and any unrecognised code falls back to the
 * generic error.
 */
fun reason(code: String): Int = when (code) {
    "load_failed" -> R.string.load_failed
    "save_failed" -> R.string.save_failed
    "invalid_batch" -> R.string.invalid_batch
    "pair_failed" -> R.string.pair_failed
    "diet_mismatch" -> R.string.diet_mismatch
    "link_failed" -> R.string.link_failed
    "need_pair" -> R.string.need_pair
    "missing_recipe" -> R.string.unavailable
    "no_eligible_recipe" -> R.string.no_eligible
    "plan_failed" -> R.string.plan_failed
    "photo_failed" -> R.string.photo_failed
    "recipe_photo_storage", "recipe_photos_unavailable", "recipe_photo_busy" -> R.string.recipe_photo_storage
    "recipe_photo_pair" -> R.string.recipe_photo_pair
    "recipe_photo_size" -> R.string.recipe_photo_size
    "recipe_photo_invalid" -> R.string.recipe_photo_invalid
    "invite_failed" -> R.string.invite_failed
    else -> R.string.generic_error
}
