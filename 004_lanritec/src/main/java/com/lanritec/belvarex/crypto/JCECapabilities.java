/*
 * Reports on the running JVM and its cryptography setup as plain text, one item per line, using
 * the platform line separator. main prints formatJVMInfo and then formatCapabilityInfo.
 * formatCapabilityInfo starts with formatPolicyInfo, which tries real AES encryptions with 128-bit
 * and 256-bit keys to judge which jurisdiction policy is in force. It then lists the installed
 * providers, numbered from 1 in their Security.getProviders order, and for each service type found
 * by getServiceTypes it calls getCryptoImplsByProvider. Each algorithm and alias is tagged with
 * the numbers of the providers that offer it. The only shared state is the cached line separator.
 */
package com.lanritec.belvarex.crypto;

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
 * Utilty main methods that report on crypto capabilities supplied by 
 * the runtime and JCE providers, namely what services are available,
 * and what implementations of the services are or might be available.
 */
public class JCECapabilities
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Ltd.";
  public static final String VERSION = "$Id: JCECapabilities.java,v 1.7 2006/08/10 21:53:17 jdoe Exp $";

  /**
   * Read once at class load and used by every formatter, so the report follows the host's line
   * endings.
   */
  private static final String sLineSeparator = System.getProperty("line.separator");
  
  /**
   * The private constructor blocks instantiation; every member is static.
   */
  private JCECapabilities()
  {
    // no instantiation 
  }

  /**
   * Collects the distinct service type prefixes from every provider's property keys into a sorted
   * set. For example, "Cipher.AES SupportedModes" becomes "Cipher.AES" and then "Cipher", and
   * "Alg.Alias.Cipher.Rijndael" is stripped to "Cipher.Rijndael" and also yields "Cipher".
   */
  public static String[] getServiceTypes()
  {
    Set result = new TreeSet();
    Provider[] providers = Security.getProviders();
    for (int i = 0; i < providers.length; i++)
    {
      // Provider is a Properties table, so its keys cover algorithm entries, aliases and attribute
      // entries; each key is cast to String.
      Set keys = providers[i].keySet();
      Iterator it = keys.iterator();
      while (it.hasNext())
      {
        String key = (String)it.next();
        // Attribute keys carry a space before the attribute name; keeping only the text before it
        // folds them into their algorithm entry.
        key = key.split(" ")[0];
        if (key.startsWith("Alg.Alias."))
        {
          key = key.substring("Alg.Alias.".length());
        }
        int idx = key.indexOf('.');
        result.add(key.substring(0, idx));
      }
    }
    return (String[])result.toArray(new String[result.size()]);
  }

  /**
   * Returns the sorted, de-duplicated names registered under one service type across all
   * providers, with aliases merged in. For "Cipher", the key "Cipher.AES" gives "AES".
   */
  public static String[] getCryptoImpls(String serviceType)
  {
    Set result = new TreeSet();
    Provider[] providers = Security.getProviders();
    for (int i = 0; i < providers.length; i++)
    {
      Set keys = providers[i].keySet();
      Iterator it = keys.iterator();
      while (it.hasNext())
      {
        String key = (String)it.next();
        key = key.split(" ")[0];

        // The trailing dot stops a service name that is merely a prefix of a longer one, such as
        // "Key" against "KeyGenerator", from matching.
        if (key.startsWith(serviceType + "."))
        {
          key = key.substring(serviceType.length() + 1);
          result.add(key);
        }
        else if (key.startsWith("Alg.Alias." + serviceType + "."))
        {
          // Skips the alias prefix (10 chars), the service name and the dot; for
          // "Alg.Alias.Cipher.Rijndael" that is 10 + 6 + 1 = 17, leaving "Rijndael".
          key = key.substring(serviceType.length() + "Alg.Alias.".length() + 1);
          result.add(key);
        }
      }
    }
    return (String[])result.toArray(new String[result.size()]);
  }

  /**
   * Fills the caller's maps instead of returning a value. algMap gets real algorithm names and
   * aliasMap gets alias names, each mapped to a comma-separated list of 1-based provider numbers.
   * If AES is in providers 1 and 3, algMap ends with "AES" -> "1,3".
   */
  public static void getCryptoImplsByProvider(
    String serviceType, 
    Map algMap, 
    Map aliasMap)
  {
    Provider[] providers = Security.getProviders();
    for (int i = 0; i < providers.length; i++)
    {
      // The numbering matches the bracketed indexes printed in the Providers section of the
      // reports.
      String thisProvider = String.valueOf(i + 1);
      Set keys = providers[i].keySet();
      Iterator it = keys.iterator();
      while (it.hasNext())
      {
        String key = (String)it.next();
        key = key.split(" ")[0];

        String name = null;
        String hasProviders = null;

        if (key.startsWith(serviceType + "."))
        {
          name = key.substring(serviceType.length() + 1);
          hasProviders = (String)algMap.get(name);
          if (hasProviders == null)
          {
            algMap.put(name, thisProvider);
          }
          else
          {
            // A provider can list a name several times through attribute keys, which all reduce to
            // the same name. The number is appended only when indexOf does not find its text in
            // the list already.
            if (hasProviders.indexOf(thisProvider) == -1)
            {
              hasProviders = hasProviders + "," + thisProvider;
              algMap.put(name, hasProviders);
            }
          }
        }
        else if (key.startsWith("Alg.Alias." + serviceType + "."))
        {
          name = key.substring(serviceType.length() + "Alg.Alias.".length() + 1);
          hasProviders = (String)aliasMap.get(name);
          if (hasProviders == null)
          {
            aliasMap.put(name, thisProvider);
          }
          else
          {
            if (hasProviders.indexOf(thisProvider) == -1)
            {
              hasProviders = hasProviders + "," + thisProvider;
              aliasMap.put(name, hasProviders);
            }
          }
        }
      }
    }
  }

  /**
   * Encrypts eight fixed bytes with a fresh AES key at 128 bits and then at 256 bits, reporting
   * the result of each. Success at 128 bits means AES works under the default policy. Success at
   * 256 bits means unlimited-strength policy files are present.
   */
  public static String formatPolicyInfo()
  { 
    StringBuffer buf = new StringBuffer(2048);
    buf.append("Jurisdiction policy file").append(sLineSeparator);
    boolean aes128Available = false;
    byte[] data = {0, 1, 2, 3, 4, 5, 6, 7};
    try
    {
      KeyGenerator kgen = KeyGenerator.getInstance("AES");
      kgen.init(128);
      SecretKey skey = kgen.generateKey();
      byte[] raw = skey.getEncoded();
      SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
      Cipher c = Cipher.getInstance("AES");
      c.init(Cipher.ENCRYPT_MODE, skeySpec);
      c.doFinal(data);
      // Set only after doFinal succeeds; it later decides whether the class-search diagnostics are
      // added.
      aes128Available = true;
      buf.append("\tAES/128bit key successful - default (strong) policy available")
        .append(sLineSeparator);
    }
    catch (Exception e)
    {
      buf.append("\tProblem testing AES/128bit key - ").append(e.getMessage())
        .append(sLineSeparator);
    }

    try
    {
      KeyGenerator kgen = KeyGenerator.getInstance("AES");
      kgen.init(256);
      SecretKey skey = kgen.generateKey();
      byte[] raw = skey.getEncoded();
      SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
      Cipher c = Cipher.getInstance("AES");
      c.init(Cipher.ENCRYPT_MODE, skeySpec);
      c.doFinal(data);
      buf.append("\tAES/256bit key successful - unrestricted policy files installed")
        .append(sLineSeparator);
    }
    catch (Exception e)
    {
      String msg = e.getMessage();
      // Only these two exact exception messages are read as a restricted key-size policy. Any
      // other failure is reported with its raw message.
      if ("Unsupported keysize or algorithm parameters".equals(msg))
      {
        // Implies unlimited restrictions not available
        buf.append("\tAES/256bit key failed     - unrestricted policy files have not been installed")
          .append(sLineSeparator);
      }
      else if ("Illegal key size or default parameters".equals(msg))
      {
        // Implies unlimited restrictions not available
        buf.append("\tAES/256bit key failed     - unrestricted policy files have not been installed")
          .append(sLineSeparator);
      }
      else
      {
        buf.append("\tProblem testing AES/256bit key - ").append(msg)
          .append(sLineSeparator);
      }
    }

    // Runs only when a 128-bit AES cipher could not be built at all. It probes three known
    // provider class names to tell a missing implementation apart from an installed one that is
    // not registered or not reachable.
    if (!aes128Available)
    {
      Class aesClass = null;
      try
      {
        // Each failed lookup leaves aesClass null, so the next candidate is tried; the first one
        // found wins.
        aesClass = Class.forName("com.sun.crypto.provider.AESCipher");
      }
      catch (ClassNotFoundException cnf)
      {
      }
      if (aesClass == null)
      {
        try
        {
          aesClass = Class.forName("com.ibm.crypto.provider.AESCipher");
        }
        catch (ClassNotFoundException cnf)
        {
        }
      }
      if (aesClass == null)
      {
        try
        {
          aesClass = Class.forName("com.ibm.crypto.fips.provider.AESCipher");
        }
        catch (ClassNotFoundException cnf)
        {
        }
      }
      if (aesClass == null)
      {
        buf.append("\tCould not find implementation of AESCiper class (using known Sun and IBM providers)")
          .append(sLineSeparator);
        buf.append("\tThere is no visible jar file containing this class. Have you installed a custom provider correctly?")
          .append(sLineSeparator);
      }
      else
      {
        buf.append("\tUnable to create an instance of a 128-bit key AES cipher, but can")
          .append(sLineSeparator);
        buf.append("\tfind an implementation of the AESCiper class: ")
          .append(aesClass.getName()).append(sLineSeparator);
        buf.append("\tHas the provider been removed from java.security (or an override via -Djava.security.properties)?")
          .append(sLineSeparator);
        buf.append("\tIs the implementing jar file incorrectly located on the bootclasspath (it should be in jre/lib/ext)?")
          .append(sLineSeparator);
      }
    }
    return buf.toString ();
  }
  
  /**
   * Builds the full report: the policy section, the numbered provider list, and then every service
   * type with its algorithms and, if any, its aliases. Each entry is prefixed by its provider
   * numbers.
   */
  public static String formatCapabilityInfo()
  {
    StringBuffer buf = new StringBuffer(8192);

    buf.append(formatPolicyInfo());

    Provider[] providers = Security.getProviders();
    buf.append("Providers")
      .append(sLineSeparator);
    for (int jdx = 0; jdx < providers.length; jdx++)
    {
      buf.append("\t[").append(jdx + 1)
        .append("]\t")
          .append(providers[jdx])
            .append(sLineSeparator);
    }

    String[] services = JCECapabilities.getServiceTypes();
    for (int idx = 0; idx < services.length; idx++)
    {
      buf.append(services[idx]).append(sLineSeparator);
      // TreeMap keeps algorithm names sorted in the output; the maps are rebuilt for each service
      // so entries do not carry over between services.
      Map algMap = new TreeMap();
      Map aliasMap = new TreeMap();
      JCECapabilities.getCryptoImplsByProvider(services[idx], algMap, aliasMap);
      Iterator itr = algMap.keySet().iterator();
      while (itr.hasNext())
      {
        String key = (String)itr.next();
        String hasProviders = (String)algMap.get(key);
        buf.append("\t[").append(hasProviders).append("]\t").append(key)
          .append(sLineSeparator);
      }
      // The aliases heading is omitted when a service has no aliases.
      if (aliasMap.size() > 0)
      {
        buf.append("    aliases:").append(sLineSeparator);
        itr = aliasMap.keySet().iterator();
        while (itr.hasNext())
        {
          String key = (String)itr.next();
          String hasProviders = (String)aliasMap.get(key);
          buf.append("\t[").append(hasProviders).append("]\t").append(key)
            .append(sLineSeparator);
        }
      }
    }
    
    return buf.toString();
  }

  /**
   * Same layout as formatCapabilityInfo, but limited to the "Cipher" service, which keeps the
   * output much shorter.
   */
  public static String formatSummaryCapabilityInfo()
  {
    StringBuffer buf = new StringBuffer(8192);

    buf.append(JCECapabilities.formatPolicyInfo());

    Provider[] providers = Security.getProviders();
    buf.append("Providers")
      .append(sLineSeparator);
    for (int jdx = 0; jdx < providers.length; jdx++)
    {
      buf.append("\t[").append(jdx + 1)
        .append("]\t")
          .append(providers[jdx])
            .append(sLineSeparator);
    }

    String serviceName = "Cipher";
    buf.append(serviceName).append(sLineSeparator);
    Map algMap = new TreeMap();
    Map aliasMap = new TreeMap();
    JCECapabilities.getCryptoImplsByProvider(serviceName, algMap, aliasMap);
    Iterator itr = algMap.keySet().iterator();
    while (itr.hasNext())
    {
      String key = (String)itr.next();
      String hasProviders = (String)algMap.get(key);
      buf.append("\t[").append(hasProviders).append("]\t").append(key)
        .append(sLineSeparator);
    }
    if (aliasMap.size() > 0)
    {
      buf.append("    aliases:").append(sLineSeparator);
      itr = aliasMap.keySet().iterator();
      while (itr.hasNext())
      {
        String key = (String)itr.next();
        String hasProviders = (String)aliasMap.get(key);
        buf.append("\t[").append(hasProviders).append("]\t").append(key)
          .append(sLineSeparator);
      }
    }
    
    return buf.toString();
  }
  
  /**
   * Dumps selected OS, Java, VM, file and security system properties under aligned labels. An
   * unset property appears as "null", since StringBuffer.append prints a null String that way.
   */
  public static String formatJVMInfo()
  {
    StringBuffer buf = new StringBuffer(2048);
    
    buf.append("Java and System Environment").append(sLineSeparator);
    buf.append("                      os.name: ").append(System.getProperty("os.name")).append(sLineSeparator);
    buf.append("                   os.version: ").append(System.getProperty("os.version")).append(sLineSeparator);
    buf.append("                      os.arch: ").append(System.getProperty("os.arch")).append(sLineSeparator);
    buf.append(sLineSeparator);

    buf.append("                  java.vendor: ").append(System.getProperty("java.vendor")).append(sLineSeparator);
    buf.append("              java.vendor.url: ").append(System.getProperty("java.vendor.url")).append(sLineSeparator);
    buf.append("                 java.version: ").append(System.getProperty("java.version")).append(sLineSeparator);
    buf.append("             java.fullversion: ").append(System.getProperty("java.fullversion")).append(sLineSeparator);
    buf.append("           java.class.version: ").append(System.getProperty("java.class.version")).append(sLineSeparator);
    buf.append("    java.specification.vendor: ").append(System.getProperty("java.specification.vendor")).append(sLineSeparator);
    buf.append("      java.specification.name: ").append(System.getProperty("java.specification.name")).append(sLineSeparator);
    buf.append("   java.specification.version: ").append(System.getProperty("java.specification.version")).append(sLineSeparator);
    buf.append(" java.vm.specification.vendor: ").append(System.getProperty("java.vm.specification.vendor")).append(sLineSeparator);
    buf.append("   java.vm.specification.name: ").append(System.getProperty("java.vm.specification.name")).append(sLineSeparator);
    buf.append("java.vm.specification.version: ").append(System.getProperty("java.vm.specification.version")).append(sLineSeparator);
    buf.append("               java.vm.vendor: ").append(System.getProperty("java.vm.vendor")).append(sLineSeparator);
    buf.append("                 java.vm.name: ").append(System.getProperty("java.vm.name")).append(sLineSeparator);
    buf.append("              java.vm.version: ").append(System.getProperty("java.vm.version")).append(sLineSeparator);
    buf.append("                 java.vm.info: ").append(System.getProperty("java.vm.info")).append(sLineSeparator);
    buf.append(sLineSeparator);
    buf.append("                file.encoding: ").append(System.getProperty("file.encoding")).append(sLineSeparator);
    buf.append("               file.separator: ").append(System.getProperty("file.separator")).append(sLineSeparator);
    buf.append("               path.separator: ").append(System.getProperty("path.separator")).append(sLineSeparator);
    // The separator is escaped so its control characters show as text; a CR LF separator prints as
    // \r\n instead of breaking the line.
    buf.append("               line.separator: ").append(escapeIntoJavaString(System.getProperty("line.separator"))).append(sLineSeparator);
    buf.append(sLineSeparator);

    buf.append("     java.security.properties: ").append(System.getProperty("java.security.properties")).append(sLineSeparator);
    buf.append(sLineSeparator);
    
    return buf.toString();
  }

  /**
   * Escapes control characters, quotes and backslashes as they would be
   * written in a Java string literal.
   */
  private static String escapeIntoJavaString(String aInput)
  {
    if (aInput == null)
    {
      return null;
    }
    // Each input char becomes at most two output chars, so doubling the length means the buffer
    // never has to grow. A null input is returned as null and appended as "null".
    StringBuffer sbWorkArea = new StringBuffer(aInput.length() * 2);
    for (int i = 0; i < aInput.length(); i++)
    {
      char cInput = aInput.charAt(i);
      switch (cInput)
      {
        case '\b':
          sbWorkArea.append("\\b");
          break;
        case '\t':
          sbWorkArea.append("\\t");
          break;
        case '\n':
          sbWorkArea.append("\\n");
          break;
        case '\f':
          sbWorkArea.append("\\f");
          break;
        case '\r':
          sbWorkArea.append("\\r");
          break;
        case '"':
          sbWorkArea.append("\\\"");
          break;
        case '\'':
          sbWorkArea.append("\\'");
          break;
        case '\\':
          sbWorkArea.append("\\\\");
          break;
        default:
          sbWorkArea.append(cInput);
          break;
      }
    }
    return sbWorkArea.toString();
  }

  /**
   * Prints the environment report first and then the full capability report; command-line
   * arguments are ignored.
   */
  public static void main(String[] args)
  {
    String info = JCECapabilities.formatJVMInfo();
    System.out.print(info);
    info = JCECapabilities.formatCapabilityInfo();
    System.out.print(info);
  }
}
