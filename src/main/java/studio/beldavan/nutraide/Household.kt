/*
 * Renders a settings screen as one scrolling lazy list: language choice, adult profiles, sharing
 * and pairing controls, record conflict resolution, then version and source links. It reads its
 * state from the Kitchen instance and calls back into it to connect, disconnect and resolve
 * conflicts. Profile editing runs through profileDraft, a JSON string in saveable state: a
 * non-empty draft opens ProfileEditor, and the editor's dismiss callback clears it. Server and
 * password entries stay local until PairingForm receives them.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.json.JSONObject
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.runtime.MutableState
import org.json.JSONTokener
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.remember
import org.json.JSONArray
import java.util.Locale
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import java.time.format.DateTimeFormatter

@Composable fun HouseholdScreen(vm: Kitchen, changeLanguage: (String) -> Unit, checkForUpdates: () -> Unit) {
	val uri = LocalUriHandler.current
	// The draft is a String so rememberSaveable can keep it without a custom Saver; an empty
	// string means no editor is open.
	var profileDraft by rememberSaveable { mutableStateOf("") }
	// Prefilled from vm.origin only on first composition, so later origin changes do not overwrite
	// what the user typed.
	var serverUrl by rememberSaveable { mutableStateOf(vm.origin) }
	val pass = rememberSaveable { mutableStateOf("") }
	var showPass by rememberSaveable { mutableStateOf(false) }
	var manualPair by rememberSaveable { mutableStateOf(false) }
	LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
		item {
			Heading(t(R.string.settings))
			Choose(t(R.string.language), vm.lang, listOf("" to t(R.string.system), "en" to "English", "fr" to "Français"), changeLanguage)
		}
		item(content = ComposableSingletonsHousehold.dinersHeading)
		for (a in vm.adults) item {
			ListItem(
				headlineContent = { Text(name(a)) },
				supportingContent = {
					val energy = a.optDouble("energy", 0.0).takeUnless { a.optBoolean("autoEnergy") || it <= 0.0 }
					Text(
						when {
							energy != null -> t(R.string.manual_kcal, energy.format(vm.locale))
							a.optDouble("height", 0.0) > 0.0 -> t(R.string.automatic_target)
							else -> t(R.string.height_needed)
						},
					)
				},
				trailingContent = { IconButton({ profileDraft = a.toString() }, content = ComposableSingletonsHousehold.editIcon) },
			)
		}
		item {
			// A new profile starts from defaultAdult with a fresh random UUID and an empty name,
			// and it goes through the same draft path as editing.
			OutlinedButton({ profileDraft = defaultAdult().put("id", UUID.randomUUID().toString()).put("name", "").toString() }, content = ComposableSingletonsHousehold.addAdultButtonText)
			HorizontalDivider(Modifier.padding(vertical = 12.dp))
			Subheading(t(R.string.sharing))
		}
		if (vm.connected) item {
			Text(vm.origin)
			Status(vm)
			Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
				TextButton(vm::synchronize, content = ComposableSingletonsHousehold.syncNowButtonText)
				TextButton(vm::createInvite, content = ComposableSingletonsHousehold.inviteMemberButtonText)
			}
			// Turning on manualPair shows the server and password form even while connected, as
			// the condition below requires.
			TextButton({ manualPair = !manualPair }, content = ComposableSingletonsHousehold.reauthenticateButtonText)
			if (vm.invite.isNotEmpty()) {
				Text(t(R.string.invite_code))
				SelectionContainer { Text(vm.invite) }
			}
		}
		// The pairing inputs appear when disconnected, or when connected with manual pairing
		// turned on.
		if (!vm.connected || manualPair) {
			item { Input(serverUrl, { serverUrl = it }, t(R.string.server)) }
			item {
				TextButton({ showPass = !showPass }) { Text(if (showPass) t(R.string.hide) else t(R.string.show)) }
			}
			item { PairingForm(vm, serverUrl, pass, showPass) }
		}
		// The pairing code shows whatever the connection state, inside a SelectionContainer so it
		// can be copied.
		if (vm.pairingCode.isNotEmpty()) item {
			Text(t(R.string.keep_pairing))
			SelectionContainer { Text(vm.pairingCode) }
		}
		if (vm.records.conflicts.isNotEmpty()) {
			item(content = ComposableSingletonsHousehold.conflictsHeading)
			for (d in vm.records.conflicts) item {
				Text("${d.field} · ${d.id}", style = MaterialTheme.typography.labelLarge)
				// One button per distinct conflicting value
				d.values.distinctBy { it.optString("value") }.forEach { v ->
					val value = v.getString("value")
					// Keeping a value resolves the conflict through resolveDispute; the label shows
					// at most 200 characters.
					OutlinedButton({ resolveDispute(vm, d, value) }) { Text(t(R.string.keep_value, value.take(200))) }
				}
			}
		}
		item {
			HorizontalDivider()
			Subheading(t(R.string.app_version, "1.1.1"))
			OutlinedButton(checkForUpdates, content = ComposableSingletonsHousehold.checkForUpdatesButtonText)
		}
		item {
			Subheading(t(R.string.sources))
			TextButton({ uri.openUri("https://ciqual.anses.fr/cms/fr/node/19") }, content = ComposableSingletonsHousehold.ciqualSourceButtonText)
			TextButton({ uri.openUri("https://agirpourlatransition.ademe.fr/acteurs-education/enseigner/catalogue/calendrier-fruits-legumes-saison") }, content = ComposableSingletonsHousehold.seasonsSourceButtonText)
			TextButton({ uri.openUri("https://www.anses.fr/fr/dossier/alimentation-quels-besoins-et-apports-nutritionnels") }, content = ComposableSingletonsHousehold.intakeSourceButtonText)
		}
	}
	// The editor parses a fresh JSONObject from the draft and is drawn outside the LazyColumn; its
	// dismiss callback empties the draft to close it.
	if (profileDraft.isNotEmpty()) ProfileEditor(vm, JSONObject(profileDraft)) { profileDraft = "" }
}

/*
 * Builds the household screen's pieces: a switch and text field for choosing between redeeming an
 * invite code and entering a personal code, a connect button that passes the server and the code
 * to the kitchen, and a helper that writes a parsed JSON value back into one field of a disputed
 * item. The same MutableState objects are shared by the switch, the input and the connect action,
 * and are read and written through small helper functions.
 */
