package uk.co.dorsavo.terminal.payment.applet.ncounterrors;

/**
 * One nCounter's entry in a TRANSFER_RESULT_COUNTERS_V1 record:
 * the nCounter's new value and the steps used.
 */
public class nCountResult
{
	private byte[] counterValue;
	private byte steps;

	public nCountResult(byte valueLength)
	{
		counterValue = new byte[valueLength];
	}

	public int deserialise(byte[] buffer, int pOffset)
	{
		System.arraycopy(buffer, pOffset, counterValue, 0, counterValue.length);
		steps = buffer[pOffset + counterValue.length];
		return pOffset + counterValue.length + 1;
	}

	public byte[] getCounterValue()
	{
		return counterValue;
	}

	public byte getSteps()
	{
		return steps;
	}
}
