/*
 * Runs one FTP transfer per invoke on a new FTPClient. connect opens the control connection and
 * signs in, runOperation retrieves, stores or deletes the remote file by the Operation parameter,
 * and the finally block disconnects whatever happened. Host, port and authentication profile are
 * read from the server page at each call. In a connectivity test only the sign-in runs, and it is
 * recorded as a step on the results page.
 */
package com.lanritec.belvarex.integration.engine.internal.connect.ftp;

import com.lanritec.belvarex.integration.config.internal.connect.ConnectorBaseImpl;
import com.lanritec.belvarex.integration.engine.internal.IntegrationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ConnectorUtilsPriv;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.services.ConnectorException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.platform.integrationcore.config.NameBasedAuthConfiguration;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * FTP connector through Apache Commons Net. The connector page is the FTP server record
 * (Data-Admin-Connect-FTPServer: pyHostName, pyPort, authentication profile when
 * pyUseAuthentication is set); the method parameters of the FTP connect step name the operation
 * (Get, Put or Delete), the remote file, the local file in the node's file store and the transfer
 * mode (Binary or ASCII).
 */
public class FTPConnectorImpl extends ConnectorBaseImpl implements FTPConnector
{
  private static final String VERSION = ModuleVersion.register("$Id: FTPConnectorImpl.java $");
  private static final LogHelper oLog = new LogHelper(FTPConnectorImpl.class);

  public static final String CONNECTOR_CLASS = "Rule-Connect-FTP";
  public static final String PARAM_OPERATION = "Operation";
  public static final String PARAM_REMOTE_FILE = "RemoteFile";
  public static final String PARAM_LOCAL_FILE = "LocalFile";
  public static final String PARAM_TRANSFER_MODE = "TransferMode";

  public FTPConnectorImpl(ConnectorUtilsPriv aConnUtils, ClipboardPage aFTPServerPage) throws ConnectorException
  {
    super(aConnUtils, aFTPServerPage);
  }

  public String getPegaConnectorClass()
  {
    return CONNECTOR_CLASS;
  }

  public String getPageClass()
  {
    return mConnector.getClassName();
  }

  /**
   * Connects and signs in to the server, runs the operation the parameters name (only the sign-in
   * in a connectivity test), then signs out.
   */
  public ClipboardPage invoke(ClipboardPage aPage, Map<String, Object> aParams) throws ConnectorException
  {
    boolean testing = isTestingConnectivity(aPage, aParams);
    FTPClient client = new FTPClient();
    ClipboardPage step = testing ? ConnectivityUtils.createStepPage(aPage, "Sign in to FTP server " + getHost()) : null;
    try
    {
      // The step is marked failed first, so an exception during connect leaves it recorded as
      // failed.
      ConnectivityUtils.markStepFailed(step);
      connect(client);
      ConnectivityUtils.markStepPassed(step);
      if (!testing)
        runOperation(client, aParams);
      // Signs out only on success; disconnecting is left to the finally block in every case.
      client.logout();
      return aPage;
    }
    catch (IOException ex)
    {
      // Only IOExceptions are wrapped here. ConnectorException is unchecked and reaches the caller
      // unchanged from connect or runOperation.
      throw new ConnectorException("FTP operation on " + getHost() + " failed: " + ex.getMessage(), ex);
    }
    finally
    {
      // If connect threw before a connection was made, there is nothing to close. An error while
      // closing is logged at debug level and swallowed, so it neither hides the operation's
      // exception nor undoes its result.
      if (client.isConnected())
      {
        try
        {
          client.disconnect();
        }
        catch (IOException ex)
        {
          oLog.debug("Error closing the FTP connection to " + getHost(), ex);
        }
      }
    }
  }

  private String getHost()
  {
    return getStringIndirect(mConnector, "pyHostName");
  }

