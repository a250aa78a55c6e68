package com.lanritec.belvarex.crypto;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class that contains methods to query installed Java Cryptography Extension (JCE) providers.
 *
 */
public class JCECapabilities
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Sample Vendor Corp.";

   public static final String VERSION = ModuleVersion.register("$Id: JCECapabilities.java,v 1.5 2006/04/26 21:10:59 devuser Exp $");
   static Class jceCapabilitiesClass;
   /**
    * The Class object is looked up once by name and cached in jceCapabilitiesClass. A failed
    * lookup surfaces as NoClassDefFoundError during class initialisation.
    */
   private static final LogHelper oLog = new LogHelper(jceCapabilitiesClass == null ? (jceCapabilitiesClass = classForName("com.lanritec.belvarex.crypto.JCECapabilities")) : jceCapabilitiesClass);

   /**
    * All members are static, so no instance is ever needed.
    */
   private JCECapabilities()
   { // prevent instantiation
   }
   /*
   * returns list of all Java Cryptography Extension (JCE) service types
   * present in the installed providers.
   */
  public static String[] getServiceTypes( )
  {
    // A TreeSet removes service types that several providers share and returns them sorted.
    Set result = new TreeSet( );
    Provider [] providers = Security.getProviders( );
    for( int i = 0; i < providers.length;  i++ )
    {
      Set keys = providers[i].keySet( );
      Iterator it = keys.iterator( );
      while ( it.hasNext( ) )
      {
        // A provider's keySet holds the String property names the provider registers. The cast
        // relies on those keys being Strings.
        String key = (String)it.next( );
        // Depending on the provider implementation, sometimes
        // a single provider may return multi-part keys like:
        //    MessageDigest.SHA-1 ImplementedIn
        // Keep only the first part here.
        key = key.split(" ")[0];
        // Get keys for the Cipher service when there's an "Alg.Alias".
        // For example, for key:
        //    "Alg.Alias.Cipher.ARCFOUR"
        // The service is "Cipher", not "Alg".
        if( key.startsWith( "Alg.Alias.") )
        {
          // Strip first occurrence of substring "Alg.Alias."
          key = key.substring( 10 );
        }
        // Get service type as substring to first occurrence of '.' (dot).
        int ix = key.indexOf( '.' );
        result.add( key.substring( 0, ix ) );
      }
    }
    // The result is sorted and has no duplicates. It is empty when no provider registers any key.
    return (String[] ) result.toArray( new String[result.size( )] );
  }
  /*
   * returns list of all Java Cryptography Extension (JCE) security
   * implementations available for serviceType present in the installed
   * providers.
   */
  public static String[] getCryptoImpls( String serviceType )
  {
    // A TreeSet merges names offered by more than one provider into one sorted entry.
    Set result = new TreeSet( );
    Provider [] providers = Security.getProviders( );
    for( int i = 0; i < providers.length;  i++ )
    {
      Set keys = providers[i].keySet( );
      Iterator it = keys.iterator( );
      while ( it.hasNext( ) )
      {
        String key = (String)it.next( );
        // Depending on the provider implementation, sometimes
        // a single provider may return multi-part keys like:
        //    MessageDigest.SHA-1 ImplementedIn
        // Keep only the first part here.
        key = key.split(" ")[0];
        if( key.startsWith( serviceType + ".") )
        { // serviceType found in key - get transformation
          // The +1 skips the dot after the service type. For example, "Cipher.AES" with
          // serviceType "Cipher" leaves "AES".
          result.add( key.substring( serviceType.length( ) + 1 ) );
        }
        else if( key.startsWith( "Alg.Alias." + serviceType + "." ) )
        { // serviceType found in aliased key - get transformation
          // 11 is the length of "Alg.Alias." plus the dot after the service type. For example,
          // with "Alg.Alias.Cipher.ARCFOUR" and serviceType "Cipher" the cut is at 6 + 11 = 17,
          // which leaves "ARCFOUR".
          result.add( key.substring( serviceType.length( ) + 11 ) );
        }
      }
    }
    return (String[] ) result.toArray( new String[result.size( )] );
  }
  /*
  * fills algMap and aliasMap with all Java Cryptography Extension (JCE) security
  * implementations and aliases available for serviceType present in the
  * installed providers, each mapped to the comma separated provider numbers.
  */
