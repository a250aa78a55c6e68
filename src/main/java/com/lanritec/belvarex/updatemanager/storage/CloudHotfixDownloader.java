/*
 * Pulls hotfix files from a remote service. downloadDLs gathers product and release pairs,
 * download asks list for the DL names of each pair, and fetch streams each file into the file
 * storage; downloadCatalog fetches a single catalog zip. Every request goes through open, which
 * builds the URL from the settings, adds basic authentication and checks the host certificate. The
 * override setters must be called before a download to take effect. updateLastDownloadSetting
 * saves only the start time recorded by downloadDLs(PRThread) on the same instance.
 */
package com.lanritec.belvarex.updatemanager.storage;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.internal.tracking.ProductInfoReader;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads DL files and the hotfix catalog from the hotfix distribution service named by the
 * setting updatemanager/cloud/url (no service is set by default), over HTTP(S). No part of the
 * program shows that service's protocol: the layout below is this project's own, and a service
 * that serves DLs to this program must follow it:
 * <ul>
 * <li>GET &lt;url&gt;dls?product=P&amp;release=R[&amp;since=millis] lists the DL file names of a
 * product release (those published after the time given), one a line;</li>
 * <li>GET &lt;url&gt;dls/&lt;name&gt; is the DL file, written to the update manager's installer
 * input directory;</li>
 * <li>GET &lt;url&gt;catalog is the catalog zip.</li>
 * </ul>
 * The service is signed in to with updatemanager/cloud/user and updatemanager/cloud/password
 * (basic authentication). When a host fingerprint is set (updatemanager/cloud/hostfingerprint,
 * the SHA-256 of the service's certificate in hexadecimal, colons allowed), a service presenting
 * another certificate is refused. The user, password and fingerprint can be overridden per
 * download, Base64 encoded. The time of the last download of the installed products' DLs is kept
 * in the update manager's storage, so the next one asks only for newer DLs.
 */
public class CloudHotfixDownloader
{
  private static final LogHelper oLog = new LogHelper(CloudHotfixDownloader.class);

  static final String SETTING_URL = "updatemanager/cloud/url";

  static final String SETTING_USER = "updatemanager/cloud/user";

  static final String SETTING_PASSWORD = "updatemanager/cloud/password";

  static final String SETTING_HOST_FINGERPRINT = "updatemanager/cloud/hostfingerprint";

  /**
   * Matches an entry of ManageStorageSystem.DIRECTORIES; fetch also creates the directory when it
   * is missing.
   */
  static final String DL_DIRECTORY = "/UPDATEMANAGER/INSTALLER/INPUT/";

  static final String CATALOG_DIRECTORY = "/UPDATEMANAGER/temp/";

  /**
   * Holds the start time in milliseconds as decimal UTF-8 text, written by
   * updateLastDownloadSetting and read back by readLastDownload.
   */
  static final String LAST_DOWNLOAD_FILE = "/UPDATEMANAGER/Common/LastDLDownload";

  /**
   * Each override holds Base64 text that is decoded before use. An empty Optional, or null passed
   * to a setter, means the setting is used instead.
   */
  private Optional<String> mOverrideUser = Optional.empty();

  private Optional<String> mOverridePassword = Optional.empty();

  private Optional<String> mOverrideHostFingerprint = Optional.empty();

  /** When the running download of the installed products' DLs started. */
  private long mDownloadStart = 0;

  public void setOverrideUser(Optional<String> aBase64User)
  {
    mOverrideUser = aBase64User;
  }

  public void setOverridePassword(Optional<String> aBase64Password)
  {
    mOverridePassword = aBase64Password;
  }

  public void setOverrideHostFingerprint(Optional<String> aBase64HostFingerprint)
  {
    mOverrideHostFingerprint = aBase64HostFingerprint;
  }

  /**
   * Downloads the DLs of the installed products published since the last such download.
   */
  public Collection<PRFile> downloadDLs(PRThread aThread) throws PRException
  {
    // Taken before any request is made, so a DL published while this run is under way is later
    // than the saved time and is listed again by the next run.
    mDownloadStart = System.currentTimeMillis();
    // A LinkedHashMultimap keeps the installed pairs in the order they are read and drops a
    // repeated product and release pair, so each pair is listed once.
    Multimap<String, String> products = LinkedHashMultimap.create();
    for (ProductReleasePair pair : ProductInfoReader.getProductInstallInfoList(aThread.getDatabase()))
      products.put(pair.productName, pair.releaseName);
    // readLastDownload gives null when no time is saved or the time cannot be read. With null, the
    // since parameter is left out and all DLs are requested.
    return download(products, readLastDownload());
  }

  /**
   * Downloads all DLs of the given products' releases.
   */
  public Collection<PRFile> downloadDLs(PRThread aThread, Multimap<String, String> aProductsAndReleases) throws PRException
  {
    // Leaves mDownloadStart as it is, so this download does not move the time saved by
    // updateLastDownloadSetting.
    return download(aProductsAndReleases, null);
  }

  /**
   * Notes the start of the last download of the installed products' DLs as the time the next one
   * starts from.
   */
  public void updateLastDownloadSetting(PRThread aThread)
  {
    // Zero means downloadDLs(PRThread) has not run on this instance, so there is no time to save.
    if (mDownloadStart == 0)
      return;
    try (OutputStream os = new PROutputStream(new PRFileInternal(LAST_DOWNLOAD_FILE)))
    {
      os.write(Long.toString(mDownloadStart).getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      oLog.error("Unable to note the time of the last DL download: " + e.getMessage(), e);
    }
  }

  /**
   * Downloads the catalog zip into the update manager's temporary directory.
   */
  public PRFile downloadCatalog() throws PRException
  {
    PRFile target = new PRFileInternal(CATALOG_DIRECTORY + "Catalog.zip");
    fetch("catalog", target);
    return target;
  }

  private Collection<PRFile> download(Multimap<String, String> aProductsAndReleases, Long aSince) throws PRException
  {
    List<PRFile> dls = new ArrayList<>();
    for (Map.Entry<String, String> product : aProductsAndReleases.entries())
    {
      // Example: product Foo Bar, release 8.5 and a saved time of 1000 give
      // dls?product=Foo+Bar&release=8.5&since=1000. Without a saved time, the since part is left
      // out.
      String query = "dls?product=" + encode(product.getKey()) + "&release=" + encode(product.getValue())
          + (aSince == null ? "" : "&since=" + aSince);
      for (String name : list(query))
      {
        // A name with a slash, a backslash or a leading dot could place the file outside the DL
        // directory or hide it, so such a name ends the whole download. DLs already fetched stay
        // in that directory but are not returned.
        if (name.contains("/") || name.contains("\\") || name.startsWith("."))
          throw new PRException("The hotfix service named an invalid DL file: " + name);
        PRFile target = new PRFileInternal(DL_DIRECTORY + name);
        fetch("dls/" + encode(name), target);
        dls.add(target);
      }
    }
    return dls;
  }

  private List<String> list(String aPath) throws PRException
  {
    List<String> names = new ArrayList<>();
    HttpURLConnection connection = open(aPath);
    // The listing is read as UTF-8 lines; each line is trimmed and blank lines are skipped, so an
    // empty answer gives an empty list and no DLs.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
    {
      String line;
      while ((line = reader.readLine()) != null)
      {
        if (line.trim().length() > 0)
          names.add(line.trim());
      }
    }
    catch (IOException e)
    {
      throw new PRException("Unable to list the DL files at the hotfix service: " + e.getMessage(), e);
    }
    finally
    {
      connection.disconnect();
    }
    return names;
  }

  private void fetch(String aPath, PRFile aTarget) throws PRException
  {
    HttpURLConnection connection = open(aPath);
    try (InputStream in = connection.getInputStream())
    {
      // The parent directory is created first, so a missing DL or temporary directory does not
      // stop the download.
      aTarget.getParentFile().mkdirs();
      try (OutputStream out = new PROutputStream(aTarget))
      {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
          out.write(buffer, 0, n);
      }
    }
    catch (IOException e)
    {
      throw new PRException("Unable to download " + aPath + " from the hotfix service: " + e.getMessage(), e);
    }
    finally
    {
      connection.disconnect();
    }
  }

  private HttpURLConnection open(String aPath) throws PRException
  {
    Settings settings = PREngineProvider.getExec().getSettings();
    String base = settings.getSetting(SETTING_URL);
    if (base == null || base.length() == 0)
      throw new PRException("No hotfix service is configured (setting " + SETTING_URL + ")");
    // A trailing slash is added when missing, so for a base ending in svc the path becomes
    // svc/catalog, not svccatalog.
    if (!base.endsWith("/"))
      base = base + "/";
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(base + aPath).openConnection();
      // The user and password each come from their Base64 override when one is set, and otherwise
      // from the settings. With no user at all, no Authorization header is sent.
      String user = override(mOverrideUser, settings.getSetting(SETTING_USER));
      if (user != null && user.length() > 0)
      {
        String password = override(mOverridePassword, settings.getSetting(SETTING_PASSWORD));
        // A missing password becomes empty text, so user u with no password sends u: encoded in
        // Base64.
        String credentials = user + ":" + (password == null ? "" : password);
        connection.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
      }
      // The service's certificate is checked once connected, before the request (and the
      // credentials with it) is sent.
      connection.connect();
      checkHost(connection);
      // Any status other than 200, for example 404 or 204, is turned into an IOException and so
      // into the PRException below.
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK)
        throw new IOException("the service answered " + status + " for " + aPath);
      return connection;
    }
    catch (IOException e)
    {
      // The caller never receives the connection on failure, so it is closed here.
      if (connection != null)
        connection.disconnect();
      throw new PRException("Unable to reach the hotfix service: " + e.getMessage(), e);
    }
  }

  /**
   * Refuses a secure connection whose certificate is not the one the host fingerprint names.
   */
  private void checkHost(HttpURLConnection aConnection) throws IOException
  {
    String fingerprint = override(mOverrideHostFingerprint, PREngineProvider.getExec().getSettings().getSetting(SETTING_HOST_FINGERPRINT));
    // When both the override and the setting are empty, the check is off.
    if (fingerprint == null || fingerprint.length() == 0)
      return;
    if (!(aConnection instanceof HttpsURLConnection))
      throw new IOException("A host fingerprint is set but the hotfix service is not reached over HTTPS");
    // The first certificate of the chain is the service's own, and it is the only one compared.
    Certificate[] certificates = ((HttpsURLConnection) aConnection).getServerCertificates();
    // Colons are removed and the case is folded, so a fingerprint starting AB:CD compares as abcd.
    String expected = fingerprint.replace(":", "").toLowerCase();
    try
    {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificates[0].getEncoded());
      StringBuilder actual = new StringBuilder();
      for (byte b : digest)
        actual.append(String.format("%02x", b & 0xff));
      if (!expected.equals(actual.toString()))
        throw new IOException("The hotfix service's certificate does not match the host fingerprint");
    }
    catch (NoSuchAlgorithmException | CertificateEncodingException e)
    {
      throw new IOException("Unable to check the hotfix service's certificate: " + e.getMessage(), e);
    }
  }

  private static String override(Optional<String> aBase64Override, String aSetting)
  {
    // A null Optional counts as no override. Text that is not valid Base64 makes decode throw
    // IllegalArgumentException, which open does not catch.
    if (aBase64Override != null && aBase64Override.isPresent())
      return new String(Base64.getDecoder().decode(aBase64Override.get()), StandardCharsets.UTF_8);
    return aSetting;
  }

  private Long readLastDownload()
  {
    PRFile file = new PRFileInternal(LAST_DOWNLOAD_FILE);
    if (!file.exists())
      return null;
    try (InputStream in = new PRInputStream(file))
    {
      // One read of up to 64 bytes covers the at most 20 characters of a long. The text is
      // trimmed, and an empty file or text that is not a number gives null, so all DLs are
      // fetched.
      byte[] buffer = new byte[64];
      int n = in.read(buffer);
      return n <= 0 ? null : Long.valueOf(new String(buffer, 0, n, StandardCharsets.UTF_8).trim());
    }
    catch (IOException | NumberFormatException e)
    {
      oLog.warn("Unable to read the time of the last DL download, downloading all DLs: " + e.getMessage());
      return null;
    }
  }

  private static String encode(String aValue)
  {
    return URLEncoder.encode(aValue, StandardCharsets.UTF_8);
  }
}
