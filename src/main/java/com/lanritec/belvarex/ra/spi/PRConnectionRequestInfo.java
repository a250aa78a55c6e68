/*
 * Carries the user name and password of a connection request and compares requests by value,
 * treating two nulls as equal, so requests for the same credentials match.
 */
package com.lanritec.belvarex.ra.spi;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * Connection request info built from a PRConnectionSpecImpl: the user name and password a client
 * asks a connection for. Two request infos are equal when both values are equal.
 */
public class PRConnectionRequestInfo implements ConnectionRequestInfo {

    private String userName;

    private String password;

    public PRConnectionRequestInfo(String aUserName, String aPassword) {
        userName = aUserName;
        password = aPassword;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PRConnectionRequestInfo)) {
            return false;
        }
        PRConnectionRequestInfo other = (PRConnectionRequestInfo) obj;
        return isEqual(userName, other.userName) && isEqual(password, other.password);
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the non-null fields, with a null adding 0, so equal requests always
        // get equal codes. Swapped values such as ("a","b") and ("b","a") share a code but are not
        // equal.
        int hashcode = 0;
        if (userName != null) {
            hashcode += userName.hashCode();
        }
        if (password != null) {
            hashcode += password.hashCode();
        }
        return hashcode;
    }

    private static boolean isEqual(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
