/*
 * Insufficient-funds response: reads no payload bytes and only sets its fixed message text.
 */
package uk.co.dorsavo.terminal.payment.applet.ncounterrors;

import uk.co.dorsavo.terminal.payment.applet.Errors;
import uk.co.dorsavo.terminal.payment.applet.PayerPaymentBase;

public class InsufficientFunds extends PayerPaymentBase {

  public InsufficientFunds(MessageTypes pMsgID, byte[] buffer, int pOffset) {
    super(pMsgID);
    message = Errors.INSUFFICIENT_FUNDS;
  }
}
