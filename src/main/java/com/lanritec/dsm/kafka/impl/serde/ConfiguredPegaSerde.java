/*
 * Wraps another PegaSerde and forwards every call to it, but serialize and deserialize fail until
 * configure has run. The wrapper adds only that order check, so use create(serde), then configure,
 * then serialize or deserialize.
 */
package com.lanritec.dsm.kafka.impl.serde;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.kafka.serde.PegaSerde;

import java.util.Map;

/**
 * A serde which will enforce that it is configured before use.
 */
public class ConfiguredPegaSerde implements PegaSerde {

    private boolean configured = false;

    private final PegaSerde delegate;

    private ConfiguredPegaSerde(PegaSerde delegate) {
        this.delegate = delegate;
    }

    public static ConfiguredPegaSerde create(PegaSerde serde) {
        return new ConfiguredPegaSerde(serde);
    }

    public PegaSerde getDelegate() {
        return delegate;
    }

    @Override
    public void configure(PublicAPI tools, Map<String, ?> configs) {
        delegate.configure(tools, configs);
        // The flag is set only after the delegate's configure returns, so a configure that throws
        // leaves the wrapper refusing all use.
        configured = true;
    }

    @Override
    public byte[] serialize(PublicAPI tools, ClipboardPage clipboardPage) {
        checkConfiguredState();
        return delegate.serialize(tools, clipboardPage);
    }

    @Override
    public ClipboardPage deserialize(PublicAPI tools, byte[] data) {
        checkConfiguredState();
        return delegate.deserialize(tools, data);
    }

    private void checkConfiguredState() {
        // checkState throws IllegalStateException with this message while configured is false.
        Preconditions.checkState(configured, "Serde has not been configured, call configure(..) before using.");
    }

}
