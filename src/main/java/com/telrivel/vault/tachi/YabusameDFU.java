/*
 * Runs a device firmware update by sending APDU commands through a Device. Small query commands
 * read the target's state, serial, hardware id and bootloader version. Two send methods stream a
 * genealogy image and an application image, taken from classpath resources, in TLV chunks of up to
 * 52 bytes. Every command reuses the shared cmd object, and each reply replaces rsp. Only sendTSP
 * updates state, and sendApplication calls it to confirm the target is in APP_RECV. Each image is
 * copied once to a temporary file and read from there, and the waitFor methods poll the connection
 * around a reboot.
 */
package com.telrivel.vault.tachi;

import com.selvino.wallet.WalletException;
import com.telrivel.vault.core.ApduCmd;
import com.telrivel.vault.core.ApduRsp;
import com.telrivel.vault.core.Device;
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

/**
 * The class has no synchronization, and every command resets and refills the same cmd and rsp, so
 * calls on one instance must not overlap.
 */
public class YabusameDFU {
    private final static Logger logger = LogManager.getLogger(YabusameDFU.class);
    private final Device device;
    private ApduCmd cmd;
    private ApduRsp rsp;
    /**
     * Stays INIT until a successful sendTSP, and keeps its last value when a later poll fails.
     */
    private TachiDFUConst.STATE state = TachiDFUConst.STATE.INIT;
    private byte[] serial = new byte[12];
    /**
     * Stays DEFAULT unless readHWID sees the REVC id, and a later non-matching read does not put
     * it back.
     */
    private TachiDFUConst.HWID hwid = TachiDFUConst.HWID.DEFAULT;
    private String blVer = "";
    private File genealogyFile;
    private FileInputStream genealogyStream;
    private boolean genealogyReady;
    private File appFile;
    private FileInputStream appStream;
    private boolean appReady;

    public YabusameDFU(Device device) {
        this.cmd = new ApduCmd();
        this.rsp = new ApduRsp();
        this.device = device;
        this.genealogyReady = false;
        Arrays.fill(this.serial, (byte) 00);
    }

    /**
     * Closes the genealogy and application streams and clears the genealogy flag so the next send
     * copies it again. The serial bytes are zeroed in place.
     */
    public final void destroy() throws IOException {
        this.cmd.reset();
        this.rsp.reset();
        if (this.genealogyStream != null) this.genealogyStream.close();
        if (this.appStream != null) this.appStream.close();
        this.genealogyReady = false;
        Arrays.fill(this.serial, (byte) 00);
    }

    public final TachiDFUConst.STATE getState() {
        return this.state;
    }

    public final byte[] getSerial() {
        return this.serial;
    }

    public final String getSerialHex() {
        return DatatypeConverter.printHexBinary(this.serial);
    }

    public final TachiDFUConst.HWID getHWID() {
        return this.hwid;
    }

    public final String getBlVer() {
        return this.blVer;
    }

    /**
     * The first value byte of the single reply TLV is used as an index into STATE.values(), so the
     * enum's declaration order must match the target's codes. For example, byte 2 selects the
     * third constant. On a bad status, length or TLV count the method returns false and state is
     * left as it was.
     */
    public final boolean sendTSP(final int timeout) throws WalletException, InterruptedException {
        this.cmd.reset();
        this.cmd.cla = TachiDFUConst.CLA.DEFAULT.id;
        this.cmd.ins = TachiDFUConst.INS.STATE.id;
        this.cmd.p1 = TachiDFUConst.P1.DEFAULT.id;
        this.cmd.p2 = TachiDFUConst.P2.DEFAULT.id;
        this.cmd.Le = 3;
        this.rsp = this.device.sendReceive(this.cmd, timeout);
        if (this.rsp.sw != TachiDFUConst.SW.OK.id)         return false;
        // Lr must equal the requested Le exactly, so any shorter or longer reply counts as
        // failure; the other query methods use the same rule.
        if (this.rsp.Lr != this.cmd.Le)                    return false;
        if (this.rsp.getTlvCnt() != 1)                     return false;
        this.state = TachiDFUConst.STATE.values()[this.rsp.getTlvs().get(0).valBytes[0]];
        return true;
    }

