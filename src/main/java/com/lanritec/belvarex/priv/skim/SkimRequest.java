/*
 * Packages one or more skim inputs into a request of type SKIM. Callers use builder(), add inputs,
 * set the caller type, thread and log page, and then call build(). The constructor copies the
 * builder's state and fixes the flags so that exceptions are thrown back and the move log is
 * persisted.
 */
package com.lanritec.belvarex.priv.skim;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Skim request.
 */
@SuppressWarnings("serial")
public final class SkimRequest extends RequestIN<SkimInputComposition> {
	public static final String VERSION = ModuleVersion.register("$Id: SkimRequest.java 0 2019-10-10 14:59:50Z - $");

	/**
	 * Construct Skim Request.
	 */
	public SkimRequest(Builder builder){
		setThrowExceptionBack(true);
		setRequestType(RequestType.SKIM);
		setPersistMoveLog(true);
		setCallerType(builder.callerType);
		setPRThread(builder.thread);
		setLogPage(builder.logPage);
		// The set is copied into a list that keeps the insertion order.
		setQueryObjects(new ArrayList<>(builder.skimInputs));
	}

	public static Builder builder(){
		return new Builder();
	}

	public static final class Builder{
		private ClipboardPage logPage;
		private PRThread thread;
		private CallerType callerType;
		/**
		 * A linked set keeps inputs in the order they were added. Adding the same instance twice
		 * keeps one copy, since the composition class does not override equals.
		 */
		private Set<SkimInputComposition> skimInputs = new LinkedHashSet<>();

		private Builder(){}

		public Builder addSkimInput(SkimInputComposition skimInput){
			EmptyUtils.validateNotNull(skimInput, "SkimInput is required.");
			skimInputs.add(skimInput);
			return this;
		}
		public Builder withThread(PRThread thread){
			this.thread = thread;
			return this;
		}
		public Builder withCallerType(CallerType callerType){
			this.callerType = callerType;
			return this;
		}
		public Builder withLogPage(ClipboardPage logPage){
			this.logPage = logPage;
			return this;
		}
		public SkimRequest build() {
		    // With no thread given, the one from ThreadContainer is used; the caller type has no
		    // fallback and must be set.
		    if(EmptyUtils.isNull(thread))
				thread = ThreadContainer.get();
			EmptyUtils.validateNotNull(callerType, "CallerType is required.");
			return new SkimRequest(this);
		}

	}

	/* (non-Javadoc)
	 * @see RequestIN#validate()
	 */
	public void validate() throws PRException {
	}
	
	
	
	@Override
	public String toString() {
		final StringBuilder inputs = new StringBuilder();
		// Inputs are concatenated with no separator between them.
		for(SkimInputComposition skimInput : getQueryObjects()){
			inputs.append(skimInput.toString());
		}
		return inputs.toString();
	}
}
