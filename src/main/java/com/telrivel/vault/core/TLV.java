package com.telrivel.vault.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class TLV { // tag length value

    // TLV size
    public static final int DEFAULT_TLV_CMD_SIZE = 52;
    public static final int DEFAULT_TLV_VAL_SIZE = 50;
    public static final int MIN_TLV_SIZE = 2;
    public static final int MAX_TLV_SIZE = 25_000;
    public static final int MAX_VAL_SIZE = 24_998;   

    // TLV indexes
    public static final int TAG_INDEX = 0;
    public static final int LEN_INDEX = 1;
    public static final int VAL_INDEX = 2;

    public int    tag;
    public int    len;
    public String val;  
    public int val_size;

    public byte[] valBytes;
    
    public TLV() { reset(); }

    /*
        Description:
            Reset all object fields to default value.
        Arguments:
        Return value:
    */
    public void reset() {
        tag = 0;
        len = 0;
        setTLVLen(DEFAULT_TLV_CMD_SIZE);
    }

    /*
        Description:
            Setting up a new TLV length.
        Arguments:
            (i) size  TLV length.
        Return value:
    */
    public void setTLVLen(int size) {
        if (size < 0 || size > MAX_VAL_SIZE) return;
        this.val_size = size;
        this.val = ""; 
        this.valBytes = new byte[this.val_size];
        Arrays.fill(this.valBytes, (byte)0);
    }

    
    /*
        Description:
            Parse the object from a byte-array.
        Arguments:
            (i-o) buf  byte-array for further programming in the object.
        Return value: leftover of the byte-array, or initial array if error.
    */
    public byte[] parse(byte[] buf) {
        if (buf.length < MIN_TLV_SIZE) { reset(); return buf; } 
        if (buf.length > val_size + 4) { reset(); return buf; } 

        int copy_start = 0;
        int copy_end   = 0;
    
        if (buf[LEN_INDEX] != (byte)0xFF) {
            this.len = Byte.toUnsignedInt(buf[LEN_INDEX]);
            copy_start = VAL_INDEX;
            copy_end = VAL_INDEX + this.len; 
        }
        else {
            // extended length: 0xFF marker followed by a two-byte length
            if (buf.length < VAL_INDEX + 2) { reset(); return buf; }
            this.len = (buf[VAL_INDEX] << 8) & 0xFFFF | (buf[VAL_INDEX + 1] & 0xFF);
            copy_start = VAL_INDEX + 2;
            copy_end   = VAL_INDEX + this.len + 2;
        }
       
        if (this.len>val_size) { reset(); return buf; } 
        if (copy_end > buf.length) { reset(); return buf; }

        setTLVLen(this.len);
        this.tag = buf[TAG_INDEX];
        this.valBytes = Arrays.copyOfRange(buf, copy_start, copy_end); 
        this.val = new String(this.valBytes, StandardCharsets.UTF_8);
           
        return Arrays.copyOfRange(buf, copy_end, buf.length); 
    }

    /*
        Description:
            Serializes the object into a byte-array for further transmission to the device.
        Arguments:
        Return value: a byte-array of val_size plus the tag and length header, or null if len exceeds val_size.
    */
    public byte[] serialize() {
        if (this.len>this.val_size) { reset(); return null; } 

        if (this.len>=0xFF) {
            byte[] raw = new byte[this.val_size + VAL_INDEX + 2];
            Arrays.fill(raw, (byte)0);
            raw[TAG_INDEX]    = ByteBuffer.allocate(4).putInt(this.tag).array()[3]; 
            raw[LEN_INDEX]    = (byte)0xFF;  
            raw[VAL_INDEX]    = ByteBuffer.allocate(VAL_INDEX + 2).putInt(this.len).array()[2];
            raw[VAL_INDEX + 1]= ByteBuffer.allocate(VAL_INDEX + 2).putInt(this.len).array()[3];
            if (this.len >= 0) System.arraycopy(this.valBytes, 0, raw, VAL_INDEX + 2, this.len);
            return raw;
        } else { 
            byte[] raw = new byte[this.val_size + VAL_INDEX];
            Arrays.fill(raw, (byte)0);
            raw[TAG_INDEX] = ByteBuffer.allocate(4).putInt(this.tag).array()[3];  
            raw[LEN_INDEX] = ByteBuffer.allocate(4).putInt(this.len).array()[3];
            if (this.len >= 0) System.arraycopy(this.valBytes, 0, raw, VAL_INDEX, this.len);
            return raw;
        }
    }

}