    public final boolean readSerial() throws WalletException, InterruptedException {
        this.cmd.reset();
        this.cmd.cla = TachiDFUConst.CLA.DEFAULT.id;
        this.cmd.ins = TachiDFUConst.INS.SERIAL.id;
        this.cmd.p1 = TachiDFUConst.P1.DEFAULT.id;
        this.cmd.p2 = TachiDFUConst.P2.DEFAULT.id;
        this.cmd.Le = 14;
        this.rsp = this.device.sendReceive(this.cmd, 250);
        if (this.rsp.sw != TachiDFUConst.SW.OK.id)         return false;
        if (this.rsp.Lr != this.cmd.Le)                    return false;
        if (this.rsp.getTlvCnt() != 1)                     return false;
        // The field now refers to the response's value array instead of a copy, so getSerial
        // callers and the zeroing in destroy act on that array.
        this.serial = this.rsp.getTlvs().get(0).valBytes;
        return true;
    }

    public final boolean readHWID() throws WalletException, InterruptedException {
        this.cmd.reset();
        this.cmd.cla = TachiDFUConst.CLA.DEFAULT.id;
        this.cmd.ins = TachiDFUConst.INS.HWID.id;
        this.cmd.p1 = TachiDFUConst.P1.DEFAULT.id;
        this.cmd.p2 = TachiDFUConst.P2.DEFAULT.id;
        this.cmd.Le = 6;
        this.rsp = this.device.sendReceive(this.cmd, 250);
        if (this.rsp.sw != TachiDFUConst.SW.OK.id)         return false;
        if (this.rsp.Lr != this.cmd.Le)                    return false;
        if (this.rsp.getTlvCnt() != 1)                     return false;
        // Only the first four of the reply's bytes are compared with REVC's id. A mismatch still
        // returns true and leaves hwid unchanged.
        if (TachiDFUConst.HWID.REVC.id[3] == this.rsp.getTlvs().get(0).valBytes[3] &&
            TachiDFUConst.HWID.REVC.id[2] == this.rsp.getTlvs().get(0).valBytes[2] &&
            TachiDFUConst.HWID.REVC.id[1] == this.rsp.getTlvs().get(0).valBytes[1] &&
            TachiDFUConst.HWID.REVC.id[0] == this.rsp.getTlvs().get(0).valBytes[0])
            this.hwid = TachiDFUConst.HWID.REVC;
        return true;
    }

    public final boolean readBlVer() throws WalletException, InterruptedException {
        this.cmd.reset();
        this.cmd.cla = TachiDFUConst.CLA.DEFAULT.id;
        this.cmd.ins = TachiDFUConst.INS.BL_VER.id;
        this.cmd.p1 = TachiDFUConst.P1.DEFAULT.id;
        this.cmd.p2 = TachiDFUConst.P2.DEFAULT.id;
        this.cmd.Le = 6;
        this.rsp = this.device.sendReceive(this.cmd, 250);
        if (this.rsp.sw != TachiDFUConst.SW.OK.id)         return false;
        if (this.rsp.Lr != this.cmd.Le)                    return false;
        if (this.rsp.getTlvCnt() != 1)                     return false;
        // The year is read big-endian from value bytes 0 and 1 and padded to four digits. For
        // example, bytes 00 05 03 0B give "0005.03.11".
        String year = Integer.toString(((rsp.getTlvs().get(0).valBytes[0] & 0xFF) << 8) | ((rsp.getTlvs().get(0).valBytes[1] & 0xFF)));
        while (year.length() < 4) year = "0" + year;
        // Unlike the year bytes, the month and micro bytes are not masked with 0xFF, so they are
        // converted as signed values.
        String month = Integer.toString(rsp.getTlvs().get(0).valBytes[2]);
        while (month.length() < 2) month = "0" + month;
        String micro = Integer.toString(rsp.getTlvs().get(0).valBytes[3]);
        while (micro.length() < 2) micro = "0" + micro;
        this.blVer = year + "." + month + "." + micro;
        return true;
    }

