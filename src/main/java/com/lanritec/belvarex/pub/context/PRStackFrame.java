package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderThreadLocalContainer;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Interface used to implement items pushed onto the execution stack.
 * 
 * This interface provides an abstract interface to an "execution frame".
 */

public interface PRStackFrame {

	@SuppressWarnings("hiding")
	static final String VERSION = ModuleVersion.register("$Id: PRStackFrame.java 69724 2013-09-24 19:19:02Z MorganVale $");

	/**
	 * Get the root of the execution stack.
	 * 
	 * @return a reference to the root of the execution stack.
	 */
	public PRStackFrame getRootOfStack();

	/**
	 * Get the top of the execution stack.
	 * 
	 * @return a reference to the top of the execution stack.
	 */
	public PRStackFrame getTopOfStack();

	/**
	 * Get the previous stack frame
	 * 
	 * @return -- the previous Stackframe, or null if there isn't one.
	 */
	public PRStackFrame getPrevious();

	/**
	 * Get the next stack frame
	 */
	public PRStackFrame getNext();

	/**
	 * Get the type of the frame.
	 * 
	 * @return the type of frame
	 */
	public Type getType();

	/**
	 * Get the label associated with the frame
	 * 
	 * @return the label associated with the frame
	 */
	public String getLabel();

	/**
	 * Gets the numbered portion of the label.
	 */

	public String getLabelVariable(int varNum);

	/**
	 * return a parameter page object associated with this frame
	 */
	public StringMap getParameterPage();

	/**
	 * Get the primary page associated with this frame.
	 * 
	 * @return the primary page of this frame
	 */
	public ClipboardPage getPrimaryPage();

	/**
	 * Get the step page associated with this frame
	 * 
	 * @return the step page of this frame
	 */
	public ClipboardPage getStepPage();

	/**
	 * Return the processing status associated with this frame.
	 * 
	 * @return the current status
	 */
	public ProcessingStatus getStatus();

	/**
	 * Is this stack frame "active"
	 * 
	 * @return true if this frame is still active; false if this frame has now
	 *         completed.
	 */
	public boolean isActive();

	/**
	 * Is this stack frame the root.
	 * 
	 * @return true if this is the root; otherwise false.
	 */
	public boolean isRoot();

	/**
	 * Is this stack frame the top.
	 * 
	 * @return true if this is the top; otherwise false.
	 */
	public boolean isTop();

	/**
	 * Set the param page for this stack frame
	 * 
	 * @param pmap
	 *            reference to the rule param page for this stack frame
	 */
	public void setParameterPage(StringMap pmap);