  private void connect(FTPClient aClient) throws IOException
  {
    String host = getHost();
    if (!IntegrationUtils.hasValue(host))
      throw new ConnectorException("No host name on FTP server record " + mConnector.getString("pyServerName"));
    String port = getStringIndirect(mConnector, "pyPort");
    // The port is trimmed and parsed, so " 2121 " gives 2121. Text that is not a number throws
    // NumberFormatException, which is not wrapped. A blank port uses the client's default FTP
    // port.
    if (IntegrationUtils.hasValue(port))
      aClient.connect(host, Integer.parseInt(port.trim()));
    else
      aClient.connect(host);
    // Checks the server's greeting reply after connecting, so a refusing server fails before any
    // sign-in.
    if (!FTPReply.isPositiveCompletion(aClient.getReplyCode()))
      throw new ConnectorException("FTP server " + host + " refused the connection: " + aClient.getReplyString());

    // With no authentication profile on the record, the sign-in is anonymous.
    String user = "anonymous";
    String password = "";
    ClipboardPage authPage = ConnectivityUtils.getAuthProfileFromRecord(mConnUtils, mConnector);
    if (authPage != null)
    {
      NameBasedAuthConfiguration auth = getAuthConfiguration(authPage, mConnector);
      // A profile without a name-based configuration is an error here; it does not fall back to
      // anonymous.
      if (auth == null)
        throw new ConnectorException("Authentication profile of FTP server " + host + " has no Basic user name and password");
      user = auth.getUserName();
      password = auth.getPassword();
    }
    if (!aClient.login(user, password))
      throw new ConnectorException("FTP server " + host + " refused the sign-in of " + user + ": " + aClient.getReplyString());
    // Switched to passive mode after signing in, so the client opens the data connection of each
    // transfer.
    aClient.enterLocalPassiveMode();
  }

  private void runOperation(FTPClient aClient, Map<String, Object> aParams) throws IOException
  {
    // A missing parameter reads as "" through param, so an absent Operation reaches the
    // unknown-operation error with empty quotes.
    String operation = param(aParams, PARAM_OPERATION);
    String remote = param(aParams, PARAM_REMOTE_FILE);
    // The remote file is checked before the operation name, so a call missing both reports the
    // missing remote file.
    if (!IntegrationUtils.hasValue(remote))
      throw new ConnectorException("No remote file given for FTP " + operation);
    // Any mode other than ASCII in any case, including a missing one, transfers in binary.
    aClient.setFileType("ASCII".equalsIgnoreCase(param(aParams, PARAM_TRANSFER_MODE)) ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);

    boolean done;
    if ("Get".equalsIgnoreCase(operation))
    {
      // The local file is opened only for Get or Put. The finally block closes the stream even
      // when the transfer throws.
      OutputStream out = new PROutputStream(localFile(aParams));
      try
      {
        done = aClient.retrieveFile(remote, out);
      }
      finally
      {
        out.close();
      }
    }
    else if ("Put".equalsIgnoreCase(operation))
    {
      InputStream in = new PRInputStream(localFile(aParams));
      try
      {
        done = aClient.storeFile(remote, in);
      }
      finally
      {
        in.close();
      }
    }
    else if ("Delete".equalsIgnoreCase(operation))
      done = aClient.deleteFile(remote);
    else
      throw new ConnectorException("Unknown FTP operation '" + operation + "'");
    // The transfer methods return false on a negative server reply; that result becomes an
    // exception carrying the server's reply text.
    if (!done)
      throw new ConnectorException("FTP " + operation + " of " + remote + " failed: " + aClient.getReplyString());
  }

  private PRFile localFile(Map<String, Object> aParams)
  {
    String local = param(aParams, PARAM_LOCAL_FILE);
    if (!IntegrationUtils.hasValue(local))
      throw new ConnectorException("No local file given for the FTP transfer");
    return new PRFile(local);
  }

  private static String param(Map<String, Object> aParams, String aName)
  {
    // A null map or a missing key both give "", never null.
    Object value = aParams == null ? null : aParams.get(aName);
    return value == null ? "" : value.toString();
  }
}
