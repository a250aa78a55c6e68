package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.DefaultActionTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * This is the main visitor for converting a target type to the correct visitor
 * that is then used to validate if a conversion can be made between the two
 * types
 * 
 *
 */
public class ConversionValidator extends DefaultActionTypeVisitor<ILTypeVisitor<Boolean>> {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Main entrance to visitor
	 * 
	 * @param from	from type
	 * @param to	to type
	 * @return		true when conversion is valid, false otherwise
	 */
	public static boolean validate(final ILType from, final ILType to) {
		// Double dispatch. The target type picks the validator, then the source type is visited by
		// it. Swapping from and to would check the reverse conversion.
		final ConversionValidator validator = new ConversionValidator();
		final ILTypeVisitor<Boolean> toValidator = to.accept(validator);
		return from.accept(toValidator);
	}

	/**
	 *
	 * @param type 
	 * @return a default validator
	 */
	@Override
	protected ILTypeVisitor<Boolean> handle(final ILType type) {
		// Any target type without a dedicated override gets DefaultValidator, which accepts only
		// value-type sources.
		return new DefaultValidator();
	}

	/**
	 *
     * @param scalar 
	 * @return a validator to validate the conversion to the scalar
	 */
	@Override
	public ILTypeVisitor<Boolean> visit(final ILScalar scalar) {
		switch (scalar) {
		case DATE:
			return new ToDateValidator();
		case DATETIME:
			return new ToDateTimeValidator();
		case DECIMAL:
			return new ToDecimalValidator();
		case TRUEFALSE:
			return new ToTrueFalseValidator();
		case DOUBLE:
			return new ToDoubleValidator();
		case INTEGER:
			return new ToIntegerValidator();
		case TEXT:
			return new ToTextValidator();
		case TIMEOFDAY:
			return new ToTimeOfDayValidator();
		case CHARACTER:
		    return new ToCharacterValidator();
		// Scalars not listed here, for example a character target beyond CHARACTER, fall back to
		// handle and so to DefaultValidator.
		default:
			return super.visit(scalar);
		}
	}

	/**
	 *
     * @param platformRecordType 
	 * @return a validator to validate the conversion to the platform record
	 */
	@Override
	public ILTypeVisitor<Boolean> visit(final ILPlatformRecordType platformRecordType) {
		if (PlatformRecords.DATE_RECORD.equals(platformRecordType)) {
			return new ToPlatformDateValidator();
		} else if (PlatformRecords.STRING_BUFFER.equals(platformRecordType)) {
			return new ToStringBufferValidator();
		} else if (PlatformRecords.CLIPBOARDPROPERTYCOLLECTION.equals(platformRecordType)) {
			return new ToClipboardPropertyCollectionValidator();
		} 
		// Other platform records get DefaultValidator, so only value-type sources convert to them.
		return super.visit(platformRecordType);
	}

	/**
	 *
     * @param valueType 
	 * @return a validator to validate the conversion to the value type
	 */
	@Override
	public ILTypeVisitor<Boolean> visit(final ILValueType valueType) {
		return new AlwaysValidValidator();
	}

	/**
	 *
     * @param pageRecordType 
	 * @return a validator to validate the conversion to the page
	 */
	@Override
	public ILTypeVisitor<Boolean> visit(final ILPageRecordType pageRecordType) {
		return new ToPageValidator();
	}

	/**
	 *
     * @param cellRecordType 
	 * @return a validator to validate the conversion to the cell
	 */
	@Override
	public ILTypeVisitor<Boolean> visit(final ILCellRecordType cellRecordType) {
		// The target cell is kept because the check compares the inner "value" types of both
		// cells.
		return new ToCellValidator(cellRecordType);
	}

	/**
	 *
     * @param listRecordType 
	 * @return a validator to validate the conversion to the list
	 */
	@Override
	public ILTypeVisitor<Boolean> visit(final ILListType listRecordType) {
		return new CollectionValidator(listRecordType);
	}

	/**
	 *
     * @param groupRecordType 
	 * @return a validator to validate the conversion to the group
	 */
	@Override
	public ILTypeVisitor<Boolean> visit(final ILGroupType groupRecordType) {
		return new CollectionValidator(groupRecordType);
	}

	/**
	 *
     * @param functionType 
	 * @return a validator to validate the conversion to the function
	 */
	@Override
	public ILTypeVisitor<Boolean> visit(final ILFunctionType functionType) {
		return new FunctionValidator(functionType);
	}
}
