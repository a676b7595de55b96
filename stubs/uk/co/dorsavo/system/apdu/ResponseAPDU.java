/*
 * Stand-in for the maker's uk.co.dorsavo.system library, which can't be had here:
 * a card's answer, its data then a 2-byte status word.
 */
package uk.co.dorsavo.system.apdu;

import java.util.Arrays;

public class ResponseAPDU
{
	private final byte[] apdu;

	public ResponseAPDU(byte[] apdu)
	{
		this.apdu = apdu;
	}

	public byte[] getData()
	{
		return Arrays.copyOfRange(apdu, 0, apdu.length - 2);
	}
}
