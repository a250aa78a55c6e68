/*
 * Builds a JSP tag library description (TagLibraryInfo) by locating a TLD file, parsing it into a
 * JSPTreeNode tree and turning that tree's children into TagInfo, TagAttributeInfo,
 * TagVariableInfo and TagLibraryValidator objects. The main constructor resolves where the TLD
 * lives: a plain file, a "$META-INF" file, a "pegajdbc:" URL or an entry inside a jar. It then
 * calls parseTLD, which fills the inherited protected fields (tlibversion, jspversion, shortname,
 * urn, info, tags) and delegates each "tag", "validator", "attribute", "variable" and "init-param"
 * subtree to its create method. The compilation context is held only while the constructor runs,
 * because loading validator and TagExtraInfo classes needs its class loader.
 */
package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/***
 * Implementation of JSP Tag Library Descriptors
 */
final class JSPTagLibraryInformation extends TagLibraryInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: JSPTagLibraryInformation.java 147922 2015-08-10 15:44:15Z ExampleUser $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Software Inc.";
  /**
   * Shared by all instances; unknown TLD elements are logged as warnings and skipped rather than
   * failing the parse.
   */
  private static final LogHelper oLog = new LogHelper(JSPTagLibraryInformation.class);

  /**
   * Needed for class loading and URI resolution while the constructor runs; it is set to null when
   * construction ends and is null in copies, so only code reached from the constructor may use it.
   */
  private JSPCompilationContext mCtxt;
  /**
   * Holds the validator from the last "validator" element parsed, or null if there was none or it
   * could not be created.
   */
  private TagLibraryValidator mTagLibraryValidator;


  /**
   * Reads one init-param subtree into {name, value}; a missing child leaves its slot null, and a
   * repeated child overwrites the earlier value.
   */
  private String[] createInitParam(JSPTreeNode aElem)
  {
    // We will return a two-element array with the elements (param-name, param-value).
    String[] initParam = new String[2];

    Iterator list = aElem.findChildren();
    while (list.hasNext())
    {
      JSPTreeNode element = (JSPTreeNode)list.next();
      String tname = element.getName(); // Cache for speed and convenience.

      if ("param-name".equals(tname))
      {
        initParam[0] = element.getBody();
      }
      else if ("param-value".equals(tname))
      {
        initParam[1] = element.getBody();
      }
      else if (!"description".equals(tname))
      {
        oLog.warn("Unknown element in init param " + tname);
      }
    }
    return initParam;
  }


  private TagLibraryValidator createValidator(JSPTreeNode aElem)
  {
    String validatorClass = null;   // The name of the validator class
    Map initParams = new HashMap();   // Init parameters for the validator

    Iterator list = aElem.findChildren();
    while (list.hasNext())
    {
      JSPTreeNode element = (JSPTreeNode)list.next();
      String tname = element.getName(); // Cache for speed and convenience.

      if ("validator-class".equals(tname))
      {
        validatorClass = element.getBody();
      }
      else if ("init-param".equals(tname))
      {
        String[] initParam = createInitParam(element);
        // A repeated parameter name replaces the earlier value, and a param-name that is missing
        // puts a null key into the HashMap.
        initParams.put(initParam[0], initParam[1]);
      }
      else if (!"description".equals(tname))
      {
        oLog.warn("Unknown element in validator " + tname);
      }
    }

    TagLibraryValidator tlv = null;
    // An absent or empty validator-class yields a null validator, and the init params are
    // discarded.
    if ((validatorClass != null) && !validatorClass.equals(""))
    {
      try
      {
        // Loads through the compilation context's class loader, so the validator must be visible
        // to it; any failure is logged and leaves tlv null instead of aborting the TLD.
        Class tlvClass = mCtxt.getClassLoader().loadClass(validatorClass);
        tlv = (TagLibraryValidator)tlvClass.newInstance();
      }
      catch (Exception ex)
      {
        oLog.error("Tag library validator class " + validatorClass + " is null",ex);
      }
    }
    // Parameters are handed over only after successful instantiation, because there is no object
    // to receive them otherwise.
    if (tlv != null)
      tlv.setInitParameters(initParams);
    return tlv;
  }

  /**
   * Returns false for null, and for anything that is neither "yes" nor "true" in any case, e.g.
   * "Yes" gives true, "1" and "on" give false.
   */
  private static boolean booleanValue(String s)
  {
    // Be generous in what you accept - parse the strings "yes" (case-insensitive)
    //  and "true" (case-insensitive) as boolean true.

    if (s != null)
    {
      if (s.equalsIgnoreCase("yes"))
        return true;
      else
        return Boolean.valueOf(s).booleanValue();
    }

    return false;
  }

  /***
   * Creates a TagVariableInfo from the parse tree for the
   * TLD based on a variable subelement.
   */
  private TagVariableInfo createVariable(JSPTreeNode aElem)
  {
    String nameGiven = null;
    String nameFromAttribute = null;
    // These are the defaults used when the TLD omits the element: a String variable, declared,
    // with NESTED scope.
    String className = "java.lang.String";
    boolean declare = true;
    int scope = VariableInfo.NESTED;

    Iterator list = aElem.findChildren();
    while (list.hasNext())
    {
      JSPTreeNode element = (JSPTreeNode)list.next();
      String tname = element.getName(); // Cache for speed and convenience.

      if ("name-given".equals(tname))
      {
        nameGiven = element.getBody();
      }
      else if ("name-from-attribute".equals(tname))
      {
        nameFromAttribute = element.getBody();
      }
      else if ("variable-class".equals(tname))
      {
        className = element.getBody();
      }
      else if ("declare".equals(tname))
      {
        String s = element.getBody();
        if (s != null)
          declare = booleanValue(s);
      }
      else if ("scope".equals(tname))
      {
        String s = element.getBody();
        if (s != null)
        {
          // The comparison is case-sensitive, and an unrecognised value such as "nested" leaves
          // the scope at its previous value.
          if ("NESTED".equals(s))
            scope = VariableInfo.NESTED;
          else if ("AT_BEGIN".equals(s))
            scope = VariableInfo.AT_BEGIN;
          else if ("AT_END".equals(s))
            scope = VariableInfo.AT_END;
        }
      }
      else if (!"description".equals(tname))
      {
        oLog.warn("Unknown element " + tname + "in variable");
      }
    }
    // Either nameGiven or nameFromAttribute may stay null, depending on which child the TLD
    // supplied.
    return new TagVariableInfo(nameGiven, nameFromAttribute, className, declare, scope);
  }

  /***
   * Creates a TagAttributeInfo from the parse tree for the
   * TLD based on an attribute subelement.
   */
  private TagAttributeInfo createAttribute(JSPTreeNode aElem)
  {
    String name = null;
    // Both flags default to false, and a child with an empty (null) body keeps that default.
    boolean required = false;
    boolean rtexprvalue = false;
    String type = null;

    Iterator list = aElem.findChildren();
    while (list.hasNext())
    {
      JSPTreeNode element = (JSPTreeNode)list.next();
      String tname = element.getName(); // Cache for speed and convenience.

      if ("name".equals(tname))
      {
        name = element.getBody();
      }
      else if ("required".equals(tname))
      {
        String s = element.getBody();
        if (s != null)
          required = booleanValue(s);
      }
      else if ("rtexprvalue".equals(tname))
      {
        String s = element.getBody();
        if (s != null)
          rtexprvalue = booleanValue(s);
      }
      else if ("type".equals(tname))
      {
        type = element.getBody();
      }
      else if (!"description".equals(tname))
      {
        oLog.warn("Unknown element " + tname + " in attribute");
      }
    }

    // The argument order (name, required, type, rtexprvalue) differs from the order of the parse
    // loop and must follow the TagAttributeInfo constructor.
    return new TagAttributeInfo(name, required, type, rtexprvalue);
  }

  /***
   * Creates the TagInfo object from the parse tree for the
   * TLD based on the subelements of tag.
   */
  private TagInfo createTagInfo(JSPTreeNode elem)
          throws JSPException
  {
    String name = null;
    String tagclass = null;
    String teiclass = null;
    // Body content is JSP unless the TLD overrides it; an override is taken verbatim and not
    // checked.
    String bodycontent = TagInfo.BODY_CONTENT_JSP;
    String info = null;
    String displayName = null;
    String smallIcon = null;
    String largeIcon = null;

    List<TagAttributeInfo> attributeVector = new ArrayList<TagAttributeInfo>();
    List variableVector = new ArrayList();

    Iterator list = elem.findChildren();
    while (list.hasNext())
    {
      JSPTreeNode element = (JSPTreeNode)list.next();
      String tname = element.getName(); // Cache for speed and convenience.

        // Old and newer TLD spellings ("tagclass"/"tag-class" and so on) are treated alike, so
        // both descriptor styles parse.
        if ("name".equals(tname))
      {
        name = element.getBody();
      }
      else if ("tagclass".equals(tname) ||
              "tag-class".equals(tname))
      {
        tagclass = element.getBody();
      }
      else if ("teiclass".equals(tname) ||
              "tei-class".equals(tname))
      {
        teiclass = element.getBody();
      }
      else if ("bodycontent".equals(tname) ||
              "body-content".equals(tname))
      {
        bodycontent = element.getBody();
      }
      else if ("display-name".equals(tname))
      {
        displayName = element.getBody();
      }
      else if ("small-icon".equals(tname))
      {
        smallIcon = element.getBody();
      }
      else if ("large-icon".equals(tname))
      {
        largeIcon = element.getBody();
      }
      else if ("info".equals(tname) ||
              "description".equals(tname))
      {
        // "info" and "description" write the same field, so whichever comes last in the tag wins.
        info = element.getBody();
      }
      else if ("variable".equals(tname))
      {
        variableVector.add(createVariable(element));
      }
      else if ("attribute".equals(tname))
      {
        attributeVector.add(createAttribute(element));
      }
      else if ("example".equals(tname))
      {
        //we should do something with this
      }
      else
      {
        oLog.warn("Unknown element " + tname + " in tag");
      }
    }

    // All children are collected before any conversion or TEI check, so order of elements within a
    // tag does not matter.
    TagAttributeInfo[] tagAttributeInfo = getAttributeInfoArray(attributeVector);
    TagVariableInfo[] tagVariableInfos = getVarInfoArray(variableVector);

    // Check the TagExtraInfo
    TagExtraInfo tei = null;
    // Class-loading failures are only warnings and leave tei null, so a tag with a bad TEI class
    // still loads and may keep its variable subelements.
    if (teiclass != null && !teiclass.equals(""))
    {
      try
      {
        // Load the specified TagExtraInfo class and instantiate
        // one.  This might fail for several reasons.
        // On the other hand, it might all work, but if the
        // TLD also specifies variable subelements, a
        // translation error must be generated.
        Class teiClass = mCtxt.getClassLoader().loadClass(teiclass);
        tei = (TagExtraInfo)teiClass.newInstance();
      }
      catch (ClassNotFoundException cex)
      {
        // oh well
        oLog.warn("Tag extra info class " + teiclass + " is null",cex);
      }
      catch (IllegalAccessException iae)
      {
        // oh well
        oLog.warn("Tag extra info class " + teiclass + " is null",iae);
      }
      catch (InstantiationException ie)
      {
        // oh well
        oLog.warn("Tag extra info class " + teiclass + " is null",ie);
      }
    }

    // A tag may declare its scripting variables through a TagExtraInfo class or through variable
    // subelements, but not both; having both is a translation error.
    if ((tei != null) && (variableVector.size() != 0))
      throw new JSPException("Variable subelement defined in TLD when TagExtraInfo class " + teiclass +
                " is non-null");

    // Passing this ties every TagInfo back to the library being built, before the tags array
    // itself is assigned.
    return new TagInfo(name,
                tagclass,
                bodycontent,
                info,
                this,
                tei,
                tagAttributeInfo,
                displayName,
                smallIcon,
                largeIcon,
                tagVariableInfos);
  }


  /***
   * Map a Vector of  TagAttributeInfos to array of TagAttributeInfo.
   */
  private TagAttributeInfo[] getAttributeInfoArray(List<TagAttributeInfo> aList)
  {
    // Copies the list into an array of the same length, in list order; an empty list gives an
    // empty array.
    TagAttributeInfo[] array = new TagAttributeInfo[aList.size()];
    for (int idx=0;idx<aList.size();idx++)
      array[idx] = aList.get(idx);
    return array;
  }


  private TagVariableInfo[] getVarInfoArray(List<TagVariableInfo> aList)
  {
    TagVariableInfo[] array = new TagVariableInfo[aList.size()];
    for (int idx=0;idx<aList.size();idx++)
      array[idx] = aList.get(idx);
    return array;
  }


  /***
   * Map a Vector of TagInfos to array of TagInfo.
   */
  private TagInfo[] getTagInfoArray(List<TagInfo> aList)
  {
    TagInfo[] array = new TagInfo[aList.size()];
    for (int idx=0;idx<aList.size();idx++)
      array[idx] = aList.get(idx);
    return array;
  }


  /***
   * Extract information in a TLD
   */
  private void parseTLD(final String aURI, final InputStream aIn)
         throws JSPException
  {
    // Collects TagInfo objects in document order; they are stored in the inherited tags field only
    // after the whole TLD is walked.
    List tagVector = new ArrayList();
    JSPParserUtilities pu = JSPParserUtilities.createParserUtils();

    JSPTreeNode tld = null;
    // With a security manager installed, XML parsing runs inside doPrivileged so the permissions
    // of this code, not of its callers, apply.
    if (System.getSecurityManager() == null)
    {
      tld = pu.parseXMLDocument(getURI(), aIn);
    }
    else
    {
      try
      {
        tld = (JSPTreeNode)(AccessController.doPrivileged
              (new JSPTagLibraryInformationClosure(this, pu, aIn)));
      }
      catch (PrivilegedActionException ex)
      {
        // The checked exception from the privileged action is unwrapped and rethrown as the
        // JSPException the parse raised.
        throw (JSPException)ex.getException();
      }
    }

    // Each top-level element is matched by name against old and newer spellings; unknown ones are
    // logged, and display-name, icons and listener are read but not stored.
    Iterator list = tld.findChildren();
    while (list.hasNext())
      {
      JSPTreeNode element = (JSPTreeNode)list.next();
      String tname = element.getName(); // Cache for speed and convenience.

        if ("tlibversion".equals(tname) ||
              "tlib-version".equals(tname))
      {
          tlibversion = element.getBody();
      }
        else if ("jspversion".equals(tname) ||
              "jsp-version".equals(tname))
      {
          jspversion = element.getBody();
      }
        else if ("shortname".equals(tname) ||
              "short-name".equals(tname))
      {
          shortname = element.getBody();
      }
      else if ("uri".equals(tname))
      {
        urn = element.getBody();
      }
        else if ("info".equals(tname) ||
                 "description".equals(tname))
      {
        info = element.getBody();
      }
        else if ("validator".equals(tname))
      {
          // If several validator elements appear, only the last one is kept.
          mTagLibraryValidator = createValidator(element);
      }
      else if ("tag".equals(tname))
      {
        tagVector.add(createTagInfo(element));
      }
      else if ("display-name".equals(tname))
      {
        //todo something with this
      }
      else if ("small-icon".equals(tname))
      {
        //todo something with this
      }
      else if ("large-icon".equals(tname))
      {
        //todo something with this
      }
      else if ("listener".equals(tname))
      {
        //todo something with this
      }
        else
      {
        oLog.warn("Unknown element " + tname + " in TLD");
      }
    }
    // Assigned last, so a JSPException from any tag leaves tags unset for this object.
    tags = getTagInfoArray(tagVector);
  }



  /**
   * @exception FileNotFoundException If no resource associated
   * with the given URI can be found.
   */
  private InputStream getResourceAsStream(String uri)
          throws FileNotFoundException
  {
    // Treats the URI as a plain filesystem path; a missing file raises FileNotFoundException,
    // which the constructor uses as the cue to retry as a jar.
    return new FileInputStream(uri);
  }

  JSPTagLibraryInformation(JSPTagLibraryInformation aCopy, String aPrefix)
    throws JSPException
  {
    // Copies every descriptor field from an already parsed library and changes only the prefix, so
    // the TLD is not located or parsed again.
    super(aPrefix, aCopy.getURI());

    mCtxt = null;
    tlibversion = aCopy.tlibversion;
    jspversion = aCopy.getRequiredVersion();
    shortname = aCopy.getShortName();
    urn = aCopy.getReliableURN();
    info = aCopy.getInfoString();
    // The validator and tags come from the source object's values, not from new ones.
    mTagLibraryValidator = aCopy.mTagLibraryValidator;
    tags = aCopy.getTags();
  }

  /***
   * Constructs a TagLibraryInfoImpl object.
   *
   * Since there is no other JSPElement
   * class for the TLD - the rootnode would be it
   */
  JSPTagLibraryInformation(JSPCompilationContext aCtxt, String aPrefix, String aURI, String[] aLocation) throws JSPException
  {
    super(aPrefix, aURI);

    // Stays true only when the location must still be opened as a jar, which is the case for any
    // location ending in "jar" or a plain file that was not found.
    boolean retryAsJar = true;

    mCtxt = aCtxt;
    // Without an explicit location, the location is taken from the URI itself, after super has
    // stored aURI in the inherited uri field.
    if (aLocation == null)
    {
      // The URI points (directly or otherwise) to the TLD file
      int uriType = TLDLocationsCache.getURIType(aURI);
      // 0: absolute URI
      if (uriType == 0)
      {
        // Type 0 means an absolute URI that no taglib mapping resolved, so there is nothing to
        // open.
        throw new JSPException("JSP-TagLibAbsoluteURICannotBeResolved\t" + aURI);
      }
      // 2: relative URI without a leading slash
      else if (uriType == 2)
      {
          // Type 2 URIs have no leading slash and are resolved against the context, e.g.
          // "tags/my.tld" becomes a path relative to the current page.
          uri = aCtxt.resolveRelativeUri(uri);
      }

      // Slot 0 is the file or jar path, and slot 1 is the entry inside the jar; slot 1 stays null
      // unless the path ends in "jar".
      aLocation = new String[2];
      aLocation[0] = uri;

      // A jar without an explicit entry is assumed to hold its descriptor at the standard
      // META-INF/taglib.tld location.
      if (uri.endsWith("jar"))
        aLocation[1] = "META-INF/taglib.tld";
    }

    InputStream in = null;
    // The "$META-INF" marker means slot 1 is itself the TLD file path, so it is opened directly
    // and no jar retry happens.
    if (aLocation[0].equals("$META-INF"))
    {
      // its inside the META-INF folder
      retryAsJar = false;
      try
      {
        in = new FileInputStream(new File(aLocation[1]));
        parseTLD(aLocation[1], in);
      }
      catch (FileNotFoundException ex)
      {
        throw new JSPException("Problem finding TLD file",ex);
      }
    }
    else if (aLocation[0].startsWith("pegajdbc:"))
    {
      // Any IOException in resolving or opening the URL becomes a JSPException at once; this kind
      // of location never falls back to jar handling.
      retryAsJar = false;
      try
      {
        // The URL comes from the context for the original URI, not from aLocation.
        URL location = mCtxt.getTLDLocationURL(aURI);
        in = location.openStream();
        if (in == null)
          throw new FileNotFoundException(aLocation[0]);
      }
      catch (IOException ex)
      {
        throw new JSPException("Cannot find tld file \"" + aLocation[0] + "\"",ex);
      }
      // Parsing happens outside the try, so a parse failure surfaces as its own JSPException and
      // not as "Cannot find tld file".
      parseTLD(aLocation[0], in);
    }
    else if (!aLocation[0].endsWith("jar"))
    {
      // Only FileNotFoundException triggers the jar retry; a JSPException from parseTLD propagates
      // unchanged.
      try
      {
        in = getResourceAsStream(aLocation[0]);
        if (in == null)
          throw new FileNotFoundException(aLocation[0]);
        parseTLD(aLocation[0], in);
        // Cleared only after a successful parse, so the jar path runs only when the file could not
        // be opened.
        retryAsJar = false;
      }
      catch (FileNotFoundException ex)
      {
        // It could be a jar file
        retryAsJar = true;
      }
    }

    // check if it's a jar file
    if (retryAsJar)
    {
      JarFile jarFile = null;
      ZipEntry jarEntry = null;
      InputStream stream = null;
      URL url = null;
      try
      {
        String path = aLocation[0];
        // A "jar:...!/" URL addresses the archive root, so the JarURLConnection can return the
        // JarFile for the path.
        url = new URL("jar:" + path + "!/");

        JarURLConnection conn = (JarURLConnection)url.openConnection();
        // With caching off, the connection hands out its own JarFile, so closing it in the finally
        // block does not affect other users of the same jar.
        conn.setUseCaches(false);
        conn.connect();
        jarFile = conn.getJarFile();

        // The entry name comes from slot 1, which the constructor set to META-INF/taglib.tld when
        // it derived the location itself.
        jarEntry = jarFile.getEntry(aLocation[1]);
        stream = jarFile.getInputStream(jarEntry);
        parseTLD(aLocation[0], stream);
      }
      catch (Exception ex)
      {
       // Any failure while opening the jar, finding the entry or parsing is logged and rethrown as
       // a JSPException with the jar URL.
       oLog.error("Problem accessing jar file for tld at '" + url + "'",ex);
        throw new JSPException("Problem accessing jar file for tld at '" + url + "'",ex);
      }
      finally
      {
        // Both the entry stream and the jar are closed on every path, and errors while closing are
        // swallowed so they cannot hide the original exception.
        if (stream != null)
        {
          try
          {
            stream.close();
          }
          catch (Throwable t)
          {
          }
        }
        if (jarFile != null)
        {
          try
          {
            jarFile.close();
          }
          catch (Throwable t)
          {
          }
        }
      }

    }
    // Releases the compilation context once construction has finished, on every path that returns
    // normally.
    mCtxt = null;
  }


  public TagLibraryInfo[] getTagLibraryInfos()
  {
    return null;
  }
}
