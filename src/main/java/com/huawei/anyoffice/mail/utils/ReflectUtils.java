/*
 * Walks an object's class chain to read a named field by reflection, returning the first match
 * from the most derived class upward.
 */
package com.huawei.anyoffice.mail.utils;

import java.lang.reflect.Field;

/**
 * Reads fields that a framework class keeps private.
 */
public class ReflectUtils {

    /**
     * Looks the field up on the object's class and then on each superclass, so a private field of
     * a framework superclass is found too.
     */
    public static Object getFieldValue(Object object, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        Class<?> type = object.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        // Reached only after the walk passes Object, whose superclass is null, without finding the
        // field.
        throw new NoSuchFieldException(fieldName);
    }
}
