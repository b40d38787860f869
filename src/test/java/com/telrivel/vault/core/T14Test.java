package com.telrivel.vault.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class T14Test {

    @Test
    void frameSurvivesSerializeAndParse() {
        T14 sent = new T14();
        byte[] inf = {0x10, 0x20, (byte) 0xF0, 0x00, 0x7F};
        assertTrue(sent.set(inf));
        byte[] raw = sent.serialize();

        T14 received = new T14();
        assertTrue(received.parse(raw));
        assertEquals(sent.getNonce(), received.getNonce());
        assertArrayEquals(inf, Arrays.copyOf(received.getInf(), received.getLen()));
    }

    @Test
    void corruptedFrameIsRefused() {
        T14 sent = new T14();
        sent.set(new byte[] {1, 2, 3});
        byte[] raw = sent.serialize();
        raw[3] ^= 0x01;

        assertFalse(new T14().parse(raw));
    }
}
