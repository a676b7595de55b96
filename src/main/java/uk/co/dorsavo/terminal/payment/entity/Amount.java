package uk.co.dorsavo.terminal.payment.entity;

import java.math.BigDecimal;
import java.text.NumberFormat;

import uk.co.dorsavo.terminal.currency.CurrencyFormatter;
import uk.co.dorsavo.terminal.currency.CurrencyManager;
import uk.co.dorsavo.terminal.currency.TxCurrency;

/**
 * Holds an amount in the currency's minor units. Every derived value looks the currency up again
 * by code on each call, so the currency must be set before any of them is used.
 */
public class Amount {
    private long value; // represents an amount in the basic monetary unit of the currency (e.g. the amount in cents for EUR)
    private String currency; // currency code

	public long getValue() {
		return value;
	}
	
	public void setValue(long value) {
		this.value = value;
	}

    /**
     * Set the currency first, because the fraction digits come from it. With 2 digits, "12.34"
     * becomes 1234. longValue drops any extra digits, so "12.345" gives 1234.
     */
    public void setStringAmount(String stringAmount) {
        int fractionDigits = CurrencyManager.getCurrencyManager().getCurrency(currency).getFractionDigits();
        BigDecimal bdAmount = new BigDecimal(stringAmount).movePointRight(fractionDigits);
        value = bdAmount.longValue();
    }
	
	public String getCurrency() {
		return currency;
	}
	
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	// Get the currency symbol
	public String getCurrencySymbol() {
		TxCurrency txCurrency = CurrencyManager.getCurrencyManager().getCurrency(currency);
		return CurrencyFormatter.getCurrencyFormatter().getSymbol(txCurrency);
	}
	
	// Get the currency
	public TxCurrency getTxCurrency() {
		return CurrencyManager.getCurrencyManager().getCurrency(currency);
	}

    // Get the value formatted with the correct currency symbol
    public String getFormattedValue() {
        // Get the fraction digits for the currency
        double divisor = Math.pow(10, CurrencyManager.getCurrencyManager().getCurrency(currency).getFractionDigits());
        // NumberFormat that we are going to use
        NumberFormat numberFormat = NumberFormat.getInstance();
        // Only a minimum is set, so value 1234 with 2 digits prints 12.34 rather than 12.3. The
        // division is done in double.
        numberFormat.setMinimumFractionDigits(CurrencyManager.getCurrencyManager().getCurrency(currency).getFractionDigits());
        // Compose the output string
        return getCurrencySymbol()+ numberFormat.format(value / divisor);
    }

    // Get the value formatted with the correct number of fraction digits
    public String getStringValue() {
        // Get the fraction digits for the currency
        double divisor = Math.pow(10, CurrencyManager.getCurrencyManager().getCurrency(currency).getFractionDigits());
        // NumberFormat that we are going to use
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(CurrencyManager.getCurrencyManager().getCurrency(currency).getFractionDigits());
        // Compose the output string
        return numberFormat.format(value / divisor);
    }
}
