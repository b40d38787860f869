/*
 * Carries one raw socket reply: decoded bytes, plus status 0 on success or -1 on timeout.
 */
package com.telrivel.vault.core;

public class Response {  
    public byte[] data;
    public int    status;
    public String message;

    public Response(int size) {
        this.data    = new byte[size];
        this.status  = 0;
        this.message = "";
    }
}
