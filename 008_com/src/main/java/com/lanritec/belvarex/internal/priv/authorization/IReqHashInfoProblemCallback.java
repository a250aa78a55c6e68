package com.lanritec.belvarex.internal.priv.authorization;

/*
 * Defines a way to notify external callers about RequestorHashInformation errors/misconfigurations.
 */
public interface IReqHashInfoProblemCallback
  {
    /**
     * Callers should expect the operation that triggered the call to throw IllegalStateException
     * afterwards.
     */
    public static final String VERSION = "$Id: IReqHashInfoProblemCallback.java 91647 2014-06-02 13:07:03Z MartinGray $";

    /**
     * Called when hash context lookup fails, ie. when hash information for the given access group does not exist
     */
    void onHashContextLookupFailure(RequestorHashInformation aReqHashInfo, String aAccessGroup);
}
