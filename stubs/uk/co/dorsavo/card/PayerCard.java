/*
 * Stand-in for the Payer card, a device these machines lack: it answers the commands that
 * TerminalWrapper makes as the card's applet would, keeping its purse balance between payments.
 */
package uk.co.dorsavo.card;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.dorsavo.system.applet.Message;
import uk.co.dorsavo.system.applet.MessageFactory;
import uk.co.dorsavo.system.applet.messages.PaymentV1ResponseMessage;
import uk.co.dorsavo.system.applet.messages.PaymentV2ResponseMessage;
import uk.co.dorsavo.terminal.common.AppletConstants;
import uk.co.dorsavo.terminal.common.utils.BinaryUtils;
import uk.co.dorsavo.terminal.ncounters.TXnCounter;
import uk.co.dorsavo.terminal.payment.applet.PayerPaymentBase.MessageTypes;
import uk.co.dorsavo.terminal.payment.applet.RequestTransferV1n2;

public class PayerCard
{
	private static final byte[] APPLET_VERSION = {0x34, 0x20};

	private final boolean bcdPurse;
	private final String currencyCode;
	private long balance;
	private final byte[] batchId;
	private final byte[] serialNumber;

	public PayerCard(boolean bcdPurse, String currencyCode, long balance, byte[] batchId, byte[] serialNumber)
	{
		this.bcdPurse = bcdPurse;
		this.currencyCode = currencyCode;
		this.balance = balance;
		this.batchId = batchId;
		this.serialNumber = serialNumber;
	}

	/**
	 * @param commandHex a command APDU in hex
	 * @return the card's answer in hex: its data, then the status word
	 */
	public String transmit(String commandHex)
	{
		byte[] cmd = BinaryUtils.decode(commandHex);

		try
		{
			if (Arrays.equals(cmd, AppletConstants.OPEN_PAYER_APPLET_CMD))
				return BinaryUtils.encode(select()) + "9000";
			if (cmd[0] == 0x00 && cmd[1] == (byte) 0xA4)
				return "6A82";
			if (Arrays.equals(cmd, AppletConstants.READ_CARD_DETAILS_FORPAYMENT))
				return BinaryUtils.encode(concat(AppletConstants.APPLET_SN_ID, serialNumber, AppletConstants.BATCHID_ID, batchId)) + "9000";

			byte[] data = Arrays.copyOfRange(cmd, 5, cmd.length);
			if (bcdPurse && cmd[0] == (byte) 0x80 && (cmd[1] == 6 || cmd[1] == 7))
				return BinaryUtils.encode(pay(data)) + "9000";
			if (!bcdPurse && cmd[0] == (byte) 0x80 && cmd[1] == (byte) 0xEE)
			{
				byte[] tag = Arrays.copyOfRange(data, 0, 4);
				byte[] request = Arrays.copyOfRange(data, 6, data.length);
				boolean several = Arrays.equals(tag, MessageFactory.Payment_V2_Request_Tag);
				byte[] answerTag = several ? PaymentV2ResponseMessage.Payment_V2_Response_Tag : PaymentV1ResponseMessage.Payment_V1_Response_Tag;
				if (several || Arrays.equals(tag, MessageFactory.Payment_V1_Request_Tag))
					return BinaryUtils.encode(new Message(answerTag, pay(request)).getBytes()) + "9000";
			}
			return "6D00";
		}
		catch (Exception e)
		{
			return "6F00";
		}
	}

	private byte[] select()
	{
		byte[] currency = currencyCode.getBytes(StandardCharsets.US_ASCII);
		if (bcdPurse)
			return concat(AppletConstants.APPLET_VERSION_ID, APPLET_VERSION, AppletConstants.BCD_BALANCE_ID, currency, BinaryUtils.decode(String.format("%06d", balance)));
		return concat(AppletConstants.APPLET_VERSION_ID, APPLET_VERSION, AppletConstants.LONG_BALANCE_ID, currency, ByteBuffer.allocate(8).putLong(balance).array());
	}

	/**
	 * Reads a payment request as RequestTransferV1n2 serialises it for the terminal, forcing the V2 form
	 * (PIN and nCounter count even for one nCounter), and answers its record.
	 */
	private byte[] pay(byte[] request) throws Exception
	{
		int unitLength = bcdPurse ? 6 : 11;
		int ptr = 6 + 4 + 8;  // PIN, key ID, merchant UID
		ptr += 1 + request[ptr];  // narrative
		int count = request[ptr++];

		List<TXnCounter> nCounters = new ArrayList<TXnCounter>();
		long total = 0;
		for (int i = 0; i < count; i++)
		{
			TXnCounter nCounter = new TXnCounter();
			nCounter.setnCSeed(Arrays.copyOfRange(request, ptr + 1, ptr + 1 + request[ptr]));
			ptr += 1 + request[ptr];
			nCounter.setnCLength((short) (request[ptr++] & 0xFF));
			ptr += unitLength;  // issuer unit
			nCounter.setnCMerchantUnit(Arrays.copyOfRange(request, ptr, ptr + unitLength));
			ptr += unitLength;
			nCounter.setnCValue(Arrays.copyOfRange(request, ptr + 1, ptr + 1 + request[ptr]));
			ptr += 1 + request[ptr];
			nCounter.setSteps((short) (request[ptr++] & 0xFF));
			nCounters.add(nCounter);
			total += nCounter.getSteps() * nCounter.getMerchantStepVal();
		}

		for (TXnCounter nCounter : nCounters)
			if (!nCounter.getMerchantCurrencyCode().equals(currencyCode))
				return record(MessageTypes.KEY_CURRENCY_MISMATCH);
		if (total > balance)
			return record(MessageTypes.INSUFFICIENT_FUNDS);

		ByteArrayOutputStream paid = new ByteArrayOutputStream();
		ByteArrayOutputStream refused = new ByteArrayOutputStream();
		int refusedCount = 0;
		for (TXnCounter nCounter : nCounters)
		{
			// the chain X0 (the seed padded to 8 bytes) ... X(length), each X the hash of the one before
			byte[][] chain = new byte[nCounter.getnCLength() + 1][];
			chain[0] = Arrays.copyOf(nCounter.getnCSeed(), 8);
			int place = Arrays.equals(chain[0], nCounter.getnCValue()) ? 0 : -1;
			for (int x = 1; x < chain.length; x++)
			{
				chain[x] = RequestTransferV1n2.calculateNextXi(chain[x - 1]);
				if (Arrays.equals(chain[x], nCounter.getnCValue())) place = x;
			}

			if (place < nCounter.getSteps())
			{
				refusedCount++;
				refused.write(nCounter.getnCSeed().length);
				refused.write(nCounter.getnCSeed());
				refused.write(nCounter.getnCValue().length);
				refused.write(nCounter.getnCValue());
			}
			else
			{
				paid.write(8);
				paid.write(chain[place - nCounter.getSteps()]);
				paid.write(nCounter.getSteps());
			}
		}

		if (refusedCount > 0)
			return concat(record(MessageTypes.TRANSACTION_NOT_ALLOWED), new byte[]{0, (byte) refusedCount}, refused.toByteArray());

		balance -= total;
		return concat(record(MessageTypes.TRANSFER_RESULT_COUNTERS_V1), new byte[]{(byte) count}, paid.toByteArray());
	}

	private static byte[] record(MessageTypes type)
	{
		return new byte[]{(byte) (type.toShort() >> 8), (byte) type.toShort()};
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}
}
