package com.lantelix.android.dotad;

/**
 * One cached ad thumbnail: its URL, the server's ETag and the cache file name (both null until a
 * download with an ETag), and whether the last download failed.
 */
public class Thumbnail {
	String url;
	String etag;
	String fileName;
	boolean failed;
}
