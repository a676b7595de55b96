/*
 * Plain holder pairing a payment APDU string with a list of TXnCounter values; both start null.
 */
package uk.co.dorsavo.terminal.payment.entity;

import java.util.List;

import uk.co.dorsavo.terminal.ncounters.TXnCounter;

public class PaymentCommand {
	private String paymentAPDU;
	private List<TXnCounter> finalNCounters;
	
	public String getPaymentAPDU() {
		return paymentAPDU;
	}
	
	public void setPaymentAPDU(String paymentAPDU) {
		this.paymentAPDU = paymentAPDU;
	}
	
	public List<TXnCounter> getFinalNCounters() {
		return finalNCounters;
	}
	
	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public void setFinalNCounters(List<TXnCounter> finalNCounters) {
		this.finalNCounters = finalNCounters;
	}
}
