/*
 * Room database for the reservation, meta and notification tables; the converters let entities
 * hold Instant and Uri columns.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db

import android.net.Uri
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import org.threeten.bp.Instant

/**
 * Any entity change needs a version bump and a migration.
 */
@Database(
    entities = [ReservationEntity::class, ReservationMetaEntity::class, ReservationNotificationEntity::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(MobileKeyConverters::class)
abstract class MobileKeyDatabase : RoomDatabase() {
    abstract fun reservationDao(): ReservationDao

    abstract fun reservationMetaDao(): ReservationMetaDao

    abstract fun reservationNotificationDao(): ReservationNotificationDao
}

/**
 * Instants are stored as epoch milliseconds, URIs as text.
 */
class MobileKeyConverters {
    @TypeConverter
    fun instantToMillis(instant: Instant?): Long? = instant?.toEpochMilli()

    @TypeConverter
    fun millisToInstant(millis: Long?): Instant? = millis?.let { Instant.ofEpochMilli(it) }

    /**
     * Stored as its string form and rebuilt with Uri.parse.
     */
    @TypeConverter
    fun uriToText(uri: Uri?): String? = uri?.toString()

    @TypeConverter
    fun textToUri(text: String?): Uri? = text?.let { Uri.parse(it) }
}