/**
 * These helpers only read or assign a MutableState value, and writing through a setter recomposes
 * every composable that read that state.
 */
private fun nameText(state: MutableState<String>) = state.value
private fun serverText(state: MutableState<String>) = state.value
private fun codeText(state: MutableState<String>) = state.value
private fun redeemMode(state: MutableState<Boolean>) = state.value
private fun setRedeemMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun autoShare(state: MutableState<Boolean>) = state.value
private fun setAutoShare(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setCodeText(state: MutableState<String>, value: String) { state.value = value }

@Composable
private fun LazyItemScope.codeItem(code: MutableState<String>, redeem: MutableState<Boolean>, secret: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(redeemMode(redeem), { setRedeemMode(redeem, it) })
        Spacer(Modifier.width(10.dp))
        Text(t(R.string.redeem_invite))
    }
    // One text state holds the code in both modes, and the switch changes only the field's label.
    Input(codeText(code), { setCodeText(code, it) },
        t(if (redeemMode(redeem)) R.string.invite_code else R.string.personal_code), secret = secret)
}

@Composable
private fun LazyItemScope.connectItem(kitchen: Kitchen, server: MutableState<String>,
                                      code: MutableState<String>, redeem: MutableState<Boolean>) {
    // The button stays disabled while a sync is running, so a second connect cannot start in the
    // middle of a sync.
    val ready = serverText(server).isNotBlank() && codeText(code).isNotBlank() && kitchen.state != SyncState.Syncing
    Button(onClick = { connectKitchen(kitchen, server, code, redeem) },
            enabled = ready, content = ComposableSingletonsHousehold.connectButtonText)
}

/**
 * The pairing inputs under the server field: the switch and the code (hidden unless showPass),
 * then connect, which hands the server text and the code to Kitchen.connect.
 */
@Composable
private fun LazyItemScope.PairingForm(kitchen: Kitchen, server: String, code: MutableState<String>, showPass: Boolean) {
    // A new member most often holds an invite, so the switch starts on redeeming one.
    val redeem = rememberSaveable { mutableStateOf(true) }
    codeItem(code, redeem, !showPass)
    connectItem(kitchen, mutableStateOf(server), code, redeem)
}

