package com.huawei.anyoffice.mail.utils;

import com.huawei.anyoffice.mail.bd.CalendarScheduleExtensionBD;

import java.util.Comparator;

/**
 * Comparator factory.
 * <br>
 * To add compare methods of your own, inherit from {@link BasicComparator}</br>
 */
public class ComparatorFactory {

    /**
     * Empty base type for the comparators built by this factory.
     */
    public class BasicComparator {

    }

    /**
     * A non-static inner class needs a ComparatorFactory instance to construct. Both arguments
     * must be CalendarScheduleExtensionBD, or the cast throws.
     */
    public class CalendarComparator extends BasicComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareSchedules((CalendarScheduleExtensionBD) object1, (CalendarScheduleExtensionBD) object2);
        }

        /**
         * sort by show date, then start time, then subject
         * @param bd1
         * @param bd2
         * @return
         */
        public int compareSchedules(CalendarScheduleExtensionBD bd1, CalendarScheduleExtensionBD bd2) {
            // Each field read from bd1 must be non-null, or compareTo throws.
            int result = bd1.getShowDate().compareTo(bd2.getShowDate());
            if (result == 0) {
                result = bd1.getStartTime().compareTo(bd2.getStartTime());
                if (result == 0) {
                    result = bd1.getSubject().compareTo(bd2.getSubject());
                }
            }
            return result;
        }

    }
}
