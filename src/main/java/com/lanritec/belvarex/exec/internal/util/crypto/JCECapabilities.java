package com.lanritec.belvarex.exec.internal.util.crypto;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Method;
import java.security.Provider;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This contains some helper methods that can inspect the capabilities of
 * the current JCE implementation.
 */
public class JCECapabilities
{
  public static final String VERSION = ModuleVersion.register("$Id: JCECapabilities.java 0 2019-10-10 14:59:03Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

  private JCECapabilities() {} // util only class

  public static final String sLineSeparator = System.getProperty("line.separator");

  /**
   * What classes of service are defined, in this JCE implementation.
   *
   * <p>This is implemented by parsing the output of 
   * java.security.Security.getProviders() and doing some string
   * manipulation on the key names.
   */
  @SuppressWarnings("unchecked")
  public static String[] getServiceTypes() {
    // A TreeSet drops duplicate names across providers and keeps them in alphabetical order.
    Set result = new java.util.TreeSet();
    
    // iterate through all the Crypto providers registered with the JDK
    Provider[] providers = java.security.Security.getProviders();
    for (int i = 0; i < providers.length; i++)
    {
      // for each one see all the keys they set for algorithms, etc.
      // java.security.Provider extends java.util.Properties so surface by keySet  
      Set keys = providers[i].keySet();
      Iterator it = keys.iterator();
      while (it.hasNext())
      {
        String key = (String)it.next();
        // Provider keys can carry an attribute after a space, such as "Cipher.AES SupportedModes";
        // only the part before the space names the service.
        key = key.split(" ")[0]; // trim off attribute names
        if (key.startsWith("Alg.Alias."))
        {
          // Ten is the length of "Alg.Alias.", so an alias key such as "Alg.Alias.Cipher.X" yields
          // "Cipher.X".
          key = key.substring(10);
        }

        // keys are of the form 'service.implementation'
        int ix = key.indexOf('.');
        // The service is the text before the first dot. A key with no dot makes indexOf return -1,
        // and substring then throws.
        result.add(key.substring(0,ix));
      }
      
    }
    
    // return list of service names (distinct, alphabetic order) 
    return (String[])result.toArray(new String[result.size()]);
  }
  
  /**
   * What implmentations exist for a given <b>serviceType</b>
   *
   * <p>This is implemented by parsing the output of 
   * java.security.Security.getProviders() and doing some string
   * manipulation.
   */
  @SuppressWarnings("unchecked")
  public static String[] 
  getCryptoImpls(String serviceType) {
    Set result = new java.util.TreeSet();
    
    // iterate through all the Crypto providers registered with the JDK
    Provider[] providers = java.security.Security.getProviders();
    for (int i = 0; i < providers.length; i++)
    {
      // for each one see all the keys they set for algorithms, etc.
      // java.security.Provider extends java.util.Properties so surface by keySet  
      Set keys = providers[i].keySet();
      Iterator it = keys.iterator();
      while (it.hasNext())
      {
        String key = (String)it.next();
        key = key.split(" ")[0]; // trim off attribute names
        // keys are of the form 'service.implementation'
        if (key.startsWith(serviceType+"."))
        {
          // This strips the service prefix and its dot: "Cipher.AES" with serviceType "Cipher"
          // gives "AES".
          result.add(key.substring(serviceType.length()+1));
        }
        else if (key.startsWith("Alg.Alias."+serviceType+"."))
        {
          // Eleven is the length of "Alg.Alias." plus the dot after the service name, so
          // "Alg.Alias.Cipher.X" gives "X".
          result.add(key.substring(serviceType.length()+11));
        }
      }
    }
    
    // return list of implementation names (distinct, alphabetic order) 
    return (String[])result.toArray(new String[result.size()]);
  }
  
  /**
   * What implementations exist, for a given <b>serviceType</b>, by provider.
   *
   * <p>This is implemented by parsing the output of 
   * java.security.Security.getProviders() and doing some string
   * manipulation.
   * 
   * <p>Results are returned in two maps, one key'd by algorithm name - 
   * the other for aliases. The value is a comma-delimited list of 
   * provider positions (1-based).
   */
  @SuppressWarnings("unchecked")
  public static void 
  getCryptoImplsByProvider
  (
    String serviceType,
    Map algMap,
    Map aliasMap
  ) {
    // iterate through all the Crypto providers registered with the JDK
    // note that we rely on Security.getProviders returning providers
    // in order here
    Provider[] providers = java.security.Security.getProviders();
    for (int i = 0; i < providers.length; i++)
    {
      // Provider positions are 1-based, so the first provider is recorded as "1".
      String thisProvider = String.valueOf(i+1);
      
      
      // for each one see all the keys they set for algorithms, etc.
      // java.security.Provider extends java.util.Properties so surface by keySet  
      Set keys = providers[i].keySet();
      Iterator it = keys.iterator();
      while (it.hasNext())
      {
        String key = (String)it.next();
        key = key.split(" ")[0]; // trim off attribute names
        // keys are of the form 'service.implementation'
        String name = null;
        if (key.startsWith(serviceType+"."))
        {
          name = key.substring(serviceType.length()+1);
          String hasProviders = (String)algMap.get(name);
          if (hasProviders == null)
          {
            algMap.put(name,thisProvider);
          }
          else if (hasProviders.indexOf(thisProvider) == -1) // not found
          {
            hasProviders += "," + thisProvider;
            algMap.put(name,hasProviders);
          }
        }
        else if (key.startsWith("Alg.Alias."+serviceType+"."))
        {
          // ### might not preserve the strict
          // ### priority ordering of aliases vs algorithms
          // ### but for multi-def's of the same
          // ### they should map to the same provider(s)
          name = key.substring(serviceType.length()+11);
          // Aliases go in their own map, so a name can appear in both maps with different provider
          // lists.
          String hasProviders = (String)aliasMap.get(name);
          if (hasProviders == null)
          {
            aliasMap.put(name,thisProvider);
          }
          else if (hasProviders.indexOf(thisProvider) == -1) // not found
          {
            hasProviders += "," + thisProvider;
            aliasMap.put(name,hasProviders);
          }
        }
      }
    }
  }
  
  /**
   * Summarize the JCE policy files we have and if we think we have the unlimited or limited
   * strength ones.
   */
  public static String
  formatPolicyInfo()
  {
    StringBuilder buf = new StringBuilder(2048);

    buf.append("Jurisdiction policy file").append(sLineSeparator);
    
    // This flag is set only after a full 128-bit encryption succeeds, and it alone decides whether
    // the provider diagnostics below are printed.
    boolean aes128Available = false;
    // This is an arbitrary eight-byte payload. Padding is applied, so its length need not be a
    // block multiple.
    byte[] data = { 0,1,2,3,4,5,6,7};
    try
    {
      // generate strong 128-bit AES key      
      KeyGenerator kgen = KeyGenerator.getInstance("AES");
      kgen.init(128);
      SecretKey skey = kgen.generateKey();
      byte[] raw = skey.getEncoded();
      SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

      // now see if we can do AES encryption with this key
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      c.init(Cipher.ENCRYPT_MODE, skeySpec);
      c.doFinal(data);
      aes128Available = true;
      buf.append("\tAES/128bit key successful - default (strong) policy available").append(sLineSeparator);
    }
    catch (Exception e)
    {
      buf.append("\tProblem testing AES/128bit key - ").append(e.getMessage()).append(sLineSeparator);
    }

    try
    {
      // try and generate a 256 bit key    
      KeyGenerator kgen = KeyGenerator.getInstance("AES");
      kgen.init(256);
      SecretKey skey = kgen.generateKey();
      byte[] raw = skey.getEncoded();
      SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
      
      // now see if we can do AES encryption with this key
      Cipher c = Cipher.getInstance("AES");
      c.init(Cipher.ENCRYPT_MODE, skeySpec);
      c.doFinal(data);
      buf.append("\tAES/256bit key successful - unrestricted policy files installed").append(sLineSeparator);
    }
    catch (Exception e)
    {
      String msg = e.getMessage();
      
      // These message texts are matched exactly. If a JCE reports the key-size limit in other
      // words, the failure is shown as a general problem instead.
      if ("Unsupported keysize or algorithm parameters".equals(msg))
      {
        // valid error for Sun JCE with limited strength policy file installed
        buf.append("\tAES/256bit key failed     - unrestricted policy files have not been installed").append(sLineSeparator);
      }
      else if ("Illegal key size or default parameters".equals(msg))
      {
        // valid error for IBM JCE with limited strength policy file installed
        buf.append("\tAES/256bit key failed     - unrestricted policy files have not been installed").append(sLineSeparator);
      }
      else
      {
        buf.append("\tProblem testing AES/256bit key - ").append(msg).append(sLineSeparator);
      }
    }

    // When 128-bit AES fails, the diagnostics look for a known AES class by name to tell a missing
    // provider jar from one that is present but not registered.
    if (!aes128Available)
    {
      java.lang.Class aesClass = null;
      // Each lookup runs only if the earlier ones found nothing, so the first class found in this
      // order is the one reported.
      try { aesClass = java.lang.Class.forName("com.sun.crypto.provider.AESCipher"); } catch(ClassNotFoundException ex) {}
      if (aesClass == null) { try {aesClass = java.lang.Class.forName("com.ibm.crypto.provider.AESCipher"); } catch(ClassNotFoundException ex) {} }
      if (aesClass == null) { try {aesClass = java.lang.Class.forName("com.ibm.crypto.fips.provider.AESCipher"); } catch(ClassNotFoundException ex) {} }
      
      if (aesClass == null)
      {
        buf.append("\tCould not find implementation of AESCiper class (using known Sun and IBM providers)");
        buf.append(sLineSeparator);
        buf.append("\tThere is no visible jar file containing this class. Have you installed a custom provider correctly?");
        buf.append(sLineSeparator);
      }
      else
      {
        buf.append("\tUnable to create an instance of a 128-bit key AES cipher, but can");
        buf.append(sLineSeparator);        
        buf.append("\tfind an implementation of the AESCiper class: ");
        buf.append(aesClass.getName());
        buf.append(sLineSeparator);
        buf.append("\tHas the provider been removed from java.security (or an override via -Djava.security.properties)?");
        buf.append(sLineSeparator);
        buf.append("\tIs the implementing jar file incorrectly located on the bootclasspath (it should be in jre/lib/ext)?");
        buf.append(sLineSeparator);
      }
    }
    
    return buf.toString();
  }

  /**
   * Summarize the installed cryptography: the policy summary, the providers in their order, and
   * the Cipher algorithms (and their aliases) with the positions of the providers that offer each.
   */
  public static String
  formatSummaryCapabilityInfo()
  {
    StringBuilder buf = new StringBuilder(8 * 1024);
    buf.append(formatPolicyInfo());
    Provider[] providers = java.security.Security.getProviders();
    buf.append("Providers").append(sLineSeparator);
    for (int jdx = 0; jdx < providers.length; jdx++)
    {
      buf.append("\t[").append(jdx + 1).append("]\t").append(providers[jdx]).append(sLineSeparator);
    }
    // Only the Cipher service is listed, as a proxy for all services.
    String serviceName = "Cipher";
    buf.append(serviceName).append(sLineSeparator);
    Map algMap = new java.util.TreeMap();
    Map aliasMap = new java.util.TreeMap();
    getCryptoImplsByProvider(serviceName, algMap, aliasMap);
    Iterator itr = algMap.keySet().iterator();
    while (itr.hasNext())
    {
      String key = (String) itr.next();
      buf.append("\t[").append((String) algMap.get(key)).append("]\t").append(key).append(sLineSeparator);
    }
    if (aliasMap.size() > 0)
    {
      buf.append("    aliases:").append(sLineSeparator);
      itr = aliasMap.keySet().iterator();
      while (itr.hasNext())
      {
        String key = (String) itr.next();
        buf.append("\t[").append((String) aliasMap.get(key)).append("]\t").append(key).append(sLineSeparator);
      }
    }
    return buf.toString();
  }

    public static String formatJVMInfo() {
        StringBuilder buf = new StringBuilder(2048);
        buf.append("Java and System Environment").append(sLineSeparator);
        buf.append("                      os.name: ").append(java.lang.System.getProperty("os.name")).append(sLineSeparator);
        buf.append("                   os.version: ").append(java.lang.System.getProperty("os.version")).append(sLineSeparator);
        buf.append("                      os.arch: ").append(java.lang.System.getProperty("os.arch")).append(sLineSeparator);
        
        buf.append(sLineSeparator);
        buf.append("                  java.vendor: ").append(java.lang.System.getProperty("java.vendor")).append(sLineSeparator);
        buf.append("              java.vendor.url: ").append(java.lang.System.getProperty("java.vendor.url")).append(sLineSeparator);
        buf.append("                 java.version: ").append(java.lang.System.getProperty("java.version")).append(sLineSeparator);
        buf.append("             java.fullversion: ").append(java.lang.System.getProperty("java.fullversion")).append(sLineSeparator);
        buf.append("           java.class.version: ").append(java.lang.System.getProperty("java.class.version")).append(sLineSeparator);
        buf.append("    java.specification.vendor: ").append(java.lang.System.getProperty("java.specification.vendor")).append(sLineSeparator);
        buf.append("      java.specification.name: ").append(java.lang.System.getProperty("java.specification.name")).append(sLineSeparator);
        buf.append("   java.specification.version: ").append(java.lang.System.getProperty("java.specification.version")).append(sLineSeparator);
        buf.append(" java.vm.specification.vendor: ").append(java.lang.System.getProperty("java.vm.specification.vendor")).append(sLineSeparator);
        buf.append("   java.vm.specification.name: ").append(java.lang.System.getProperty("java.vm.specification.name")).append(sLineSeparator);
        buf.append("java.vm.specification.version: ").append(java.lang.System.getProperty("java.vm.specification.version")).append(sLineSeparator);
        buf.append("               java.vm.vendor: ").append(java.lang.System.getProperty("java.vm.vendor")).append(sLineSeparator);
        buf.append("                 java.vm.name: ").append(java.lang.System.getProperty("java.vm.name")).append(sLineSeparator);
        buf.append("              java.vm.version: ").append(java.lang.System.getProperty("java.vm.version")).append(sLineSeparator);
        buf.append("                 java.vm.info: ").append(java.lang.System.getProperty("java.vm.info")).append(sLineSeparator);

        buf.append(sLineSeparator);
        buf.append("                file.encoding: ").append(java.lang.System.getProperty("file.encoding")).append(sLineSeparator);
        buf.append("               file.separator: ").append(java.lang.System.getProperty("file.separator")).append(sLineSeparator);
        buf.append("               path.separator: ").append(java.lang.System.getProperty("path.separator")).append(sLineSeparator);
        // The separator is escaped, otherwise printing it would just show a blank line.
        buf.append("               line.separator: ").append(escapeIntoJavaString(java.lang.System.getProperty("line.separator"))).append(sLineSeparator);

        buf.append(sLineSeparator);
        buf.append("     java.security.properties: ").append(java.lang.System.getProperty("java.security.properties")).append(sLineSeparator);

        buf.append(sLineSeparator);
        return buf.toString();
    }

  /**
   * Takes in a string and escapes it so it could appear in a java source file.
   */
  private static String
  escapeIntoJavaString(String aInput)
  {
    // A null input gives null, which StringBuilder.append prints as "null".
    if (aInput == null)
    {
      return null;
    }

    // The buffer is sized at twice the input, the worst case where every character becomes a
    // two-character escape.
    StringBuilder sbWorkArea = new StringBuilder(aInput.length() * 2);
    for (int i = 0; i < aInput.length(); i++)
    {
      char cInput = aInput.charAt(i);
      switch (cInput)
      {
        case '\b' :
          sbWorkArea.append("\\b");
          break;
        case '\t' :
          sbWorkArea.append("\\t");
          break;
        case '\n' :
          sbWorkArea.append("\\n");
          break;
        case '\f' :
          sbWorkArea.append("\\f");
          break;
        case '\r' :
          sbWorkArea.append("\\r");
          break;
        case '\"' :
          sbWorkArea.append("\\\"");
          break;
        case '\'' :
          sbWorkArea.append("\\'");
          break;
        case '\\' :
          sbWorkArea.append("\\\\");
          break;
        default :
          sbWorkArea.append(cInput);
          break;
      }
    }

    return sbWorkArea.toString();
  }

  public static void 
  main(String[] args)
  {
    // The first argument "none" skips registering the extra provider, so the report then shows
    // only the JDK's own configuration.
    if (args == null || args.length <= 0 ||
        !"none".equals(args[0]) )
    {
      try
      {
        // Reflection is used so that a missing class or a failed registration is caught here as a
        // Throwable. The report still runs after the stack trace is printed.
        Class ci = Class.forName("com.lanritec.platform.securitycore.encryption.EncryptionUtils");
        Method mi = ci.getMethod("registerBouncyCastleProvider");
        mi.invoke(null);
      }
      catch(Throwable ee) { System.out.println("Unable to initialize alternate JCE providers using PRCryptoImpl"); ee.printStackTrace(); }
    }

    String info = formatJVMInfo();
    System.out.print(info);

    // The JVM details are printed first, then the crypto capability summary.
    info = com.lanritec.belvarex.exec.internal.util.PRCryptoUtilsImpl.getInstance().formatJCECapabilityInfo();
    System.out.print(info);
  }

}
