package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Interface for assemblies that support stream generation.
 *
 */
public interface IAssemblyStreamSupport extends FirstUseAssembler
{
    /**
     * Extends FirstUseAssembler with the operations used to generate streams, controls, layouts
     * and static content.
     */
    String VERSION   = ModuleVersion.register("$Id: IAssemblyStreamSupport.java 0 2019-10-10 14:59:54Z - $");
    String COPYRIGHT = "Copyright (c) 2011  Pegasystems Inc.";

    /**
     * Return Java code needed to generate a BinaryFile reference at runtime.
     * @param result The buffer into which to place the Java code needed to
     *               generate a BinaryFile reference at runtime.
     * @param folder The folder in which in the file may be found.
     * @param className The name of the file to be referenced through the newly
     *                  generated BinaryFile object.
     */
    void getBinaryFileRef(StringBuffer result,String folder,String className);

    /**
     * Return Java code needed to generate a binary file reference at runtime.
     * @param result The buffer into which to place the Java code needed to
     *               generate a binary file reference at runtime.
     * @param folder Depending on the embedded parameter the Java package
     *               where the generated Java for the file is to be generated
     *               OR the folder in which in the file may be found.
     * @param className The name of the file to be referenced through the newly
     *                  generated binary file object.
     * @param embedded True for embedded files.
     */
    void getBinaryFileRef(StringBuffer result,String folder,String className,boolean embedded);

    /**
     * Return Java code needed to generate a binary file reference at runtime.
     * @param result The buffer into which to place the Java code needed to
     *               generate a binary file reference at runtime.
     * @param rulename The rule key of the rule for which we need a binary
     *                 file object.
     * @param path The path of the file to be referenced through the newly
     *             generated binary file object.
     * @param type The file type.
     */
    void getBinaryFileRef(StringBuffer result,String rulename,String path,String type);

    /**
     * Return Java code needed to generate a binary file reference at runtime.
     * @param result The buffer into which to place the Java code needed to
     *               generate a binary file reference at runtime.
     * @param folder The folder in which in the file may be found.
     * @param className The name of the file to be referenced through the newly
     *                  generated binary file object.
     */
    void getBinaryFileRefName(StringBuffer result,String folder,String className);

    /**
     * Return Java code which will identify a binary file reference generated
     * by {@link #getBinaryFileRef(StringBuffer, String, String, String )}.
     * This can be used, for instance, if the binary file reference is
     * to be passed as a parameter to another method.
     * @param result The buffer into which to place the Java code needed to
     *               generate a binary file reference at runtime.
     * @param folder The folder in which in the file may be found.
     * @param className The name of the file to be referenced through the newly
     *                  generated binary file object.
     * @param type The file type.
     */
    void getBinaryFileRefName(StringBuffer result,String folder,String className,String type);

    /**
     * Generate initialization of template object from action stream definition
     * @param actionStream Definition of control horizontal layout
     * @return Assembly of template object for action stream layout
     */
    IControlTemplateGenerator getControlTemplateGenerator(ClipboardPage actionStream);

    /**
     * Generate initialization of template object from action stream definition
     * @param actionStream Definition of control horizontal layout
     * @param variableName The variable name use to hold the action stream template
     * @return Assembly of template object for action stream layout
     */
    IControlTemplateGenerator getControlTemplateGenerator(ClipboardPage actionStream, String variableName);

    /**
     * Generate Java source to include a stream.  The first two parameters are used for form based streams.  The last two
     * parameters are used if this is a dynamic container content or HTML editor reference.
     */
    void includeStream(String pageName, String richTextRuleName, String pxRepeatType, boolean isSectionPath, String refPageName);

    /**
     * Generate an assignment of a StaticResource variable used as a reference for a stream.
     */
    void includeStreamRef(String pageName, String richTextRuleName, String pxRepeatType, String refName);

    
    /**
     * Generate control to add static content to a page (server side method for MashUps)
     * @param className Name of the rule containing the static content
     * @param result Buffer where server side Java is generated
     * @return Control for adding static content to a page (server side method for MashUps)
     */
    public IStaticContentAssembly getStaticAssemblyBlock(String className,StringBuffer result);

    
    /**
     * Generate control to add static content to a page (server side method for MashUps)
     * @param className Name of the rule containing the static content
     * @param result Buffer where server side Java is generated
     * @param onClass Define name of class to inject into resource path
     * @return Control for adding static content to a page (server side method for MashUps)
     */
    public IStaticContentAssembly getStaticAssemblyBlock(String className,StringBuffer result,String onClass);

    /**
     * Methods to control generation of JSP needing JSP compilier
     */
    void setUsesJSP();
    /**
     * The JSP flag is set by setUsesJSP or setUsesNoJSP and read by isJSPCompilerNeeded; set it
     * before the check.
     */
    void setUsesNoJSP();
    boolean isJSPCompilerNeeded();

    /**
     * Generate fragment to include a JSP fragment
     * @param rule The name of the rule.
     * @param assembledClass The buffer of the class into which we are assembling.
     */
    void generateJSPFragment(String rule, StringBuffer assembledClass);
    /**
     * Emits into the current output rather than into a caller-supplied class buffer.
     */
    void generateJSPFragment(String rule);

    boolean validateWhen(ClipboardProperty step,String whenExp);

    /**
     * Checks a when expression, optionally against an explicit class instead of the default.
     */
    boolean validateWhen(ClipboardProperty step,String whenExp,String className);
    
    String getStreamWhenExpressionCode(ClipboardProperty step, String expression);
    
    /**
     * Generate initialization of template object from grid column layout definition
     * @param grid Definition of grid layout
     * @param columns List of columns referenced in the layout
     * @return Assembly of template object for grid column layout
     */
    public IGridTemplateMetaDataGenerator getGridTemplateMetaDataGenerator(ClipboardPage grid, ClipboardPage columns);

    /**
     * Generate control to do the UI-specific assembly of control rules
     */
    IUIAssembly getUIAssembly();

    ILayoutGenerator getLayoutGenerator(ClipboardPage layout);

    IControlGenertorUtilities getControlGenertorUtilities(ClipboardPage control);
}
