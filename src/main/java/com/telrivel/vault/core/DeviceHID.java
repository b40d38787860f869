/*
 * Drives a USB HID vault device through hid4java. discover scans the attached devices and keeps
 * those whose manufacturer or product string matches fixed values. A connect method opens one of
 * them and creates the tx and rx T14 framers; sendReceive wraps an ApduCmd in a T14 frame, writes
 * it and parses the reply into an ApduRsp. chainSendRecv builds a full exchange from chainSend,
 * isReady polling and chainRecv. Detach or failure events for the open device call disconnect.
 */
package com.telrivel.vault.core;

import com.selvino.wallet.WalletException;
import com.telrivel.vault.tachi.TachiConst;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesSpecification;
import org.hid4java.ScanMode;
import org.hid4java.event.HidServicesEvent;

public class DeviceHID implements Device {
	private static final Logger logger = LogManager.getLogger(DeviceHID.class);

	/**
	 * Every write sends exactly this many bytes, and every read buffer has this size.
	 */
	public static int BUF_SIZE = T14.MAX_T14_SIZE;
	/**
	 * Caps the joined TLV bytes in chainSend and sets the size of the reassembly buffer in
	 * chainRecv.
	 */
	public static int MAX_PACKET_SIZE = 25000;

	private HidDevice hidDevice;
	private HidServices hidServices;
	private ArrayList<HidDevice> hidDevices = new ArrayList<>();
	private boolean isConnected = false;

	/**
	 * Created only by a successful connect; sendReceive and disconnect dereference them.
	 */
	private T14 tx, rx;
	private boolean verbose;

	private ReentrantLock mutex = new ReentrantLock();
	/**
	 * Id of the open device, compared against detach and failure events; null while not connected.
	 */
	private String deviceId;

	public DeviceHID(boolean verbose) {
		this.verbose = verbose;
		discover();
	}

	/**
	 * The device transport: a DeviceHID, or the subclass named by the system property
	 * telrivel.device (e.g. a stand-in device).
	 */
	public static DeviceHID create(boolean verbose) {
		String name = System.getProperty("telrivel.device");
		if (name == null) {
			return new DeviceHID(verbose);
		}
		try {
			// The named class must extend DeviceHID and have a public (boolean) constructor.
			// Reflective failures become IllegalStateException, while a class of the wrong type
			// fails at the cast.
			return (DeviceHID) Class.forName(name).getConstructor(boolean.class).newInstance(verbose);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create device " + name, e);
		}
	}

	public void discover() {
		logger.trace("Discovering devices...");
		// Each call starts from an empty list and a new HidServices with this object registered as
		// listener, so repeated calls, as in waitForDisconnect, rescan from scratch.
		hidDevices.clear();
		HidServicesSpecification hidServicesSpecification = new HidServicesSpecification();
		hidServicesSpecification.setAutoShutdown(true);
		// Rescans every 500 ms and pauses scanning for 5000 ms after a write.
		hidServicesSpecification.setScanInterval(500);
		hidServicesSpecification.setPauseInterval(5000);
		hidServicesSpecification.setScanMode(ScanMode.SCAN_AT_FIXED_INTERVAL_WITH_PAUSE_AFTER_WRITE);
		hidServices = HidManager.getHidServices(hidServicesSpecification);
		hidServices.addHidServicesListener(this);
		hidServices.start();
		for (HidDevice hidDevice: hidServices.getAttachedHidDevices()) {
			// A device whose manufacturer or product string is null throws in recognize and is
			// skipped, as is any other exception.
			try {
				if (recognize(hidDevice)) {
					hidDevices.add(hidDevice);
				}
			} catch (Exception e) {
			}
		}
		if (verbose) {
			logger.trace("Number of Devices: " + hidServices.getAttachedHidDevices().size());
			logger.trace("Number of Telrivel Vault devices: " + hidDevices.size());
		}
	}

	public boolean connect() {
		logger.trace("Connecting to Vault...");
		// When no recognized device is listed, the previous isConnected value is returned
		// unchanged.
		int maxAttempts = 10;
		if (isDeviceAvailable()) {
			hidDevice = hidDevices.get(0);
			if (!hidDevice.isOpen()) {
				hidDevice.open();
				int attempts = 0;
				// After the first open, up to 10 more close/open cycles are tried.
				while (!hidDevice.isOpen() && attempts < maxAttempts) {
					hidDevice.close();
					hidDevice.open();
					attempts++;
					logger.trace("Connecting attempt " + attempts + "...");

				}
			}
			isConnected = hidDevice.isOpen();
			if (isConnected) {
				deviceId = hidDevice.getId();
				// The framers are fresh for each connection, so no T14 state carries over from an
				// earlier device.
				tx = new T14();
				rx = new T14();
				logger.trace("Connected.");
			} else {
				logger.trace("Unable to connect.");
			}
		}
		return isConnected;
	}

