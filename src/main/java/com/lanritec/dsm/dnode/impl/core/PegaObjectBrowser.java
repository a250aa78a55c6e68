/*
 * Builds a browse page of class Code-Pega-List for an object class and row limit, then enumerates
 * the matching rows batch by batch. A Builder subclass adds search conditions or a content page,
 * and execute returns an Iterable whose iterators each run the query on creation. They run it
 * again whenever the current batch is drained while the browse page's pxMore flag is true. Each
 * batch is copied out of pxResults, the property is cleared unless it is a DSMClipboardProperty,
 * and rows are handed out through ClipboardPageAdapter.
 */
package com.lanritec.dsm.dnode.impl.core;

import com.google.common.base.Throwables;
import com.lanritec.decision.dsm.strategy.clipboard.DSMClipboardProperty;
import com.lanritec.dsm.dnode.util.ClipboardPageAdapter;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility which uses internal browse rules to aid in enumerating the results of
 * ABO.
 * 
 */
public class PegaObjectBrowser {
	private static final Logger log = LoggerFactory.getLogger(PegaObjectBrowser.class);
	/**
	 * Value written to pyMaxRecords when limit is never called on a builder.
	 */
	private static final int DEFAULT_BROWSE_PAGE_SIZE = 500;

	public static BuilderWithWhereClause getBuilderWithWhereClause(String appliesToClass) {
		return new BuilderWithWhereClause(appliesToClass);
	}

	public static BuilderWithSimpleSelectWhereClause getBuilderWithSimpleSelectWhereClause(String appliesToClass) {
    return new BuilderWithSimpleSelectWhereClause(appliesToClass);
  }

	private final ClipboardPage browsePage;
	/**
	 * Null when built without a content page; getResult then lists the browse page directly
	 * instead of running generated SQL.
	 */
	private final ClipboardPage contentPage;

	public PegaObjectBrowser(ClipboardPage browsePage) {
		this.browsePage = browsePage;
		this.contentPage = null;
	}

	public PegaObjectBrowser(ClipboardPage browsePage, ClipboardPage contentPage) {
		this.browsePage = browsePage;
		this.contentPage = contentPage;
	}

	/**
	 * Each call to iterator creates a new PageIterator, which queries at once, so iterating twice
	 * runs the query twice against the same browse page.
	 */
	public Iterable<ClipboardPage> execute(final PublicAPI tools) {
		return new Iterable<ClipboardPage>() {

			@Override
			public Iterator<ClipboardPage> iterator() {
				return new PageIterator(tools);
			}

		};
	}

	private class PageIterator implements Iterator<ClipboardPage> {

		private final PublicAPI tools;
		private List<ClipboardProperty> results;
		private Iterator<ClipboardProperty> iterator;

		/**
		 * The first batch is fetched eagerly, so database errors surface as soon as iteration
		 * starts.
		 */
		private PageIterator(PublicAPI tools) {
			this.tools = tools;
			this.results = getResult(tools);
			this.iterator = results.iterator();
		}

		@Override
		public boolean hasNext() {
			boolean result;
			// Once the batch is drained, pxMore decides whether another query runs; if that
			// refetch returns no rows, this call returns false even though pxMore was true.
			if (!iterator.hasNext()) {
				if (browsePage.getBoolean("pxMore")) {
					results = getResult(tools);
					iterator = results.iterator();
					result = iterator.hasNext();
				} else {
					result = false; // page has no more records
				}
			} else {
				result = true; // next in page
			}
			return result;
		}

