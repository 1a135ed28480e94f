/*
 * Holds one record's fields by number in an Object array, with a BitSet marking which numbers are
 * present. A field set to null or "" still counts as present, while a missing one reads as absent.
 * Every setter goes through setStringByNum, or through putValue when typedValues is on. Getters
 * first check presence, then convert the stored value. With typedValues false, as it starts,
 * values are Strings or null and numeric getters parse them. Methods taking an acronym resolve the
 * field number through the descriptor and delegate to the matching number-based method.
 */
package ru.solnetra.format;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ru.solnetra.api.Row;
import ru.solnetra.cache.Catalog;
import ru.solnetra.cache.DixiException;

/**
 * Запись сообщения: значения полей по номерам, описанным дескриптором таблицы.
 */
public class MessageRecord implements Row {

	protected Catalog.Table descriptor;
	protected Long recordId;            // номер записи
	protected int version = 0;

	// хранить ли числовые значения типизированными, а не строками
	private static boolean typedValues = false;

	// массив значений
	protected Object[] values;
	// sequence encoding presence of each field in message
	protected BitSet presence;
	// дополнительные поля
	protected Map<Integer, String> extras;

	public MessageRecord(Catalog.Table descriptor) {
		this(descriptor, (Long) null);
	}

	public MessageRecord(Catalog.Table descriptor, Long recordId) {
		this.descriptor = descriptor;
		this.recordId = recordId;
		fill(null);
	}

	public MessageRecord(Catalog.Table descriptor, Long recordId, Map<Integer, String> data, Map<Integer, String> extras) {
		this.descriptor = descriptor;
		this.recordId = recordId;
		fill(data);
		if (extras != null) this.extras = new LinkedHashMap<Integer, String>(extras);
	}

	private void fill(Map<Integer, String> data) {
		// The array is sized getFieldCount()+1, so field numbers up to getFieldCount() index it
		// directly.
		values = new Object[descriptor.getFieldCount() + 1];
		// presence is kept apart from values so an absent field differs from one explicitly set to
		// null.
		presence = new BitSet(values.length);

		if (data != null) {
			for (Map.Entry<Integer, String> e : data.entrySet()) {
				// поля, неизвестные дескриптору, пропускаются
				if (descriptor.getFieldByNum(e.getKey(), false) == null) {
					// Numbers the descriptor does not know are dropped silently instead of
					// overflowing values.
					continue;
				}
				setStringByNum(e.getKey(), e.getValue());
			}
		}
	}

	public MessageRecord(Catalog.Table descriptor, Map<Integer, String> data) {
		this(descriptor, null, data, null);
	}

	public MessageRecord copy() {
		// The constructor is given null data, so values and presence are replaced below. The
		// element objects are shared with this record, not copied.
		MessageRecord copy = new MessageRecord(descriptor, recordId, null, extras == null ? null : new LinkedHashMap<Integer, String>(extras));
		copy.values = new Object[values.length];
		System.arraycopy(this.values, 0, copy.values, 0, this.values.length);
		// OR-ing into an empty BitSet copies every set bit, whatever size the source has.
		copy.presence = new BitSet(presence.length());
		copy.presence.or(this.presence);
		return copy;
	}

	public Map<Integer, String> asMap() {
		Map<Integer, String> res = new HashMap<Integer, String>();
		for (int i = 0; i < values.length; ++i) {
			// A present field with a null value maps to null; Doubles are formatted the same way
			// as in getStringByNum.
			if (presence.get(i)) res.put(i, valueToString(values[i]));
		}
		return Collections.unmodifiableMap(res);
	}


