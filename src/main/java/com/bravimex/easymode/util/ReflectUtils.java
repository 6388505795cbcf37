/*
 * Wraps Java reflection so a caller gets a usable Method, a call result or a field value, or null
 * after the failure is logged. getMethodByName resolves the class by name and hands off to
 * getDeclaredMethod2, whose result is meant for invokeMethod.
 */
package com.bravimex.easymode.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches hidden framework methods and fields. Each lookup logs a failure and gives null.
 */
public class ReflectUtils {
    private static final String TAG = "ReflectUtils";

    public static Method getDeclaredMethod2(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            Method method = cls.getDeclaredMethod(name, parameterTypes);
            // Only methods declared on cls itself are found, not inherited ones, and making them
            // accessible lets private members be called.
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            LogUtils.logException(TAG, "getDeclaredMethod2 " + name, e);
            return null;
        }
    }

    public static Method getMethodByName(String className, String name, Class<?>... parameterTypes) {
        try {
            return getDeclaredMethod2(Class.forName(className), name, parameterTypes);
        } catch (ClassNotFoundException e) {
            LogUtils.logException(TAG, "getMethodByName " + className, e);
            return null;
        }
    }

    public static Object invokeMethod(Object target, Method method, Object... args) {
        try {
            // Null also comes back from a method that returns null or void, and exceptions thrown
            // inside the target are caught and logged here too.
            return method.invoke(target, args);
        } catch (Exception e) {
            LogUtils.logException(TAG, "invokeMethod " + method, e);
            return null;
        }
    }

    public static Object getFieldValue(Class<?> cls, String name, Object target) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            LogUtils.logException(TAG, "getFieldValue " + name, e);
            return null;
        }
    }
}
