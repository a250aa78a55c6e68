/*
 * Issues and checks one time passwords held in memory. generate draws a random digit string, keeps
 * only a SHA-256 digest of it salted with a fresh reference id, and stores it under a
 * tenant-qualified, lower-cased user key; validate looks that key up and counts down attempts
 * under the entry's lock. An entry leaves the map when it is used, is found expired at a check,
 * runs out of attempts, or is replaced by a later generate. Length, validity and attempt limits
 * are read from settings on each generate.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.IOTPGenerationInfo;
import com.lanritec.belvarex.pub.context.IOTPManager;
import com.lanritec.belvarex.pub.context.IOTPValidationInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One time passwords: a random numeric password per user (and tenant), valid for a limited time
 * and a limited number of validation attempts, used once.
 */
public class OTPManager implements IOTPManager
{
  private static final LogHelper oLog = new LogHelper(OTPManager.class);

  private static final OTPManager gInstance = new OTPManager();

  public static final String STATUS_SUCCESS = "Success";
  public static final String STATUS_FAILURE = "Failure";

  public static final String CODE_VALID = "OTP-VALID";
  public static final String CODE_INVALID = "OTP-INVALID";
  public static final String CODE_EXPIRED = "OTP-EXPIRED";
  public static final String CODE_NOT_FOUND = "OTP-NOT-FOUND";
  public static final String CODE_ATTEMPTS_EXCEEDED = "OTP-ATTEMPTS-EXCEEDED";

  private final SecureRandom mRandom = new SecureRandom();

  /** Tenant-qualified user name to the user's current password. */
  private final ConcurrentHashMap<String, Entry> mEntries = new ConcurrentHashMap<String, Entry>();

  public static IOTPManager getInstance()
  {
    return gInstance;
  }

  private static int setting(String aName, int aDefault)
  {
    return PREngineProvider.getExec().getSettings().getAsInt(aName, aDefault);
  }

  private static String key(String aUser, PublicAPI aTools)
  {
    // Without a requestor of this kind the tenant is empty, so "Alice" gives the key ":alice";
    // user names differing only in case share one password.
    String tenant = "";
    if (aTools != null && aTools.getRequestor() instanceof IPRRequestor)
    {
      tenant = ((IPRRequestor) aTools.getRequestor()).getTenantName();
    }
    return tenant + ":" + aUser.toLowerCase();
  }

  private static byte[] digest(String aReferenceId, String aOTP)
  {
    try
    {
      // The reference id is hashed with the password, so equal passwords of two users give
      // different digests.
      return MessageDigest.getInstance("SHA-256").digest((aReferenceId + ":" + aOTP).getBytes(StandardCharsets.UTF_8));
    }
    catch (java.security.NoSuchAlgorithmException ex)
    {
      throw new IllegalStateException("SHA-256 is not available", ex);
    }
  }

