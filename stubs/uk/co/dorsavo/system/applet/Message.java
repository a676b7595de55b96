/*
 * Stand-in for the maker's uk.co.dorsavo.system library, which can't be had here:
 * an applet message, a 4-byte tag and a payload.
 */
package uk.co.dorsavo.system.applet;

public class Message
{
	private final byte[] tag;
	private byte[] payload;

	public Message(byte[] tag, byte[] payload)
	{
		this.tag = tag;
		this.payload = payload;
	}

	public byte[] getPayload()
	{
		return payload;
	}

	public void setPayload(byte[] payload)
	{
		this.payload = payload;
	}

	/**
	 * @return the tag, the payload length as 2 bytes big-endian, then the payload
	 */
	public byte[] getBytes()
	{
		byte[] bytes = new byte[tag.length + 2 + payload.length];
		System.arraycopy(tag, 0, bytes, 0, tag.length);
		bytes[tag.length] = (byte) (payload.length >> 8);
		bytes[tag.length + 1] = (byte) payload.length;
		System.arraycopy(payload, 0, bytes, tag.length + 2, payload.length);
		return bytes;
	}
}
