/*
 * Carries a merchant identifier and an optional free-text narrative and writes them into a request
 * buffer as identifier bytes, one length byte, then the narrative bytes.
 */
package uk.co.dorsavo.terminal.payment.applet;

import uk.co.dorsavo.terminal.common.utils.Constants;

public class PaymentLabel
{
    public byte[] merchantUUID = new byte[Constants.SIZE_MERCHANT_UUID];
    public byte[] narrative = new byte[0];

    public PaymentLabel(byte[] pMerchantUUID, byte[] pNarrative)
    {
        // Replaces the preallocated array, so serialise writes however many bytes the caller
        // passed, not the constant size.
        merchantUUID = pMerchantUUID;
        // A null narrative keeps the empty default, which serialises as a single zero length byte.
        if (pNarrative != null)
            narrative = pNarrative;
    }

    /**
     * Returns the position just past the narrative; with an identifier of U bytes and a 10-byte
     * narrative, the result is ptr+U+1+10.
     */
    public int serialise(byte[] buf, int ptr) throws Exception
    {
        // Narratives longer than 126 bytes are rejected before anything is written, so a failure
        // leaves buf untouched.
        if (narrative.length > 126) throw new Exception("Size of Narrative to big at " + narrative.length);
        System.arraycopy(merchantUUID, 0, buf, ptr, merchantUUID.length);
        ptr += merchantUUID.length;
        buf[ptr++] = (byte) (narrative.length & 0xff);
        System.arraycopy(narrative, 0, buf, ptr, narrative.length);
        return ptr + narrative.length;
    }
}
