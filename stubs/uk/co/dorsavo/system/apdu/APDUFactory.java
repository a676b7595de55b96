/*
 * Stand-in for the maker's uk.co.dorsavo.system library, which can't be had here:
 * makes the commands sent to the card.
 */
package uk.co.dorsavo.system.apdu;

public class APDUFactory
{
	private static final APDUFactory instance = new APDUFactory();

	public static APDUFactory getAPDUFactory()
	{
		return instance;
	}

	public CommandAPDU createCommand(byte cla, byte ins, byte p1, byte p2, byte[] data)
	{
		return new CommandAPDU(cla, ins, p1, p2, data);
	}
}
