/*
 * Stand-in for the maker's uk.co.dorsavo.system library, which can't be had here:
 * the tag the card answers a payment V2 request under.
 */
package uk.co.dorsavo.system.applet.messages;

public class PaymentV2ResponseMessage
{
	public static final byte[] Payment_V2_Response_Tag = {(byte) 0x52, (byte) 0x65, (byte) 0x73, (byte) 0x32};
}