private fun connectKitchen(kitchen: Kitchen, server: MutableState<String>, code: MutableState<String>,
                           redeem: MutableState<Boolean>) {
    kitchen.connect(serverText(server), codeText(code), redeemMode(redeem))
}

private fun resolveDispute(kitchen: Kitchen, dispute: Dispute, encoded: String) {
    // JSONTokener.nextValue turns the encoded text into an object, array, string, number, boolean
    // or JSONObject.NULL, which becomes the only entry under the dispute's field name.
    kitchen.edit(listOf(Item(dispute.id, dispute.kind, json(dispute.field to JSONTokener(encoded).nextValue()))),
        resolve = true)
}

/*
 * Shows a sheet for editing one adult's profile, held as JSON. Each field lives in Compose state
 * as text and is parsed again on every recomposition. The parsed values feed estimatedEnergy,
 * which picks a profile key with energyProfile and asks WhoTable.dailyEnergy for a value.
 * Validation gates the save button. Saving copies the person, overwrites the edited fields, passes
 * the result to kitchen.edit and then calls close.
 */
/**
 * A null age or one outside 18..130 takes the first branch. Age 18 skips 19..30 and falls to else,
 * giving "male_18" or "female_18". For example, age 45 with "adultF" gives "female_31". In 19..30,
 * both women's groups give "female_18".
 */
private fun energyProfile(age: Int?, group: String) = when {
    age !in 18..130 -> if (group == "adultM") "male_19" else "female_31"
    age in 19..30 -> if (group == "adultM") "male_19" else "female_18"
    age in 31..50 -> if (group == "adultM") "male_31" else "female_31"
    age in 51..60 -> if (group == "adultM") "male_51" else "female_51"
    age in 61..70 -> if (group == "adultM") "male_61" else "female_61"
    age in 71..75 -> if (group == "adultM") "male_71" else "female_71"
    age in 76..130 -> if (group == "adultM") "male_76" else "female_76"
    else -> if (group == "adultM") "male_18" else "female_18"
}

/**
 * Returns 0.0 when age is null or out of range, when weight is not positive, or when
 * dailyEnergy returns null. Callers read 0.0 as "no estimate".
 */
private fun estimatedEnergy(age: Int?, weight: Double, height: Double, group: String, diets: List<String>) =
    if (age !in 18..130 || weight <= 0) 0.0 else
    WhoTable.dailyEnergy(energyProfile(age, group), age ?: 18, weight, height, diets) ?: 0.0

/**
 * Keeps only the three known diet keys, in array order, and drops anything else. A null array
 * yields an empty array, and duplicates are kept.
 */
private fun dietStrings(array: JSONArray?): Array<String> {
    val out = mutableListOf<String>()
    for (index in 0 until (array?.length() ?: 0)) {
        array!!.getString(index).takeIf { it in listOf("vegan", "vegetarian", "glutenFree") }?.let(out::add)
    }
    return out.toTypedArray()
}

