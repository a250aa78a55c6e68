package com.lanritec.belvarex.integration.engine.internal.ssl;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p> This socket factory is used to wrap SSL sockets such that they have
 * more restricted protocols enabled. 
 * </p>
 */
public class PegaSecureSocketFactory  extends SSLSocketFactory {

   private static final String VERSION = ModuleVersion
         .register("$Id: PegaSecureSocketFactory.java 165907 2015-12-01 19:55:17Z devuser3 $");
   private static final LogHelper      oLog = new LogHelper(PegaSecureSocketFactory.class);
   private static final String TLS = "TLS";
   /**
    * The underlying JSSE factory that creates the sockets this factory constrains.
    */
   private SSLSocketFactory mJSSEFactory = null;
   private SecureProtocolRegistry mEnabledProtocols = null;
   
   /**
    * Protected constructor - wraps the default JSSE socket factory with an empty
    * enabled protocol registry.
    */
   protected PegaSecureSocketFactory() {
      super();
      this.mJSSEFactory = (SSLSocketFactory)getDefault();
      this.mEnabledProtocols = new SecureProtocolRegistry();
   }
   
    /**
     * Constructs a socket factory that will set the protocols in 
     * aAllowedProtocols - this can then be allocated to newly created sockets.
     * 
     * @param aFactory the factory to wrap; the default factory is used if null
     * @param aAllowedProtocols
     */
   public PegaSecureSocketFactory(SSLSocketFactory aFactory, Collection<String> aAllowedProtocols) {
      super();
      if ( aFactory == null ) {
         this.mJSSEFactory = (SSLSocketFactory)getDefault();
      }else {
         this.mJSSEFactory = aFactory;
      }
      // Always true here, since field initializers have just set the field to null; the check only
      // matters if construction order changes.
      if ( this.mEnabledProtocols == null ){
         this.mEnabledProtocols = new SecureProtocolRegistry();
      }
      // A null collection leaves the registry empty, so sockets fall back to the default floor
      // plus any newer versions.
      if ( aAllowedProtocols != null ){
         this.mEnabledProtocols.addAll(aAllowedProtocols);
      }
   }

   /**
    * Applies the socket constraints of this factory; for SSL sockets this sets
    * the enabled protocols, other sockets are returned unchanged.
    * 
    * @param aSocket which will be used in a wider connnection method call 
    * @return Socket returns sock with any applied "global policies" related to protocols
    */
   public Socket applySocketConstraints(Socket aSocket){

      SSLSocket sock = null;
      
      // Sockets that are not SSL pass through unchanged, so the plain createSocket overloads stay
      // usable.
      if ( !(aSocket instanceof SSLSocket) ) { // this only applies to SSL sockets
         return aSocket;
      }
      sock = (SSLSocket)aSocket;
      setEnabledProtocols(sock);
      return sock;
      
   }
   
   /**
    * Sets the protocols to be enabled to those specified in the enabled protocols. 
    * the currently enabled protocols on the Socket will be reported to debug level
    * logging. If the stated protocols result in a requested protocol that is not supported on 
    * the java platform, that protocol is ignored.
    * 
    * @param aSocket
    * @return the given socket
    */
   protected SSLSocket setEnabledProtocols(SSLSocket aSocket) {

      SSLSocket sock = aSocket;
      
      // A null socket is returned as it is, with no logging and no exception.
      if ( sock == null ){
         return aSocket;
      }
      
      // Works on a copy, so the floor, newer versions and removals made below never change the
      // factory's own registry.
      Collection<String> protocolsToUse = new SecureProtocolRegistry(mEnabledProtocols);
      String highestTLS = mEnabledProtocols.getStrongestVersionOfProtocol(TLS);
      
      // With no TLS version enabled, the platform default floor is added, so at least one TLS
      // entry is always present before newer versions are looked up.
      if ( highestTLS == null || highestTLS.length() == 0 ){
         // No TLS versions are on - require at least the default protocol floor
         PRThread thread = ThreadContainer.get();
         highestTLS = SSLUtils.getDefaultProtocolFloor(thread);
         protocolsToUse.add(highestTLS);
      }
      
      // now we have at least 1 TLS member guaranteed
      // auto-enabling the future TLS versions
      // note that "future" here explicitly means "not equal to the current highest on the declared protocols member and something
      // that has a higher strength than the highest on staged members".
      Collection<String> futureVersions = SSLUtils.getAnyNewerProtocols(sock, highestTLS);
      if ( futureVersions != null && futureVersions.isEmpty() == false ){
         if ( oLog.isDebugEnabled() ){
            StringBuilder sb = new StringBuilder("Automatically enabling these (newer) versions of TLS:\n");
            for (String s : futureVersions ){
               sb.append("\t").append(s); // tab before each entry
            }
            if ( oLog.isDebugEnabled() ){
               oLog.debug(sb.toString());
            }
         }
         protocolsToUse.addAll(futureVersions);
      }
         
      // remove those protocols that are not supported in the java platform 
      // this call: SSLUtils.removeUnsupportedProtocols(Collection<String>) returns those protocols that were removed 
      // for debug printing. 
      Collection<String> toRemove = SSLUtils.removeUnsupportedProtocols(protocolsToUse);
      
      if ( oLog.isDebugEnabled() && toRemove != null && toRemove.isEmpty() == false ){
         
         StringBuilder sb = new StringBuilder("Automatically disabling these unsupported protocols: ");
         sb.append(toRemove.toString());
         oLog.debug(sb.toString());
         
      }
      
      // If every requested protocol is unsupported, this throws instead of passing an empty list
      // to the socket.
      if ( protocolsToUse.isEmpty() ) {
         throw new PRRuntimeException("Cannot create Secure Socket - no protocols available",new IllegalStateException(
               "The combination of the java environment and current TLS settings for this Socket Factory resulted in an empty set "
               + "of secure protocols allowed for the connection's socket.") );
      }
      
      if ( oLog.isDebugEnabled() ){
         oLog.debug("Setting enabled protocols for Secure Socket to: "+protocolsToUse.toString());
      }
      
      String[] arrToUse = (protocolsToUse).toArray(new String[protocolsToUse.size()]);
      
      sock.setEnabledProtocols(arrToUse);
      
      if ( oLog.isDebugEnabled() ) {
         
         StringBuilder sb = StringBuilderFactory.acquire();
         try {
            String[] suites = sock.getEnabledCipherSuites();
            sb.append("Socket's enabled cipher suites are: [");
            int i = 0;
            if ( suites != null ){
               // Stops one short of the end so the last suite is written without a trailing
               // separator; an empty array gives "[]".
               for (; i < suites.length - 1; i++) {
                  sb.append(suites[i].toString()).append(", ");
               }
               if ( i < suites.length ){
                  sb.append(suites[i]);
               }
            }
            sb.append("]");
            oLog.debug(sb.toString());
         } finally {
            if ( sb != null ){
               StringBuilderFactory.release(sb);
            }
         }
         
      }
      
      return sock;
   }

   
   /**
    * Enables the protocol in mEnabledProtocols collection
    * 
    * @param aProtocolName if null, this method is a no-op returning false.
    * @return true if non-null, and mEnabledProtocols.add(aProtocolName) returns true
    */
   public boolean enableProtocol(String aProtocolName) {
      if ( aProtocolName == null ){
         return false;
      }
      if ( oLog.isDebugEnabled() ){
         oLog.debug("enabling protocol "+ aProtocolName);
      }
      // The protocol collection is logged even when add fails or throws.
      try{ 
         return mEnabledProtocols.add(aProtocolName); 
      }finally {
         outputEnabledProtocolsToDebug(oLog);
      }
   }
   
