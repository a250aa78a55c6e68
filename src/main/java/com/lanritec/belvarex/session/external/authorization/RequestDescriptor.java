/*
 * Describes a request by its requestor type, an optional package name and a tenant. It also
 * rebuilds such descriptors from a semicolon-separated string of the form type;package;tenant.
 * Both toRequestDescriptor methods first normalize the string through tokenizeInputString. The
 * two-argument form then uses the supplied tenant, while the one-argument form resolves the third
 * entry by name through the session's tenant information cache. getTenantIdentifier fills in a
 * missing tenant on first use for batch-like types and rejects it for all others.
 */
package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;

public class RequestDescriptor {

  private static final String VERSION =
    ModuleVersion.register("$Id: RequestDescriptor.java 126464 2015-03-03 18:04:35Z RobinGray $");

  private static final LogHelper oLog =
    new LogHelper(RequestDescriptor.class);

  /**
   * Passed to String.split, which reads it as a regular expression; a semicolon has no special
   * meaning there, so it splits literally.
   */
  public static final String INFO_DELIMITER = ";";

  private PRRequestor.RequestorType reqType = null;
  private String packageName = null;
  /**
   * May stay null after construction; getTenantIdentifier can later replace it with the default
   * shared tenant.
   */
  private TenantIdentifier tenant = null;

  public RequestDescriptor(PRRequestor.RequestorType reqType) {
    this(reqType, null, null);
  }

  public RequestDescriptor(PRRequestor.RequestorType reqType,
      TenantIdentifier tenant) {
    this(reqType, null, tenant);
  }

  public RequestDescriptor(PRRequestor.RequestorType reqType,
      String packageName, TenantIdentifier tenant) {
    this.reqType = reqType;
    this.packageName = packageName;
    this.tenant = tenant;
  }

  public PRRequestor.RequestorType getReqType() {
    return reqType;
  }

  public String getPackageName() {
    return packageName;
  }

  /**
   * When no tenant was given and the type is BATCH or ASYNCPROCESSOR, the default shared tenant is
   * stored in the field, so later calls and isTenantNull see it. Any other type without a tenant
   * throws PRSecurityException.
   */
  public TenantIdentifier getTenantIdentifier() {
    if (tenant == null &&
        (getReqType() == PRRequestor.RequestorType.BATCH ||
        getReqType() == PRRequestor.RequestorType.ASYNCPROCESSOR)) {
      if (oLog.isDebugEnabled()) {
        // The new Throwable is logged only to record the stack of the caller that hit the missing
        // tenant.
        oLog.debug(
            "Tenant is null for Batch requestor type, defaulting to shared tenant",
            new Throwable());
      }
      tenant = TenantIdentifier.oDefaultShared;
    }
    if (tenant == null) {
      throw new PRSecurityException("Tenant was not specified for RequestDescriptor");
    }
    return tenant;
  }

  /**
   * Lets callers test for a missing tenant without triggering the default or the exception in
   * getTenantIdentifier.
   */
  public boolean isTenantNull() {
    return tenant == null;
  }

  /**
   * With a non-null tenant, any tenant name in the string's third entry is ignored. A null or
   * empty string still yields a BATCH descriptor carrying the given tenant.
   */
  public static RequestDescriptor toRequestDescriptor(String aInfo,
      TenantIdentifier tenant) {
    if (tenant == null) {
      return toRequestDescriptor(aInfo);
    }

    if (oLog.isDebugEnabled()) {
      oLog
          .debug("RequestDescriptor toRequestDescriptor(String, TenantIdentifier) " +
              aInfo + " " + tenant.getTenantName(),
              new Throwable());
    }

    String[] tokens = tokenizeInputString(aInfo);
    if (tokens == null || tokens.length == 0) {
      return new RequestDescriptor(PRRequestor.RequestorType.BATCH, null, tenant);
    }

    // Indexing tokens[1] is safe because a non-empty result from tokenizeInputString always has
    // exactly three entries.
    final RequestDescriptor rd =
        new RequestDescriptor(PRRequestor.RequestorType.toEnum(tokens[0]), tokens[1], tenant);
    return rd;
  }

  public static RequestDescriptor toRequestDescriptor(String aInfo) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("RequestDescriptor toRequestDescriptor(String) " + aInfo,
          new Throwable());
    }

    String[] tokens = tokenizeInputString(aInfo);
    if (tokens == null || tokens.length == 0) {
      return new RequestDescriptor(PRRequestor.RequestorType.BATCH, null, null);
    }

    RequestDescriptor rd = null;
    // A missing third entry leaves the tenant null. Otherwise, "USER;pkg;t1" looks up "t1" in the
    // current session's tenant information cache and uses its identifier.
    if (tokens[2] == null) {
      rd =
          new RequestDescriptor(PRRequestor.RequestorType.toEnum(tokens[0]), tokens[1], null);
    } else {
      rd =
          new RequestDescriptor(PRRequestor.RequestorType.toEnum(tokens[0]), tokens[1], PREngineProvider.getSession()
              .getTenantInformationCache()
              .getInfoForName(tokens[2])
              .getTenantIdentifier());
    }

    return rd;
  }

  /**
   * Returns null for null or empty input, an empty array when splitting yields nothing, and
   * otherwise exactly three entries: type, package and tenant name. Empty entries become null, and
   * an empty type becomes "BATCH". For example, ";pkg" gives "BATCH", "pkg", null, and "USER;;t1"
   * gives "USER", null, "t1".
   */
  private static String[] tokenizeInputString(String aInfo) {
    String[] tokens = null;
    if (aInfo == null || aInfo.length() == 0) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("aInfo is null, defaulting to Batch requestor type " +
            aInfo, new Throwable());
      }
      return tokens;
    }

    tokens = aInfo.split(RequestDescriptor.INFO_DELIMITER);

    // String.split drops trailing empty strings, so input made only of delimiters, such as ";;",
    // gives a zero-length array here.
    if (tokens.length == 0) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("aInfo is null, defaulting to Batch requestor type " +
            aInfo, new Throwable());
      }
      return tokens;
    }

    // Only logs; the substitution of "BATCH" happens when the array is rebuilt below.
    if (tokens[0] == null || tokens[0].length() == 0) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("token[0] is null, defaulting to Batch requestor type " +
            aInfo, new Throwable());
      }
    }

    // The length checks stop the read at the end of a short split result, so "USER" alone becomes
    // "USER", null, null.
    tokens =
        new String[] {
            ((tokens[0] == null || tokens[0].length() == 0) ? "BATCH"
                : tokens[0]),
            (tokens.length >= 2
                && (tokens[1] == null || tokens[1].length() != 0) ? tokens[1]
                : null),
            (tokens.length >= 3
                && (tokens[2] == null || tokens[2].length() != 0) ? tokens[2]
                : null) };

    return tokens;
  }
}
