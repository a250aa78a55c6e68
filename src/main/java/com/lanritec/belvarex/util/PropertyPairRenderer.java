package com.lanritec.belvarex.util;

public class PropertyPairRenderer {
    
    private static final String VERSION = "$Id: PropertyPairRenderer.java 191959 2016-05-10 13:15:55Z RileyParker $";
    
    private final static String OBFUSCATED_PW = "*****";
    private final static String PASSWORD_SEARCH_TEXT = "password";
    
    /**
     * A simple helper method to display property pairs as text.
     *
     * @param key
     * @param value
     * @return The standard output form for a pair.
     */
    public static String render(String key, String value) {
        StringBuilder sb = new StringBuilder();
        sb.append(key).append("=");
        // Any key containing "password" in any case is masked, for example "db.Password=*****". A
        // null key throws NullPointerException, and a null value prints as "null".
        if (key.toLowerCase().contains(PASSWORD_SEARCH_TEXT)) {
            sb.append(OBFUSCATED_PW);
        } else {
            sb.append(value);
        }
        return sb.toString();
    }

}
