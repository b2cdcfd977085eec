package com.brasavel.capsule.database;

/**
 * These are broadcast action names, and senders and receivers must use the same strings.
 */
public class Constants {

    public static final String ACTION_LOCATION_CHANGE = "com.brasavel.capsule.intent.action.ACTION_LOCATION_CHANGE";

    public static final String ACTION_HOLDER_INFO_CHANGE = "com.brasavel.capsule.intent.action.ACTION_HOLDER_INFO_CHANGE";

}
