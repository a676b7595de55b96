/*
 * User-facing result texts that the response classes copy into their message field, one per
 * response kind, plus a generic fallback and a card-compromise warning; two result kinds share the
 * same success text.
 */
package uk.co.dorsavo.terminal.payment.applet;

public class Errors
{

	public static final String INSUFFICIENT_FUNDS 			= "NOT ENOUGH FUNDS ON CARD";
	public static final String TRANSFER_RESULT_COUNTERS_V1	= "PAYMENT SUCCESSFUL";
	public static final String TRANSACTION_NOT_ALLOWED		= "TRANSACTION NOT ALLOWED";
	public static final String TRANSFER_RESULT_V0			= "PAYMENT SUCCESSFUL";
	public static final String WRONG_NCOUNTER_DATA			= "WRONG NCOUNTER DATA SENT";
	public static final String REQUEST_STR_LOAD_SUCCESSFUL	= "LOAD SUCCESSFUL";
	public static final String KEY_CURRENCY_MISMATCH		= "CURRENCY NOT SUPPORTED FOR THIS OPERATION";
	public static final String DEFAULT						= "UNKNOWN ERROR";
	/**
	 * The embedded newline splits this warning over two lines wherever it is shown.
	 */
	public static final String MASSIVE_BREACH				= "SYSTEM HAS BEEN COMPROMISED. PLEASE CONTACT THE CARD ISSUER URGENTLY.\nPLEASE DO NOT USE THIS CARD ANYMORE.";


}
