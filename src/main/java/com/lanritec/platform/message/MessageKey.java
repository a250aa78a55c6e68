/*
 * Serves as a value key of message class and message name. It is compared and hashed field by
 * field, with either field allowed to be null, so instances can act as map keys.
 */
package com.lanritec.platform.message;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegaclass.Property;

import java.io.Serializable;

/**
 * A Message has a two part key: {pyClassName} and {pyMessageName}
 *
 * For example:
 *   MessageKey key = new MessageKey("RuleSet-List", "SitsNotUpdated");
 */
@com.lanritec.platform.pegaclass.Class(name = "Rule-Message")
public class MessageKey implements Serializable {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = 1L;

    @Property(name = "pyClassName")
    private String messageClass;

    @Property(name = "pyMessageName")
    private String messageName;

    public MessageKey(String messageClass, String messageName) {
        this.messageClass = messageClass;
        this.messageName = messageName;
    }

    public String getMessageClass() {
        return messageClass;
    }

    public String getMessageName() {
        return messageName;
    }

    @Override
    public String toString() {
        return "MessageKey{" +
            "messageClass='" + messageClass + '\'' +
            ", messageName='" + messageName + '\'' +
            '}';
    }

    @Override
    public int hashCode() {
        // The hash follows the usual 31-multiplier scheme with null fields counting as 0. With
        // both fields null, result goes 1, then 31*1+0=31, then 31*31+0=961. Equal fields always
        // give equal hashes, consistent with equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((messageClass == null) ? 0 : messageClass.hashCode());
        result = prime * result + ((messageName == null) ? 0 : messageName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because this uses instanceof, a subclass instance with the same field values also
        // compares equal.
        if (obj instanceof MessageKey) {
            MessageKey otherKey = (MessageKey) obj;
            return stringsEqual(messageClass, otherKey.messageClass) &&
                    stringsEqual(messageName, otherKey.messageName);
        } else {
            return false;
        }
    }

    /**
     * Null-safe comparison: two nulls are equal, while null against a non-null string is unequal.
     */
    private boolean stringsEqual(String s1, String s2) {
        if (s1 == null) {
            return (s2 == null);
        } else {
            return s1.equals(s2);
        }
    }
}
