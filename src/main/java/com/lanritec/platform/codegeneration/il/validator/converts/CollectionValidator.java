/*
 * Decides whether a list or group type can convert to the collection target fixed at construction.
 * Both visit methods defer to verify, which recurses through ConversionValidator on the element
 * types; other source types get DefaultValidator's answers.
 */
package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILCollectionType;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILType;

/**
 * A visitor to validate the conversion of two collections
 *
 */
public class CollectionValidator extends DefaultValidator {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ILCollectionType toType;
    /**
     * @param listRecordType 
     */

    public CollectionValidator(final ILCollectionType listRecordType) {
        toType = listRecordType;
    }
    
	/**
     * @param listRecordType 
	 * @return true if compatible, false otherwise
	 */
	@Override
	public Boolean visit(final ILListType listRecordType) {
       return verify(listRecordType);
    }

    /**
     * @param groupRecordType 
     * @return true if compatible, false otherwise
     */
	@Override
	public Boolean visit(final ILGroupType groupRecordType) {
       return verify(groupRecordType);
    }

    private boolean verify(final ILCollectionType fromType) {
        // Requires the exact same runtime class, so a list never converts to a group even when
        // their element types match.
        if (fromType.getClass().equals(toType.getClass())) {
            ILType toTypeVar = toType.getValueType();
            ILType fromTypeVar = fromType.getValueType();
            // For example, a list of INTEGER to a list of TEXT picks ToTextValidator, which
            // accepts any scalar, so this returns true.
            return ConversionValidator.validate(fromTypeVar, toTypeVar);
        }
        return false;
    }
}
