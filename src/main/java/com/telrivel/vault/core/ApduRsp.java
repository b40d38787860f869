/*
 * Decodes a response frame made of one length byte Lr, Lr payload bytes and two status-word bytes.
 * parse keeps the payload both as bytes and as UTF-8 text, splits it into TLVs and then reads sw.
 * getTlvs hands out the live list.
 */
package com.telrivel.vault.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class ApduRsp {
	public static final int MAX_SIZE = 60;
	/**
	 * 57 = 60 - 1 length byte - 2 status bytes.
	 */
	public static final int MAX_RSP_SIZE = 57;

	public static final int MAX_TLV_NUM = 18;

    public int Lr, sw;
	public byte[] rspBytes = new byte[1];
	public String rsp;
	private ArrayList<TLV> tlvs = new ArrayList<TLV>();

	private final int LR_INDEX = 0;
	private final int RSP_INDEX = 1;

    public ApduRsp() {
		reset();
	}

	/**
	 * parse appends to tlvs, so a reused object needs reset first; rsp and rspBytes are left
	 * unchanged.
	 */
	public void reset() {
        Lr = 0;
		sw = 0;
		Arrays.fill(rspBytes, (byte) 0);
		tlvs.clear();
	}

	public int getTlvCnt() {
		return tlvs.size();
	}

    public ArrayList<TLV> getTlvs() {
		return tlvs;
	}

    public boolean parse(byte[] raw) {
		if (raw[LR_INDEX] > MAX_RSP_SIZE) {
			reset();
			return false;
		}
		Lr = raw[LR_INDEX];
		rspBytes = Arrays.copyOfRange(raw, RSP_INDEX, RSP_INDEX + Lr);
		rsp = new String(rspBytes, StandardCharsets.UTF_8);
		byte[] remainder = rspBytes;

		while (remainder.length > 0 && getTlvCnt() < MAX_TLV_NUM) {
			int prevLen = remainder.length;
			TLV tlv = new TLV();
			tlv.setTLVLen(MAX_RSP_SIZE);
			remainder = tlv.parse(remainder);
			tlvs.add(tlv);
			// A TLV that consumed no bytes would make the loop run forever, so the parse fails
			// instead.
			if (remainder.length == prevLen) {
				return false;
			}
		}
		// Bytes left over after MAX_TLV_NUM TLVs fail the parse, with sw still 0.
		if (remainder.length > 0) {
			return false;
		}
		// The status bytes follow the payload in big-endian order: with Lr = 3, raw[4] is the high
		// byte and raw[5] the low byte.
		sw = (raw[LR_INDEX + Lr + 1] & 0xFF) << (8) | (raw[LR_INDEX + Lr + 2] & 0xFF);
		return true;
	}
}
