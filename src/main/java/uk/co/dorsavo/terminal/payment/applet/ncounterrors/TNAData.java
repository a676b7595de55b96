/*
 * One entry of a transaction-not-allowed payload: a length-prefixed seed followed by a
 * length-prefixed counter value.
 */
package uk.co.dorsavo.terminal.payment.applet.ncounterrors;

import uk.co.dorsavo.terminal.common.utils.BinaryUtils;

public class TNAData
{
	private byte[] seed;
	private byte[] counterValue;
	
	/**
	 * Returns the offset just past the entry so entries can be read back to back; a 4-byte seed
	 * and 2-byte value starting at pOffset return pOffset+8.
	 */
	public int Deserialise(byte[] buffer, int pOffset)
	{
		seed = new byte[buffer[pOffset]];
		System.arraycopy(buffer,pOffset+1,seed, 0, seed.length);
		counterValue = new byte[buffer[pOffset+seed.length+1]];
		System.arraycopy(buffer,pOffset+seed.length+2,counterValue, 0, counterValue.length);
		return pOffset + seed.length + counterValue.length+2;
	}

	public String toString()
	{
		String res = "";
		res += "seed = ";
		res += BinaryUtils.encode(seed);
		res += ", counterValue = ";
		res += BinaryUtils.encode(counterValue);
		return res;
	}

}
