package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;

/**
 * Provides a visitor pattern to determine if conversion to a Cell is valid
 *
 */
public class ToCellValidator extends DefaultValidator {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ILCellRecordType toType;

    /**
     * @param cellRecordType
     */
    public ToCellValidator(ILCellRecordType cellRecordType) {
        toType = cellRecordType;
    }

    /**
     * @param fromType
     * @return true if the cell values are compatible, false otherwise
     */
    @Override
    public Boolean visit(final ILCellRecordType fromType) {
        // Cells are compared by the type each resolves for "value", not by the cell type itself.
        // For example, a cell of INTEGER converts to a cell of TEXT because INTEGER converts to
        // TEXT.
        ILType toTypeVar = toType.resolve("value");
        ILType fromTypeVar = fromType.resolve("value");
        return ConversionValidator.validate(fromTypeVar, toTypeVar);
    }
}
