/*
 * Holds only a callback interface that receives a downloaded file's absolute path.
 */
package com.brasavel.utils;

public class GlideUtil {
	private GlideUtil() {
	
	}

	public interface OnDownloadListener {
		void onDownloadComplete(String fileAbsolutePath);
	}
}
