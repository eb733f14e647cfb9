// Stand-in for Anko SQLite (org.jetbrains.anko:anko-sqlite), which no registry serves here: a small
// working replacement over android.database.sqlite with only the members the app calls.
package org.jetbrains.anko.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

class SqlType(val name: String)

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")

abstract class ManagedSQLiteOpenHelper(
    ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory? = null, version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {
    /**
     * Unlike Anko, whose use counts open calls and closes the database after the last one ends,
     * this stub leaves the database open after f returns.
     */
    fun <T> use(f: SQLiteDatabase.() -> T): T = writableDatabase.f()
}

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) {
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS " else ""
    val columnsText = columns.joinToString(", ") { "`${it.first}` ${it.second.name}" }
    execSQL("CREATE TABLE $ifNotExistsText`$tableName`($columnsText)")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean) {
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}`$tableName`")
}

fun SQLiteDatabase.select(tableName: String) = SelectQueryBuilder(this, tableName)

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null
    private var orderBy: String? = null
    private var limit: String? = null

    /** Each {name} placeholder becomes a bound parameter holding the value given for that name. */
    fun where(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val values = args.toMap()
        val bound = mutableListOf<String>()
        selection = Regex("\\{(\\w+)\\}").replace(select) {
            bound.add(values.getValue(it.groupValues[1]).toString())
            "?"
        }
        selectionArgs = bound.toTypedArray()
        return this
    }

    fun orderBy(value: String) = apply { orderBy = value }

    fun limit(count: Int) = apply { limit = "$count" }

    fun limit(offset: Int, count: Int) = apply { limit = "$offset, $count" }

    fun <T> exec(f: Cursor.() -> T): T =
        db.query(tableName, null, selection, selectionArgs, null, null, orderBy, limit).use(f)
}

/** Builds a T from a row by passing the row's columns, in order, to T's one constructor. */
class ClassParser<T>(private val type: Class<T>) {
    fun parseRow(columns: Array<Any?>): T = type.constructors.single().newInstance(*columns) as T
}

inline fun <reified T : Any> classParser() = ClassParser(T::class.java)

fun <T> Cursor.parseSingle(parser: ClassParser<T>): T {
    if (count != 1) throw SQLiteException("parseSingle accepts only cursors with a single entry")
    moveToFirst()
    return parser.parseRow(Array(columnCount) {
        // Float and blob columns are read as strings here, where Anko reads them as Double and
        // ByteArray.
        when (getType(it)) {
            Cursor.FIELD_TYPE_NULL -> null
            Cursor.FIELD_TYPE_INTEGER -> getLong(it)
            else -> getString(it)
        }
    })
}