   /**
    * disables aProtocolName from mEnabledProtocols registry
    * @param aProtocolName
    * @return true if null != aProtocolName and registry removal of aProtocolName returns true
    */
   public boolean disableProtocol(String aProtocolName) {
      if (aProtocolName == null){
         return false;
      }
      if ( oLog.isDebugEnabled() ){
         oLog.debug("disabling protocol "+ aProtocolName);
      }
      // As in enableProtocol, the state is logged after each removal attempt, whatever the result.
      try {
         return mEnabledProtocols.remove(aProtocolName);
      } finally {
         outputEnabledProtocolsToDebug(oLog);
      }
   }

   /**
    * writes the enabled protocols to a debug statement if debug logging is enabled
    * @param aLog
    */
   public void outputEnabledProtocolsToDebug(LogHelper aLog) {
      // This checks the class logger rather than aLog, so the argument has no effect on whether
      // anything is written.
      if (oLog.isDebugEnabled() == false ){
         return;
      }
      oLog.debug("enabled protocol collection is now: "+mEnabledProtocols.toString());

   }

   public String getEnabledProtocolsAsString () {
      return this.mEnabledProtocols.toString();
   }
   /**
    * Returns a copy, so callers cannot change the registry through the result.
    */
   public Collection<String>  getEnabledProtocols() {
      return new HashSet<String>(mEnabledProtocols);
   }
   public boolean isProtocolEnabled(String aProtocol) {
      if ( aProtocol == null ){
         return false;
      }
      return mEnabledProtocols.contains(aProtocol);
   }
   
   /**
    * Cipher suite queries go straight to the wrapped factory; only the protocols are constrained
    * here.
    */
   @Override
   public String[] getDefaultCipherSuites() {
      return mJSSEFactory.getDefaultCipherSuites();
   }

   @Override
   public String[] getSupportedCipherSuites() {
      return mJSSEFactory.getSupportedCipherSuites();
   }

   /**
    * Each overload creates the socket through the wrapped factory and then limits its protocols
    * before returning it.
    */
   @Override
   public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
      return applySocketConstraints(mJSSEFactory.createSocket(s, host, port, autoClose));
   }

   @Override
   public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
      return applySocketConstraints(mJSSEFactory.createSocket(host, port));
   }

   @Override
   public Socket createSocket(InetAddress host, int port) throws IOException {
      return applySocketConstraints(mJSSEFactory.createSocket(host, port));
   }

   @Override
   public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
         throws IOException, UnknownHostException {
      return applySocketConstraints(mJSSEFactory.createSocket(host, port, localHost, localPort));
   }

   @Override
   public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
         int localPort) throws IOException {
      return applySocketConstraints(mJSSEFactory.createSocket(address, port, localAddress, localPort));
   }

   /**
    * The unconnected socket gets its protocols set here, before the caller connects it.
    */
   @Override
   public Socket createSocket() throws IOException {
      return applySocketConstraints(mJSSEFactory.createSocket());
   }

   /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result
            + ((mEnabledProtocols == null) ? 0 : mEnabledProtocols.hashCode());
      result = prime * result
            + ((mJSSEFactory == null) ? 0 : mJSSEFactory.hashCode());
      return result;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // instanceof lets subclasses compare equal to this class when their registry and wrapped
      // factory match.
      if (!(obj instanceof PegaSecureSocketFactory))
         return false;
      PegaSecureSocketFactory other = (PegaSecureSocketFactory) obj;
      if (mEnabledProtocols == null) {
         if (other.mEnabledProtocols != null)
            return false;
      } else if (!mEnabledProtocols.equals(other.mEnabledProtocols))
         return false;
      if (mJSSEFactory == null) {
         if (other.mJSSEFactory != null)
            return false;
      } else if (!mJSSEFactory.equals(other.mJSSEFactory))
         return false;
      return true;
   }


}
