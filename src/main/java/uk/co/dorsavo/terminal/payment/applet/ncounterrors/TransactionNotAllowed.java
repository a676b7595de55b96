/*
 * Transaction-not-allowed response: a PIN status byte, an entry count byte, then that many TNAData
 * entries, each parsed from the offset where the previous one ended.
 */
package uk.co.dorsavo.terminal.payment.applet.ncounterrors;

import uk.co.dorsavo.terminal.payment.applet.Errors;
import uk.co.dorsavo.terminal.payment.applet.PayerPaymentBase;

public class TransactionNotAllowed extends PayerPaymentBase {

  byte pinStatus;
  TNAData[] data;

  public TransactionNotAllowed(MessageTypes pMsgID, byte[] buffer, int pOffset) {
    super(pMsgID);
    pinStatus = buffer[pOffset];
    data = new TNAData[buffer[pOffset + 1]];
    int offset = pOffset + 2;
    // Each Deserialise returns the start of the next entry, so the loop must run in order.
    for (int i = 0; i < data.length; i++)
    {
      data[i] = new TNAData();
      offset = data[i].Deserialise(buffer, offset);
    }
    message = Errors.TRANSACTION_NOT_ALLOWED;
  }

  /**
   * Only the first entry is shown, with the total count alongside.
   */
  public String toString()
  {
    String res = "";
    res += super.toString();
    res += ": PINStatus=" + pinStatus;
    res += ", count=" + data.length;
    if (data.length > 0)
      res += ", " + data[0].toString();
    return res;
  }
}
