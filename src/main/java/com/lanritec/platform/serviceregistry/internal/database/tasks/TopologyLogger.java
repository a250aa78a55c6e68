package com.lanritec.platform.serviceregistry.internal.database.tasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.ServiceDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

/**
 * Logger for the services topology
 */
class  TopologyLogger {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final int COLUMNS = 8;
  private static final String THIS_NODE = "This node ==>";
  private static final ServiceDefinitionComparator SERVICE_DEFINITION_COMPARATOR = new ServiceDefinitionComparator();

  private TopologyLogger() {

  }

  public static TopologyLogger create() {
    return new TopologyLogger();
  }
  /**
   * Create the formatted topology changes
   *
   * @param ownSessions     The ownSessions of this node
   * @param currentTopology The current topology
   * @param previousTopology The services on previous topology
   * @return A formatted representation of the current topology and differences with the older.
   */
  String logTopologyChanges(Set<String> ownSessions, Stream<ServiceDefinition> currentTopology, Stream<ServiceDefinition>  previousTopology) {
    // The previous stream becomes a map keyed by session id. Two previous services with the same
    // session id make toMap throw IllegalStateException.
    return logTopologyChanges(ownSessions,
                              currentTopology.sorted(SERVICE_DEFINITION_COMPARATOR)
                                             .collect(Collectors.toList()),
                              previousTopology.collect(Collectors.toMap(ServiceDefinition::getSessionId, Function.identity())));
  }

  /**
   * Create the formatted topology changes
   *
   * @param ownSessions     The ownSessions of this node
   * @param currentTopology The current topology
   * @param previousTopology The services on previous topology
   * @return A formatted representation of the current topology and differences with the older.
   */
  private String logTopologyChanges(Set<String> ownSessions,
                                    List<ServiceDefinition> currentTopology,
                                    Map<String, ServiceDefinition> previousTopology) {
    List<String[]> rows = new ArrayList<>(currentTopology.size());

    for (ServiceDefinition service : currentTopology) {
      String[] row = createRow(service, ownSessions);
      //Compare the service with the service in the same node
      ServiceDefinition previous = previousTopology.remove(service.getSessionId());

      if (previous == null) {
        // Also shown when the session is new but its node was seen before, since matching is by
        // session id.
        row[5] = "(new node)";
      } else {
        String currentState = service.getState().get();
        String previousState = previous.getState().get();
        //Service changed state
        if (!StringUtils.equals(currentState, previousState)) {
          // Column 5 stays empty when the state is unchanged.
          row[5] = "(was " + previousState + ")";
        }
      }
      rows.add(row);
    }

    //Services that disappeared from the current topology
    List<String[]> removed = new ArrayList<>(previousTopology.size());
    for (ServiceDefinition service : previousTopology.values()) {
      String[] row = createRow(service, ownSessions);
      // A removed service has no current state, so its old state is blanked.
      row[4] = ""; //Clear the state column
      removed.add(row);
    }

    // Widths are shared across both tables so their columns line up. Each width is the longest
    // cell in that column over all rows.
    int[] sizes = new int[COLUMNS];
    calculateColumnSizes(rows, sizes);
    calculateColumnSizes(removed, sizes);
    StringBuilder result = new StringBuilder("Services topology has changed. Current topology:\n");
    result.append(generateTable(rows, sizes));
    if (!removed.isEmpty()){
      result.append("\nServices removed from the topology:\n");
      result.append(generateTable(removed, sizes));
    }
    return result.toString();
  }

  private String[] createRow(ServiceDefinition service, Set<String> ownSessions) {
    String[] row = new String[COLUMNS];
    //Detect if its own node
    if (ownSessions.contains(service.getSessionId())) {
      row[0] = THIS_NODE; // Indicate this node
    } else {
      row[0] = "    ";
    }
    row[1] = service.getName();
    row[2] = service.getNodeId();
    row[3] = service.getAddress();
    row[4] = service.getState().get();
    row[5] = ""; //Column to notify the reason of change. Joined or left on node
    row[6] = service.getVersion().orElse("-");
    row[7] = service.getSessionId();
    return row;
  }

  private void calculateColumnSizes(List<String[]> rows, int[] sizes) {
    for (String[] row : rows) {
      for (int i = 0; i < COLUMNS; i++) {
        // A null cell, such as a null address or node id, throws NullPointerException here.
        sizes[i] = Math.max(sizes[i], row[i].length());
      }
    }
  }

  private String generateTable(List<String[]> rows, int[] sizes) {
    StringBuilder builder =new StringBuilder();
    for (String[] row : rows) {
      for (int i = 0; i < COLUMNS; i++) {
        // Each cell is padded to its width plus one, and columns after the first get three extra
        // spaces. For example, a width-4 column in position 1 takes 3+5 characters.
        builder.append(i > 0 ? "   " : "") //Separate columns except the first
               .append(StringUtils.rightPad(row[i], sizes[i] + 1));
      }
      builder.append("\n");
    }
    return builder.toString();
  }


  private static final class ServiceDefinitionComparator implements Comparator<ServiceDefinition>{
    @Override
    public int compare(ServiceDefinition o1, ServiceDefinition o2) {
      // Orders by name, then node id. Services sharing both keep no defined relative order.
      int result = o1.getName().compareTo(o2.getName());
      if (result == 0){
        result = o1.getNodeId().compareTo(o2.getNodeId());
      }
      return result;
    }
  }
}