	public boolean connectSerial(String serial) {
		logger.trace("Connecting to Vault " + serial + "...");
		int maxAttempts = 10;
		if (isDeviceAvailable()) {
			// The literal string "null" selects the first device; otherwise the loop keeps the
			// last device whose serial matches.
			if (serial.equals("null")) {
				hidDevice = hidDevices.get(0);
			} else {
				hidDevice = null;
				for (HidDevice dev: hidDevices) {
					if (dev.getSerialNumber().equals(serial)) {
						hidDevice = dev;
					}
				}
			}
			// No attached vault carries the requested serial
			if (hidDevice == null) {
				logger.trace("Unable to connect.");
				return false;
			}
			if (!hidDevice.isOpen()) {
				hidDevice.open();
				int attempts = 0;
				while (!hidDevice.isOpen() && attempts < maxAttempts) {
					hidDevice.close();
					hidDevice.open();
					attempts++;
					logger.trace("Connecting attempt " + attempts + "...");

				}
			}
			isConnected = hidDevice.isOpen();
			if (isConnected) {
				deviceId = hidDevice.getId();
				tx = new T14();
				rx = new T14();
				logger.trace("Connected.");
			} else {
				logger.trace("Unable to connect.");
			}
		}
		return isConnected;
	}

	public boolean connect(HidDevice device) {
		logger.trace("Connecting to Vault...");
		int maxAttempts = 10;
		// The given device need not be in hidDevices, but at least one recognized device must be
		// listed or nothing is opened.
		if (isDeviceAvailable()) {
			hidDevice = device;
			if (!hidDevice.isOpen()) {
				hidDevice.open();
				int attempts = 0;
				while (!hidDevice.isOpen() && attempts < maxAttempts) {
					hidDevice.close();
					hidDevice.open();
					attempts++;
					logger.trace("Connecting attempt " + attempts + "...");

				}
			}
			isConnected = hidDevice.isOpen();
			if (isConnected) {
				deviceId = hidDevice.getId();
				tx = new T14();
				rx = new T14();
				logger.trace("Connected.");
			} else {
				logger.trace("Unable to connect.");
			}
		}
		return isConnected;
	}

