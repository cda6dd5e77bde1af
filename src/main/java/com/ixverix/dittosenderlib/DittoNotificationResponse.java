package com.ixverix.dittosenderlib;

/**
 * Response receiver expects (for Notifications)
 */
public enum DittoNotificationResponse
{
    Positive,
    Negative,
    Uncertain
}
