/*
 * Holds the outcome of a publication as an unmodifiable list of issue messages, where an empty
 * list means success. New instances come only from the static factories. Equality and hashing
 * compare the issue lists.
 */
package com.lanritec.belvarex.priv.datamodeling;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class PublicationResult {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final List<String> issues;

  public static PublicationResult success()
  {
    return new PublicationResult(ImmutableList.of());
  }

  public static PublicationResult resultOf(Collection<String> issues)
  {
    return new PublicationResult(issues);
  }

  /**
   * Passing null throws NullPointerException, because ImmutableList.of rejects null elements.
   */
  public static PublicationResult failure(String issue)
  {
    return new PublicationResult(ImmutableList.of(issue));
  }

  /**
   * copyOf stores a copy of the incoming issues, so later changes to the caller's collection do
   * not change this result. It also rejects a null collection or null entries.
   */
  private PublicationResult(Collection<String> issues)
  {
    this.issues = ImmutableList.copyOf(issues);
  }

  /**
   * Success depends only on having no issues, so resultOf with an empty collection equals
   * success().
   */
  public boolean isSuccessful()
  {
    return issues.isEmpty();
  }

  public List<String> getIssues()
  {
    return issues;
  }

  @Override
  public String toString()
  {
    return isSuccessful() ? "PublicationResult{success}" : "PublicationResult{" + issues + '}';
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    PublicationResult that = (PublicationResult) o;
    return Objects.equals(issues, that.issues);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(issues);
  }
}
