/*
 * Immutable, serializable snapshot of one cluster member: address, identifiers, lifecycle state,
 * server-mode flag and error details, created through Builder. MemberState encodes which lifecycle
 * transitions are allowed, and NORMAL is the only functional state. updatePage writes the member
 * and the service's exposed operations onto a clipboard page, attaching node-bound operation
 * results, availability and visibility flags, and the monitoring and diagnostics streams. equals
 * and hashCode use prpcId only, while compareTo goes on to uuid, address and state, so the
 * ordering can separate members that equals treats as the same.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.prpc.service.monitoring.Monitoring;
import com.lanritec.dsm.dnode.api.prpc.service.operation.NodeAwareServiceOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.ServiceOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.prpc.service.RemoteServiceOperation;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.ClipboardPageAdapter;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class MemberInfo implements Serializable, Comparable<MemberInfo> {
	
  private static final long serialVersionUID = 5571568375872985040L;
	
  /**
   * Compared by reference in updatePage; passing this exact instance skips the cluster-wide
   * availability check.
   */
  private static final ImmutableSet<MemberInfo> UNKNOWN_CLUSTER_STATE = ImmutableSet.of();

  public static enum MemberState {

    /**
     * NORMAL is the only state that reports isFunctional as true, and it can move only to LEAVING.
     */
    NORMAL {
      @Override
      public boolean isFunctional() { return true; }

      @Override
      public boolean allowsTransitionTo(MemberState nextState) {
        return nextState == LEAVING;
      }
    },

    /**
     * Lets a member go straight to NORMAL without passing through JOINING.
     */
    PENDING_JOINING {
      @Override
      public boolean allowsTransitionTo(MemberState nextState) {
        return nextState == JOINING ||
            nextState == JOINING_FAILED ||
            nextState == NORMAL;
      }
    },

    JOINING {
      @Override
      public boolean allowsTransitionTo(MemberState nextState) {
        return nextState == JOINING_FAILED ||
            nextState == NORMAL;
      }
    },

    JOINING_FAILED {
      @Override
      public boolean allowsTransitionTo(MemberState nextState) {
        return nextState == JOINING ||
            nextState == LEAVING;
      }
    },

    LEAVING {
      @Override
      public boolean allowsTransitionTo(MemberState nextState) {
        return nextState == LEAVING_FAILED ||
            nextState == STOPPED;
      }
    },

    LEAVING_FAILED {
      @Override
      public boolean allowsTransitionTo(MemberState nextState) {
        return nextState == LEAVING ||
            nextState == STOPPED;
      }
    },

    /**
     * A stopped member can rejoin through JOINING or go to LEAVING.
     */
    STOPPED {
      @Override
      public boolean allowsTransitionTo(MemberState nextState) {
        return nextState == LEAVING ||
            nextState == JOINING;
      }
    },

    /**
     * Default state when none is given; it is the only state that allows a transition to itself.
     */
    UNKNOWN {
      @Override
      public boolean allowsTransitionTo(MemberState nextState) {
        // Any state is allowed from UNKNOWN:
        return true;
      }
    },

    /**
     * An unreachable member can only be moved to LEAVING.
     */
    UNREACHABLE {
      @Override
      public boolean allowsTransitionTo(MemberState nextState) {
        return nextState == LEAVING;
      }
    },

    /** Clients only can have uninitialized state */
    CLIENT_UNINITIALIZED {
      @Override
      public boolean allowsTransitionTo(MemberState nextState) {
        return nextState == MemberState.CLIENT || nextState == JOINING;
      }
    },

    /** Clients only can have this state */
    CLIENT {
      @Override
      public boolean allowsTransitionTo(MemberState nextState) {
        // A client can only go to JOINING and cannot return to CLIENT_UNINITIALIZED.
        return nextState == MemberState.JOINING;
      }
    };

    /**
     * Does this member state allow the member to be used for querying and broadcasting with
     * normal guarantees?
     */
    public boolean isFunctional() {
      return false;
    }

    /**
     * Of all states, only UNKNOWN can move into PENDING_JOINING, UNKNOWN, UNREACHABLE or
     * CLIENT_UNINITIALIZED.
     */
    public abstract boolean allowsTransitionTo(MemberState nextState);

  }

  /** physical address of this member, could be hostname, IP address, or FQDN */
  @JsonProperty private final String address;

  /** unique identifier of this member (node) */
  private final UUID uuid;

  /** String-based identifier of this member */
  private final String prpcId;

  /** Current state of this member. */
  @JsonProperty private final MemberState state;

  /** This node in the server mode (non-client) or not. */
  private final boolean serverMode;

  /** Details about current state of this member: errors; properties of services... */
  private final String stateDetails;

  /** Optionally, error message of the last exception */
  private final String errorMessage;

  /** Optionally, full stack trace of the last exception */
  private final String errorStackTrace;

  /** Indicate that this node is not part of current DSM deployment */
  private final boolean externalNode;

  /** Optional session id */
  private final String sessionId;


  protected MemberInfo(Builder builder) {
    this.address = builder.address;
    this.uuid = builder.uuid;
    this.prpcId = builder.prpcId;
    // The builder already defaults to UNKNOWN, so this only matters after an explicit
    // withState(null); it keeps state non-null for compareTo.
    this.state = builder.state == null ? MemberState.UNKNOWN : builder.state;
    this.serverMode = builder.serverMode;
    this.stateDetails = builder.stateDetails;
    this.errorMessage = builder.errorMessage;
    this.errorStackTrace = builder.errorStackTrace;
    this.externalNode = builder.externalNode;
    this.sessionId = builder.sessionId;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static Builder newBuilder(MemberInfo info) {
    return new Builder(info);
  }

  public String getAddress() {
    return address;
  }

  public InetAddress getInetAddress() {
    try {
      // Resolves the address on every call and may perform a DNS lookup; a null address resolves
      // to the loopback address.
      return InetAddress.getByName(getAddress());
    } catch (UnknownHostException e) {
      // Throwables.propagate always throws, wrapping the checked exception in a RuntimeException,
      // so the following return is never reached.
      Throwables.propagate(e);
      return null;
    }
  }

  public UUID getUuid() {
    return uuid;
  }

  public String getPrpcId() {
    return prpcId;
  }

  public MemberState getState() {
    return state;
  }

  public boolean isServerMode() {
    return serverMode;
  }

  public String getStateDetails() {
    return stateDetails;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getErrorStackTrace() {
    return errorStackTrace;
  }

  public boolean isExternalNode() {
    return externalNode;
  }

  public String getSessionId() {
    return sessionId;
  }

  /**
   * Writes the node data to provided clipboard page
   * @param page to add node data
   */
  public void updatePage(DsmService service, ClipboardPage page) {
    // Passes the sentinel, so operations are judged by this member's state alone.
    updatePage(service, page, UNKNOWN_CLUSTER_STATE);
  }

  /**
   * Writes the node data to provided clipboard page
   * @param page to add node data
   * @param clusterState state of the cluster (other nodes)
   */
  public void updatePage(DsmService service, ClipboardPage page, Set<MemberInfo> clusterState) {
    page.putString("pyStatus", getState().name());
    page.putString("pyNodeId", getPrpcId());
    page.putString("pyAddress", getAddress());
    page.putString("pyStatusDetails", getStateDetails());
    page.putString("pyErrorMessage", getErrorMessage());
    page.putString("pyErrorStackTrace", getErrorStackTrace());

    Operation<?>[] operations = service.getSupportedOperations();
    for (Operation<?> operation : operations) {
      if (operation instanceof ServiceOperation) {
        ServiceOperation<?> serviceOperation = (ServiceOperation<?>) operation;
        // Operations that are not ServiceOperation, or are not exposed, add nothing to the page.
        if (operation.isExposed()) {
          // Each exposed operation appends a new entry to the pzOperations list; its class is
          // switched to the operation's parameter class, and its own reference becomes pyID.
          ClipboardPage operationPage = page.getPage(".pzOperations(<APPEND>)");
          ClipboardPageAdapter.modifyPageClass(operationPage, operation.getParamClass());
          operationPage.putString("pyID", operationPage.getReference());
          operationPage.putString("pyOperationID", serviceOperation.getName());
          operationPage.putString("pyDescription", serviceOperation.getDescription());

          // The member-state check comes first; with a real cluster state the cluster check is
          // ANDed in, so a member-level true and a cluster-level false give false.
          boolean availability = serviceOperation.isAvailable(getState());
          // isVisible needs PegaAPI tools, so it runs inside a PRPC context and is told this
          // member's state.
          boolean isVisible = ServiceHelper.executeInPrpcContext(new PrpcRunnable<Boolean>() {

	        @Override
	        public Boolean run(PublicAPI tools) throws Exception {
	         return serviceOperation.isVisible((PegaAPI)tools, MemberInfo.this.getState());
	        }
		  });
          
          if (clusterState != UNKNOWN_CLUSTER_STATE) {
            availability &= serviceOperation.isAvailable(clusterState);
          }
          operationPage.getProperty("pyAvailable").setValue(availability);
          operationPage.getProperty("pyVisible").setValue(isVisible);

          NodeAwareServiceOperation<?> nodeAwareOperation = null;
          // A node-aware operation is bound to this member directly, external nodes get no
          // operation, and anything else is wrapped as a remote operation bound to this member.
          if (serviceOperation instanceof NodeAwareServiceOperation) {
            nodeAwareOperation = ((NodeAwareServiceOperation<?>) serviceOperation).withNode(this);
          } else if (isExternalNode()) {
            // Nodes external for this deployment can't be treated in the same way as "REMOTE" nodes
            nodeAwareOperation = null;
          } else {
            nodeAwareOperation = RemoteServiceOperation.create(service, serviceOperation).withNode(this);
          }

          if (nodeAwareOperation != null) {
            // Executes with null first arguments and the operation page itself, and stores the
            // result under pzOperation.
            operationPage.putObject("pzOperation", nodeAwareOperation.execute(null, null, operationPage));
          } else {
            // Overrides any availability computed above: an operation with no node binding is
            // always shown as unavailable.
            operationPage.getProperty("pyAvailable").setValue(false);
          }
        }
      }
    }

    // Whatever is registered as Monitoring is taken to be a NodeAwareServiceOperation of
    // Monitoring records; if it is absent, or withNode returns null, no pzMonitoring is written.
    NodeAwareServiceOperation<Monitoring> monitoring = (NodeAwareServiceOperation<Monitoring>) service.getOperationByName("Monitoring");
    if (monitoring != null) {
      monitoring = monitoring.withNode(this);
      if (monitoring != null) {
        // Each Monitoring record in the stream is mapped to its monitoring clipboard page.
        DataObservable<ClipboardPage> operation = monitoring.execute(null, null, null)
            .transform(((tools, monitoringRecord) -> monitoringRecord.getMonitoringPage(tools)));
        page.putObject("pzMonitoring", operation);
      }
    }
    // Same pattern for AdvancedDiagnostics: bound to this member and stored as a String stream
    // under pzAdvancedDiagnostics when available.
    NodeAwareServiceOperation<String> diagnostics = (NodeAwareServiceOperation<String>) service.getOperationByName("AdvancedDiagnostics");
	if (diagnostics != null) {
		diagnostics = diagnostics.withNode(this);
		if (diagnostics != null) {
			 DataObservable<String> operation = diagnostics.execute(null, null, null);
        		 page.putObject("pzAdvancedDiagnostics", operation);
		}
	}
  }

  @Override
  public int compareTo(MemberInfo other) {
    int comparison = 0;
    // Each key is compared only when both sides have it: prpcId when both are non-blank, then uuid
    // when both are non-null, then address, and finally state. For example, prpcId "n1" against a
    // blank prpcId skips straight to uuid.
    if (StringUtils.isNotBlank(prpcId) && StringUtils.isNotBlank(other.prpcId)) {
      comparison = prpcId.compareTo(other.prpcId);
    }
    if (comparison == 0 && uuid != null && other.uuid != null) {
      comparison = uuid.compareTo(other.uuid);
    }
    if (comparison == 0 && StringUtils.isNotBlank(address) && StringUtils.isNotBlank(other.address)) {
      comparison = address.compareTo(other.address);
    }
    if (comparison == 0) {
      // Never null, because the constructor maps null to UNKNOWN; the result follows the enum
      // declaration order.
      comparison = state.compareTo(other.state);
    }
    return comparison;
  }

  @Override
  public int hashCode() {
    // Only prpcId counts, so all members with a null prpcId are equal and share one hash.
    return Objects.hashCode(prpcId);
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof MemberInfo) {
      MemberInfo that = (MemberInfo) object;
      return Objects.equal(this.prpcId, that.prpcId);
    }
    return false;
  }

  @Override
  public String toString() {
    // Null fields are left out, and serverMode, externalNode and errorStackTrace never appear.
    return MoreObjects.toStringHelper(this)
        .add("address", address)
        .add("uuid", uuid)
        .add("prpcId", prpcId)
        .add("state", state)
        .add("sessionId", sessionId)
        .add("stateDetails", stateDetails)
        .add("errorMessage", errorMessage)
        .omitNullValues()
        .toString();
  }

  public static class Builder {

    private String address;
    private MemberState state = MemberState.UNKNOWN;
    private UUID uuid;
    private String prpcId;
    private boolean serverMode;
    private String stateDetails;
    private String errorMessage;
    private String errorStackTrace;
    private boolean externalNode;
    private String sessionId;

    protected Builder() { }

    /**
     * Copies every field, so newBuilder(info).withState(s).build() yields the same member with
     * only its state changed.
     */
    public Builder(MemberInfo info) {
      this.address = info.address;
      this.state = info.state;
      this.uuid = info.uuid;
      this.prpcId = info.prpcId;
      this.serverMode = info.serverMode;
      this.stateDetails = info.stateDetails;
      this.errorMessage = info.errorMessage;
      this.errorStackTrace = info.errorStackTrace;
      this.externalNode = info.externalNode;
      this.sessionId = info.sessionId;
    }

    public Builder withState(MemberState state) {
      this.state = state;
      return this;
    }

    public Builder withUuid(UUID uuid) {
      this.uuid = uuid;
      return this;
    }

    public Builder withAddress(String address) {
      this.address = address;
      return this;
    }

    public Builder withPrpcId(String prpcId) {
      this.prpcId = prpcId;
      return this;
    }

    public Builder withServerMode(boolean server) {
      this.serverMode = server;
      return this;
    }

    public Builder withDetails(String stateDetails) {
      this.stateDetails = stateDetails;
      return this;
    }

    public Builder withErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
      return this;
    }

    public Builder withErrorStackTrace(String errorStackTrace) {
      this.errorStackTrace = errorStackTrace;
      return this;
    }

    public Builder withErrorStackTrace(Throwable t) {
      // Stores the full stack trace text of t, replacing any string set earlier.
      this.errorStackTrace = ExceptionUtils.getFullStackTrace(t);
      return this;
    }

    public Builder withExternalNode(boolean externalNode) {
      this.externalNode = externalNode;
      return this;
    }

    public Builder withSessionId(String sessionId) {
      this.sessionId = sessionId;
      return this;
    }

    public MemberInfo build() {
      return new MemberInfo(this);
    }

  }
  
  

}
