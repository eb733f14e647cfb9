package jp.dorrinia.studyjapanese

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

/**
 * The app's database. MainActivity.run makes its tables, so it has no schema of its own.
 */
class MyDatabaseOpenHelper(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "StudyJapanese", null, 1) {
    companion object {
        private val instances = HashMap<Context, MyDatabaseOpenHelper>()

        @Synchronized
        fun getInstance(ctx: Context): MyDatabaseOpenHelper = instances.getOrPut(ctx) { MyDatabaseOpenHelper(ctx) }
    }

    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}

// One helper per application context
val Context.database: MyDatabaseOpenHelper
    get() = MyDatabaseOpenHelper.getInstance(applicationContext)
