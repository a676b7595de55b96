/*
 * Currency-mismatch response: reads no payload bytes and only sets its fixed message text.
 */
package uk.co.dorsavo.terminal.payment.applet.ncounterrors;

import uk.co.dorsavo.terminal.payment.applet.Errors;
import uk.co.dorsavo.terminal.payment.applet.PayerPaymentBase;

public class KeyCurrencyMismatch extends PayerPaymentBase
{

	public KeyCurrencyMismatch(MessageTypes pMsgID, byte[] buffer, int pOffset)
	{
		super(pMsgID);
		message = Errors.KEY_CURRENCY_MISMATCH;
	}
		
}
