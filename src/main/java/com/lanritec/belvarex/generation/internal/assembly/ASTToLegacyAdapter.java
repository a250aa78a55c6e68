/*
 * Adapts a parsed rule AST to the legacy assembler by giving it a rule definition page in the
 * shape the older assembly path reads. The constructor sets declarative flags from the AST aspect
 * and picks a parameter type decoder from the rule class name. finishCtor then either takes the
 * editing step page or builds a new definition from the AST's self class, parameters and thread
 * pages, and registers it before delegating to the superclass. Every getter below reads that
 * definition, so finishCtor must run before any of them.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.generation.external.assembly.PageClassLists;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.RuleAssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.il.DefaultParameterTypeDecoder;
import com.lanritec.belvarex.generation.internal.assembly.translator.GeneratedCodeImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.GenericAssemblerValidator;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.ast.nodes.ASTVariableDeclaration;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTScalarType;
import com.lanritec.platform.codegeneration.ast.types.visitors.ASTTypeNameVisitor;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.Map;

public class ASTToLegacyAdapter extends Assembler implements GenericAssemblerValidator
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTTypeNameVisitor<String> parameterTypeDecoder;
    private ClipboardPage definition;
    
    private final ASTUnit ast;
    
    public ASTToLegacyAdapter(FUAManager aManager, ASTUnit ast)
    {
        super(aManager);
        // A When aspect marks the assembly as declaratively invoked, and a Decision aspect also
        // marks it as a declarative rule; any other aspect leaves both flags unchanged.
        if(ast.getAspect() == Aspect.When)
        {
            mAssemblerBase.setDeclarativeInvoked(true);
        }
        else if(ast.getAspect() == Aspect.Decision)
        {
            mAssemblerBase.setDeclarativeRule(true);
            mAssemblerBase.setDeclarativeInvoked(true);
        }
        this.ast = ast;
        // This must follow the assignment of ast, because choosing the decoder reads
        // ast.getRuleType().
        setupParameterDecoder();
    }
    
    private void setupParameterDecoder()
    {
        // Decision table and When rules get a decoder whose scalar visit maps each listed type to
        // a display name, e.g. DATETIME gives "DateTime", and throws IllegalArgumentException for
        // any other scalar type. All other rule types use DefaultParameterTypeDecoder unchanged.
        switch(ast.getRuleType().getClassName())
        {
            case "Rule-Declare-DecisionTable":
            case "Rule-Obj-When":
            {
                parameterTypeDecoder = new DefaultParameterTypeDecoder()
                {
                    @Override public String visit(ASTScalarType scalarType)
                    {
                        switch(scalarType.getType())
                        {
                            case TEXT : return "Text";
                            case INTEGER : return "Integer";
                            case DECIMAL : return "Decimal";
                            case DOUBLE : return "Double";
                            case TRUEFALSE : return "TrueFalse";
                            case DATE : return "Date";
                            case DATETIME : return "DateTime";
                            case TIMEOFDAY : return "TimeOfDay";
                            default : throw new IllegalArgumentException("Unsupported ASTScalarType: " + scalarType.getType());
                        }
                    }
                };
                break;
            }
            default  :
            {
                parameterTypeDecoder = new DefaultParameterTypeDecoder();
            }
        }
    }

    @Override public void finishCtor(IExecutable aContext, String aPrimaryPageClassForAssembly)
    {
        // In editing mode the step page is used as the definition as it stands, so none of the
        // populate methods run.
        if (isEditing())
        {
            definition = aContext.getStepPage();
        }
        else
        {
            definition = aContext.createPage(ast.getRuleType().getClassName(), null);
            // getDefinedPrimaryPageClass later reads this value back, so the primary page class
            // comes from the AST self type.
            definition.putString("pyClassName", ast.getSelfType().getClassName());
            populateLocalParameters(definition);
            populateParameters(definition);
            populatePagesAndClasses(definition);
        }
        // The definition takes the first slot of the array and the second slot is left null.
        setDefinitions(new StringMap[]{definition, null});
        // These settings are made before super.finishCtor so they are already in place when the
        // superclass runs.
        setInThunkGeneration(true);
        setBuilder(this);
        super.finishCtor(aContext, aPrimaryPageClassForAssembly);
    }
    
    /**
     * pyLocalParameters is never filled here, so getLocalParameters returns whatever the newly
     * created page already holds.
     */
    private void populateLocalParameters(ClipboardPage definition)
    {
        // Local parameters are not populated from the AST.
    }
    
    private void populateParameters(ClipboardPage definition)
    {
        ClipboardProperty paramList = definition.getProperty("pyParameters");
        // Each declaration adds one entry holding its name and decoded type; for example, a DATE
        // parameter on a When rule is stored with type "Date".
        for(ASTVariableDeclaration declaration: ast.getParameters())
        {
            ClipboardPage param = paramList.getPageValue(-1);
            param.putString("pyParametersParamName", declaration.getName());
            // The cast relies on the decoder being an ASTTypeNameVisitor of String.
            param.putString("pyParametersParamType", (String) declaration.getType().accept(parameterTypeDecoder));
        }
    }
    
    private void populatePagesAndClasses(ClipboardPage definition)
    {
        ClipboardProperty pagesAndClasses = definition.getProperty("pyPagesAndClasses");
        
        // Each thread page name adds one entry, pairing the name with the class name of its page
        // type.
        for(Map.Entry<String, ASTPageType> entry : ast.getThreadPageTypes().entrySet())
        {
            ClipboardPage pageAndClass = pagesAndClasses.getPageValue(-1);
            
            pageAndClass.putString("pyPagesAndClassesPage", entry.getKey());
            pageAndClass.putString("pyPagesAndClassesClass", entry.getValue().getClassName());
        }
    }
    
    
    public ILELBridge getBridge()
    {
        // The context is built from the definition that finishCtor created, so this method must
        // not run before finishCtor.
        RuleAssemblyContext ctxt = new RuleAssemblyContext(getManager(), definition, GeneratedCodeImpl.getForCodeBlock(), null, this);

        // The cast requires mAssemblerBase to be an FUAInstance; any other type causes a
        // ClassCastException.
        return ((FUAInstance)mAssemblerBase).getILELBridge(ctxt, getDictionary());
    }
    
    @Override
    public String getDefinedPrimaryPageClass()
    {
        return definition.getString(".pyClassName");
    }
    
    @Override public ClipboardProperty getLocalParameters()
    {
        return definition.getIfPresent("pyLocalParameters");
    }
    
    @Override public ClipboardProperty getParameters()
    {
        return definition.getIfPresent("pyParameters");
    }
    
    @Override public ClipboardProperty getPagesAndClasses()
    {
        return definition.getIfPresent("pyPagesAndClasses");
    }
    
    @Override public PageClassLists getNormalizePagesAndClasses()
    {
        // This normalizes the same pyPagesAndClasses property that getPagesAndClasses returns.
        return createAndPopulateNormalizedPagesAndClasses(definition.getIfPresent("pyPagesAndClasses"));
    }

    @Override
    public String getLocalParametersName()
    {
        // The names returned by these three methods must match the property keys used by the
        // populate methods and getters above.
        return "pyLocalParameters";
    }

    @Override
    public String getPagesAndClassesName()
    {
        return "pyPagesAndClasses";
    }

    @Override
    public String getParametersName()
    {
        return "pyParameters";
    }
}
