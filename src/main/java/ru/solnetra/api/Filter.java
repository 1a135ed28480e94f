package ru.solnetra.api;

import ru.solnetra.protocol.FieldCondition;

/**
 * Условие на поле для getData, getSlice и фильтров обновлений; создаётся Table.createFilter.
 */
public class Filter extends FieldCondition {

	public enum ELogicalOperation {
		AND, OR
	}

	public enum ECondition {
		EQUAL, NOT_EQUAL, LESS, LESS_OR_EQUAL, GREATER, GREATER_OR_EQUAL
	}

	public Filter(int fieldNum, char sign, String value) {
		super(fieldNum, sign, value);
	}

}
