/*
 * Holds fixed command byte sequences for the Payer applet, plus the two-byte tags and value
 * lengths used to read fields out of its replies.
 */
package uk.co.dorsavo.terminal.common;

/**
 * These constants are specifically for the Payer applet
 */
public class AppletConstants
{
	public static final byte[] OPEN_PAYER_APPLET_CMD        = { (byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00,
																(byte)0x09, (byte)0xA0, (byte)0x00, (byte)0x00,
																(byte)0x05, (byte)0x44, (byte)0x0F, (byte)0x10,
																(byte)0xFF, (byte)0x01 };

	/**
	 * Same bytes as OPEN_PAYER_APPLET_CMD without its final byte.
	 */
	public static final byte[] OPEN_PAYER_APPLET_CMD_PREFIX = { (byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00,
																(byte)0x09, (byte)0xA0, (byte)0x00, (byte)0x00,
																(byte)0x05, (byte)0x44, (byte)0x0F, (byte)0x10,
																(byte)0xFF };

	public static final byte[] READ_CARD_DETAILS_FORPAYMENT = { (byte)0x80, (byte)0xEE, (byte)0x00, (byte)0x00,
																(byte)0x04, (byte)0x36, (byte)0x96, (byte)0xF1,
																(byte)0x67 };


	// BCD balance
	public static final int     BCD_BALANCE_LENGTH = 0x06;
	/**
	 * Each *_ID is a two-byte tag, and the *_LENGTH above it counts the value bytes after that
	 * tag. APDUHandler.parseAppletData reads APPLET_SN and BATCHID this way, taking sixteen bytes
	 * for the serial number and four for the batch id.
	 */
	public static final byte[]  BCD_BALANCE_ID     = (new byte[]{0x5a, 0x61});

	// Long balance
	public static final int     LONG_BALANCE_LENGTH = 0x0B;
	public static final byte[]  LONG_BALANCE_ID     = (new byte[]{(byte)0xb0, 0x79});

	public static final int     APPLET_VERSION_LENGTH = 0x02;
	public static final byte[]  APPLET_VERSION_ID     = (new byte[]{0x79, 0x68});

	public static final int     SUITEID_LENGTH = 0x02;
	public static final byte[]  SUITEID_ID     = (new byte[]{(byte)0x91, 0x46});

	public static final int     BATCHID_LENGTH = 0x04;
	public static final byte[]  BATCHID_ID     = (new byte[]{0x0d, 0x5c});

	public static final int     APPLET_SN_LENGTH = 0x10;
	public static final byte[]  APPLET_SN_ID     = (new byte[]{(byte)0xf6, (byte)0x9a});

	public static final int     CHALLENGE_RESPONSE_LENGTH = 0x14;
	public static final byte[]  CHALLENGE_RESPONSE_ID     = (new byte[]{0x51, 0x04});

	public static final int     LOAD_RESPONSE_LENGTH = 0x10;
	public static final byte[]  LOAD_RESPONSE_ID     = (new byte[]{0x47, 0x26});
}
