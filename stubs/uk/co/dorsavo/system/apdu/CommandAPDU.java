/*
 * Stand-in for the maker's uk.co.dorsavo.system library, which can't be had here:
 * a command to the card, CLA INS P1 P2 Lc data in the short form.
 */
package uk.co.dorsavo.system.apdu;

public class CommandAPDU
{
	private final byte[] bytes;

	CommandAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data)
	{
		bytes = new byte[5 + data.length];
		bytes[0] = cla;
		bytes[1] = ins;
		bytes[2] = p1;
		bytes[3] = p2;
		bytes[4] = (byte) data.length;
		System.arraycopy(data, 0, bytes, 5, data.length);
	}

	public byte[] getBytes()
	{
		return bytes;
	}
}
