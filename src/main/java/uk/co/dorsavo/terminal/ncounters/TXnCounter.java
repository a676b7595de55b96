/*
 * Holds one n-counter's fields, filled by either constructor or by the setters. It writes part of
 * them into a caller's byte buffer with serialise, which NCountersBatch calls once per counter.
 * The issuer and merchant unit arrays are each read as a 3-byte ASCII currency code followed by a
 * step value, and the getters below decode these. The keys, ids, dates, narrative and expected
 * value are carried on the object but not written by serialise.
 */
package uk.co.dorsavo.terminal.ncounters;

import uk.co.dorsavo.terminal.common.utils.BinaryUtils;
import uk.co.dorsavo.terminal.common.utils.Constants;

public class TXnCounter {

    private boolean bcd;

    /**
     * WARNING - this field is NOT serialised
     */
    private byte[] ncXn; // nCXn (key)

    private int nCId = 0; // db id

    private byte[] batchId;
    private byte[] nCIssuerKeyID;
    private byte[] nCIssuerKey;
    private byte[] nCSeed;
    private short nCLength;
    private byte[] nCIssuerUnit;
    private byte[] nCMerchantUnit;
    private byte[] nCValue;
    private short nCStepsUsed;
    /**
     * Both constructors set this from nCLength with a byte cast, so lengths above 127 read back
     * negative, e.g. 200 becomes -56.
     */
    private byte nCLoc;

    private short nCRedeemedSteps = 0;

    /**
     * Number of steps user wants used
     */
    private short steps = 0;

    /**
     * Starts as an 8-byte array of zeros; only the getter and setter touch it.
     */
    private byte[] expectedValue = new byte[8];

    /**
     * These public fields are also reachable through getters and setters; the shorter constructor
     * and the no-arg constructor leave them at 0 and null.
     */
    public short creationDate;
    public short validitySpan;
    public byte[] narrative = null;

    /**
     * Leaves the arrays null, so serialise and the unit getters throw NullPointerException until
     * nCSeed, both units and nCValue are set.
     */
    public TXnCounter() {

    }

    /**
     * Copies the array references as given, without copying them; creationDate and validitySpan
     * stay 0.
     */
    public TXnCounter(int nCId, byte[] batchId, byte[] nCIssuerKeyID, byte[] nCIssuerKey, byte[] nCSeed,
            byte[] nCIssuerUnit, byte[] nCMerchantUnit, short nCLength, short nCStepsUsed, byte[] nCValue,
            short nCRedeemedSteps, byte[] narrativeBytes) {
        this.nCId = nCId;
        this.batchId = batchId;
        this.nCIssuerKeyID = nCIssuerKeyID;
        this.nCIssuerKey = nCIssuerKey;
        this.nCStepsUsed = nCStepsUsed;
        this.nCSeed = nCSeed;
        this.nCLength = nCLength;
        this.nCIssuerUnit = nCIssuerUnit;
        this.nCMerchantUnit = nCMerchantUnit;
        this.nCValue = nCValue;
        this.nCRedeemedSteps = nCRedeemedSteps;
        this.nCLoc = (byte) nCLength;
        this.narrative = narrativeBytes;
    }

    /**
     * Same as the constructor above, plus the creation date and validity span.
     */
    public TXnCounter(int nCId, byte[] batchId, byte[] nCIssuerKeyID, byte[] nCIssuerKey, byte[] nCSeed,
            byte[] nCIssuerUnit, byte[] nCMerchantUnit, short nCLength, short nCStepsUsed, byte[] nCValue,
            short nCRedeemedSteps, byte[] narrativeBytes, short nCreationDate, short nValiditySpan) {
        this.nCId = nCId;
        this.batchId = batchId;
        this.nCIssuerKeyID = nCIssuerKeyID;
        this.nCIssuerKey = nCIssuerKey;
        this.nCStepsUsed = nCStepsUsed;
        this.nCSeed = nCSeed;
        this.nCLength = nCLength;
        this.nCIssuerUnit = nCIssuerUnit;
        this.nCMerchantUnit = nCMerchantUnit;
        this.nCValue = nCValue;
        this.nCRedeemedSteps = nCRedeemedSteps;
        this.nCLoc = (byte) nCLength;
        this.narrative = narrativeBytes;
        this.creationDate = nCreationDate;
        this.validitySpan = nValiditySpan;
    }

