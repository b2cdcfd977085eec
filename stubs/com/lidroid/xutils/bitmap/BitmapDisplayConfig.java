// Stand-in for the xUtils library's BitmapDisplayConfig: the display settings handed to an image-load callback.
package com.lidroid.xutils.bitmap;

public class BitmapDisplayConfig {
}
