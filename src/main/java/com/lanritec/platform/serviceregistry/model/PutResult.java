package com.lanritec.platform.serviceregistry.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

import javax.annotation.concurrent.Immutable;

/**
 *  The PutResult class is returned by the KeyValueStore put() command. It's used to tell
 *  if the command was successful or not.
 *
 * A success PutResult contains the current valued put, a failure may contain it or null to represent
 * the condition of the value not being present.
 *
 */
@Immutable
public class PutResult
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final boolean successful;

  private final Value currentValue;


  /**
   * Both factories pass the value through as given, with no null check, so success(null) yields a
   * successful result whose getCurrentValue() is empty.
   */
  private PutResult(boolean successful, Value currentValue)
  {

    this.successful = successful;
    this.currentValue = currentValue;
  }

  /**
   * Used to create a successful Result with a non-null currentValue
   *
   * @param value the currentValue
   * @return a successful PutResult with a Value
   */
  public static PutResult success(Value value)
  {

    return new PutResult(true, value);
  }

  /**
   * Used to create a failed result with the currently stored value
   *
   * @param currentValue the curentValue stored
   * @return The PutResult with the current stored value
   */
  public static PutResult failure(Value currentValue)
  {

    return new PutResult(false, currentValue);
  }

  /**
   * Used to create a failed result with the curentValue not there.
   *
   * @return a failed PutResult where doesNotExist returns true
   */
  public static PutResult failure()
  {

    return new PutResult(false, null);
  }

  /**
   * Determine if the put was successful
   *
   * @return true if successful else false
   */
  public boolean isSuccessful()
  {

    return successful;
  }


  /**
   * Only possible on a failure, determine if the value didn't exist
   *
   * @return if the value was null (didn't exist or was deleted at the time of action)
   */
  public boolean doesNotExist()
  {

    // A value whose version is 0 counts as absent, the same as null, so a failure carrying a
    // version-0 value reports doesNotExist() as true.
    return currentValue == null || currentValue.getVersion() == 0;
  }

  /**
   * This will either be a success or a failure with the current value. In the case
   * of an update when doesNotExist() is true it will be the old value or null. In
   * all other cases it should be present.
   *
   * @return the current value represented by the put operation or empty if it didn't exist
   */
  public Optional<Value> getCurrentValue()
  {

    // Empty exactly when the stored value is null; a version-0 value is still returned here even
    // though doesNotExist() is true.
    return Optional.ofNullable(currentValue);
  }

  @Override
  public String toString()
  {

    return MoreObjects.toStringHelper(this)
      .add("successful", successful)
      .add("currentValue", currentValue)
      .toString();
  }

  @Override
  public boolean equals(Object o)
  {

    if (this == o)
    {
      return true;
    }
    if (!(o instanceof PutResult))
    {
      return false;
    }
    PutResult that = (PutResult) o;
    // Equality compares the Optional wrappers, which is the same as comparing the wrapped values,
    // so two failure() results are equal.
    return isSuccessful() == that.isSuccessful() &&
      Objects.equal(getCurrentValue(), that.getCurrentValue());
  }

  @Override
  public int hashCode()
  {

    // Built from the same two parts as equals so equal results hash alike.
    return Objects.hashCode(isSuccessful(), getCurrentValue());
  }
}
