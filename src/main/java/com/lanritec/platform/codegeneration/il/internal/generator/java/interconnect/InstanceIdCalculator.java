/*
 * Computes the instance id that a rule handle refers to. It finds the class definition for the
 * handle's page class and pairs its key property names with the handle's key values. It then adds
 * the class name under pxObjClass and asks the instance name service to build the id from that
 * map. A missing definition, a key count mismatch or a rejected key map each end in an
 * IllegalStateException.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.codegeneration.il.types.functions.ILRuleDescriptor;

import java.util.List;

@Singleton
public class InstanceIdCalculator {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final InstanceNameAPI instanceName;
    private final ClassMap classMap;

    @Inject
    public InstanceIdCalculator(InstanceNameAPI instanceName, ClassMap classMap) {
        this.instanceName = instanceName;
        this.classMap = classMap;
    }

    public String calculateInsId(ILRuleDescriptor.RuleHandle forHandle) {
        ClassInfo type = forHandle.getRuleType().getPageClass();
        ClassDefinition def = classMap.getDefOrNull(type.getClassName());
        if (def == null) {
            throw new IllegalStateException("Attempted handle reference to illegal type: " + type);
        }
        List<String> keyNames = def.getKeyPropertyList();
        String[] keyValues = forHandle.getKeys();
        // a Rule-Obj-When handle with two key values uses only the first one
        int len = keyValues.length;
        if("Rule-Obj-When".equals(type.getClassName()) && len ==2){
            len --;
        }
        // With inheritance the definition has one more key name than values, because its first key
        // name is skipped below; for example, three key names need two values.
        if ((!def.usesInheritance() && keyNames.size() != len) ||
            (def.usesInheritance() && keyNames.size() != len+1)) {
            throw new IllegalStateException("Unexpected mismatch in key property list and key value list");
        }
        StringMap keys = new HashStringMap();
        // Values are read from index 0 on, while names may start at index 1. With inheritance and
        // names [a, b, c], b gets value 0 and c gets value 1.
        int offset = 0;
        // skip first key when inheritance is used
        for (int i = (def.usesInheritance() ? 1 : 0); i < keyNames.size(); i++) {
            keys.putString(keyNames.get(i), forHandle.getKeys()[offset++]);
        }
        // The class name is added after the key loop, so it is never used to fill a value slot.
        keys.putString("pxObjClass", type.getClassName());
        try {
            return instanceName.getInsIdFromKeys(keys);
        } catch (BadInputException | BadClassDefinitionException e) {
            throw new IllegalStateException("Could not calculate keys for " + forHandle);
        }
    }
}
