/*
 * Maps each synced model to an SQLite table for StorIO. Chosen fields become real columns for
 * lookups and uniqueness, while the whole object is stored as JSON and read back from it. Table
 * derives the CREATE statement, the put, get and delete resolvers and the query helpers from one
 * column function. The objects below pick a name, keys and columns, and SYNCED_TABLES lists them
 * for the open helper and the database builder.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerAssignee
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.Question
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pushtorefresh.storio.sqlite.SQLiteTypeMapping
import com.pushtorefresh.storio.sqlite.impl.DefaultStorIOSQLite
import com.pushtorefresh.storio.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio.sqlite.operations.get.DefaultGetResolver
import com.pushtorefresh.storio.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio.sqlite.queries.InsertQuery
import com.pushtorefresh.storio.sqlite.queries.Query
import com.pushtorefresh.storio.sqlite.queries.UpdateQuery
import javax.inject.Inject

private val gson = Gson()

/**
 * A synced table: the columns its queries and keys use, and the whole object as JSON. A "_id"
 * column is the local row id, which the database assigns.
 */
open class Table<T : Any>(val name: String, private val type: Class<T>, private val keys: List<String>,
                    private val columns: (T) -> Map<String, Any?>) {

    // Column names come from calling columns on a blank instance, so the type needs a no-arg
    // constructor, which defaults on every field provide. For IssueTable this gives "CREATE TABLE
    // issues (id, external_answer_id, resolved, json, UNIQUE (id))"; the columns have no declared
    // type.
    val createSql = "CREATE TABLE $name (${(columns(type.newInstance()).keys.map { if (it == LOCAL_ID) "$it INTEGER PRIMARY KEY" else it } + JSON).joinToString()}, " +
            "UNIQUE (${keys.joinToString()}))"

    // For AnswerAssigneeTable this is "answer_id = ? AND user_id = ?"; keyArgs fills the
    // placeholders in the same key order.
    private val keyWhere = keys.joinToString(" AND ") { "$it = ?" }

    private fun keyArgs(item: T) = keys.map { columns(item)[it] }.toTypedArray()

    val typeMapping: SQLiteTypeMapping<T> = SQLiteTypeMapping.builder<T>()
            .putResolver(object : DefaultPutResolver<T>() {
                // The update matches a row by its unique keys, and StorIO's default put tries the
                // update before inserting, so a re-synced object replaces its stored row instead
                // of duplicating it.
                override fun mapToInsertQuery(item: T) = InsertQuery.builder().table(name).build()
                override fun mapToUpdateQuery(item: T) =
                        UpdateQuery.builder().table(name).where(keyWhere).whereArgs(*keyArgs(item)).build()
                override fun mapToContentValues(item: T) = ContentValues().apply {
                    // Null columns are left out and the rest are stored as text. The JSON copy
                    // carries every non-transient field, including fields without a column.
                    columns(item).forEach { (column, value) -> if (value != null) put(column, value.toString()) }
                    put(JSON, gson.toJson(item))
                }
            })
            .getResolver(object : DefaultGetResolver<T>() {
                override fun mapFromCursor(cursor: Cursor): T {
                    val json = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(JSON)), JsonObject::class.java)
                    // The database-assigned _id overrides whatever the JSON holds, so models with
                    // an _id field learn their local row. Tables without that column skip this
                    // step.
                    val localId = cursor.getColumnIndex(LOCAL_ID)
                    if (localId >= 0) json.addProperty(LOCAL_ID, cursor.getLong(localId))
                    return gson.fromJson(json, type)
                }
            })
            .deleteResolver(object : DefaultDeleteResolver<T>() {
                override fun mapToDeleteQuery(item: T) =
                        DeleteQuery.builder().table(name).where(keyWhere).whereArgs(*keyArgs(item)).build()
            })
            .build()

    fun addTo(builder: DefaultStorIOSQLite.CompleteBuilder): DefaultStorIOSQLite.CompleteBuilder = builder.addTypeMapping(type, typeMapping)

    val all: Query = Query.builder().table(name).build()

    fun query(where: String, args: List<Any>): Query = Query.builder().table(name).where(where).whereArgs(args).build()

    // Gives one placeholder per id: for example, [3, 8] becomes "id IN (?, ?)", and an empty list
    // gives "id IN ()".
    fun inQuery(column: String, ids: List<Any>) = "$column IN (${ids.joinToString { "?" }})"

    companion object {
        const val JSON = "json"
        const val LOCAL_ID = "_id"
    }
}

object IssueTable : Table<Issue>("issues", Issue::class.java, listOf("id"),
        { mapOf("id" to it.id, "external_answer_id" to it.externalAnswerId, "resolved" to if (it.resolved) 1 else 0) }) {
    val UNRESOLVED_QUERY = query("resolved = ?", listOf(0))
}

object AnswerTable : Table<Answer>("answers", Answer::class.java, listOf("id"), { mapOf("id" to it.id) }) {
    fun externalIdsQuery(ids: List<Long>) = query(inQuery("id", ids), ids)
}

object QuestionTable : Table<Question>("questions", Question::class.java, listOf("id"), { mapOf("_id" to it._id, "id" to it.id) }) {
    fun externalIdsQuery(ids: List<Long>) = query(inQuery("id", ids), ids)
}

object ObservationTable : Table<Observation>("observations", Observation::class.java, listOf("id"),
        { mapOf("_id" to it._id, "id" to it.id) }) {
    // Matches rows by local row or by backend id. The args list the local ids before the backend
    // ids, in the same order as the placeholders.
    fun idsOrExternalIdsQuery(ids: List<Long>, externalIds: List<Long>) =
            query("${inQuery("_id", ids)} OR ${inQuery("id", externalIds)}", ids + externalIds)
}

object ProjectTable : Table<Project>("projects", Project::class.java, listOf("id"), { mapOf("id" to it.id) }) {
    fun externalIdsQuery(ids: List<Long>) = query(inQuery("id", ids), ids)
}

object InternalUserTable : Table<InternalUser>("internal_users", InternalUser::class.java, listOf("id"), { mapOf("id" to it.id) }) {
    val ALL_USERS = all
}

object AnswerAssigneeTable : Table<AnswerAssignee>("answer_assignees", AnswerAssignee::class.java, listOf("answer_id", "user_id"),
        { mapOf("answer_id" to it.answerId, "user_id" to it.userId) }) {
    fun answerIdsQuery(ids: List<Long>) = query(inQuery("answer_id", ids), ids)
}

/**
 * This order is the order of table creation and of type mapping registration.
 */
val SYNCED_TABLES = listOf(IssueTable, AnswerTable, QuestionTable, ObservationTable, ProjectTable, InternalUserTable, AnswerAssigneeTable)

class DbOpenHelper(context: Context) : SQLiteOpenHelper(context, "whitelabel.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        SYNCED_TABLES.forEach { db.execSQL(it.createSql) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

/** Facts about the local database that the update check reads. */
class DbMetadataHelper @Inject constructor()