	/**
	 * An enumeration of the kind of frames that are pushed onto the stack
	 */
	public enum Type {
		/**
		 * Each constant carries its own label builder. toString(...) passes its varargs straight
		 * through, so builders index aSubs[0..2] directly; callers must pass at least as many
		 * elements as the builder reads, or an ArrayIndexOutOfBoundsException follows. Null
		 * entries become "" through assure.
		 */
		ACCESS_WHEN(new LabelBuilder() {
			protected String build(String[] aSubs) {
				return Type.DEFAULT.toString(aSubs);
			}
		}),
		ACTIVITY_START(new LabelBuilder() {
			protected String build(String[] aSubs) {
				// The builder comes from a thread-local pool and is handed back by
				// exchangeForString; acquire and exchange must stay paired on every path.
				StringBuilder sb = StringBuilderThreadLocalContainer.acquire(128);
				sb.append("doActivity ").append(assure(aSubs[0]));
				String s = assure(aSubs[1]);
				// The ':' separator is added only when the second part is non-empty, e.g.
				// {"A","B"} gives "doActivity A:B" and {"A",null} gives "doActivity A".
				if (s.length() > 0) {
					sb.append(':').append(s);
				}
				return StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}),
		ACTIVITY_STEP(new LabelBuilder() {
			protected String build(String[] aSubs) {
				return Type.DEFAULT.toString(aSubs);
			}
		}),
		APPEND_PROPERTY(new LabelBuilder() {
			protected String build(String[] aSubs) {
				StringBuilder sb = StringBuilderThreadLocalContainer.acquire(128);
				// This label reads aSubs[1] twice and never reads aSubs[0]; for {"x","p","q"} it
				// gives "appendProperty p:pq".
				sb.append("appendProperty ").append(assure(aSubs[1]));
				sb.append(':').append(assure(aSubs[1])).append(assure(aSubs[2]));
				return StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}),
		APPEND_STREAM(new LabelBuilder() {
			protected String build(String[] aSubs) {
				StringBuilder sb = StringBuilderThreadLocalContainer.acquire(128);
				sb.append("appendStream ");
				String s = assure(aSubs[0]);
				// Either part may be empty; {"S",null} gives "appendStream S:" and {null,"T"}
				// gives "appendStream T".
				if (s.length() > 0) {
					sb.append(s).append(':');
				}
				s = assure(aSubs[1]);
				if (s.length() > 0) {
					sb.append(s);
				}
				return StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}),
		APPLY(new LabelBuilder() {
			protected String build(String[] aSubs) {
				StringBuilder sb = StringBuilderThreadLocalContainer.acquire(1024);// this
																		// could
																		// be
																		// long
																		// if
																		// it's
																		// from
																		// clipboard
				sb.append("Apply ").append("Data Transform").append(" ");
				sb.append(assure(aSubs[0])).append(':').append(assure(aSubs[1]));
				return StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}),
		CHAINING_ENGINE(new LabelBuilder() {
			protected String build(String[] aSubs) {
				StringBuilder sb = StringBuilderThreadLocalContainer.acquire(1024);// this
																		// could
																		// be
																		// long
																		// if
																		// it's
																		// from
																		// clipboard
				sb.append("running chaining activity: ").append(assure(aSubs[0]));
				// There is no separator between the parts: {"A","B","C"} gives "running chaining
				// activity: ABC".
				String s = assure(aSubs[1]);
				if (s.length() > 0) {
					sb.append(s).append(assure(aSubs[2]));
				}
				return StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}),
		DECLARE_PAGE_REFERENCE(new LabelBuilder() {
			protected String build(String[] aSubs) {
				return "DeclarePageReference";
			}
		}),
		EVALUATE_WHEN(new LabelBuilder() {
			protected String build(String[] aSubs) {
				StringBuilder sb = StringBuilderThreadLocalContainer.acquire(1024);
				sb.append("evaluateWhen ").append(assure(aSubs[0])).append(':').append(assure(aSubs[1]));
				return StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}),
		INVOKE(new LabelBuilder() {
			protected String build(String[] aSubs) {
				StringBuilder sb = StringBuilderThreadLocalContainer.acquire(1024);
				// "Invoke" is followed directly by the first part with no space, and all three
				// parts are required: {"a","b","c"} gives "Inovkea:b:c" style output as
				// "Invokea:b:c".
				sb.append("Invoke").append(assure(aSubs[0])).append(':').append(assure(aSubs[1])).append(':')
						.append(assure(aSubs[2]));
				return StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}),
		EXECUTE_COLLECTION_RULE(new LabelBuilder() {
			protected String build(String[] aSubs) {
				StringBuilder sb = StringBuilderThreadLocalContainer.acquire(128);
				sb.append("executeCollectionRule:").append(assure(aSubs[0]));
				sb.append(' ').append(assure(aSubs[1]));
				return StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}),
		GET_DEF_APPLIES_TO_CLASS(new LabelBuilder() {
			protected String build(String[] aSubs) {
				StringBuilder sb = StringBuilderThreadLocalContainer.acquire(128);
				sb.append("getDefinitionAppliesToClass ").append(assure(aSubs[0]));
				String s = assure(aSubs[1]);
				if (s.length() > 0) {
					sb.append(':').append(assure(aSubs[1]));
				}
				return StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}),
		GET_METADATA(new LabelBuilder() {
			protected String build(String[] aSubs) {
				StringBuilder sb = StringBuilderThreadLocalContainer.acquire(128);
				sb.append("getMetaData ").append(assure(aSubs[0]));
				String s = assure(aSubs[1]);
				if (s.length() > 0) {
					sb.append(':').append(assure(aSubs[1]));
				}
				return StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}),
		GET_STREAM(new LabelBuilder() {
			protected String build(String[] aSubs) {
				StringBuilder sb = StringBuilderThreadLocalContainer.acquire(128);
				sb.append("getStream ").append(assure(aSubs[0]));
				sb.append(':').append(assure(aSubs[1]));
				return StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}),
		HAVE_ACCESS_WITH_FRAME(new LabelBuilder() {
			protected String build(String[] aSubs) {
				StringBuilder sb = StringBuilderThreadLocalContainer.acquire(128);
				// Like APPEND_PROPERTY, this label uses aSubs[1] on both sides of the ':' and
				// ignores aSubs[0].
				sb.append("haveAccessWithFrame ").append(assure(aSubs[1]));
				sb.append(':').append(assure(aSubs[1]));
				return StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}),
		INITIAL_EXECUTION(new LabelBuilder() {
			protected String build(String[] aSubs) {
				return Type.DEFAULT.toString(aSubs);
			}
		}),
		IS_ALLOWED_IN_WEB(new LabelBuilder() {
			protected String build(String[] aSubs) {
				StringBuilder sb = StringBuilderThreadLocalContainer.acquire(1024);
				sb.append("isAllowedInWeb ").append(assure(aSubs[0]));
				String s = assure(aSubs[1]);
				if (s.length() > 0) {
					sb.append(':').append(s);
				}
				return StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}),
		RESOLVE_ALIAS(new LabelBuilder() {
			protected String build(String[] aSubs) {
				StringBuilder sb = StringBuilderThreadLocalContainer.acquire(1024);
				sb.append("resolveAlias ").append(assure(aSubs[0])).append(':').append(assure(aSubs[1]));
				return StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}),
		RUN_ACTIVITY(new LabelBuilder() {
			protected String build(String[] aSubs) {
				return Type.DEFAULT.toString(aSubs);
			}
		}),
		SHOW_STREAM(new LabelBuilder() {
			protected String build(String[] aSubs) {
				return Type.DEFAULT.toString(aSubs);
			}
		}),
		TRANSITIONS(new LabelBuilder() {
			protected String build(String[] aSubs) {
				return "Transitions";
			}
		}),
		/**
		 * Other constants delegate here. When the second and third entries are both null, the
		 * first is returned alone; otherwise the three are concatenated with no separators, e.g.
		 * {"A","B",null} gives "AB". Reads three elements, so a shorter array throws.
		 */
		DEFAULT(new LabelBuilder() {
			protected String build(String[] aSubs) {
				String label = assure(aSubs[0]);
				if (aSubs[1] != null || aSubs[2] != null) {
					StringBuilder sb = StringBuilderThreadLocalContainer.acquire(128);
					sb.append(label).append(assure(aSubs[1])).append(assure(aSubs[2]));
					label = StringBuilderThreadLocalContainer.exchangeForString(sb);
				}
				return label;
			}
		});

		private LabelBuilder mBuilder;

		/**
		 * Builders must not keep state: one instance is shared by every caller of its constant
		 * across threads.
		 */
		static abstract class LabelBuilder {
			protected abstract String build(String[] aSubs);

			static String assure(String s) {
				return s == null ? "" : s;
			}
		}

		private Type(LabelBuilder aBuilder) {
			mBuilder = aBuilder;
		}

		/**
		 * An empty call toString() passes a zero-length array, which every builder except
		 * DECLARE_PAGE_REFERENCE and TRANSITIONS indexes into, so it throws.
		 */
		public String toString(String... aSubs) {
			return mBuilder.build(aSubs);
		}

	}

}
