package com.teldedex.yokai.socket;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Websocket to a device peer: each request frame goes out as {"data": hex} and each reply
 * comes back as a JsonObject.
 */
public class YokaiSocket extends WebSocketClient {
    private final Subject<JsonObject> responseObservable = PublishSubject.create();

    public YokaiSocket(String uri) throws URISyntaxException, InterruptedException {
        super(new URI(uri));
        connectBlocking();
    }

    public Observable<JsonObject> getResponseObservable() {
        return responseObservable;
    }

    /**
     * The reply arrives through getResponseObservable; the caller waits for it up to periodTimeout ms.
     */
    public void send(String hex, int periodTimeout) {
        JsonObject request = new JsonObject();
        request.addProperty("data", hex);
        send(request.toString());
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        responseObservable.onNext(JsonParser.parseString(message).getAsJsonObject());
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
        responseObservable.onError(ex);
    }
}
