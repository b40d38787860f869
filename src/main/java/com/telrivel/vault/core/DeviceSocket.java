/*
 * Exchanges APDU commands with a device over a YokaiSocket. Each command is wrapped in a 64-byte
 * T14 frame and sent as hex, and the code then waits for the asynchronous JSON reply by polling a
 * flag that the socket subscription sets. chainSend splits a TLV packet over several frames,
 * isReady polls until the device stops reporting busy, and chainRecv collects the buffered reply
 * chain and splits it back into TLVs. chainSendRecv runs those three steps in order under a lock,
 * and every call reuses the tx and rx frames.
 */
package com.telrivel.vault.core;

import com.google.gson.JsonObject;
import com.selvino.wallet.WalletException;
import com.telrivel.vault.tachi.TachiConst;
import com.teldedex.yokai.socket.YokaiSocket;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hid4java.event.HidServicesEvent;

public class DeviceSocket implements Device {

    private static final Logger logger = LogManager.getLogger(DeviceSocket.class);

    public static int BUF_SIZE = T14.MAX_T14_SIZE;
    /**
     * Upper bound on a whole chained packet, both when packing TLVs to send and for chainRecv's
     * receive buffer.
     */
    public static int MAX_PACKET_SIZE = 25000;

    private T14 tx = new T14();
    private T14 rx = new T14();

    private boolean verbose;

    /**
     * Only chainSendRecv takes this lock, so the send, readiness poll and receive of one exchange
     * are not interleaved with another chainSendRecv call.
     */
    private ReentrantLock mutex = new ReentrantLock();

    private YokaiSocket socket;
    /**
     * Written by the socket subscriber thread and read by receive's wait loop, hence volatile.
     */
    private volatile JsonObject response;
    private volatile boolean isResponseReceived = false;

