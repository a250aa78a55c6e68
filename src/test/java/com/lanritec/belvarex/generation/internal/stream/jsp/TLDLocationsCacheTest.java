/*
 * Finds the descriptor's location by its URI through JSPCompilationContext and reads it into
 * JSPTagLibraryInformation. It then loads each tag's handler class and checks every attribute
 * against a TagHandlerInfo built for that class.
 */
package com.lanritec.belvarex.generation.internal.stream.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;

import org.junit.Test;

/**
 * The JSP compiler shell, set up as the engine's start sets it up (the compiler's class path and the
 * web root), finds the engine's tag library in the META-INF of a class path folder; each of its tags
 * names a handler class that loads, with a setter for every attribute, which takes <%= %> values.
 */
public class TLDLocationsCacheTest
{
  private static final String URI = "http://belvarex.lanritec.com/engine/pega-taglib";

  @Test
  public void theEngineTagLibraryIsFoundInAClassPathFolderAndEachTagHasItsHandlerAndSetters() throws Exception {
    // Climbs from the .tld resource past META-INF to the class path folder that holds it; that
    // folder is what init receives as the compiler's class path.
    File folder = new File(getClass().getResource("/META-INF/pega-taglib.tld").toURI()).getParentFile().getParentFile();
    // init is static and has to run before the context is built.
    JSPCompilerShell.init(Collections.singletonList(folder.getPath()), System.getProperty("java.io.tmpdir"));
    JSPCompilationContext context = new JSPCompilationContext(new JSPCompilerShell(null));
    // The descriptor is looked up by URI, and pega is the prefix it is registered under.
    JSPTagLibraryInformation pega = new JSPTagLibraryInformation(context, "pega", URI, context.getTLDLocation(URI));

    assertEquals("com.lanritec.belvarex.jsptags.ReferenceTag", pega.getTag("r").getTagClassName());
    // The when tag must evaluate its body as JSP.
    assertEquals(TagInfo.BODY_CONTENT_JSP, pega.getTag("when").getBodyContent());
    for (TagInfo tag : pega.getTags()) {
      // The handler class is loaded through the context's class loader; a class that cannot be
      // found throws and fails the test.
      JSPGenerator.TagHandlerInfo handler = new JSPGenerator.TagHandlerInfo(null, context.getClassLoader().loadClass(tag.getTagClassName()));
      for (TagAttributeInfo attribute : tag.getAttributes()) {
        // The message names the tag and the attribute, so a failure shows which setter is missing.
        assertNotNull(tag.getTagName() + " " + attribute.getName(), handler.getSetterMethod(attribute.getName()));
        assertTrue(attribute.canBeRequestTime());
      }
    }
  }
}
