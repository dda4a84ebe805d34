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
import kotlinx.datetime.Clock
import org.json.JSONObject

@Composable fun HouseholdScreen(vm: Kitchen, changeLanguage: (String) -> Unit, checkForUpdates: () -> Unit) {
	val uri = LocalUriHandler.current
	// The draft is a String so rememberSaveable can keep it without a custom Saver; an empty
	// string means no editor is open.
	var profileDraft by rememberSaveable { mutableStateOf("") }
	// Prefilled from vm.origin only on first composition, so later origin changes do not overwrite
	// what the user typed.
	var serverUrl by rememberSaveable { mutableStateOf(vm.origin) }
	var pass by rememberSaveable { mutableStateOf("") }
	var showPass by rememberSaveable { mutableStateOf(false) }
	var manualPair by rememberSaveable { mutableStateOf(false) }
	LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
		item {
			Heading(t(R.string.settings))
			Choose(t(R.string.language), vm.lang, listOf("" to t(R.string.system), "en" to "English", "fr" to "Français"), changeLanguage)
		}
		item { }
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
				trailingContent = { IconButton({ profileDraft = a.toString() }) { } },
			)
		}
		item {
			// A new profile starts from defaultAdult with a fresh random UUID and an empty name,
			// and it goes through the same draft path as editing.
			OutlinedButton({ profileDraft = defaultAdult().put("id", UUID.randomUUID().toString()).put("name", "").toString() }) { }
			HorizontalDivider(Modifier.padding(vertical = 12.dp))
			Subheading(t(R.string.sharing))
		}
		if (vm.connected) item {
			Text(vm.origin)
			Status(vm)
			Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
				TextButton(vm::start) { }
				TextButton(vm::disconnect) { }
			}
			// Turning on manualPair shows the server and password form even while connected, as
			// the condition below requires.
			TextButton({ manualPair = !manualPair }) { }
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
				Input(pass, { pass = it }, t(R.string.password), secret = !showPass)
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
			item { }
			for (d in vm.records.conflicts) item {
				Text("${d.field} · ${d.id}", style = MaterialTheme.typography.labelLarge)
				// One button per distinct conflicting value
				d.values.distinctBy { it.optString("value") }.forEach { v ->
					val value = v.getString("value")
					// Keeping a value resolves the conflict with the current instant as an
					// ISO-8601 string, then at once saves the whole record set to records.json;
					// the label shows at most 200 characters.
					OutlinedButton({ vm.records.keep(d.domain, d.id, d.field, value, Clock.System.now().toString()); vm.cache.save("records.json", vm.records.toJson()) }) { Text(t(R.string.keep_value, value.take(200))) }
				}
			}
		}
		item {
			HorizontalDivider()
			Subheading(t(R.string.app_version, "1.1.1"))
			OutlinedButton(checkForUpdates) { }
		}
		item {
			Subheading(t(R.string.sources))
			TextButton({ uri.openUri("https://ciqual.anses.fr/cms/fr/node/19") }) { Text(t(R.string.ciqual_source)) }
			TextButton({ uri.openUri("https://agirpourlatransition.ademe.fr/acteurs-education/enseigner/catalogue/calendrier-fruits-legumes-saison") }) { Text(t(R.string.seasonality_source)) }
			TextButton({ uri.openUri("https://www.anses.fr/fr/dossier/alimentation-quels-besoins-et-apports-nutritionnels") }) { Text(t(R.string.anses_source)) }
		}
	}
	// The editor parses a fresh JSONObject from the draft and is drawn outside the LazyColumn; its
	// dismiss callback empties the draft to close it.
	if (profileDraft.isNotEmpty()) ProfileEditor(vm, JSONObject(profileDraft)) { profileDraft = "" }
}
