/*
 * Declares typed get and set access to one row's field values, addressed either by field number or
 * by acronym; Example builds rows with createRow and the set methods, and reads values back with
 * the get methods.
 */
package ru.solnetra.api;

import java.util.Set;

import ru.solnetra.cache.DixiException;

/**
 * Строка таблицы или транзакции: значения полей по номеру или акрониму.
 */
public interface Row {

	Set<Integer> keySet();

	boolean containsNum(int num);

	boolean containsAcronym(String acronym);

	int size();

	void clear();

	/**
	 * Numeric getters return boxed values and declare DixiException; the String getters below
	 * declare none.
	 */
	Integer getIntByNum(int num) throws DixiException;

	Integer getIntByNum(int num, Integer fallback) throws DixiException;

	Integer getIntByAcronym(String acronym) throws DixiException;

	Integer getIntByAcronym(String acronym, Integer fallback) throws DixiException;

	Long getLongByNum(int num) throws DixiException;

	Long getLongByNum(int num, Long fallback) throws DixiException;

	Long getLongByAcronym(String acronym) throws DixiException;

	Long getLongByAcronym(String acronym, Long fallback) throws DixiException;

	Double getDoubleByNum(int num) throws DixiException;

	Double getDoubleByNum(int num, Double fallback) throws DixiException;

	Double getDoubleByAcronym(String acronym) throws DixiException;

	Double getDoubleByAcronym(String acronym, Double fallback) throws DixiException;

	String getStringByNum(int num);

	String getStringByNum(int num, String fallback);

	String getStringByAcronym(String acronym);

	String getStringByAcronym(String acronym, String fallback);

	/**
	 * String setters take a reference that may be null, while the int, long and double setters
	 * take primitives and cannot pass null.
	 */
	void setStringByNum(int num, String value);

	void setStringByAcronym(String acronym, String value);

	void setIntByNum(int num, int value);

	void setIntByAcronym(String acronym, int value);

	void setLongByNum(int num, long value);

	void setLongByAcronym(String acronym, long value);

	void setDoubleByNum(int num, double value);

	void setDoubleByAcronym(String acronym, double value);

	Row getCopy();

}
