/*
 * Creates each requested class once through its no-argument constructor and returns that same
 * object on every later request for the class.
 */
package com.huawei.anyoffice.mail.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one shared instance of each DAO implementation class.
 */
public final class DAOFactory {
    private static final DAOFactory INSTANCE = new DAOFactory();

    private final Map<Class<?>, Object> daos = new HashMap<Class<?>, Object>();

    private DAOFactory() {
    }

    public static DAOFactory getInstance() {
        return INSTANCE;
    }

    public synchronized Object getDAO(Class<?> cls) {
        // Synchronized, so two threads asking at once still share one instance. A class without an
        // accessible no-argument constructor, or one whose constructor throws, fails with
        // IllegalStateException.
        Object dao = daos.get(cls);
        if (dao == null) {
            try {
                dao = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Stored only after construction succeeds, so a failed class is tried again on the
            // next call.
            daos.put(cls, dao);
        }
        return dao;
    }
}