@Composable
private fun ProfileEditor(kitchen: Kitchen, person: JSONObject, close: () -> Unit) {
    val originalName = person.optString("name")
    var name by remember { mutableStateOf(originalName) }
    // optDouble gives NaN for a missing or non-numeric value, and isFinite turns that into an
    // empty field; so does the 0.0 saved for a blank height.
    var weight by remember { mutableStateOf(person.optDouble("weight").takeIf { it.isFinite() }?.let { format(it, Locale.getDefault()) }.orEmpty()) }
    var height by remember { mutableStateOf(person.optDouble("height").takeIf { it > 0.0 }?.let { format(it, Locale.getDefault()) }.orEmpty()) }
    // A missing "autoEnergy" counts as true, so the sheet opens in automatic mode.
    var manualEnergy by remember { mutableStateOf(person.optBoolean("autoEnergy", true).not()) }
    var energyTarget by remember { mutableStateOf(person.optDouble("energy").takeIf { it.isFinite() }?.toBigDecimal()?.stripTrailingZeros()?.toPlainString().orEmpty()) }
    var age by remember { mutableStateOf(person.optDouble("age").takeIf { it.isFinite() }?.let { format(it, Locale.getDefault()) }.orEmpty()) }
    var group by remember { mutableStateOf(person.optString("group").ifBlank { "adultM" }) }
    var diets by remember { mutableStateOf(dietStrings(person.optJSONArray("diets"))) }
    // Text that fails to parse becomes 0, which then fails validation; a decimal comma reads as a
    // point. Age is truncated, so "45.9" becomes 45.
    val parsedWeight = number(weight) ?: 0.0; val parsedAge = number(age)?.toInt() ?: 0; val parsedHeight = number(height) ?: 0.0; val parsedEnergy = number(energyTarget) ?: 0.0
    val estimated = estimatedEnergy(parsedAge, parsedWeight, parsedHeight, group, diets.toList())
    Sheet(close) {
        Input(name, { name = it }, t(R.string.name))
        Input(age, { age = it }, t(R.string.age))
        Input(weight, { weight = it }, t(R.string.weight))
        Input(height, { height = it }, t(R.string.height))
        Choose(t(R.string.reference_group), group, listOf("adultM", "adultF", "adultFHighIron").map { it to t(groupLabel(it)) }, { group = it })
        Choose(t(R.string.calorie_mode), if (manualEnergy) "manual" else "automatic", listOf("automatic" to t(R.string.automatic), "manual" to t(R.string.manual)), { manualEnergy = it == "manual" })
        // In automatic mode the text shows the estimate, or a prompt when the estimate is 0.0.
        if (manualEnergy) Input(energyTarget, { energyTarget = it }, t(R.string.energy_target))
        else Text(if (estimated > 0.0) t(R.string.estimated_energy, format(estimated, kitchen.locale)) else t(R.string.calorie_profile_needed))
        Subheading(t(R.string.diet))
        for (option in listOf("vegan", "vegetarian", "glutenFree")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The toggle goes through a Set, so an option cannot appear twice.
                Checkbox(option in diets, { diets = (if (it) diets.toSet() + option else diets.toSet() - option).toTypedArray() })
                Text(t(dietLabel(option)))
            }
        }
        // Height is optional, but when given it must be 50..300. Manual energy must be 1..30000,
        // and automatic mode needs a positive estimate.
        val valid = name.isNotBlank() && parsedWeight > 0.0 && parsedWeight <= 1000.0 && parsedAge in 18..130 && (height.isBlank() || parsedHeight in 50.0..300.0) && (if (manualEnergy) parsedEnergy in 1.0..30000.0 else estimated > 0.0)
        Button({
            val editedId = person.getString("id")
            // A trimmed name equal to the original keeps the stored value. A blank height is saved
            // as 0.0. "energy" stores the manual value or the estimate, matching the mode.
            val newPerson = person.copy().put("name", if (name.trim() == originalName) person.optString("name") else name.trim()).put("age", parsedAge).put("weight", parsedWeight).put("height", parsedHeight).put("energy", if (manualEnergy) parsedEnergy else estimated).put("autoEnergy", !manualEnergy).put("group", group).put("diets", JSONArray(diets.toList()))
            val edited = Item(editedId, "adult", newPerson)
            // Without any adult yet, the default adult is saved alongside the edited one
            val others = if (kitchen.records.items.any { it.kind == "adult" }) emptyList() else if (edited.id != defaultAdult().getString("id")) listOf(Item("adult-default-0001", "adult", defaultAdult())) else emptyList()
            // The default adult is skipped when the edited item already has its id, so it is never
            // saved twice.
            kitchen.edit(others + edited)
            close()
        }, enabled = valid) { Text(t(R.string.save)) }
    }
}

/*
 * Renders the week's grocery list as one lazy column: a heading with a week switcher, the report's
 * "groceries" lines, then hand-added records, then an input for new items. Each report line's
 * checkbox state is looked up from the matching grocery record by line id. Check, delete and add
 * actions are handed to helper functions together with the kitchen. The screen keeps only the
 * draft text itself and reads everything else from the kitchen on each recomposition.
 */