    public DeviceSocket(YokaiSocket socket) throws URISyntaxException, InterruptedException {
        this.socket = socket;
        // Each reply overwrites the previous one. The response is written before the volatile
        // flag, so receive never sees the flag set without the data.
        socket.getResponseObservable().subscribe(response -> {
            this.response = response;
            this.isResponseReceived = true;
        });
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    public void send(byte[] data, int periodTimeout) throws InterruptedException {
        // Clearing the flag and the stale reply before sending keeps a reply from an earlier
        // exchange from satisfying the next receive.
        isResponseReceived = false;
        this.response = new JsonObject();
        socket.send(DatatypeConverter.printHexBinary(data), periodTimeout);
    }

    public Response receive(int periodTimeout) throws InterruptedException, WalletException {
        Response rsp = new Response(BUF_SIZE);

        int period = 0;
        // Waits in 1 ms sleeps, so periodTimeout is roughly a count of milliseconds, and since
        // sleep can overrun, 10000 gives at least about ten seconds.
        while(!isResponseReceived && period < periodTimeout) {
            TimeUnit.MILLISECONDS.sleep(1);
            period++;
        }
        if (!isResponseReceived) {
            rsp.status = -1;
        } else {
            String data = response.get("data").getAsString();
            // Left-pads odd-length hex so parseHexBinary accepts it, e.g. "ABC" becomes "0ABC" and
            // decodes to 0x0A 0xBC.
            if(data.length() % 2 != 0) {
                data = "0" + data;
            }
            rsp.data = DatatypeConverter.parseHexBinary(data);
            rsp.status = 0;
        }

        return rsp;
    }

    /*
        Description:
            Exchange of the APDU.
        Arguments:
            (i) cmd          Command to send.
            (i) periodTimeout Time-out period ms.
        Return value:
            (o) ApduRsp       APDU response.
    */
    @Override
    public ApduRsp sendReceive(ApduCmd cmd, int periodTimeout) throws InterruptedException, WalletException {
        // On any failure this unparsed ApduRsp is returned, so callers detect errors through
        // fields such as sw rather than an exception.
        ApduRsp rsp = new ApduRsp();

        byte[] bytes_cmd = cmd.serialize();

        // set fails when the serialized command is longer than the frame's MAX_INF_SIZE
        // information field.
        if (!tx.set(bytes_cmd)) return rsp;
        logger.trace("Send -> " + DatatypeConverter.printHexBinary(bytes_cmd));
        // tx.serialize increments the nonce and appends the CRC to the 64-byte frame.
        this.send(tx.serialize(), periodTimeout);

        Response recv = this.receive(periodTimeout);
        if (recv.status < 0)
            return rsp;

        logger.trace("Recv -> " + DatatypeConverter.printHexBinary(recv.data));
        // rx.parse rejects a reply longer than a frame, one with an oversized length byte, or one
        // whose CRC does not match.
        if (!rx.parse(recv.data)) return rsp;

        rsp.reset();
        if (!rsp.parse(rx.getInf())) return rsp;

        return rsp;
    }

    /*
        Description:
            Sends a long TLV-packet to a device.
            The packet is split into multiple chained commands of up to 54 data bytes each.
            Use together with chainRecv.
        Arguments:
            (i) cmd           Command to send. Contains a command prefix common for all chained commands.
            (i) tlvs          Array of TLV data.
            (i) periodTimeout Timeout period ms.
        Return value:
            (o)               True on success.
    */
    public boolean chainSend(ApduCmd cmd, ArrayList<TLV> tlvs, int periodTimeout) throws InterruptedException, WalletException {
        int packetLen = 0;
        for (TLV tlv : tlvs) packetLen += tlv.serialize().length;
        // The packet is refused before anything is sent.
        if (packetLen > MAX_PACKET_SIZE) {
            return false;
        }
        byte[] packet = new byte[packetLen];

        int pos = 0;
        // Lays the TLVs back to back, taking the first len + 2 bytes of each serialized form.
        for (TLV tlv : tlvs) {
            System.arraycopy(tlv.serialize(), 0, packet, pos, tlv.len + 2);
            pos += (tlv.len + 2);
        }

        // An empty list gives a zero-length packet, so the loop is skipped and true is returned
        // without sending anything.
        int bytes_remaining = packet.length;
        int bytes_sent      = 0;

        while (bytes_remaining > 0) {
            // With M = MAX_CMD_SIZE, a 2M + 10 byte packet goes out as two CHAIN chunks of M bytes
            // and then a CHAIN_END chunk of 10, while exactly M bytes goes as a single CHAIN_END.
            if (bytes_remaining > ApduCmd.MAX_CMD_SIZE) {
                cmd.p2 = TachiConst.P2.CHAIN.id;
                cmd.Lc = ApduCmd.MAX_CMD_SIZE;
            }
            else { 
                cmd.p2 = TachiConst.P2.CHAIN_END.id;
                cmd.Lc = packet.length - bytes_sent;
            }

            System.arraycopy(packet, bytes_sent, cmd.cmdBytes, 0, cmd.Lc); 
            
            // reset also sets the frame nonce back to zero, and set checks that the chunk fits
            // before sendReceive frames it again.
            tx.reset();
            if (!tx.set(cmd.serialize())) return false;

            ApduRsp rsp = this.sendReceive(cmd, periodTimeout);
            if (rsp.sw != TachiConst.SW.OK.id) return false;

            bytes_sent += cmd.Lc;
            bytes_remaining -= cmd.Lc;
        }

        return true;
    }

    /*
        Description:
            Collects a long TLV-packet buffered on the device from multiple chained responses.
        Arguments:
            (o) tlvs          Array of TLV data.
            (i) periodTimeout Time-out period ms.
        Return value:
            (o)               True on success.
    */
    public boolean chainRecv(ArrayList<TLV> tlvs, int periodTimeout) throws InterruptedException, WalletException {
        TLV tlvChain = new TLV();
        byte[] packet = new byte[MAX_PACKET_SIZE];

        int bytes_received = 0;
        int bytes_processed = 0;

        // A fresh TLV has tag 0 from reset, and the loop stops after the first slice tagged
        // CHAIN_END.
        while (tlvChain.tag != TachiConst.TAG.CHAIN_END.id) { 
            // This empty TX request with Le 0 asks the device for its next buffered slice, and
            // isReady polls with the same request.
            ApduCmd cmd = new ApduCmd();
            cmd.reset();
            cmd.cla  = TachiConst.CLA.DEFAULT.id;
            cmd.ins  = TachiConst.INS.DEFAULT.id;
            cmd.p1   = TachiConst.P1.TX.id;
            cmd.p2   = TachiConst.P2.DEFAULT.id;
            cmd.Le = 0;

            ApduRsp rsp = this.sendReceive(cmd, periodTimeout);
            if (rsp.sw != TachiConst.SW.OK.id) return false;

            // Each reply must hold exactly one TLV, whose value is the next slice of the packet.
            if (rsp.getTlvCnt() != 1) return false; // not the one "Chain"
            tlvChain = rsp.getTlvs().get(0);

            // Returns false rather than writing past the MAX_PACKET_SIZE buffer.
            if (tlvChain.valBytes.length > packet.length - bytes_received) return false;

            System.arraycopy(tlvChain.valBytes, 0, packet, bytes_received, tlvChain.valBytes.length);
            bytes_received += tlvChain.valBytes.length;
        }

        // Each parse returns the unparsed remainder, and the consumed size comes from
        // reserializing the parsed TLV: len + 2, or len + 4 for the 0xFF extended form.
        while (bytes_processed < bytes_received) {
            TLV tlv = new TLV();
            tlv.setTLVLen(TLV.MAX_VAL_SIZE);        
            packet = tlv.parse(packet);
            tlvs.add(tlv);
            bytes_processed += tlv.serialize().length;
        }
        
        return true;
    }

    @Override
    public boolean chainSendRecv(ApduCmd cmd, ArrayList<TLV> tlvsSend, ArrayList<TLV> tlvsRecv, int periodPolling, int periodTimeout) throws WalletException, InterruptedException {
        // Send and receive use a fixed 10000 timeout, while periodPolling and periodTimeout apply
        // only to the readiness poll. Any failure becomes a WalletException, so this either
        // returns true or throws.
        mutex.lock();
        try {
            if (!this.chainSend(cmd, tlvsSend, 10000)) throw new WalletException("Device Protocol Error");
            if (!this.isReady(periodPolling, periodTimeout)) throw new WalletException("Device Timeout Error");
            if (!this.chainRecv(tlvsRecv, 10000)) throw new WalletException("Device Protocol Error");
        } finally { 
            mutex.unlock();
        }

        return true;
    }

    /*
        Description:
            Check if device is ready.
        Arguments:
            (i) periodPolling Polling period ms.
            (i) periodTimeout Time-out period ms.
        Return value:
            (o) boolean       True on success.
    */ 
    public boolean isReady(int periodPolling, int periodTimeout) throws WalletException, InterruptedException {
        boolean busy = true;
        // Elapsed time is measured in milliseconds from before the first poll.
        long t1 = System.nanoTime();
        while (busy) {
            ApduCmd cmd = new ApduCmd();
            cmd.reset();
            cmd.cla  = TachiConst.CLA.DEFAULT.id;
            cmd.ins  = TachiConst.INS.DEFAULT.id;
            cmd.p1   = TachiConst.P1.TX.id;
            cmd.p2   = TachiConst.P2.DEFAULT.id;
            cmd.Le   = 0;
            ApduRsp rsp = this.sendReceive(cmd, 10000);
            // BUSY keeps polling and OK ends it, while any other status word, or a reply carrying
            // TLVs, gives false.
            if (rsp.sw != TachiConst.SW.BUSY.id && rsp.sw != TachiConst.SW.OK.id) return false;
            if (rsp.getTlvCnt() != 0) return false;
            if (rsp.sw == TachiConst.SW.OK.id) busy = false;

            // The sleep and timeout check also run after OK, so with periodPolling 100 and
            // periodTimeout 250, an OK on the third poll still returns false after about 300 ms.
            TimeUnit.MILLISECONDS.sleep(periodPolling);

            long t2 = System.nanoTime();
            double period = (t2 - t1)/1000000.0;
            if (period > periodTimeout) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * HID attach, detach and failure events are ignored here.
     */
    @Override
    public void hidDeviceAttached(HidServicesEvent event) {

    }

    @Override
    public void hidDeviceDetached(HidServicesEvent event) {

    }

    @Override
    public void hidFailure(HidServicesEvent event) {

    }
}
