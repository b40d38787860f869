package com.teldedex.desktop.gui;

import com.google.gson.JsonObject;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * One shared stream of rate JSON per source. The series subjects are PublishSubjects: they hold
 * no last value, so a late subscriber waits for the next emission.
 */
public class RateUpdate {

    private static final Subject<JsonObject> ethRateSeriesObservable = PublishSubject.create();
    private static final Subject<JsonObject> btcRateSeriesObservable = PublishSubject.create();
    private static final Subject<JsonObject> erc20RateSeriesObservable = PublishSubject.create();
    /**
     * Fiat rates travel on their own subject, separate from the per-coin series. RateFiat
     * publishes only the first rate set, so this subject replays it to a late subscriber.
     */
    private static final Subject<JsonObject> fiatRatesObservable = BehaviorSubject.create();

    public static Subject<JsonObject> getEthRateSeriesObservable() {
        return ethRateSeriesObservable;
    }

    public static Subject<JsonObject> getBtcRateSeriesObservable() {
        return btcRateSeriesObservable;
    }

    public static Subject<JsonObject> getErc20RateSeriesObservable() {
        return erc20RateSeriesObservable;
    }

    public static Subject<JsonObject> getFiatRatesObservable() {
        return fiatRatesObservable;
    }
}
