package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativePropertyChecker;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.generation.external.assembly.PageClassLists;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.database.MultipleRuleVersionException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

/**
 * Base interface for assembly context information which may be necessary for
 * assembling some expressions or activity references.
 * 
 * 
 */
public interface GlobalAssemblyContext {
    static final String VERSION = ModuleVersion.register("$Id: GlobalAssemblyContext.java 126464 2015-03-03 18:04:35Z DeveloperFour $");

    /**
     * Make sure the fully-qualified name of this Java class is added to our
     * list of known page descriptor names, and know that we should ignore
     * anything in this section of the Page marked by the given path string.
     * 
     * @param aDescriptorName
     * @param aPagePath
     */
    public abstract void addKnownPageDescriptor(String aDescriptorName, String aPagePath);


    public String getAppliesToClassName();

    public Database getDatabase();

    public String getDeclarativeContextBehavior();
    
    /**
     * Get a handle to the Dictionary which is in effect in the current
     * assembly context.
     * 
     * @return
     */
    public Dictionary getDictionary();

    /**
     * Return access to the RulesetContext information.
     * 
     * @return
     */
    public RulesetContext getEditContext();

    /**
     * Get a top-level property representing the local variables defined so far
     * in this assembly.
     * 
     * @return
     */
    public abstract ClipboardProperty getLocalVariables();

    public abstract String getLocatePageMethodName();

    /**
     * Callers should check this before using getLocatePageMethodName.
     */
    public boolean getLocatePageSupported();


    /**
     * Get information about the pages and property references recorded so far
     * in this assembly.
     * 
     * @return
     */
    public PageClassLists getNormalizedPagesAndClasses();

    /**
     * Get a List containing the fully-qualified names of non-indexed
     * (non-Page) properties that were used during assembly.
     * <p>
     * 
     * @return
     */
    public List getPropertiesUsed();

    public String getRuleClassName();

    /**
     * Get any initialization data supplied for this rule, to be used when
     * assembling references to properties defined in this rule.
     * 
     * @return
     */
    public ClipboardPage getRuleDefinition();

    /**
     * Get a top-level property representing the formal parameters defined so
     * far in this assembly.
     * 
     * @return
     */
    public abstract ClipboardProperty getRuleParameters();

    /**
     * Return the PRThread in effect for the duration of this compilation
     * process.
     * 
     * @return
     */
    public PRThread getThread();

    /**
     * Generate a unique identifier for the purposes of assembling this rule.
     * <p>
     * 
     * @param aPrefix
     * @return
     */
    public String getUniqueID(String aPrefix);

    /**
     * Check whether this assembly is happening while editing.
     * <p>
     * 
     * @return
     */
    public boolean isEditing();

    /**
     * Ask whether this assembly is occurring within the context of an Activity
     * being edited in Interface Layer. Other information may be available to
     * resolve references into a local execution context. When the Activity is
     * edited in OLTI Mode, this flag will be <code>false</code>. When edited
     * in IL Mode, it will be <code>true</code>.
     * <p>
     * 
     * @return
     */
    public boolean isILEditing();

    /**
     * The idea here is to process a potential delta page or property
     * reference. This will not result in any error if this fact cannot be
     * proved at assembly time.
     * 
     * @param aVariableName
     *            The local variable name of the page
     * @param aQualifier
     *            The property reference, which might have a prefix and suffix
     */
    public void lazilyNoteDeclarativePropertyUsed(String aVariableName, String aQualifier);

    /**
     * Note a non-indexed property that we discovered during assembly, so that
     * we can be sure to include this reference in the array of static
     * properties provided by the template for this rule.
     * 
     * @param aContext
     * @param aPageDescriptor
     * @param aPageDesc
     */
    public void notePropertyUsed(String aContext, String aPageDescriptor, PageDescriptor aPageDesc);

    /**
     * Identify a Class and an Instance which may not have been directly
     * referenced in an expression, but is necessary for the operation of the
     * Rule being assembled. Intended primarily for use when the assembly
     * expression uses properties coming from the 'Declare_' section of a
     * top-level Page. In this case, it assists the construction of the input
     * argument list for the Rule, which has to initialize this section by
     * employing an ORARR.
     * <p>
     * Allow this function to be a no-op in editing mode.
     * 
     * @param aInstance
     */
    public void noteInstanceUsed(StringMap aInstance);

    /**
     * Open the rule specified by the given parameters.
     * <p>
     * 
     * @param aParams
     * @param isILStepPage
     * @return
     */
    public ClipboardPage openRule(StringMap aParams, boolean isILStepPage)
            throws BadClassDefinitionException, ConfigurationException, MultipleCircumstancePropertiesException,
            MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException;

    public boolean isRufRuntimeResolutionEnabled();
    
    public abstract List getDeclarativePropertiesUsed();

    public boolean isDataPageName(String pageName);
    
    public abstract DeclarativePageDefinition getDataPageDefinition(String dataPageName);

    public abstract DeclarativePropertyChecker getDeclarativePropertyChecker();
    
    public abstract boolean isAnyPropertyReference(String propertyText);

    public abstract boolean isAnyPropertyAssoc(String propertyText);



    /**
     * The list holds the page reference parts to match against the recorded pages and classes.
     */
    public PageDescriptor detectPageInPagesAndClasses(List<String> page);
    
    
    /**
     * Gives the name of a generated static variable for the expression.
     */
    public abstract String calculateStaticVariableNameForArrayExpression(String aExpr);

    /**
     * Same idea as the array form, for a query string.
     */
    public abstract String calculateStaticVariableNameForQuery(String query);
}