// Grocery list for the current week: derived lines from the report, checked state kept
// in "grocery" records keyed by line id, plus items added by hand.
@Composable
fun GroceriesScreen(kitchen: Kitchen) {
    // rememberSaveable keeps the half-typed item across configuration changes such as rotation,
    // unlike plain remember.
    val text = rememberSaveable { mutableStateOf("") }
    val report = kitchen.report
    val groceries = report.array("groceries").objects()
    // The week is compared as a string, so only records saved for the week being shown count, and
    // switching week replaces both the lines and their checks.
    val records = kitchen.records.items.filter {
        it.kind == "grocery" && it.fields.optString("week") == kitchen.week.toString()
    }
    // associateBy keeps the last record for each line value, so if two records share a line, the
    // later one decides the checkbox.
    val checks = records.associateBy { it.fields.optString("line") }
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Heading(t(R.string.groceries))
            WeekSwitcher(kitchen)
        }
        // The empty state shows only when there are no report lines and no manual records; grocery
        // check records on their own don't count.
        if (groceries.isEmpty() && records.none { it.fields.optBoolean("manual") }) {
            item(content = ComposableSingletonsHousehold.groceryEmptyText)
        }
        groceries.forEach { grocery ->
            val lineId = grocery.getString("id")
            val record = checks[lineId]
            // A line with no record, or a record without "checked", shows unchecked, because
            // comparing with true turns the null into false.
            val checked = record?.fields?.optBoolean("checked") == true
            // Keying rows by line id lets Compose keep each row matched to its line when the list
            // changes.
            item(key = lineId) {
                ListItem(
                    headlineContent = { GroceryFoodLabel(kitchen, grocery) },
                    supportingContent = {
                        // "toTaste" carries no quantity, so show a label instead of a number
                        if (grocery.optString("unit") == "toTaste") {
                            Text(kitchen.label("To taste", "Selon le goût"))
                        } else {
                            Text("${format(grocery.optDouble("qty"), kitchen.locale)} ${unitName(grocery.optString("unit"))}")
                        }
                    },
                    leadingContent = {
                        Checkbox(
                            checked = checked,
                            onCheckedChange = { kitchen.checkLine(lineId, it) },
                        )
                    },
                )
                HorizontalDivider()
            }
        }
        // Items the household adds by hand: derived lines above, own items below.
        records.filter { it.fields.optBoolean("manual") }.forEach { item ->
            item(key = item.id) {
                ListItem(
                    headlineContent = { Text(item.fields.optString("text")) },
                    leadingContent = {
                        Checkbox(
                            checked = item.fields.optBoolean("checked"),
                            onCheckedChange = { checkGroceryItem(kitchen, item, it) },
                        )
                    },
                    trailingContent = {
                        IconButton(onClick = { deleteGroceryItem(kitchen, item) }, content = ComposableSingletonsHousehold.removeIcon)
                    },
                )
            }
        }
        item {
            Input(text.value, { text.value = it }, t(R.string.other_item))
            // The button stays disabled while the text is blank, so text that is empty or only
            // whitespace never reaches addGroceryLine.
            TextButton(onClick = { addGroceryLine(kitchen, text) }, enabled = text.value.isNotBlank(), content = ComposableSingletonsHousehold.addItemButtonText)
        }
    }
}

/*
 * Renders grocery lines and sends their changes, and builds the nutrition screen for one adult.
 * The grocery helpers turn a tick, a deletion or typed text into calls on Kitchen, sending a
 * partial grocery item through edit for ticks and deletions. NutritionScreen resolves the chosen
 * adult from saved state and keeps only that adult's coverage rows. It then lays them out through
 * nutritionColumn.
 */
/** The line's food name, or its freehand text when the food has no name. */
@Composable
private fun GroceryFoodLabel(kitchen: Kitchen, grocery: JSONObject) {
    Text(kitchen.food(grocery.optString("food")).ifBlank { grocery.optString("text") })
}

@Composable
private fun GroceryCheckbox(checked: Boolean, kitchen: Kitchen, id: String?) {
    // The box shows only the checked value passed in; a tap hands the new state to checkLine and
    // does not change the box itself.
    Checkbox(checked, { kitchen.checkLine(id!!, it) })
}

private fun checkGroceryItem(kitchen: Kitchen, item: Item, value: Boolean) {
    // Only the checked field is sent, keyed by the item's id.
    kitchen.edit(listOf(Item(item.id, "grocery", json("checked" to value))))
}

