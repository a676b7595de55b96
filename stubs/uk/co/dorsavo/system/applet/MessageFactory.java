/*
 * Stand-in for the maker's uk.co.dorsavo.system library, which can't be had here:
 * makes the payment request messages and splits a card's answer into its messages.
 */
package uk.co.dorsavo.system.applet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.dorsavo.system.apdu.ResponseAPDU;

public class MessageFactory
{
	public static final byte[] Payment_V1_Request_Tag = {(byte) 0x50, (byte) 0x61, (byte) 0x79, (byte) 0x31};
	public static final byte[] Payment_V2_Request_Tag = {(byte) 0x50, (byte) 0x61, (byte) 0x79, (byte) 0x32};

	private static final MessageFactory instance = new MessageFactory();

	public static MessageFactory getMessageFactory()
	{
		return instance;
	}

	public Message createPaymentV1Message(byte[] request)
	{
		return new Message(Payment_V1_Request_Tag, request);
	}

	public Message createPaymentV2Message(byte[] request)
	{
		return new Message(Payment_V2_Request_Tag, request);
	}

	/**
	 * @return the messages in the answer's data, grouped by their tag in upper-case hex
	 */
	public Map<String, List<Message>> createMessages(ResponseAPDU response)
	{
		Map<String, List<Message>> messages = new LinkedHashMap<String, List<Message>>();
		byte[] data = response.getData();
		int offset = 0;

		while (offset < data.length)
		{
			byte[] tag = Arrays.copyOfRange(data, offset, offset + 4);
			int length = ((data[offset + 4] & 0xFF) << 8) | (data[offset + 5] & 0xFF);
			offset += 6;
			Message message = new Message(tag, Arrays.copyOfRange(data, offset, offset + length));
			offset += length;
			messages.computeIfAbsent(HexFormat.of().withUpperCase().formatHex(tag), key -> new ArrayList<Message>()).add(message);
		}

		return messages;
	}
}
