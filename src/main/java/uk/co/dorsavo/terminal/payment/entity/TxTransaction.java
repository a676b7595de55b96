/*
 * Mutable record of one payment transaction: reference, timestamp, currency code, amount and new
 * balance as strings, applet serial number, terminal details and an uploaded flag. Only
 * getCurrencySymbol does work beyond field access, resolving the stored code through
 * CurrencyManager and then CurrencyFormatter. toString gives a multi-line text dump of most
 * fields.
 */
package uk.co.dorsavo.terminal.payment.entity;

import uk.co.dorsavo.terminal.currency.CurrencyFormatter;
import uk.co.dorsavo.terminal.currency.CurrencyManager;
import uk.co.dorsavo.terminal.currency.TxCurrency;

public class TxTransaction {
    /**
     * Separate from reference; getId and setId use it, but toString prints reference under the
     * label "id".
     */
    private int _id;
    private int reference;
    private long timestamp;
    private String currencyCode;
    /**
     * Held as a string, not a minor-unit long as in Amount, so no fraction-digit scaling happens
     * in this class.
     */
    private String amount;
    private String appletSerialNumber;
    private String terminalTag;
    private String terminalType;
    private String terminalLocation;
    private String newBalance;
    /**
     * Defaults to false until setUploaded is called.
     */
    private boolean uploaded;

    public int getId() {
        return _id;
    }

    public void setId(int _id) {
        this._id = _id;
    }

    public int getReference() {
        return reference;
    }

    public void setReference(int reference) {
        this.reference = reference;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Looks the currency up again on each call from currencyCode; with currencyCode unset, the
     * result depends on how CurrencyManager handles a null code.
     */
    public String getCurrencySymbol() {
        TxCurrency currency = CurrencyManager.getCurrencyManager().getCurrency(currencyCode);
        return CurrencyFormatter.getCurrencyFormatter().getSymbol(currency);
    }

    public void setCurrencyCode(String currency) {
        this.currencyCode = currency;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAppletSerialNumber() {
        return appletSerialNumber;
    }

    public void setAppletSerialNumber(String appletSerialNumber) {
        this.appletSerialNumber = appletSerialNumber;
    }

    public String getTerminalTag() {
        return terminalTag;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public void setTerminalTag(String terminalTag) {
        this.terminalTag = terminalTag;
    }

    public String getTerminalLocation() {
        return terminalLocation;
    }

    public void setTerminalLocation(String terminalLocation) {
        this.terminalLocation = terminalLocation;
    }

    public String getNewBalance() {
        return newBalance;
    }

    public void setNewBalance(String newBalance) {
        this.newBalance = newBalance;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }


    /**
     * Builds one line per field joined by newlines, with no newline after the last; terminalType
     * and _id are left out and uploaded is labelled "synced".
     */
    @Override
    public String toString() {
        String result = "";
        result += "id: " + this.reference + "\n";
        result += "timestamp: " + timestamp + "\n";
        result += "currency: " + currencyCode + "\n";
        result += "amount: " + amount + "\n";
        result += "applet serial number: " + appletSerialNumber + "\n";
        result += "terminal tag: " + terminalTag + "\n";
        result += "terminal location: " + terminalLocation + "\n";
        result += "new balance: " + newBalance + "\n";
        result += "synced: " + this.uploaded;
        return result;
    }
}