		@Override
		public ClipboardPage next() {
			// Relies on hasNext to refill the batch; calling next past the end of a batch without
			// hasNext throws NoSuchElementException from the list iterator.
			ClipboardProperty next = iterator.next();
			return ClipboardPageAdapter.adapt(tools, next.getPageValue());
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@SuppressWarnings("deprecation")
		private List<ClipboardProperty> getResult(PublicAPI tools) {
			try {
				// get internal abo
				if (contentPage == null) {
					tools.getDatabase().list(browsePage, false);
				} else {
					// dynamic sql with abo result page
					PegaAPI pega = (PegaAPI) tools;
					// Generated SQL runs inside a new stack frame with an empty parameter page,
					// popped in finally so a failing query does not leave it pushed; tools must be
					// a PegaAPI here for the cast.
					PRStackFrame frame = pega.pushStackFrame(new ParameterPage(), true, false, PRStackFrame.Type.DEFAULT);
					try {
						String select = ContentBuilder.getListSelectClause(contentPage);
						String from = ContentBuilder.getFromClause(contentPage);
						String where = ContentBuilder.getWhereClause(contentPage);
						// The clauses are joined as returned, so any spacing between them must
						// come from ContentBuilder.
						String sql = select + from + where;
						log.debug("Executing query [{}]", sql);
						tools.getDatabase().executeRDB(sql, browsePage);
					} finally {
						pega.popStackFrame(frame, false);
					}
				}
				// get abo result page
				ClipboardProperty results = browsePage.getProperty("pxResults");

				// Rows are copied out before pxResults is cleared below, so the returned batch
				// does not depend on the property afterwards.
				List<ClipboardProperty> resultList = copyAsList(results);
				// clear result from browse page if results is not dsm property
				
				if (!(results instanceof DSMClipboardProperty)){
					// Clearing stops the next getResult call from seeing rows of an earlier batch;
					// DSM properties are left untouched.
					results.clearValue();
				}
				return resultList;
			} catch (DatabaseException e) {
				// DatabaseException is checked, so it is rethrown unchecked to fit the Iterator
				// methods that end up calling this.
				throw Throwables.propagate(e);
			}
		}

	}

	private List<ClipboardProperty> copyAsList(ClipboardProperty results) {
		List<ClipboardProperty> resultsList = new ArrayList<ClipboardProperty>();
		Iterator<ClipboardProperty> iter = results.iterator();
		while(iter.hasNext()){
			resultsList.add(iter.next());
		}
		return resultsList;
	}

	public static abstract class Builder {
		protected long maxRecords = DEFAULT_BROWSE_PAGE_SIZE;
		protected final String appliesTo;

		public Builder(String appliesToClass) {
			this.appliesTo = appliesToClass;
		}

		public Builder limit(long maxRecords) {
			this.maxRecords = maxRecords;
			return this;
		}

		public PegaObjectBrowser build() {
			return build(ThreadContainer.get().getPublicAPI());
		}

		public PegaObjectBrowser build(PublicAPI tools) {
			if (tools == null) {
				throw new PRRuntimeException("Could not get PublicAPI from the context");
			}
			// Every build creates a fresh browse page, so one builder can produce several
			// independent browsers.
			ClipboardPage newBrowsePage = tools.createPage("Code-Pega-List", "");
			newBrowsePage.putString("pyObjClass", appliesTo);
			newBrowsePage.putString("pyMaxRecords", String.valueOf(maxRecords));
			return prepareAndBuild(tools, newBrowsePage);
		}

		protected abstract PegaObjectBrowser prepareAndBuild(PublicAPI tools, ClipboardPage newBrowsePage);

	}

	@SuppressWarnings("deprecation")
	public static class BuilderWithWhereClause extends Builder {
		/**
		 * Arrays hash by identity, so the same condition added twice is stored twice, and the
		 * order written to the page is not insertion order.
		 */
		private final Set<String[]> conditions = new HashSet<String[]>();
		/**
		 * Keyed by field, so a second whereIn on the same field replaces the earlier values.
		 */
		private final Map<String, String[]> inConditions = new HashMap<String, String[]>();

		public BuilderWithWhereClause(String appliesToClass) {
			super(appliesToClass);
		}

		public BuilderWithWhereClause where(String field, ListCondition.Operator operator, String constrainingValue) {
			conditions.add(new String[] { field, operator.toString(), constrainingValue });
			return this;
		}

		public BuilderWithWhereClause whereIn(String field, String... constrainingValues) {
			inConditions.put(field, constrainingValues);
			return this;
		}

		/**
		 * Stores a two-element array, so prepareAndBuild writes no pyConditionValue1 for this
		 * condition.
		 */
		public BuilderWithWhereClause where(String field, ListCondition.Operator operator) {
			conditions.add(new String[] { field, operator.toString() });
			return this;
		}

