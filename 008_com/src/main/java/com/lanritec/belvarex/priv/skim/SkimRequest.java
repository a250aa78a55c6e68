/*
 * Builds a skim request through a fluent Builder: builder() hands out an empty Builder, the set
 * and add calls fill it, and build() passes it to the constructor, which copies its values into
 * the RequestIN superclass. The request is fixed to the SKIM type, throws its exceptions back and
 * persists its move log, and toString joins the text of its inputs.
 */
package com.lanritec.belvarex.priv.skim;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.Requestor;
import com.lanritec.belvarex.pub.reqres.RequestIN;

import java.util.ArrayList;

public final class SkimRequest extends RequestIN<SkimInputComposition>
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    public static class Builder extends Object
    {
    	private Requestor				_Callee;
    	private PRThread				_Caller;
        private ClipboardPage                   _logPage;
        private ArrayList<SkimInputComposition> _SkimInput  = new ArrayList<>();
        
        /**
         * Private, so outside code can reach a Builder only through builder(), and the public
         * constructor can only be fed one made there.
         */
        private Builder()
        {
            
        }
        
        public Builder setCallee(Requestor aCallee)
        {
            _Callee = aCallee;
            return this;
        }
        
        public Builder setCaller(PRThread aCaller)
        {
            _Caller = aCaller;
            return this;
        }
        
        public Builder setLogPage(ClipboardPage aLogPage)
        {
            _logPage = aLogPage;
            return this;
        }
        
        public Builder add(SkimInputComposition aSkimInput)
        {
            this._SkimInput.add(aSkimInput);
            return this;
        }
        
        public SkimRequest build()
        {
            return new SkimRequest(this);
        }
    }
    
    public static Builder builder()
    {
        return new Builder();
    }
    
    public SkimRequest(Builder builder)
    {
    	super();
    	
		setThrowExceptionBack(true);
		setRequestType(RequestType.SKIM);
		setPersistMoveLog(true);
		setCallerType(builder._Callee);
		setPRThread(builder._Caller);
		setLogPage(builder._logPage);
		// The list is copied, so inputs added to the same Builder after build() do not reach this
		// request.
		setQueryObjects(new ArrayList<>(builder._SkimInput));
    }
    
    // Skim requests need no validation.
    @Override
    public void validate() throws PRException
    {
    }
    
    @Override
    public String toString()
    {
        // Inputs are joined with no separator, e.g. inputs printing "A" and "B" give "AB"; with no
        // inputs the result is an empty string.
        StringBuilder inputs = new StringBuilder();
        
        for (SkimInputComposition skimInput : getQueryObjects())
        {
            inputs.append(skimInput.toString());
        }
        
        return inputs.toString();
    }
}
