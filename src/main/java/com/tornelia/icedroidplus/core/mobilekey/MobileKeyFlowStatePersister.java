package com.tornelia.icedroidplus.core.mobilekey;

import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation;
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationCapturedIdAttachment;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

/**
 * The phone key flow's stored state: where the flow is, the guest's reservations with their card,
 * ID attachments and expedited check-in attempt, and the screens' flags.
 */
public interface MobileKeyFlowStatePersister {
    void saveState(MobileKeyFlowState state);

    Single<MobileKeyFlowState> getState();

    Completable persistReservation(AllatroReservationWithDetails allatroReservation);

    Completable persistReservations(List<AllatroReservationWithDetails> allatroReservations);

    /** Stores exactly these reservations; the meta of the ones no longer listed goes too. */
    Completable replaceReservations(List<AllatroReservationWithDetails> allatroReservations);

    Maybe<Reservation> getReservation(String reservationId);

    Single<List<Reservation>> getAllReservations();

    Flowable<List<Reservation>> observeAllReservations();

    Completable updateReservation(Reservation reservation);

    Completable updateReservation(AllatroReservationWithDetails reservation);

    Completable removeReservation(String reservationId);

    void saveShouldHideBreadcrumbs(boolean shouldHideBreadcrumbs);

    boolean getShouldHideBreadcrumbs();

    void saveOnboardingIsShownForMainScreen(boolean isShown);

    boolean getOnboardingIsShownForMainScreen();

    void saveOnboardingIsShownForOfflineMode(boolean isShown);

    boolean getOnboardingIsShownForOfflineMode();

    Completable saveCreditCardToken(String reservationId, String cardToken, String cardType, String first6Digits,
                                    String last4Digits, int expirationMonth, int expirationYear);

    Completable deleteCreditCardToken(String reservationId);

    Completable saveExpeditedCheckInAttempt(String reservationId);

    Single<Boolean> getExpeditedCheckInAttempt(String reservationId);

    Completable saveIdDocumentAttachment(String reservationId, ReservationCapturedIdAttachment attachment);

    Completable saveSelfieFileAttachment(String reservationId, ReservationCapturedIdAttachment attachment);

    Single<AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap> getReservationAttachments(String reservationId);

    /** Forgets everything: reservations, their meta and notifications, the flow state and flags. */
    Completable wipe();
}
