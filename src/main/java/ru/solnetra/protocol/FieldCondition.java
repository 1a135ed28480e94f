/*
 * Mutable serializable value for one filter condition: a field id, a single-character operation
 * sign and its operand text. equals and hashCode use all three fields, and a null operand matches
 * only another null operand.
 */
package ru.solnetra.protocol;

import java.io.Serializable;

/**
* Условие фильтра
*/
public class FieldCondition implements Serializable {
    public int fieldId;
    public char operationSign;
    public String operationValue;

    public FieldCondition() {
    }

    public FieldCondition(int fieldId, char operationSign, String operationValue) {
        this.fieldId = fieldId;
        this.operationSign = operationSign;
        this.operationValue = operationValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FieldCondition that = (FieldCondition) o;

        if (fieldId != that.fieldId) return false;
        if (operationSign != that.operationSign) return false;
        if (operationValue != null ? !operationValue.equals(that.operationValue) : that.operationValue != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = fieldId;
        // The char widens to its int code, so sign '=' adds 61 to the running hash.
        result = 31 * result + operationSign;
        result = 31 * result + (operationValue != null ? operationValue.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Space-separated form: field 7, sign '>' and value "10" give "7 > 10".
        return fieldId + " " + operationSign + " " + operationValue;
    }
}
