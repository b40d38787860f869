package com.selvino.zazen.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selvino.zazen.utils.Constants;

import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ZazenTest {

    @Test
    void versionRouteAnswers() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            Constants.PORT = String.valueOf(socket.getLocalPort());
        }
        Constants.NETWORK = "testnet";
        Constants.API_TOKEN = "";
        Constants.API_URL = "http://127.0.0.1:" + Constants.PORT + "/zazen";
        Zazen zazen = new Zazen(Files.createTempDirectory("zazen").toString() + "/", "okane-zazen");
        zazen.start();

        String version = null;
        for (int i = 0; i < 100 && version == null; i++) {
            try {
                version = Zazen.getVersion();
            } catch (java.io.IOException notYetListening) {
                Thread.sleep(100);
            }
        }
        assertEquals("Okane Zazen v2023.04.01", version);
        Zazen.stop();
    }
}
