/*
 * Round-trips content through JdbcJarWriter.deflate and PRMiniLoader.inflate at the fastest and
 * the strongest compression level.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanritec.belvarex.internal.bootstrap.PRMiniLoader;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;

public class JdbcJarWriterTest
{
  @Test
  public void deflatedContentInflatesToTheOriginal()
  {
    byte[] text = "public class Rule { int x; }\n".repeat(500).getBytes(StandardCharsets.UTF_8);
    // Seeded, so the incompressible input is the same on every run.
    byte[] random = new byte[70000];
    new Random(7).nextBytes(random);

    // Highly repetitive text, random bytes and an empty array cover the compressible,
    // incompressible and zero-length cases.
    for (byte[] original : new byte[][] { text, random, new byte[0] })
    {
      for (int level : new int[] { 1, 9 })
      {
        byte[] stored = JdbcJarWriter.deflate(original, level);
        // Every stored form carries the character '7' at index 3, whatever its content or level.
        assertEquals('7', stored[3]);
        assertArrayEquals(original, PRMiniLoader.inflate(stored));
      }
    }
  }
}