    /**
     * A missing resource throws IOException before any temp file is made. Once the flag is set,
     * later calls do nothing and ignore their dir and version until destroy clears the flag.
     */
    private void loadGenealogy(final String dir, final String version) throws IOException {
        if (!this.genealogyReady) {
            InputStream is = getClass().getResourceAsStream("/" + dir + "/rvg_" + version + ".bin");
            if (is == null) throw new IOException("Resource not found: rvg_" + version + ".bin");
            this.genealogyFile = File.createTempFile("rvg_" + version + ".bin", "");
            this.genealogyFile.deleteOnExit();
            int read = -1;
            byte[] buffer = new byte[256];
            // Try-with-resources closes both the resource and the file output before the copy is
            // reopened for reading.
            try (InputStream in = is; FileOutputStream os = new FileOutputStream(this.genealogyFile)) {
                while ((read = in.read(buffer)) != -1) os.write(buffer, 0, read);
            }
            // This stream is opened only once. After a full sendGenealogy it sits at end of file,
            // so a repeat call sends no chunks and returns true unless destroy has cleared the
            // flag first.
            this.genealogyStream = new FileInputStream(this.genealogyFile);
            this.genealogyReady = true;
        }
    }

    /**
     * Same one-time copy as loadGenealogy, for "/dir/rva_version.bin". The stream is reopened on
     * every call, so each run reads from the first byte.
     */
    private void loadApplication(final String dir, final String version) throws IOException {
        if (!this.appReady) {
            InputStream is = getClass().getResourceAsStream("/" + dir + "/rva_" + version + ".bin");
            if (is == null) throw new IOException("Resource not found: rva_" + version + ".bin");
            this.appFile = File.createTempFile("rva_" + version + ".bin", "");
            this.appFile.deleteOnExit();
            int read = -1;
            byte[] buffer = new byte[256];
            try (InputStream in = is; FileOutputStream os = new FileOutputStream(this.appFile)) {
                while ((read = in.read(buffer)) != -1) os.write(buffer, 0, read);
            }
            this.appReady = true;
        }
        // Closing the previous stream before opening a fresh one keeps a single open handle on the
        // temp file.
        if (this.appStream != null) this.appStream.close();
        this.appStream = new FileInputStream(this.appFile);
    }

    /**
     * Each chunk goes out as a GENEALOGY TLV with Le 0, and the target must answer OK with no
     * data. For example, a 120-byte image is sent as 52, 52 and 16 bytes. Any other reply returns
     * false and leaves the stream partway through the file.
     */
    public final boolean sendGenealogy(final String dir, final String version) throws IOException, WalletException, InterruptedException {
        this.loadGenealogy(dir, version);
        final int MTU = 52;
        TLV tlv = new TLV();
        // FileInputStream.read returns -1 only at end of file, which ends the loop; a final short
        // read still sends its partial chunk.
        while ((tlv.len = this.genealogyStream.read(tlv.valBytes, 0, MTU)) != -1) {
            tlv.tag = TachiDFUConst.TAG.GENEALOGY.id;
            this.cmd.reset();
            this.cmd.cla = TachiDFUConst.CLA.DEFAULT.id;
            this.cmd.ins = TachiDFUConst.INS.GENEALOGY.id;
            this.cmd.p1 = TachiDFUConst.P1.DEFAULT.id;
            this.cmd.p2 = TachiDFUConst.P2.DEFAULT.id;
            this.cmd.Le = 0;
            this.cmd.addTlv(tlv);
            this.rsp = this.device.sendReceive(this.cmd, 1000);
            if (this.rsp.sw != TachiDFUConst.SW.OK.id)         return false;
            if (this.rsp.Lr != this.cmd.Le)                    return false;
            if (this.rsp.getTlvCnt() != 0) return false;
            tlv.reset();
        }
        return true;
    }