		@Override
		public PegaObjectBrowser prepareAndBuild(PublicAPI tools, ClipboardPage newBrowsePage) {
			for (String[] condition : conditions) {
				ClipboardPage newConditions = newBrowsePage.getProperty("pyCondition").getPageValue(-1);
				newConditions.putString("pyConditionFieldName", condition[0]);
				newConditions.putString("pyConditionOperation", condition[1]);
				if (operatorIsBinary(condition)) {
					newConditions.putString("pyConditionValue1", condition[2]);
				}
			}
			// IN conditions are written after all plain conditions, each value appended to
			// pyConditionValueList in the order passed to whereIn.
			for (Map.Entry<String, String[]> condition : inConditions.entrySet()) {
				String field = condition.getKey();
				String[] values = condition.getValue();
				ClipboardPage newConditions = newBrowsePage.getProperty("pyCondition").getPageValue(-1);
				newConditions.putString("pyConditionFieldName", field);
				newConditions.putString("pyConditionOperation", ListCondition.Operator.IN.toString());
				for (String value : values) {
					newConditions.getProperty("pyConditionValueList").add(value);
				}
			}
			return new PegaObjectBrowser(newBrowsePage);
		}

		private boolean operatorIsBinary(String[] condition) {
			return condition.length == 3;
		}
	}

	@SuppressWarnings("deprecation")
  public static class BuilderWithSimpleSelectWhereClause extends Builder {
	  
    /**
     * Source page whose appliesTo, typeName, pySelectClause and pyWhere are copied into a new page
     * at build time; if never set, the browser lists the browse page directly.
     */
    private ClipboardPage contentPage;

    public BuilderWithSimpleSelectWhereClause(String appliesToClass) {
      super(appliesToClass);
          
    } 

    public BuilderWithSimpleSelectWhereClause contentPage(ClipboardPage contentPage){
      this.contentPage = contentPage;      
      return this;
    }

    @Override
    public PegaObjectBrowser prepareAndBuild(PublicAPI tools, ClipboardPage newBrowsePage) {
      if(contentPage != null){
        ClipboardPage newContentPage = tools.createPage("pxDsmDmsx20ParametrizedUtil",
            "");
        copyContentPageFromTemplate(newContentPage);
        return new PegaObjectBrowser(newBrowsePage, newContentPage);
      }else{
        return new PegaObjectBrowser(newBrowsePage);
      }     
    }
   
    private void copyContentPageFromTemplate(ClipboardPage newContentPage) {
          // Template values for pyTemplateName, pyScratch and Descending come from the STD0
          // instance of VA-Dsm-DmsContent-x20-StandardUtil, read through the thread's PublicAPI
          // rather than the tools passed to prepareAndBuild.
          ClipboardPage readContentPageTemplate = ((PegaAPI) ThreadContainer.get()
                .getPublicAPI()).readPage("STD0", "VA-Dsm-DmsContent-x20-StandardUtil");
          
          // Example: appliesTo Data-Customer with typeName Accounts yields FROM
          // Data-Customer.Accounts.
          String from = "FROM " + contentPage.getProperty("appliesTo").getStringValue()
                  + "." + contentPage.getProperty("typeName").getStringValue();
      newContentPage.getProperty("typeName").setValue("SimpleSel");

          newContentPage.getProperty("pySelectClause").setValue(contentPage.getProperty("pySelectClause"));
          newContentPage.getProperty("pyFromClause").setValue(from);

          String whereClause = contentPage.getProperty("pyWhere").getStringValue();
          // A null or blank where clause is replaced by the literal true, so the copied where
          // clause is never empty.
          if (whereClause != null && !whereClause.trim().isEmpty()) {
            newContentPage.getProperty("pyWhere").setValue(whereClause);
          }else{
            newContentPage.getProperty("pyWhere").setValue("true");
          }
          
          newContentPage.getProperty("pyTemplateName").setValue(readContentPageTemplate.getProperty("pyTemplateName").getStringValue());
          newContentPage.getProperty("pyScratch").setValue(readContentPageTemplate.getProperty("pyScratch"));
          newContentPage.getProperty("Descending").setValue(readContentPageTemplate.getProperty("Descending"));

    } 
	}

}
