/*
 * Converts values between the parameters of service calls and clipboard pages, and looks up the
 * service rules, rulesets and library functions those services need. Inbound values go through
 * mapInboundData to setInboundDataValue, which dispatches on pyMapTo to clipboard assignment
 * (setInboundClipboardValue and populateTargetPage), parse rules, post data or a reflected MapTo
 * function. Outbound values go the other way, from getOutboundDataValue through
 * getOutboundClipboardValue, pageToObject and createTargetObject, using setters found by
 * reflection. The static type tables built at class load are shared by getJavaClass,
 * stringToObject and objectToString. Every step that runs rules obtains an Executable and pops it
 * in a finally block, and browseServiceTypes keeps its results in static fields that
 * getServiceModel reads later.
 */
package com.lanritec.belvarex.services;

import com.ibm.wsdl.util.xml.DOM2Writer;
import com.lanritec.apache.axis.types.Time;
import com.lanritec.ibm.icu.util.Calendar;
import com.lanritec.belvarex.authentication.Authentication;
import com.lanritec.belvarex.authentication.BasicCredentials;
import com.lanritec.belvarex.crypto.PRCryptoImpl;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.dictionary.HandleInput;
import com.lanritec.belvarex.engine.factory.PRObjectWrapperFactoryImpl;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.runtime.ParseStateImpl;
import com.lanritec.belvarex.parserule.DelimitedParserBase;
import com.lanritec.belvarex.parserule.SAXParserBase;
import com.lanritec.belvarex.parserule.XMLParserBase;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.PRObjectWrapperFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.services.jsr94.PRServiceException;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.ParseState;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.services.soap.SOAPUtils;
import com.lanritec.belvarex.util.PRClassLoader;
import com.lanritec.belvarex.util.PRClassLoaderUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.PRServiceUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Service mapping utility helper methods.
 *
 */
