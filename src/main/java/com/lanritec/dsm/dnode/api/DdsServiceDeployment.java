/*
 * Builds the cluster membership view for the DDS service by combining the delegate's member states
 * with the hosts known to the driver session, and reports whether any usable server node exists.
 * For an external cluster the delegate is skipped: the view comes from driver hosts alone, falling
 * back to one unreachable entry annotated with a ping failure. Otherwise driver hosts are merged
 * in only when some member is NORMAL. The data-center and rack lookups query system.local through
 * the shared session cache rather than through ddsService.
 */
package com.lanritec.dsm.dnode.api;

import com.datastax.driver.core.Host;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Row;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.dds.service.CassandraSessionCache;
import com.lanritec.dsm.dnode.api.prpc.service.DelegatingServiceDeployment;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraSettingsProvider;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ServiceDeployment implementation for DDS. There is very little to implement here, since DDS builds on top of
 * PRPC, but we still need to override 1 single method.
 */
public class DdsServiceDeployment extends DelegatingServiceDeployment {

	private static final Logger log = LoggerFactory.getLogger(DdsServiceDeployment.class);

  /**
   * Id given to members built from driver hosts or configuration rather than taken from the
   * delegate.
   */
  private static final String EXTERNAL_NODE = "EXTERNAL NODE";

  /**
   * Cheap query used only to test whether an external cluster answers.
   */
  private static final String PING_QUERY = "select * from system.local LIMIT 1";

	private static final String GET_DATACENTER_QUERY = "select data_center from system.local";

  private static final String GET_RACK_QUERY = "select rack from system.local";

  private final DdsService ddsService;

	public DdsServiceDeployment(final DdsService ddsService, final ServiceDeployment delegate) {
		super(delegate);

		this.ddsService = ddsService;
	}

	@Override
	public ImmutableSet<MemberInfo> getClusterState( final PublicAPI tools ) {
		// Start time for the debug timing in finally, which is logged on both return and
		// exception.
		long now = System.currentTimeMillis();
		try {
      if (this.ddsService.getConfiguration() != null) {
        DdsServiceConfiguration configuration = this.ddsService.getConfiguration();
        if (configuration.isClusterExternal()) {
          // An empty input means every driver host becomes a new external member.
          ImmutableSet<MemberInfo> infos = addHostsFromDriver(ImmutableSet.of());
          if (infos.isEmpty()) {
            // The set is empty when the driver reports no hosts. It is also empty when reading
            // hosts fails, because the error is attached to each member of an empty set.
            return createOneExternalUnreachableNode(configuration);
          } else {
            return infos;
          }
        }
      }
      ImmutableSet<MemberInfo> originalState = super.getClusterState( tools );
      boolean atLeastOneNormal = atLeastOneNormal(originalState);
      // When no member is NORMAL, the delegate's view is returned without any driver hosts.
      return atLeastOneNormal ? addHostsFromDriver(originalState) : originalState;
		} finally {
			log.debug( "DDS cluster state refreshed in {}ms", System.currentTimeMillis() - now );
		}
	}

  /**
   * The address shows only the first configured host, so {"h1","h2"} gives "h1,...". The ping runs
   * synchronously, and any exception it returns is attached to the entry.
   */
  private ImmutableSet<MemberInfo> createOneExternalUnreachableNode(DdsServiceConfiguration configuration) {
    MemberInfo.Builder info = DdsMemberInfo.newBuilder()
        .withState(MemberInfo.MemberState.UNREACHABLE)
        .withAddress(formatHosts(configuration.getCassandraHosts()))
        .withPrpcId(EXTERNAL_NODE)
        .withServerMode(true)
        .withExternalNode(true);
    Exception exception = pingExternalCassandra();
    if (exception != null) {
      info.withErrorStackTrace(exception).withErrorMessage(exception.getMessage());
    }
    return ImmutableSet.of(info.build());
  }

	public String getCassandraDataCenter() {
		try {
			ResultSet results = CassandraSessionCache.getInstance().getSession().execute(GET_DATACENTER_QUERY);
			// Takes the first row only. An empty result throws, and the exception is logged and
			// rethrown to the caller.
			Row row = results.all().get(0);
			//should be single data center
			return row.getString(0);
		} catch (Exception ex) {
			log.error("Unable to retrieve Cassandra data center name", ex);
			throw ex;
		}
	}

  public String getCassandraRack() {
    try {
      ResultSet results = CassandraSessionCache.getInstance().getSession().execute(GET_RACK_QUERY);
      // Same pattern as the data-center lookup: the first row only, with failures logged and
      // rethrown.
      Row row = results.all().get(0);
      //should be single rack
      return row.getString(0);
    } catch (Exception ex) {
      log.error("Unable to retrieve Cassandra rack name", ex);
      throw ex;
    }
  }

