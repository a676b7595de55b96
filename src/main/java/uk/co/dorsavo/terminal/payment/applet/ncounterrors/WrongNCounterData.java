/*
 * Wrong-counter-data response: reads a PIN status byte and an error code byte, and toString names
 * the error code when it matches one of four known values.
 */
package uk.co.dorsavo.terminal.payment.applet.ncounterrors;

import uk.co.dorsavo.terminal.payment.applet.Errors;
import uk.co.dorsavo.terminal.payment.applet.PayerPaymentBase;

public class WrongNCounterData extends PayerPaymentBase {

  /**
   * Codes matched against the received error byte; each is distinct, so at most one name is
   * produced.
   */
  private static byte narrativeLength = 0x01;
  private static byte seedLength = 0x02;
  private static byte valueLength = 0x04;
  private static byte minimumLength = 0x10;

  private byte pinStatus;
  private byte errorCode;

  public WrongNCounterData(MessageTypes pMsgID, byte[] buffer, int pOffset) {
    super(pMsgID);
    pinStatus = buffer[pOffset++];
    errorCode = buffer[pOffset];
  	message = Errors.WRONG_NCOUNTER_DATA;
  }

  public String toString()
  {
    String res = super.toString();
    res += ": pinStatus=" + pinStatus;
    res += ", errorCode=" + getErrorCode(errorCode);
    return res;
  }

  /**
   * Unknown codes give an empty string; for example, 0x04 gives "valueLength" and 0x03 gives "".
   */
  private String getErrorCode(byte code)
  {
    String res = "";
    if (code == narrativeLength)
      res += "narrativeLength";
    if (code == seedLength)
      res += "seedLength";
    if (code == valueLength)
      res += "valueLength";
    if (code == minimumLength)
      res += "minimumLength";
    return res;
  }
	
}