    /**
     * Takes a populated n-Counter and serialises data to param 'buf', starting at
     * index param 'ptr'
     *
     * @param buf the destination buffer
     * @param ptr the start index in the buffer
     * @return new index after n-Counter serialisation
     * @throws Exception if a field is out of its allowed range
     */
    public int serialise(byte[] buf, int ptr) throws Exception {

        // All range checks run before any byte is written, so a failing check leaves buf
        // unchanged.
        if ((nCSeed.length < 1) || (nCSeed.length > 8)) {
            throw new Exception("seed.Length must be between 1 & 8");
        }

        if ((nCLength < 4) || (nCLength > 255)) {
            throw new Exception("nCount.Length must be between 4 & 255");
        }

        // Only an upper bound of SIZE_AMOUNT_64BITS (11) bytes is checked; a short unit is
        // accepted here.
        if ((nCIssuerUnit.length > Constants.SIZE_AMOUNT_64BITS) || (nCMerchantUnit.length > Constants.SIZE_AMOUNT_64BITS)) {
            throw new Exception("Issuer and Merchant Amounts must be 6 bytes in length");
        }

        if ((nCValue.length < 4) || (nCValue.length > 8)) {
            throw new Exception("value.Length must be between 4 & 8");
        }

        if ((steps < 0) || (steps > 255)) {
            throw new Exception("steps field must be between 0 & 255");
        }

        if (narrative != null) {
            if (narrative.length > 126) {
                throw new Exception("narrative should be less than 126 chars long");
            }

        }

        // The layout is seed length, seed, nCLength, issuer unit, merchant unit, value length,
        // value, steps. For example, a 4-byte seed, two 6-byte units and an 8-byte value take
        // 1+4+1+6+6+1+8+1 = 28 bytes.
        buf[ptr++] = (byte) (nCSeed.length & 0xFF);
        System.arraycopy(nCSeed, 0, buf, ptr, nCSeed.length);
        ptr += nCSeed.length;

        // nCLength fits in one byte because the check above limits it to 4 to 255.
        buf[ptr++] = (byte) (nCLength & 0xFF);

        // The units are written with no length byte, so their lengths must be known to whoever
        // reads the buffer.
        System.arraycopy(nCIssuerUnit, 0, buf, ptr, nCIssuerUnit.length);
        ptr += nCIssuerUnit.length;

        System.arraycopy(nCMerchantUnit, 0, buf, ptr, nCMerchantUnit.length);
        ptr += nCMerchantUnit.length;

        buf[ptr++] = (byte) (nCValue.length & 0xFF);

        System.arraycopy(nCValue, 0, buf, ptr, nCValue.length);
        ptr += nCValue.length;

        buf[ptr++] = (byte) (steps & 0xFF);

        // Returns the index just past the steps byte; if buf is too short, an
        // ArrayIndexOutOfBoundsException leaves it partly written.
        return ptr;

    }

    public byte[] getnCXn() {
        return ncXn;
    }

    public void setnCXn(byte[] nCXn) {
        this.ncXn = nCXn;
    }

    public int getnCId() {
        return nCId;
    }

    public void setnCId(int nCId) {
        this.nCId = nCId;
    }

    public byte[] getBatchId() {
        return batchId;
    }

    public void setBatchId(byte[] batchId) {
        this.batchId = batchId;
    }

    public byte[] getnCIssuerKeyID() {
        return nCIssuerKeyID;
    }

    public void setnCIssuerKeyID(byte[] nCIssuerKeyID) {
        this.nCIssuerKeyID = nCIssuerKeyID;
    }

    public byte[] getnCIssuerKey() {
        return nCIssuerKey;
    }

    public void setnCIssuerKey(byte[] nCIssuerKey) {
        this.nCIssuerKey = nCIssuerKey;
    }

    public byte[] getnCSeed() {
        return nCSeed;
    }

    public void setnCSeed(byte[] nCSeed) {
        this.nCSeed = nCSeed;
    }

    public short getnCLength() {
        return nCLength;
    }

    public void setnCLength(short nCLength) {
        this.nCLength = nCLength;
    }

    public byte[] getnCIssuerUnit() {
        return nCIssuerUnit;
    }

    public void setnCIssuerUnit(byte[] nCIssuerUnit) {
        this.nCIssuerUnit = nCIssuerUnit;
    }

    public byte[] getnCMerchantUnit() {
        return nCMerchantUnit;
    }

    public void setnCMerchantUnit(byte[] nCMerchantUnit) {
        this.nCMerchantUnit = nCMerchantUnit;
    }

    public byte[] getnCValue() {
        return nCValue;
    }

    public void setnCValue(byte[] nCValue) {
        this.nCValue = nCValue;
    }

    public short getnCStepsUsed() {
        return nCStepsUsed;
    }

