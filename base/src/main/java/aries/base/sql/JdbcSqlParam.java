/*
 * Collects the bound parameters of one SQL statement by index, plus the statement text, and
 * ignores any index at or beyond parameterMaxSize. The backing array starts at 77 slots and grows
 * on demand up to the maximum. parameterCount tracks one past the highest index set so far, and
 * unset slots stay null and are skipped when reading.
 */
package aries.base.sql;

import aries.lang.profile.BoundParameter;

import java.util.ArrayList;
import java.util.List;

public class JdbcSqlParam {
    private final int parameterMaxSize;
    private int parameterCount = 0;
    private BoundParameter[] parameters = new BoundParameter[77];
    private String sql;

    public JdbcSqlParam(int parameterMaxSize) {
        this.parameterMaxSize = parameterMaxSize;
    }

    private synchronized void ensureCapacityForParameter(int minCapacity) {
        int oldCapacity = parameters.length;
        if (minCapacity > oldCapacity) {
            BoundParameter[] oldData = parameters;
            // Grows by half plus one: from 77 slots, index 77 needs 78 and gets 77*3/2+1 = 116,
            // capped at parameterMaxSize; a larger request is used as is.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            if (newCapacity > parameterMaxSize) {
                newCapacity = parameterMaxSize;
            }
            parameters = new BoundParameter[newCapacity];
            // Only the first parameterCount slots hold data, so only they are copied.
            System.arraycopy(oldData, 0, parameters, 0, parameterCount);
        }
    }

    public BoundParameter get(int idx) {
        if (idx >= 0 && idx < parameterCount) {
            return parameters[idx];
        } else {
            return null;
        }
    }

    public void put(int index, String value, byte type) {
        if (parameterMaxSize <= index) {
            return;
        }

        ensureCapacityForParameter(index + 1);
        parameters[index] = new BoundParameter(index, value, type, -1, -1);
        // Setting index 5 on an empty list makes the count 6; setting a lower index later leaves
        // it at 6.
        parameterCount = Math.max(parameterCount, index + 1);

    }

    public void put(int index, String parameterName, String value, byte type) {
        if (parameterMaxSize <= index) {
            return;
        }

        ensureCapacityForParameter(index + 1);
        parameters[index] = new BoundParameter(parameterName, value, type, -1, -1);
        parameterCount = Math.max(parameterCount, index + 1);
    }

    public void put(String parameterName, String value, byte type) {
        // Named parameters without an index are appended after the highest index set so far.
        put(parameterCount, parameterName, value, type);
    }

    public BoundParameter[] getBoundParameter() {
        List<BoundParameter> boundParameter = new ArrayList<BoundParameter>();
        for (int i = 0; i < parameterCount; i++) {
            if (parameters[i] != null) {
                boundParameter.add(parameters[i]);
            }
        }
        return boundParameter.toArray(new BoundParameter[]{});
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parameterCount; i++) {
            if (parameters[i] == null) continue;
            if (sb.length() > 0) sb.append(",");
            // Produces index:value pairs, e.g. "0:a,2:c" when index 1 was never set.
            sb.append(i).append(':').append(parameters[i].value);
        }
        return sb.toString();
    }

    public synchronized void clear() {
        for (int i = 0; i < parameterCount; i++) {
            parameters[i] = null;
        }
        parameterCount = 0;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return this.sql;
    }
}
