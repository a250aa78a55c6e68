package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class is the base class for all generated data transform model rules.
 */
public abstract class AbstractModel extends AbstractFUASupport
{
    public static final String VERSION                  = ModuleVersion.register("$Id: AbstractModel.java 0 2019-10-10 14:59:55Z - $");

    public static final String COPYRIGHT                = "Copyright (c) 2014  Example Corp";

    public static final String EVENT_MODEL_BEGIN        = "Data Transform Begin";

    public static final String EVENT_MODEL_END          = "Data Transform End";

    public static final String EVENT_ACTION_BEGIN       = "Action Begin";

    public static final String EVENT_ACTION_END         = "Action End";

    /**
     * Must be set before actions start; actionEpilog pops from mContextStack only while this is
     * true.
     */
    boolean dataTransformBeingTraced = false;

    /**
     * Held between traceActionEnd and modelEpilog, which passes it on and then clears it.
     */
    private RuntimeException exception = null;

    /**
     * Used to keep track of the trace context for a data transform action.
     */
    private static class TraceContextStack
    {

        class Context
        {

            private Object source;
            private Object target;
            String actionName;
            String actionIndex;

            public String getActionIndex()
            {
                return actionIndex;
            }

            public String getActionName()
            {
                return actionName;
            }

            public Object getSource()
            {
                return source;
            }

            public Object getTarget()
            {
                return target;
            }

            public void setActionIndex( String actionIndex )
            {
                this.actionIndex = actionIndex;
            }

            public void setActionName( String actionName )
            {
                this.actionName = actionName;
            }

            public void setSource( Object source )
            {
                this.source = source;
            }

            public void setTarget( Object target )
            {
                this.target = target;
            }
        }

        private ArrayList<Context> mTraceContext = new ArrayList<>();
        public TraceContextStack()
        {
        }

        void pushTraceContext( String aActionNumber, String aActionName, Object source, Object target  )
        {
            Context traceContext = new Context();
            traceContext.setSource( source );
            traceContext.setTarget( target );
            traceContext.setActionName( aActionName );
            traceContext.setActionIndex( aActionNumber );

            mTraceContext.add( traceContext );
        }

        Context popTraceContext()
        {
            if ( !isEmpty() )
            {
                return mTraceContext.remove( mTraceContext.size() - 1 );
            }

            return null;
        }

        Context peekTraceContext()
        {
            if ( !isEmpty() )
            {
                return mTraceContext.get( mTraceContext.size() - 1 );
            }

            return null;
        }

        boolean isEmpty()
        {
            return mTraceContext.isEmpty();
        }

        int size()
        {
            return mTraceContext.size();
        }
    }


    private TraceContextStack mContextStack = null;

    /*
     * Same as the call with additionalInfo, without additional info.
     */
    protected void actionProlog(RuleTraceInfo aRuleInUse, String aActionNumber, String aActionName,
            Object aActionSource, Object aActionTarget)
    {
        actionProlog(  aRuleInUse, aActionNumber,  aActionName, aActionSource, aActionTarget, null);
    }

    /*
     * Remembers the action on the trace context stack while the data transform is traced,
     * then reports the start of the action.
     */
    protected void actionProlog(RuleTraceInfo aRuleInUse, String aActionNumber, String aActionName,
            Object aActionSource, Object aActionTarget, Map additionalInfo )
    {
        // The stack is created on first traced action, so it stays null for untraced runs.
        if ( dataTransformBeingTraced )
        {
            if ( mContextStack == null )
            {
                mContextStack = new TraceContextStack();
            }
            mContextStack.pushTraceContext( aActionNumber, aActionName, aActionSource, aActionTarget );
        }

        pega.modelActionProlog(aRuleInUse, aActionNumber, aActionName, aActionSource, aActionTarget, additionalInfo);
    }

    protected void actionEpilog(RuleTraceInfo aRuleInUse, String aActionNumber, String aActionName,
            Object aActionSource, Object aActionTarget)
    {
        actionEpilog(  aRuleInUse,  aActionNumber,  aActionName, aActionSource, aActionTarget, null);
    }
    protected void actionEpilog(RuleTraceInfo aRuleInUse, String aActionNumber, String aActionName,
            Object aActionSource, Object aActionTarget, Map additionalInfo )
    {
        if ( dataTransformBeingTraced )
        {
            // Assumes a matching traced prolog ran; if tracing is switched on between the two
            // calls the stack may be null and this throws.
            mContextStack.popTraceContext();
        }
        pega.modelActionEpilog(aRuleInUse, aActionNumber, aActionName, aActionSource, aActionTarget, additionalInfo, null);
    }

    /**
     * Ends the traced actions that were begun but not yet ended, stopping at the
     * named action, which stays open.
     *
     * @param aActionName Name of the action to stop at. If null, all begun but not yet
     * ended actions are ended.
     * @param exception Exception that is being thrown that will cause the current action to end
     */
    protected void traceActionEnd(RuleTraceInfo aRuleInUse, String aActionName, RuntimeException exception)
    {
        this.exception = exception;
        if ( mContextStack != null )
        {
            // Actions are ended newest first, each reported with the exception. On reaching the
            // named action it is pushed back and the loop stops, so that action and any older ones
            // stay open.
            while (  !mContextStack.isEmpty() )
            {
                TraceContextStack.Context context = mContextStack.popTraceContext();
                Object source = context.getSource();
                Object target = context.getTarget();
                String actionName = context.getActionName();
                String actionIndex = context.getActionIndex();

                // Action names must not be null here, since equals is called on the stored name.
                if ( aActionName != null && actionName.equals( aActionName ) )
                {
                    mContextStack.pushTraceContext( actionIndex, actionName, source, target );
                    break;
                }
                pega.modelActionEpilog(aRuleInUse, actionIndex, actionName, source, target, null, exception );
            }
        }
    }

    /**
     * Reports the end of the model rule, with the exception recorded by traceActionEnd
     * if any, and clears that exception.
     *
     * @param aTraceInfo trace info of the model rule
     */
    protected void modelEpilog(RuleTraceInfo aTraceInfo)
    {
        // The exception is cleared even if reporting fails, so it is not passed to a later model
        // epilog.
        try {
            pega.modelEpilog(aTraceInfo, exception);
        }finally {
            exception = null;
        }
    }


    public boolean isDataTransformBeingTraced() {
        return dataTransformBeingTraced;
    }

    public void setDataTransformBeingTraced(boolean dataTransformBeingTraced)
    {
        this.dataTransformBeingTraced = dataTransformBeingTraced;
    }

}
