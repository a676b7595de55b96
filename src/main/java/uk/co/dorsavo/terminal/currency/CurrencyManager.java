package uk.co.dorsavo.terminal.currency;

import java.io.UnsupportedEncodingException;
import java.util.Currency;
import java.util.TreeMap;

/**
 * This class keeps a list of factorized currencies instances.
 * It also can find by itself the number of decimals for a given
 * currency. Additionally, this class guarantees immutability
 * of currency objects.
 */
public class CurrencyManager {
	
	private static final CurrencyManager instance = new CurrencyManager();
	/**
	 * Entries are added on first request and never removed, so each code maps to one instance for
	 * the life of the process.
	 */
	private final TreeMap<String, TxCurrency> pool;
	
	private CurrencyManager() {
		this.pool = new TreeMap<String, TxCurrency>();
	}

	/**
	 * @return the unique instance of the CurrencyManager class.
	 */
	public static CurrencyManager getCurrencyManager() {
		return instance;
	}
	
	/**
	 * Creates a currency from a string containing
	 * the currency code: "EUR", "USD", "DEM", and such.
	 * @param stringCode is the 3-digit currency code.
	 * @return is the instance of the currency requested.
	 */
	public TxCurrency getCurrency(String stringCode) {
		return findCurrencyFromPool(stringCode);
	}
	
	/**
	 * Creates a currency from an array of bytes containing
	 * the currency code "EUR", "USD", "DEM", and such in ascii code.
	 * @param byteCode is the array of bytes
	 * @return is the instance of the currency requested.
	 */
	public TxCurrency getCurrency(byte[] byteCode) {
		String currencyCode = getStringCodeFromBytes(byteCode);
		return findCurrencyFromPool(currencyCode);
	}
	
	/**
	 * Recieves a currency code as string and returns
	 * an instance of the requested currency. The 
	 * reference to this instance is always the same, i.e.:
	 * t = getCurrency("EUR") and t = getCurrency("EUR") return 
	 * the same reference to the same object. 
	 * @param currencyCode is the 3-digit string representing the currency.
	 * @return is the factorized TxCurrency instance representing the wanted currency.
	 */
	private TxCurrency findCurrencyFromPool(String currencyCode) {
		if (this.pool.containsKey(currencyCode)) {
			return this.pool.get(currencyCode);
		} else {
			TxCurrency currency = new TxCurrency();
			currency.setStringCode(currencyCode);
			// The string code must be set before this call, because the digit lookup reads it back
			// from the instance.
			currency.setFractionDigits(getFractionDigits(currency));
			this.pool.put(currencyCode, currency);
			return this.pool.get(currencyCode);
		}		
	}
	
	
	/**
	 * Gets an array of bytes that should contain 
	 * an ascii string with the currency code
	 * and returns the string this represents.
	 * @param byteCode is an array of bytes containing the 
	 * ascii representation of the currency code.
	 * @return is a string containing the ascii-code converted to string.
	 * Returns null if an exception is produced in the transformation. 
	 */
	private String getStringCodeFromBytes(byte[] byteCode) {
		String result = null;
		try {
			// Every Java platform supports US-ASCII, so the catch is not expected to run and a
			// null result is not expected here.
			result = new String(byteCode, "US-ASCII");	
		} catch (UnsupportedEncodingException ex) {
		}
		return result;
	}

	
	/**
	 * Returns the number of decimal digits used to denominate the currency. 
	 * If java.util.Currency does not know the currency, a hardcoded 
	 * number of digits is used instead. 
	 * @param  currency		is the description of the currency
	 * @return is the number of decimals in the currency
	 */
	private int getFractionDigits(TxCurrency currency) {
		int fractionDigits = 0;
		try {
			fractionDigits = Currency.getInstance(currency.getStringCode()).getDefaultFractionDigits();
			// Currency reports -1 for codes without a minor unit; these are stored as 0 decimals.
			if (fractionDigits == -1) fractionDigits = 0;
		} catch (RuntimeException ex) {
			// Codes unknown to java.util.Currency, such as "OMC" and "SQD", take their digits from
			// the hard-coded table.
			fractionDigits = findHardcodedDigits(currency);
		}
		return fractionDigits;
	}
	
	/**
	 * Every branch returns 2, so any code unknown to java.util.Currency gets two decimals.
	 */
	private int findHardcodedDigits(TxCurrency currency) {
		String currencyCode = currency.getStringCode();
		int digits = 0;
		if (currencyCode.equals("OMC")) {
			digits = 2; 
		} else if (currencyCode.equals("SQD")) {
			digits = 2;
		} else {
			digits = 2; // default number of digits 
		}
		return digits;
	}
	
}
