/*
 * Builds the payment command sent to the purse and checks the purse's reply, turning it into a
 * PaymentResult. generatePaymentAPDU packs the counters into a RequestTransferV1n2 and frames it
 * in one of two ways. The reply comes back either as raw bytes to checkPaymentResponseApdu or as
 * parsed messages to checkPaymentResponseMessage. Both read the status word, then the result
 * record. They then copy the returned counter values into the caller's TXnCounter objects and
 * check that stepping each value forward reaches the stored one. Only then is a TxTransaction with
 * the new balance built.
 */
package uk.co.dorsavo.terminal.common;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import uk.co.dorsavo.system.apdu.APDUFactory;
import uk.co.dorsavo.system.apdu.CommandAPDU;
import uk.co.dorsavo.system.applet.Message;
import uk.co.dorsavo.system.applet.MessageFactory;
import uk.co.dorsavo.system.applet.messages.PaymentV1ResponseMessage;
import uk.co.dorsavo.system.applet.messages.PaymentV2ResponseMessage;
import uk.co.dorsavo.terminal.TxTerminal;
import uk.co.dorsavo.terminal.common.utils.BinaryUtils;
import uk.co.dorsavo.terminal.common.utils.Constants;
import uk.co.dorsavo.terminal.ncounters.NCountersBatch;
import uk.co.dorsavo.terminal.ncounters.TXnCounter;
import uk.co.dorsavo.terminal.payment.applet.Errors;
import uk.co.dorsavo.terminal.payment.applet.PayerPaymentBase;
import uk.co.dorsavo.terminal.payment.applet.PaymentLabel;
import uk.co.dorsavo.terminal.payment.applet.RequestTransferV1n2;
import uk.co.dorsavo.terminal.payment.entity.PaymentResult;
import uk.co.dorsavo.terminal.payment.entity.Purse;
import uk.co.dorsavo.terminal.payment.entity.TxTransaction;

public class APDUHandler
{
	/**
	 * The key id comes from the first counter and the narrative from the first batch entry, so
	 * finalNCounters must not be empty. isBcd picks the five-byte-header framing; otherwise the
	 * message-factory framing is used. Either builder returns null if serialising fails, and that
	 * null is returned as is.
	 */
	public static byte[] generatePaymentAPDU(boolean isBcd, String merchantUID, List<TXnCounter> finalNCounters)
	{
		byte[]                 bMerchantUID = BinaryUtils.decode(merchantUID);
		byte[]                 keyId        = finalNCounters.get(0).getnCIssuerKeyID();
		byte[]                 pinCode      = new byte[6];
		NCountersBatch         nCounters    = convertIntoBatch(finalNCounters);
		PaymentLabel           label        = new PaymentLabel(bMerchantUID,nCounters.get(0).getNarrative());
		RequestTransferV1n2    req          = new RequestTransferV1n2(pinCode,keyId,label,nCounters,true);
		byte[]                 paymentAPDU  = null;

		if (isBcd)
			paymentAPDU = createReqTransferAPDU(req);
		else
			paymentAPDU = createNewPaymentAPDU(req);

		return paymentAPDU;
	}

	/**
	 * Same flow as checkPaymentResponseApdu, except the reply is first taken from allMessages by
	 * getPaymentMessage. With no matching message the result fails with "Unknown error."
	 */
	public static PaymentResult checkPaymentResponseMessage(Map<String, List<Message>> allMessages, List<TXnCounter> nCountersToUpdate, String amount, TxTerminal terminal, Purse purse)
	{
		PaymentResult         result;
		Message               message;

		result = new PaymentResult();
		message = getPaymentMessage(allMessages,nCountersToUpdate.size());
		if (message == null)
		{
			result.setMessage("Unknown error.");
			result.setSuccess(false);
			return result;
		}

		NcResponseAPDU        response;
		response = new NcResponseAPDU(message.getPayload());
		result.setMessage(response.getMsg());
		result.setSuccess(false);

		if (Arrays.equals(response.getStatus(),NcResponseAPDU.OK))
		{
			PayerPaymentBase      record;

			// Check the payment result record
			record = PayerPaymentBase.MakeARecord(message.getPayload(),0);
			result.setMessage(record.getMessage());
			if (record.getMessage().equals(Errors.TRANSFER_RESULT_COUNTERS_V1))
			{
				// First update the N counters
				updateNCounters(message.getPayload(),nCountersToUpdate);

				// Then check that the system is not compromised
				result.setMessage(Errors.MASSIVE_BREACH);
				// MASSIVE_BREACH stays as the message unless every counter checks out, and
				// nCountersToUpdate already holds the new expected values either way.
				if ( paymentIsValid(nCountersToUpdate) )
				{
					TxTransaction transaction;
					
					result.setSuccess(true);
					result.setMessage(Errors.TRANSFER_RESULT_COUNTERS_V1);
					result.setUpdatedNCounters(nCountersToUpdate);
					transaction = generateNewTransaction(amount,terminal,purse);
					result.setTransaction(transaction);
				}
			}
		}

		return result;
	}

