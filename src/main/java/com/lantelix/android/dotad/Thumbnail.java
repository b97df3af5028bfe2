package com.lantelix.android.dotad;

/**
 * One cached ad thumbnail: its URL, the server's ETag (null until a download with one) and the
 * cache file name (null until a download), and whether the last download failed.
 */
public class Thumbnail {
	String url;
	String etag;
	String fileName;
	boolean failed;
}
