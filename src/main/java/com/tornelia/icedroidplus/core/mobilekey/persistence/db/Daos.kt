/*
 * Room DAOs for the three tables, each keyed by reservation ID. Most methods return Rx types, so
 * the query runs on subscription. observeAll emits again whenever the reservations table changes.
 * Each DAO deletes only from its own table.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
abstract class ReservationDao {
    /**
     * REPLACE overwrites an existing row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(reservation: ReservationEntity): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(reservations: List<ReservationEntity>): Completable

    /**
     * Matches by primary key; if no row matches, nothing changes.
     */
    @Update
    abstract fun update(reservation: ReservationEntity): Completable

    @Query("DELETE FROM reservations WHERE id = :reservationId")
    abstract fun delete(reservationId: String): Completable

    @Query("DELETE FROM reservations")
    abstract fun deleteAll(): Completable

    /**
     * Completes empty when no row has this id.
     */
    @Query("SELECT * FROM reservations WHERE id = :reservationId")
    abstract fun getById(reservationId: String): Maybe<ReservationEntity>

    @Query("SELECT * FROM reservations")
    abstract fun getAll(): Single<List<ReservationEntity>>

    @Query("SELECT * FROM reservations")
    abstract fun observeAll(): Flowable<List<ReservationEntity>>

    /**
     * The stored reservations become exactly these, in one transaction.
     */
    @Transaction
    open fun replaceAll(reservations: List<ReservationEntity>) {
        // Both steps run in the @Transaction, so a failing store rolls back the clear; an empty
        // list leaves the table empty.
        clear()
        store(reservations)
    }

    /**
     * Synchronous, not Rx, so both steps run on the calling thread inside the transaction; Room
     * rejects them on the main thread unless that is allowed.
     */
    @Query("DELETE FROM reservations")
    protected abstract fun clear()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract fun store(reservations: List<ReservationEntity>)
}

@Dao
interface ReservationMetaDao {
    /**
     * Completes empty when nothing was added for the reservation.
     */
    @Query("SELECT * FROM reservation_meta WHERE reservationId = :reservationId")
    fun getReservationMetaInfo(reservationId: String): Maybe<ReservationMetaEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(meta: ReservationMetaEntity): Completable

    @Query("DELETE FROM reservation_meta WHERE reservationId = :reservationId")
    fun delete(reservationId: String): Completable

    @Query("DELETE FROM reservation_meta")
    fun deleteAll(): Completable
}

@Dao
interface ReservationNotificationDao {
    @Query("DELETE FROM reservation_notifications WHERE reservationId = :reservationId")
    fun delete(reservationId: String): Completable

    @Query("DELETE FROM reservation_notifications")
    fun deleteAll(): Completable
}
