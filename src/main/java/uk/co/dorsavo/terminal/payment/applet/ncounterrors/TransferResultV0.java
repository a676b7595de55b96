/*
 * Version 0 transfer result: copies a fixed-size BCD amount from the payload and sets the success
 * text.
 */
package uk.co.dorsavo.terminal.payment.applet.ncounterrors;

import uk.co.dorsavo.terminal.common.utils.Constants;
import uk.co.dorsavo.terminal.payment.applet.Errors;
import uk.co.dorsavo.terminal.payment.applet.PayerPaymentBase;

public class TransferResultV0 extends PayerPaymentBase
{
  byte[]          amount = new byte[Constants.SIZE_AMOUNT_BCD];

  public TransferResultV0(MessageTypes pMsgID, byte[] buffer, int pOffset) {
    super(pMsgID);
    System.arraycopy(buffer, pOffset, amount, 0, amount.length);
  	message = Errors.TRANSFER_RESULT_V0;
  }

  public String toString()
  {
    String res = "";
    res += super.toString();
    res += ": TODO";
    return res;
  }
}