private fun deleteGroceryItem(kitchen: Kitchen, item: Item) {
    // Deletion is sent as a deleted flag on the same id.
    kitchen.edit(listOf(Item(item.id, "grocery", json("deleted" to true))))
}

// Add the typed line, then clear the field.
private fun addGroceryLine(kitchen: Kitchen, state: MutableState<String>) {
    // Whitespace-only input is still sent, as an empty string.
    kitchen.addGrocery(state.value.trim())
    state.value = ""
}

@Composable
fun NutritionScreen(vm: Kitchen) {
    // adult the report is for; falls back to the first adult
    val nutritionAdultId = rememberSaveable { mutableStateOf("") }
    // Needs at least one adult, since first() throws on an empty list; an id that matches no
    // adult, such as the initial "", shows the first adult.
    val adult = vm.adults.firstOrNull { it.optString("id") == nutritionAdultId.value } ?: vm.adults.first()
    val adultId = adult.optString("id")
    val coverageRows = vm.report.array("coverage").objects().filter { it.optString("adult") == adultId }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The chosen id is saved state, so the choice outlives recreation.
        nutritionColumn(vm, coverageRows, adultId, nutritionAdultId)()
    }
}

/*
 * Builds the lazy-list content for the nutrition column as a LazyListScope lambda: a week switcher
 * and diner chooser, one energy row per day for the given member, then one block per nutrient
 * entry of report. Picking a diner only writes chosenMember, so the list shows the new diner
 * only when it is rebuilt with a new member. A nutrient's suggestion block can place a recipe into
 * a planned meal through saveRecipeMeal.
 */
// Nutrition column: the week header, the diner choice, the energy of each day, and the nutrient rows
// with their missing, upper and suggestion details.
private fun nutritionColumn(
    kitchen: Kitchen,
    report: List<JSONObject>,
    member: String,
    chosenMember: MutableState<String>
): LazyListScope.() -> Unit = {
    item { Heading(t(R.string.nutrition)); WeekSwitcher(kitchen) }
    item { Choose(t(R.string.diner), member, kitchen.adults.map { it.optString("id") to it.name() }) { v -> chosenMember.value = v } }
    item { HorizontalDivider() }
    item(content = ComposableSingletonsHousehold.dailyEnergyHeading)
    val totals = objects(array(kitchen.report, "daily")).filter { it.optString("adult") == member }
    totals.forEach { day ->
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                // The day offset is added to kitchen.week and shown as a full weekday name in
                // kitchen.locale, so offset 2 on a week starting Monday reads Wednesday.
                Text(kitchen.week.plusDays(day.optInt("day").toLong()).format(DateTimeFormatter.ofPattern("EEEE", kitchen.locale)))
                // An incomplete day still shows its kcal total but appends the unknown label after
                // a dot separator.
                Text(format(day.optDouble("kcal"), kitchen.locale) + " kcal" + if (day.optBoolean("incomplete")) " · " + t(R.string.unknown) else "")
            }
        }
    }
    item(content = ComposableSingletonsHousehold.weeklyCoverageHeading)
    report.forEach { r -> item {
        val key = r.getString("nutrient")
        // A nutrient missing from the catalog shows its raw key, while a catalog entry lacking the
        // language field yields an empty name, since optString returns an empty string.
        val name = kitchen.catalog.nutrients[key]?.optString(if (kitchen.french) "fr" else "en") ?: key
        // Any other status, including a missing one, falls to the unassessed label.
        val status = when (r.optString("status")) {
            "low" -> R.string.low
            "met" -> R.string.met
            "high" -> R.string.high
            "unknown" -> R.string.unknown
            else -> R.string.unassessed
        }
        Subheading(name)
        // The target suffix appears only for a positive target, so total 12 with target 15 in mg
        // reads as the status, 12 mg / 15 mg.
        Text(t(status) + " · " + format(r.optDouble("total", 0.0), kitchen.locale) + " " + r.optString("unit")
            + if (r.optDouble("target", 0.0) > 0) " / " + format(r.optDouble("target"), kitchen.locale) + " " + r.optString("unit") else "")
        val missing = texts(array(r, "missing"))
        if (missing.isNotEmpty()) Text(t(R.string.missing, missing.joinToString { kitchen.food(it) }), style = MaterialTheme.typography.bodySmall)
        // The daily upper and weekly range lines default to 0.0, so an absent or zero value hides
        // them.
        if (r.optDouble("dailyUpper", 0.0) > 0) Text(t(R.string.daily_upper, format(r.optDouble("dailyUpper", 0.0), kitchen.locale), r.optString("unit")), style = MaterialTheme.typography.bodySmall)
        if (r.optDouble("rangeMax", 0.0) > 0) Text(t(R.string.weekly_range, format(r.optDouble("rangeMax", 0.0), kitchen.locale), r.optString("unit")), style = MaterialTheme.typography.bodySmall)
        val over = array(r, "upperDays")
        // Each upperDays entry is a day offset from kitchen.week, listed as short weekday names
        // joined by commas.
        if (over.length() > 0) Text(t(R.string.upper_days, (0 until over.length()).joinToString { day ->
            kitchen.week.plusDays(over.getInt(day).toLong()).format(DateTimeFormatter.ofPattern("EEE", kitchen.locale))
        }), style = MaterialTheme.typography.bodySmall)
        // The suggestion is matched to a recipe by id; with no match or no suggestionDay the whole
        // suggestion block is skipped.
        val source = kitchen.recipes.find { it.optString("id") == r.optString("suggestion") }
        if (source != null && r.has("suggestionDay")) {
            val day = r.getInt("suggestionDay"); val slot = r.optString("suggestionSlot")
            val planned = kitchen.week.plusDays(day.toLong()).format(DateTimeFormatter.ofPattern("EEEE", kitchen.locale))
            Text(t(R.string.suggested, kitchen.title(source)) + " · " + planned + " · " + t(slotLabel(slot)), style = MaterialTheme.typography.bodySmall)
            val meal = kitchen.meals.find { it.optInt("day") == day && it.optString("slot") == slot }
            // The apply button appears only for an existing meal in that day and slot that is
            // neither locked nor in a batch.
            if (meal != null && !meal.optBoolean("locked") && meal.optString("batch").isBlank())
                TextButton(onClick = { saveRecipeMeal(kitchen, day, slot, meal, source) }, content = ComposableSingletonsHousehold.applySwapButtonText)
        }
        HorizontalDivider(Modifier.padding(top = 6.dp))
    } }
}

