package com.telrivel.vault.core;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class T14 {

    public static final int MAX_T14_SIZE      = 64; 
    public static final int MAX_INF_SIZE      = MAX_T14_SIZE - 4; 
 
    private final int NONCE_INDEX  = 0;
    private final int LEN_INDEX    = 1;
    private final int INF_INDEX    = 2;
    private final int CRC_1_INDEX  = MAX_T14_SIZE - 2;
    private final int CRC_2_INDEX  = MAX_T14_SIZE - 1;

    private byte   nonce   = 0;
    private byte   len     = 0;
    private byte[] inf;
    private byte   crc1    = 0;
    private byte   crc2    = 0;

    public T14() { reset(); }
    
    /*
        Description:
            Reset all object fields to default value.
        Arguments:
        Return value:
    */
    public void reset() {
        nonce   = 0;
        len     = 0;
        inf     = new byte[MAX_INF_SIZE];
        Arrays.fill(inf, (byte)0);
        crc1    = 0;
        crc2    = 0;
    }

    /*
        Description:
            Reset all length fields to default value. To prepare the object to be programmed again.
        Arguments:
        Return value:
    */
    private void clear() {
        len     = 0;
        Arrays.fill(inf, (byte)0);
        crc1    = 0;
        crc2    = 0;
    }  

    public byte getNonce() { return nonce; }
    public byte getLen()   { return len;   }
    public byte getCrc1()  { return crc1;  }
    public byte getCrc2()  { return crc2;  }
    public byte[] getInf() { return inf;   }

    private void incrementNonce() {
        nonce++;
        if(nonce == 0) 
            nonce++; 
    }

    /*
        Description:
            Setup the object information field to given byte-array.
        Arguments:
            (i) inf      information field.
        Return value: return true on success.
    */
    public boolean set(byte[] inf) {
        if (inf.length > MAX_INF_SIZE)
            return false;
        clear();
        len = ByteBuffer.allocate(4).putInt(inf.length).array()[3]; 
        System.arraycopy(inf, 0, this.inf, 0, len);
        return true;
    }

    /*
        Description:
            Calculate CRC-16 checksum.
        Arguments:
            (i) raw      Data for calculating checksum.
        Return value: set the calculated CRC to the relevant field of the class.
    */
    private void crc(byte[] raw) { 
        byte[] crcData = new byte[MAX_T14_SIZE - 2];
        System.arraycopy(raw, 0, crcData, 0, MAX_T14_SIZE - 2); 
        int crc16 = CRC16.compute(crcData);
        crc1 = ByteBuffer.allocate(4).putInt(crc16).array()[3];
        crc2 = ByteBuffer.allocate(4).putInt(crc16).array()[2];
    }
    
    /*
        Description:
            Serializes the object into a byte-array for further transmission to the device.
        Arguments:
        Return value: a fixed byte-array with a size of MAX_T14_SIZE (64).
    */
    public byte[] serialize() {

        byte[] raw = new byte[MAX_T14_SIZE];
        Arrays.fill(raw, (byte)0);
        incrementNonce();
        raw[NONCE_INDEX] = nonce;
        raw[LEN_INDEX]   = len;  
        System.arraycopy(inf, 0, raw, INF_INDEX, len);
 
        crc(raw);
        raw[CRC_1_INDEX] = crc1;
        raw[CRC_2_INDEX] = crc2;

        return raw;
    }
   
    /*
        Description:
            Parse the object from a byte-array.
        Arguments:
            (i) raw  byte-array for further programming in the object.
        Return value: return true on success.
    */
    public boolean parse(byte[] raw) {

        if (raw.length > MAX_T14_SIZE) 
            return false;
      
        if (raw[LEN_INDEX] > MAX_INF_SIZE) 
            return false;

        clear();
        crc(raw);
        if (raw[CRC_1_INDEX] != crc1)
            return false;
        if (raw[CRC_2_INDEX] != crc2)
            return false;
       
        nonce = raw[NONCE_INDEX];
        len   = raw[LEN_INDEX];        
        System.arraycopy(raw, INF_INDEX, inf, 0, len);

        return true;
    }

}
