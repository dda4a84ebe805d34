/*
 * Builds the household screen's pieces: a switch and text field for choosing between redeeming an
 * invite code and entering a personal code, a connect button that passes both codes to the
 * kitchen, a helper that writes a parsed JSON value back into one field of a disputed item, and an
 * adult profile editor. The same MutableState objects are shared by the switch, the input and the
 * connect action, and are read and written through small helper functions.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mobile.Mobile
import org.json.JSONObject
import org.json.JSONTokener

/**
 * These helpers only read or assign a MutableState value, and writing through a setter recomposes
 * every composable that read that state.
 */
private fun nameText(state: MutableState<String>) = state.value
private fun personalCode(state: MutableState<String>) = state.value
private fun inviteCode(state: MutableState<String>) = state.value
private fun redeemMode(state: MutableState<Boolean>) = state.value
private fun setRedeemMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun autoShare(state: MutableState<Boolean>) = state.value
private fun setAutoShare(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun LazyItemScope.codeItem(invite: MutableState<String>, redeem: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(redeemMode(redeem), { setRedeemMode(redeem, it) })
        Spacer(Modifier.width(10.dp))
        Text(t(R.string.redeem_invite))
    }
    // One text state holds the code in both modes, and the switch changes only the field's label.
    Input(inviteCode(invite), { setInviteCode(invite, it) },
        t(if (redeemMode(redeem)) R.string.invite_code else R.string.personal_code))
}

@Composable
private fun LazyItemScope.connectItem(kitchen: Kitchen, code: MutableState<String>,
                                      invite: MutableState<String>, redeem: MutableState<Boolean>) {
    // The button stays disabled while a sync is running, so a second connect cannot start in the
    // middle of a sync.
    val ready = personalCode(code).isNotBlank() && inviteCode(invite).isNotBlank() && kitchen.state != SyncState.Syncing
    Button(onClick = { connectKitchen(kitchen, code, invite, redeem) },
            enabled = ready) { Text(t(R.string.connect_send)) }
}

private fun connectKitchen(kitchen: Kitchen, code: MutableState<String>, invite: MutableState<String>,
                           redeem: MutableState<Boolean>) {
    kitchen.connect(personalCode(code), inviteCode(invite), redeemMode(redeem))
}

private fun redeemDispute(kitchen: Kitchen, dispute: Dispute, encoded: String) {
    // JSONTokener.nextValue turns the encoded text into an object, array, string, number, boolean
    // or JSONObject.NULL, which becomes the only entry under the dispute's field name.
    kitchen.edit(listOf(Item(dispute.id, dispute.kind, json(dispute.field to JSONTokener(encoded).nextValue()))),
        undo = true)
}

@Composable
private fun ProfileEditor(kitchen: Kitchen, adult: JSONObject, close: () -> Unit) {
    val fallback = name(adult)
    val name = rememberSaveable { mutableStateOf(fallback) }
    val weight = rememberSaveable { mutableStateOf(adult.optString("weight")) }
    // optDouble returns NaN for a missing height, and NaN > 0 is false, so a missing height starts
    // as an empty field.
    val height = rememberSaveable { mutableStateOf(if (adult.optDouble("height") > 0) adult.optString("height") else "") }
    val energy = adult.optDouble("energy", 0.0)
    // For example, autoEnergy false with energy 2100 gives manual true and prefills "2100", while
    // a stored energy of zero always starts in automatic mode.
    val manual = !adult.optBoolean("autoEnergy") && energy > 0
    val calculate = rememberSaveable { mutableStateOf(manual) }
    val energyInput = rememberSaveable { mutableStateOf(if (manual) adult.optString("energy") else "") }
    val age = rememberSaveable { mutableStateOf(adult.optString("age", "30")) }
    val group = rememberSaveable { mutableStateOf(adult.optString("group", "adultM")) }
    val goals = rememberSaveable { mutableStateOf(texts(adult.array("diets")).toTypedArray()) }
    // Text that doesn't parse counts as zero before it reaches the calorie estimate.
    val ageValue = ageText(age).toIntOrNull() ?: 0
    val weightValue = number(weightText(weight)) ?: 0.0
    val heightValue = number(heightText(height)) ?: 0.0
    val energyValue = number(energyText(energyInput)) ?: 0.0
    // A manually entered energy value skips the calorie estimate
    val estimated = if (autoEnergy(calculate)) 0.0
    else Mobile.estimateCalories(ageValue, weightValue, heightValue, groupText(group))
    Sheet(t(R.string.adult_profile), close) {
        sheetContent(name, age, weight, height, group, calculate, energyInput, estimated, kitchen, weightValue, ageValue,
            heightValue, energyValue, adult, fallback, goals, close, this)
    }
}