/*
 * Writes household and profile input into Compose state holders, and hands Kitchen.saveMeal a meal
 * tagged with a recipe id; each setter overwrites one holder without checks, and the save helper
 * shares no state with them.
 */
// Small helpers for the household screens: they write values into state holders and save a meal
// that carries a recipe id.

private fun saveRecipeMeal(kitchen: Kitchen, day: Int, slot: String, meal: JSONObject, recipe: JSONObject) {
  // A recipe without an "id" string makes getString throw JSONException; put returns the object,
  // so saveMeal receives it with "recipe" set.
  kitchen.saveMeal(day, slot, meal.copy().put("recipe", recipe.getString("id")))
}

private fun setHouseholdQuery(value: MutableState<String>, next: String) { value.value = next }

private fun setHouseholdSelection(value: MutableState<String>, next: String) { value.value = next }

private fun setHouseholdDraft(value: MutableState<String>, next: String) { value.value = next }

private fun setProfileName(value: MutableState<String>, next: String) { value.value = next }

private fun setProfileAge(value: MutableState<String>, next: String) { value.value = next }

private fun setProfileWeight(value: MutableState<String>, next: String) { value.value = next }

private fun setProfileHeight(value: MutableState<String>, next: String) { value.value = next }

private fun setProfileGoal(value: MutableState<String>, next: String) { value.value = next }

private fun setProfileActivity(value: MutableState<String>, next: String) { value.value = next }

/**
 * Assigns a new array reference; editing an existing array in place would not register as a
 * change.
 */
private fun setProfileAllergies(value: MutableState<Array<String>>, next: Array<String>) { value.value = next }

private fun setGroceriesQuery(value: MutableState<String>, next: String) { value.value = next }

private fun setNutritionQuery(value: MutableState<String>, next: String) { value.value = next }
