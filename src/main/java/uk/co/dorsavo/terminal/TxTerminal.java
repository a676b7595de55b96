package uk.co.dorsavo.terminal;

/**
 * Configures and represents a TX Terminal
 *
 */
public class TxTerminal {

    // A Field for storing a Merchant Unique IDentifier
    private String merchantUID;

    // A Field for storing the NFC Hardware Device ID assigned by the OS 
    private String terminalDeviceId;

    // A Field for storing a String representing the Terminal Type
    private String terminalType;

    /**
     * Stores the unique Terminal Tag (reference / slip number)
     * assigned to the terminal.
     * It can be something as simple as a number or a complete description
     * such as "Coffee Shop Register 1"
     */
    private String terminalTag;

    // a Field for storing a longer description for this terminal
    private String terminalDescription;

    // a Field for storing a Location for this terminal
    private String terminalLocation;

    // A Field to identify if this Terminal is active, default value = false
    private boolean active;

    // A Field to identify if this Terminal is a Replacement for a lost Terminal, default value = false
    private boolean replacement;

    // A Field for storing the last transaction reference that was generated for this terminal
    private int lastTransasctionRef;

    /**
     * Return the Terminal Device Id
     * @return
     */
    public String getTerminalDeviceId() {
        // Fields that are not set stay null; the two flags start false and the transaction
        // reference starts at 0, as Java defaults.
        return terminalDeviceId;
    }

    /**
     * Sets the NFC Hardware device id
     * @param deviceId
     */
    public void setTerminalDeviceId(String deviceId) {
        this.terminalDeviceId = deviceId;
    }

    /**
     * Returns a String representing the Terminal Type
     * @return String Tterminal type
     */
    public String getTerminalType() {
        return terminalType;
    }

    /**
     * Sets a String representing the Terminal Type
     * @param terminalType String
     */
    public void setTerminalType(final String terminalType) {
        this.terminalType = terminalType;
    }

    /**
     * Returns the terminal tag / slip reference
     * @return String terminal tag
     */
    public String getTerminalTag() {
        return terminalTag;
    }

    /**
     * Sets the terminal tag / slip reference
     * @param terminalTag String
     */
    public void setTerminalTag(final String terminalTag) {
        this.terminalTag = terminalTag;
    }

    /**
     * Returns the terminal description
     * @return String terminal description
     */
    public String getTerminalDescription() {
        return terminalDescription;
    }

    /**
     * Sets the terminal description
     * @param terminalDescription
     */
    public void setTerminalDescription(final String terminalDescription) {
        this.terminalDescription = terminalDescription;
    }

    /**
     * Returns the location of the terminal
     * @return String location
     */
    public String getTerminalLocation() {
        return terminalLocation;
    }

    /**
     * sets the location of the terminal
     * @param terminalLocation String
     */
    public void setTerminalLocation(final String terminalLocation) {
        this.terminalLocation = terminalLocation;
    }

    /**
     * Returns the Merchant Unique Identifier
     *
     * @return String representing the Merchant UID
     */
    public String getMerchantUID() {
        return merchantUID;
    }


    /**
     * Returns the formatted (without dashes) merchant UID.
     *
     * @return String representing the Merchant's formatted UID
     */
    public String getMerchantUIDFormatted() {

        // replaceAll takes a regular expression in which a lone dash is literal, so "AB-12-CD"
        // gives "AB12CD". Throws NullPointerException when no merchant UID has been set.
        return merchantUID.replaceAll("-", "");

    }


    /**
     * Sets the Merchant Unique IDentifier
     *
     * @param merchantUID a String containing the Merchant UID
     */
    public void setMerchantUID(String merchantUID) {
        this.merchantUID = merchantUID;
    }

    /**
     * Active / Inactive flag retrieval
     *
     * @return
     */
    public boolean isActive() {
        // False until setActive is called.
        return active;
    }

    /**
     * Active / Inactive flag setting
     *
     * @param active
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Get the Replacement flag
     *
     * @return
     */
    public boolean isReplacement() {
        // False until setReplacement is called.
        return replacement;
    }

    /**
     * Set the Replacement Flag
     *
     * @param replacement
     */
    public void setReplacement(boolean replacement) {
        this.replacement = replacement;
    }

    /**
     * Returns the Last Transaction Reference attached w/ this Terminal
     *
     * @return
     */
    public int getLastTransasctionRef() {
        // 0 until a reference is set; nothing in this class advances it.
        return lastTransasctionRef;
    }

    /**
     * Set Last Transaction Reference attached w/ this Terminal
     *
     * @param lastTransasctionRef native int
     */
    public void setLastTransasctionRef(int lastTransasctionRef) {
        // Stored as given, with no check against the previous value.
        this.lastTransasctionRef = lastTransasctionRef;
    }

}