    public void setnCStepsUsed(short nCStepsUsed) {
        this.nCStepsUsed = nCStepsUsed;
    }

    public byte getnCLoc() {
        return nCLoc;
    }

    public void setnCLoc(byte nCLoc) {
        this.nCLoc = nCLoc;
    }

    public short getnCRedeemedSteps() {
        return nCRedeemedSteps;
    }

    public void setnCRedeemedSteps(short nCRedeemedSteps) {
        this.nCRedeemedSteps = nCRedeemedSteps;
    }

    public byte[] getExpectedValue() {
        return expectedValue;
    }

    public void setExpectedValue(byte[] expectedValue) {
        this.expectedValue = expectedValue;
    }

    public short getSteps() {
        return steps;
    }

    public void setSteps(short steps) {
        this.steps = steps;
    }

    /**
     * Builds a multi-line text dump for display; it calls getMerchantStepVal, so a null or short
     * merchant unit makes it throw. The issuer key and value bytes are not included.
     */
    public String toFriendlyString() {
        String res = "";
        res += "==== n-Counter ID: " + nCId + "\n";

        res += "batchId: " + BinaryUtils.encode(batchId) + "\n";
        res += "nCIssuerKeyID: " + BinaryUtils.encode(nCIssuerKeyID) + "\n";
        res += "nCSeed: " + BinaryUtils.encode(nCSeed) + "\n";
        res += "nCIssuerUnit: " + BinaryUtils.encode(nCIssuerUnit) + "\n";
        res += "nCMerchantUnit: " + BinaryUtils.encode(nCMerchantUnit) + "(" + getMerchantStepVal() + ")" + "\n";
        res += "nCLength: " + nCLength + "\n";

        res += "nCStepsUsed: " + nCStepsUsed + "\n";
        res += "nCRedeemedSteps: " + nCRedeemedSteps + "\n";
        if (narrative == null) {
            res += "narrative: NULL\n";
        } else {
            res += "narrative: " + BinaryUtils.encode(narrative) + "\n";
        }

        res += "creation date: " + creationDate + "\n";
        res += "validity: " + validitySpan + "\n";

        res += "====";

        return res;
    }

    /**
     * Skips the 3-byte currency code and decodes the rest. A 6-byte unit leaves 3 bytes, decoded
     * as BCD; an 11-byte unit leaves 8 bytes, decoded with getBytesAsLong. A unit shorter than 3
     * bytes throws NegativeArraySizeException.
     */
    public long getMerchantStepVal() {
        long res = 0;
        byte[] val = new byte[nCMerchantUnit.length - 3];
        System.arraycopy(nCMerchantUnit, 3, val, 0, val.length);
        // 3 bytes are BCD encoded, longer values are binary
        if (val.length == 3) {
            res = BinaryUtils.BCDtoInt(val);
        } else {
            res = BinaryUtils.getBytesAsLong(val);
        }
        return res;
    }

    public short getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(short creationDate) {
        this.creationDate = creationDate;
    }

    public short getValiditySpan() {
        return validitySpan;
    }

    /**
     * Sets validitySpan, the field returned by getValiditySpan.
     */
    public void setValidity(short validity) {
        this.validitySpan = validity;
    }

    public byte[] getNarrative() {
        return narrative;
    }

    public void setNarrative(byte[] narrative) {
        this.narrative = narrative;
    }

    /**
     * Always decodes bytes 3 to 5 as BCD, whatever the unit length, so the issuer unit needs at
     * least 6 bytes and a longer binary value is not read in full.
     */
    public int getIssuerStepVal() {
        byte[] val = new byte[3];
        System.arraycopy(nCIssuerUnit, 3, val, 0, 3);

        return BinaryUtils.BCDtoInt(val);
    }

    /**
     * The arraycopy sits outside the try, so a unit shorter than 3 bytes throws instead of
     * returning "N/A"; "N/A" covers only a failed decode.
     */
    public String getMerchantCurrencyCode() {
        byte[] code = new byte[3];
        System.arraycopy(nCMerchantUnit, 0, code, 0, 3);

        try {
            return new String(code, "US-ASCII");
        } catch (Exception e) {
            return "N/A";
        }
    }

    /**
     * Same decoding as getMerchantCurrencyCode, applied to the issuer unit.
     */
    public String getIssuerCurrencyCode() {
        byte[] code = new byte[3];
        System.arraycopy(nCIssuerUnit, 0, code, 0, 3);

        try {
            return new String(code, "US-ASCII");
        } catch (Exception e) {
            return "N/A";
        }
    }
}
