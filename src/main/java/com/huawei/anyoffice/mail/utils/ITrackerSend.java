/*
 * Declares three sending methods that take the same category, action, label and details arguments;
 * implementations decide how they differ.
 */
package com.huawei.anyoffice.mail.utils;

import java.util.Map;

/**
 * Usage analytics: an event is a category, an action, a label and optional details.
 */
public interface ITrackerSend {

    void sendTracker(String category, String action, String label, Map<String, String> details);

    void sendSecTracker(String category, String action, String label, Map<String, String> details);

    void sendEvent(String category, String action, String label, Map<String, String> details);
}