public static void getCryptoImplsByProvider( String serviceType, Map algMap, Map aliasMap )
 {
   Provider [] providers = Security.getProviders( );
   for( int i = 0; i < providers.length;  i++ )
   {
     // Provider numbers are 1-based and follow the order of Security.getProviders(). This matches
     // the "[n]" numbering that formatCapabilityInfo prints in its provider list.
     String thisProvider = String.valueOf( i+1 );
     Set keys = providers[i].keySet( );
     Iterator it = keys.iterator( );
     while ( it.hasNext( ) )
     {
       String key = (String)it.next( );
       // Depending on the provider implementation, sometimes
       // a single provider may return multi-part keys like:
       //    MessageDigest.SHA-1 ImplementedIn
       // Keep only the first part here.
       key = key.split(" ")[0];
       String name = null;
       String hasProviders;
       if( key.startsWith( serviceType + ".") )
       { // serviceType found in key - get transformation
         name = key.substring( serviceType.length( ) + 1 );
         // The caller owns algMap and aliasMap, and entries already in them are extended rather
         // than replaced. Callers pass fresh maps for each service so numbers from different
         // services never mix.
         hasProviders = (String)algMap.get( name );
         if( hasProviders == null )
         { // There is no implementation with this name so far
           // (not even from prior providers).
           algMap.put( name, thisProvider );
         }
         else
         { // There is already an implementation with this name.
           // See which provider(s) has it.
           if( hasProviders.indexOf( thisProvider ) == -1 )
           { // This provider is not listed yet.
              // Providers are added in ascending order, so a name offered by providers 1 and 3
              // ends up mapped to "1,3".
              hasProviders = hasProviders + "," + thisProvider;
              algMap.put( name, hasProviders );
           }
         }
       }
       else if( key.startsWith( "Alg.Alias." + serviceType + "." ) )
       { // serviceType found in aliased key - get transformation
         name = key.substring( serviceType.length( ) + 11 );
         hasProviders = (String)aliasMap.get( name );
         if( hasProviders == null )
         { // There is no alias with this name so far
           // (not even from prior providers).
           aliasMap.put( name, thisProvider );
         }
         else
         { // There is already an alias with this name.
           // See which provider(s) has it.
           if( hasProviders.indexOf( thisProvider ) == -1 )
           { // This provider is not listed yet.
              hasProviders = hasProviders + "," + thisProvider;
              aliasMap.put( name, hasProviders );
           }
         }
       }
     }
   }
 }
/*
 * Reports which jurisdiction policy is installed by trying AES keys of different sizes.
 */  
