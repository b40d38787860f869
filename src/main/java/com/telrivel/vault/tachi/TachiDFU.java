/*
 * Drives a firmware update over a HID device by building APDU commands, sending them with
 * DeviceHID.sendReceive and checking each response's status word, response length and TLV count.
 * The state, serial, hardware id and bootloader version queries store their decoded results in
 * fields that the getters return. To transfer an image, the code first copies a classpath resource
 * into a temporary file and then streams it in TLV chunks of up to 52 bytes. sendApplication also
 * polls the device state and checks a byte counter that the device echoes back. One command object
 * and one response field are reused for every exchange, so calls on one instance must not overlap,
 * and destroy disconnects the device and closes the streams at the end.
 */
package com.telrivel.vault.tachi;

import com.telrivel.vault.core.ApduCmd;
import com.telrivel.vault.core.ApduRsp;
import com.telrivel.vault.core.DeviceHID;
import com.telrivel.vault.core.TLV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TachiDFU
{
    private static final Logger logger = LogManager.getLogger( TachiDFU.class );

    private final DeviceHID device;
    /**
     * Reused for every command; each method resets it before filling in the header fields.
     */
    private ApduCmd cmd;
    /**
     * Replaced by the result of each sendReceive call, so it holds only the latest exchange.
     */
    private ApduRsp rsp;
    /**
     * Changed only by sendTSP, from the state byte the device reports.
     */
    private TachiDFUConst.STATE state = TachiDFUConst.STATE.INIT;
    /**
     * Starts as twelve zero bytes; readSerial replaces it with the value bytes of the response.
     */
    private byte[] serial     = new byte[12];
    /**
     * Stays DEFAULT unless readHWID sees the REVC byte pattern.
     */
    private TachiDFUConst.HWID hwid = TachiDFUConst.HWID.DEFAULT;
    private String blVer      = "";

    private File genealogyFile;
    private FileInputStream genealogyStream;
    /**
     * Set once loadGenealogy has copied the image and opened genealogyStream; while it is true,
     * later loads reuse the same open stream from its current position.
     */
    private boolean genealogyReady;

    private File appFile;
    private FileInputStream appStream;
    /**
     * Same role as genealogyReady, for the application image and appStream.
     */
    private boolean appReady;

    public TachiDFU(DeviceHID d) {
        cmd = new ApduCmd();
        rsp = new ApduRsp();
        device = d;
        genealogyReady = false;
        // Zeroize serial
        Arrays.fill(serial, (byte)0);
    }
    /**
     * Clears both message objects, disconnects the device, closes any open image stream and zeroes
     * the serial. It also drops the ready flags, so a later send loads the images again.
     */
    public final void destroy() throws IOException {
        cmd.reset();
        rsp.reset();
        device.disconnect();
        if (genealogyStream != null) {
            genealogyStream.close();
        }
        genealogyReady = false;
        if (appStream != null) {
            appStream.close();
        }
        appReady = false;
        Arrays.fill(serial, (byte)0);
    }
    public final TachiDFUConst.STATE getState() {return state;}
    public final byte[] getSerial() {return serial;}
    public final String getSerialHex() {return DatatypeConverter.printHexBinary(serial);}
    public final TachiDFUConst.HWID getHWID() {return hwid;}
    public final String getBlVer() {return blVer;}
    /**
     * Asks the device for its state, waiting up to timeout ms. It returns false on a non-OK status
     * word, a response length other than 3 or a TLV count other than one, and state is not changed
     * in those cases.
     */
    public final boolean sendTSP(int timeout) {
        cmd.reset();
        cmd.cla = TachiDFUConst.CLA.DEFAULT.id;
        cmd.ins = TachiDFUConst.INS.STATE.id;
        cmd.p1  = TachiDFUConst.P1.DEFAULT.id;
        cmd.p2  = TachiDFUConst.P2.DEFAULT.id;
        cmd.Le  = 3;
        rsp = device.sendReceive(cmd, timeout);
        if (rsp.sw != TachiDFUConst.SW.OK.id) {
            return false;
        }
        if (rsp.Lr != cmd.Le) {
            return false;
        }
        if (rsp.getTlvCnt() != 1) {
            return false;
        }
        // The state byte is used directly as an index into STATE.values(), so the device numbering
        // must match the declaration order there; a byte outside 0..7 raises
        // ArrayIndexOutOfBoundsException.
        state = TachiDFUConst.STATE.values()[rsp.getTlvs().get(0).valBytes[0]];
        return true;
    }
    public final boolean readSerial() {
        cmd.reset();
        cmd.cla = TachiDFUConst.CLA.DEFAULT.id;
        cmd.ins = TachiDFUConst.INS.SERIAL.id;
        cmd.p1  = TachiDFUConst.P1.DEFAULT.id;
        cmd.p2  = TachiDFUConst.P2.DEFAULT.id;
        // Le is the exact total response length, and a response of any other length makes the
        // method return false.
        cmd.Le  = 14;
        rsp = device.sendReceive(cmd, 250);
        if (rsp.sw != TachiDFUConst.SW.OK.id) {
            return false;
        }
        if ((rsp.Lr != cmd.Le)) {
            return false;
        }
        if (rsp.getTlvCnt() != 1) {
        return false;
        }

        // The serial field now refers to the value bytes of the response TLV instead of the zeroed
        // array.
        serial = rsp.getTlvs().get(0).valBytes;

        return true;
    }

    /**
     * Returns true for any well-formed reply, even when the hardware id matches no known revision;
     * in that case hwid keeps its previous value.
     */
    public final boolean readHWID() {
        cmd.reset();
        cmd.cla = TachiDFUConst.CLA.DEFAULT.id;
        cmd.ins = TachiDFUConst.INS.HWID.id;
        cmd.p1  = TachiDFUConst.P1.DEFAULT.id;
        cmd.p2  = TachiDFUConst.P2.DEFAULT.id;
        cmd.Le  = 6;
        rsp = device.sendReceive(cmd, 250);
        if (rsp.sw != TachiDFUConst.SW.OK.id) {
            return false;
        }
        if (rsp.Lr != cmd.Le) {
            return false;
        }
        if (rsp.getTlvCnt() != 1) {
            return false;
        }
        // HWID stores its constructor arguments in reverse order, so this matches REVC when value
        // bytes 0 to 3 are 0x84, 0x83, 0x82 and 0x81.
        if (TachiDFUConst.HWID.REVC.id[3] == rsp.getTlvs().get(0).valBytes[3] && TachiDFUConst.HWID.REVC.id[2] == rsp.getTlvs().get(0).valBytes[2] && TachiDFUConst.HWID.REVC.id[1] == rsp.getTlvs().get(0).valBytes[1] && TachiDFUConst.HWID.REVC.id[0] == rsp.getTlvs().get(0).valBytes[0]) {
            hwid = TachiDFUConst.HWID.REVC;
        }
        return true;
    }
    public final boolean readBlVer() {
        String yyyy = "";
        String mms = "";
        String uus = "";

        cmd.reset();
        cmd.cla = TachiDFUConst.CLA.DEFAULT.id;
        cmd.ins = TachiDFUConst.INS.BL_VER.id;
        cmd.p1  = TachiDFUConst.P1.DEFAULT.id;
        cmd.p2  = TachiDFUConst.P2.DEFAULT.id;
        cmd.Le  = 6;
        rsp = device.sendReceive(cmd, 250);
        if (rsp.sw != TachiDFUConst.SW.OK.id) {
            return false;
        }
        if (rsp.Lr != cmd.Le) {
            return false;
        }
        if (rsp.getTlvCnt() != 1) {
            return false;
        }

        // Bytes 0 and 1 form an unsigned big-endian number padded to four digits, while bytes 2
        // and 3 are converted as signed bytes and padded to two digits. For value bytes 0x00,
        // 0x05, 0x03, 0x0B the result is "0005.03.11".
        yyyy =  Integer.toString(((rsp.getTlvs().get(0).valBytes[0] & 0xFF) << 8) | (rsp.getTlvs().get(0).valBytes[1] & 0xFF));
        while(yyyy.length() < 4) {
            yyyy = "0" + yyyy;
        }
        mms  =  Integer.toString(rsp.getTlvs().get(0).valBytes[2]);
        while(mms.length() < 2) {
            mms = "0" + mms;
        }
        uus  =  Integer.toString(rsp.getTlvs().get(0).valBytes[3]);
        while(uus.length() < 2) {
            uus = "0" + uus;
        }
        blVer = yyyy + "." + mms + "." + uus;

        return true;
    }

    /**
     * Loads /dir/rvg_<version>.bin from the classpath at most once while genealogyReady is set,
     * and throws IOException if the resource is absent.
     */
    private void loadGenealogy(String dir, String version) throws IOException {
        if(!genealogyReady) {
            InputStream is = getClass().getResourceAsStream("/" + dir + "/rvg_" + version +  ".bin");
            if (is == null) {
                throw new IOException("Resource not found: rvg_" + version + ".bin");
            }
            // The resource is copied to a temporary file that is deleted when the JVM exits, and
            // the stream opened afterwards reads that file.
            genealogyFile = File.createTempFile("rvg_" + version + ".bin", "");
            genealogyFile.deleteOnExit();
            int read = -1;
            byte[] buffer = new byte[256];
            // try-with-resources closes the resource stream and the output file even if copying
            // fails, and it does so before the file is reopened for reading.
            try (InputStream in = is; FileOutputStream os = new FileOutputStream(genealogyFile)) {
                while ((read = in.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            }

            genealogyStream = new FileInputStream(genealogyFile);
            genealogyReady = true;
        }
    }
    /**
     * Same copy-and-open steps as loadGenealogy, for /dir/rva_<version>.bin, using its own file,
     * stream and flag.
     */
    private void loadApplication(String dir, String version) throws IOException {
        if(!appReady) {
            InputStream is = getClass().getResourceAsStream("/" + dir + "/rva_" + version +  ".bin");
            if (is == null) {
                throw new IOException("Resource not found: rva_" + version + ".bin");
            }
            appFile = File.createTempFile("rva_" + version + ".bin", "");
            appFile.deleteOnExit();
            int read = -1;
            byte[] buffer = new byte[256];
            try (InputStream in = is; FileOutputStream os = new FileOutputStream(appFile)) {
                while ((read = in.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            }

            appStream = new FileInputStream(appFile);
            appReady = true;
        }
    }
    /**
     * Sends the genealogy image in chunks and expects an empty OK response to each one. The first
     * failed check returns false and leaves the stream partway through the file.
     */
    public final boolean sendGenealogy(String dir, String version) throws IOException {
        this.loadGenealogy(dir, version);

        TLV tlv = new TLV();
        // read returns the chunk size, or -1 at end of file, which ends the loop; a 120-byte image
        // goes out as chunks of 52, 52 and 16 bytes.
        while((tlv.len = genealogyStream.read(tlv.valBytes, 0, 52)) != -1) {
            tlv.tag = TachiDFUConst.TAG.GENEALOGY.id;
            cmd.reset();
            cmd.cla = TachiDFUConst.CLA.DEFAULT.id;
            cmd.ins = TachiDFUConst.INS.GENEALOGY.id;
            cmd.p1  = TachiDFUConst.P1.DEFAULT.id;
            cmd.p2  = TachiDFUConst.P2.DEFAULT.id;
            cmd.Le  = 0;
            cmd.addTlv(tlv);
            rsp = device.sendReceive(cmd, 1000);
            if (rsp.sw != TachiDFUConst.SW.OK.id) {
                return false;
            }
            if (rsp.Lr != cmd.Le) {
                return false;
            }
            if (rsp.getTlvCnt() != 0) {
                return false;
            }
            tlv.reset();
        }
        return true;
    }

    /**
     * Streams the application image the same way as sendGenealogy. Each reply must carry exactly
     * one APP TLV holding a 4-byte count of the bytes the device has taken, and that count must
     * equal the running total sent.
     */
    public final boolean sendApplication(String dir, String version) throws IOException {
        boolean tsp_received = false;
        int tsp_attempts = 0;
        double period_msg = 0.0;
        double period_dfu = 0.0;
        long t1,t2,t3,t4;
        t1 = System.nanoTime();
        this.loadApplication(dir, version);
        TLV tlv = new TLV();
        int num_bytes_sent = 0;
        int num_bytes_received = 0;
        while((tlv.len = appStream.read(tlv.valBytes, 0, 52)) != -1) {
            // Poll the device state before each block of 49920 bytes
            if((num_bytes_sent % 49920) == 0) {
                // 49920 is 960 full 52-byte chunks, so polling happens before the first chunk and
                // then after every 960 chunks. It makes up to 100 sendTSP attempts of 1000 ms
                // each, and the device must then report APP_RECV.
                for (tsp_attempts = 0;tsp_received == false && tsp_attempts < 100; tsp_attempts++) {
                    tsp_received = this.sendTSP(1000);
                }
                if (tsp_received == false) {
                    return false;
                }
                if (state != TachiDFUConst.STATE.APP_RECV) {
                    return false;
                }
            }
            tlv.tag = TachiDFUConst.TAG.APP.id;
            cmd.reset();
            cmd.cla = TachiDFUConst.CLA.DEFAULT.id;
            cmd.ins = TachiDFUConst.INS.APP.id;
            cmd.p1  = TachiDFUConst.P1.DEFAULT.id;
            cmd.p2  = TachiDFUConst.P2.DEFAULT.id;
            // Six bytes is the full reply length that is compared with Lr below.
            cmd.Le  = 6;
            cmd.addTlv(tlv);
            t2 = System.nanoTime();
            rsp = device.sendReceive(cmd, 1000);
            t3 = System.nanoTime();
            if (rsp.sw != TachiDFUConst.SW.OK.id) {
                return false;
            }
            if (rsp.Lr != cmd.Le) {
                return false;
            }
            if (rsp.getTlvCnt() != 1) {
                return false;
            }
            if (rsp.getTlvs().get(0).tag != TachiDFUConst.TAG.APP.id) {
                return false;
            }
            // Verify that there is 4 bytes of data
            if (rsp.getTlvs().get(0).len != 4) {
                return false;
            }
            num_bytes_sent += tlv.len;
            // The counter is little-endian: value bytes 0x68, 0x00, 0x00, 0x00 give 104, the total
            // after two full chunks.
            num_bytes_received =
            ((rsp.getTlvs().get(0).valBytes[3] & 0XFF) << 24) |
            ((rsp.getTlvs().get(0).valBytes[2] & 0XFF) << 16) |
            ((rsp.getTlvs().get(0).valBytes[1] & 0XFF) <<  8) |
             (rsp.getTlvs().get(0).valBytes[0] & 0XFF);
            if (num_bytes_sent != num_bytes_received) {
                return false;
            }
            tlv.reset();
            // Clearing the flag makes the next poll call sendTSP again. Without it the for-loop
            // condition would already be false, and the old state would be checked.
            tsp_received = false;
            period_msg = (t3-t2)/1000000.0;
        }
        t4 = System.nanoTime();
        // Elapsed time in milliseconds, measured from before the image is loaded to the end of the
        // transfer, and logged at trace level.
        period_dfu += (t4-t1)/1000000.0;
        logger.trace("Period DFU: " + period_dfu + " ms");
        return true;
    }
    /**
     * Polls isConnected roughly once per millisecond and returns whether the device has
     * disconnected. timeout counts sleep iterations rather than measured time, so the real wait
     * can be longer.
     */
    public final boolean waitForDisconnect(int timeout) throws InterruptedException {
        int duration = 0;
        while(device.isConnected() && duration < timeout) {
            TimeUnit.MILLISECONDS.sleep(1);
            duration += 1;
        }
        return !device.isConnected();
    }
    /**
     * Works like waitForDisconnect in reverse: it stops once the device is connected or the sleep
     * count reaches timeout, then returns the connection status.
     */
    public final boolean waitForReconnect(int timeout) throws InterruptedException {
        int duration = 0;
        while(!device.isConnected() && duration < timeout) {
            TimeUnit.MILLISECONDS.sleep(1);
            duration += 1;
        }
        return device.isConnected();
    }
}
