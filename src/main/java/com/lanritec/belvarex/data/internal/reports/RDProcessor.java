/*
 * Resolves a report definition page and then optionally generates its SQL. A Context is built from
 * the primary page, parameter page and thread; one stream handler and one link handler are
 * created, and a function alias handler is built on top of them. These three handlers are shared
 * by the list, aggregate, filter, group, rank and join resolvers. The resolvers are linked into a
 * chain that is run from its head. Any exception out of the chain marks the run as failed, and
 * AssemblyContext is cleared in every case. SQL is generated only for a non-sub-report page with
 * no failure and no IgnoreObjCreation request.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.sqlgeneration.RDSqlGenerator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Builds and runs the resolver chain for a report definition page and then generates SQL unless
 * errors occurred or the page is a sub report.
 */
public class RDProcessor
{
	private static final String VERSION = ModuleVersion.register("$Id: RDProcessor.java 163643 2015-11-17 08:20:01Z ReportDev $");
    private static final LogHelper oLog = new LogHelper(RDProcessor.class);

    private RDProcessor()
    {
    }

    /**
     * Each call returns a new, stateless processor, so callers cannot share state through it.
     */
    public static RDProcessor getInstance()
    {
        return new RDProcessor();
    }

    public void resolve(ClipboardPage primaryPage, ParameterPage paramPage, PRThread thread)
    {
    	ContextFactory factory = new BasicContextFactory();
        // The context receives paramPage exactly as passed in, before the null replacement further
        // down.
        Context context = factory.createContext(primaryPage, paramPage, thread);
    	
    	//propHandlers & funcHandlers  declaration
    	PropertyHandler streamPropertyHandler = StreamPropertyHandler.getInstance(context);
    	PropertyHandler linkPropertyHandler = LinkPropertyHandler.getInstance(context);
    	// The function alias handler is built on the same stream and link handlers given to the
    	// resolvers, so function arguments and plain columns are resolved the same way.
    	FunctionHandler functionHandler = FunctionAliasHandler.getInstance(context,
                                                                           streamPropertyHandler,
                                                                           linkPropertyHandler);
    	// Only an exception escaping the chain sets this flag; messages left on pages without an
    	// exception do not.
    	boolean hasErrors = false;
    	
    	// currResolver keeps the chain head while nextResolver walks to the tail; each setNext
    	// returns the appended resolver. The order is significant, for example list fields resolve
    	// before aggregates, filters and joins that read them.
    	Resolver currResolver;
    	Resolver nextResolver = currResolver = InitResolver.getInstance(context); 
    	nextResolver = nextResolver.setNext(ClassResolver.getInstance(context));
    	nextResolver = nextResolver.setNext(AppContextResolver.getInstance(context));
    	nextResolver = nextResolver.setNext(SubreportResolver.getInstance(context));
    	nextResolver = nextResolver.setNext(SecurityResolver.getInstance(context));
        nextResolver = nextResolver.setNext(TimeoutResolver.getInstance(context));
        nextResolver = nextResolver.setNext(AssociationsResolver.getInstance(context));
        nextResolver = nextResolver.setNext(KeyPropertiesResolver.getInstance(context));
        nextResolver = nextResolver.setNext(ListFieldsResolver.getInstance(context, 
        															streamPropertyHandler,
        															linkPropertyHandler,
        															functionHandler));
        nextResolver = nextResolver.setNext(AggregatesResolver.getInstance(context,
        															streamPropertyHandler,
        															linkPropertyHandler,
        															functionHandler));
        nextResolver = nextResolver.setNext(FiltersResolver.getInstance(context, 
        															streamPropertyHandler,
        															linkPropertyHandler,
        															functionHandler));
        nextResolver = nextResolver.setNext(GroupsResolver.getInstance(context,  
        															streamPropertyHandler,
        															linkPropertyHandler,
        															functionHandler));
        nextResolver = nextResolver.setNext(RankResolver.getInstance(context, 
        															streamPropertyHandler,
        															linkPropertyHandler,
        															functionHandler));
        nextResolver = nextResolver.setNext(FilterLogicResolver.getInstance(context));
        
        nextResolver = nextResolver.setNext(JoinsResolver.getInstance(context, 
        															streamPropertyHandler,
        															linkPropertyHandler,
        															functionHandler));
        nextResolver = nextResolver.setNext(FinalizeResolver.getInstance(context));
        
        // A null parameter page is replaced here, so the null checks further down always see a
        // page.
        if(paramPage == null)
        	paramPage = PREngineProvider.getSession().ctorParameterPage();
    	
    	try
        {
    		currResolver.process(primaryPage,
                                 paramPage == null ? PREngineProvider.getSession().ctorParameterPage() : paramPage);
    	}
        catch (SkipProcessingException ske)
        {
            // A SkipProcessingException is an expected abort, for example from a post-condition
            // check. It is logged at debug level, while other exceptions are logged as errors.
            // Both still set HasErrors, so callers can test the parameter page.
            hasErrors = true;
            if(paramPage != null)
              paramPage.putString("HasErrors", "True");
            oLog.debug("SkipProcessingException in Resolving RD", ske);
        }
        catch (Exception e)
        {
            hasErrors = true;
            if(paramPage != null)
              paramPage.putString("HasErrors", "True");
            oLog.error("Exception in Resolving RD", e);
        }
        finally
        {
        	// Remove the assembly context from the page and its parent after processing
            if(primaryPage != null && primaryPage.getIfPresent("AssemblyContext") != null)
        	{
            	primaryPage.remove("AssemblyContext");
        	}
        	// The parent page is cleaned too, so no AssemblyContext survives on the page that
        	// embeds this report.
        	if(primaryPage.getParentPage()!=null){
              	if(primaryPage.getParentPage().getIfPresent("AssemblyContext") != null)
            		primaryPage.getParentPage().remove("AssemblyContext");
        	}
        }
        
        if(paramPage == null){ 
            paramPage = thread.getPublicAPI().getParameterPage();
        }   
    	// Callers can set IgnoreObjCreation to resolve the page without generating SQL.
    	if(paramPage.getString("IgnoreObjCreation") != null && paramPage.getAsBoolean("IgnoreObjCreation"))
    		return;
    	
    	// Sub report pages are only resolved here; their SQL is not generated by this call. Any
    	// failure in the chain also prevents SQL generation.
    	if(!hasErrors && !primaryPage.getBoolean(".pyIsSubReport"))
    		RDSqlGenerator.getInstance(primaryPage, paramPage, thread);
    }
}
