/*
 * Points CacheDownloader at a host's version file and archive, updates the cache folder when
 * needed, then prints the stored version number.
 */
package com.net.runelite.client;

/**
 * Example caller. Arguments: the cache host's base URL (e.g. http://127.0.0.1:8000) and the
 * cache folder, ending in a separator.
 */
public class CacheDownloaderExample {

	public static void main(String[] args) throws Exception {
		CacheDownloader.VERSION = args[0] + "/uploads/version.txt";
		CacheDownloader.DOWNLOAD_URL = args[0] + "/uploads/cache.zip";
		CacheDownloader.checkCacheDownload(args[1]);
		System.out.println(CacheDownloader.getCurrentVersion(args[1]));
	}
}
