/*
 * Declares the OpenAPI definition generator: one operation covers a whole service package and one
 * covers a single service, and both return the definition as text in the chosen format.
 */
package com.lanritec.platform.integrationengine.openapigen;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

public interface OpenAPIGenerator {
  String generateOASDefinitionforSvcPkg(ClipboardPage servicePackagePage, ClipboardPage serviceMethods, OutputFormat outputFormat, PRThread prthread);

  String generateOASDefinition(ClipboardPage servicePage, ClipboardPage servicePackagePage, OutputFormat outputFormat, PRThread prthread);

  public enum OutputFormat {
    YAML("yaml"), JSON("json");
    private final String mInternalValue;

    OutputFormat(String aInternalValue) {
      mInternalValue = aInternalValue;
    }

    @Override
    public String toString() {
      // Returns the lowercase value, "yaml" or "json", while name() still returns "YAML" or
      // "JSON".
      return mInternalValue;
    }
  }
}
