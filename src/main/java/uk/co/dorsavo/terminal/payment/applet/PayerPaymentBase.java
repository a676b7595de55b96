/*
 * Turns a received response buffer into a typed record: MakeARecord reads a two-byte message code,
 * maps it to a MessageTypes constant by ordinal, and hands the rest of the buffer to the matching
 * subclass, which parses its own payload and sets the display text. Kinds with no dedicated
 * subclass come back as a plain base record whose message stays empty.
 */
package uk.co.dorsavo.terminal.payment.applet;

import uk.co.dorsavo.terminal.common.utils.BinaryUtils;
import uk.co.dorsavo.terminal.payment.applet.ncounterrors.InsufficientFunds;
import uk.co.dorsavo.terminal.payment.applet.ncounterrors.KeyCurrencyMismatch;
import uk.co.dorsavo.terminal.payment.applet.ncounterrors.TransactionNotAllowed;
import uk.co.dorsavo.terminal.payment.applet.ncounterrors.TransferResultV0;
import uk.co.dorsavo.terminal.payment.applet.ncounterrors.TransferResultV1;
import uk.co.dorsavo.terminal.payment.applet.ncounterrors.WrongNCounterData;

public class PayerPaymentBase {

	/**
	 * Wire codes are the ordinals, so the declaration order is the protocol: INSUFFICIENT_FUNDS is
	 * 16, TRANSACTION_NOT_ALLOWED is 17, REQUEST_STR_LOAD_SUCCESSFUL is 22; inserting or
	 * reordering constants changes every later code.
	 */
	public static enum MessageTypes
	{
		PLACEHOLDER0,
		PLACEHOLDER1,
		PLACEHOLDER2,
		PLACEHOLDER3,
		REQUEST_TRANSFER_V0,
		TRANSFER_RESULT_V0,
		REQUEST_TRANSFER_V1,
		REQUEST_TRANSFER_V2,
		REQUEST_TRANSFER_V3,
		REQUEST_TICK_TRANSFER_V1,
		REQUEST_TICK_TRANSFER_V2,
		REQUEST_TICK_TRANSFER_V3,
		REQUEST_A_TICK,
		REQUEST_LAST_TICK,
		KEY_CURRENCY_MISMATCH,
		WRONG_KEY,
		INSUFFICIENT_FUNDS,
		TRANSACTION_NOT_ALLOWED,
		TRANSFER_RESULT_COUNTERS_V1,
		TRANSFER_RESULT_COUNTERS_V2,
	    RESEND_LAST_TRANSFER_RESULT,
		WRONG_NCOUNTER_DATA,
		REQUEST_STR_LOAD_SUCCESSFUL;

		/**
		 * Indexes values() directly, so a code outside 0 to 22 throws
		 * ArrayIndexOutOfBoundsException instead of returning a fallback.
		 */
		public static MessageTypes fromShort(Short ordinal)
		{
			MessageTypes[] values = MessageTypes.values();
			return values[ordinal];
		}

		public short toShort()
		{
			return (short)ordinal();
		}

		public int toInt()
		{
			return ordinal();
		}
	}

	/**
	 * Only set through the two-argument constructor or the setter; records built by MakeARecord
	 * leave it at zero.
	 */
	private short messageSuite;
	private MessageTypes messageType;

	/**
	 * Starts empty and is overwritten by each subclass constructor with a fixed text from Errors.
	 */
	protected String message = "";

	public PayerPaymentBase() {}

	public PayerPaymentBase(MessageTypes pMsgID)
	{
		messageType = pMsgID;
	}

	public PayerPaymentBase(short pSuiteID, MessageTypes pMsgID)
	{
		setMessageSuite(pSuiteID);
		messageType = pMsgID;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * The payload starts two bytes after pOffset, just past the code; for example, a code of 17
	 * passes pOffset+2 to TransactionNotAllowed, which reads its PIN status from there.
	 */
	public static PayerPaymentBase MakeARecord(byte[] buffer, int pOffset) {
		short result = BinaryUtils.byteAtoShort(buffer, pOffset);
		MessageTypes msgID = MessageTypes.fromShort(result);
		switch(msgID)
		{
		case INSUFFICIENT_FUNDS:
			return new InsufficientFunds(msgID,buffer, pOffset+2);
    	
		case TRANSFER_RESULT_COUNTERS_V1:
			return new TransferResultV1(msgID,buffer, pOffset+2);
    	
		case TRANSACTION_NOT_ALLOWED:
			return new TransactionNotAllowed(msgID, buffer, pOffset+2);
      	
		case TRANSFER_RESULT_V0:
			return new TransferResultV0( msgID, buffer, pOffset+2);
		case WRONG_NCOUNTER_DATA:
			return new WrongNCounterData(msgID, buffer, pOffset+2);
		// Has no payload to parse, so it gets a base record with an empty message, the same as the
		// default branch.
		case REQUEST_STR_LOAD_SUCCESSFUL:
			return new PayerPaymentBase(msgID);  
		case KEY_CURRENCY_MISMATCH:
			return new KeyCurrencyMismatch(msgID, buffer, pOffset+2);
		default:
			return new PayerPaymentBase(msgID);
		}
  }

  /**
   * Prints the enum constant name only; subclasses prepend this to their own field details.
   */
  public String toString()
  {
    return messageType.toString();
  }

	public short getMessageSuite()
	{
		return messageSuite;
	}

	public void setMessageSuite(short messageSuite)
	{
		this.messageSuite = messageSuite;
	}

	public MessageTypes getMessageType()
	{
		return messageType;
	}
	
}
