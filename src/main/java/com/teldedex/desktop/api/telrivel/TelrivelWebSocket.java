/*
 * Wraps one websocket client. The constructor builds the URL from the scheme, host, optional port
 * and wallet id, then connects and waits, and the remaining methods delegate to that client. The
 * client lives in a static field, so creating a new wrapper replaces the instance seen by every
 * existing wrapper and by getSocketInstance.
 */
package com.teldedex.desktop.api.telrivel;

import com.google.gson.JsonObject;
import com.teldedex.desktop.utils.Constants;

import io.reactivex.Observable;
import io.reactivex.subjects.Subject;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class TelrivelWebSocket {
    private static TelrivelWebSocketInstance socketInstance;

    public TelrivelWebSocket(String nodeIp, String nodePort, String walletId) throws Exception{
        Map<String, String> httpHeaders = new HashMap<>();

        if (nodePort.length() > 0) {
            socketInstance = new TelrivelWebSocketInstance(new URI(Constants.WEBSOCKET_SCHEME + "://" + nodeIp + ":"
                    + nodePort + "/ws?wallet_id=" + walletId), httpHeaders);

        } else {
            socketInstance = new TelrivelWebSocketInstance(new URI(Constants.WEBSOCKET_SCHEME + "://" + nodeIp + "/ws?wallet_id=" + walletId), httpHeaders);
        }
        // Blocks until the handshake finishes, so the caller gets a wrapper whose socket has
        // already attempted its connection.
        socketInstance.connectBlocking();
    }

    public void close() throws InterruptedException {
        socketInstance.closeBlocking();
    }

    public Observable<JsonObject> getResponseObservable() {
        return socketInstance.getResponseObservable();
    }

    public Observable<JsonObject> getConnectedResponseObservable() {
        return socketInstance.getConnectedResponseObservable();
    }

    public Subject<JsonObject> getConnectedResponseObservableSubject() {
        return socketInstance.getConnectedResponseObservableSubject();
    }

    public Observable<JsonObject> getCloseObservable() {
        return socketInstance.getCloseObservable();
    }

    public Observable<JsonObject> getErrorObservable() {
        return socketInstance.getErrorObservable();
    }

    public void send(String result) {
        socketInstance.send(result);
    }

    /**
     * Returns the client created most recently by any wrapper.
     */
    public static TelrivelWebSocketInstance getSocketInstance() {
        return socketInstance;
    }
}
