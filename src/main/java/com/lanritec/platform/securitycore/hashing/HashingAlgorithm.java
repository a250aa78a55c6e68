/*
 * Lists the supported hashing algorithms, each paired with a numeric code and a name, and maps
 * either form back to its constant by a linear search over values(). Input that matches no
 * constant raises IllegalArgumentException.
 */
package com.lanritec.platform.securitycore.hashing;

public enum HashingAlgorithm {


    UNKNOWN(-1,"UNKNOWN" ),

    ONEWAY(0, "ONEWAY"),
    PORTABLE(1, "PORTABLE"),
    SITE_SPECIFIC(2, "SITE_SPECIFIC"),
    PORTABLE_V5(3, "PORTABLE_V5") ,
	ONEWAY_SHA1(4, "SHA-1"),
	ONEWAY_SHA256(5, "SHA-256"),
	ONEWAY_SHA512(6, "SHA-512"),
	ONEWAY_BCRYPT(7, "BCRYPT"),
	AWS(8, "AWS");

    int value = 0;
    String sValue = null;

    HashingAlgorithm(int aValue, String sValue) {
        value = aValue;
        this.sValue = sValue;
    }

    public int getValue() {
        return value;
    }

    public String getSValue() {
        return sValue;
    }

    /**
     * Matches on the numeric code, so 5 returns ONEWAY_SHA256 and -1 returns UNKNOWN.
     */
    public static HashingAlgorithm getHashingAlgorithm(int aType) {
        for (HashingAlgorithm hashingAlgorithm : HashingAlgorithm.values()) {
            if (hashingAlgorithm.getValue() == aType) {
                return hashingAlgorithm;
            }
        }

        throw new IllegalArgumentException("Unsupported Hash Algorithm Type " + aType);
    }

    /**
     * Compares against the name, not the constant, ignoring case: "sha-256" returns ONEWAY_SHA256
     * while "ONEWAY_SHA256" throws, and a null name matches nothing and throws.
     */
    public static HashingAlgorithm getHashingAlgorithm(String algoName) {
        for (HashingAlgorithm hashingAlgorithm : HashingAlgorithm.values()) {
            if (hashingAlgorithm.getSValue().equalsIgnoreCase(algoName)) {
                return hashingAlgorithm;
            }
        }

        throw new IllegalArgumentException("Unsupported Hash Algorithm Type" + algoName);
    }

}
