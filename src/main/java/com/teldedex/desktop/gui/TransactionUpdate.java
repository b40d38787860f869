/*
 * Shares two process-wide PublishSubjects for EthAccount and BtcAccount values; they are separate
 * objects from PieChartUpdate's subjects, so an emission here never reaches those subscribers.
 */
package com.teldedex.desktop.gui;

import com.teldedex.desktop.models.BtcAccount;
import com.teldedex.desktop.models.EthAccount;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class TransactionUpdate {

    private final static Subject<EthAccount> ethAccountObservable = PublishSubject.create();
    private final static Subject<BtcAccount> btcAccountObservable = PublishSubject.create();

    public static Subject<EthAccount> getEthAccountObservable() {
        return ethAccountObservable;
    }

    public static Subject<BtcAccount> getBtcAccountObservable() {
        return btcAccountObservable;
    }
}