    /**
     * The target replies to each chunk with the total number of bytes it has received, and the
     * transfer stops at the first mismatch. For example, after three full chunks the reply value
     * 9C 00 00 00 decodes to 156, which must equal num_bytes_sent.
     */
    public final boolean sendApplication(final String dir, final String version) throws IOException, WalletException, InterruptedException {
        double period_msg = 0.0;
        double period_dfu = 0.0;
        final long t1 = System.nanoTime();
        this.loadApplication(dir, version);
        final int MTU = 52;
        final TLV tlv = new TLV();
        int num_bytes_sent = 0;
        int num_bytes_received = 0;
        while ((tlv.len = appStream.read(tlv.valBytes, 0, MTU)) != -1) {
            // Every 960 chunks, poll the target state and make sure it still accepts application data
            if (num_bytes_sent % (960 * MTU) == 0) {
                boolean tsp_received = false;
                // Allows up to 100 polls of 10 seconds each. A false result or an ordinary
                // exception leads to another try, while InterruptedException is rethrown so
                // cancelling still stops the transfer.
                for (int tsp_attempts = 0; ((tsp_received == false) && (tsp_attempts < 100)); ++tsp_attempts) {
                    try {
                        tsp_received = this.sendTSP(10000);
                    }
                    catch(InterruptedException e) {
                        throw e;
                    }
                    catch(Exception e) {
                        logger.error("TSP attempt " + tsp_attempts + "...");
                    }
                }
                if (!tsp_received)                                                                         return false;
                if (this.state != TachiDFUConst.STATE.APP_RECV)                                            return false;
            }
            tlv.tag = TachiDFUConst.TAG.APP.id;
            this.cmd.reset();
            this.cmd.cla = TachiDFUConst.CLA.DEFAULT.id;
            this.cmd.ins = TachiDFUConst.INS.APP.id;
            this.cmd.p1 = TachiDFUConst.P1.DEFAULT.id;
            this.cmd.p2 = TachiDFUConst.P2.DEFAULT.id;
            // An Le of 6 matches the expected reply: one APP TLV whose value is 4 bytes long.
            this.cmd.Le = 6;
            this.cmd.addTlv(tlv);
            final long t2 = System.nanoTime();
            try {
                this.rsp = this.device.sendReceive(this.cmd, 1000);
                final long t3 = System.nanoTime();
                if (this.rsp.sw != TachiDFUConst.SW.OK.id)                                                 return false;
                if (this.rsp.Lr != this.cmd.Le)                                                            return false;
                if (this.rsp.getTlvCnt() != 1)                                                             return false;
                if (this.rsp.getTlvs().get(0).tag != TachiDFUConst.TAG.APP.id)                             return false;
                if (this.rsp.getTlvs().get(0).len != 4)                                                    return false;
                // The sent count is advanced only after the reply's shape has been checked, so it
                // is compared with the target's total including the current chunk.
                num_bytes_sent += tlv.len;
                // The four value bytes are little-endian, with byte 0 being the lowest.
                num_bytes_received = 
                    ((this.rsp.getTlvs().get(0).valBytes[3] & 0xFF) << 24) |
                    ((this.rsp.getTlvs().get(0).valBytes[2] & 0xFF) << 16) |
                    ((this.rsp.getTlvs().get(0).valBytes[1] & 0xFF) <<  8) |
                     (this.rsp.getTlvs().get(0).valBytes[0] & 0xFF);
                if (num_bytes_sent == num_bytes_received) {
                    tlv.reset();
                    period_msg = (t3 - t2) / 1e6;
                    logger.trace("Sent: " + num_bytes_sent + " bytes " + "Recv: " + num_bytes_received + " bytes " + "Period Msg: " + period_msg + " ms");
                } else return false;
            }
            catch(Exception e) {
                // After an exception the transfer stops and reports failure.
                num_bytes_sent += tlv.len;
                logger.error("DFU error | " + e.getClass().getName() + ": " + e.getMessage()); 
                return false;
            }
        }
        final long t4 = System.nanoTime();
        // Measured from t1, which was taken before loadApplication, so the total also covers any
        // resource copy.
        period_dfu += (t4 - t1) / 1e6;
        logger.trace("Period DFU: " + period_dfu + " ms");
        return true;
    }

    /**
     * The timeout counts 1 ms sleeps rather than real time, so the actual wait can be longer when
     * sleeps overrun. The connection is checked again after the loop, so a disconnect during the
     * last sleep still counts. A timeout of zero or less does a single check.
     */
    public final boolean waitForDisconnect(final int timeout) throws InterruptedException {
        int duration = 0;
        while(this.device.isConnected() && (duration < timeout)) {
            TimeUnit.MILLISECONDS.sleep(1);
            ++duration;
        }
        if (this.device.isConnected()) return false;
        else return true;
    }

    /**
     * Mirrors waitForDisconnect, with the same iteration-based timeout and the same final check
     * after the loop.
     */
    public final boolean waitForReconnect(final int timeout) throws InterruptedException {
        int duration = 0;
        while(!this.device.isConnected() && (duration < timeout)) {
            TimeUnit.MILLISECONDS.sleep(1);
            ++duration;
        }
        if (this.device.isConnected()) return true;
        else return false;
    }
}
