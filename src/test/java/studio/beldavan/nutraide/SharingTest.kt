/*
 * Drives the Settings sharing section through connecting with an invite, creating a member invite,
 * a rejected invite and a conflict between two installs, all against a SyncServer that each test
 * instance starts and stops. Pairing and syncing finish asynchronously, so every step waits on the
 * activity's Kitchen state before it goes on. The conflict test adds a second Kitchen on its own
 * Device, and both edit the same record. That second Kitchen syncs first, so the activity's later
 * sync lists the conflict, which is then resolved through the screen.
 */
package studio.beldavan.nutraide

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import syncserver.SyncServer

/** The settings' sharing section and conflicts, from MainActivity, against the server from stubs/. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1500dp")
class SharingTest {
    val app = createAndroidComposeRule<MainActivity>()
    /**
     * FreshData is the outer rule, so its setup runs before the activity launches and its teardown
     * after the activity closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshData()).around(app)
    /**
     * Started with port 0, so the address is built from the port the server reports back.
     */
    private val server = SyncServer.start(0, "target/stub-tls/server.p12", "changeit")
    private val address = "https://127.0.0.1:${server.port()}"

    @Before fun settings() {
        // Every test starts from the Settings tab of a Kitchen that has reported ready.
        app.waitUntil(20_000) { app.vm.ready }
        app.tab(R.string.settings)
    }

    @After fun stop() = server.stop()

    /**
     * The connect tap only starts pairing; callers wait on vm.state for its outcome.
     */
    private fun connect(code: String) {
        app.field(app.s(R.string.server)).performTextReplacement(address)
        app.field(app.s(R.string.invite_code)).performTextReplacement(code)
        app.onNodeWithText(app.s(R.string.connect)).performClick()
    }

    /**
     * Offline counts as settled, so a failed round ends a wait instead of running it to the
     * timeout.
     */
    private fun settled(vm: Kitchen) = vm.state == SyncState.Confirmed || vm.state == SyncState.Offline

    private fun syncNow() {
        // Taps only once no round is in flight (settled or Pending), then waits for the round the
        // tap starts to settle.
        app.waitUntil(20_000) { settled(app.vm) || app.vm.state == SyncState.Pending }
        app.onNodeWithText(app.s(R.string.sync_now)).performClick()
        app.waitUntil(20_000) { settled(app.vm) }
    }

    @Test fun anInviteConnectsShowsThePairingCodeAndConfirms() {
        connect(server.firstInvite())
        app.waitUntil(20_000) { app.vm.state == SyncState.Confirmed }
        app.onNodeWithText(app.s(R.string.keep_pairing)).assertExists()
        app.onNodeWithText(app.vm.pairingCode).assertExists()
        app.waitFor(app.s(R.string.confirmed))
    }

    @Test fun inviteMemberShowsACode() {
        connect(server.firstInvite())
        app.waitUntil(20_000) { app.vm.state == SyncState.Confirmed }
        app.onNodeWithText(app.s(R.string.invite_member)).performClick()
        // invite stays empty until the server has answered createInvite.
        app.waitUntil(20_000) { app.vm.invite.isNotEmpty() }
        app.onNodeWithText(app.vm.invite).assertExists()
    }

    @Test fun aWrongInviteShowsPairingFailedAndStaysLocal() {
        connect("not-an-invite")
        app.waitFor(app.s(R.string.pair_failed))
        assertEquals(SyncState.Local, app.vm.state)
        app.waitFor(app.s(R.string.local))
    }

    @Test fun aConflictIsListedAndKeepingOneValueResolvesIt() {
        connect(server.firstInvite())
        app.waitUntil(20_000) { app.vm.state == SyncState.Confirmed }
        // Kitchen is used from the UI thread; the default adult record is written so the other
        // install can later edit the same id.
        app.runOnUiThread { app.vm.createInvite(); app.vm.edit(listOf(Item("adult-default-0001", "adult", defaultAdult()))) }
        app.waitUntil(20_000) { app.vm.invite.isNotEmpty() && app.vm.records.items.isNotEmpty() }
        syncNow()
        // Named "other", so its files and database sit apart from the activity's.
        val other = Kitchen(Device(app.activity.application as Application, "other"))
        await { other.ready }
        other.connect(address, app.vm.invite, true)
        await { other.state == SyncState.Confirmed }
        // The two installs give one record different names, "Sam" here and "Samuel" there.
        app.runOnUiThread { app.vm.edit(listOf(Item("adult-default-0001", "adult", json("name" to "Sam")))) }
        other.edit(listOf(Item("adult-default-0001", "adult", json("name" to "Samuel"))))
        // Waits for Samuel to be stored and no round running, so synchronize carries the edit.
        await { other.adults.first().optString("name") == "Samuel" && !syncing(other) }
        other.synchronize()
        await { settled(other) }
        syncNow()
        app.waitFor(app.s(R.string.conflicts))
        app.onNodeWithText("name · adult-default-0001").assertExists()
        // Values are shown as JSON text, hence the quotes around Samuel.
        app.onNodeWithText(app.s(R.string.keep_value, "\"Samuel\"")).performClick()
        // Both the model and the screen must drop the conflict.
        app.waitUntil(20_000) { app.vm.records.conflicts.isEmpty() && !app.shown(app.s(R.string.conflicts)) }
        // The activity uploads the resolution first, then the other install pulls it and must end
        // with Samuel and no conflicts.
        syncNow()
        other.synchronize()
        await { settled(other) && other.records.conflicts.isEmpty() }
        assertTrue(other.adults.single().getString("name") == "Samuel")
    }

    private fun syncing(vm: Kitchen) = vm.state == SyncState.Syncing
}
