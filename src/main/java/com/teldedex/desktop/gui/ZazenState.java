/*
 * Tracks whether an eth and a btc instance are available, as two static flags starting false, and
 * announces changes on a matching PublishSubject. A setter emits only when the value differs from
 * the stored one, so repeated identical calls send nothing.
 */
package com.teldedex.desktop.gui;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class ZazenState {

    private final static Subject<Boolean> btcInstanceObservable = PublishSubject.create();
    private final static Subject<Boolean> ethInstanceObservable = PublishSubject.create();
    private static boolean isEthInstanceAvailable = false;
    private static boolean isBtcInstanceAvailable = false;

    public static void setIsEthInstanceAvailable(boolean isEthInstanceAvailable) {
        // The event is sent before the field is written, so a subscriber reading
        // getIsEthInstanceAvailable inside onNext sees the old value; going from false to true, it
        // still reads false.
        if (ZazenState.isEthInstanceAvailable != isEthInstanceAvailable)
            ethInstanceObservable.onNext(isEthInstanceAvailable);
        ZazenState.isEthInstanceAvailable = isEthInstanceAvailable;
    }

    public static void setIsBtcInstanceAvailable(boolean isBtcInstanceAvailable) {
        // Same order as the eth setter: subscribers are notified while getIsBtcInstanceAvailable
        // still returns the previous value.
        if (ZazenState.isBtcInstanceAvailable != isBtcInstanceAvailable)
            btcInstanceObservable.onNext(isBtcInstanceAvailable);
        ZazenState.isBtcInstanceAvailable = isBtcInstanceAvailable;
    }

    public static Subject<Boolean> getBtcInstanceObservable() {
        return btcInstanceObservable;
    }

    public static Subject<Boolean> getEthInstanceObservable() {
        return ethInstanceObservable;
    }

    public static boolean getIsEthInstanceAvailable() {
        return isEthInstanceAvailable;
    }

    public static boolean getIsBtcInstanceAvailable() {
        return isBtcInstanceAvailable;
    }
}