	private boolean atLeastOneNormal( final ImmutableSet<MemberInfo> originalState ) {
		// An empty set gives false.
		return originalState.stream()
        .anyMatch( input -> input.getState() == MemberInfo.MemberState.NORMAL );
	}

	/**
	 * If reading driver metadata fails, no hosts are added. The input members are returned with
	 * the exception attached as stack trace and message.
	 */
	private ImmutableSet<MemberInfo> addHostsFromDriver( final ImmutableSet<MemberInfo> state ) {
		try {
      Set<Host> hosts = this.ddsService.getSession().getCluster().getMetadata().getAllHosts();
      return addHostsFromDriver(state, hosts);
    } catch (Exception e) {
			return state.stream()
          .map( input -> MemberInfo.newBuilder( input).withErrorStackTrace(e).withErrorMessage(e.getMessage()).build() )
          .collect(Collectors.collectingAndThen(Collectors.toSet(), ImmutableSet::copyOf));
		}
	}

  private ImmutableSet<MemberInfo> addHostsFromDriver(final ImmutableSet<MemberInfo> state, Set<Host> hosts) {
    // Members are grouped by address, so several members at one address are all matched against
    // the same host.
    ArrayListMultimap<String, MemberInfo> members = ArrayListMultimap.create();
    for (MemberInfo info: state) {
      members.put(info.getAddress(), info);
    }
    for (final Host host : hosts) {
      // Matching is by exact string equality with the host's IP address text.
      final List<MemberInfo> existingMembers = members.get(host.getAddress().getHostAddress());
      if (existingMembers.isEmpty()) {
        // The driver sees a database node that is not in the cluster state; add it as an external node
        // whose state follows the driver's view of the host.
        MemberInfo.Builder info = DdsMemberInfo.newBuilder()
            .withPrpcId(EXTERNAL_NODE)
            .withAddress(host.getAddress().getHostAddress())
            .withServerMode(true)
            .withExternalNode(true)
            .withState(host.isUp() ? MemberInfo.MemberState.NORMAL : MemberInfo.MemberState.UNREACHABLE);
        MemberInfo memberInfo = info.build();
        members.put(memberInfo.getAddress(), memberInfo);
      } else {
        // A host that is down leaves its matched members unchanged.
        if (host.isUp()) {
          for (int i = 0; i < existingMembers.size(); i++) {
            MemberInfo existingMember = existingMembers.get(i);
            if (existingMember.getState() == MemberInfo.MemberState.UNREACHABLE) {
              // The node is unreachable in the cluster state, but the driver says the host is up,
              // so add details describing the mismatch.
              MemberInfo memberInfo = MemberInfo.newBuilder(existingMember)
                  .withDetails("Pega 7 node appears to be DOWN, but the DDS process is UP").build();
              // The list from ArrayListMultimap.get is a live view, so set replaces the entry
              // inside members itself.
              existingMembers.set(i, memberInfo);
            }
          }
        }
      }
    }
    return ImmutableSet.copyOf(members.values());
  }

  private Exception pingExternalCassandra() {
    try {
      ResultSetFuture future = ddsService.getSession().executeAsync(PING_QUERY);
      // Blocks up to the configured ping timeout. Failure, timeout and interruption are returned
      // rather than thrown, and null means success.
      future.get(new CassandraSettingsProvider().getCassandraPingTimeoutInSeconds(), TimeUnit.SECONDS);
      return null;
    } catch (Exception e) {
      return e;
    }
  }

  private static String formatHosts(String[] hosts) {
    switch (hosts.length) {
      case 0:
        return "";
      case 1:
        return hosts[0];
      default:
        return hosts[0] + ",...";
    }
  }

  // DDS does not work in case of cluster crash -> nodes exist but not functional. Unlike PRPC
  // we can't run operations on such cluster
  public boolean hasFunctionalServerNodes() {
    // Requires a configuration to be present, since it is dereferenced without a null check.
    boolean isClusterExternal = this.ddsService.getConfiguration().isClusterExternal();
    PublicAPI tools = ((PegaAPI) ThreadContainer.get().getPublicAPI());
    return getClusterState(tools).stream()
        .anyMatch(
            member -> {
              // For an external cluster, UNKNOWN counts as usable alongside NORMAL. For an
              // internal cluster, the state's own isFunctional decides.
              if (isClusterExternal && (member.getState() == MemberInfo.MemberState.UNKNOWN
                  || member.getState() == MemberInfo.MemberState.NORMAL)) {
                return true;
              }
              return !isClusterExternal && member.getState().isFunctional();
            }
        );
  }
}
