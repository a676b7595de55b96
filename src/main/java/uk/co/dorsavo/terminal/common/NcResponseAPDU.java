/*
 * Splits a smart-card response into its data bytes and trailing two-byte status word, and names
 * that status word. The byte-array constructor keeps SW1, SW2, their combined 16-bit value and the
 * data. It marks the response as an error unless the status is 0x9000 or 0x9013. getStatus returns
 * the pair for Arrays.equals checks against the constants below, and getMsg maps it to a readable
 * name. APDUHandler builds one of these from each payment reply.
 */
package uk.co.dorsavo.terminal.common;

import java.util.Arrays;

import uk.co.dorsavo.terminal.common.utils.BinaryUtils;

public class NcResponseAPDU
{
	public static final byte[] OK = {(byte) 0x90 , (byte) 0x00};
	public static final byte[] APPLET_SELECT_FAILED = {(byte) 0x69 , (byte) 0x99};

	public static final byte[] BYTES_REMAINING_00 = {(byte) 0x61 , (byte) 0x00};
	public static final byte[] CLA_NOT_SUPPORTED = {(byte) 0x6E , (byte) 0x00};
	public static final byte[] COMMAND_CHAINING_NOT_SUPPORTED = {(byte) 0x68 , (byte) 0x84};
	public static final byte[] COMMAND_NOT_ALLOWED = {(byte) 0x69 , (byte) 0x86};
	public static final byte[] CONDITIONS_NOT_SATISFIED = {(byte) 0x69 , (byte) 0x85};
	public static final byte[] CORRECT_LENGTH_00 = {(byte) 0x6C , (byte) 0x00};
	public static final byte[] DATA_INVALID = {(byte) 0x69 , (byte) 0x84};
	public static final byte[] FILE_FULL = {(byte) 0x6A , (byte) 0x84};
	public static final byte[] FILE_INVALID = {(byte) 0x69 , (byte) 0x83};
	public static final byte[] FILE_NOT_FOUND = {(byte) 0x6A , (byte) 0x82};
	public static final byte[] FUNC_NOT_SUPPORTED = {(byte) 0x6A , (byte) 0x81};
	public static final byte[] INCORRECT_P1P2 = {(byte) 0x6A , (byte) 0x86};
	public static final byte[] INS_NOT_SUPPORTED = {(byte) 0x6D , (byte) 0x00};
	public static final byte[] LAST_COMMAND_EXPECTED = {(byte) 0x68 , (byte) 0x83};
	public static final byte[] LOGICAL_CHANNEL_NOT_SUPPORTED = {(byte) 0x68 , (byte) 0x81};
	public static final byte[] RECORD_NOT_FOUND = {(byte) 0x6A , (byte) 0x83};
	public static final byte[] SECURE_MESSAGING_NOT_SUPPORTED = {(byte) 0x68 , (byte) 0x82};
	public static final byte[] SECURITY_STATUS_NOT_SATISFIED = {(byte) 0x69 , (byte) 0x82};
	public static final byte[] UNKNOWN = {(byte) 0x6F , (byte) 0x00};
	public static final byte[] WARNING_STATE_UNCHANGED = {(byte) 0x62 , (byte) 0x00};
	public static final byte[] WRONG_DATA = {(byte) 0x6A , (byte) 0x80};
	public static final byte[] WRONG_LENGTH = {(byte) 0x67 , (byte) 0x00};
	public static final byte[] WRONG_P1P2 = {(byte) 0x6B , (byte) 0x00};

	/**
	 * These public fields are mirrored by the getters and setters below. Only the constructors set
	 * SW from SW1 and SW2, so changing either byte through its setter leaves SW unchanged.
	 */
	public byte[]                  Data;
	public boolean                 IsError;
	public short                   SW;
	public byte                    SW1;
	public byte                    SW2;

	public String                  errorMsg = "";

	public NcResponseAPDU()
	{

	}

	/**
	 * apdu must hold at least two bytes, the last two being the status word. Example: bytes 01 02
	 * 6A 82 give SW1 0x6A, SW2 0x82, SW 0x6A82 and Data {01, 02}. 90 00 gives SW 0x9000, which is
	 * -28672 as a signed short.
	 */
	public NcResponseAPDU(byte[] apdu)
	{
		setSW2(apdu[apdu.length-1]);
		setSW1(apdu[apdu.length-2]);
		setSW((short) (((apdu[apdu.length-2] & 0x00FF) << 8) | (apdu[apdu.length-1] & 0x00FF)));
		// A reply holding only the status word leaves Data null rather than empty.
		if(apdu.length > 2)
		{
			setData(Arrays.copyOfRange(apdu, 0, apdu.length-2));
		}
		else
		{
			setData(null);
		}

		// Masking with 0xFF compares the bytes as unsigned values, since 0x90 is negative as a
		// Java byte.
		if((apdu[apdu.length-2] & 0x00FF) == 0x90
				&& ((apdu[apdu.length-1] & 0x00FF) == 0x00 || (apdu[apdu.length-1] & 0x00FF) == 0x13)  )
		{
			setError(false);
		}
		else
		{
			setError(true);
		}
	}

	/**
	 * Returns a new array on each call, ready for Arrays.equals against OK and the other
	 * constants.
	 */
	public byte[] getStatus()
	{
		byte[] result = new byte[2];
		result[0] = getSW1();
		result[1] = getSW2();
		return result;
	}

