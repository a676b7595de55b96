package uk.co.dorsavo.terminal.payment.entity;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.NumberFormat;

import uk.co.dorsavo.terminal.common.utils.BinaryUtils;
import uk.co.dorsavo.terminal.currency.CurrencyFormatter;
import uk.co.dorsavo.terminal.currency.TxCurrency;

/**
 * Holds a balance in the currency's minor units. The currency must be set before any formatting,
 * code lookup or toString, or those calls throw NullPointerException.
 */
public class Purse {
	private boolean bcdPurse;
    private long balance; // represents an amount in the basic unit of the currency (e.g. the amount in cents for EUR)
    private TxCurrency currency; // Currency definition
    private byte[] batchId;
    private byte[] appletVersion;
    private byte[] appletSerialNumber;
    
    public long getLongBalance() {
    	return balance;
    }
    
    // Get the balance in string format e.g. "12.34"
    public String getStringBalance() {
    	// Get the fraction digits for the currency
        double divisor = Math.pow(10, currency.getFractionDigits());
        // NumberFormat that we are going to use
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(currency.getFractionDigits());
        // Grouping is turned off, so balance 123456 with 2 digits gives "1234.56", not "1,234.56".
        // The decimal separator still follows the default locale.
        numberFormat.setGroupingUsed(false);
        // Compose the output string
        return numberFormat.format(balance / divisor);
    }
    
    // Get the balance formatted with the correct groupings e.g. 1,234.56
    public String getFormattedStringBalance() {
        // NumberFormat that we are going to use
        NumberFormat numberFormat = NumberFormat.getInstance();
        // BigDecimal scaling replaces the double division here, so large balances keep their exact
        // digits. For example, 123456 with 2 digits gives 1,234.56 with grouping.
        numberFormat.setMinimumFractionDigits(currency.getFractionDigits());
        // Compose the output string
        return numberFormat.format(new BigDecimal(balance).movePointLeft(currency.getFractionDigits()));
    }
	
	public void setBcdPurse(boolean isBCD) {
		bcdPurse = isBCD;
	}
	
	public boolean isBcdPurse() {
		return bcdPurse;
	}
	
	public void setBalance(long balance) {
		this.balance = balance;
	}
	
	// Get the currency symbol
	public String getCurrencySymbol() {
		return CurrencyFormatter.getCurrencyFormatter().getSymbol(currency);
	}
	
	// Get the currency
	public TxCurrency getCurrency() {
		return currency;
	}
	
	// Get the string currency code e.g."EUR"
	public String getCurrencyCode() {
		return currency.getStringCode();
	}

	public void setCurrency(TxCurrency currency) {
		this.currency = currency;
	}
	
	public byte[] getBatchId() {
		return batchId;
	}
	
	public void setBatchId(byte[] batchId) {
		this.batchId = batchId;
	}
	
	public byte[] getAppletVersion() {
		return appletVersion;
	}

    // Get the applet version as an integer parsed from its encoded digits
    public int getIntAppletVersion() {
        // Works only when the encoded form is all decimal digits. Otherwise parseInt throws
        // NumberFormatException.
        return Integer.parseInt(BinaryUtils.encode(appletVersion));
    }
	
	// Get the version string with a dot after the first digit e.g. "nCount Applet: version 3.42"
	public String getStringAppletVersion() {
        // The encoded version must have at least one character, or charAt(0) throws
        // StringIndexOutOfBoundsException.
        String digits = BinaryUtils.encode(appletVersion);
        return MessageFormat.format("nCount Applet: version {0}.{1}", digits.charAt(0), digits.substring(1));
	}
	
	public void setAppletVersion(byte[] appletVersion) {
		this.appletVersion = appletVersion;
	}
	
	public byte[] getAppletSerialNumber() {
		return appletSerialNumber;
	}

    public String getStringAppletSerialNumber() {
        String full = BinaryUtils.encode(appletSerialNumber);

        // Chunking is applied only when the byte length is a multiple of 4. Any other length is
        // returned as one unbroken string.
        if (appletSerialNumber.length % 4 == 0) {
            return BinaryUtils.chunk(full);
        } else {
            return full;
        }
    }
	
	public void setAppletSerialNumber(byte[] appletSerialNumber) {
		this.appletSerialNumber = appletSerialNumber;
	}

    @Override
    public String toString(){
        // Prints the raw balance in minor units, not the formatted value.
        String result = "";
        result += "Currency: " + currency.getStringCode() + "\n";
        result += "Balance: " + balance + "\n";
        result += "Applet Version: " + BinaryUtils.encode(appletVersion) + "\n";
        result += "Applet Serial Number: " + BinaryUtils.encode(appletSerialNumber) + "\n";
        result += "Batch Id: " + BinaryUtils.encode(batchId);
        return result;
    }
}
