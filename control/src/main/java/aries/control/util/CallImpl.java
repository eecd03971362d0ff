/*
 * Runs a callback, catches any Exception, logs it, and returns null or the supplied default. On
 * Java newer than 9 only the message is logged at info level; otherwise the whole exception is
 * logged at trace level.
 */
package aries.control.util;

import aries.base.ClassFileVersion;
import aries.base.JavaVersion;
import aries.base.log.Logger;

public class CallImpl<T> implements Call<T>{
    @Override
    public T withTryCatch(Piece<T> callback) {
        try {
            return callback.call();
        } catch(Exception e) {
            if (JavaVersion.isGreaterThan(ClassFileVersion.JAVA_V9)) {
                Logger.info("I001", e.getMessage());
            } else {
                Logger.trace("I001", e);
            }
        }
        // A callback that itself returns null cannot be told apart from one that failed.
        return null;
    }

    @Override
    public boolean withTryCatch(ReturnToBoolean callback, boolean defaultValue) {
        try {
            // ReturnToBoolean.call declares no checked exceptions, so only unchecked ones reach
            // this catch.
            return callback.call();
        } catch(Exception e) {
            if (JavaVersion.isGreaterThan(ClassFileVersion.JAVA_V9)) {
                Logger.info("I001", e.getMessage());
            } else {
                Logger.trace("I001", e);
            }
        }
        return defaultValue;
    }
}
