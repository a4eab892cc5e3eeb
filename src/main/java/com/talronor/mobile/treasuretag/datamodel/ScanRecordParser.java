package com.talronor.mobile.treasuretag.datamodel;

import com.talronor.mobile.treasuretag.Utils;

import java.nio.charset.Charset;

/**
 * Reads BLE advertisements and NFC Bluetooth out-of-band records. Both hold length-type-data
 * structures: a length byte counting the type and data, a type byte, then the data.
 */
public class ScanRecordParser {

	public enum ADVERT_TYPE {
		PROFILE,
		COLOR
	}

	private static final int TYPE_UUID16_INCOMPLETE = 0x02;
	private static final int TYPE_UUID16_COMPLETE = 0x03;
	private static final int TYPE_SHORT_NAME = 0x08;
	private static final int TYPE_COMPLETE_NAME = 0x09;
	private static final int TYPE_MANUFACTURER_DATA = 0xFF;
	/** OOB records start with a two-byte length and the six-byte address. */
	private static final int OOB_HEADER_LENGTH = 8;

	/**
	 * PROFILE gives the advertised 16-bit service UUIDs as hex text separated by spaces, such as
	 * "180F 1803". COLOR gives the colour code, as two hex digits, from the manufacturer data of
	 * Consts.COMPANY_CODE. Null when the record holds no such data.
	 */
	public static String getAdvertisements(byte[] scanRecord, ADVERT_TYPE type) {
		StringBuilder result = new StringBuilder();
		int companyCode = Integer.parseInt(Consts.COMPANY_CODE, 16);
		for (int i = 0; scanRecord != null && i + 1 < scanRecord.length; i += (scanRecord[i] & 0xFF) + 1) {
			int length = scanRecord[i] & 0xFF;
			if (length == 0 || i + length >= scanRecord.length) {
				break;
			}
			int adType = scanRecord[i + 1] & 0xFF;
			if (type == ADVERT_TYPE.PROFILE && (adType == TYPE_UUID16_INCOMPLETE || adType == TYPE_UUID16_COMPLETE)) {
				for (int j = i + 2; j + 1 <= i + length; j += 2) {
					result.append(result.length() > 0 ? " " : "").append(Utils.getHexValue(scanRecord[j + 1]))
							.append(Utils.getHexValue(scanRecord[j]));
				}
			} else if (type == ADVERT_TYPE.COLOR && adType == TYPE_MANUFACTURER_DATA && length >= 4
					&& ((scanRecord[i + 2] & 0xFF) | (scanRecord[i + 3] & 0xFF) << 8) == companyCode) {
				return Utils.getHexValue(scanRecord[i + 4]);
			}
		}
		return result.length() > 0 ? result.toString() : null;
	}

	/**
	 * True when the payload holds at least the length and address and its length field matches.
	 */
	public static boolean isValidDevice(byte[] payload) {
		return payload != null && payload.length >= OOB_HEADER_LENGTH
				&& ((payload[0] & 0xFF) | (payload[1] & 0xFF) << 8) == payload.length;
	}

	/**
	 * The address is stored least significant byte first; it comes out as "00:11:22:AA:BB:CC".
	 */
	public static String getAddress(byte[] payload) {
		StringBuilder address = new StringBuilder();
		for (int i = 7; i >= 2; i--) {
			address.append(Utils.getHexValue(payload[i])).append(i > 2 ? ":" : "");
		}
		return address.toString();
	}

	/**
	 * The complete or shortened local name after the address, or null.
	 */
	public static String getSensorName(byte[] payload) {
		for (int i = OOB_HEADER_LENGTH; i + 1 < payload.length; i += (payload[i] & 0xFF) + 1) {
			int length = payload[i] & 0xFF;
			if (length == 0 || i + length >= payload.length) {
				break;
			}
			int type = payload[i + 1] & 0xFF;
			if (type == TYPE_COMPLETE_NAME || type == TYPE_SHORT_NAME) {
				return new String(payload, i + 2, length - 1, Charset.forName("UTF-8"));
			}
		}
		return null;
	}
}
