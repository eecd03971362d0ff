/*
 * Operations for an int-keyed store of objects tied to active connections.
 */
package aries.base.sql;

public interface IActiveConnectionTrace {

    public Object get(int key);

    public int size();

    public void put(int key, Object o);

    public void remove(int key);

    public void removeAll();

    public void release(Object o);

}
