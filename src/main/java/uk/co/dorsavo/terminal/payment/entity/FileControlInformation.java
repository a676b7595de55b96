package uk.co.dorsavo.terminal.payment.entity;

import java.util.Arrays;

import uk.co.dorsavo.terminal.common.AppletConstants;
import uk.co.dorsavo.terminal.common.utils.BinaryUtils;

/**
 * The purse details the Payer card returns to the Select Applet command:
 * each field is a 2-byte id from AppletConstants followed by a value of that id's length.
 */
public class FileControlInformation {
	private boolean balanceInBCD;
	private long balance; // in the basic unit of the currency
	private byte[] currency; // ascii currency code e.g. "EUR"
	private byte[] appletVersion;

	public FileControlInformation(byte[] fci) {
		int offset = 0;

		while (fci.length > offset) {
			byte[] id = new byte[]{fci[offset], fci[offset+1]};
			offset += 2;

			if (Arrays.equals(id, AppletConstants.BCD_BALANCE_ID)) {
				balanceInBCD = true;
				currency = Arrays.copyOfRange(fci, offset, offset+3);
				balance = BinaryUtils.BCDtoInt(Arrays.copyOfRange(fci, offset+3, offset+AppletConstants.BCD_BALANCE_LENGTH));
				offset += AppletConstants.BCD_BALANCE_LENGTH;
			} else if (Arrays.equals(id, AppletConstants.LONG_BALANCE_ID)) {
				balanceInBCD = false;
				currency = Arrays.copyOfRange(fci, offset, offset+3);
				balance = BinaryUtils.getBytesAsLong(Arrays.copyOfRange(fci, offset+3, offset+AppletConstants.LONG_BALANCE_LENGTH));
				offset += AppletConstants.LONG_BALANCE_LENGTH;
			} else if (Arrays.equals(id, AppletConstants.APPLET_VERSION_ID)) {
				appletVersion = Arrays.copyOfRange(fci, offset, offset+AppletConstants.APPLET_VERSION_LENGTH);
				offset += AppletConstants.APPLET_VERSION_LENGTH;
			} else offset++;
		}
	}

	public boolean isBalanceInBCD() {
		return balanceInBCD;
	}

	public long getLongBalance() {
		return balance;
	}

	public byte[] getCurrency() {
		return currency;
	}

	public byte[] getAppletVersion() {
		return appletVersion;
	}
}
