package uk.co.dorsavo.terminal.currency;

import java.util.Currency;

/**
 * Class containing methods to output
 * different representations of the currency.
 */
public class CurrencyFormatter {
	
	/**
	 * Created eagerly when the class loads; the class holds no state.
	 */
	private static final CurrencyFormatter instance = new CurrencyFormatter();
	
	private CurrencyFormatter() {}
	
	/**
	 * @return is the unique instance of the CurrencyFormatter class.
	 */
	public static CurrencyFormatter getCurrencyFormatter() {
		return instance;
	}
	
	/**
	 * Uses java.util.Currency class to find the currency symbol. 
	 * If it fails, uses another method to find the known symbols.
	 * In any case, tries to return a string representing the currency:
	 * the string will be the symbol or the string-code.  
	 * @param currency the currency which symbol should be returned.
	 * @return is a string with the currency symbol.
	 */
	public String getSymbol(TxCurrency currency) {
		String result = null;
		try {
			// Currency.getInstance throws IllegalArgumentException for codes it does not list, so
			// those codes fall through to the hard-coded table.
			result = Currency.getInstance(currency.getStringCode()).getSymbol();
		} catch (RuntimeException ex) {
			result = findHardcodedSymbol(currency);
		}
		return result;
	}
	
	/**
	 * Tries to return the hardcoded known string to
	 * represent a known currency.
	 * @param currency the currency which symbol should be returned
	 * @return is the string representing the currency.
	 */
	private String findHardcodedSymbol(TxCurrency currency) {
		String currencyCode = currency.getStringCode();
		String symbol = null;
		if (currencyCode.equals("OMC")) symbol = "cc";
		else if (currencyCode.equals("AID")) symbol = "MC";
		else symbol = currencyCode;	// default
		return symbol;
	}

}