	/**
	 * apdu must end with a two-byte status word, and only an exact 0x9000 goes on to the record
	 * check. The record is parsed from offset 0 and the counter values from offset 4 of the same
	 * bytes.
	 */
	public static PaymentResult checkPaymentResponseApdu(byte[] apdu, List<TXnCounter> nCountersToUpdate, String amount, TxTerminal terminal, Purse purse)
	{
		PaymentResult         result;

		result = new PaymentResult();

		NcResponseAPDU        response;
		response = new NcResponseAPDU(apdu);
		result.setMessage(response.getMsg());
		result.setSuccess(false);

		if (Arrays.equals(response.getStatus(),NcResponseAPDU.OK))
		{
			PayerPaymentBase      record;

			record = PayerPaymentBase.MakeARecord(apdu,0);
			result.setMessage(record.getMessage());
			if (record.getMessage().equals(Errors.TRANSFER_RESULT_COUNTERS_V1))
			{
				// First update the N counters
				updateNCounters(apdu,nCountersToUpdate);

				// Then check that the system is not compromised
				result.setMessage(Errors.MASSIVE_BREACH);
				if ( paymentIsValid(nCountersToUpdate) )
				{
					TxTransaction transaction;

					result.setSuccess(true);
					result.setMessage(Errors.TRANSFER_RESULT_COUNTERS_V1);
					result.setUpdatedNCounters(nCountersToUpdate);
					transaction = generateNewTransaction(amount,terminal,purse);
					result.setTransaction(transaction);
				}
			}
		}

		return result;
	}

	/**
	 * Scans the reply as a run of two-byte ids, each followed by a value whose fixed length comes
	 * from AppletConstants. Only the applet serial number and batch id are stored. Any other id is
	 * skipped together with one following byte, so the next id is read three bytes later.
	 */
	public static Purse parseAppletData(String cardResponse)
	{
		Purse         cardDetails;
		byte[]        response;
		int           length;
		int           offset;

		cardDetails = new Purse();
		response = BinaryUtils.decode(cardResponse);
		length = response.length;
		offset = 0;

		while(length > offset)
		{
			byte[]  id;

			id = new byte[]{response[offset], response[offset+1]};
			offset += 2;

			if (Arrays.equals(id, AppletConstants.APPLET_SN_ID))
			{
				byte[]    appletSN;

				appletSN = new byte[AppletConstants.APPLET_SN_LENGTH];
				System.arraycopy(response, offset, appletSN, 0, appletSN.length);
				offset += AppletConstants.APPLET_SN_LENGTH;
				cardDetails.setAppletSerialNumber(appletSN);
			}
			else if (Arrays.equals(id, AppletConstants.BATCHID_ID))
			{
				byte[]    batchId;

				batchId = new byte[AppletConstants.BATCHID_LENGTH];
				System.arraycopy(response, offset, batchId, 0, batchId.length);
				offset += AppletConstants.BATCHID_LENGTH;
				cardDetails.setBatchId(batchId);
			}
			else offset++;
		}

		return cardDetails;
	}