	@Override
	public Set<Integer> keySet() {
		return new AbstractSet<Integer>() {
			@Override
			public Iterator<Integer> iterator() {
				return new Iterator<Integer>() {
					// i is one past the last number returned. next caches the bit found by
					// hasNext, and -2 means nothing is cached.
					private int i = 0;
					private int next = -2;
					@Override
					public boolean hasNext() {
						if (i >= presence.size()) return false;
						else {
							// Example with bits {2,5}: hasNext caches 2 and next returns 2 with
							// i=3. Then hasNext caches 5 and next returns 5 with i=6. Then
							// nextSetBit(6) is -1, so hasNext is false.
							next = presence.nextSetBit(i);
							return next != -1;
						}
					}

					@Override
					public Integer next() {
						if (next == -2) {
							// next() called without hasNext searches itself. At the end nextSetBit
							// gives -1, so i becomes 0.
							i = presence.nextSetBit(i) + 1;
						} else {
							i = next + 1;
							next = -2;
						}
						// i is 0 only when no set bit remained.
						if (i == 0) throw new NoSuchElementException();
						return i - 1;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}

			@Override
			public int size() {
				return MessageRecord.this.size();
			}
		};
	}

	@Override
	public boolean containsNum(int num) {
		return presence.get(num);
	}

	@Override
	public boolean containsAcronym(String acronym) {
		// The false flag makes an unknown acronym answer false here instead of going through the
		// one-argument lookup.
		Catalog.Field field = descriptor.getFieldByAcronym(acronym, false);
		if (field != null) {
			return containsNum(field.getNum());
		} else {
			return false;
		}
	}

	@Override
	public int size() {
		// Counts present fields, including those holding null or "".
		return presence.cardinality();
	}

	@Override
	public void clear() {
		// Only presence is reset; old objects stay in values but no getter reaches them until the
		// field is set again.
		presence.set(0, values.length, false);
		if (extras != null) extras.clear();
	}

	@Override
	public Integer getIntByNum(int num) throws DixiException {
		// An absent field throws, while a present null or non-numeric value fails in getIntValue.
		if (!presence.get(num)) throw new DixiException("invalid.int.value", new Object[]{"<empty>"});
		else return getIntValue(num);
	}

	@Override
	public Integer getIntByNum(int num, Integer fallback) throws DixiException {
		if (!presence.get(num)) return fallback;
		// The fallback covers three cases: absent, null or empty string. Any other non-numeric
		// text still throws.
		if (values[num] == null || (values[num] instanceof String && ((String)values[num]).isEmpty())) return fallback;
		else return getIntValue(num);
	}

	// при typedValues значение может храниться числом, иначе парсится из строки
	private Integer getIntValue(int num) throws DixiException {
		if (typedValues) {
			if (values[num] instanceof Integer) return (Integer)values[num];
			else if (values[num] instanceof Long) return ((Long)values[num]).intValue();
			else if (values[num] instanceof Double) return ((Double)values[num]).intValue();
			// else пытаемся парсить dynamically typed value
		}
		// Untyped storage, or typed storage with a non-numeric object, ends here. A
		// NumberFormatException becomes DixiException carrying the bad value.
		try {
			return Integer.valueOf((String)values[num]);
		} catch (NumberFormatException ex) {
			throw new DixiException("invalid.int.value", values[num]);
		}
	}

	@Override
	public Integer getIntByAcronym(String acronym) throws DixiException {
		// The acronym lookup decides what happens on an unknown acronym; this method adds no check
		// of its own.
		return getIntByNum(descriptor.getFieldByAcronym(acronym).getNum());
	}

	@Override
	public Integer getIntByAcronym(String acronym, Integer fallback) throws DixiException {
		return getIntByNum(descriptor.getFieldByAcronym(acronym).getNum(), fallback);
	}

	@Override
	public Long getLongByNum(int num) throws DixiException {
		if (!presence.get(num)) throw new DixiException("invalid.long.value", new Object[]{"<empty>"});
		else return getLongValue(num);
	}

	@Override
	public Long getLongByNum(int num, Long fallback) throws DixiException {
		if (!presence.get(num)) return fallback;
		// This check matches the int variant, so empty input gives the fallback rather than a
		// parse error.
		if (values[num] == null || (values[num] instanceof String && ((String)values[num]).isEmpty())) return fallback;
		else return getLongValue(num);
	}

	private Long getLongValue(int num) throws DixiException {
		if (typedValues) {
			if (values[num] instanceof Integer) return ((Integer)values[num]).longValue();
			else if (values[num] instanceof Long) return (Long)values[num];
			else if (values[num] instanceof Double) return ((Double)values[num]).longValue();
			// else пытаемся парсить dynamically typed value
		}
		// With untyped storage every value is a String, so the cast holds.
		try {
			return Long.valueOf((String)values[num]);
		} catch (NumberFormatException ex) {
			throw new DixiException("invalid.long.value", values[num]);
		}
	}

	@Override
	public Long getLongByAcronym(String acronym) throws DixiException {
		return getLongByNum(descriptor.getFieldByAcronym(acronym).getNum());
	}

	@Override
	public Long getLongByAcronym(String acronym, Long fallback) throws DixiException {
		return getLongByNum(descriptor.getFieldByAcronym(acronym).getNum(), fallback);
	}

	@Override
	public Double getDoubleByNum(int num) throws DixiException {
		if (!presence.get(num)) throw new DixiException("invalid.double.value", new Object[]{"<empty>"});
		else return getDoubleValue(num);
	}

	@Override
	public Double getDoubleByNum(int num, Double fallback) throws DixiException {
		if (!presence.get(num)) return fallback;
		// This check matches the int and long variants.
		if (values[num] == null || (values[num] instanceof String && ((String)values[num]).isEmpty())) return fallback;
		else return getDoubleValue(num);
	}

	private Double getDoubleValue(int num) throws DixiException {
		if(typedValues) {
			if (values[num] instanceof Integer) return ((Integer)values[num]).doubleValue();
			else if (values[num] instanceof Long) return ((Long)values[num]).doubleValue();
			else if (values[num] instanceof Double) return (Double)values[num];
			// else пытаемся парсить dynamically typed value
		}
		try {
			return Double.valueOf((String)values[num]);
		} catch (NumberFormatException ex) {
			throw new DixiException("invalid.double.value", values[num]);
		}
	}

	@Override
	public Double getDoubleByAcronym(String acronym) throws DixiException {
		return getDoubleByNum(descriptor.getFieldByAcronym(acronym).getNum());
	}

	@Override
	public Double getDoubleByAcronym(String acronym, Double fallback) throws DixiException {
		return getDoubleByNum(descriptor.getFieldByAcronym(acronym).getNum(), fallback);
	}

	@Override
	public String getStringByNum(int num) {
		// Both an absent field and a present null give null.
		return presence.get(num) ? valueToString(values[num]) : null;
	}

	@Override
	public String getStringByNum(int num, String fallback) {
		// Both absence and a null value are replaced by the fallback; an empty string is returned
		// as it is.
		String result = presence.get(num) ? valueToString(values[num]) : null;
		return result == null ? fallback : result;
	}

	@Override
	public String getStringByAcronym(String acronym) {
		return getStringByNum(descriptor.getFieldByAcronym(acronym).getNum());
	}

	@Override
	public String getStringByAcronym(String acronym, String fallback) {
		return getStringByNum(descriptor.getFieldByAcronym(acronym).getNum(), fallback);
	}

	@Override
	public void setStringByNum(int num, String value) {
		// Presence is set before any checks, so null and "" also mark the field present.
		presence.set(num);
		if (value != null && !value.equals("")) {
			Catalog.Field meta = descriptor.getFieldByNum(num, false);
			// With typed storage, field types 9, 11 and 22 are parsed and stored as numbers. A
			// parse failure throws NumberFormatException to the caller, and presence stays set.
			if (meta != null && MessageRecord.typedValues) {
				switch(meta.getType()) {
					case 9: //int
						setIntByNum(num, Integer.parseInt(value));
						return;
					case 11: //double
						setDoubleByNum(num, Double.parseDouble(value));
						return;
					case 22: //long
						setLongByNum(num, Long.parseLong(value));
						return;
				}
			}
			// Fields the descriptor marks as cached store their value through Formats.intern;
			// unknown or uncached fields store it as given.
			values[num] = meta == null || !meta.isCached() ? value : Formats.intern(value);
		} else {
			// Null and "" are kept exactly, so getStringByNum tells them apart.
			values[num] = value;
		}
	}

	@Override
	public void setStringByAcronym(String acronym, String value) {
		setStringByNum(descriptor.getFieldByAcronym(acronym).getNum(), value);
	}

	@Override
	public void setIntByNum(int num, int value) {
		if (typedValues) {
			putValue(num, value);
		} else {
			// Untyped storage turns the number into its decimal string, so getIntByNum later
			// parses it back.
			setStringByNum(num, String.valueOf(value));
		}
	}

	@Override
	public void setIntByAcronym(String acronym, int value) {
		setIntByNum(descriptor.getFieldByAcronym(acronym).getNum(), value);
	}

	@Override
	public void setLongByNum(int num, long value) {
		if (typedValues) {
			putValue(num, value);
		} else {
			setStringByNum(num, String.valueOf(value));
		}
	}

	@Override
	public void setLongByAcronym(String acronym, long value) {
		setLongByNum(descriptor.getFieldByAcronym(acronym).getNum(), value);
	}

	@Override
	public void setDoubleByNum(int num, double value) {
		if (typedValues) {
			putValue(num, value);
		} else {
			// Uses the same Formats.format with 6 as valueToString, so typed and untyped storage
			// give the same string for a double.
			setStringByNum(num, Formats.format(value, 6));
		}
	}

	@Override
	public void setDoubleByAcronym(String acronym, double value) {
		setDoubleByNum(descriptor.getFieldByAcronym(acronym).getNum(), value);
	}

	/**
	 * Used only when typedValues is on; it stores the boxed number and marks presence last.
	 */
	private void putValue(int num, Object value) {
		Catalog.Field meta = descriptor.getFieldByNum(num);
		values[num] = meta == null || !meta.isCached() ? value : Formats.intern(value);
		presence.set(num);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(descriptor.getName()).append(": ");
		for (int i = 0; i < values.length; ++i) {
			if (presence.get(i)) {
				// Raw values are printed, so a typed Double appears here without the 6 formatting.
				builder.append(i).append("->").append(values[i]);
				if (i < values.length - 1) builder.append(", ");
			}
		}
		return builder.toString();
	}

	public Catalog.Table getDescriptor() {
		return descriptor;
	}


	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MessageRecord)) return false;
		MessageRecord other = (MessageRecord)obj;
		boolean result;
		// Comparison stops at the first difference, in order: descriptor, values with presence,
		// recordId, extras. version is not compared.
		result = this.descriptor.equals(other.getDescriptor());
		if (result) {
			result = Arrays.equals(this.values, other.values) && this.presence.equals(other.presence);
			if (result) {
				result = this.recordId == null ? other.recordId == null : this.recordId.equals(other.recordId);
				if (result) {
					result = this.extras == null ? other.extras == null : this.extras.equals(other.extras);
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Built only from values and presence, which equals also compares, so equal records hash
		// the same.
		return 31 * Arrays.hashCode(values) + presence.hashCode();
	}

	private static String valueToString(Object value) {
		// Null stays null rather than turning into "null". Doubles go through Formats.format with
		// 6, and anything else through String.valueOf.
		return value == null ? null : value instanceof Double ?
				Formats.format((Double) value, 6) : String.valueOf(value);
	}

	@Override
	public Row getCopy() {
		// Same as copy(), exposed through the Row interface.
		return copy();
	}

}
