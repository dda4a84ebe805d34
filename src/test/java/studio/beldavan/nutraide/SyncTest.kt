/*
 * Device moves the files directory and database paths into a folder named per install beside the
 * base app's files, so several Kitchen or Store instances in one process act as separate installs.
 * The tests pair installs through a SyncServer started on a free port for each test instance,
 * drive Kitchen's edits and syncs, and poll with await until the state or data changes. The last
 * test uses Store directly: it queues operations, pages them, merges server records and
 * acknowledges a page.
 */
package studio.beldavan.nutraide

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import syncserver.SyncServer

/** A second install of the app: its own files and database beside the first one's. */
class Device(base: Application, name: String) : Application() {
    /**
     * A sibling of the base files directory: name "a" gives a folder "a" next to "files".
     */
    private val root = File(base.filesDir.parentFile, name).apply { mkdirs() }
    /**
     * Calls not overridden here fall through to the real application.
     */
    init { attachBaseContext(base) }
    /**
     * Returning itself keeps callers that ask for the application context on the redirected paths.
     */
    override fun getApplicationContext(): Context = this
    override fun getFilesDir(): File = File(root, "files").apply { mkdirs() }
    /**
     * For name "x" under device "a", the database file is a/x.
     */
    override fun getDatabasePath(name: String): File = File(root, name)
}

/** Pairing and sync between two installs through Kitchen, the replica engine and the stub server. */
@RunWith(AndroidJUnit4::class)
class SyncTest {
    private val server = SyncServer.start(0, "target/stub-tls/server.p12", "changeit")
    private val address = "https://127.0.0.1:${server.port()}"
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun stop() = server.stop()

    /**
     * Returns only after the Kitchen is ready, so tests can edit at once.
     */
    private fun kitchen(device: String) = Kitchen(Device(app, device)).also { vm -> await { vm.ready } }

    private fun Kitchen.pair(code: String, redeem: Boolean = true): Kitchen {
        connect("$address/", code, redeem)
        await { state == SyncState.Confirmed }
        return this
    }

    private fun Kitchen.sync() {
        synchronize()
        // Offline also ends the wait, which the unreachable-server test relies on.
        await { state == SyncState.Confirmed || state == SyncState.Offline }
    }

    private fun Kitchen.rename(name: String) {
        edit(listOf(Item("adult-default-0001", "adult", defaultAdult().put("name", name))))
        // Waits until the edit shows in adults, so a later sync carries it.
        await { adults.first().getString("name") == name }
    }

    @Test fun aSecondInstallRedeemsAnInviteAndSeesTheFirstOnesRecords() {
        // The first install redeems the server's first invite, and the second install redeems the
        // one the first creates.
        val a = kitchen("a").pair(server.firstInvite())
        assertTrue(a.pairingCode.isNotEmpty())
        a.createInvite()
        await { a.invite.isNotEmpty() }
        a.rename("Sam")
        a.addGrocery("batteries")
        await { a.records.items.any { it.fields.optString("text") == "batteries" } }
        // a's rename and grocery are synced before b pairs, so b can find them right after
        // pairing.
        a.sync()
        val b = kitchen("b").pair(a.invite)
        assertEquals("Sam", b.adults.single().getString("name"))
        assertTrue(b.records.items.any { it.kind == "grocery" && it.fields.optString("text") == "batteries" })
    }

    @Test fun anUnreachableServerLeavesEditsPendingAndShowsOffline() {
        val a = kitchen("a").pair(server.firstInvite())
        // Stopped after pairing, so the next sync cannot reach the server and ends Offline.
        server.stop()
        a.rename("Sam")
        a.sync()
        assertEquals(SyncState.Offline, a.state)
        // The edit waits in the replica's outbox, kept on disk for the next sync.
        assertTrue(JSONObject(Mobile.openReplica(File(app.filesDir.parentFile, "a/files/replica").path).view()).getInt("pending") > 0)
        // The local edit stays visible even though it was not uploaded.
        assertEquals("Sam", a.adults.single().getString("name"))
    }

    @Test fun aRecipePhotoUploadedOnOneInstallIsReadOnTheOther() {
        val a = kitchen("a").pair(server.firstInvite())
        a.createInvite()
        await { a.invite.isNotEmpty() }
        // b pairs before the upload, so b gets the photo through its own sync.
        val b = kitchen("b").pair(a.invite)
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 1, 2, 3)) }
        // runBlocking because the photo calls suspend.
        runBlocking { a.saveRecipeWithPhoto(copy(a.starter.first()).put("id", "own-1"), Uri.fromFile(photo)) }
        // a uploads first, then b syncs and reads the record that names the photo.
        a.sync(); b.sync()
        val id = b.recipes.first { it.getString("id") == "own-1" }.getString("photo")
        // The recipe holds a 64-character photo id, and b must read back the same bytes by it.
        assertEquals(64, id.length)
        assertArrayEquals(photo.readBytes(), runBlocking { b.readRecipePhoto(id) })
    }

    @Test fun storeReplaysPendingOpsOverMergedRecordsAndPagesThemByCount() {
        val store = Store(Device(app, "store"))
        // Fifty operations, one per record g1 to g50.
        store.update((1..50).map { Item("g$it", "grocery", json("text" to "item $it")) })
        val page = store.pending()
        // pending returns one page of 48, which leaves g49 and g50 for the next page.
        assertEquals(48, page.size)
        // A remote record whose text field holds one version with a JSON-encoded value.
        store.merge(JSONArray().put(json("id" to "remote", "kind" to "grocery", "fields" to json("text" to JSONArray().put(json("id" to "v1", "value" to "\"from server\""))))))
        // Local ops still queued stay visible over the merged records.
        assertEquals(51, store.projection().items.size)
        // Acknowledging up to the page's last key removes those 48 operations.
        store.acknowledge(page.last().first)
        // distinct collapses several operations on one record into one id.
        assertEquals(listOf("g49", "g50"), store.pending().map { it.second.getString("record") }.distinct())
        store.close()
    }
}
