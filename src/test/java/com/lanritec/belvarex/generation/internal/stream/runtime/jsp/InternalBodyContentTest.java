/*
 * Prints nulls through an InternalBodyContent that writes into a given StringBuilder, then reads
 * the builder back.
 */
package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class InternalBodyContentTest {

  @Test
  public void nullObjectIsPrintedAsNull() throws IOException {
    StringBuilder buffer = new StringBuilder();
    InternalBodyContent content = new InternalBodyContent(null, buffer);

    // The casts pick the print(Object) and print(String) overloads explicitly, and each null must
    // come out as the four letters null.
    content.print((Object) null);
    // A separator between the two nulls shows that each one is written in full and in order.
    content.print("-");
    content.print((Object) null);

    assertEquals("null-null", buffer.toString());
  }

  @Test
  public void nullStringIsPrintedAsNull() throws IOException {
    StringBuilder buffer = new StringBuilder();
    InternalBodyContent content = new InternalBodyContent(null, buffer);

    content.print((String) null);

    assertEquals("null", buffer.toString());
  }
}