	public void disconnect() {
		if (isConnected) {
			logger.trace("Disconnecting vault...");
			hidDevice.close();
			// Shuts the HID services down as well, so discover must run again before reconnecting.
			hidServices.shutdown();
			isConnected = false;
			deviceId = null;
			tx.reset();
			rx.reset();
			logger.trace("Disconnected.");
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

    /**
     * Rescans roughly every 100 ms until no recognized device remains or timeout ms of sleep have
     * passed, so a timeout of 1000 allows up to 10 rescans. Any recognized device keeps it
     * waiting, not only the connected one.
     */
    public final boolean waitForDisconnect(int timeout) throws InterruptedException {
    	boolean connected;
    	logger.info("Waiting for Vault disconnection...");
    	int t = 0;
    	int wait = 100;
    	connected = true;
    	while (connected && t < timeout) {
			discover();
			connected = isDeviceAvailable();
			TimeUnit.MILLISECONDS.sleep(wait);
			t += wait;
		}
		if (!connected) {
			disconnect();
			logger.info("Vault disconnected.");
		} else {
			logger.info("Vault not disconnected.");
		}
		return !connected;
    }

	public String getName() {
		return hidDevice.getProduct();
    }

	public String getSerial() {
		return hidDevice.getSerialNumber();
	}

	public boolean isDeviceAvailable() {
		return (hidDevices.size() >= 1);
	}

	public boolean multipleDevicesConnected() {
		return (hidDevices.size() > 1);
	}

	public ArrayList<HidDevice> getAvailableDevices() {
		return hidDevices;
	}

	private boolean recognize(HidDevice hidDevice) {
		// Matches either the manufacturer or the product string against two fixed values.
		return hidDevice.getManufacturer().equals("STM32 Custom Human interface") || hidDevice.getManufacturer().equals("STMicroelectronics") || hidDevice.getProduct().equals("STMicroelectronics") || hidDevice.getProduct().equals("STM32 Custom Human interface");
	}

	public void hidDeviceAttached(HidServicesEvent event) {
		logger.trace("HID device connection detected");
	}

	public void hidDeviceDetached(HidServicesEvent event) {
		logger.trace("HID device disconnection detected");
		// Only the device whose id was saved at connect triggers a disconnect; events for other
		// devices are only logged.
		if (deviceId != null && deviceId.equals(event.getHidDevice().getId())) {
			disconnect();
			isConnected = false;
			deviceId = null;
		}
	}

	public void hidFailure(HidServicesEvent event) {
		logger.trace("HID failure detected");
		if (deviceId != null && deviceId.equals(event.getHidDevice().getId())) {
			disconnect();
			isConnected = false;
			deviceId = null;
		}
	}

    public Response send(byte[] data) {
		Response rsp = new Response(BUF_SIZE);
		// Writes BUF_SIZE bytes with report id 0; a negative status also carries the library's
		// last error message.
		rsp.status = hidDevice.write(data, BUF_SIZE, (byte) 0);
		if (rsp.status < 0) {
			rsp.message = hidDevice.getLastErrorMessage();
		}
		return rsp;
	}

    public Response receive(int timeout) {
		Response rsp = new Response(BUF_SIZE);
		rsp.status = hidDevice.read(rsp.data, timeout);
		return rsp;
	}

	@Override
	public ApduRsp sendReceive(ApduCmd cmd, int timeout) {
		Response sent, recv;
		ApduRsp rsp = new ApduRsp();
		if (!tx.set(cmd.serialize())) {
			return rsp;
		}
		sent = send(tx.serialize());
		if (sent.status < 0) {
			return rsp;
		}
		recv = receive(timeout);
		if (recv.status < 0) {
			return rsp;
		}
		if (!rx.parse(recv.data)) {
			return rsp;
		}
		rsp.reset();
		if (!rsp.parse(rx.getInf())) {
			return rsp;
		}
		return rsp;
	}

	public boolean chainSend(ApduCmd cmdStmt, ArrayList<TLV> txTlvs, int timeout) {
		ApduRsp rsp;
		int packetLen = 0;
		// An empty list gives a zero-length packet, so nothing is sent and the method returns
		// true.
		for (TLV tlv: txTlvs) {
			packetLen += tlv.serialize().length;
		}
		if (packetLen > MAX_PACKET_SIZE) {
			return false;
		}
		byte[] packet = new byte[packetLen];
		int pos = 0;
		for (TLV tlv: txTlvs) {
			System.arraycopy(tlv.serialize(), 0, packet, pos, tlv.serialize().length);
			pos += tlv.len + 2;
		}
		int bytes_remaining = packet.length;
		int bytes_sent = 0;
		// Splits the packet into 54-byte CHAIN chunks and a last CHAIN_END chunk, so 120 bytes go
		// out as 54, 54 and 12. Each chunk must get SW OK before the next one is sent.
		while (bytes_remaining > 0) {
			if (bytes_remaining > ApduCmd.MAX_CMD_SIZE) {
				cmdStmt.p2 = TachiConst.P2.CHAIN.id;
				cmdStmt.Lc = ApduCmd.MAX_CMD_SIZE;
			} else {
				cmdStmt.p2 = TachiConst.P2.CHAIN_END.id;
				cmdStmt.Lc = packet.length - bytes_sent;
			}
			// The chunk goes into cmdBytes directly; cla, ins and p1 stay as the caller set them.
			System.arraycopy(packet, bytes_sent, cmdStmt.cmdBytes, 0, cmdStmt.Lc);
			tx.reset();
			// Building the frame here lets an oversized frame abort before anything is written;
			// sendReceive builds it again.
			if (!tx.set(cmdStmt.serialize())) {
				return false;
			}
			rsp = sendReceive(cmdStmt, timeout);
			if (rsp.sw != TachiConst.SW.OK.id) {
				return false;
			}
			bytes_sent += cmdStmt.Lc;
			bytes_remaining -= cmdStmt.Lc;
		}
		return true;
	}

	public boolean chainRecv(ArrayList<TLV> rxTlvs, int timeout) {
		TLV tlvChain = new TLV();
		byte[] packet = new byte[MAX_PACKET_SIZE];
		int bytes_received = 0;
		int bytes_processed = 0;

		// Each pass sends an empty poll and expects exactly one TLV, whose value is appended to
		// packet. The loop ends after the TLV tagged CHAIN_END, and that value is kept too.
		while (tlvChain.tag != TachiConst.TAG.CHAIN_END.id) {
			ApduCmd cmdStats = new ApduCmd();
			ApduRsp rsp;
			cmdStats.reset();
			cmdStats.cla = TachiConst.CLA.DEFAULT.id;
			cmdStats.ins = TachiConst.INS.DEFAULT.id;
			cmdStats.p1 = TachiConst.P1.TX.id;
			cmdStats.p2 = TachiConst.P2.DEFAULT.id;
			cmdStats.Le = 0;
			rsp = sendReceive(cmdStats, timeout);
			if (rsp.sw != TachiConst.SW.OK.id) {
				return false;
			}
			if (rsp.getTlvCnt() != 1) {
				return false;
			}
			tlvChain = rsp.getTlvs().get(0);
			// Stops before the MAX_PACKET_SIZE reassembly buffer would overflow.
			if (tlvChain.valBytes.length > packet.length - bytes_received) {
				return false;
			}
			System.arraycopy(tlvChain.valBytes, 0, packet, bytes_received, tlvChain.valBytes.length);
			bytes_received += tlvChain.valBytes.length;
		}
		// Parses the joined bytes back into TLVs. packet becomes the unparsed remainder after each
		// TLV, and progress is counted by the serialized length of each TLV.
		while (bytes_processed < bytes_received) {
			TLV tlv = new TLV();
			tlv.setTLVLen(MAX_PACKET_SIZE-2);
			packet = tlv.parse(packet);
			rxTlvs.add(tlv);
			bytes_processed += tlv.serialize().length;
		}
		return true;
	}

	/**
	 * Polls with a fixed 200 ms read timeout. BUSY keeps polling and OK ends the loop; any other
	 * status word, or any TLV in the reply, returns false.
	 */
	public boolean isReady(int periodPolling, int periodTimeout) throws WalletException {
		ApduCmd cmdStmt;
		ApduRsp rsp = null;

		boolean busy = true;
		long t1 = System.nanoTime();
		while (busy) {
			cmdStmt = new ApduCmd();
			cmdStmt.reset();
			cmdStmt.cla = TachiConst.CLA.DEFAULT.id;
			cmdStmt.ins = TachiConst.INS.DEFAULT.id;
			cmdStmt.p1 = TachiConst.P1.TX.id;
			cmdStmt.p2 = TachiConst.P2.DEFAULT.id;
			cmdStmt.Le = 0;
			rsp = sendReceive(cmdStmt, 200);
			if (rsp.sw != TachiConst.SW.BUSY.id && rsp.sw != TachiConst.SW.OK.id) {
				return false;
			}
			if (rsp.getTlvCnt() != 0) {
				return false;
			}
			if (rsp.sw == TachiConst.SW.OK.id) {
				busy = false;
			}
			try {
				TimeUnit.MILLISECONDS.sleep(periodPolling);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
				return false;
			}
			long t2 = System.nanoTime();
			double period = (t2 - t1) / 1000000.0; // get period in ms
			// Time is measured from the first poll and checked after each sleep. With
			// periodTimeout 1000 and periodPolling 100, an OK that arrives at 950 ms still fails,
			// because the sleep that follows pushes the total past 1000 ms.
			if (period > periodTimeout) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs the send, the readiness polling and the receive as one unit under both the object
	 * monitor and mutex, with fixed 1000 ms send and receive timeouts. A failure at any stage
	 * becomes a WalletException, so the method either returns true or throws.
	 */
	public synchronized boolean chainSendRecv(ApduCmd cmdStmt, ArrayList<TLV> txTlvs, ArrayList<TLV> rxTlvs, int periodPolling, int periodTimeout) throws WalletException {
		mutex.lock();
		try {
			if (!chainSend(cmdStmt, txTlvs, 1000)) {
				throw new WalletException("Device protocol error during send. Please try again.");
			}
			if (!isReady(periodPolling, periodTimeout)) {
				throw new WalletException("Device protocol error - timeout");
			}
			if (!chainRecv(rxTlvs, 1000)) {
				throw new WalletException("Device protocol error during receive. Please try again");
			}
		} finally {
			mutex.unlock();
		}
		return true;
	}
}
