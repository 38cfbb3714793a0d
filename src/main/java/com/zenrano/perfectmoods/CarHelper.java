/*
 * Writes the car interface's slot-reservation flags into a session extras bundle. Each of the
 * three button slots is set by its own flag: true puts the key and false removes it.
 */
package com.zenrano.perfectmoods;

import android.os.Bundle;

/**
 * Extras de session lus par l'interface voiture.
 */
public class CarHelper {

    private static final String SLOT_RESERVATION_QUEUE =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
    private static final String SLOT_RESERVATION_SKIP_TO_NEXT =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";

    /**
     * Réserve (true) ou libère (false) la place des boutons file, suivant et précédent.
     */
    public static void setSlotReservationFlags(Bundle extras, boolean queue, boolean next, boolean previous) {
        setFlag(extras, SLOT_RESERVATION_QUEUE, queue);
        setFlag(extras, SLOT_RESERVATION_SKIP_TO_NEXT, next);
        setFlag(extras, SLOT_RESERVATION_SKIP_TO_PREV, previous);
    }

    private static void setFlag(Bundle extras, String key, boolean reserve) {
        if (reserve) {
            extras.putBoolean(key, true);
        } else {
            // A false flag removes the key rather than storing false, so a bundle that had
            // reserved a slot loses that reservation.
            extras.remove(key);
        }
    }
}
