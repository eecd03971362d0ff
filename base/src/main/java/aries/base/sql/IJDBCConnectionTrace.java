package aries.base.sql;

import java.util.Enumeration;

public interface IJDBCConnectionTrace {

    public Enumeration keys();

    public Enumeration elements();

    public Object get(int key);

    public int size();

    public void regist(int key);

    public void regist(int key, String className);

    public boolean containsKey(int key);

    public void put(int key, Object o);

    public void remove(int key);

    public boolean enabled();

    public void setEnabled(boolean b);

    public void release(Object o);

    public boolean isRequestSession(String name);

    public String getIdentity(String data, Object connection, Object connectionKey);

}
