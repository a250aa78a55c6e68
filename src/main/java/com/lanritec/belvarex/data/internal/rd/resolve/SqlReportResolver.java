/*
 * Runs a report definition through an ordered chain of Resolver steps that each change the same
 * ReportContent in place, then returns that content. In validation mode each step's name becomes
 * the current validation section with a fresh message list before the step runs. Failures are
 * recorded in the content's messages and the error log, then rethrown, with unexpected exception
 * types wrapped in UnexpectedResolveReportException. The default chain comes from
 * getListOfResolvers, and its list order is the execution order.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.query.ContentResolver;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.convert.ReportContentJSONConverter;
import com.lanritec.belvarex.data.internal.rd.service.ClassInformationService;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.ArrayList;
import java.util.List;

public class SqlReportResolver implements ContentResolver<ReportContent> {

	private static final String VERSION = ModuleVersion.register("$Id: SqlReportResolver.java 188624 2016-04-21 05:09:32Z ExampleUser $");
	static final LogHelper oLog = new LogHelper(SqlReportResolver.class);

	private List<Resolver> resolvers;

	/**
	 * Builds the full chain, including both security policy resolvers.
	 */
	public SqlReportResolver() {
		this.resolvers = getListOfResolvers(false);
	}

	/**
	 * Stores the given list and runs it in its iteration order.
	 */
	public SqlReportResolver(List<Resolver> resolvers) {
		this.resolvers = resolvers;
	}

	@Override
	public ReportContent resolve(ReportContent content, ParameterPage paramPage, PRThread thread) {
		try {
			// Apply the resolution rules
			for (Resolver resolver : resolvers) {
				final String resolverName = resolver.getName();
				// put replaces any earlier message list under the same name with an empty one.
				if (content.isValidationMode()) {
					content.getValidationContent().setCurrentSection(resolverName);
					content.getValidationContent().getValidationMsg().put(resolverName, new ArrayList<>());
				}
				resolver.resolve(content, paramPage, thread);
				// After any step, this flag ends the chain early; later resolvers do not run, but
				// the content is still returned.
				if (content.getBasicInfo().skipWhenPolicyNotFound())
					break;
			}
		}
        catch (DistinctsExecutionSuccess su) {
            throw su;
        }
		catch (UserResolveReportException ex) {
			logException(ex, content);
			throw ex;
		}
		catch (UnexpectedResolveReportException ex) {
			logException(ex, content);
			throw ex;
		}
		catch (Exception ex) {
			logException(ex, content);
			// Set-query sub-reports whose parent is not a metadata union are wrapped using the
			// extra 0 argument; all other cases use the single-argument wrapper.
			if(content.getBasicInfo().isSetQuery() && !content.getBasicInfo().getParent().getBasicInfo().isMetadataUnion()){
				throw new UnexpectedResolveReportException(0, ex);
			}else{
				throw new UnexpectedResolveReportException(ex);
			}
		}
		return content;
	}

	/**
	 * The exception message is added to the content's messages even when it is null; the JSON dump
	 * of the content is written only at debug level.
	 */
	private void logException(Exception ex, ReportContent content) {
		content.getMessages().add(ex.getMessage());
		oLog.error("An error occured during resolving the report definition - " + ex.getMessage(), ex);
		if (oLog.isDebugEnabled()) {
			oLog.debug("Error trace: ", ex);
			oLog.debug("Report content: " + ReportContentJSONConverter.from(content));
		}
	}

	/**
	 * Passing true omits SecurityPolicyResolver and PropertySecurityPolicyResolver only; all other
	 * steps, including SecurityResolver, keep the same relative order.
	 */
	public static List<Resolver> getListOfResolvers(boolean skipSecurityResolution) {
		List<Resolver> resolvers = new ArrayList<>();
		resolvers.add(new ClassResolver(new ClassInformationService()::updateClassInformation));
		resolvers.add(new SetQueryGenerationResolver());
		if (!skipSecurityResolution) {
			resolvers.add(new SecurityPolicyResolver());
			resolvers.add(new PropertySecurityPolicyResolver());
		}
		resolvers.add(new SetQueryResolver());
		resolvers.add(new SubReportResolver());
		resolvers.add(new AssociationResolver());
		resolvers.add(new KeyPropertiesResolver());
		resolvers.add(new ListResolver());
		resolvers.add(new GroupResolver());
		resolvers.add(new AggregateResolver());
		resolvers.add(new RankResolver());
		// Runs after ListResolver, GroupResolver, AggregateResolver and RankResolver in this
		// chain.
		resolvers.add(new SetQueryValidationResolver());
		resolvers.add(new IndexResolver());
		resolvers.add(new LinkResolver());
		resolvers.add(new FiltersResolver());
		resolvers.add(new HavingResolver());
		resolvers.add(new DistinctsCacheResolver());
		resolvers.add(new ApproximationResolver());
		resolvers.add(new JoinsResolver());
		resolvers.add(new InsertResolver());
		resolvers.add(new RuntimeResolver());
		resolvers.add(new AppContextResolver());
		resolvers.add(new RuleResolutionResolver());
		resolvers.add(new SecurityResolver());
		resolvers.add(new FinalizeResolver());
		return resolvers;
	}

	/**
	 * Returns null for every thread and class name.
	 */
	@Override
	public String policyFilterResolver(PRThread thread, String className) {
		return null;
	}
}