public class ServiceHelper
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    /**
     * The register call runs during class initialisation, so the id string is recorded as soon as
     * the class is first used, and its return value is kept as the constant.
     */
    public static final String VERSION = ModuleVersion.register("$Id: ServiceHelper.java,v 1.144.2.3 2007/05/24 15:20:04 devuser Exp $");

    /**
     * Shared logger; most diagnostics below are guarded by isDebugEnabled, so their message
     * strings are only built when debug logging is on.
     */
    private static final LogHelper oLog = new LogHelper(ServiceHelper.class);

    /**
     * Lowercase type name to Java class. Lookups always lowercase the key first, so "DateTime" and
     * "datetime" both find java.util.Calendar. Used by getJavaClass and stringToObject, and by
     * objectToString through containsValue to decide between toString and serialisation.
     */
    private static HashMap gScalarTypes = new HashMap();
    /**
     * Lowercase array type names to array classes, in both the "x[]" form and a lowercased
     * descriptor form (String[].class.getName() lowercases to "[ljava.lang.string;"). Only
     * getJavaClass reads this table.
     */
    private static HashMap gArrayTypes = new HashMap();
    /**
     * Maps primitive names, as returned by Class.getName() for a primitive ("int"), and lowercased
     * wrapper names to the wrapper class. It is used to box primitive parameter and component
     * types before stringToObject, and to recognise wrapper values that go to the parameter page.
     */
    private static HashMap gWrapperTypes = new HashMap();
    /**
     * Element type name to its single-letter array descriptor code, consulted by encodeArrayType
     * for the text before the first '['.
     */
    private static HashMap gEncodedArrayTypes = new HashMap();
    /**
     * Inverse of the encoding table, used by decodeArrayType to turn a descriptor letter back into
     * a primitive name.
     */
    private static HashMap gDecodedArrayTypes = new HashMap();
    /**
     * Cached pxResults of the service type browse. It is null until browseServiceTypes succeeds
     * once and is never reset, so later calls reuse the first result.
     */
    private static ClipboardProperty mServiceTypes = null;
    /**
     * Service name to service model, both lowercased, with the service rule class prefix removed
     * from the name. It is filled by browseServiceTypes and read by getServiceModel, and is never
     * reassigned, so it is never null.
     */
    private static HashMap mServiceModels = new HashMap();

    static {
        // Runs once on class load. Several aliases map to the same class ("string",
        // "java.lang.string" and "allchars" all give String), and every key is lowercase because
        // every lookup lowercases its key first.
        gScalarTypes.put("void", void.class);
        gScalarTypes.put("string", java.lang.String.class);
        gScalarTypes.put("java.lang.string", java.lang.String.class);
        gScalarTypes.put("allchars", java.lang.String.class);
        gScalarTypes.put("stringbuffer", java.lang.StringBuffer.class);
        gScalarTypes.put("boolean", boolean.class);
        gScalarTypes.put("byte", byte.class);
        // Four names share byte[]; because stringToObject decodes byte[] from Base64 and
        // objectToString encodes it, all of them travel as Base64 text.
        gScalarTypes.put("bytes", byte[].class);
        gScalarTypes.put("allbytes", byte[].class);
        gScalarTypes.put("base64binary", byte[].class);
        gScalarTypes.put("hexbinary", byte[].class);
        gScalarTypes.put("char", char.class);
        gScalarTypes.put("short", short.class);
        gScalarTypes.put("int", int.class);
        gScalarTypes.put("long", long.class);
        gScalarTypes.put("float", float.class);
        gScalarTypes.put("single", float.class);
        gScalarTypes.put("double", double.class);
        gScalarTypes.put("date", java.util.Date.class);
        gScalarTypes.put("java.util.date", java.util.Date.class);
        // "datetime" resolves to Calendar while "date" resolves to Date; dateToObject builds any
        // Calendar or Time value in GMT.
        gScalarTypes.put("datetime", java.util.Calendar.class);
        gScalarTypes.put("decimal", java.math.BigDecimal.class);
        gScalarTypes.put("integer", java.math.BigInteger.class);
        gScalarTypes.put("qname", javax.xml.namespace.QName.class);
        gScalarTypes.put("duration", com.lanritec.apache.axis.types.Duration.class);
        gScalarTypes.put("time", com.lanritec.apache.axis.types.Time.class);
        gScalarTypes.put("gyear", com.lanritec.apache.axis.types.Year.class);
        gScalarTypes.put("gyearmonth", com.lanritec.apache.axis.types.YearMonth.class);
        gScalarTypes.put("gmonth", com.lanritec.apache.axis.types.Month.class);
        gScalarTypes.put("gmonthday", com.lanritec.apache.axis.types.MonthDay.class);
        gScalarTypes.put("gday", com.lanritec.apache.axis.types.Day.class);
        gScalarTypes.put("negativeinteger", com.lanritec.apache.axis.types.NegativeInteger.class);
        gScalarTypes.put("positiveinteger", com.lanritec.apache.axis.types.PositiveInteger.class);
        gScalarTypes.put("nonnegativeinteger", com.lanritec.apache.axis.types.NonNegativeInteger.class);
        gScalarTypes.put("nonpositiveinteger", com.lanritec.apache.axis.types.NonPositiveInteger.class);
        gScalarTypes.put("unsignedint", com.lanritec.apache.axis.types.UnsignedInt.class);
        gScalarTypes.put("unsignedshort", com.lanritec.apache.axis.types.UnsignedShort.class);
        gScalarTypes.put("unsignedlong", com.lanritec.apache.axis.types.UnsignedLong.class);
        gScalarTypes.put("unsignedbyte", com.lanritec.apache.axis.types.UnsignedByte.class);
        gScalarTypes.put("normalizedstring", com.lanritec.apache.axis.types.NormalizedString.class);
        gScalarTypes.put("token", com.lanritec.apache.axis.types.Token.class);
        gScalarTypes.put("anyuri", com.lanritec.apache.axis.types.URI.class);
        gScalarTypes.put("name", com.lanritec.apache.axis.types.Name.class);
        gScalarTypes.put("ncname", com.lanritec.apache.axis.types.NCName.class);
        gScalarTypes.put("nmtoken", com.lanritec.apache.axis.types.NMToken.class);

        // Each array entry appears twice, so a declared type written either as "string[]" or in
        // the lowercased getName() form resolves to the same class.
        gArrayTypes.put("string[]", java.lang.String[].class);
        gArrayTypes.put("[ljava.lang.string;", java.lang.String[].class);
        gArrayTypes.put("date[]", java.util.Date[].class);
        gArrayTypes.put("[ljava.util.date;", java.util.Date[].class);
        gArrayTypes.put("boolean[]", boolean[].class);
        gArrayTypes.put("[ljava.lang.boolean;", boolean[].class);
        gArrayTypes.put("byte[]", byte[].class);
        gArrayTypes.put("[ljava.lang.byte;", byte[].class);
        gArrayTypes.put("char[]", char[].class);
        gArrayTypes.put("[ljava.lang.char;", char[].class);
        gArrayTypes.put("short[]", short[].class);
        gArrayTypes.put("[ljava.lang.short;", short[].class);
        gArrayTypes.put("int[]", int[].class);
        gArrayTypes.put("[ljava.lang.int;", int[].class);
        gArrayTypes.put("long[]", long[].class);
        gArrayTypes.put("[ljava.lang.long;", long[].class);
        gArrayTypes.put("float[]", float[].class);
        gArrayTypes.put("[ljava.lang.float;", float[].class);
        gArrayTypes.put("double[]", double[].class);
        gArrayTypes.put("[ljava.lang.double;", double[].class);
        gArrayTypes.put("integer[]", java.math.BigInteger[].class);
        gArrayTypes.put("decimal[]", java.math.BigDecimal[].class);
        gArrayTypes.put("time[]", com.lanritec.apache.axis.types.Time[].class);
        gArrayTypes.put("datetime[]", java.util.Calendar[].class);

        // "integer" maps to Integer here but to BigInteger in gScalarTypes. stringToObject(String,
        // String) checks this table first, so it yields Integer, while getJavaClass checks scalars
        // first and yields BigInteger.
        gWrapperTypes.put("boolean", java.lang.Boolean.class);
        gWrapperTypes.put("byte", java.lang.Byte.class);
        gWrapperTypes.put("char", java.lang.Character.class);
        gWrapperTypes.put("character", java.lang.Character.class);
        gWrapperTypes.put("short", java.lang.Short.class);
        gWrapperTypes.put("int", java.lang.Integer.class);
        gWrapperTypes.put("integer", java.lang.Integer.class);
        gWrapperTypes.put("long", java.lang.Long.class);
        gWrapperTypes.put("float", java.lang.Float.class);
        gWrapperTypes.put("double", java.lang.Double.class);
        gWrapperTypes.put("java.lang.boolean", java.lang.Boolean.class);
        gWrapperTypes.put("java.lang.byte", java.lang.Byte.class);
        gWrapperTypes.put("java.lang.character", java.lang.Character.class);
        gWrapperTypes.put("java.lang.short", java.lang.Short.class);
        gWrapperTypes.put("java.lang.integer", java.lang.Integer.class);
        gWrapperTypes.put("java.lang.long", java.lang.Long.class);
        gWrapperTypes.put("java.lang.float", java.lang.Float.class);
        gWrapperTypes.put("java.lang.double", java.lang.Double.class);

        // Codes follow the JVM array descriptor letters, for example "int" to "I" and "long" to
        // "J"; names not listed here are encoded as a class reference by encodeArrayType.
        gEncodedArrayTypes.put("byte", "B");
        gEncodedArrayTypes.put("char", "C");
        gEncodedArrayTypes.put("double", "D");
        gEncodedArrayTypes.put("float", "F");
        gEncodedArrayTypes.put("int", "I");
        gEncodedArrayTypes.put("long", "J");
        gEncodedArrayTypes.put("class", "L");
        gEncodedArrayTypes.put("short", "S");
        gEncodedArrayTypes.put("boolean", "Z");

        // Reverse lookup for decodeArrayType: "[I" yields the letter "I", which maps back to
        // "int".
        gDecodedArrayTypes.put("B", "byte");
        gDecodedArrayTypes.put("C", "char");
        gDecodedArrayTypes.put("D", "double");
        gDecodedArrayTypes.put("F", "float");
        gDecodedArrayTypes.put("I", "int");
        gDecodedArrayTypes.put("J", "long");
        gDecodedArrayTypes.put("L", "class");
        gDecodedArrayTypes.put("S", "short");
        gDecodedArrayTypes.put("Z", "boolean");
    }

    /**
     * Builds a PRServiceUtils bound to the given thread and asks it to activate a CORBA object
     * under fixed factory and name strings, passing the two null arguments through unchanged.
     */
    public static void initCorba (PRThread thread) {
        PRServiceUtils serviceUtil = new PRServiceUtils(thread, null);
        serviceUtil.activateCORBAObject("PegaCORBA.ObjectFactory", null, null, "PegaCORBA");
    }
    /**
     * Converts a property reference into a ClipboardProperty object.
     *
     * @param aThread Current thread context
     * @param aParamPage ParameterPage instance
     * @param aPrimaryPage Primary page clipboard
     * @param aPropertyRef A string representing a property reference
     * @return Clipboard property, or null if refence to param page
     * @throws PRException
     */
    public static ClipboardProperty resolvePropertyReference(
            PRThread aThread,
            ParameterPage aParamPage,
            ClipboardPage aPrimaryPage,
            String aPropertyRef) throws PRException
    {
        // rc stays null when the reference names the parameter page; the indirection branch below
        // relies on that null to know it must read the parameter page itself.
        ClipboardProperty rc = null;
        String pref = aPropertyRef;

        // Check for indirection
        int pos = pref.indexOf('{');
        // Indirection means the whole reference is wrapped in braces: '{' must be the first
        // character and the first '}' the last. For "{.Target}" the inner ".Target" is resolved
        // and its string value becomes the reference actually used.
        if (pos != -1){
            if (pos != 0){
                throw new PRException("Invalid property indirection syntax: " + pref);
            }
            pos = pref.indexOf('}');
            if (pos != pref.length() - 1){
                throw new PRException("Invalid property indirection syntax: " + pref);
            }
            pref = pref.substring(1, pos);
            // Recursive resolution of the inner reference. A null result means it was "param.X",
            // so substring(6) drops "param." and the value is read from the parameter page; for
            // example "{param.dest}" with dest set to "Work.Amount" resolves to "Work.Amount".
            rc = resolvePropertyReference(aThread, aParamPage, aPrimaryPage, pref);
            if (rc == null){
                pref = aParamPage.getString(pref.substring(6));
            }
            else {
                pref = rc.getStringValue();
            }
            // A missing parameter value becomes an empty string, so the dot test below does not
            // fail on null.
            pref = denull(pref);

            // If no page name (only property name) then prepend '.' so it resolves against the primary page
            if (pref.indexOf('.') == -1) {
                pref = "." + pref;
            }
        }
        // Parse page name and property name
        pos = pref.indexOf('.');
        // Page name is the text before the first dot and the property name keeps the dot, so
        // "Work.Customer.Name" gives page "Work" and property ".Customer.Name". A reference
        // without any dot is rejected.
        if (pos == -1)
        {
            throw new PRException("Invalid property reference: " + pref);
        }
        String pageName = pref.substring(0, pos);
        String propName = pref.substring(pos);

        // Get the source page
        if (pageName.length() == 0 || pageName.equalsIgnoreCase("primary"))
        {
            // An empty page name (reference ".Amount") or "primary", in any case, means the
            // caller's primary page, which must then be non-null.
            if (aPrimaryPage == null)
            {
                throw new PRException("Unable to resolve property '" + pref + "', primary page is null");
            }
            rc = aPrimaryPage.getProperty(propName);
        } else if (pageName.equalsIgnoreCase("param")) {
            // Parameter page references return null; every caller handles the parameter page
            // itself.
            rc = null;
        } else {

            // The named page must already exist on the thread; checking first reports a missing
            // page together with the full reference text.
            if (!aThread.pageExists(pageName))
            {
                throw new PRException("Unable to resolve property '" + pref + "', named page not found");
            }
            ClipboardPage pg = aThread.getPage(pageName);
            rc = pg.getProperty(propName);
        }

        return rc;
    }

    /**
     * Assigns a value to the referenced property or parameter.
     * @param aThread Current thread context
     * @param aParamPage ParameterPage instance
     * @param aPrimaryPage Primary page clipboard
     * @param aMapToKey A string representing a property reference
     * @param aSourceVal value to assign to the Property
     * @throws PRException
     */
    public static void propertyAssignResolve(PRThreadImpl aThread,
            ParameterPage aParamPage,
            ClipboardPage aPrimaryPage,
            String        aMapToKey,
            Object        aSourceVal) throws PRException {

            // Delegates with no parameter name and no page mappings, so a page target receives
            // only ClipboardPage, wrapper-page or XML string values; any other object reaches
            // populateTargetPage's "Page mapping reference is null" error.
            setInboundClipboardValue(aThread, aSourceVal, null, aMapToKey, aParamPage, aPrimaryPage, null);
    }

    /**
     * Perform service authentication.
     *
     * @param aRequestor Current requestor instance
     * @param aUserName The user name
     * @param aPassword The password
     * @param aForce If false, do nothing if already authenticated
     * @return true if authentication was attempted
     * @throws PRException
     */
    public static boolean performAuthentication(
            PRRequestorImpl aRequestor,
            String aUserName,
            String aPassword,
            boolean aForce) throws PRException
    {
        // Stays false only on the early return, when an authenticated requestor is not forced to
        // log in again.
        boolean authenticationAttempted = false;

        Authentication auth = aRequestor.getAuthentication();

        // If already authenticated, and not doing a forced authentication, nothing to do here
        if (!aForce && auth.isAuthenticated())
        {
            // Without aForce an already authenticated requestor is left alone and the supplied
            // credentials are ignored.
            return authenticationAttempted;
        }

        authenticationAttempted = true;

        // Create credentials object, and hand it off to the security manager
        BasicCredentials bcInfo = new BasicCredentials(aUserName, aPassword);
        // The result is read back through isAuthenticated rather than from this call, and a
        // requestor that is still unauthenticated becomes a PRException naming the user.
        auth.doAuthentication(bcInfo);
        if (!auth.isAuthenticated())
        {
            throw new PRException("Authentication failed for user '" + aUserName + "'");
        }

        // Put user name into the logging context
        String userID = auth.getUserName();
        // Records the authenticated user name under the key "userid" in LogContext, only when the
        // name is known.
        if (userID != null) {
            LogContext.put("userid", auth.getUserName());
        }

        return authenticationAttempted;
    }

    /**
     * Perform service authentication.  Username and password data values are
     * fetched from the parameter page.
     *
     * @param aRequestor Current requestor instance
     * @param aParamPage ParameterPage instance
     * @param aForce If false, do nothing if already authenticated
     * @return true if authentication was attempted
     * @throws PRException
     */
    public static boolean performAuthentication(
            PRRequestorImpl aRequestor,
            ParameterPage aParamPage,
            boolean aForce) throws PRException
    {
        // Extract user name and password from parameter page
        String userName =
            aParamPage.isDefined("pyServiceUser")?
                aParamPage.getString("pyServiceUser"): "";
        String password =
            aParamPage.isDefined("pyServicePassword")?
                aParamPage.getString("pyServicePassword"): "";

        // Missing user or password parameters default to empty strings, so authentication is still
        // attempted with blank credentials instead of being skipped.
        boolean authenticated = performAuthentication(aRequestor, userName, password, aForce);

        return authenticated;
    }

    /**
     * Apply a model to a page.
     *
     * @param aThread Current thread context
     * @param aPage Page to model
     * @param aModelName Name of model to apply
     */
    public static void applyModel(
            PRThreadImpl aThread,
            ClipboardPage aPage,
            String aModelName)
    {
        // Execute centralized PRE processing
        Executable stackPtr = Executable.getInstance(aThread);
        // The model is applied with a fresh, empty parameter page; the finally block pops the
        // Executable whether or not applying the model throws.
        try
        {
            ParameterPage modelParams = new ParameterPage();
            stackPtr.applyModel(aPage, modelParams, aModelName);
        } finally
        {
            stackPtr.pop();
        }
    }

    /**
     * Evaluate a when condition against a page.
     *
     * @param aThread Current thread context
     * @param aParamPage Parameter page
     * @param aPage Source service page
     * @param aBlockName When instance to evaluate
     * @return When evaluation result
     */
    public static boolean evaluateWhen(
            PRThreadImpl aThread,
            ParameterPage aParamPage,
            ClipboardPage aPage,
            String aBlockName)
    {
        // Execute centralized PRE processing
        Executable stackPtr = Executable.getInstance(aThread);
        // Pushes a frame with the caller's parameter page and aPage as primary page before
        // evaluating, so the when rule sees them. The rule is chosen by the page's class name and
        // the block name.
        stackPtr.pushStackFrame("", aParamPage, aPage, true, false);
        try {
            StringMap whenParams = new HashStringMap();
            whenParams.putString("pyClassName", aPage.getClassName());
            whenParams.putString("pyBlockName", aBlockName);
            return stackPtr.evaluateWhen(whenParams);
        } finally {
            stackPtr.pop();
        }
    }

    /**
     * Get an XML stream, used by service mapping to build outbound XML output values.
     *
     * @param aThread Current thread context
     * @param aStreamName Stream rule name
     * @param aPage Source page
     * @return New XML output stream
     */
    public static String getXMLStream(
            PRThreadImpl aThread,
            String aStreamName,
            ClipboardPage aPage)
    {
        // Execute centralized PRE processing
        Executable stackPtr = Executable.getInstance(aThread);
        try {
            // The keys pick an XML stream rule of type MapFrom by name, rendered against aPage.
            // getOutboundDataValue treats a null or empty result as an error.
            StringMap streamParams = new HashStringMap();
            streamParams.putString("pxObjClass", "Rule-Obj-XML");
            streamParams.putString("pyXMLType", "MapFrom");
            streamParams.putString("pyStreamName", aStreamName);
            return stackPtr.getStream(streamParams, aPage);
        } finally {
            stackPtr.pop();
        }
    }

    /**
     * Get an HTML stream, used by service mapping to build outbound HTML output values.
     *
     * @param aThread Current thread context
     * @param aStreamName Stream rule name
     * @param aPage Source page
     * @return New HTML output stream
     */
    public static String getHTMLStream(
            PRThreadImpl aThread,
            String aStreamName,
            ClipboardPage aPage)
    {
        // Execute centralized PRE processing
        Executable stackPtr = Executable.getInstance(aThread);
        try {
            // Same as the XML variant but selects an HTML rule and sets no XML type key.
            StringMap streamParams = new HashStringMap();
            streamParams.putString("pxObjClass", "Rule-Obj-HTML");
            streamParams.putString("pyStreamName", aStreamName);
            return stackPtr.getStream(streamParams, aPage);
        } finally {
            stackPtr.pop();
        }
    }

    /**
     * Execute the static Java method of the MapTo library function used for
     * inbound mapping.
     *
     * @param aThread Current thread context
     * @throws PRException
     */
    public static boolean executeMapToUtility(
            PRThreadImpl aThread,
            String aMethodName,
            ClipboardPage aPrimaryPage,
            String aMapToKey,
            Class aArgType,
            Object aArgVal) throws PRException
    {
        // Execute centralized PRE processing
        Executable stackPtr = Executable.getInstance(aThread);
        try {
            // The MapTo function must take exactly (PublicAPI, ClipboardPage, String, aArgType)
            // and return primitive boolean; getJavaMethod returns null when the parameter list or
            // the return type does not match.
            Class[] javaTypes =
                {PublicAPI.class, ClipboardPage.class, String.class, aArgType};
            // The Executable itself is passed as the PublicAPI argument; the reflective call
            // checks the runtime types.
            Object[] javaValues =
                {stackPtr, aPrimaryPage, aMapToKey, aArgVal};

            Method javaMethod = getJavaMethod(aThread, "MapTo", aMethodName, javaTypes, boolean.class);
            if (javaMethod == null) {
                throw new PRException("Couldn't find mapping utility: MapTo." + aMethodName);
            }

            // Static library function, hence the null target; Method.invoke boxes the primitive
            // boolean result into a Boolean.
            Boolean rc = (Boolean)javaMethod.invoke(null, javaValues);

            return rc.booleanValue();
        } catch (Exception e) {
            // Every exception, including the "Couldn't find" PRException thrown above, is
            // rewrapped here, so a missing function shows up as the cause of a "Couldn't invoke"
            // error.
            throw new PRException("Couldn't invoke mapping utility: MapTo." + aMethodName, e);
        } finally {
            stackPtr.pop();
        }
    }

    /**
     * Executes the static Java method of the MapFrom library function used for
     * outbound mapping.
     *
     * @param aThread Current thread context
     * @throws PRException
     */
    public static Object executeMapFromUtility(
            PRThreadImpl aThread,
            String aMethodName,
            ClipboardPage aPrimaryPage,
            String aMapFromKey,
            Class aReturnType) throws PRException
    {
        // Execute centralized PRE processing
        Executable stackPtr = Executable.getInstance(aThread);
        try {
            // The MapFrom function takes (PublicAPI, ClipboardPage, String) and must return
            // exactly aReturnType; its result is returned unconverted, with primitives boxed by
            // Method.invoke.
            Class[] javaTypes =
                {PublicAPI.class, ClipboardPage.class, String.class};
            Object[] javaValues =
                {stackPtr, aPrimaryPage, aMapFromKey};

            Method javaMethod = getJavaMethod(aThread, "MapFrom", aMethodName, javaTypes, aReturnType);
            if (javaMethod == null) {
                throw new PRException("Couldn't find mapping utility: MapFrom." + aMethodName);
            }

            return javaMethod.invoke(null, javaValues);
        } catch (Exception e) {
            // As for MapTo, the not-found PRException is also caught and rewrapped, becoming the
            // cause of the invoke error.
            throw new PRException("Couldn't invoke mapping utility: MapFrom." + aMethodName, e);
        } finally {
            stackPtr.pop();
        }
    }

    /**
     * Performs a structured parse activity.
     */
    public static ProcessingStatus runParseStructuredActivity(
            PRThreadImpl aThread,
            ClipboardPage aPrimaryPage,
            ParameterPage aParamPage,
            String aName)
    {
        ProcessingStatus status = null;

        if (oLog.isDebugEnabled()) {
            oLog.debug("Running parse activity: " + aName);
        }

        // Parse state must be set on the primary page
        Object parseState = aPrimaryPage.getObject("pyParseState");
        // setInboundDataValue stores the ParseState under this name before calling here; without
        // it the structured parse activity has no input, so the call fails fast with a runtime
        // exception.
        if (parseState == null) {
            throw new PRRuntimeException("Must set the 'pyParseState' object on primary page.");
        }

        // Execute centralized PRE processing
        Executable stackPtr = Executable.getInstance(aThread);
        try {
            // Selects the parse activity by class and name; it runs with the caller's primary and
            // parameter pages through doAction.
            StringMap keys = new HashStringMap();
            keys.put("pxObjClass", "Rule-Parse-Structured");
            keys.putString("pyActivityName", aName);
            stackPtr.doAction(keys, aPrimaryPage, aParamPage);
        } catch (ActivityTerminateException ate) {
            // A terminated activity is not an error here; the step status is still collected in
            // the finally block.
            if (oLog.isDebugEnabled()) {
                oLog.debug("Execution of activity " + aName + " was terminated.", ate);
            }
        } finally {
            // Status is read before the pop so it reflects the last step of the activity, even
            // after a termination. It may be null, and exceptions other than termination still
            // propagate after the pop.
            status = aThread.getStepStatus();
            if (oLog.isDebugEnabled()) {
                if (status == null) {
                    oLog.debug("Completed parse activity: " + aName + " *** status NOT available ***.");
                } else {
                    oLog.debug("Completed parse activity: " + aName + " with status " + status.getLatestSeverityText());
                }
            }
            stackPtr.pop();
        }

        return status;
    }

    /**
     * Performs the named activity, if specified.
     */
    public static ProcessingStatus runActivity(
            PRThreadImpl aThread,
            ClipboardPage aPrimaryPage,
            ParameterPage aParamPage,
            String aName)
    {
        ProcessingStatus status = null;

        // A null or empty name is a no-op that returns a null status without touching the
        // Executable.
        if (aName == null || aName.length() <= 0) {
            oLog.debug("No activity specified, no activity performed.");
            return null;
        }

        // A name of the form "Class.Activity" also selects the class
        String className = null;
        // A name of the form "Class.Activity" is split at the first dot, for example
        // "Work-Loan.Process" into class "Work-Loan" and activity "Process". Without a dot no
        // class key is set, and the shortened name is what the logs show.
        int pos = aName.indexOf(".");
        if (pos != -1) {
            className = aName.substring(0, pos);
            aName = aName.substring(pos + 1);
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("Running activity: " + aName);
        }

        // Execute centralized PRE processing
        Executable stackPtr = Executable.getInstance(aThread);
        try {
            StringMap keys = new HashStringMap();
            keys.putString("pyActivityName", aName);
            if (className != null) {
                keys.putString("pyClassName", className);
            }
            // Unlike the parse variant this runs through doActivity; terminate and status handling
            // below are the same.
            stackPtr.doActivity(keys, aPrimaryPage, aParamPage);
        } catch (ActivityTerminateException ate) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Execution of activity " + aName + " was terminated.", ate);
            }
        } finally {
            status = aThread.getStepStatus();
            if (oLog.isDebugEnabled()) {
                if (status == null) {
                    oLog.debug("Completed activity: " + aName + " *** status NOT available ***.");
                } else {
                    oLog.debug("Completed activity: " + aName + " with status " + status.getLatestSeverityText());
                }
            }
            stackPtr.pop();
        }

        return status;
    }

    /**
     * Map scalar data from inbound service method call to clipboard.
     *
     * @param aThread Current thread context
     * @param aMappings List of mapping definitions
     * @param aValues Map of input values
     * @param aParamPage Parameter page
     * @param aPrimaryPage Primary page
     * @throws PRException
     */
    public static void mapInboundData(
            PRThreadImpl aThread,
            ClipboardProperty aMappings,
            Map             aValues,
            ParameterPage   aParamPage,
            ClipboardPage   aPrimaryPage) throws PRException
    {
        mapInboundData(aThread, aMappings, aValues, aParamPage, aPrimaryPage, false);
    }
    /**
     * Map scalar data from inbound service method call to clipboard.
     *
     * @param aThread Current thread context
     * @param aMappings List of mapping definitions
     * @param aValues Map of input values
     * @param aParamPage Parameter page
     * @param aPrimaryPage Primary page
     * @param isHTTPHeader If true, parameter names are looked up in lower case
     * @throws PRException
     */
    public static void mapInboundData(
            PRThreadImpl aThread,
            ClipboardProperty aMappings,
            Map             aValues,
            ParameterPage   aParamPage,
            ClipboardPage   aPrimaryPage,
            boolean         isHTTPHeader) throws PRException
    {
        // Mapping entries are read with 1-based indexes; each names one parameter, and its value
        // is looked up by name in aValues.
        for (int i = 1, inputCount = aMappings.size(); i <= inputCount; i++)
        {
            ClipboardPage mappingPage = (ClipboardPage)aMappings.getPageValue(i);
            String paramName = null;
            // For HTTP headers the parameter name is lowercased, so the keys in aValues must
            // already be lowercase.
            if (isHTTPHeader) {
                paramName = mappingPage.getString("pyParameterName").toLowerCase();
            } else {
                paramName = mappingPage.getString("pyParameterName");
            }

            // If service has no parameters defined, stop here
            if (i == 1 && paramName.length() == 0)
            {
                // Only the first entry is tested: a blank first parameter name means the service
                // defines no parameters. Blank names later in the list are still looked up.
                break;
            }

            // An absent key yields null, which setInboundDataValue logs as a warning and skips, so
            // missing inputs are not errors.
            Object sourceVal = aValues.get(paramName);

            // No page mappings are passed, so values that need a page mapping fail in
            // populateTargetPage.
            setInboundDataValue(aThread, mappingPage, sourceVal, aParamPage, aPrimaryPage, null);
        }
    }

    /**
     * Map page-based data from inbound service method call to clipboard.
     *
     * @param aThread Current thread context
     * @param aMappings List of mapping definitions
     * @param aValues List of input values
     * @param aParamPage Parameter page
     * @param aPrimaryPage Primary page
     * @throws PRException
     */
    public static void mapInboundData(
            PRThreadImpl aThread,
            ClipboardProperty aMappings,
            ClipboardProperty aPageMappings,
            java.util.List aValues,
            ParameterPage   aParamPage,
            ClipboardPage   aPrimaryPage) throws PRException
    {
        Object objectVal = null;
        // Values are positional: mapping i takes list element i-1, and extra values are ignored.
        // With three mappings and two values, the first two are mapped and the third throws,
        // leaving those earlier assignments in place.
        for (int i = 1, inputCount = aMappings.size(); i <= inputCount; i++) {

            ClipboardPage mappingPage = (ClipboardPage)aMappings.getPageValue(i);
            // This overload detects "no parameters" from a blank pyMapTo on the first entry rather
            // than from the parameter name.
            String dataType = mappingPage.getString("pyMapTo");

            // Stop if this service mapping has no defined parameters
            if (i == 1 && dataType.length() == 0) {
                break;
            }

            // Make sure we have a value
            if (aValues.size() < i) {
                throw new PRException("Input value list has too few elements");
            }

            // Get pass-by-value object reference
            objectVal = aValues.get(i - 1);

            setInboundDataValue(aThread, mappingPage, objectVal, aParamPage, aPrimaryPage, aPageMappings);
        }
    }

    /**
     * Map single element from inbound service method call to clipboard.
     *
     * @param aThread Current thread context
     * @param aMappingPage Parameter mapping instance
     * @param aSourceValue Object to map
     * @param aParamPage Parameter page
     * @param aPrimaryPage Primary page
     * @param aPageMappings Page mappings property
     * @throws PRException
     */
    public static void setInboundDataValue(
            PRThreadImpl aThread,
            ClipboardPage aMappingPage,
            Object aSourceValue,
            ParameterPage aParamPage,
            ClipboardPage aPrimaryPage,
            ClipboardProperty aPageMappings) throws PRException
    {
        // The whole body is wrapped so that any Throwable other than a plain PRException leaves as
        // a PRException built by the catch below.
        try {
            String paramName = aMappingPage.getString("pyParameterName");
            String dataType = aMappingPage.getString("pyDataType");
            String mapTo = aMappingPage.getString("pyMapTo");
            String mapToKey = aMappingPage.getString("pyMapToKey");
            // Message prefix naming the parameter, its declared type and its target, reused by
            // every error below.
            String log = "Couldn't map "
                + dataType + " parameter " + paramName
                + " to " + mapTo + ": ";

            // Null inputs are logged and skipped, never treated as failures.
            if (aSourceValue == null)
            {
                oLog.warn(log + "Value is null");
                return;
            }

            if (oLog.isDebugEnabled())
            {
                oLog.debug("Received " + decodeArrayType(aSourceValue.getClass().getName()) +
                    " value '" + aSourceValue + "', mapping to " + mapTo);
            }

            // A blank target and these named targets are accepted here without writing anything.
            if (mapTo.length() == 0 ||
                mapTo.equalsIgnoreCase("requestor id") ||
                mapTo.equalsIgnoreCase("username") ||
                mapTo.equalsIgnoreCase("password") ||
                mapTo.equalsIgnoreCase("remote log host") ||
                mapTo.equalsIgnoreCase("remote log port")) {

                // No action required
            }

            // Clipboard
            else if (mapTo.equalsIgnoreCase("clipboard"))
            {
                // The key is a property reference, a top-level page name or "param.X";
                // setInboundClipboardValue decides which.
                setInboundClipboardValue(aThread,aSourceValue, paramName, mapToKey, aParamPage, aPrimaryPage, aPageMappings);
            }

            // XML parser rule
            else if (mapTo.equalsIgnoreCase("xml parserule"))
            {
                if (aPrimaryPage == null)
                {
                    throw new PRException(log + "Missing primary page");
                }

                // No need to serialize if already DOM or Element
                if (aSourceValue instanceof Element) {
                    // A DOM Element is parsed directly, without serialising it to text first.
                    XMLParserBase.parse(aThread, (Element)aSourceValue, mapToKey, aPrimaryPage);

                } else {

                    String stringVal = objectToString(aSourceValue, true);
                    // A key without a space (after trim) is a single parse rule key parsed with
                    // DOM. A key such as "Orders Order" is split at the first space into namespace
                    // and element name and looked up as an XML parse rule to choose SAX or DOM.
                    String line = mapToKey.trim();
                    int pos = line.indexOf(' ');
                    if (pos == -1) {
                        try {
                            XMLParserBase.parse(aThread, stringVal, mapToKey, aPrimaryPage);
                        } catch (Exception e) {
                            // A ClassCastException as the cause is taken as the sign that a
                            // namespace was given where a two-part key was needed, and the message
                            // explains the two-part form.
                            if (e.getCause() instanceof ClassCastException) {
                                oLog.error("Ambiguous configuration found." );
                                oLog.error("If  " +  mapToKey  + " is a namespace for SAX parse, configure the mapping key to be \"namespace elementName\"" );
                                throw new PRException("Ambiguous configuration found, If  " +  mapToKey  + " is a namespace for a SAX parse, configure the mapping key to be \"namespace elementName\"", e);
                            } else {
                                throw new PRException(e);
                            }
                        }
                    } else {
                        String aNamespace = line.substring(0, pos);
                        String aElementName = line.substring(pos + 1, line.length());
                        // First, we need to determine which parser type to use: Is it DOM, is it SAX?
                        ClipboardPage pgXML = ClipboardPageFactory.acquire();
                        // The rule is keyed by the primary page's class, namespace and element
                        // name; open returns null when no such rule exists.
                        pgXML.putString("pxObjClass", "Rule-Parse-XML");
                        pgXML.putString("pyClassName", aPrimaryPage.getClassName());
                        pgXML.putString("pyNamespace", aNamespace);
                        pgXML.putString("pyElementName", aElementName);
                        Database db = aThread.getDatabase();
                        pgXML = db.open(pgXML, false);

                        if (pgXML == null) {
                            throw new PRException("Parse XML rule \"" + mapToKey + "\" was not found");
                        }

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("parser type: "+pgXML.getProperty("pyParserType").getStringValue());
                            oLog.debug("pzinskey: "+pgXML.getString("pzInsKey"));
                        }

                        // Anything but "SAX", in any case, including a missing value, selects DOM.
                        String parserType = pgXML.getStringIfPresent("pyParserType");
                        if (parserType == null || !parserType.equalsIgnoreCase("SAX")) {
                            parserType = "DOM";
                        }

                        // Now that parser type is determined, perform the parsing
                        if (parserType.equalsIgnoreCase("SAX")) {
                            // Both parsers receive the full mapping key, not the split namespace
                            // and element name.
                            SAXParserBase.parse(aThread, stringVal, mapToKey, aPrimaryPage);
                        } else { // DOM parser
                            XMLParserBase.parse(aThread, stringVal, mapToKey, aPrimaryPage);
                        }
                    }
                }
            }

            // Delimited parser rule
            else if (mapTo.equalsIgnoreCase("delimited parserule"))
            {
                // The key must be "namespace.recordType", split at the first dot, so "Feed.Row.X"
                // gives namespace "Feed" and record type "Row.X".
                int pos = mapToKey.indexOf('.');
                if (pos == -1) {
                    throw new PRException(log + "Invalid format for delimited parse rule key");
                }
                String namespace = mapToKey.substring(0, pos);
                String recordType = mapToKey.substring(pos + 1);

                // Non-string values pass through objectToString with serialisation on, so a
                // complex object is parsed as its Base64 serialised text.
                String stringVal = objectToString(aSourceValue, true);
                DelimitedParserBase.parse(aThread, namespace, recordType, new StringReader(stringVal), aParamPage, aPrimaryPage);
            }

            // Structured parser rule
            else if (mapTo.equalsIgnoreCase("structured parserule"))
            {
                if (aPrimaryPage == null)
                {
                    throw new PRException(log + "Missing primary page");
                }

                ParseState parseState = null;

                // Byte arrays are read as raw bytes through a stream; every other value is turned
                // into text and read through a reader.
                if (aSourceValue instanceof byte[]) {

                    ByteArrayInputStream stream = new ByteArrayInputStream((byte[])aSourceValue);
                    parseState = new ParseStateImpl(stream);

                } else {

                    String stringVal = objectToString(aSourceValue, true);

                    StringReader reader = new StringReader(stringVal);
                    parseState = new ParseStateImpl(reader);
                }

                // Stored under the name runParseStructuredActivity requires, which is why this
                // must happen before the activity runs.
                aPrimaryPage.putObject("pyParseState", parseState);

                runParseStructuredActivity(aThread, aPrimaryPage, aParamPage, mapToKey);
            }

            // HTML postdata
            else if (mapTo.equalsIgnoreCase("html postdata"))
            {

                // The value is parsed as a URL query string into a map, and HandleInput processes
                // that map into the parameter page.
                String stringVal = objectToString(aSourceValue, true);
                Map    queryMap  = StringUtils.parseQueryString(stringVal);
                HandleInput inputHandler  = new HandleInput(aThread);
                inputHandler.inputProcessing(queryMap,aParamPage);
            }

            // All others, must be a mapping function
            else
            {
                // Any other target names a MapTo function. pyDataType is resolved to the exact
                // parameter class used in the reflective lookup, so "int" gives int.class and the
                // function must declare int.
                Class objClass = getJavaClass(dataType);
                if (objClass == null)
                {
                    throw new PRException(log + "Couldn't resolve java class name: " + dataType);
                }

                boolean status = executeMapToUtility(aThread, mapTo, aPrimaryPage, mapToKey, objClass, aSourceValue);

                if (!status)
                {
                    // A false return from the function is treated as a mapping failure.
                    throw new PRException(log + "Utility function MapTo." + mapTo + " failed");
                }
            }
        } catch (Throwable e) {
            // The class is compared exactly: a plain PRException is rethrown unchanged, while
            // subclasses and every other Throwable are wrapped with the original message appended.
            if (e.getClass() == PRException.class) {
                throw (PRException)e;
            }

            String errorMsg = "Caught unexpected exception mapping inbound data";
            String msg = e.getMessage();
            if (msg != null) {
                errorMsg = errorMsg.concat(": ").concat(msg);
            }

            oLog.error(errorMsg);
            // The stack trace also goes to standard error, besides the error log line.
            e.printStackTrace();
            throw new PRException(errorMsg, e);
        }
    }

    /*
     * Resolves an inbound data item destined for a clipboard property or page.
     */
    public static void setInboundClipboardValue(
        PRThreadImpl aThread,
        Object aSourceValue,
        String paramName,
        String aMapToKey,
        ParameterPage aParamPage,
        ClipboardPage aPrimaryPage,
        ClipboardProperty aPageMappings) throws PRException
    {
        // Null values are warned about and skipped, as in setInboundDataValue.
        if (aSourceValue == null){
            oLog.warn("Received null source value for mapping to " + aMapToKey);
            return;
        }
        // Mapping to top level page
        int pos = aMapToKey.indexOf('.');
        // A key without a dot is a top-level page. For "primary", the parameter name selects the
        // page mapping; for any other page, the key itself does.
        if (pos == -1)
        {
            if (aMapToKey.equalsIgnoreCase("primary"))
            {
                populateTargetPage(aThread, aSourceValue, aPrimaryPage, paramName, aPageMappings);
            } else {
                populateTargetPage(aThread, aSourceValue, aThread.getPage(aMapToKey), aMapToKey, aPageMappings);
            }

        // param page reference
        } else if ((pos == 5)&&(aMapToKey.substring(0,5).equalsIgnoreCase("param"))){
            // Reached when the key is "param.X": the dot is at index 5 and the prefix is "param"
            // in any case, so substring(6) yields X; for example "Param.total" yields "total".
            String paramName1 = aMapToKey.substring(6);
            // Strings are stored as strings, and wrapper values by toString, so Integer 42 is
            // stored as "42"; the lowercased class name ("java.lang.integer") is what matches the
            // wrapper table. Any other object is stored as an object, which
            // getOutboundClipboardValue later checks with validateObjectValue.
            String className = aSourceValue.getClass().getName();

            // Java string
            if (className.equals("java.lang.String"))
            {
                aParamPage.putString(paramName1, (String)aSourceValue);
            }
            // Java wrapper value
            else if (gWrapperTypes.containsKey(StringUtils.toLowerCase(null, className)))
            {
                aParamPage.putString(paramName1, aSourceValue.toString());
            }
            // Other
            else
            {
                aParamPage.putObject(paramName1, aSourceValue);
            }

        // Page property reference
        } else {
            // Any other key is a property reference; the mode character of the resolved property
            // selects how the value is written.
            ClipboardProperty targetProperty = resolvePropertyReference(aThread, aParamPage, aPrimaryPage, aMapToKey);
            char propertyMode = targetProperty.getMode();
            switch (propertyMode) {

                // Simple property
                case '?':
                // Modes '?' and 's' are both written as single scalar values.
                case 's':

                    // The runtime class is compared by identity, so only objects whose class is
                    // exactly one of these three are set as dates; everything else, subclasses
                    // included, goes through objectToString.
                    Class dataType = aSourceValue.getClass();
                    if (dataType == java.util.Date.class ||
                        dataType == java.util.Calendar.class ||
                        dataType == com.lanritec.apache.axis.types.Time.class)
                    {
                        // objectToDate normalises all three types to a Date; a false return from
                        // setValue becomes an error naming the value.
                        Date dateVal = objectToDate(aSourceValue);

                        if (!targetProperty.setValue(dateVal)) {
                            throw new PRException("Unable to set string property value of " +
                                aMapToKey + " to '" + dateVal + "'");
                        }
                    } else {
                        // Serialisation is on, so a complex object is stored as Base64 text, which
                        // stringToObject can later deserialise.
                        String stringVal = objectToString(aSourceValue, true);
                        
                        if (!targetProperty.setValue(stringVal)) {
                            throw new PRException("Unable to set string property value of " +
                                aMapToKey + " to '" + stringVal + "'");
                        }
                    }
                    break;

                // Top level page property
                case 'S':

                    // A single embedded page is filled from the value, with the key used as the
                    // page mapping name.
                    ClipboardPage targetPage = targetProperty.getPageValue();
                    populateTargetPage(aThread, aSourceValue, targetPage, aMapToKey, aPageMappings);
                    break;

                // Page group property
                case 'G':

                    // A page group needs a Map: each entry fills the group page for its key. Keys
                    // are cast to String, so other key types fail with ClassCastException.
                    if (aSourceValue instanceof Map)
                    {
                        Iterator iter = ((Map)aSourceValue).keySet().iterator();
                        while (iter.hasNext())
                        {
                            String keyVal = (String)iter.next();
                            Object sourceValue = ((Map)aSourceValue).get(keyVal);
                            ClipboardPage targetPage1 = targetProperty.getPageValue(keyVal);
                            populateTargetPage(aThread, sourceValue, targetPage1, aMapToKey, aPageMappings);
                        }
                    } else {
                        throw new PRException("Unable to add object of type " + aSourceValue.getClass().getName() +
                            " to page group property " + aMapToKey);
                    }
                    break;

                // Page list property
                case 'L':

                    // Handle as collection
                    if (aSourceValue instanceof Collection)
                    {
                        // Collections and arrays give one page per element, each taken from
                        // getPageValue(-1), the index this class also uses when it appends to
                        // lists in populateListProperty. Pages already in the list are not cleared
                        // first.
                        Iterator iter = ((Collection)aSourceValue).iterator();
                        while (iter.hasNext())
                        {
                            Object sourceValue = iter.next();
                            ClipboardPage targetPage1 = targetProperty.getPageValue(-1);
                            populateTargetPage(aThread, sourceValue, targetPage1, aMapToKey, aPageMappings);
                        }
                    }

                    // Handle as array
                    else if (aSourceValue.getClass().isArray())
                    {
                        int arrayLen = Array.getLength(aSourceValue);
                        for (int i = 0; i < arrayLen; i++)
                        {
                            Object sourceValue = Array.get(aSourceValue, i);
                            ClipboardPage targetPage1 = targetProperty.getPageValue(-1);
                            populateTargetPage(aThread, sourceValue, targetPage1, aMapToKey, aPageMappings);
                        }
                    }

                    // Assume singular data type
                    else
                    {
                        // Any other value becomes a single page taken from the same index.
                        ClipboardPage targetPage1 = targetProperty.getPageValue(-1);
                        populateTargetPage(aThread, aSourceValue, targetPage1, aMapToKey, aPageMappings);
                    }
                    break;

                // Java object group
                case 'O':

                    // A Java object group also needs a Map; entries are stored unconverted by key,
                    // and a failed set names the map's class in the error.
                    if (aSourceValue instanceof Map)
                    {
                        Iterator iter = ((Map)aSourceValue).keySet().iterator();
                        while (iter.hasNext())
                        {
                            String keyVal = (String)iter.next();
                            Object sourceVal = ((Map)aSourceValue).get(keyVal);
                            ClipboardProperty targetPropertyElem = targetProperty.getPropertyValue(keyVal);
                            
                            if (!targetPropertyElem.setValue(sourceVal)) {
                                throw new PRException("Unable to add object of type " + aSourceValue.getClass().getName() +
                                    " to java object group property " + aMapToKey);
                            }
                        }
                    } else {
                        throw new PRException("Unable to add object of type " + aSourceValue.getClass().getName() +
                            " to java object group property " + aMapToKey);
                    }
                    break;

                // Java object property
                case 'J':

                    // Stores the object reference itself, with no conversion.
                    if (!targetProperty.setValue(aSourceValue)) {
                        throw new PRException("Unable to set java object property value of " +
                            aMapToKey + " to object of type " + aSourceValue.getClass().getName());
                    }
                    break;

                // String group property
                case 'g':

                    // A string group converts each map value with objectToString, with
                    // serialisation on.
                    if (aSourceValue instanceof Map)
                    {
                        Iterator iter = ((Map)aSourceValue).keySet().iterator();
                        while (iter.hasNext())
                        {
                            String keyVal = (String)iter.next();
                            Object sourceVal = ((Map)aSourceValue).get(keyVal);
                            String stringVal = objectToString(sourceVal, true);

                            ClipboardProperty targetPropertyElem = targetProperty.getPropertyValue(keyVal);

                            if (!targetPropertyElem.setValue(stringVal)) {
                                throw new PRException("Unable to add value '" + stringVal +
                                    "' to string group property " + aMapToKey);
                            }
                        }
                    } else {
                        throw new PRException("Unable to add object of type " + aSourceValue.getClass().getName() +
                            " to string group property " + aMapToKey);
                    }
                    break;

                // String list property
                case 'l':

                    // Handle as collection
                    if (aSourceValue instanceof Collection)
                    {
                        // String lists accept a collection, an array or a single value, each
                        // element converted to text and appended through index -1.
                        Iterator iter = ((Collection)aSourceValue).iterator();
                        while (iter.hasNext())
                        {
                            Object sourceVal = iter.next();
                            String stringVal = objectToString(sourceVal, true);
                            
                            ClipboardProperty targetPropertyElem = targetProperty.getPropertyValue(-1);

                            if (!targetPropertyElem.setValue(stringVal)) {
                                throw new PRException("Unable to add value '" + stringVal +
                                    "' to string list property " + aMapToKey);
                            }
                        }
                    }

                    // Handle as array
                    else if (aSourceValue.getClass().isArray())
                    {
                        int arrayLen = Array.getLength(aSourceValue);
                        for (int i = 0; i < arrayLen; i++)
                        {
                            Object sourceVal = Array.get(aSourceValue, i);                            
                            String stringVal = objectToString(sourceVal, true);

                            ClipboardProperty targetPropertyElem = targetProperty.getPropertyValue(-1);

                            if (!targetPropertyElem.setValue(stringVal)) {
                                    throw new PRException("Unable to add value '" + stringVal +
                                        "' to string list property " + aMapToKey);
                            }

                        }
                    }

                    // Assume singular data type
                    else
                    {
                        String stringVal = objectToString(aSourceValue, true);
                        ClipboardProperty targetPropertyElem = targetProperty.getPropertyValue(-1);

                        if (!targetPropertyElem.setValue(stringVal)) {
                            throw new PRException("Unable to add value '" + stringVal +
                                "' to string list property " + aMapToKey);
                        }
                    }
                    break;

                // Java object list
                case 'o':

                    // Handle as collection
                    if (aSourceValue instanceof Collection)
                    {
                        // Java object lists follow the same three shapes but store the elements
                        // unconverted.
                        Iterator iter = ((Collection)aSourceValue).iterator();
                        while (iter.hasNext())
                        {
                            Object sourceVal = iter.next();
                            ClipboardProperty targetPropertyElem = targetProperty.getPropertyValue(-1);

                            if (!targetPropertyElem.setValue(sourceVal)) {
                                throw new PRException("Unable to add object of type " + sourceVal.getClass().getName() +
                                    " to java object list property " + aMapToKey);
                            }
                        }
                    }

                    // Handle as array
                    else if (aSourceValue.getClass().isArray())
                    {
                        int arrayLen = Array.getLength(aSourceValue);
                        for (int i = 0; i < arrayLen; i++)
                        {
                            Object sourceVal = Array.get(aSourceValue, i);
                            ClipboardProperty targetPropertyElem = targetProperty.getPropertyValue(-1);

                            if (!targetPropertyElem.setValue(sourceVal)) {
                                throw new PRException("Unable to add object of type " + sourceVal.getClass().getName() +
                                    " to java object list property " + aMapToKey);
                            }
                        }
                    }

                    // Assume singular data type
                    else
                    {
                        ClipboardProperty targetPropertyElem = targetProperty.getPropertyValue(-1);

                        if (!targetPropertyElem.setValue(aSourceValue)) {
                            throw new PRException("Unable to add object of type " + aSourceValue.getClass().getName() +
                                " to java object list property " + aMapToKey);
                        }
                    }
                    break;

                // Any other property mode is rejected with its readable mode name.
                default: {
                    // Not supported
                    throw new PRException("Attempting to map data to property " +
                        aMapToKey + " with unsupported mode: " + targetProperty.getModeName());
                }
            }
        }
    }

    /**
     * Map scalar data from clipboard to outbound service method call.
     *
     * @param aThread Current thread context
     * @param aMappings List of mapping definitions
     * @param aValues Map of output values
     * @param aParamPage Parameter page
     * @param aPrimaryPage Primary page
     * @throws PRException
     */
    public static void mapOutboundData(
            PRThreadImpl aThread,
            ClipboardProperty aMappings,
            Map             aValues,
            ParameterPage   aParamPage,
            ClipboardPage   aPrimaryPage) throws PRException
    {
        // Each mapping entry produces one entry in aValues under its parameter name, even when the
        // value is null.
        for (int i = 1, outputCount = aMappings.size(); i <= outputCount; i++)
        {
            ClipboardPage mappingPage = (ClipboardPage)aMappings.getPageValue(i);
            String paramName = mappingPage.getString("pyParameterName");

            // If service has no parameters defined, stop here
            if (i == 1 && paramName.length() == 0)
            {
                // A blank first parameter name means the service has no outputs; only the first
                // entry is tested.
                break;
            }

            // No page mappings are passed, so a "page" data type fails in pageToObject.
            Object objectVal = getOutboundDataValue(aThread, mappingPage, aParamPage, aPrimaryPage, null);
            aValues.put(paramName, objectVal);
        }
    }

    /**
     * Map page-based data from clipboard to outbound service method call.
     *
     * @param aThread Current thread context
     * @param aMappings List of mapping definitions
     * @param aValues List of output values
     * @param aParamPage Parameter page
     * @param aPrimaryPage Primary page
     * @param mExpandOutputList If true, expand list to separate output params
     * @throws PRException
     */
    public static void mapOutboundData(
            PRThreadImpl aThread,
            ClipboardProperty aMappings,
            ClipboardProperty aPageMappings,
            java.util.List aValues,
            ParameterPage   aParamPage,
            ClipboardPage   aPrimaryPage,
            boolean         mExpandOutputList) throws PRException
    {
        for (int i = 1, outputCount = aMappings.size(); i <= outputCount; i++)
        {
            ClipboardPage mappingPage = (ClipboardPage)aMappings.getPageValue(i);
            // This overload detects "no outputs" from a blank data type on the first entry.
            String dataType = mappingPage.getString("pyDataType");

            // If service has no parameters defined, stop here
            if (i == 1 && dataType.length() == 0)
            {
                break;
            }

            Object objectVal = getOutboundDataValue(aThread, mappingPage, aParamPage, aPrimaryPage, aPageMappings);

            // Need to expand list into separate outbound parameters
            if (mExpandOutputList) {

                // When expanding, a Collection result is spliced in element by element, so a list
                // of three adds three outputs. A non-collection, including null, is a
                // configuration error; without expansion each mapping adds exactly one value, in
                // order.
                if (objectVal instanceof Collection) {
                    aValues.addAll((Collection)objectVal);
                } else {
                    throw new PRException("Configuration error: Output object is not of type java.util.Collections");
                }
            } else {

                aValues.add(objectVal);
            }
        }
    }

    /**
     * Gets the outbound data value for a clipboard property or page.
     */
    public static Object getOutboundDataValue(
        PRThreadImpl aThread,
        ClipboardPage aMappingPage,
        ParameterPage aParamPage,
        ClipboardPage aPrimaryPage,
        ClipboardProperty aPageMappings) throws PRException
    {
        // Same error wrapping as the inbound side: any non-PRException Throwable becomes a
        // PRException built from its message.
        try {
            String paramName = aMappingPage.getString("pyParameterName");
            String dataType = aMappingPage.getString("pyDataType");
            String mapFrom = aMappingPage.getString("pyMapFrom");
            String mapFromKey = aMappingPage.getString("pyMapFromKey");
            String log = "Couldn't map "
                + dataType + " parameter " + paramName
                + " from "+ mapFrom + ": ";

            String stringVal = null;
            // stringVal and objectVal are alternatives: branches that yield text leave it in
            // stringVal for conversion by data type at the end, while branches that yield objects
            // set objectVal and leave stringVal null.
            Object objectVal = null;

            // Define inside branches
            Class returnType;

            // A blank source is a no-op that yields null rather than an error.
            if (mapFrom.length() == 0) {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Map from entry not configured, no data will be mapped");
                }
                return null;
            }

            // Clipboard
            if (mapFrom.equalsIgnoreCase("clipboard")) {
                // The clipboard branch does its own type conversion, so stringVal stays null and
                // no second conversion happens.
                objectVal = getOutboundClipboardValue(aThread, dataType, paramName, mapFromKey, aParamPage, aPrimaryPage, aPageMappings);

            // Constant
            } else if (mapFrom.equalsIgnoreCase("constant")) {
                // A constant loses one pair of surrounding double quotes, so "\"abc\"" gives abc,
                // while a lone '"' (length 1) is kept as is; the text is then converted to the
                // declared data type.
                stringVal = mapFromKey;
                int len = stringVal.length();
                if ((len > 1) && (stringVal.charAt(0) == '"') && (stringVal.charAt(len - 1) == '"')) {
                    stringVal = stringVal.substring(1, len - 1);
                }
            // Requestor Id
            } else if (mapFrom.equalsIgnoreCase("requestor id")) {
                // Cause the mapper to construct an entry for the requestor id
                aParamPage.putString("pyRequestorIdMapped", "true");
                // A requestor id with no declared type defaults to "string", so the conversion at
                // the end returns the id unchanged.
                stringVal = aThread.getRequestor().getId();
                if (dataType == null || dataType.length() == 0) {
                    dataType = "string";
                }
            // XML stream
            } else if (mapFrom.equalsIgnoreCase("xml stream") ||
                       mapFrom.equalsIgnoreCase("html stream")) {

                // Stream key forms: "Name" and ".Name" render against the primary page;
                // "Page.Name" renders against the named page, which must exist. The split is at
                // the first dot, so "Page.Name.X" names stream "Name.X".
                int pos = mapFromKey.indexOf('.');
                String streamName = mapFromKey;
                ClipboardPage refPage = aPrimaryPage;
                if (pos == 0) {
                    streamName = mapFromKey.substring(1);
                } else if (pos > 0){
                    String pageName = mapFromKey.substring(0, pos);
                    streamName = mapFromKey.substring(pos + 1);
                    if (!aThread.pageExists(pageName)) {
                        throw new PRException(log + "Missing stream source page: " + pageName);
                    }
                    refPage = aThread.getPage(pageName);
                }

                stringVal = null;

                if (mapFrom.equalsIgnoreCase("xml stream")) {
                    stringVal = getXMLStream(aThread, streamName, refPage);
                    // An empty rendering is treated as a failure, not as an empty value.
                    if (stringVal == null || stringVal.length() == 0) {
                        throw new PRException(log + "Couldn't build " + mapFrom + ": " + mapFromKey);
                    }

                    // Convert string value to a parsed XML document
                    if (dataType.equals("org.w3c.dom.Document") ||
                        dataType.equals("org.w3c.dom.Element")) {

                        // For DOM types the XML is parsed once; stringVal is then cleared so the
                        // final conversion does not run on it again.
                        Document root = XMLParserBase.parseDocument(stringVal);
                        if (dataType.equals("org.w3c.dom.Document")) {
                            objectVal = root;
                        } else {
                            objectVal = root.getDocumentElement();
                        }

                        // Fall through and log mapped value below
                        stringVal = null;
                    }
                } else {
                    stringVal = getHTMLStream(aThread, streamName, refPage);
                    if (stringVal == null || stringVal.length() == 0) {
                        throw new PRException(log + "Couldn't build " + mapFrom + ": " + mapFromKey);
                    }
                }

            // HTML frame
            } else if (mapFrom.equalsIgnoreCase("html frame")) {

                // The text comes from the thread page property named by the key; when the key is
                // blank or that property is empty, pxHTMLStream is used instead.
                ClipboardPage threadPage = aThread.getThreadPage();
                if (mapFromKey.length() > 0)
                {
                    stringVal = threadPage.getString(mapFromKey);
                }
                if (stringVal == null || stringVal.length() == 0)
                {
                    stringVal = threadPage.getString("pxHTMLStream");
                }

            // All others, must be a mapping function
            } else {

                // Any other source is a MapFrom function whose Java return type must equal the
                // class resolved from the declared data type.
                returnType = getJavaClass(dataType);
                if (returnType == null) {
                    throw new PRException(log + "Couldn't resolve java class name: " + dataType);
                }

                objectVal = executeMapFromUtility(aThread, mapFrom, aPrimaryPage, mapFromKey, returnType);
            }

            // Convert string value to proper data type (if not already done)
            if (stringVal != null)
            {
                // Converts text results to the declared type; for example the constant "42" with
                // type "int" resolves through the wrapper table to Integer and becomes Integer 42.
                objectVal = stringToObject(stringVal, dataType);
            }

            if (oLog.isDebugEnabled())
            {
                if (objectVal != null) {
                    oLog.debug("Sending " + decodeArrayType(objectVal.getClass().getName()) + " value '" + objectVal + "', mapped from " + mapFrom);
                } else {
                    oLog.debug("Sending null value mapped from " + mapFromKey + ".  This may cause SOAP service to fail.");
                }
            }
            return (objectVal);

        } catch (Throwable e) {
            // Exact-class check: only a plain PRException passes through unchanged.
            if (e.getClass() == PRException.class) {
                throw (PRException)e;
            }
            String errorMsg = "Caught unexpected exception mapping outbound data";
            String msg = e.getMessage();
            if (msg != null) {
                errorMsg += ": " + msg;
            }

            oLog.error(errorMsg);
            e.printStackTrace();
            throw new PRException(errorMsg, e);
        }
    }

    /**
     * Resolve a property reference and transfer it to
     * a Java type.  <br>
     * Here follow what each property type means at the Java level<br>
     * <b>MODE_SIMPLE</b> A string scalar on the property map<br>
     * <b>MODE_JAVA_OBJECT</b> A scalar java object on the property map<br>
     * <b>MODE_PAGE</b> A non-indexed embedded page<br>
     * <b>MODE_STRING_GROUP</b> (similar in most respects to MODE_PAGE_GROUP)
     * <b>MODE_STRING_LIST</b> (similar in most respects to MODE_PAGE_LIST)
     * <b>MODE_PAGE_GROUP</b> An indexed embedded page, indexed by a text key
     * <b>MODE_PAGE_LIST</b>  An indexed embedded page, indexed by integer
     * The following 'mappedTo' value must be converted to a 'scalar'
     *   string, integer, date, etc..
     *
     * @param aThread Current thread context
     * @param aDataType Java data type string
     * @param aParamName Java method parameter name, for error reporting
     * @param aMapFromKey Mapping property reference
     * @param aParamPage Parameter page
     * @param aPrimaryPage Primary page
     * @param aPageMappings Property of page mappings
     * @return Data value
     * @throws PRException
     */
    public static Object getOutboundClipboardValue(
            PRThreadImpl aThread,
            String aDataType,
            String aParamName,
            String aMapFromKey,
            ParameterPage aParamPage,
            ClipboardPage aPrimaryPage,
            ClipboardProperty aPageMappings) throws PRException
    {
        // The dispatch mirrors setInboundClipboardValue: no dot for a top-level page, "param.X"
        // for the parameter page, and anything else as a property reference.
        int pos = aMapFromKey.indexOf('.');

        // Top level page
        if (pos == -1) {

            // Primary page
            if (aMapFromKey.equalsIgnoreCase("primary")) {
                // For "primary" the parameter name selects the page mapping; for a named page, the
                // key does. pageToObject returns null for a missing page.
                return pageToObject(aThread, aPrimaryPage, aDataType, aParamName, aPageMappings);
            }
            // Other top level page
            else {
                return pageToObject(aThread, aThread.getPage(aMapFromKey), aDataType, aMapFromKey, aPageMappings);
            }

        // param page reference
        } else if ((pos == 5)&&(aMapFromKey.substring(0,5).equalsIgnoreCase("param"))){

            // Parameter values saved with putString are converted to the data type; those saved
            // with putObject are only checked to be instances of it.
            String paramName1 = aMapFromKey.substring(6);
            Object paramVal = aParamPage.getParameterValue(paramName1);

            // if data type is a string, then property of aParamPage must have been
            // stored via putString
            if (paramVal instanceof String) {
                return stringToObject((String)paramVal, aDataType);
            // otherwise, property was stored using putObject
            // could be java object ref. or page
            } else {
                return validateObjectValue(paramVal, aDataType);
            }

        } else {

            // Other top level property
            ClipboardProperty sourceProperty = resolvePropertyReference(aThread, aParamPage, aPrimaryPage, aMapFromKey);
            // The resolved property's mode decides the shape of the result; unlike the inbound
            // side, mode '?' is not listed here and reaches the unsupported-mode error.
            char propertyMode = sourceProperty.getMode();
            switch (propertyMode) {

                // Simple property
                case 's':

                    String stringVal = sourceProperty.getStringValue();
                    return stringToObject(stringVal, aDataType);

                // Java object property
                case 'J':

                    Object objectVal = sourceProperty.getObjectValue();
                    return validateObjectValue(objectVal, aDataType);

                // Top level page property
                case 'S':

                    ClipboardPage pageVal = sourceProperty.getPageValue();
                    return pageToObject(aThread, pageVal, aDataType, aMapFromKey, aPageMappings);

                // Page group property
                case 'G':

                    // The group's page value is cast to Map to list its keys, and each page is
                    // converted with an empty data type, which pageToObject turns into XML text
                    // for ordinary pages or the wrapped object for Java pages.
                    Map newMap = getJavaMap(aDataType);
                    if (newMap == null)
                    {
                        throw new PRException("Attempting to map data from page group property " +
                            aMapFromKey + " to unsupported data type: "  + aDataType);
                    }
                    Iterator iter = ((Map)sourceProperty.getPageValue()).keySet().iterator();
                    while (iter.hasNext())
                    {
                        String stringKey = (String)iter.next();
                        pageVal = sourceProperty.getPageValue(stringKey);
                        newMap.put(stringKey, pageToObject(aThread, pageVal, "", aMapFromKey, aPageMappings));
                    }
                    return newMap;

                // Page list property
                case 'L':

                    int listSize = sourceProperty.size();
                    // A type such as "Address[]" builds an array of the component class sized to
                    // the list. Clipboard lists are 1-based and arrays 0-based, so page i+1 fills
                    // slot i, converted with the component type name.
                    if (aDataType.endsWith("[]")) // Array type
                    {
                        String arrayType = aDataType.substring(0, aDataType.length() - 2);
                        Class componentType = getJavaClass(arrayType);

                        Object newArray = Array.newInstance(componentType, listSize);
                        for (int i = 0; i < listSize; i++)
                        {
                            pageVal = sourceProperty.getPageValue(i + 1);
                            Array.set(newArray, i, pageToObject(aThread, pageVal, arrayType, aMapFromKey, aPageMappings));
                        }

                        return newArray;
                    } else { // Collection type
                        // Any other type must name a collection class getJavaCollection
                        // recognises, such as List or Set; elements are converted with an empty
                        // data type.
                        Collection newCollection = getJavaCollection(aDataType);
                        if (newCollection == null)
                        {
                            throw new PRException("Attempting to map data from page list property " +
                                aMapFromKey + " to unsupported data type: " + aDataType);
                        }
                        for (int i = 0; i < listSize; i++)
                        {
                            pageVal = sourceProperty.getPageValue(i + 1);
                            newCollection.add(pageToObject(aThread, pageVal, "", aMapFromKey, aPageMappings));
                        }
                        return newCollection;
                    }

                // Java object group property
                case 'O':

                    // Java object groups copy the object references into a new map under the same
                    // keys, without validation.
                    newMap = getJavaMap(aDataType);
                    if (newMap == null)
                    {
                        throw new PRException("Attempting to map data from java object group property " + aMapFromKey + 
                            " to unsupported data type: "  + aDataType);
                    }
                    Iterator iter1 = ((Map)sourceProperty.getPageValue()).keySet().iterator();
                    while (iter1.hasNext())
                    {
                        String stringKey = (String)iter1.next();
                        Object sourceValue = sourceProperty.getObjectValue(stringKey);
                        newMap.put(stringKey, sourceValue);
                    }
                    return newMap;

                // String group property
                case 'g':

                    // String groups copy the string values unconverted.
                    newMap = getJavaMap(aDataType);
                    if (newMap == null)
                    {
                        throw new PRException("Attempting to map data from string group property " + aMapFromKey + 
                            " to unsupported data type: "  + aDataType);
                    }
                    Iterator iter2 = ((Map)sourceProperty.getPageValue()).keySet().iterator();
                    while (iter2.hasNext())
                    {
                        String stringKey = (String)iter2.next();
                        stringVal = sourceProperty.getStringValue(stringKey);
                        newMap.put(stringKey, stringVal);
                    }
                    return newMap;

                // String list property
                case 'l':

                    listSize = sourceProperty.size();
                    if (aDataType.endsWith("[]")) // Array type
                    {
                        String arrayType = aDataType.substring(0, aDataType.length() - 2);
                        Class componentType = getJavaClass(arrayType);

                        Object newArray = Array.newInstance(componentType, listSize);

                        // A primitive component type is boxed for conversion; Array.set then
                        // unboxes each value, so "int[]" with "1" and "2" yields int[]{1, 2}.
                        if (componentType.isPrimitive())
                        {
                            componentType = (Class)gWrapperTypes.get(componentType.getName());
                        }

                        for (int i = 0; i < listSize; i++)
                        {
                            stringVal = sourceProperty.getStringValue(i + 1);
                            Array.set(newArray, i, stringToObject(stringVal, componentType));
                        }
                        return newArray;
                    } else { // Collection type
                        // As a collection, string list values are added as strings with no
                        // conversion.
                        Collection newCollection = getJavaCollection(aDataType);
                        if (newCollection == null)
                        {
                            throw new PRException("Attempting to map data from string list property " +
                                aMapFromKey + " to unsupported data type: " + aDataType);
                        }
                        for (int i = 0; i < listSize; i++)
                        {
                            stringVal = sourceProperty.getStringValue(i + 1);
                            newCollection.add(stringVal);
                        }
                        return newCollection;
                    }

                // Java object list property
                case 'o':

                    listSize = sourceProperty.size();
                    if (aDataType.endsWith("[]")) // Array type
                    {
                        String arrayType = aDataType.substring(0, aDataType.length() - 2);
                        Class componentType = getJavaClass(arrayType);

                        Object newArray = Array.newInstance(componentType, listSize);
                        for (int i = 0; i < listSize; i++)
                        {
                            objectVal = sourceProperty.getObjectValue(i + 1);
                            // Array elements must be instances of the component type, while the
                            // collection branch below adds the objects unchecked.
                            Array.set(newArray, i, validateObjectValue(objectVal, arrayType));
                        }
                        return newArray;
                    } else { // Collection type
                        Collection newCollection = getJavaCollection(aDataType);
                        if (newCollection == null)
                        {
                            throw new PRException("Attempting to map data from java object list property " +
                                aMapFromKey + " to unsupported data type: " + aDataType);
                        }
                        for (int i = 0; i < listSize; i++)
                        {
                            objectVal = sourceProperty.getObjectValue(i + 1);
                            newCollection.add(objectVal);
                        }
                        return newCollection;
                    }

                default: {
                    // Not supported
                    throw new PRException("Attempting to map data from property " +
                        aMapFromKey + " with unsupported mode: " + sourceProperty.getModeName());
                }
            }
        }
    }

    private static String denull(String arg){
        return (arg == null ? "" : arg);
    }

    /*
     * Adds a filter condition to the condition list of a list page.
     */
    private static void addListCondition(
            String aProperty,
            String aOperation,
            String aValue1,
            ClipboardPage aListPage)
    {
        // Appends a condition page to pyCondition of a list page, which narrows the later db.list
        // call; callers use it as an equality filter, for example library name "=" the requested
        // library.
        ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition");

        ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
        nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
        nameConditionPage.putString("pyConditionFieldName", aProperty);
        nameConditionPage.putString("pyConditionOperation", aOperation);
        nameConditionPage.putString("pyConditionValue1", aValue1);
        conditionListProperty.add(nameConditionPage);
    }

    private static Object pageToObject(
            PRThreadImpl aThread,
            ClipboardPage aSourcePage,
            String aDataType,
            String aPageName,
            ClipboardProperty aPageMappings) throws PRException
    {
        // A missing page yields null with a warning rather than an error.
        if (aSourcePage == null)
        {
            oLog.warn("Source page value is null");
            return null;
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("Mapping " + aDataType + " value from source page '" +
                aPageName + "' of class " + aSourcePage.getClassName());
        }

        // Easiest case, where caller wants to receive the page
        if (aDataType.equalsIgnoreCase("clipboardpage") || 
            aDataType.equals("com.lanritec.belvarex.pub.clipboard.ClipboardPage"))
        {
            // Asking for a ClipboardPage returns the page itself, by reference.
            return aSourcePage;
        }

        // Java page
        if (((ClipboardPageAPI)aSourcePage).isJavaPage())
        {
            // A page backed by a Java object returns its wrapper when a PRObjectWrapper is
            // requested, otherwise the wrapped object after validateObjectValue checks it against
            // the data type.
            PRObjectWrapper objectWrapper = aSourcePage.getAttachedJavaObject();

            // Wrapper
            if (aDataType.equalsIgnoreCase("probjectwrapper") ||
                aDataType.equals("com.lanritec.belvarex.pub.clipboard.PRObjectWrapper")) {
                return objectWrapper;
            }

            // Simple java object
            return validateObjectValue(objectWrapper.prGetWrappedObject(), aDataType);

        // Non Java page, return as a Map or
        // convert page to xml;
        } else {

            // Map
            if (aDataType.equalsIgnoreCase("map") || 
                aDataType.equalsIgnoreCase("stringmap") ||
                aDataType.equalsIgnoreCase("java.util.map")||
                aDataType.equalsIgnoreCase("com.lanritec.belvarex.pub.util.stringmap"))
            {
                // If target wants a map, just return in pass-by-reference form
                return aSourcePage;

            // String
            } else if (aDataType.length() == 0 ||
                aDataType.equalsIgnoreCase("string") ||
                aDataType.equalsIgnoreCase("java.lang.string")) {

                // A blank or string data type sends the page as its XML text.
                return aSourcePage.getXML();

            // Get page mapping instance
            } else if (aDataType.equalsIgnoreCase("page")){

                // The "page" type needs page mappings; the first mapping whose pyPageName equals
                // the page name (case-sensitive) decides how the page is converted.
                if (aPageMappings == null)
                {
                    throw new PRException("Page mapping reference is null");
                }

                for (int i = 1, mappingCount = aPageMappings.size(); i <= mappingCount; i++)
                {
                    ClipboardPage schemaPage = (ClipboardPage)aPageMappings.getPageValue(i);
                    String pageName = schemaPage.getString("pyPageName");
                    String className = schemaPage.getString("pyClassName");
                    String modelName = schemaPage.getString("pyModelName");
                    String axisClass = schemaPage.getString("pyAxisClass");

                    // Found correct page mapping instance
                    if (pageName.equals(aPageName))
                    {
                        // Perform extra sanity checking
                        if (oLog.isWarnEnabled()) {
                            // These checks run only when warnings are enabled and only log; a
                            // mismatched model class or an invalid page never stops the mapping.
                            Dictionary dictionary = aThread.getDictionary();
                            ClassInfo modelClassInfo = dictionary.getClassInfo(className);

                            // Is model class an ancestor of source page class? If not, any use
                            // of modifier rules is probably an error
                            if (!modelClassInfo.isAncestorOf(aSourcePage)) {
                                String sourcePageClass = aSourcePage.getString("pxObjClass");
                                oLog.warn("The model page class '" + className +
                                    "' is not an ancestor of the source page class '" + sourcePageClass +
                                    "'; mapping may have unexpected results.");
                            }
                            // Perform strong validation of the source page
                            ClassInfo sourceClassInfo = dictionary.getClassInfo(aSourcePage.getString("pxObjClass"));
                            if (!sourceClassInfo.validate(aSourcePage, true)) {
                                oLog.warn("The source page is not valid; mapping may have unexpected results.");
                            }
                        }
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Source page '" + aPageName + "' data:\n" + aSourcePage.getXML());
                        }

                        // Map to Java object
                        if (axisClass.length() > 0) {

                            // With pyAxisClass set, a Java object of that class is built from the
                            // page through setters; otherwise a page of the mapping class is
                            // modelled and SOAPUtils renders the source page as XML against it.
                            Class dataType = getDynamicClass(axisClass, false);
                            if (dataType == null) {
                                throw new PRException("Couldn't load java class '" + axisClass + "'");
                            }
                            return createTargetObject(aThread, aSourcePage, modelName, dataType);
                        } else {
                            // Apply model and return as XML
                            ClipboardPage modelPage = aThread.createPage(className, null);
                            applyModel(aThread, modelPage, modelName);
                            return SOAPUtils.createXMLString(aThread, aSourcePage, modelPage);
                        }
                    }
                }
                // The loop returns on the first match, so reaching here means no mapping named
                // this page.
                throw new PRException("Couldn't resolve a page class for: " + aPageName);

            // Unsupported mapping
            } else {
                // Ordinary pages support only the page, map, string and "page" types; anything
                // else is rejected.
                throw new PRException("Unsupported type mapping for clipboard page value " +
                    aDataType);
            }
        }
    }

    private static void populateTargetPage(
            PRThreadImpl aThread,
            Object aSourceObj,
            ClipboardPage aTargetPage,
            String aPageName,
            ClipboardProperty aPageMappings) throws PRException
    {
        // A missing target page is logged and skipped.
        if (aTargetPage == null)
        {
            oLog.warn("Target page value is null");
            return;
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("Mapping " + decodeArrayType(aSourceObj.getClass().getName()) + " value to target page '" +
                aPageName + "' of class " + aTargetPage.getClassName());
        }

        // ClipboardPage object
        if (aSourceObj instanceof ClipboardPage){

            if (oLog.isDebugEnabled()) {
                oLog.debug("Replacing page content with data from ClipboardPage value");
            }

            // A ClipboardPage source replaces the target's contents wholesale.
            aTargetPage.replace((ClipboardPage)aSourceObj);

        // Java page
        } else if (((ClipboardPageAPI)aTargetPage).isJavaPage()) {

            if (oLog.isDebugEnabled()) {
                oLog.debug("Attaching wrapped object value to java page");
            }

            // The class name is read before clear() and written back afterwards, so the page keeps
            // its class when the wrapped object is attached.
            String className = aTargetPage.getClassName();
            PRObjectWrapper objectWrapper = null;

            // PRObjectWrapper object
            if (aSourceObj instanceof PRObjectWrapper) {

                objectWrapper = (PRObjectWrapper)aSourceObj;

            // Converting non-wrapper object reference to wrapper
            } else {

                PRObjectWrapperFactory factory = PRObjectWrapperFactoryImpl.getInstance();
                // Plain objects are wrapped through the wrapper factory; values that are already
                // wrappers are attached as they are.
                objectWrapper = factory.getWrapperForClass(aSourceObj);
            }

            // Wrap arbitrary java object in PRObjectWrapper
            aTargetPage.clear();
            aTargetPage.putString("pxObjClass", className);
            aTargetPage.attachJavaObject(objectWrapper);

        // String object
        } else if (aSourceObj instanceof String){

            if (oLog.isDebugEnabled()) {
                oLog.debug("Replacing page content with XML data from String value");
            }

            // A String source is taken as the XML form of the page.
            aTargetPage.adoptXMLForm((String)aSourceObj);

        } else {

            // Get pointer to page mapping data
            if (aPageMappings == null)
            {
                // Everything else needs page mappings to know the target class and model.
                throw new PRException("Page mapping reference is null");
            }

            boolean populated = false;
            // The loop does not stop at the first match, so when several mappings share a page
            // name each one clears and refills the page and the last one wins.
            for (int i = 1, mappingCount = aPageMappings.size(); i <= mappingCount; i++)
            {
                ClipboardPage schemaPage = (ClipboardPage)aPageMappings.getPageValue(i);
                String pageName = schemaPage.getString("pyPageName");

                // Found correct page mapping instance
                if (pageName.equals(aPageName))
                {
                    String className = schemaPage.getString("pyClassName");
                    String modelName = schemaPage.getString("pyModelName");

                    // Start with page of appropriate class
                    aTargetPage.clear();
                    aTargetPage.putString("pxObjClass", className);

                    // Transfer Map content to page
                    if (aSourceObj instanceof Map) {

                        // A Map is copied in by SOAPUtils; any other object is read through getter
                        // reflection with the mapping's model.
                        SOAPUtils.populateTargetPage((Map)aSourceObj, aTargetPage);
                        populated = true;

                    // Populate page using reflection and model classes
                    } else {

                        populateTargetPage(aThread, aSourceObj, aTargetPage, modelName);
                        populated = true;
                    }

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Target page '" + aPageName + "' data:\n" +
                            aTargetPage.getXML());
                    }
                }
            }

            // No mapping with this page name means the object cannot be placed on a page.
            if (!populated) {
                // Couldn't populate page based on supplied Java object
                throw new PRException("Couldn't resolve a page class for: " + aPageName);
            }
        }
    }

    private static void populateTargetPage(
            PRThreadImpl aThread,
            Object aSourceObj,
            ClipboardPage aTargetPage,
            String aModelName) throws PRException
    {
        // The target class's pyAxisClass names the Java class it expects. When that is set and
        // differs from the source's runtime class, a derived page class whose pyAxisClass matches
        // is sought, and the page is re-classed if one is found; otherwise it keeps its class.
        ClassInfo classInfo = aThread.getDictionary().getClassInfo(aTargetPage.getClassName());
        String axisClass = classInfo.fromDefinition("pyAxisClass");
        String sourceObjClass = aSourceObj.getClass().getName();

        // If notable difference, find derived class to which target page is mapped
        if (axisClass.length() > 0 && !axisClass.equals(sourceObjClass)) {

            if (oLog.isDebugEnabled()) {
                oLog.debug("Expecting object of type " + axisClass +
                    ", received object of type " + sourceObjClass);
            }

            String derivedClassName = findDerivedClass(aThread, classInfo, axisClass, sourceObjClass);
            if (derivedClassName != null) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Mapping object data to page of derived class " + derivedClassName);
                }
                aTargetPage.clear();
                aTargetPage.putString("pxObjClass", derivedClassName);
            }
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("Populating page of class " + aTargetPage.getClassName() +
                " with data from object of type " + aSourceObj.getClass().getName());
        }

        // The model runs first so the page holds the properties to be filled; the loop below walks
        // the page's keys after modelling.
        applyModel(aThread, aTargetPage, aModelName);

        Iterator propIter = aTargetPage.keySet().iterator();
        while (propIter.hasNext()) {

            String propName = (String)propIter.next();
            // Properties whose names start with "px" are skipped and keep their existing values.
            if (propName.startsWith("px")) {
                continue;
            }

            ClipboardProperty targetProp = (ClipboardProperty)aTargetPage.getProperty(propName);
            if (oLog.isDebugEnabled()) {
                oLog.debug("Mapping inbound data to property " + targetProp.getReference());
            }

            // pyXSDName, when set, replaces the property name for the getter lookup; for example
            // property "CustName" with XSD name "customerName" looks for getCustomerName.
            String xsdName = aThread.getDictionary().fromDefinition(targetProp, "pyXSDName");
            if (xsdName.length() == 0) {
                xsdName = propName;
            }
            // A property of type 'S' is treated as boolean, so an "is" getter is also tried
            boolean isBoolean = (targetProp.getType()=='S');
            Method getMethod = findGetMethod(aSourceObj.getClass(), xsdName, isBoolean);
            // Properties without a matching getter keep the value the model gave them.
            if (getMethod != null) {
                invokeGetMethod(aThread, aSourceObj, getMethod, targetProp, aModelName);
            }
        }
    }

    private static void populateListProperty(
            PRThreadImpl aThread,
            Object aArrayObj,
            ClipboardProperty aListProp,
            String aModelName) throws PRException
    {
        // Only real arrays are accepted; a Collection returned by a getter is rejected here.
        Class dataType = aArrayObj.getClass();
        if (!dataType.isArray()) {
            throw new PRException("Expecting an array value, got " +
                dataType.getName() + " value instead");
        }

        Class arrayType = dataType.getComponentType();
        int arrayLen = Array.getLength(aArrayObj);

        if (oLog.isDebugEnabled()) {
            oLog.debug("Received an array of " + arrayLen + " " + arrayType.getName() + " objects");
        }

        // The list is cleared first, so it mirrors the array minus its null elements, which are
        // skipped; an array [a, null, b] gives two entries.
        aListProp.clearValue();

        switch (aListProp.getMode()) {

            // String list
            case 'l':

                for (int i = 0; i < arrayLen; i++) {

                    Object dataObj = Array.get(aArrayObj, i);
                    if (dataObj == null) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug(arrayType + " array element " + i + " is null");
                        }
                        continue;
                    } else {

                        String stringVal;

                        // Properties of type 'D' or 'M' receive Date values; all others receive
                        // toString text, with serialisation off.
                        switch (aListProp.getType()) {
                            case 'D':
                            case 'M':

                                Date dateVal = objectToDate(dataObj);
                                if (oLog.isDebugEnabled()) {
                                    oLog.debug("Appending date value to property " + aListProp.getName());
                                }
                                aListProp.add(dateVal);
                                break;

                            default:

                                stringVal = objectToString(dataObj, false);
                                if (oLog.isDebugEnabled()) {
                                    oLog.debug("Appending string value to property " + aListProp.getName());
                                }
                                aListProp.add(stringVal);
                                break;
                        }
                    }
                }
                break;

            // Page list
            case 'L':

                for (int i = 0; i < arrayLen; i++) {

                    Object dataObj = Array.get(aArrayObj, i);
                    if (dataObj == null) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug(arrayType + " array element " + i + " is null");
                        }
                        continue;
                    } else {

                        // Each non-null element gets a new page at the append index and is filled
                        // recursively with the same model.
                        ClipboardPage targetPage = aListProp.getPageValue(-1);
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Appending " + targetPage.getClassName() + " page value to property " + aListProp.getName());
                        }
                        populateTargetPage(aThread, dataObj, targetPage, aModelName);
                    }
                }
                break;

            // Other list modes are left cleared and unfilled.
            default:
                break;
        }
    }

    private static void invokeGetMethod(
            PRThreadImpl aThread,
            Object aSourceObj,
            Method aGetMethod,
            ClipboardProperty aTargetProp,
            String aModelName) throws PRException
    {
        String methodSig = aSourceObj.getClass().getName() + '.' +
            aGetMethod.getName() + "()";

        if (oLog.isDebugEnabled()) {
            oLog.debug("Invoking object method " + methodSig);
        }

        Object dataObj = null;
        try {
            // The getter is invoked with no arguments; any failure, including an exception thrown
            // by the getter, becomes a PRException naming the method.
            dataObj = aGetMethod.invoke(aSourceObj);
        } catch (Exception e) {
            throw new PRException("Caught exception invoking " + methodSig, e);
        }

        // A null result leaves the target property untouched apart from the warning.
        if (dataObj == null) {
            oLog.warn(methodSig + " returned null");
            return;
        }

        switch (aTargetProp.getMode()) {

            case 'L':
            case 'l':

                // List properties are filled from the array the getter returned; other modes fall
                // to the default and are ignored.
                populateListProperty(aThread, dataObj, aTargetProp, aModelName);
                break;

            case 'S': {

                ClipboardPage targetPage = aTargetProp.getPageValue();
                populateTargetPage(aThread, dataObj, targetPage, aModelName);
                break;
            }
            case 's':

                switch (aTargetProp.getType()) {
                    case 'D':
                    case 'M':

                        Date dateVal = objectToDate(dataObj);
                        // Dates are stored as "yyyyMMdd" text in the default time zone, so any
                        // time of day is dropped.
                        String dateString = PRDateFormat.format(null, TimeZone.getDefault().getID(), "yyyyMMdd", dateVal);
                        if (oLog.isDebugEnabled()) {
                            // In debug mode the Date is first set directly only so both renderings
                            // can be logged side by side; the string set afterwards overwrites it.
                            aTargetProp.setValue(dateVal);
                            String fromAPI = aTargetProp.getStringValue();
                            oLog.infoForced("(Get)Date from object " + dateVal);
                            oLog.infoForced("(Get)Date from clipboard API " +fromAPI);
                            oLog.infoForced("(Get)Date from PRDateFormat " + dateString);
                        }
                        aTargetProp.setValue(dateString);
                        return;
                    default:

                        String stringVal = objectToString(dataObj, false);
                        aTargetProp.setValue(stringVal);
                        return;
                }

            default:
                break;
        }
    }

    private static Object createTargetObject(
            PRThreadImpl aThread,
            ClipboardPage aSourcePage,
            String aModelName,
            Class aDataType) throws PRException
    {
        String className = aSourcePage.getClassName();
        String typeName = aDataType.getName();
        ClassInfo classInfo = aThread.getDictionary().getClassInfo(className);
        // When the page class's pyAxisClass names a different class, that class is instantiated
        // instead, which lets a derived page produce its own Java subtype.
        String axisClass = classInfo.fromDefinition("pyAxisClass");

        // If the page class names a different Java class, use that one
        if (axisClass.length() > 0 && !axisClass.equals(typeName)) {

            aDataType = getDynamicClass(axisClass, false);
            if (aDataType == null) {
                throw new PRException("Couldn't load java class '" + axisClass + "'");
            }
            typeName = aDataType.getName();
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("Creating data object of type '" + typeName + "' for mapping outbound XML data");
        }

        Object targetObj;
        try {
            // The class needs an accessible no-argument constructor.
            targetObj = aDataType.newInstance();
        } catch (Exception e) {
            throw new PRException("Couldn't create instance of class '" + typeName + "'", e);
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("Populating data object with property values from page of class " + className);
        }

        // A freshly modelled page of the source class decides which properties are copied: names
        // come from the model page's keys, values from the source page.
        ClipboardPage modelPage = aThread.createPage(className, null);
        applyModel(aThread, modelPage, aModelName);
        Iterator propIter = modelPage.keySet().iterator();
        while (propIter.hasNext()) {

            String propName = (String)propIter.next();
            if (propName.startsWith("px")) {
                continue;
            }

            ClipboardProperty sourceProp = (ClipboardProperty)aSourcePage.getProperty(propName);
            if (oLog.isDebugEnabled()) {
                oLog.debug("Mapping outbound data from property " + sourceProp.getReference());
            }

            String xsdName = aThread.getDictionary().fromDefinition(sourceProp, "pyXSDName");
            if (xsdName.length() == 0) {
                xsdName = propName;
            }

            // Only properties with a valid value call a setter, so empty properties leave the
            // object's default in place.
            if (sourceProp.hasValidValue()) {

                // Setter lookup goes through findMethod with the XSD name, requiring exactly one
                // parameter.
                Method setMethod = findSetMethod(aDataType, xsdName);
                if (setMethod != null) {
                    invokeSetMethod(aThread, targetObj, setMethod, sourceProp, aModelName);
                }
            }
        }

        return targetObj;
    }

    private static Object createArrayObject(
            PRThreadImpl aThread,
            ClipboardProperty aListProp,
            String aModelName,
            Class aDataType) throws PRException
    {
        // The setter parameter must be an array type; list properties are never mapped to
        // collections here.
        if (!aDataType.isArray()) {
            throw new PRException("Expecting an array type, got " + aDataType.getName());
        }

        Class arrayType = aDataType.getComponentType();
        int arrayLen = aListProp.size();
        Object arrayObj = Array.newInstance(arrayType, arrayLen);

        switch (aListProp.getMode()) {

            // String list
            case 'l':

                // String list values are converted to the component type, boxed when primitive;
                // Array.set unboxes them again.
                Class elementType = arrayType.isPrimitive() ? (Class)gWrapperTypes.get(arrayType.getName()) : arrayType;
                for (int i = 0; i < arrayLen; i++) {
                    String dataVal = aListProp.getStringValue(i + 1);
                    Object dataObj = stringToObject(dataVal, elementType);
                    Array.set(arrayObj, i, dataObj);
                }
                break;

            // Page list
            case 'L':

                for (int i = 0; i < arrayLen; i++) {
                    // Page list entries each become an object of the component type via
                    // createTargetObject, using the same model.
                    ClipboardPage sourcePage = aListProp.getPageValue(i + 1);
                    Object dataObj = createTargetObject(aThread, sourcePage, aModelName, arrayType);
                    Array.set(arrayObj, i, dataObj);
                }
                break;

            // Other modes leave the array with its default elements.
            default:
                break;
        }

        return arrayObj;
    }

    private static void invokeSetMethod(
            PRThreadImpl aThread,
            Object aTargetObj,
            Method aSetMethod,
            ClipboardProperty aSourceProp,
            String aModelName) throws PRException
    {
        // A primitive parameter type is boxed so stringToObject can find a String constructor, for
        // example Integer for int; invoke unboxes the value again.
        Class dataType = aSetMethod.getParameterTypes()[0];
        if (dataType.isPrimitive()) {
            dataType = (Class)gWrapperTypes.get(dataType.getName());
        }

        Object dataObj = null;

        switch (aSourceProp.getMode()) {

            case 'L':
            case 'l':

                dataObj = createArrayObject(aThread, aSourceProp, aModelName, dataType);
                break;

            case 'S': {

                ClipboardPage sourcePage = aSourceProp.getPageValue();
                dataObj = createTargetObject(aThread, sourcePage, aModelName, dataType);
                break;
            }

            case 's':

                switch (aSourceProp.getType()) {
                    case 'D':
                    case 'M':

                        // The property's date is read in GMT, and only its year, month and day are
                        // copied into a calendar in the default zone. workCal otherwise keeps the
                        // time of day from getInstance, so the setter gets the same calendar day
                        // in local time.
                        Calendar baseCal = Calendar.getInstance();
                        baseCal.clear();
                        baseCal.setTimeZone(PRDateFormat.getTimeZone("GMT"));
                        baseCal.setTime(aSourceProp.toDate());

                        Calendar workCal = Calendar.getInstance();
                        workCal.setTimeZone(com.lanritec.ibm.icu.util.TimeZone.getDefault());
                        workCal.set(baseCal.get(Calendar.YEAR), baseCal.get(Calendar.MONTH), baseCal.get(Calendar.DAY_OF_MONTH));

                        if (oLog.isDebugEnabled()) {
                        	oLog.infoForced("(Set) From Property: " + aSourceProp.toDate());
                        	oLog.infoForced("(Set) Calculated:  " + workCal.getTime());
                        }

                        Date dateVal = workCal.getTime();
                        // dateToObject turns the Date into the parameter's type (Date, Calendar or
                        // Time) and throws for any other type.
                        dataObj = dateToObject(dateVal, dataType);

                        break;

                    default:
                        // Other scalar types convert the property's text to the boxed parameter
                        // type.
                        String stringVal = aSourceProp.toString();
                        dataObj = stringToObject(stringVal, dataType);
                        break;
                }
                break;

            default:
                break;
        }

        // No value means the setter is not called at all.
        if (dataObj == null) {
            // Do not fill in defaults; leave the field unset in the new object
            return;
        }

        String methodSig = aTargetObj.getClass().getName() + '.' +
            aSetMethod.getName() + '(' + decodeArrayType(aSetMethod.getParameterTypes()[0].getName()) + ')';

        if (oLog.isDebugEnabled()) {
            oLog.debug("Invoking object method " + methodSig);
        }

        // A failure to invoke the setter, including one thrown by the setter, is reported with the
        // full method signature.
        try {
            aSetMethod.invoke(aTargetObj, new Object[] { dataObj });
        } catch (Exception e) {
            throw new PRException("Caught exception invoking " + methodSig, e);
        }
    }

    private static String findDerivedClass(
            PRThreadImpl aThread,
            ClassInfo aClassInfo,
            String aAxisClass,
            String aSourceObjClass)
    {
        String className = aClassInfo.getClassName();

        if (oLog.isDebugEnabled()) {
            oLog.debug("Looking for class that derives from " + className +
                ", for mapping data from object of type " + aAxisClass);
        }

        // Only the simple class names are compared; for example "com.x.Address" gives "Address"
        // and "com.x.USAddress" gives "USAddress".
        String axisClass = aAxisClass.substring(aAxisClass.lastIndexOf('.') + 1);
        String classSuffix = aSourceObjClass.substring(aSourceObjClass.lastIndexOf('.') + 1);

        // Try to locate a derived class that matches the axis class name
        // as part of its name
        String classPrefix = null;
        // The page class must end with the expected simple name, such as "Data-Address" with
        // prefix "Data-", or with that name plus one digit from 1 to 9, such as "Data-Address2",
        // which drops one more character to give the same prefix.
        if (className.endsWith(axisClass)) {
            classPrefix = className.substring(0, className.length() - axisClass.length());
        } else {
            for (int i = 1; i < 10; i++) {
                if (className.endsWith(axisClass + i)) {
                    classPrefix = className.substring(0, className.length() - axisClass.length() - 1);
                }
            }
        }

        // The candidate is prefix plus the source's simple name, for example "Data-USAddress", and
        // must descend from the page class and declare the source's full class as its pyAxisClass.
        // Only when that candidate is not a descendant are the numbered forms "Data-USAddress1" to
        // "Data-USAddress9" tried.
        if (classPrefix != null) {

            // Try first to attach the class suffix
            String targetClassName = classPrefix + classSuffix;
            if (aClassInfo.isAncestorOf(targetClassName)) {

                ClassInfo targetClassInfo = aThread.getDictionary().getClassInfo(targetClassName);
                if (aSourceObjClass.equals(targetClassInfo.fromDefinition("pyAxisClass"))) {
                    return targetClassName;
                }
            } else {

                // Try using index values as the class suffix
                for (int i = 1; i < 10; i++) {
                    targetClassName = classPrefix + classSuffix + i;
                    if (aClassInfo.isAncestorOf(targetClassName)) {

                        ClassInfo targetClassInfo = aThread.getDictionary().getClassInfo(targetClassName);
                        if (aSourceObjClass.equals(targetClassInfo.fromDefinition("pyAxisClass"))) {
                            return targetClassName;
                        }
                    }
                }
            }
        }

        // No matching descendant leaves the caller's page class unchanged.
        oLog.warn("Couldn't locate an appropriate derived class" +
            " to map data from object of type " + aSourceObjClass);

        return null;
    }

    private static Method findGetMethod(
            Class aClass,
            String aPropertyName, 
            boolean isBoolean)
    {
        // Blank names never match. When a boolean-typed property has no "get" method, an "is"
        // method is tried.
        if (aPropertyName == null || aPropertyName.length() == 0) {
            return null;
        }
        Method method = findMethod(aClass, "get", aPropertyName, 0);// get getter
        if (method == null && isBoolean) { // if null and boolean, get "is" method 
            method = findMethod(aClass, "is", aPropertyName, 0); // get boolean getter
        }
        return method;
    }

    private static Method findSetMethod(
            Class aClass,
            String aPropertyName)
    {
        // Setters must take exactly one argument.
        if (aPropertyName == null || aPropertyName.length() == 0) {
            return null;
        }
        String methodPrefix = "set";

        return findMethod(aClass, methodPrefix, aPropertyName, 1);
    }

    private static Method findMethod(
            Class aClass,
            String aMethodPrefix,
            String aPropertyName,
            int aArgCount)
    {
        // Candidate names in order: prefix plus the capitalised name ("getCity"), then prefix,
        // underscore and the name as given ("get_city"), and for a property named "Value", also
        // "get_value".
        String methodName = aMethodPrefix +
            Character.toUpperCase(aPropertyName.charAt(0)) + aPropertyName.substring(1);

        Method method = findMethod(aClass, methodName, aArgCount);

        if (method == null) {

            methodName = aMethodPrefix + '_' + aPropertyName;
            method = findMethod(aClass, methodName, aArgCount);
        }

        if (method == null && "Value".equals(aPropertyName)) {

            methodName = aMethodPrefix + "_value";
            method = findMethod(aClass, methodName, aArgCount);
        }

        return method;
    }

    private static Method findMethod(
            Class aClass,
            String aMethodName,
            int aArgCount)
    {
        Method[] methods = null;
        try {
            // getMethods lists public methods, inherited ones included; a security refusal gives
            // null instead of an exception.
            methods = aClass.getMethods();
        } catch (SecurityException e) {
            oLog.warn("Caught security exception browsing methods of class " +
                aClass.getName(), e);
            return null;
        }

        // The first method with the right name and argument count wins, so among overloads with
        // the same count the choice follows the order getMethods returns.
        for (int i = 0; i < methods.length; i++) {

            if (methods[i].getName().equals(aMethodName)) {

                methods[i].getParameterTypes();
                if (methods[i].getParameterTypes().length == aArgCount) {
                    return methods[i];
                }
            }
        }

        // A missing method is only a warning; callers skip the property.
        oLog.warn("Couldn't locate Java method: " +
            aClass.getName() + '.' + aMethodName);

        return null;
    }

    static String objectToString(Object aObjectVal, boolean aSerialize) throws PRException
    {
        // Null stays null, and strings pass through unchanged.
        if (aObjectVal == null)
        {
            return null;
        }

        // String object
        else if (aObjectVal instanceof String)
        {
            return (String)aObjectVal;
        }

        // Base64 encoded
        else if (aObjectVal instanceof byte[])
        {
            // Byte arrays become Base64 text, the form stringToObject decodes for byte[].
            return new String(
                    Base64Util.encode(
                    (byte[])aObjectVal));
        }

        // Char array value
        else if (aObjectVal instanceof char[])
        {
            return new String((char[])aObjectVal);
        }

        // Date value
        else if (aObjectVal instanceof Date)
        {
            DateTimeUtils dateUtils = PRDateTimeUtils.getInstance();
            // Date and Calendar values use the runtime's date stamp and date-time stamp formats
            // respectively.
            return dateUtils.formatDateStamp((Date)aObjectVal);
        }

        // Calendar value
        else if (aObjectVal instanceof java.util.Calendar)
        {
            DateTimeUtils dateUtils = PRDateTimeUtils.getInstance();
            return dateUtils.formatDateTimeStamp(((java.util.Calendar)aObjectVal).getTime());
        }

        // DOM2 value
        else if (aObjectVal instanceof Node)
        {
            // DOM nodes are written out as XML text.
            return DOM2Writer.nodeToString((Node)aObjectVal);
        }

        // Other scalar type, call toString() to convert to string value
        else
        {
            Class objType = aObjectVal.getClass();
            // Classes listed in the type tables, matched by exact class, use toString, so Integer
            // 7 gives "7". Any other object is serialised to Base64 when aSerialize is true,
            // otherwise it also uses toString.
            if (gScalarTypes.containsValue(objType) || gWrapperTypes.containsValue(objType))
            {
                return aObjectVal.toString();
            }

            // Serialize complex object, and encode as string
            else
            {
                if (aSerialize)
                {
                    return serializeObject(aObjectVal);
                }
                else
                {
                    return aObjectVal.toString();
                }
            }

        }
    }

    private static Date objectToDate(Object aObjectVal)
    {
        // Only Date, Calendar and Time convert; other types are logged and give null.
        if (aObjectVal == null)
        {
            return null;
        }

        // Date value
        else if (aObjectVal instanceof Date)
        {
            return (Date)aObjectVal;
        }

        // Calendar value
        else if (aObjectVal instanceof java.util.Calendar)
        {
            return ((java.util.Calendar)aObjectVal).getTime();
        }

        // Axis Time value
        else if (aObjectVal instanceof Time)
        {
            return ((Time)aObjectVal).getAsCalendar().getTime();
        }

        else
        {
            oLog.error("Invalid type for object-to-date conversion: " +
                aObjectVal.getClass().getName());
            return null;
        }
    }

    static Object stringToObject(String aStringVal, String aDataType) throws PRException
    {
        // The type name is resolved in steps: generic names return the text, DOM types parse it,
        // known names use the Class overload, and anything else is deserialised.
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Converting '" + aStringVal + "' to " + aDataType);
        }

        // No data type or generic object requested
        if (aDataType.length() == 0 ||
            aDataType.equalsIgnoreCase("object") ||
            aDataType.equalsIgnoreCase("javaobject") ||
            aDataType.equals("java.lang.Object") )
        {
            // Blank and generic object types keep the raw text; "java.lang.Object" is matched
            // case-sensitively, the other names in any case.
            return aStringVal;
        } else if (aDataType.equals("org.w3c.dom.Document")) {
            // DOM types parse the text as XML, returning either the document or its root element.
            return XMLParserBase.parseDocument(aStringVal);
        } else if (aDataType.equals("org.w3c.dom.Element")) {
            return XMLParserBase.parseDocument(aStringVal).getDocumentElement();
        }

        // The wrapper table is checked before the scalar table, so "int" and "integer" both give
        // Integer here, and "int" is never resolved to the primitive class.
        String dataTypeKey = StringUtils.toLowerCase(null, aDataType);
        Class javaClass = (Class)gWrapperTypes.get(dataTypeKey);
        if (javaClass == null) {
            javaClass = (Class)gScalarTypes.get(dataTypeKey);
        }

        // Java type specified
        if (javaClass != null)
        {
            return stringToObject(aStringVal, javaClass);
        }

        // Assume object needs to be deserialized
        else
        {
            // Unknown names, array names included, are taken to be Base64 serialised objects.
            return deserializeObject(aStringVal);
        }
    }

    private static Object stringToObject(String aStringVal, Class aDataType) throws PRException
    {
        // Null text gives null, whatever the type.
        if (aStringVal == null)
        {
            return null;
        }

        // Java object type specified
        else if (
            aDataType == java.lang.Object.class ||
            aDataType == java.lang.String.class)
        {
            return aStringVal;
        }

        // Java byte array
        else if (aDataType == byte[].class)
        {
            // byte[] is decoded from Base64 and char[] takes the characters as they are.
            return Base64Util.decodeToByteArray(aStringVal);
        }

        // Java char array
        else if (aDataType == char[].class)
        {
            return aStringVal.toCharArray();
        }

        // Java character
        else if (aDataType == java.lang.Character.class)
        {
            // Only the first character is kept, and empty text gives null.
            return aStringVal.length() > 0? new Character(aStringVal.charAt(0)) : null;
        }

        // Java Date
        else if (aDataType == java.util.Date.class ||
                 aDataType == java.util.Calendar.class ||
                 aDataType == com.lanritec.apache.axis.types.Time.class)
        {
            // Date-like types are parsed as date-time text, then shaped by dateToObject.
            DateTimeUtils dateUtils = PRDateTimeUtils.getInstance();
            return dateToObject(dateUtils.parseDateTimeString(aStringVal), aDataType);
        }

        else
        {
            // Attempt to instantiate class using string-based constructor
            Class[] signature = new Class[] { String.class };
            // Other classes are built from a public String constructor, as BigDecimal("1.5") is.
            // Failing that, a static fromString(String) method is used, and with neither the
            // original NoSuchMethodException becomes the cause. A constructor that throws, such as
            // Integer("abc"), fails at once without trying fromString.
            Object[] args = new Object[] { aStringVal };
            Exception noConstructorException = null;
            try
            {
                Constructor ctor = aDataType.getConstructor(signature);
                return ctor.newInstance(args);
            } catch (NoSuchMethodException e) {
                noConstructorException = e;
            } catch (Exception e) {
                throw new PRException("Couldn't create an instance of " + aDataType.getName(), e);
            }

            // Fall back to a static fromString method
            try
            {
                Method fromString = aDataType.getMethod("fromString", signature);
                return fromString.invoke(null, args);
            } catch (NoSuchMethodException e) {
                // Neither is available; reported below
            } catch (Exception e) {
                throw new PRException("Couldn't create an instance of " + aDataType.getName(), e);
            }
            throw new PRException("Couldn't find a valid constructor for " + aDataType.getName(), noConstructorException);
        }
    }

    private static Object dateToObject(Date aDateVal, Class aDataType) throws PRException
    {
        // Null input or type gives null; Calendar and Time results are built in GMT, and other
        // types are rejected.
        if (aDateVal == null || aDataType == null)
        {
            return null;
        }
        // Java Date
        if (aDataType == java.util.Date.class)
        {
            return aDateVal;
        }

        // Java Calendar
        else if (aDataType == java.util.Calendar.class)
        {
            java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.setTime(aDateVal);
            return c;
        }

        // Axis Time
        else if (aDataType == com.lanritec.apache.axis.types.Time.class)
        {
            java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.setTime(aDateVal);
            return new Time(c);

        } else {
            throw new PRException("Invalid type for date-to-object conversion: " +
                aDataType.getName());
        }
    }

    private static Object validateObjectValue(Object aObjectVal, String aDataType) throws PRException
    {
        // Null object, nothing to be done here
        if (aObjectVal == null)
        {
            // Null passes through. Generic types, or a type equal to the object's decoded class
            // name, return the object as is, so an int[] declared as "int[]" passes.
            return aObjectVal;
        }

        // No data type specified, or generic object data type specified;
        if (aDataType.length() == 0 ||
            aDataType.equalsIgnoreCase("object") ||
            aDataType.equalsIgnoreCase("javaobject") ||
            aDataType.equals("java.lang.Object") ||
            aDataType.equals(decodeArrayType(aObjectVal.getClass().getName())))
        {
            return aObjectVal;
        }

        // Specific java object type specified
        Class javaType = getJavaClass(aDataType);
        // Otherwise the object must be an instance of the resolved class. Since "int" resolves to
        // the primitive int class, for which isInstance is false, a boxed Integer declared as
        // "int" is rejected.
        if (javaType != null)
        {
            if (javaType.isInstance(aObjectVal))
            {
                return aObjectVal;
            } else {
                throw new PRException("Object value is not an instance of " + aDataType);
            }
        } else {
            throw new PRException("Declared datatype is not valid: " + aDataType);
        }
    }

    public static String normalizeClassName(String aTypeName)
    {
        if (aTypeName == null || aTypeName.length() == 0)
        {
            return "";
        }

        String className = normalizeTypeName(aTypeName);
        // The name must contain at least one letter, because normalizeTypeName drops everything
        // before the first letter and charAt(0) needs a character; for example "order-item 2"
        // becomes "orderItem2" and then "OrderItem2".
        className = Character.toUpperCase(className.charAt(0)) + className.substring(1);

        return className;
    }

    public static String normalizePropertyName(String aTypeName)
    {
        if (aTypeName == null || aTypeName.length() == 0)
        {
            return "";
        }

        // Same normalisation, keeping the lowercase first letter, so "order-item" gives
        // "orderItem".
        return normalizeTypeName(aTypeName);
    }

    /**
     * Loads a class through the node class loader, using an already loaded
     * copy when available.  Returns null if the class cannot be found.
     */
    public static Class getDynamicClassSoft(String aDataType)
    {
        // The node's class loader is asked first for an already loaded copy; otherwise the class
        // is loaded, and a missing class quietly gives null.
        PRClassLoader loader = (PRClassLoader)((PRNodeImpl)PREnvironment.getNodeContainer()).getClassLoader();
        Class retval = loader.peekClass(aDataType);
        if (retval == null) {
            try {
                retval = loader.loadClass(aDataType);
                return retval;
            } catch (ClassNotFoundException e) {
                return null;
          }
        } else {
            return retval;
        }
    }

    /**
     * Loads a class through the node class loader, optionally invalidating
     * the cached copy first.  Returns null if the class cannot be found.
     */
    public static Class getDynamicClass(String aDataType, boolean aClearCache)
    {
        Class retval = null;
        PRClassLoader loader = (PRClassLoader)((PRNodeImpl)PREnvironment.getNodeContainer()).getClassLoader();
         // Clearing the cache invalidates the loader's copy and skips the peek, so the class is
         // always loaded again; unlike the soft variant, a missing class is logged.
         if (aClearCache) {
             loader.invalidate(aDataType);
         }  else {
             retval = loader.peekClass(aDataType);
         }

        if (retval == null) {
            try {
                retval = loader.loadClass(aDataType);
                return retval;
            } catch (ClassNotFoundException e) {
                oLog.warn("Couldn't resolve java class name: " + aDataType, e);
                return null;
          }
        } else {
            return retval;
        }
    }

    /**
     * Resolves a data type name to a Java class.
     */
    public static Class getJavaClass(String aDataType)
    {
        // Resolution order is scalar, array, then wrapper table, so "integer" gives BigInteger and
        // "int" the primitive int class. Other names load through PRClassLoaderUtils, keeping
        // their original case, after array encoding ("com.x.Foo[]" becomes "[Lcom.x.Foo;"); a
        // missing class gives null with an error log.
        String dataTypeKey = StringUtils.toLowerCase(null, aDataType);

        // Look for scalar reference
        if (gScalarTypes.containsKey(dataTypeKey)) {
            return(Class)(gScalarTypes.get(dataTypeKey));
        } else if (gArrayTypes.containsKey(dataTypeKey)) {
            return(Class)(gArrayTypes.get(dataTypeKey));
        } else if (gWrapperTypes.containsKey(dataTypeKey)) {
            return(Class)(gWrapperTypes.get(dataTypeKey));
        }

        // Other java class
        try {
            return PRClassLoaderUtils.loadClass(encodeArrayType(aDataType));
        } catch (ClassNotFoundException e) {
            oLog.error("Couldn't resolve java class name: " +
                aDataType, e);
            return null;
        }
    }

    /**
     * Decode a data type string.  Data is encoded in this form so that
     * it can be supplied to Class.forName.
     */
    public static String decodeArrayType(String aType) {
        // Turns descriptor names into source form: "[[Ljava.lang.String;" becomes
        // "java.lang.String[][]" and "[I" becomes "int[]". Names without '[' are returned
        // unchanged.
        int idx = aType.indexOf('[');

        if (idx < 0) {
            return aType;
        }
        StringBuffer buf = new StringBuffer();

        // Count the [ characters
        while (idx >= 0) {
            buf.append("[]");
            idx = aType.indexOf('[',idx+1);
        }
        idx = aType.lastIndexOf('[');
        // 'L' marks a class element, so the text between 'L' and the trailing ';' is used; any
        // other letter is looked up as a primitive name.
        if (aType.charAt(idx+1) == 'L') {
            buf.insert(0,aType.substring(idx+2,aType.length()-1));
        } else {
            buf.insert(0,(String)gDecodedArrayTypes.get(aType.substring(idx+1,idx+2)));
        }
        return buf.toString();
    }

    /**
     * Encode a data type string.  Data is encoded in this form so that
     * it can be supplied to Class.forName.
     */
    public static String encodeArrayType(String aType) {
        int idx = aType.indexOf('[');

        if (idx < 0) {
            return aType;
        }

        // The element name is the text before the first '['; for "int[][]" it is "int".
        String arrayType = aType.substring(0, idx).trim();

        StringBuffer buf = new StringBuffer();

        // Count the [ characters
          while (idx > 0) {
            // One '[' is written per bracket pair, so "int[][]" gives "[[" and then the code "I",
            // that is "[[I"; a class element such as "com.x.Foo[]" gives "[Lcom.x.Foo;".
            buf.append('[');
            idx = aType.indexOf('[',idx+1);
        }

        // Look for built-in array sub type
        if (gEncodedArrayTypes.containsKey(arrayType)) {
            buf.append((String)(gEncodedArrayTypes.get(arrayType)));
        }
        else
        {
            buf.append('L' + arrayType + ';');
        }

        return buf.toString();
    }

    /**
     * Create instance of Java collection.
     */
    public static Collection getJavaCollection(String aDataType)
    {
        // Interfaces map to concrete types: Collection and List give ArrayList, Set gives HashSet
        // and SortedSet gives TreeSet. Unknown or unresolvable types give null, and the callers
        // then raise a mapping error.
        Class javaType = getJavaClass(aDataType);
        if (javaType == null)
        {
            return null;
        }

        // Java java collection
        if (javaType == java.util.Collection.class)
        {
            return new java.util.ArrayList();
        }

        // Java list
        else if (javaType == java.util.List.class)
        {
            return new java.util.ArrayList();
        }

        // Java array list
        else if (javaType == java.util.ArrayList.class)
        {
            return new java.util.ArrayList();
        }

        // Java linked list
        else if (javaType == java.util.LinkedList.class)
        {
            return new java.util.LinkedList();
        }

        // Java stack
        else if (javaType == java.util.Stack.class)
        {
            return new java.util.Stack();
        }

        // Java vector
        else if (javaType == java.util.Vector.class)
        {
            return new java.util.Vector();
        }

        // Java set
        else if (javaType == java.util.Set.class)
        {
            return new java.util.HashSet();
        }

        // Java hash set
        else if (javaType == java.util.HashSet.class)
        {
            return new java.util.HashSet();
        }

        // Java sorted set
        else if (javaType == java.util.SortedSet.class)
        {
            return new java.util.TreeSet();
        }

        // Java tree set
        else if (javaType == java.util.TreeSet.class)
        {
            return new java.util.TreeSet();
        }

        // Other unrecognized type
        return null;
    }

    /**
     * Create instance of Java map.
     */
    public static Map getJavaMap(String aDataType)
    {
        // Map and SortedMap map to HashMap and TreeMap; the other recognised classes are
        // instantiated directly, and anything else gives null.
        Class javaType = getJavaClass(aDataType);
        if (javaType == null)
        {
            return null;
        }

        // Java map
        else if (javaType == java.util.Map.class)
        {
            return new java.util.HashMap();
        }

        // Java hash map
        else if (javaType == java.util.HashMap.class)
        {
            return new java.util.HashMap();
        }

        // Java weak hash map
        else if (javaType == java.util.WeakHashMap.class)
        {
            return new java.util.WeakHashMap();
        }
        // Java hashtable
        else if (javaType == java.util.Hashtable.class)
        {
            return new java.util.Hashtable();
        }

        // Java properties
        else if (javaType == java.util.Properties.class)
        {
            return new java.util.Properties();
        }

        // Java sorted map
        else if (javaType == java.util.SortedMap.class)
        {
            return new java.util.TreeMap();
        }

        // Java tree map
        else if (javaType == java.util.TreeMap.class)
        {
            return new java.util.TreeMap();
        }

        // Other unrecognized type
        return null;
    }

    /**
     * Serializes a java object and encodes as Base64 string.
     */
    public static String serializeObject(Object aObject) throws PRException
    {
        // A null object is written as the literal "null"
        if (aObject == null){
            // The literal "null" is what deserializeObject turns back into null.
            return "null";
        }
        else{
            try {
                // Java serialisation writes through a Base64 encoder into a buffered byte array
                // stream. The flushes go from the inner stream outwards so all bytes reach the
                // array, and toString decodes them with the platform default charset.
                OutputStream baos = new ByteArrayOutputStream();
                OutputStream bos = new BufferedOutputStream(baos);
                OutputStream es = Base64Util.encode(bos);
                ObjectOutputStream oos = new ObjectOutputStream(es);
                oos.writeObject(aObject);
                oos.flush();
                es.flush();
                bos.flush();
                return baos.toString();
            } catch (Throwable e) {
                // Non-serialisable objects fail here and are rewrapped.
                throw new PRException("Object serialization failed", e);
            }
        }
    }

    /**
     * Decodes a Base64 string and deserializes a java object.
     */
    public static Object deserializeObject(String aDataVal) throws PRException
    {
        Object retObj = null;

        // The literal "null" stands for a null object
        if (aDataVal.equalsIgnoreCase("null")){
            // "null" in any case gives null; anything else must be Base64 serialised data, read
            // back with the platform default charset.
            return retObj;
        }
        else{
            try {
                byte[] dataBuf = aDataVal.getBytes();
                ByteArrayInputStream bais = new ByteArrayInputStream(dataBuf);
                InputStream ds = Base64Util.decode(bais);
                ObjectInputStream ois = new ObjectInputStream(ds);
                retObj = ois.readObject();
            } catch (Throwable e) {
                throw new PRException("Object deserialization failed", e);
            }
            return retObj;
        }
    }

    public static boolean isListenerBlocked(ClipboardPage aListener)
    {
        // A missing pyBlocked counts as not blocked; otherwise its boolean value decides.
        ClipboardProperty aProp = (ClipboardProperty) aListener.getIfPresent("pyBlocked");
        if (aProp == null) {
            return false;   // not blocked
        }
        if (aProp.toBoolean()) {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Found a blocked " + aListener.getProperty ("pxObjClass") + " record" );
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean isListenerEnabled(ClipboardProperty aNodeList, String aNodeName)
    {
        boolean foundNode = false;
        // An empty node list enables the listener on every node
        int nodeCount = aNodeList.size();
        // An empty node list, or one whose only entry is blank, enables the listener on every
        // node; otherwise the node name must match an entry, ignoring case, so "NODEB" matches
        // "nodeb".
        if ( (nodeCount == 1) && (aNodeList.getStringValue(1).trim().length()==0)) {
            nodeCount = 0;
        }
        if (nodeCount > 0) {
            String nodeName;
            for (int indx=1; indx <= nodeCount; indx++) {
                nodeName = (String)(aNodeList.getStringValue(indx));
                if (nodeName.equalsIgnoreCase(aNodeName)) {
                    foundNode = true;
                    break;
                }
            }
        } else {
            foundNode = true;
        }
        return foundNode;
    }

    public static boolean isJavaClassType(String aType)
    {
        // Prefix tests on the lowercased name, so "String[]", "integer", "dateTime" and "Bytes"
        // all count as non-class types, and so does any name starting with one of these prefixes,
        // such as "InternalOrder".
        String type = StringUtils.toLowerCase(null, aType);
        if (type.startsWith("string")) {
            return false;
        }
        if (type.startsWith("boolean")) {
            return false;
        }
        if (type.startsWith("char")) {
            return false;
        }
        if (type.startsWith("byte")) {
            return false;
        }
        if (type.startsWith("int")) {
            return false;
        }
        if (type.startsWith("short")) {
            return false;
        }
        if (type.startsWith("long")) {
            return false;
        }
        if (type.startsWith("float")) {
            return false;
        }
        if (type.startsWith("date")) {
            return false;
        }
        if (type.startsWith("double")) {
            return false;
        }
        if (type.startsWith("base64binary")) {
            return false;
        }
        return true;
    }

    public static ClipboardProperty browseServiceTypes(PRThread aThread)
        {
        if(oLog.isDebugEnabled()){
          oLog.debug("Browsing for Data-Admin-ServiceType records....");
        }
        // Only the first successful browse queries the database; a failed browse leaves the cache
        // null, so the next call tries again.
        if (mServiceTypes == null)
        {
        Database db = aThread.getDatabase();
        ClipboardPage browsePage = aThread.createPage("Code-Pega-List", null);
        browsePage.putString("pyObjClass", "Data-Admin-ServiceType");

        int svcTypeCount = 0;
        try {

            svcTypeCount = db.list(browsePage, false);
            if(oLog.isDebugEnabled()){
              oLog.debug("Found " + svcTypeCount + " records");
            }

        } catch(DatabaseException e) {
            oLog.error("Caught exception while browsing for Data-Admin-ServiceType records", e);
            return null;
        }
        // The cache is set before the models are filled; each record name loses its fixed service
        // rule prefix by length and is lowercased, so a SOAP service rule name gives "soap",
        // mapped to its lowercased model.
        mServiceTypes = (ClipboardProperty)browsePage.getProperty("pxResults");
        if (svcTypeCount > 0) {
            for (int i = 1; i <= svcTypeCount; i++){
                ClipboardPage thePage = (ClipboardPage)mServiceTypes.getPageValue(i);
                String serviceName = thePage.getString("pyServiceName");
                String serviceModel = thePage.getString("pyServiceModel");
                serviceName = serviceName.substring("Rule-Service-".length()).toLowerCase();
                mServiceModels.put(serviceName, serviceModel.toLowerCase());
            }
        }
        }
        return mServiceTypes;
    }

    public static ClipboardProperty browseListeners(String aObjClass, PRThread aThread)
    {
        if(oLog.isDebugEnabled()){
          oLog.debug("Browsing for " + aObjClass + " records....");
        }

        // No caching here: each call lists the records of the requested class again, and a
        // database error gives null.
        Database db = aThread.getDatabase();
        ClipboardPage browsePage = aThread.createPage("Code-Pega-List", null);
        browsePage.putString("pyObjClass", aObjClass);

        int listenerCount = 0;
        try {

            listenerCount = db.list(browsePage, false);
            if(oLog.isDebugEnabled()){
              oLog.debug("Found " + listenerCount + " records");
            }

        } catch(DatabaseException e) {
            oLog.error("Caught exception while browsing for " + aObjClass + " records", e);
            return null;
        }

        ClipboardProperty listeners = (ClipboardProperty) browsePage.getProperty("pxResults");
        return listeners;
    }

    public static String getThisNode()
    {
        InetAddress addr;
        try {
            // Returns the local host name, or null when it cannot be determined.
            addr = InetAddress.getLocalHost();
            if (addr == null) {
                return null;
            }
            return addr.getHostName();
        } catch (UnknownHostException e) {
            oLog.error("Couldn't get server host name", e);
        }
        return null;
    }

    /**
     * Decode the given password value.
     * @param aData
     * @return Decoded password
     */
    public static String decodePassword(String aData)
    {
        // Delegates to the crypto singleton's decrypt.
        IPRCrypto crypto = PRCryptoImpl.getInstance();
        String result = crypto.decrypt(aData);
        return result;
    }

	/**
	 * Translate a service registation uri to a service rule reference
	 * @param bindURI
	 * @return package.class.method of the registered service rule
	 */
	public static String translateURI (String bindURI) throws PRServiceException {
		// The URI is the only input handed to translateURIInner, which runs under
		// PREnvironment.doWithRequestorLocked; a null result, meaning no unique registration,
		// becomes a PRServiceException.
		Object[] obj = new Object[1];
		obj[0] = bindURI;
		String results = null;
		results = (String)PREnvironment.doWithRequestorLocked(null, 0, 0L, null, null, obj, null, PREnvironment.getRunnableMethod(ServiceHelper.class, "translateURIInner"));
		if (results == null) {
			throw new PRServiceException(4);
		} else {
			return results;
		}
	}

    /**
     * Looks up the JSR94 service rule registered with a URI.
     *
     * @param aBase1 not used
     * @param aBase2 not used
     * @param aInputs object is the URI to lookup
     * @param aInfo not used
     * @return package.class.method of the service rule, or null on error
     */
    public static String translateURIInner(Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
      if (oLog.isDebugEnabled()){
          oLog.debug("Browsing for JSR94 records....");
      }

      // The thread comes from ThreadContainer, the one doWithRequestorLocked runs under, rather
      // than from a parameter.
      PRThread aThread = ThreadContainer.get();

      Database db = aThread.getDatabase();
      ClipboardPage browsePage = aThread.createPage("Code-Pega-List", null);
      browsePage.putString("pyObjClass", "Rule-Service-JSR94");
      browsePage.putString("pyMaxRecords", "0");
      // Lists the JSR94 service rules whose registration URI equals the requested URI.
      addListCondition("pyRegistrationURI", "=", (String) aInputs[0], browsePage);

      int methodCount = 0;
      try {

          methodCount = db.list(browsePage, false);
          if (oLog.isDebugEnabled()){
            oLog.debug("Found " + methodCount + " records");
          }

      } catch(DatabaseException e) {
          oLog.error("Caught exception while browsing records", e);
          return null;
      }

      ClipboardProperty methods = (ClipboardProperty) browsePage.getProperty("pxResults");
      // More than one match is ambiguous and gives null; a single match is rendered as
      // package.class.method.
      if (methodCount > 1) {
        oLog.error("ERROR: Found multiple services registered with the uri");
          return null;
      }

      ClipboardPage methodPage = (ClipboardPage)methods.getPageValue(1);
      return methodPage.getString("pyCusPackage") + "." + methodPage.getString("pyCusClass") + "." + methodPage.getString("pyCusMethod");
    }

    /**
     * Lists the service rules of a service class, resolved with the package's rulesets.
     */
    public static List getServiceMethods(PRThread aThread, String aService, String aPackage, String aClass)
    {
    	// Defaults to opening each rule through the package's ruleset list.
    	return getServiceMethods(aThread, aService, aPackage, aClass, true);
    }

    /**
     * Lists the service rules of a service class.
     */
    public static List getServiceMethods(PRThread aThread, String aService, String aPackage,
    		String aClass, boolean userRuleSetResolution)
    {
        if (oLog.isInfoEnabled())
        {
            oLog.info("Looking up all " + aService + " rules of class " + aClass + " in package " + aPackage);
        }

        // Email services are listed without the package and class filter.
        boolean isEmail = aService.equals("Email");

        RulesetList rulesetList = null;
        try {
            // A failure to build the ruleset list gives null for the whole call.
            rulesetList = getPackageRulesetList(aThread, aPackage);
        } catch (PRException e) {
            oLog.error("Caught exception looking up ruleset list for service package: " +
                aPackage, e);
            return null;
        }

        List methodList = new ArrayList();

        // List all service rules for the package and class
        String objClass = "Rule-Service-" + aService;
        if(oLog.isDebugEnabled()){
          oLog.debug("Browsing for " + objClass + " records....");
        }

        Database db = aThread.getDatabase();
        ClipboardPage browsePage = aThread.createPage("Code-Pega-List", null);
        browsePage.putString("pyObjClass", objClass);
        browsePage.putString("pyMaxRecords", "0");
        // The package and class filter applies only to non-Email services with ruleset resolution
        // on.
        if (!isEmail && userRuleSetResolution)
        {
            addListCondition("pyCusPackage", "=", aPackage, browsePage);
            addListCondition("pyCusClass", "=", aClass, browsePage);
        }

        int methodCount = 0;
        try {

            methodCount = db.list(browsePage, false);
            if(oLog.isDebugEnabled()){
              oLog.debug("Found " + methodCount + " records");
            }

        } catch(DatabaseException e) {
            oLog.error("Caught exception while browsing for " + objClass + " records", e);
            return null;
        }

        // Generate a unique method page for each distinct service method
        Set methodSet = new HashSet();
        // With resolution on, each distinct package-class-method is opened once through the
        // package's ruleset list, and any open failure gives null for the whole call. With
        // resolution off, signatures are never added to the set, so every listed record is kept,
        // duplicates included.
        ClipboardProperty methods = (ClipboardProperty)browsePage.getProperty("pxResults");
        for (int i = 1; i <= methodCount; i++)
        {
            ClipboardPage methodPage = (ClipboardPage)methods.getPageValue(i);

            String methodSignature =
            		methodPage.getString("pyCusPackage") + "-" +
            		methodPage.getString("pyCusClass") + "-" +
            		methodPage.getString("pyCusMethod");

            String methodName = methodPage.getString("pyCusMethod");

            if (!methodSet.contains(methodSignature) )
            {
                // Open the method using the package's ruleset list
            	if (userRuleSetResolution)
            	{
                	methodSet.add(methodSignature);
	                try {
	                    methodPage = ((DatabaseImpl)db).open(methodPage, rulesetList, false);
	                } catch (DatabaseException e) {
	                    String msg = "Caught exception opening " + objClass + " instance: ";
	                    if (!isEmail) {
	                        msg += aPackage + '.' + aClass + '.';
	                    }
	                    msg += methodName;
	                    oLog.error(msg, e);
	                    return null;
	                }
	                if (methodPage != null)
	                {
	                    methodList.add(methodPage);
	                }
            	}
            	else {
            		methodList.add(methodPage);
            	}
            }
        }

        return methodList;
    }

    /**
     * Opens a service rule using the package's ruleset list.
     */
    public static ClipboardPage getServiceMethod(PRThread aThread, String aService, String aPackage, String aClass,
    		String aMethod)
    {
        if (oLog.isInfoEnabled())
        {
            oLog.info("Looking up " + aService + " service rule " + aPackage + '.' + aClass + '.' + aMethod );
        }

        RulesetList rulesetList = null;
        try {
            // A failure to build the ruleset list gives null rather than an exception.
            rulesetList = getPackageRulesetList(aThread, aPackage);
        } catch (PRException e) {
            oLog.error("Caught exception looking up ruleset list for service package: " +
                aPackage, e);
            return null;
        }

        return getServiceMethod(aThread, aService, aPackage, aClass, aMethod, rulesetList);
    }

    /**
     * Opens a service rule, using the given ruleset list if not null.
     */
    public static ClipboardPage getServiceMethod(PRThread aThread, String aService, String aPackage, String aClass,
    		String aMethod, RulesetList aRulesetList)
    {
    	String objClass = "Rule-Service-" + aService;
    	DatabaseImpl db = (DatabaseImpl) aThread.getDatabase();
    	ClipboardPage methodPage = aThread.createPage(objClass, null);
    	methodPage.putString("pyCusPackage", aPackage);
    	methodPage.putString("pyCusClass", aClass);
    	methodPage.putString("pyCusMethod", aMethod);
        try {
        	// With a ruleset list the rule is opened through it; otherwise the default open is
        	// used. A database error gives null.
        	if (aRulesetList != null)
        		methodPage = (ClipboardPage)(db.open(methodPage, aRulesetList, false));
        	else
        		methodPage = (ClipboardPage)(db.open(methodPage, false));
        } catch (DatabaseException e) {
            oLog.error("Caught exception opening " + objClass + " instance: " +
                aPackage + '.' + aClass + '.' + aMethod, e);
            return null;
        }
        return methodPage;
    }
    /**
     * Get ruleset list for specified service packaging record.
     *
     * @param aThread - current thread context
     * @param aPackage - Data-Admin-ServicePackage
     * @return list of rulesets for specified service package
     */
    public static RulesetList getPackageRulesetList(PRThread aThread, String aPackage) throws PRException
    {
        // Uses the package's access group when one is set; a missing package or a blank access
        // group falls back to the default APP requestor rulesets.
        ClipboardPage packagePage = getServicePackage(aThread, aPackage);
        if (packagePage != null)
        {
            String accessGroup = packagePage.getString("pyAccessGroup");
            if (accessGroup.length() > 0)
            {
                return getRulesetList(aThread, accessGroup);
            } else {
                oLog.warn("Data-Admin-ServicePackage instance has blank access group value: " +
                    aPackage);
            }
        } else {
            oLog.warn("Could not find Data-Admin-ServicePackage instance: " +
                aPackage);
        }

        return getDefaultRulesetList(aThread);
    }

    /**
     * Get ruleset list for specified access group.
     *
     * @param aThread - current thread context
     * @param aAccessGroup - access group name
     * @return list of rulesets for specified access group
     */
    public static RulesetList getRulesetList(PRThread aThread, String aAccessGroup) throws PRException
    {
        List rulesetSpecList = new ArrayList();

        // Pull access group's application ruleset stack
        if (oLog.isDebugEnabled()){
          oLog.debug("Using access group '" + aAccessGroup + "' to look up service rule instances");
        }

        ClipboardPage accessGroupPage = getAccessGroup(aThread, aAccessGroup);
        if (accessGroupPage == null)
        {
            throw new PRException("Could not find Data-Admin-Operator-AccessGroup instance: " +
                aAccessGroup);
        }

        // Order matters: the access group's own rulesets come first, then the application chain's,
        // with blank entries skipped at both levels, and the base ruleset is guaranteed last.
        ClipboardProperty rulesetListProp = accessGroupPage.getProperty("pyUserRuleSets");
        int rulesetCount = rulesetListProp.size();
        for (int i = 1; i <= rulesetCount; i++)
        {
            String rulesetSpecVal = rulesetListProp.getStringValue(i);
            if (rulesetSpecVal.length() > 0)
            {
                if (oLog.isDebugEnabled()){
                  oLog.debug("Adding ruleset '" + rulesetSpecVal +
                    "' to list of service deployment rulesets");
                }

                rulesetSpecList.add(RuleSetSpecificationImpl.getInstance(rulesetSpecVal));
            }
        }

        // Add the application ruleset stack
        String appName = accessGroupPage.getString("pyDefaultAppName");
        String appVersion = accessGroupPage.getString("pyDefaultAppVersion");

        if(appName.length() > 0 && appVersion.length() > 0)
        {
            getApplicationRulesetList(aThread, rulesetSpecList, appName, appVersion);
        }

        // The list is built for the thread's first locale name.
        RulesetList rulesetList = new RulesetList(rulesetSpecList, aThread.getLocaleName(0));

        // Make sure the base ruleset is included
        rulesetList.makeSureBaseRulesetIsIncluded();

        return rulesetList;
    }

    /*
     * Accumulates the ruleset list tied to a given application.
     */
    private static void getApplicationRulesetList(
            PRThread aThread,
            List aRulesetList,
            String aName,
            String aVersion) throws PRException
    {
        // Appends this application's rulesets, then recurses into the application named by
        // pyDependsOnName and pyDependsOnVersion until one has a blank parent; a missing
        // application throws.
        ClipboardPage applicationPage = getApplication(aThread, aName, aVersion);
        if (applicationPage == null) {
            throw new PRException("Could not find Rule-Application instance: " +
                aName + '.' + aVersion);
        }

        ClipboardProperty rulesetListProp = applicationPage.getProperty("pyRuleSetList");
        int rulesetCount = rulesetListProp.size();
        for (int i = 1; i <= rulesetCount; i++)
        {
            String rulesetSpecVal = rulesetListProp.getStringValue(i);
            if (rulesetSpecVal.length() > 0)
            {
                if (oLog.isDebugEnabled()){
                  oLog.debug("Adding ruleset '" + rulesetSpecVal +
                    "' to list of service deployment rulesets");
                }

                aRulesetList.add(RuleSetSpecificationImpl.getInstance(rulesetSpecVal));
            }
        }

        String parentName = applicationPage.getString("pyDependsOnName");
        String parentVersion = applicationPage.getString("pyDependsOnVersion");

        if(parentName.length() > 0 && parentVersion.length() > 0)
        {
            getApplicationRulesetList(aThread, aRulesetList, parentName, parentVersion);
        }
    }

    /**
     * Get ruleset list for application APP requestor.
     *
     * @param aThread - current thread context
     * @return list of rulesets for the APP requestor
     */
    public static RulesetList getDefaultRulesetList(PRThread aThread) throws PRException
    {
        // The APP requestor record is looked up by this node's system name.
        String systemName = ((PRNodeImpl)PREnvironment.getNodeContainer()).getSystemName();

        if (oLog.isDebugEnabled()){
          // Use application requestor rulesets for default ruleset list
          oLog.debug("Using default APP requestor rulesets to look up service instance");
        }

        ClipboardPage appRequestorPage = getAppRequestor(aThread, systemName);
        if (appRequestorPage == null)
        {
            throw new PRException("Could not find Data-Admin-Requestor instance: " +
                systemName + ".APP");
        }

        RulesetList rulesetList = null;

        // Requestors that use applications take the rulesets of their default access group; the
        // others use the pyRuleSet values of their starting ruleset pages.
        if (appRequestorPage.getBoolean("pyUseApplications"))
        {
            String accessGroup = appRequestorPage.getString("pyDefaultAccessGroup");
            if (oLog.isDebugEnabled()){
              oLog.debug("Getting ruleset list for default access group " + accessGroup);
            }

            rulesetList = getRulesetList(aThread, accessGroup);
        } else {
            List rulesetSpecList = new ArrayList();
            ClipboardProperty rulesetListProp = appRequestorPage.getProperty("pyStartingRuleSets");
            int rulesetCount = rulesetListProp.size();
            for (int i = 1; i <= rulesetCount; i++)
            {
                String rulesetSpecVal = rulesetListProp.getPageValue(i).getString("pyRuleSet");
                if (rulesetSpecVal.length() > 0)
                {
                    if (oLog.isDebugEnabled()){
                      oLog.debug("Adding ruleset '" + rulesetSpecVal +
                        "' to list of service deployment rulesets");
                    }

                    rulesetSpecList.add(RuleSetSpecificationImpl.getInstance(rulesetSpecVal));
                }
            }

            rulesetList = new RulesetList(rulesetSpecList, aThread.getLocaleName(0));
        }

        // Make sure the base ruleset is included
        rulesetList.makeSureBaseRulesetIsIncluded();

        return rulesetList;
    }

    /*
     * Retrieve service package record.
     */
    public static ClipboardPage getServicePackage(PRThread aThread, String aPackage) throws DatabaseException
    {
        if (oLog.isDebugEnabled()){
          oLog.debug("Looking up Data-Admin-ServicePackage instance: " + aPackage);
        }

        // Opens the record by its key; a missing record comes back as null, which
        // getPackageRulesetList checks.
        ClipboardPage newPage = aThread.createPage("Data-Admin-ServicePackage", null);
        newPage.putString("pyServicePackage", aPackage);
        return aThread.getDatabase().open(newPage, false);
    }

    /*
     * Retrieve operator access group record.
     */
    public static ClipboardPage getAccessGroup(PRThread aThread, String aAccessGroup)
            throws DatabaseException
        {
            if (oLog.isDebugEnabled()){
              oLog.debug("Looking up Data-Admin-Operator-AccessGroup instance: " + aAccessGroup);
            }

            // Opened by access group name; getRulesetList treats null as an error.
            ClipboardPage newPage = aThread.createPage("Data-Admin-Operator-AccessGroup", null);
            newPage.putString("pyAccessGroup", aAccessGroup);
            return aThread.getDatabase().open(newPage, false);
        }

    /*
     * Retrieve application record.
     */
    public static ClipboardPage getApplication(
            PRThread aThread,
            String aProductName,
            String aProductVersion) throws DatabaseException
    {
        if (oLog.isDebugEnabled()){
          oLog.debug("Looking up Rule-Application instance: " + aProductName + '.' +
             aProductVersion);
        }

        // Keyed by product name and version; getApplicationRulesetList treats null as an error.
        ClipboardPage newPage = aThread.createPage("Rule-Application", null);
        newPage.putString("pyProductName", aProductName);
        newPage.putString("pyProductVersion", aProductVersion);
        return aThread.getDatabase().open(newPage, false);
    }

    /*
     * Retrieve APP requestor record for specified node.
     */
    public static ClipboardPage getAppRequestor(
            PRThread aThread,
            String aSystemName) throws DatabaseException
    {
        if (oLog.isDebugEnabled()){
          oLog.debug("Looking up Data-Admin-Requestor instance: " + aSystemName + ".APP");
        }

        // Keyed by system name and the fixed requestor type "APP".
        ClipboardPage appRequestorPage = aThread.createPage("Data-Admin-Requestor", null);
        appRequestorPage.putString("pySystemName", aSystemName);
        appRequestorPage.putString("pyRequestorType", "APP");
        return aThread.getDatabase().open(appRequestorPage, false);
    }

    /*
     * Lists the functions of the specified library whose parameter types
     * (null matches any) and return type match.
     */
    public static List getMappingFunctions(
            PRThread aThread,
            String aLibrary,
            String[] aParamTypes,
            String aReturnType)
    {
        String objClass = "Rule-Utility-Function";
        if(oLog.isDebugEnabled()){
          oLog.debug("Browsing for " + objClass + " records....");
        }

        Database db = aThread.getDatabase();
        ClipboardPage browsePage = aThread.createPage("Code-Pega-List", null);
        browsePage.putString("pyObjClass", objClass);
        browsePage.putString("pyMaxRecords", "0");
        // Lists every function record of the requested library.
        addListCondition("pyLibraryName", "=", aLibrary, browsePage);

        int functionCount = 0;
        try {

            functionCount = db.list(browsePage, false);
            if(oLog.isDebugEnabled()){
              oLog.debug("Found " + functionCount + " records");
            }

        } catch(DatabaseException e) {
            oLog.error("Caught exception while browsing for " + objClass + " records", e);
            return null;
        }

        // Generate a unique function page for each distinct function
        Set functionSet = new HashSet();
        // Each function name is opened once; an open failure gives null for the whole call.
        List functionList = new ArrayList();
        ClipboardProperty functions = (ClipboardProperty)browsePage.getProperty("pxResults");
        for (int i = 1; i <= functionCount; i++)
        {
            ClipboardPage functionPage = (ClipboardPage)functions.getPageValue(i);
            String functionName = functionPage.getString("pyFunctionName");

            if (!functionSet.contains(functionName))
            {
                // Open complete function record
                functionSet.add(functionName);
                try {
                    functionPage = (ClipboardPage)(db.open(functionPage, false));
                } catch (DatabaseException e) {
                    oLog.error("Caught exception opening " + objClass + " instance: " +
                        aLibrary + '.' + functionName, e);
                    return null;
                }

                // Check parameters for a match (null matches everything)
                if (functionPage != null)
                {
                    ClipboardProperty params = functionPage.getProperty("pyParametersDefinition");
                    int paramCount = params.size();
                    // The parameter count must match exactly, and each non-null requested type
                    // must equal pyParameterType; for example {null, "String"} matches any
                    // two-parameter function whose second parameter is "String". A null return
                    // type matches any return type.
                    if (paramCount == aParamTypes.length)
                    {
                        boolean paramMatch = true;
                        for (int j = 1; j <= paramCount; j++)
                        {
                            if (aParamTypes [j - 1] == null)
                            {
                                continue;
                            }
                            ClipboardPage paramPage = params.getPageValue(j);
                            String paramType = paramPage.getString("pyParameterType");
                            if (!paramType.equals(aParamTypes [j - 1]))
                            {
                                paramMatch = false;
                                break;
                            }
                        }

                        // Check return type for match
                        if (paramMatch)
                        {
                            if (aReturnType != null)
                            {
                                String returnType = functionPage.getString("pyReturnType");
                                if (!returnType.equals(aReturnType))
                                {
                                    paramMatch = false;
                                }
                            }
                            if (paramMatch)
                            {
                                functionList.add(functionPage);
                            }
                        }
                    }
                }
            }
        }

        return functionList;
    }

    /*
     * Looks up the generated Java method of a library function, returning null
     * if it is missing or its return type differs.
     */
    public static Method getJavaMethod(
            PRThread aThread,
            String aLibrary,
            String aFunction,
            Class[] aParamTypes,
            Class aReturnType)
    {
        String objClass = "Rule-Utility-Function";
        Database db = aThread.getDatabase();

        // Open selected function record
        ClipboardPage functionPage = aThread.createPage(objClass, null);
        functionPage.putString("pyLibraryName", aLibrary);
        functionPage.putString("pyFunctionName", aFunction);

        try {
            // Opens the function record to learn its ruleset; a missing record or database error
            // gives null.
            functionPage = (ClipboardPage)(db.open(functionPage, false));
        } catch (DatabaseException e) {
            oLog.error("Caught exception opening " + objClass + " instance: " +
                aLibrary + '.' + aFunction, e);
            return null;
        }

        if (functionPage == null)
        {
            oLog.error("Couldn't open " + objClass + " record: " +
                aLibrary + '.' + aFunction);
            return null;
        }

        // Build fully qualified java class name
        String ruleSetName = functionPage.getString("pyRuleSet");

        StringBuffer javaClassNameBuf = StringBufferFactory.acquire();
        // The generated class name comes from the ruleset (hyphens become underscores) and the
        // library, all lowercased; ruleset "My-Rules" with library "MapTo" gives
        // "com.belvarex.generated.my_rules_mapto".
        javaClassNameBuf.append("com.belvarex.generated.").append(ruleSetName.replace('-', '_'));

        javaClassNameBuf.append('_').append(aLibrary);
        String javaClassName = StringUtils.toLowerCase(null, StringBufferFactory.exchangeForString(javaClassNameBuf));

        // Get a handle to the java method for the library
        try {
            PRClassLoader loader = (PRClassLoader)((PRNodeImpl)PREnvironment.getNodeContainer()).getClassLoader();
            Class javaClass = loader.loadClass(javaClassName);

            // getMethod needs the exact parameter classes, and the return type must be the same
            // class, so a function returning Boolean does not match boolean. Any failure gives
            // null with an error log.
            Method javaMethod = javaClass.getMethod(aFunction, aParamTypes);
            if (javaMethod.getReturnType() != aReturnType)
            {
                return null;
            }
            return javaMethod;
        } catch (Exception e) {
            oLog.error("Caught exception getting a handle to java method " + javaClassName + '.' + aFunction, e);
            return null;
        }
    }

	public static String getServiceModel(String aServiceType)
	{
		String model = "";
		// Reads what browseServiceTypes cached; the type is lowercased, and before any browse, or
		// for an unknown type, the result is an empty string.
		if (mServiceModels != null) {
			model = (String)mServiceModels.get(aServiceType.toLowerCase());
		}
		if (model == null) {
			return "";
		} else {
			return model;
		}
	}

    private static String normalizeTypeName(String aTypeName)
    {
        StringBuffer buf = new StringBuffer();
        boolean doUpperCase = false;
        boolean foundLetter = false;
        // Builds an identifier: characters before the first letter are dropped, later digits and
        // underscores are kept, and other characters are dropped. A dropped separator or a digit
        // capitalises the next letter, while an underscore does not, so "order-item 2" gives
        // "orderItem2", "a1b" gives "a1B" and "my_name" stays "my_name".
        for (int i = 0; i < aTypeName.length(); i++) {
            char c = aTypeName.charAt(i);
            if (Character.isLetter(c)) {
                if (doUpperCase) {
                    buf.append(Character.toUpperCase(c));
                } else {
                    buf.append(c);
                }
                foundLetter = true;
                doUpperCase = false;
            } else if (Character.isDigit(c)) {
                if (foundLetter) {
                    buf.append(c);
                }
                doUpperCase = foundLetter;
              } else if (c == '_') {
                  if (foundLetter) {
                      buf.append(c);
                  }
                  doUpperCase = false;
              } else {
                  doUpperCase = foundLetter;
              }
        }
        return buf.toString();
    }

    /**
     * Groups the service rules of a package by service class.
     *
     * @return a map of class name to list of service rule pages, or null on error
     */
    public static Map getServiceClasses(PRThread aThread, String aService, String aPackage)
    {
        if (oLog.isInfoEnabled())
        {
            oLog.info ("Looking up all " + aService + " rules in package " + aPackage);
        }
        // Email rules are all grouped under the single class name "EmailDefault" and are listed
        // without the package filter.
        boolean isEmail = aService.equals("Email");

        RulesetList rulesetList = null;
        try {
            rulesetList = getPackageRulesetList(aThread, aPackage);
        } catch (PRException e) {
            oLog.error("Caught exception looking up ruleset list for service package: " +
                aPackage, e);
            return null;
        }

        Map classMap = new HashMap();
        String objClass = "Rule-Service-" + aService;
        if(oLog.isDebugEnabled())
            oLog.debug("Browsing for " + objClass + " records....");
        Database db = aThread.getDatabase();
        ClipboardPage browsePage = aThread.createPage("Code-Pega-List", null);
        browsePage.putString("pyObjClass", objClass);
        browsePage.putString("pyMaxRecords", "0");
        if (!isEmail) {
            addListCondition("pyCusPackage", "=", aPackage, browsePage);
        }
        int methodCount = 0;
        try {
            methodCount = db.list (browsePage, false);
            if(oLog.isDebugEnabled()) {
                oLog.debug ("Found " + methodCount + " records");
            }
        } catch(DatabaseException e) {
            oLog.error("Caught exception while browsing for " + objClass + " records", e);
            return null;
        }

        Set methodSet = new HashSet();
        ClipboardProperty methods = (ClipboardProperty)browsePage.getProperty("pxResults");
        // Each distinct class.method is opened once through the package's ruleset list and
        // appended to its class's list; any open failure gives null for the whole map.
        for (int i = 1; i <= methodCount; i++) {
            ClipboardPage methodPage = methods.getPageValue(i);
            String className = null;
            if (isEmail) {
                className = "EmailDefault";
            }
            else {
                className = methodPage.getString("pyCusClass");
            }
            String methodName = methodPage.getString("pyCusMethod");
            String methodKey = className + '.' + methodName;

            if (!methodSet.contains(methodKey)) {
                methodSet.add(methodKey);

                // Open the instance using the package's ruleset list
                try {
                    methodPage = ((DatabaseImpl)db).open(methodPage, rulesetList, false);
                } catch (DatabaseException e) {
                    String msg = "Caught exception opening " + objClass + " instance: ";
                    if (!isEmail) {
                        msg += aPackage + '.' + className + '.';
                    }
                    msg += methodName;
                    oLog.error (msg, e);
                    return null;
                }
                if (methodPage != null) {
                    List methodList = null;
                    if (classMap.containsKey(className)) {
                        methodList = (List)classMap.get(className);
                    } else {
                        methodList = new ArrayList();
                        classMap.put(className, methodList);
                    }
                    methodList.add(methodPage);
                }
            }
        }
        return classMap;
    }
}
