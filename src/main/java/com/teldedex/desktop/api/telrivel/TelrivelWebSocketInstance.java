/*
 * Adapts the websocket client's callbacks to RxJava subjects: text frames go to the response
 * stream, closes to the close stream and errors to the error stream. Every constructor creates the
 * same four PublishSubjects, so subscribers get only items emitted after they subscribe. No
 * callback here feeds the connected subject; it is filled only from outside, through
 * getConnectedResponseObservableSubject, and onOpen emits nothing.
 */
package com.teldedex.desktop.api.telrivel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class TelrivelWebSocketInstance extends WebSocketClient {
    private Subject<JsonObject> responseObservable;
    private Subject<JsonObject> connectedObservable;
    private Subject<JsonObject> errorObservable;
    private Subject<JsonObject> closeObservable;

    public TelrivelWebSocketInstance(URI serverUri, Draft draft) {
        super(serverUri, draft);
        responseObservable = PublishSubject.create();
        connectedObservable = PublishSubject.create();
        errorObservable = PublishSubject.create();
        closeObservable = PublishSubject.create();
    }

    public TelrivelWebSocketInstance(URI serverURI) {
        super(serverURI);
        responseObservable = PublishSubject.create();
        connectedObservable = PublishSubject.create();
        errorObservable = PublishSubject.create();
        closeObservable = PublishSubject.create();
    }

    public TelrivelWebSocketInstance(URI serverUri, Map<String, String> httpHeaders) {
        super(serverUri, httpHeaders);
        responseObservable = PublishSubject.create();
        connectedObservable = PublishSubject.create();
        errorObservable = PublishSubject.create();
        closeObservable = PublishSubject.create();
    }

    public Observable<JsonObject> getResponseObservable() {
        return responseObservable;
    }

    public Observable<JsonObject> getConnectedResponseObservable() {
        return connectedObservable;
    }

    /**
     * The same object as getConnectedResponseObservable, but typed as a Subject so that callers
     * can emit on it.
     */
    public Subject<JsonObject> getConnectedResponseObservableSubject() {
        return connectedObservable;
    }

    public Observable<JsonObject> getErrorObservable() {
        return errorObservable;
    }

    public Observable<JsonObject> getCloseObservable() {
        return closeObservable;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
    }

    @Override
    public void onMessage(String message) {
        // Unwraps JSON nested as a string, so that Gson sees a real object. For example,
        // {"data":"{\"a\":1}"} becomes {"data":{"a":1}} once the escaped quotes are restored and
        // the quotes around the braces are removed.
        message = message.replace("\\\"", "\"").replace("\"{", "{").replace("}\"", "}");
        JsonObject data = new Gson().fromJson(message, JsonObject.class);
        // PublishSubject delivers on the calling thread, so the router's handler runs on this
        // socket callback's thread.
        responseObservable.onNext(data);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // The close event carries the close code, the reason text and whether the remote side
        // started the close.
        JsonObject closeData = new JsonObject();
        closeData.addProperty("code", code);
        closeData.addProperty("reason", reason);
        closeData.addProperty("remote", remote);

        closeObservable.onNext(closeData);
    }

    @Override
    public void onError (Exception ex){
        // The error event carries only the exception's message text; the stack trace is printed
        // here.
        ex.printStackTrace();
        JsonObject errorData = new JsonObject();
        errorData.addProperty("message", ex.getMessage());
        errorObservable.onNext(errorData);
    }
}
