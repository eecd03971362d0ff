/*
 * Creates aries.control.ModuleMain through the control class loader, registers it with
 * ModuleManager and starts it. Any Throwable stops whatever module was registered, restores the
 * dummy module and yields false.
 */
package aries.base;

import aries.base.loader.ClassLoaderFactory;
import aries.base.log.Logger;
import aries.base.util.ClassNewInstance;
import aries.util.RUNCTR;

import java.util.concurrent.Callable;

public class ControlModuleCallable  implements Callable<Boolean> {
    private final IModuleMain dummyModule;
    private final ClassLoader classLoader;

    ControlModuleCallable(IModuleMain dummyModule, ClassLoader classLoader){
        this.dummyModule = dummyModule;
        this.classLoader = classLoader;
    }
    @Override
    public Boolean call() {
        try{
            ModuleManager.setControlModule((IModuleMain) ClassNewInstance.newInstanceOrNull(ClassLoaderFactory.getControl(classLoader),
                    "aries.control.ModuleMain"));
            ModuleManager.getControlModule().start();
        }catch (Throwable throwable){
            Logger.info(MessageId.I001,throwable);
            if(ModuleManager.getControlModule()!=null)
                ModuleManager.getControlModule().stop();
            ModuleManager.setControlModule(dummyModule);
            return false;
        }finally {
            // Pauses 2000 ms on both outcomes before the result is returned.
            RUNCTR.sleep(2000L);
        }
        return true;
    }
}
