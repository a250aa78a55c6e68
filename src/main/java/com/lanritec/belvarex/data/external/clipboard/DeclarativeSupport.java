/*
 * Provides static entry points for auto-chain and expression-target checks. Every call is
 * forwarded to one StaticI implementation, which is fetched from the engine provider when the
 * class initializes. Each public method is therefore a single delegation, with no logic or state
 * of its own beyond that shared reference. The implementation's answer is returned unchanged.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

public class DeclarativeSupport {
	private static final String VERSION = ModuleVersion
			.register("$Id: DeclarativeSupport.java 16561 2011-11-02 14:00:45Z JordanReed $");
	private static StaticI si;

	static {
		// If this lookup throws, class initialization fails with ExceptionInInitializerError, and
		// later uses of the class fail with NoClassDefFoundError. A null result shows up instead
		// as a NullPointerException at the first delegating call.
		si = PREngineProvider.getData().getDeclarativeSupportStaticCaller();
	}

	public static final List getAutoChainCandidates(IPRThread aThread,
			String aClassName, String aPropertyName) {
		return si.getAutoChainCandidates(aThread, aClassName, aPropertyName);
	}

	public static final boolean isAutoChainMatch(IPRThread aThread,
			ClipboardPage aTopLevelPage, ClipboardProperty aChainCheck,
			AtomicChangeReference aCandidate) {
		return si.isAutoChainMatch(aThread, aTopLevelPage, aChainCheck,
				aCandidate);
	}

	public static final boolean isExpressionTarget(IPRThread aThread,
			ClipboardPage aTopLevelPage, ClipboardProperty aChainCheck,
			AtomicChangeReference aCandidate) {
		return si.isExpressionTarget(aThread, aTopLevelPage, aChainCheck,
				aCandidate);
	}

	public static final boolean doesTargetMatchReference(IPRThread aThread,
			String aTopLevelPageClass, String aPropertyReference,
			AtomicChangeReference aCandidate) {
		return si.doesTargetMatchReference(aThread, aTopLevelPageClass,
				aPropertyReference, aCandidate);
	}

	/**
	 * Inside this class the simple name StaticI means this nested interface, which shadows the
	 * package-level StaticI of the same package.
	 */
	public interface StaticI {
		public List getAutoChainCandidates(IPRThread aThread,
				String aClassName, String aPropertyName);

		public boolean isAutoChainMatch(IPRThread aThread,
				ClipboardPage aTopLevelPage, ClipboardProperty aChainCheck,
				AtomicChangeReference aCandidate);

		public boolean isExpressionTarget(IPRThread aThread,
				ClipboardPage aTopLevelPage, ClipboardProperty aChainCheck,
				AtomicChangeReference aCandidate);

		public boolean doesTargetMatchReference(IPRThread aThread,
				String aTopLevelPageClass, String aPropertyReference,
				AtomicChangeReference aCandidate);
	}
}
