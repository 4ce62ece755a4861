/*
 * Keeps requested info items in a Room database file named receipts.db, reached through a single
 * process-wide DatabaseClient. DateConverters stores each Date as epoch milliseconds, which lets
 * the DAO queries compare and sort on dueDateTime as a number. Callers take getInstance, then
 * receiptDatabase, then requestedInfoItemDao to insert, prune and list items.
 */
package com.tornelia.icedroidplus.core.utility.db

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import java.util.Date

/**
 * A request a property-wide (global) user made on this device, kept for a day.
 */
@Entity(tableName = "requested_info_items")
data class RequestedInfoItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val description: String,
    val type: String,
    val dueDateTime: Date
)

@Dao
interface RequestedInfoItemDao {
    @Insert
    fun insert(item: RequestedInfoItem)

    /**
     * Deletes only rows due strictly before the given time, so a row due exactly at before stays.
     */
    @Query("DELETE FROM requested_info_items WHERE dueDateTime < :before")
    fun deleteStaleItems(before: Date)

    @Query("SELECT * FROM requested_info_items ORDER BY dueDateTime")
    fun queryAll(): List<RequestedInfoItem>
}

/**
 * Null maps to null in both directions, so a nullable date column stays null instead of becoming
 * zero.
 */
class DateConverters {
    @TypeConverter
    fun toMillis(date: Date?): Long? = date?.time

    @TypeConverter
    fun toDate(millis: Long?): Date? = millis?.let { Date(it) }
}

@Database(entities = [RequestedInfoItem::class], version = 1, exportSchema = false)
@TypeConverters(DateConverters::class)
abstract class ReceiptDatabase : RoomDatabase() {
    abstract fun requestedInfoItemDao(): RequestedInfoItemDao
}

class DatabaseClient private constructor(context: Context) {
    val receiptDatabase: ReceiptDatabase = Room.databaseBuilder(context, ReceiptDatabase::class.java, "receipts.db").build()

    companion object {
        @Volatile
        private var instance: DatabaseClient? = null

        @JvmStatic
        fun getInstance(context: Context): DatabaseClient = instance ?: synchronized(this) {
            instance ?: DatabaseClient(context.applicationContext).also { instance = it }
        }
    }
}
