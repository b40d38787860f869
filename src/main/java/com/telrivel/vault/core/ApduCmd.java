/*
 * Builds a fixed 60-byte command frame. The frame holds the class, instruction, P1, P2 and length
 * bytes, then up to 54 data bytes from cmdBytes, then the Le byte directly after the data. Callers
 * either fill cmdBytes and Lc themselves, as chunked sends do, or queue TLVs with addTlv;
 * serialize appends those TLVs to cmdBytes at offset Lc.
 */
package com.telrivel.vault.core;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class ApduCmd {
	/**
	 * 60 = 5 header bytes + MAX_CMD_SIZE data bytes + 1 Le byte.
	 */
	public static final int MAX_SIZE = 60;
	public static final int MAX_CMD_SIZE = 54;
	public static final int MAX_TLV_NUM = 18;

	/**
	 * Only the low byte of each value reaches the frame.
	 */
	public int cla, ins, p1, p2, Lc, Le;
	public byte[] cmdBytes = new byte[MAX_CMD_SIZE];
	private int tlvCnt = 0;
	private ArrayList<TLV> tlvs = new ArrayList<TLV>();

	private final int CLA_INDEX = 0;
	private final int INS_INDEX = 1;
	private final int P1_INDEX = 2;
	private final int P2_INDEX = 3;
	private final int LC_INDEX = 4;
	private final int CMD_INDEX = 5;

	public void TachiApduCmd() {
		reset();
	}

	public void reset() {
		cla = 0;
		ins = 0;
		p1 = 0;
		p2 = 0;
		Lc = 0;
		Le = 0;
		Arrays.fill(cmdBytes, (byte) 0);
		tlvCnt = 0;
		tlvs = new ArrayList<TLV>();
	}

	/**
	 * Unlike reset, this keeps cla, ins, p1, p2, Lc and Le.
	 */
	public void clear() {
		Arrays.fill(cmdBytes, (byte) 0);
		tlvCnt = 0;
		tlvs = new ArrayList<TLV>();
	}

    public byte[] serialize() {
		byte[] raw = new byte[MAX_SIZE];
		Arrays.fill(raw, (byte) 0);
		// This check keeps the Le slot at CMD_INDEX + Lc no higher than 59; a larger Lc resets
		// every field and yields an all-zero frame.
		if (Lc > MAX_CMD_SIZE) {
			reset();
			return raw;
		}
		// putInt writes big-endian, so index 3 is the low byte: a cla of 0x1A2 becomes 0xA2.
		raw[CLA_INDEX] = ByteBuffer.allocate(4).putInt(cla).array()[3];
		raw[INS_INDEX] = ByteBuffer.allocate(4).putInt(ins).array()[3];
		raw[P1_INDEX] = ByteBuffer.allocate(4).putInt(p1).array()[3];
		raw[P2_INDEX] = ByteBuffer.allocate(4).putInt(p2).array()[3];
		// Each queued TLV counts as len + 2 bytes and Lc grows by that amount, so serialize
		// changes both Lc and cmdBytes.
		for (int i = 0; i < tlvs.size(); i++) {
			System.arraycopy(tlvs.get(i).serialize(), 0, cmdBytes, Lc, tlvs.get(i).len + 2);
			Lc += tlvs.get(i).len + 2;
		}
		raw[LC_INDEX] = ByteBuffer.allocate(4).putInt(Lc).array()[3];
		// The Le byte follows the data directly: Lc = 3 puts it at raw[8].
		raw[CMD_INDEX + Lc] = ByteBuffer.allocate(4).putInt(Le).array()[3];
		if (Lc >= 0) {
			System.arraycopy(cmdBytes, 0, raw, CMD_INDEX, Lc);
		}
		return raw;
	}


    public void addTlv(TLV tlv) {
		tlvs.add(tlv);
	}
}
