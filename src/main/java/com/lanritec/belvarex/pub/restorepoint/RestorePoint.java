package com.lanritec.belvarex.pub.restorepoint;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * This class defines properties that apply to restore points.
 */
public class RestorePoint extends HistoryPoint {

    public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp";
    public static final String VERSION = ModuleVersion
            .register("$Id: RestorePoint.java 0 2019-10-10 14:59:55Z - $");

    /**
     * Shared by all instances; the synchronized static methods keep access to it and to prefix
     * serialised.
     */
    private static final Random rand = new Random();

    private static final long serialVersionUID = 1L;

    /**
     * Memo msg prefix for history.
     */
    public static final String HISTORY_MEMO_PREFIX = "Rolled back to restore point ";

    protected String name;
    protected String label;

    // Used as the prefix for restore point names.
    protected static String prefix = "RP";

    /**
     * Construct a RestorePoint object using the current timestamp.
     *
     * @param label
     *            optional user friendly name
     * @param createOperator
     *            the operator id of the operator creating the restore point
     */
    public RestorePoint(String label, String createOperator) {
        this(label, createOperator, null);
    }

    /**
     * Construct a RestorePoint object.
     *
     * @param label
     *            optional user friendly name
     * @param createOperator
     *            the operator id of the operator creating the restore point
     * @param timestamp
     *            the timestamp to use when generating the unique name
     */
    public RestorePoint(String label, String createOperator, Date timestamp) {
        // The timestamp is fixed before the name is built, because the name encodes it; a null
        // timestamp means "now".
        this.timestamp = (timestamp == null) ? new Date() : timestamp;
        this.name = generateUniqueName(this.timestamp);
        // Label and operator are normalised to empty strings, so equals and hashCode only meet a
        // null label after setName-style changes elsewhere.
        this.label = (label == null) ? "" : label;
        this.createOperator = (createOperator == null) ? "" : createOperator;
    }

    /**
     * Generate a name that is ASCII, reasonably short and very likely to be
     * unique.
     *
     * @return the prefix and an underscore followed by a generated string
     */
    protected synchronized static String generateUniqueName(Date date) {
        // format based on ISO string with period seperators
        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'kkmmss.SSS");
        // Example: 10 Oct 2019 14:59:55.123 gives "RP_20191010T145955.123_" plus the random part.
        // The pattern uses kk, so hours run 1 to 24 and midnight prints as 24.
        return prefix + "_" + df.format(date) + "_" + genRandomString();
    }

    /**
     * Generate a random string of up to four characters from [0-9a-z]. While this
     * randomization is not secure, it is highly unlikely to result in duplicate
     * names.
     *
     * @return up to four randomly chosen base 36 digits
     */
    private synchronized static String genRandomString() {
        // four alphanumeric chars base 36
        int randNum = rand.nextInt((int) (Math.pow(36, 4)) - 1);
        // No zero padding: 35 gives "z", so the suffix can be one to four characters long.
        return Integer.toString(randNum, 36);
    }

    /**
     * Get the name of the restore point.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of the restore point.
     *
     * @param name
     *            the new name for the restore point
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the optional label of the restore point.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns if equal to specified HistoryPoint
     *
     * @param obj
     *            possibly a HistoryPoint
     * @return If obj is a RestorePoint and all fields match return true
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof RestorePoint)) {
            return false;
        }
        RestorePoint other = (RestorePoint) obj;
        // name, timestamp and createOperator are dereferenced without checks; a null name set
        // through setName makes this throw.
        return (this.name.equals(other.name)
                && this.timestamp.equals(other.timestamp)
                && this.labelMatches(other.label)
                && this.createOperator.equals(other.createOperator));
    }

    // A null label only matches a null label; handled separately to avoid
    // a null pointer exception.
    private boolean labelMatches(String other) {
        if (this.label == null) {
            return (other == null);
        }
        return this.label.equals(other);
    }

    /**
     * RestorePoint hashCode method
     *
     * @return int hash code
     */
    @Override
    public int hashCode() {
        int labelHash = (this.label == null) ? 0 : this.label.hashCode();
        // Uses the same fields as equals, so equal restore points hash alike; the sum may
        // overflow, which is harmless for a hash.
        return (this.name.hashCode() + this.timestamp.hashCode() + labelHash + this.createOperator
                .hashCode());
    }

    /**
     * String representation of a RestorePoint
     *
     * @return the values of name, label and createOperator
     */
    @Override
    public String toString() {
        return name + " " + label + " " + createOperator;
    }

    /**
     * History Memo string.
     */
    @Override
    public String getMemoMessage() {
        // The memo includes the current name, so it changes after setName.
        return HISTORY_MEMO_PREFIX + this.getName();
    }

}