	/**
	 * Builds a status-only response, with the same error rule as the byte-array constructor.
	 */
	public NcResponseAPDU(byte SW1, byte SW2)
	{
		setSW1(SW1);
		setSW2(SW2);
		setSW((short) (((SW1 & 0x00FF) << 8) | (SW2 & 0x00FF)));
		setData(null);
		setError(!((SW1 & 0x00FF) == 0x90 && ((SW2 & 0x00FF) == 0x00 || (SW2 & 0x00FF) == 0x13)));
	}

	/**
	 * Reads the SW1 and SW2 fields directly; for 0x9000 the text is "OK".
	 */
	public String getMsg()
	{
		byte[]    error;

		error = new byte[2];
		error[0] = SW1;
		error[1] = SW2;

		return getErrorMsg(error);
	}

	/**
	 * The constants are all distinct, so at most one test matches. A status not listed returns an
	 * empty string.
	 */
	private String getErrorMsg(byte[] errCode)
	{
		String result = "";

		if (Arrays.equals(errCode,APPLET_SELECT_FAILED))
			result += "APPLET SELECT FAILED";
		if (Arrays.equals(errCode,BYTES_REMAINING_00))
			result += "BYTES_REMAINING_00";
		if (Arrays.equals(errCode,CLA_NOT_SUPPORTED))
			result += "CLA_NOT_SUPPORTED";
		if (Arrays.equals(errCode,COMMAND_CHAINING_NOT_SUPPORTED))
			result += "COMMAND_CHAINING_NOT_SUPPORTED";
		if (Arrays.equals(errCode,COMMAND_NOT_ALLOWED))
			result += "COMMAND_NOT_ALLOWED";
		if (Arrays.equals(errCode,CONDITIONS_NOT_SATISFIED))
			result += "CONDITIONS_NOT_SATISFIED";
		if (Arrays.equals(errCode,CORRECT_LENGTH_00))
			result += "CORRECT_LENGTH_00";
		if (Arrays.equals(errCode,DATA_INVALID))
			result += "DATA_INVALID";
		if (Arrays.equals(errCode,FILE_FULL))
			result += "FILE_FULL";
		if (Arrays.equals(errCode,FILE_INVALID))
			result += "FILE_INVALID";
		if (Arrays.equals(errCode,FILE_NOT_FOUND))
			result += "FILE NOT FOUND";
		if (Arrays.equals(errCode,FUNC_NOT_SUPPORTED))
			result += "FUNC_NOT_SUPPORTED";
		if (Arrays.equals(errCode,INCORRECT_P1P2))
			result += "INCORRECT_P1P2";
		if (Arrays.equals(errCode,INS_NOT_SUPPORTED))
			result += "INS_NOT_SUPPORTED";
		if (Arrays.equals(errCode,LAST_COMMAND_EXPECTED))
			result += "LAST_COMMAND_EXPECTED";
		if (Arrays.equals(errCode,LOGICAL_CHANNEL_NOT_SUPPORTED))
			result += "LOGICAL_CHANNEL_NOT_SUPPORTED";
		if (Arrays.equals(errCode,OK))
			result += "OK";
		if (Arrays.equals(errCode,RECORD_NOT_FOUND))
			result += "RECORD_NOT_FOUND";
		if (Arrays.equals(errCode,SECURE_MESSAGING_NOT_SUPPORTED))
			result += "SECURE_MESSAGING_NOT_SUPPORTED";
		if (Arrays.equals(errCode,SECURITY_STATUS_NOT_SATISFIED))
			result += "SECURITY_STATUS_NOT_SATISFIED";
		if (Arrays.equals(errCode,UNKNOWN))
			result += "UNKNOWN";
		if (Arrays.equals(errCode,WARNING_STATE_UNCHANGED))
			result += "WARNING_STATE_UNCHANGED";
		if (Arrays.equals(errCode,WRONG_DATA))
			result += "WRONG_DATA";
		if (Arrays.equals(errCode,WRONG_LENGTH))
			result += "WRONG_LENGTH";
		if (Arrays.equals(errCode,WRONG_P1P2))
			result += "WRONG_P1P2";

		return result;
	}

	/**
	 * Hex-encodes only the data part, without the status word; Data is null for a status-only
	 * reply.
	 */
	public String getHexString()
	{
		return BinaryUtils.encode(Data);
	}

	public byte[] getData() {
		return Data;
	}


	public void setData(byte[] data) {
		Data = data;
	}


	public boolean isError() {
		return IsError;
	}


	public void setError(boolean isError) {
		IsError = isError;
	}


	public short getSW() {
		return SW;
	}


	public void setSW(short sW) {
		SW = sW;
	}


	public byte getSW1() {
		return SW1;
	}


	public void setSW1(byte sW1) {
		SW1 = sW1;
	}


	public byte getSW2() {
		return SW2;
	}


	public void setSW2(byte sW2) {
		SW2 = sW2;
	}

	/**
	 * Gives both status bytes and the data in hex, or "No Data!" when Data is null.
	 */
	@Override
	public String toString() {

		String result ="";
		result += "\nResponse APDU:\n";
		result += "SW1 = 0x" + BinaryUtils.BCDtoString(getSW1()) + " || " + "SW2 = 0x" + BinaryUtils.BCDtoString(getSW2());

		if (getData() != null)
		{
			result += " || Data = " + BinaryUtils.encode(getData()) + "\n";
		}
		else
		{
			result += " || No Data!\n";
		}

		return result;
	}


}