public static String formatPolicyInfo()
{
    StringBuffer oBuffer = StringBufferFactory.acquire(2 * 1024);
    oBuffer.append("Jurisdiction policy file").append(PREnvironment.sLineSeparator);
    /*
     * report on ability to create 256bit AES key
     * this works if unrestricted policy is installed
     * If this fails, we have the (strong) default policy installed
     */
    byte dataToEncrypt[] = {
        0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7 };
    // Each probe has its own try block, so a failure in one still lets the other be reported.
    try{
        KeyGenerator oKeyGenerator = KeyGenerator.getInstance("AES");
        // The 128-bit case runs first and separately, so a general AES failure is not mistaken for
        // a policy limit in the 256-bit test.
        oKeyGenerator.init(128);
        SecretKey oSecretKey = oKeyGenerator.generateKey();
        byte raw[] = oSecretKey.getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, skeySpec);
        // The encrypted output is discarded. Only whether key generation, init and encryption
        // complete matters, so the contents of dataToEncrypt are irrelevant.
        c.doFinal(dataToEncrypt);
        oBuffer
            .append("\tAES/128bit key successful - default (strong) policy available").append(PREnvironment.sLineSeparator);
    }
    catch (Exception ex)
    {
        oBuffer.append("\tProblem testing AES/128bit key - ").append(ex.getMessage()).append(PREnvironment.sLineSeparator);
    }
    try
    {
        KeyGenerator oKeyGenerator = KeyGenerator.getInstance("AES");
        // A 256-bit key is the probe for the unrestricted policy. Cipher.init throws when the
        // installed policy caps the AES key size below this.
        oKeyGenerator.init(256);
        SecretKey oSecretKey = oKeyGenerator.generateKey();
        byte raw[] = oSecretKey.getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, skeySpec);
        c.doFinal(dataToEncrypt);
        oBuffer
            .append("\tAES/256bit key successful - unrestricted policy files installed").append(PREnvironment.sLineSeparator);
    }
    catch (Exception ex)
    {
        String sMessage = ex.getMessage();
        // Only these two exact exception messages are read as a missing unrestricted policy. Any
        // other failure is reported with its raw message, so changing either string changes the
        // report.
        if ("Unsupported keysize or algorithm parameters".equals(sMessage))
        {
            oBuffer
                .append("\tAES/256bit key failed     - unrestricted policy files have not been installed").append(PREnvironment.sLineSeparator);
        }
        else
        {
            // This is the second message treated the same way as the one above.
            if ("Illegal key size or default parameters".equals(sMessage))
            {
                oBuffer
                    .append("\tAES/256bit key failed     - unrestricted policy files have not been installed").append(PREnvironment.sLineSeparator);
            }
            else
            {
                oBuffer.append("\tProblem testing AES/256bit key - ").append(sMessage).append(PREnvironment.sLineSeparator);
            }
        }
    }
    // The buffer came from StringBufferFactory.acquire, so it is handed back through the same
    // factory rather than converted with toString.
    return StringBufferFactory.exchangeForString(oBuffer);
}

  /*
   * Report software cryptography provider installation information.
   */
   public static String formatCapabilityInfo()
  {
    StringBuffer oBuffer = StringBufferFactory.acquire( 8 * 1024 );
    // The policy section always comes first, followed by the numbered provider list that the "[n]"
    // tags below refer to.
    oBuffer.append(formatPolicyInfo());
    Provider [] providers = Security.getProviders( );
    oBuffer.append( "Providers" ).append(PREnvironment.sLineSeparator);
    for( int jdx = 0; jdx < providers.length; jdx++ )
    {
      oBuffer
        .append( "\t[" ).append( jdx+1 ).append( "]\t" )
        .append( providers[jdx] )
        .append(PREnvironment.sLineSeparator);
    }
    // Each service gets its own pair of maps, filled from every provider.
    String[] services = getServiceTypes( );
    for( int idx = 0; idx < services.length; idx++ )
    {
      oBuffer
        .append( services[idx] )
        .append(PREnvironment.sLineSeparator);
      // TreeMaps list the algorithms and aliases in sorted name order.
      Map algMap = new TreeMap( );
      Map aliasMap = new TreeMap( );
      getCryptoImplsByProvider( services[idx], algMap, aliasMap );
      Iterator itr = algMap.keySet( ).iterator( );
      while( itr.hasNext( ) )
      {
        String key = (String)itr.next( );
        String hasProviders = (String)algMap.get( key );
        oBuffer.append( "\t[" )
               .append( hasProviders )
               .append( "]\t" )
               .append( key )
                .append(PREnvironment.sLineSeparator);
      }
      // The aliases header is printed only when at least one alias exists for this service.
      if( aliasMap.size( ) > 0 )
      {
        oBuffer.append( "    aliases:" ).append(PREnvironment.sLineSeparator);
        itr = aliasMap.keySet( ).iterator( );
        while( itr.hasNext( ) )
        {
          String key = (String)itr.next( );
          String hasProviders = (String)aliasMap.get( key );
          oBuffer.append( "\t[" )
                 .append( hasProviders )
                 .append( "]\t" )
                 .append( key )
                .append(PREnvironment.sLineSeparator);
        }
      }

    }
    // This uses the same acquire/exchange pairing as formatPolicyInfo.
    return StringBufferFactory.exchangeForString( oBuffer );
  }

  /*
   * Report software cryptography provider installation information.
   */
   public static String formatSummaryCapabilityInfo()
  {
    StringBuffer oBuffer = StringBufferFactory.acquire( 8 * 1024 );
    oBuffer.append(formatPolicyInfo());
    Provider [] providers = Security.getProviders( );
    oBuffer.append( "Providers" ).append(PREnvironment.sLineSeparator);
    for( int jdx = 0; jdx < providers.length; jdx++ )
    {
      oBuffer
        .append( "\t[" ).append( jdx+1 ).append( "]\t" )
        .append( providers[jdx] )
        .append(PREnvironment.sLineSeparator);
    }
    // Only the Cipher service is listed here. The provider list and the policy section are the
    // same as in formatCapabilityInfo.
    String serviceName = "Cipher"; // proxy for all services
    oBuffer
            .append( serviceName )
            .append(PREnvironment.sLineSeparator);
        Map algMap = new TreeMap( );
        Map aliasMap = new TreeMap( );
        getCryptoImplsByProvider( serviceName, algMap, aliasMap );
        Iterator itr = algMap.keySet( ).iterator( );
        while( itr.hasNext( ) )
        {
          String key = (String)itr.next( );
          String hasProviders = (String)algMap.get( key );
          oBuffer.append( "\t[" )
                 .append( hasProviders )
                 .append( "]\t" )
                 .append( key )
                .append(PREnvironment.sLineSeparator);
        }
        // As in the full report, the alias block appears only when there are aliases.
        if( aliasMap.size( ) > 0 )
        {
          oBuffer.append( "    aliases:" ).append(PREnvironment.sLineSeparator);
          itr = aliasMap.keySet( ).iterator( );
          while( itr.hasNext( ) )
          {
            String key = (String)itr.next( );
            String hasProviders = (String)aliasMap.get( key );
            oBuffer.append( "\t[" )
                   .append( hasProviders )
                   .append( "]\t" )
                   .append( key )
                   .append(PREnvironment.sLineSeparator);
          }
        }
    return StringBufferFactory.exchangeForString( oBuffer );
  }
  /**
   * Prints the full capability report to standard output.
   */
  public static void main( String[] args )
  {
    // The full report includes every service type, not just Cipher.
    String info = JCECapabilities.formatCapabilityInfo();
    System.out.print( info);

  }
  /**
   * Returns the {@link Class} object for the specified name, turning a
   * ClassNotFoundException into a NoClassDefFoundError.
   * 
   * @param className is fully qualified name of the class.
   * @return represents the requested {@link Class}
   * @throws NoClassDefFoundError if className could not be found.
   * @see Class#forName(String)
   */
  static Class classForName (final String className)
  {
      try
      {
          return Class.forName (className);
      }
      catch (ClassNotFoundException e)
      {
          // Rethrowing as an Error lets the static initialiser call this method without declaring
          // a checked exception.
          throw new NoClassDefFoundError (e.getMessage ());
      }
  }

}
