/*
 * Wraps access to a JMX MBeanServer for data source monitors: init obtains the server from the
 * default factory and records in isPrepared whether one was found, and the attribute helpers read
 * MBean attributes through it. Attribute reads return null instead of throwing. Any failure other
 * than a missing MBean clears isPrepared, so a caller that checks isPrepared() after polling sees
 * the monitor as broken. Subclasses call queryNames and the int helpers once init has returned
 * true.
 */
package aries.runtime.recorder.db;

import aries.base.log.Logger;
import aries.runtime.jmx.datasource.DefaultMBeanServerFactory;
import aries.runtime.jmx.datasource.MBeanServerFactory;

import java.util.HashSet;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.NamingException;

@SuppressWarnings("PMD.GuardLogStatement")
public abstract class AbstractDataSourceMonitor implements DataSourceMonitor, MBeanServerFactory {

    /**
     * Null until init runs, and also when no server could be obtained; the getAttribute overloads
     * check for that, while queryNames expects it to be set.
     */
    protected MBeanServer mBeanServer;

    protected boolean isPrepared = false;

    @Override
    public boolean init() throws NamingException {
        mBeanServer = this.getMBeanServerOrNull();
        isPrepared = (mBeanServer != null);
        // Logs after isPrepared is assigned, so the message reflects the outcome of this init.
        initLog();
        return isPrepared;
    }

    @Override
    public MBeanServer getMBeanServerOrNull() throws NamingException {
        return DefaultMBeanServerFactory.INSTANCE.getMBeanServerOrNull();
    }

    @Override
    public boolean isPrepared() {
        return isPrepared;
    }

    protected Set<ObjectName> queryNames(String name) {
        try {
            return mBeanServer.queryNames(new ObjectName(name), null);
        } catch (MalformedObjectNameException e) {
            // A malformed pattern is logged and yields an empty set, so callers can iterate
            // without a null check.
            Logger.info("I012", e.getMessage());
            return new HashSet<>();
        }
    }

    @Override
    public Object getAttribute(String name, String attribute) {
        if (mBeanServer == null) {
            return null;
        }
        try {
            // The ObjectName overload handles its own server errors, so this catch mainly sees
            // failures while building the name, such as a malformed string, and those also clear
            // isPrepared.
            return getAttribute(new ObjectName(name), attribute);
        } catch (Exception exception) {
            isPrepared = false;
            Logger.info("I012", name + ' ' + attribute);
            Logger.info("I012", exception.getMessage());
            return null;
        }
    }

    public Object getAttribute(ObjectName name, String attribute) {
        if (mBeanServer == null) {
            return null;
        }
        try {
            return mBeanServer.getAttribute(name, attribute);
        } catch (InstanceNotFoundException instanceNotFoundException) {
            Logger.trace("I012", instanceNotFoundException.getMessage());
        } catch (Exception exception) {
            isPrepared = false;
            Logger.info("I012", name + " " + attribute);
            Logger.info("I012", exception.getMessage());
        }
        return null;
    }

    protected int getAttributeValue(String name, String attribute) {
        Object value = getAttribute(name, attribute);
        // An Integer is returned as is and a Long is narrowed with intValue; null or any other
        // type gives -1, so a Long 12 yields 12 and a String yields -1.
        if (value instanceof Integer) {
            return (int) value;
        } else if (value instanceof Long) {
            return ((Long) value).intValue();
        }
        return -1;
    }

    protected int getAttributeValue(ObjectName name, String attribute) {
        Object value = getAttribute(name, attribute);
        if (value instanceof Integer) {
            return (int) value;
        } else if (value instanceof Long) {
            return ((Long) value).intValue();
        }
        return -1;
    }

    protected void initLog() {
        // CHECKSTYLE.OFF: LineLength
        if (isPrepared) {
            Logger.info("I012", "DataSourceRecorder for JMX Object init success.");
        } else {
            Logger.info("I012", "DataSourceRecorder for JMX Object init failed.");
        }
        // CHECKSTYLE.ON: LineLength
    }
    
    /**
     * Returns true only for a non-null, non-empty string.
     */
    protected boolean checkEmptyValue(String value) {
        return value != null && !value.isEmpty();
    }

}