  /**
   * @param aUser the user
   * @param aReset true to replace a password still valid; false keeps it (its reference id is returned, not the password)
   */
  public IOTPGenerationInfo generate(String aUser, boolean aReset, PublicAPI aTools)
  {
    if (StringUtils.isBlank(aUser))
    {
      throw new IllegalArgumentException("A user is needed to generate a one time password");
    }
    String key = key(aUser, aTools);
    long now = System.currentTimeMillis();
    Entry current = mEntries.get(key);
    // A password that has not expired and has attempts left is kept: the caller gets its reference
    // id and a null password, since only the digest is stored.
    if (!aReset && current != null && current.mExpiresAt > now && current.mAttemptsLeft > 0)
    {
      return new GenerationInfo(current.mReferenceId, null);
    }
    // Never fewer than 4 digits: a setting of 2 still gives 4, the default gives 6.
    int length = Math.max(4, setting("authentication/otp/length", 6));
    StringBuilder otp = new StringBuilder(length);
    for (int i = 0; i < length; i++)
    {
      otp.append((char) ('0' + mRandom.nextInt(10)));
    }
    String referenceId = UUID.randomUUID().toString();
    // With the default 300 seconds the password expires five minutes after now; the attempt limit
    // defaults to 3.
    Entry entry = new Entry(referenceId, digest(referenceId, otp.toString()),
        now + 1000L * setting("authentication/otp/validityseconds", 300),
        setting("authentication/otp/maxattempts", 3));
    // Replaces any earlier entry, so an older password stops validating at once.
    mEntries.put(key, entry);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("One time password generated for " + aUser + ", reference " + referenceId);
    }
    return new GenerationInfo(referenceId, otp.toString());
  }

  public IOTPValidationInfo validate(String aUser, String aToken, PublicAPI aTools)
  {
    if (StringUtils.isBlank(aUser) || aToken == null)
    {
      return new ValidationInfo(STATUS_FAILURE, CODE_NOT_FOUND, "No one time password for this user");
    }
    String key = key(aUser, aTools);
    Entry entry = mEntries.get(key);
    if (entry == null)
    {
      return new ValidationInfo(STATUS_FAILURE, CODE_NOT_FOUND, "No one time password for this user");
    }
    // Locking the entry serializes attempts on one password so the counter cannot lose a
    // decrement; the conditional removes below leave alone a newer entry that generate has put
    // under the same key meanwhile.
    synchronized (entry)
    {
      if (entry.mExpiresAt <= System.currentTimeMillis())
      {
        mEntries.remove(key, entry);
        return new ValidationInfo(STATUS_FAILURE, CODE_EXPIRED, "The one time password has expired");
      }
      // Reached for an attempt setting of 0 or less, or by a caller that fetched the entry before
      // another caller's last failed attempt removed it.
      if (entry.mAttemptsLeft <= 0)
      {
        mEntries.remove(key, entry);
        return new ValidationInfo(STATUS_FAILURE, CODE_ATTEMPTS_EXCEEDED, "Too many attempts; generate a new one time password");
      }
      // isEqual compares the digests without stopping at the first difference; the token is
      // trimmed first, so " 123456 " matches "123456".
      if (MessageDigest.isEqual(entry.mDigest, digest(entry.mReferenceId, aToken.trim())))
      {
        mEntries.remove(key, entry);
        return new ValidationInfo(STATUS_SUCCESS, CODE_VALID, "The one time password is valid");
      }
      // With 3 attempts, two wrong tokens leave 1; the third wrong one reaches 0 and drops the
      // entry, so a fourth call reports not found rather than attempts exceeded.
      entry.mAttemptsLeft--;
      if (entry.mAttemptsLeft <= 0)
      {
        mEntries.remove(key, entry);
      }
      return new ValidationInfo(STATUS_FAILURE, CODE_INVALID, "The one time password is not valid");
    }
  }

  private static final class Entry
  {
    final String mReferenceId;
    final byte[] mDigest;
    final long mExpiresAt;
    int mAttemptsLeft;

    Entry(String aReferenceId, byte[] aDigest, long aExpiresAt, int aAttempts)
    {
      mReferenceId = aReferenceId;
      mDigest = aDigest;
      mExpiresAt = aExpiresAt;
      mAttemptsLeft = aAttempts;
    }
  }

  private static final class GenerationInfo implements IOTPGenerationInfo
  {
    private final String mReferenceId;
    private final String mOTP;

    GenerationInfo(String aReferenceId, String aOTP)
    {
      mReferenceId = aReferenceId;
      mOTP = aOTP;
    }

    public String getReferenceId()
    {
      return mReferenceId;
    }

    public String getOTP()
    {
      return mOTP;
    }
  }

  private static final class ValidationInfo implements IOTPValidationInfo
  {
    private final String mStatus;
    private final String mStatusCode;
    private final String mMessage;

    ValidationInfo(String aStatus, String aStatusCode, String aMessage)
    {
      mStatus = aStatus;
      mStatusCode = aStatusCode;
      mMessage = aMessage;
    }

    public String getStatus()
    {
      return mStatus;
    }

    public String getMessage()
    {
      return mMessage;
    }

    public String getStatusCode()
    {
      return mStatusCode;
    }
  }
}
