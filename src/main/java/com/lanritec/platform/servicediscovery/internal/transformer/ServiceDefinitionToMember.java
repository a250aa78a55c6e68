/*
 * Turns registry service definitions into discovery members by copying fields into a
 * MemberDefinition builder. Both transform overloads go through toMember; the collection form
 * streams each definition through it and gathers the results into a set. Gaps are filled with
 * defaults: no port becomes 0 and no version stays null. A blank process meta entry makes the
 * hostname localhost, and an unresolvable address leaves the InetAddress null.
 */
package com.lanritec.platform.servicediscovery.internal.transformer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.MemberDefinition;
import com.lanritec.platform.serviceregistry.ServiceDefinition;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

public class ServiceDefinitionToMember implements MemberTransformer<ServiceDefinition,Member> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(ServiceDefinitionToMember.class);

    /**
     * Collects into a set, so members that compare equal under Member's equals end up as one
     * entry. A null collection throws NullPointerException.
     */
    @Override
    public Collection<Member> transform(final Collection<ServiceDefinition> services) {

        return services
                .stream()
                .map(this::toMember)
                .collect(Collectors.toSet());
    }

    @Override
    public Member transform(final ServiceDefinition service) {
        return toMember(service);
    }

    /**
     * Every member built here is marked active and not in client mode, whatever the definition
     * holds. Tags are copied in the definition's list order.
     */
    private Member toMember(final ServiceDefinition serviceDefinition) {
        final MemberDefinition.Builder builder = MemberDefinition
                .builder(getUUID(serviceDefinition))
                .inetAddress(getInetAddress(serviceDefinition))
                .nodeId(serviceDefinition.getNodeId())
                .address(serviceDefinition.getAddress())
                .isActiveMember(true)
                .port(serviceDefinition.getPort().isPresent() ? serviceDefinition.getPort().get() : 0)
                .hostname(getNodeName(serviceDefinition))
                .serviceVersion(getServiceVersion(serviceDefinition))
                .isClientMode(false);

        for(final String tag : serviceDefinition.getTags()){
            builder.tag(tag);
        }

        return builder.build();
    }

    /**
     * The session id must be a UUID string, or UUID.fromString throws IllegalArgumentException and
     * the whole transform fails; a null id throws NullPointerException. A definition built without
     * a sessionId call carries its name here, so that name must then be in UUID form.
     */
    private UUID getUUID(final ServiceDefinition serviceDefinition) {
        return UUID.fromString(serviceDefinition.getSessionId());
    }

    /**
     * InetAddress.getByName may perform a name lookup, so this call can block. A failed lookup is
     * logged at debug level, and the member gets a null address instead of the transform failing.
     */
    private InetAddress getInetAddress(final ServiceDefinition serviceDefinition) {
        InetAddress inetAddress;

        try {
            inetAddress = InetAddress.getByName(serviceDefinition.getAddress());
        } catch (UnknownHostException e) {
            oLog.debug("Unable to resolve host address", e);
            inetAddress = null;
        }
        return inetAddress;
    }

    private String getMetaInformation(final ServiceDefinition serviceDefinition, final String metaKey) {
        return serviceDefinition.getMeta().get(metaKey);
    }

    private String getNodeName(final ServiceDefinition serviceDefinition) {
        final String process = getMetaInformation(serviceDefinition, "process");

        // Validate that the node name was sent across. If not set localhost
        if (!hasNodeName(process)) {
            return "localhost";
        }

        // A process name of the form pnode@hostname yields only the hostname part.
        if (containsProcessId(process)) {
            return getNodeName(process);
        }

        return process;
    }

    private String getServiceVersion(final ServiceDefinition serviceDefinition) {
        return serviceDefinition.getVersion().isPresent() ? serviceDefinition.getVersion().get() : null;
    }

    private boolean hasNodeName(final String process) {
        return !StringUtils.isBlank(process);
    }

    private boolean containsProcessId(final String process) {
        return process.indexOf('@') > -1;
    }

    /**
     * Cuts at the first '@' only, so a process value of "a@b@c" yields "b@c".
     */
    private String getNodeName(final String process) {
        return process.substring(process.indexOf('@') + 1);
    }

}
