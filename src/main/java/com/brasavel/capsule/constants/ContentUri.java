/*
 * Gathers fixed strings shared across the app: a content provider authority and the URIs built
 * from it, default picture address strings, and two track map refresh keys.
 */
package com.brasavel.capsule.constants;

import android.net.Uri;

public class ContentUri {
    public static final String AUTHORITY = "com.uemox.babywei";

    /**
     * Parsed once when the class loads. The position and holder URIs below each add one path
     * segment to it, so changing AUTHORITY changes all three.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri POSITION_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "position");

    public static final Uri HOLDER_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "holder");

    public static final String PIC_1 = "http://pics.example/wxbalbum_default_0.jpg";
    public static final String PIC_2 = "http://pics.example/wxbalbum_default_1.jpg" ;
    public static final String PIC_3 = "http://pics.example/wxbalbum_default_2.jpg";
    public static final String PIC_4 = "http://pics.example/wxbalbum_default_3.jpg";
    public static final String PIC = "http://pics.example";

    public static final String TRACK_REFRESH_MAP_OPEN = "track_refresh_map_open";
    public static final String TRACK_REFRESH_MAP_CLOSE = "track_refresh_map_close";
}
