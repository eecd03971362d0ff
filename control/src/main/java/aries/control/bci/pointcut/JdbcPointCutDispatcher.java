/*
 * Routes each class to a vendor-specific SQL pointcut or to the generic SqlPointCut. performOrNull
 * returns the first vendor pointcut that Is.allow admits, in array order, or else the generic one.
 * perform delegates to that pointcut unless OpenTelemetry mode is on or SQL pointcuts are
 * disabled. refresh reaches every vendor pointcut and the generic one, and isTargetAll answers by
 * class name alone.
 */
package aries.control.bci.pointcut;

import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.control.IPointCut;
import aries.control.Is;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class JdbcPointCutDispatcher extends AbstractDefaultPointCut {

    private final IPointCut[] pointCuts;
    private final IPointCut normal = new SqlPointCut();
    
    public JdbcPointCutDispatcher() {
        // Array order decides which pointcut wins when several would allow a class, since the
        // first match is returned.
        this.pointCuts = new IPointCut[] { 
                new OracleSQLPointCut()
                , new PostgreSQLPointCut()
                , new DB2SQLPointCut()
                , new CubridSQLPointCut()
                , new MariaSQLPointCut()
                , new MysqlSQLPointCut() 
                , new TiberoSQLPointCut()
                , new ColdFusionPointCut()
                , new MacroMediaPointCut()
                , new SapJdbcPointCut()
                , new GhostSQLPointCut() 
                };    
    }
    
    public IPointCut performOrNull(ClassLoader loader, Class<?> cls, byte[] b, ClassWrapper cw) {
        // null only when SQL pointcuts are disabled; otherwise the generic pointcut is the
        // fallback.
        if(!Config.enable_sql_pointcut) {
            return null;
        }

        for(IPointCut pointcut : pointCuts) {
            if(performOrNull(cw, pointcut) != null) {
                return pointcut;
            }
        }
        
        return normal;
    }
    
    private IPointCut performOrNull(ClassWrapper clazz, IPointCut pointCut) {
        if(Is.allow(clazz, pointCut)) {
            return pointCut;
        }
        
        return null;
    }
    
    @Override
    public boolean perform(ClassLoader loader, Class<?> cls, byte[] b, ClassWrapper cw) {
        // The flag is read from ConfigCache on each call, so a change takes effect without
        // rebuilding the dispatcher.
        if(ConfigCache.getBoolean("enable_opentelemetry")) {
            return false;
        }
        
        IPointCut pointCut = performOrNull(loader, cls, b, cw);
        if(pointCut == null) {
            return false;
        }
        
        return pointCut.perform(loader, cls, b, cw);
    }

    @Override
    public void refresh() {
        for(IPointCut pointcut : pointCuts) {
            pointcut.refresh();
        }
        
        this.normal.refresh();
    }
    
    @Override
    public boolean isType(Object obj) {
        return ((obj instanceof JdbcPointCutDispatcher) ? true : false);
    }
    
    public boolean isTargetAll(String className) {
        
        if(!Config.enable_sql_pointcut) {
            return false;
        }
       
        // Becomes true if any vendor pointcut allows the class name.
        boolean result = false;
        
        for(IPointCut pointcut : this.pointCuts) {
            result = result || Is.allow(className, pointcut);
        }
        
        // Once result is true, any vendor pointcut whose isTarget accepts the name returns true,
        // not only the one that allowed it. For example, Oracle allowing the name and Tibero
        // targeting it gives true.
        for(IPointCut pointcut : this.pointCuts) {
            if(isTarget(result, pointcut, className)) {
                return true;
            }
        }
        
        // Reached when no vendor pointcut claims the name.
        return this.normal.isTarget(className);       
    }
    
    private boolean isTarget(boolean result, IPointCut pointCut, String className) {
        return result && pointCut.isTarget(className);
    }
}
