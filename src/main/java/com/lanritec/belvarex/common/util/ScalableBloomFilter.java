/*
 * Keeps a growing list of slices: add hashes the element once, skips it if any slice already
 * reports it, and otherwise writes it into the newest slice, opening a larger, stricter slice
 * first when that one has reached its capacity. contains asks every slice, and the count and size
 * queries sum over them.
 */
package com.lanritec.belvarex.common.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * A Bloom filter that grows: it holds a series of plain Bloom filters, each sized for twice the
 * entries of the one before and with half its false positive rate, and adds to the newest one
 * once the others are full. The false positive rate of the whole series stays below twice the
 * rate asked for. Elements are hashed by their {@link Object#hashCode()}, so equal elements must
 * have equal hash codes. Not thread safe; callers lock around it.
 *
 * @param <T> the type of the elements
 */
public class ScalableBloomFilter<T>
{
  /** Each new slice holds this many times the entries of the one before. */
  private static final int GROWTH = 2;
  /** Each new slice has this fraction of the false positive rate of the one before. */
  private static final double TIGHTENING = 0.5d;

  /**
   * Never empty: the constructor adds the first slice, and only the last slice receives additions.
   */
  private final List<Slice> mSlices = new ArrayList<Slice>();
  private final double mFalsePositiveRate;

  /**
   * @param aInitialCapacity the entries the first slice is sized for (at least 1)
   * @param aFalsePositiveRate the false positive rate asked for, between 0 and 1 exclusive
   */
  public ScalableBloomFilter(int aInitialCapacity, double aFalsePositiveRate)
  {
    if (aFalsePositiveRate <= 0d || aFalsePositiveRate >= 1d)
      throw new IllegalArgumentException("False positive rate must be between 0 and 1: " + aFalsePositiveRate);
    mFalsePositiveRate = aFalsePositiveRate;
    // The first slice takes half the rate, so the series (rate, rate/2, rate/4...) stays below it.
    mSlices.add(new Slice(Math.max(1, aInitialCapacity), aFalsePositiveRate * (1 - TIGHTENING)));
  }

  /** Adds the element; afterwards {@link #contains(Object)} answers true for it. */
  public void add(T aElement)
  {
    // Null and every element whose hash code is 0 share one hash, and any two elements with equal
    // hash codes are indistinguishable here.
    int hash = aElement == null ? 0 : aElement.hashCode();
    // An element that already seems present is not written and not counted, so a false positive
    // here leaves it unrecorded.
    if (containsHash(hash))
      return;
    Slice last = mSlices.get(mSlices.size() - 1);
    if (last.mCount >= last.mCapacity)
    {
      // Example: a full slice of capacity 1000 at rate 0.005 is followed by one of 2000 at 0.0025.
      last = new Slice(last.mCapacity * GROWTH, last.mRate * TIGHTENING);
      mSlices.add(last);
    }
    last.add(hash);
  }

  /**
   * True when the element may have been added (with a small chance of a false positive); false
   * only when it certainly was not.
   */
  public boolean contains(T aElement)
  {
    return containsHash(aElement == null ? 0 : aElement.hashCode());
  }

  private boolean containsHash(int aHash)
  {
    // Any hit answers true, so the order only decides which slice is asked first.
    for (int i = mSlices.size() - 1; i >= 0; i--)
      if (mSlices.get(i).contains(aHash))
        return true;
    return false;
  }

  /** The size of the filter's bit arrays, in bits. */
  public int estimateSize()
  {
    long bits = 0;
    for (Slice s : mSlices)
      bits += s.mBits;
    // The sum is kept in a long and capped at Integer.MAX_VALUE before the cast.
    return (int) Math.min(Integer.MAX_VALUE, bits);
  }

  /** The number of elements added (not counting those the filter already seemed to hold). */
  public long getCount()
  {
    long count = 0;
    for (Slice s : mSlices)
      count += s.mCount;
    return count;
  }

  public double getFalsePositiveRate()
  {
    return mFalsePositiveRate;
  }

  /** One plain Bloom filter, with the optimal bit and hash counts for its capacity and rate. */
  private static final class Slice
  {
    final int mCapacity;
    final double mRate;
    final int mBits;
    final int mHashes;
    final BitSet mBitSet;
    int mCount;

    Slice(int aCapacity, double aRate)
    {
      mCapacity = aCapacity;
      mRate = aRate;
      // Optimal bit count m = -n ln p / (ln 2)^2: for n = 1000 and p = 0.005 that is 11028 bits.
      long bits = (long) Math.ceil(-aCapacity * Math.log(aRate) / (Math.log(2) * Math.log(2)));
      // At least 64 bits; the upper bound keeps the count within an int for the BitSet.
      mBits = (int) Math.max(64, Math.min(Integer.MAX_VALUE - 64, bits));
      // Optimal hash count k = m / n * ln 2, at least 1: 11028 / 1000 * 0.693 rounds to 8; for
      // capacity 1 the 64-bit floor gives 44.
      mHashes = Math.max(1, (int) Math.round((double) mBits / aCapacity * Math.log(2)));
      mBitSet = new BitSet(mBits);
    }

    void add(int aHash)
    {
      int h1 = mix(aHash);
      // The second hash comes from the first, so both rest on a single mix of the hash code; add
      // and contains must derive them the same way.
      int h2 = mix(h1 ^ 0x5bd1e995);
      for (int i = 0; i < mHashes; i++)
        mBitSet.set(index(h1, h2, i));
      mCount++;
    }

    boolean contains(int aHash)
    {
      int h1 = mix(aHash);
      int h2 = mix(h1 ^ 0x5bd1e995);
      for (int i = 0; i < mHashes; i++)
        if (!mBitSet.get(index(h1, h2, i)))
          return false;
      return true;
    }

    /** Double hashing: the i-th index is h1 + i * h2, taken modulo the bit count. */
    private int index(int aH1, int aH2, int aI)
    {
      int combined = aH1 + aI * aH2;
      // The sum may overflow; masking off the sign bit keeps the index between 0 and mBits - 1.
      return (combined & Integer.MAX_VALUE) % mBits;
    }

    /** The finalizer of MurmurHash3, spreading the bits of the hash code. */
    private static int mix(int aH)
    {
      aH ^= aH >>> 16;
      aH *= 0x85ebca6b;
      aH ^= aH >>> 13;
      aH *= 0xc2b2ae35;
      aH ^= aH >>> 16;
      return aH;
    }
  }
}
