package com.allavan.system.utility;

import org.apache.commons.lang.ArrayUtils;

/**
 * exception utility
 * 
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * 
     * @param throwable - Throwable
     * @return boolean
     */
    public static boolean isCheckedException(Throwable throwable) {
        // Checked means neither RuntimeException nor Error. A null throwable counts as checked
        // because instanceof is false for null.
        return !((throwable instanceof RuntimeException) || (throwable instanceof Error));
    }

    /**
     * isRuntimeException
     * 
     * @param throwable
     * @return boolean
     */
    public static boolean isRuntimeException(Throwable throwable) {
        return (throwable instanceof RuntimeException);
    }

    /**
     * method declare compatible with throws exception
     * 
     * 
     * @param throwable Throwable
     * @param declaredExceptions Class[]
     * @return boolean
     */
    public static boolean isCompatibleWithThrowsClause(Throwable throwable, Class[] declaredExceptions) {
        // A null or empty declared list matches nothing, even for unchecked exceptions.
        if (declaredExceptions == null || ArrayUtils.isEmpty(declaredExceptions)) {
            return false;
        }
        for (int i = 0; i < declaredExceptions.length; i++) {
            // Subclasses match, e.g. FileNotFoundException is compatible with a declared
            // IOException.
            if (declaredExceptions[i].isAssignableFrom(throwable.getClass())) {
                return true;
            }
        }
        return false;
    }
}
