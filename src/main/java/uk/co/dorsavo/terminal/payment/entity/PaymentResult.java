/*
 * Mutable result holder for a payment: a success flag, TXnCounter list, TxTransaction, message and
 * response APDU kept as a string. The APDU can be set from bytes, turned into that string by
 * BinaryUtils.encode, or from a string stored as is.
 */
package uk.co.dorsavo.terminal.payment.entity;

import java.util.ArrayList;
import java.util.List;

import uk.co.dorsavo.terminal.common.utils.BinaryUtils;
import uk.co.dorsavo.terminal.ncounters.TXnCounter;

public class PaymentResult {
    private boolean success;
    /**
     * Starts as an empty list, so the getter returns null only if setUpdatedNCounters was passed
     * null.
     */
    private List<TXnCounter> updatedNCounters = new ArrayList<>();
    private TxTransaction transaction;
    private String message;
    private String responseApdu;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<TXnCounter> getUpdatedNCounters() {
        return updatedNCounters;
    }

    public void setUpdatedNCounters(List<TXnCounter> updatedNCounters) {
        this.updatedNCounters = updatedNCounters;
    }

    public TxTransaction getTransaction() {
        return transaction;
    }

    public void setTransaction(TxTransaction transaction) {
        this.transaction = transaction;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResponseApdu(byte[] bApdu) {
        this.responseApdu = BinaryUtils.encode(bApdu);
    }

    public void setResponseApdu(String sApdu) {
        this.responseApdu = sApdu;
    }

    public String getResponseApdu() {
        return responseApdu;
    }
}
