/*
 * Keeps a local SQLite copy of records as per-field version lists, along with a queue of unsent
 * edit ops and a key-value settings table. update turns item changes into ops, queues them and
 * applies them to fields. pending and acknowledge drain the queue in batches. merge replaces the
 * fields with incoming records and replays the still-queued ops on top. projection reads the
 * fields back into items and conflict entries.
 */
package studio.beldavan.nutraide

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** One record: its id, its kind and its fields; [expectedSlot] is the serialized fields an edit expects to replace. */
data class Item(val id: String, val kind: String, val fields: JSONObject, val expectedSlot: String? = null)

/** A field of a record whose versions disagree. */
data class Dispute(val id: String, val kind: String, val field: String, val values: List<JSONObject>)

class Store(context: Context) : SQLiteOpenHelper(context, "kitchen.sqlite", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE fields(id TEXT, kind TEXT, field TEXT, versions TEXT, PRIMARY KEY(id,field))")
        db.execSQL("CREATE TABLE pending(seq INTEGER PRIMARY KEY AUTOINCREMENT, op TEXT NOT NULL)")
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    fun setting(key: String) = readableDatabase.rawQuery("SELECT value FROM settings WHERE key=?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else "" }
    fun set(key: String, value: String) = writableDatabase.execSQL("INSERT OR REPLACE INTO settings VALUES(?,?)", arrayOf(key, value))

    private fun versions(db: SQLiteDatabase, id: String, field: String): JSONArray = db.rawQuery("SELECT versions FROM fields WHERE id=? AND field=?", arrayOf(id, field)).use { if (it.moveToFirst()) JSONArray(it.getString(0)) else JSONArray() }
    /**
     * Applies one op to its field. The versions it replaces, and any earlier copy of the op
     * itself, are removed before it is appended, so replaying the same op leaves a single entry.
     */
    private fun project(db: SQLiteDatabase, op: JSONObject) {
        val record = op.getString("record"); val field = op.getString("field")
        val replaces = texts(op.array("replaces")).toHashSet()
        val kept = versions(db, record, field).objects().filter { it.getString("id") !in replaces && it.getString("id") != op.getString("id") }
        val next = kept.array().put(json("id" to op.getString("id"), "value" to op.getString("value")))
        db.execSQL("INSERT OR REPLACE INTO fields VALUES(?,?,?,?)", arrayOf(record, op.getString("kind"), field, next.toString()))
    }

    /**
     * Runs in one transaction. Any throw skips setTransactionSuccessful, so endTransaction rolls
     * back every queued op and field write from this call.
     */
    fun update(items: List<Item>, resolve: Boolean = false) = writableDatabase.run {
        beginTransaction()
        try {
            // Reads the full projection only when some item needs its expected-state check.
            val current = if (items.any { it.expectedSlot != null }) projection().items.associateBy { it.id } else emptyMap()
            items.forEach { item ->
                val expected = item.expectedSlot
                // Compares the serialized fields of the current item with expectedSlot; a missing
                // item compares as the empty string.
                if (expected != null && current[item.id]?.fields?.toString().orEmpty() != expected) throw IllegalArgumentException("meal_changed")
                item.fields.keys().forEach { f -> if (f != "id") {
                    // Encodes the value as JSON text by wrapping it in an array and trimming the
                    // brackets: the string rice becomes rice in quotes, and 3 stays 3.
                    val value = JSONArray().put(item.fields.get(f)).toString().drop(1).dropLast(1)
                    val v = versions(this, item.id, f).objects()
                    // Skips when every version already holds this value. An empty list falls
                    // through, so a new field gets its first op.
                    if (v.all { it.getString("value") == value } && v.isNotEmpty()) return@forEach
                    // Fields already in conflict are left alone unless resolving
                    if (!resolve && v.map { it.getString("value") }.distinct().size > 1) return@forEach
                    val op = json("record" to item.id, "id" to UUID.randomUUID().toString(), "kind" to item.kind, "field" to f, "value" to value, "replaces" to JSONArray(v.map { it.getString("id") }))
                    execSQL("INSERT INTO pending(op) VALUES(?)", arrayOf(op.toString())); project(this, op)
                } }
            }
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    /**
     * Takes at most 48 ops in sequence order. With three ops of 100000 bytes, the second would
     * bring the total to 200000, so only the first is returned.
     */
    fun pending(): List<Pair<Long, JSONObject>> = readableDatabase.rawQuery("SELECT seq,op FROM pending ORDER BY seq LIMIT 48", null).use { c ->
        buildList {
            var size = 0
            while (c.moveToNext()) {
                val s = c.getString(1)
                val n = s.toByteArray().size
                // Cap the batch size in bytes, but always take at least one op
                if (isNotEmpty() && size + n > 175_000) break
                add(c.getLong(0) to JSONObject(s))
                size += n
            }
        }
    }

    /**
     * Removes every queued op up to and including sequence.
     */
    fun acknowledge(sequence: Long) = writableDatabase.delete("pending", "seq <= ?", arrayOf(sequence.toString())).let { }

    fun merge(records: JSONArray) = writableDatabase.run {
        beginTransaction()
        try {
            // Drops all local fields first, so records absent from the input disappear.
            delete("fields", null, null)
            records.objects().forEach { r ->
                val fields = r.getJSONObject("fields")
                fields.keys().forEach { f -> execSQL("INSERT INTO fields VALUES(?,?,?,?)", arrayOf(r.getString("id"), r.getString("kind"), f, fields.getJSONArray(f).toString())) }
            }
            // Replaying the queued ops keeps unacknowledged local edits visible over the merged
            // state.
            rawQuery("SELECT op FROM pending ORDER BY seq", null).use { c -> while (c.moveToNext()) project(this, JSONObject(c.getString(0))) }
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    fun projection(): Projection {
        val items = linkedMapOf<String, Item>(); val conflicts = mutableListOf<Dispute>()
        readableDatabase.rawQuery("SELECT id,kind,field,versions FROM fields ORDER BY id,field", null).use { c ->
            while (c.moveToNext()) {
                // Sorting by version id makes the shown value deterministic: when versions
                // disagree, the one with the lowest id wins.
                val versions = JSONArray(c.getString(3)).objects().sortedBy { it.getString("id") }
                if (versions.isEmpty()) continue
                val item = items.getOrPut(c.getString(0)) { Item(c.getString(0), c.getString(1), json("id" to c.getString(0))) }
                // Decodes the JSON text written by update back into a JSON value.
                item.fields.put(c.getString(2), JSONTokener(versions.first().getString("value")).nextValue())
                if (versions.map { it.getString("value") }.distinct().size > 1) conflicts.add(Dispute(c.getString(0), c.getString(1), c.getString(2), versions))
            }
        }
        // Items flagged deleted are hidden, but their conflicts are still reported.
        val visible = items.values.filterNot { it.fields.optBoolean("deleted") }
        return Projection(visible, conflicts)
    }
}
