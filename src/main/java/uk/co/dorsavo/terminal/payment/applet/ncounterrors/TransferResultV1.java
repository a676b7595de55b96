/*
 * Version 1 transfer result with counters: a count byte, then that many counter results, each
 * built from one leading byte and then deserialised from the following bytes.
 */
package uk.co.dorsavo.terminal.payment.applet.ncounterrors;

import java.util.ArrayList;

import uk.co.dorsavo.terminal.common.utils.BinaryUtils;
import uk.co.dorsavo.terminal.payment.applet.Errors;
import uk.co.dorsavo.terminal.payment.applet.PayerPaymentBase;

public class TransferResultV1 extends PayerPaymentBase {

  ArrayList<nCountResult> nCounts = new ArrayList<nCountResult>();

  public TransferResultV1(MessageTypes pMsgID, byte[] buffer, int pOffset) {
    super(pMsgID);
    int count = buffer[pOffset++];
    for (int i=0; i < count; i++)
    {
    	// The leading byte is consumed here before deserialise runs, and deserialise returns where
    	// the next result begins.
    	nCountResult newNC = new nCountResult(buffer[pOffset++]);
    	pOffset = newNC.deserialise(buffer, pOffset);
    	nCounts.add(newNC);
    }
  	message = Errors.TRANSFER_RESULT_COUNTERS_V1;
  }
  
  /**
   * A single result prints its counter value and step count; zero or several results print only
   * how many came back.
   */
  public String toString()
  {
  	String res = "";
  	if (nCounts.size() == 1)
  	{
      res += super.toString();
      res += ": value=" + BinaryUtils.encode(nCounts.get(0).getCounterValue());
      res += ", steps=" + nCounts.get(0).getSteps();
  	}
  	else
  	{
    	res += super.toString();
      res += ": " + nCounts.size();
      res += " nCounts returned";
  	}
  	return res;
  		
  }

}