	/**
	 * Reads values of Constants.SIZE_COUNTER bytes starting at offset 4. With a counter size of n,
	 * each value starts n+2 bytes after the previous one. When at most one byte follows a value,
	 * the index jumps by 10, which ends the loop. Values are matched to counters by position, so
	 * the reply must hold at least as many values as nCounters. Each counter's expected value is
	 * overwritten in place.
	 */
	private static void updateNCounters(byte[] apdu, List<TXnCounter> nCounters)
	{
		List<byte[]>    newValues;
		int             index;
		int             valueLength;

		newValues = new ArrayList<byte[]>();
		index = 4;
		valueLength = Constants.SIZE_COUNTER;
		while(index+1 < apdu.length)
		{
			byte[]        bytesValue;

			bytesValue = new byte[valueLength];
			System.arraycopy(apdu,index,bytesValue,0,valueLength);
			newValues.add(bytesValue);

			index += (valueLength - 1);

			if ( (index+2) < apdu.length )
				index += 3;
			else
				index += 10;
		}

		for (int i=0; i<nCounters.size(); i++)
			nCounters.get(i).setExpectedValue(newValues.get(i));
	}

	/**
	 * For each counter, applies calculateNextXi getSteps() times to a copy of the expected value
	 * and requires the last output to equal the stored nCValue. Example: with 3 steps,
	 * next(next(next(expected))) must match. Any exception fails the whole check.
	 */
	private static boolean paymentIsValid(List<TXnCounter> nCounters)
	{
		for(int i=0; i<nCounters.size(); i++)
		{
			byte[]        receivedXi;
			byte[]        previousXi;
			int           nbSteps;
			byte[]        newXi;

			receivedXi = new byte[nCounters.get(i).getExpectedValue().length];
			System.arraycopy(nCounters.get(i).getExpectedValue(),0,receivedXi,0,receivedXi.length);
			previousXi = nCounters.get(i).getnCValue();
			nbSteps = nCounters.get(i).getSteps();
			newXi = new byte[8];

			for (int j=0; j<nbSteps; j++)
			{
				try
				{
					newXi = RequestTransferV1n2.calculateNextXi(receivedXi);
					System.arraycopy(newXi,0,receivedXi,0,newXi.length);
				}
				catch (Exception e)
				{
					return false;
				}
			}

			if ( !Arrays.equals(previousXi, newXi) )
				return false;
		}

		return true;
	}

	/**
	 * Keeps list order, so batch entry 0 is the first counter, whose narrative generatePaymentAPDU
	 * uses.
	 */
	private static NCountersBatch convertIntoBatch(List<TXnCounter> finalNCounters)
	{
		NCountersBatch    result;

		result = new NCountersBatch();

		for(TXnCounter ncounter : finalNCounters)
			result.add(ncounter);

		return result;
	}

