/*
 * Gives access to cryptographic helpers through one shared instance. Digest and one-way encryption
 * calls go straight to PRCryptoImpl, while the two format methods build readable reports about the
 * Java security environment. Both reports start with JCECapabilities policy text and list the
 * installed providers, numbered from one. Then, for each service name, they print its algorithms
 * and any aliases, each with a bracketed provider string. The full report covers every service
 * type JCECapabilities returns, and the summary covers only Cipher.
 */
package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.util.PRCryptoUtils;
import com.lanritec.belvarex.exec.internal.util.crypto.JCECapabilities;
import com.lanritec.belvarex.exec.internal.util.crypto.PRCryptoImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class PRCryptoUtilsImpl implements the Rules Crypto utility methods.
 *
 */
public class PRCryptoUtilsImpl implements PRCryptoUtils {
    /**
     * Version info.
     */
   private static final String VERSION =
        ModuleVersion.register("$Id: PRCryptoUtilsImpl.java 199677 2016-06-22 10:27:59Z JohnRoe $");

    /**
     * Private constructor per the singleton pattern.
     */
    private PRCryptoUtilsImpl()
    {
    }

    /**
     * Created once during class initialization, so getInstance needs no locking and returns the
     * same object on every call.
     */
    private static final PRCryptoUtils gInstance = new PRCryptoUtilsImpl();

    /**
     * Return the singleton instance of this class.
     * @return  the singleton instance
     */
    static public final PRCryptoUtils getInstance()
    {
        return gInstance;
    }

    /**
     * @see PRCrypto#digestString(String)
    */
    @Override
    public final String digestString (String aString) {
        // The one-argument form always passes method identifier 1, and callers that need another
        // method use the two-argument overload.
        return digestString(aString, 1);
    }

    /**
     * Create a digest of the aString with the given method.
     * @param  aString the string to digest
     * @param  aMethod  method identifier used in creating digest
     * @return  the digested string
     */
    @Override
    public final String digestString (String aString, int aMethod) {
        // Nothing is computed here: the result, and any failure, come from the PRCryptoImpl
        // singleton.
        return PRCryptoImpl.getInstance().digestString(aString, aMethod);
    }

    public final String encryptOneWay(String aInput) {
        return PRCryptoImpl.getInstance().encryptOneWay(aInput);
    }

    /**
     * Return the formatted capabilities information.
     * @see PREngine#formatJCECapabilityInfo 
     */
    @Override
    public String formatJCECapabilityInfo() {

        // The initial capacity of 8192 only sizes the buffer up front, and the builder grows if
        // the report runs longer.
        StringBuilder buf = new StringBuilder(8192);
        buf.append(JCECapabilities.formatPolicyInfo());

        // Providers are listed in the order Security.getProviders returns them, which is their
        // preference order, and are numbered from 1 rather than 0.
        Provider[] providers = Security.getProviders();
        buf.append("Providers").append(JCECapabilities.sLineSeparator);
        for (int jdx=0; jdx<providers.length; jdx++)
            buf.append("\t[").append(jdx+1).append("]\t").append(providers[jdx]).append(JCECapabilities.sLineSeparator);

        String[] services = JCECapabilities.getServiceTypes();

        for (int idx=0; idx<services.length; idx++) {
            buf.append(services[idx]).append(JCECapabilities.sLineSeparator);
            // TreeMap keeps keys in natural String order, so algorithms and aliases print sorted,
            // with uppercase before lowercase, whatever order JCECapabilities adds them in.
            Map algMap = new TreeMap();
            Map aliasMap = new TreeMap();
            // Fills both maps in place for this service, and each value is the text printed in
            // brackets before the name.
            JCECapabilities.getCryptoImplsByProvider(services[idx], algMap, aliasMap);

            Iterator itr = algMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String)itr.next();
                String hasProviders = (String)algMap.get(key);


                buf.append("\t[").append(hasProviders).append("]\t").append(key).append(JCECapabilities.sLineSeparator);
            }
            // The aliases heading is written only when at least one alias exists, so a service
            // without aliases ends right after its algorithm lines.
            if (aliasMap.size()>0) {
                buf.append("    aliases:").append(JCECapabilities.sLineSeparator);
                itr = aliasMap.keySet().iterator();
                while (itr.hasNext()) {
                    String key = (String)itr.next();
                    String hasProviders = (String)aliasMap.get(key);

                    buf.append("\t[").append(hasProviders).append("]\t").append(key).append(JCECapabilities.sLineSeparator);
                }
            }

        }

        return buf.toString();
    }

    /**
     * Return the formatted capabilities information for the Cipher service.
     *
     * @see PREngine#formatJCECapabilityInfo
     */
    @Override
    public String formatJCESummaryCapabilityInfo()
    {
        StringBuilder buf = new StringBuilder( 8192 );

        buf.append( JCECapabilities.formatPolicyInfo() );

        Provider[] providers = Security.getProviders();

        buf.append( "Providers" ).append( JCECapabilities.sLineSeparator );
        for( int jdx = 0; jdx < providers.length; jdx++ ) {
            buf.append( "\t[" ).append( jdx + 1 ).append( "]\t" ).append( providers[ jdx ] ).append
                ( JCECapabilities.sLineSeparator );
        }

        // Uses the same layout as formatJCECapabilityInfo, but the service loop runs over this
        // one-element array, so only Cipher algorithms and aliases follow the provider list.
        String sServiceNames[] = { "Cipher" };
        String serviceName;
        for( int idx = 0; idx < sServiceNames.length; idx++ ) {
            serviceName = sServiceNames[ idx ];
            buf.append( serviceName ).append( JCECapabilities.sLineSeparator );
            Map algMap = new TreeMap();
            Map aliasMap = new TreeMap();
            JCECapabilities.getCryptoImplsByProvider( serviceName, algMap, aliasMap );

            Iterator itr = algMap.keySet().iterator();
            while( itr.hasNext() ) {
                String key = (String) itr.next();
                String hasProviders = (String) algMap.get( key );
                buf.append( "\t[" ).append( hasProviders ).append( "]\t" ).append( key )
                    .append( JCECapabilities.sLineSeparator );
            }
            if( aliasMap.size() > 0 )
            {
                buf.append( "    aliases:" ).append( JCECapabilities.sLineSeparator );
                itr = aliasMap.keySet().iterator();
                while( itr.hasNext() ) {
                    String key = (String) itr.next();
                    String hasProviders = (String) aliasMap.get( key );

                    buf.append( "\t[" ).append( hasProviders ).append( "]\t" ).append( key )
                                 .append( JCECapabilities.sLineSeparator );
                }
            }
        }

        return buf.toString();
    }

}
