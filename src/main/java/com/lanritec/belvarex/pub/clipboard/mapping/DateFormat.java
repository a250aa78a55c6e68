package com.lanritec.belvarex.pub.clipboard.mapping;

/**
 * Date format options specified in {@link EntityMap} that can/should be used to determine the accepted format a date is presented during
 * serialization as well as the format dates get presented during serialization.
 *
 *
 *
 */
public enum DateFormat
{
    /**
     * toEnum matches on these strings, not on the constant names, so renaming a string changes
     * which input is accepted.
     */
    PEGA("Pega"), DEFAULT("Default");

    private final String format;

    /**
     * Default constructor.
     *
     * @param aFormat
     *            The specified format.
     */
    DateFormat(String aFormat)
    {
        format = aFormat;
    }

    /**
     * @return The date format.
     */
    public String getFormat()
    {
        return format;
    }

    /**
     * Transforms the specified string to its corresponding enum.
     *
     * @param aDateForamat
     *            The value to transform.
     * @return The enum corresponding to aDateForamat.
     * @throws IllegalArgumentException
     *             If aDateForamat is null or does not match any enum.
     */
    public static DateFormat toEnum(String aDateForamat)
    {
        // A null argument is rejected up front so the equalsIgnoreCase call below cannot throw a
        // NullPointerException.
        if(aDateForamat == null)
        {
            throw new IllegalArgumentException("Null value specified, not an accepted value for this enum.");
        }

        for(DateFormat lOption : DateFormat.values())
        {
            // The match ignores case, so "pega", "PEGA" and "Pega" all return PEGA.
            if(aDateForamat.equalsIgnoreCase(lOption.getFormat()))
            {
                return lOption;
            }
        }

        // Input that is not null but matches no entry fails here instead of returning null.
        throw new IllegalArgumentException("Specified value '" + aDateForamat + "' did not match any enum entry.");
    }
}