	/**
	 * The header is CLA_PURSE, instruction 7 for several counters or 6 for one, P1_COUNT0, P2
	 * zero, then a one-byte length. Example: a 40-byte serialised request gives a 45-byte command
	 * whose fifth byte is 0x28. The length byte keeps only the low eight bits of the size.
	 */
	private static byte[] createReqTransferAPDU(RequestTransferV1n2 request)
	{
		try
		{
			byte[]        serializedReq;
			byte[]        APDU;
			int           cmdLength;

			serializedReq = request.serialise();
			cmdLength = 5+serializedReq.length;
			APDU = new byte[cmdLength];

			APDU[0] = Constants.CLA_PURSE;
			if (request.getNCounts().size() != 1) APDU[1] = 7;
			else APDU[1] = 6;
			APDU[2] = Constants.P1_COUNT0;
			APDU[3] = 0;
			APDU[4] = (byte)(serializedReq.length);

			System.arraycopy(serializedReq,0,APDU,5,serializedReq.length);

			return APDU;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * A V2 payment message is used for more than one counter and V1 otherwise, framed with
	 * instruction 0xEE.
	 */
	private static byte[] createNewPaymentAPDU(RequestTransferV1n2 req)
	{
		try
		{
			Message msg;
			if (req.getNCounts().size() > 1) msg = MessageFactory.getMessageFactory().createPaymentV2Message(req.serialise());
			else msg = MessageFactory.getMessageFactory().createPaymentV1Message(req.serialise());
			CommandAPDU apdu = APDUFactory.getAPDUFactory().createCommand(Constants.CLA_PURSE, (byte) 0xEE, Constants.P1_COUNT0, (byte) 0, msg.getBytes());
			return apdu.getBytes();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * amount is parsed as a BigDecimal, so a non-numeric string throws, and it is shown with
	 * exactly two fraction digits in the default locale's format.
	 */
	private static TxTransaction generateNewTransaction(String amount, TxTerminal terminal, Purse purse)
	{
		BigDecimal            bdAmount;
		NumberFormat          formatNumber;

		bdAmount = new BigDecimal(amount);
		formatNumber = NumberFormat.getInstance();
		formatNumber.setMinimumFractionDigits(2);
		formatNumber.setMaximumFractionDigits(2);

		TxTransaction          transaction;

		transaction = new TxTransaction();
		String newBalance = calculateNewBalance(amount,purse.getLongBalance());
		transaction.setCurrencyCode(purse.getCurrencyCode());
		transaction.setNewBalance(newBalance);
		transaction.setAppletSerialNumber(purse.getStringAppletSerialNumber());
		transaction.setTimestamp(System.currentTimeMillis());
		transaction.setAmount(formatNumber.format(bdAmount.doubleValue()));
		transaction.setTerminalLocation(terminal.getTerminalLocation());
		transaction.setTerminalTag(terminal.getTerminalTag());
		transaction.setTerminalType(terminal.getTerminalType());
		transaction.setUploaded(false);

		// References wrap around back to 1 after 4095
		if (terminal.getLastTransasctionRef() == Constants.MAX_TRANSACTION_NUMBER) transaction.setReference(1);
		else transaction.setReference(terminal.getLastTransasctionRef()+1);

		return transaction;
	}

	/**
	 * balance is in hundredths: the amount is scaled by 100 and truncated, subtracted, then scaled
	 * back. Example: "12.34" against 5000 gives 1234, then 3766, then "37.66". An amount of
	 * "1.239" counts as 123. The default format also groups digits, so large balances carry the
	 * locale's separator.
	 */
	private static String calculateNewBalance(String amount, long balance)
	{
		BigDecimal            bd;

		bd = new BigDecimal(amount);
		bd = bd.movePointRight(2);
		long newBalance = balance - bd.longValue();
		bd = new BigDecimal(newBalance);
		bd = bd.movePointLeft(2);

		NumberFormat          formatNumber;
		String                sNewBalance;

		formatNumber = NumberFormat.getInstance();
		formatNumber.setMinimumFractionDigits(2);
		formatNumber.setMaximumFractionDigits(2);

		sNewBalance = formatNumber.format(bd.doubleValue());
		return sNewBalance;
	}

	/**
	 * Looks up the hex-encoded V2 tag when there are several counters, otherwise the V1 tag, and
	 * takes the first message. The status bytes are written back into that Message, so the map
	 * keeps the longer payload.
	 */
	private static Message getPaymentMessage(Map<String,List<Message>> allMessages, int nbOfNcounters)
	{
		Message          message;

		message = null;

		if (nbOfNcounters > 1)
		{
			List<Message>      paymentV2Messages;
			paymentV2Messages = allMessages.get(BinaryUtils.encode(PaymentV2ResponseMessage.Payment_V2_Response_Tag));
			if (paymentV2Messages != null) message = paymentV2Messages.get(0);
		}
		else
		{
			List<Message>      paymentV1Messages;
			paymentV1Messages = allMessages.get(BinaryUtils.encode(PaymentV1ResponseMessage.Payment_V1_Response_Tag));
			if (paymentV1Messages != null) message = paymentV1Messages.get(0);
		}

		if (message != null)
		{
			byte[]           payloadWithCode;

			// Append the 0x9000 status word so the payload parses as a response APDU
			payloadWithCode = new byte[message.getPayload().length+2];
			System.arraycopy(message.getPayload(),0,payloadWithCode,0,message.getPayload().length);

			payloadWithCode[payloadWithCode.length-2] = (byte)0x90;
			payloadWithCode[payloadWithCode.length-1] = (byte)0x00;

			message.setPayload(payloadWithCode);
		}

		return message;
	}
}
