/*
 * Keeps a local game cache in step with a remotely published version number. It reads the number
 * from a local text file and from a web address. When the two differ, it downloads a zip archive,
 * extracts it into two locations, deletes the archive and records the new number. A small
 * undecorated Swing window with a progress bar is built per update and shared through static
 * fields by the download and unzip steps, so loadFrame must run before those steps touch the
 * fields.
 */
package com.net.runelite.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class CacheDownloader {

	static JPanel content;
	static String DOWNLOAD_URL = "https://nightfall.example/uploads/cache.zip";
	static String VERSION = "https://nightfall.example/uploads/version.txt";
	public static JFrame loadingFame;
	public static JProgressBar loadingBar;

	/**
	 * Builds a fresh frame and bar on each call and stores them in the static fields. pack sizes
	 * the window around the 400 by 30 bar plus the 10-pixel empty border, and passing null to
	 * setLocationRelativeTo centres it on screen.
	 */
	private static void loadFrame() {

		loadingBar = new JProgressBar();
		loadingBar.setForeground(new Color(66, 135, 245));
		loadingBar.setBackground(new Color(30, 30, 30));
		loadingBar.setFont(new Font("Verdana", Font.BOLD, 12));
		loadingBar.setStringPainted(true);
		loadingBar.setBorder(BorderFactory.createLineBorder(new Color(50, 50, 50)));
		loadingBar.setPreferredSize(new Dimension(400, 30));
		loadingBar.setOpaque(true);

		loadingFame = new JFrame("Nightfall");
		loadingFame.setUndecorated(true);
		loadingFame.setBackground(new Color(20, 20, 20));
		loadingFame.getContentPane().setBackground(new Color(20, 20, 20));

		content = new JPanel(new GridBagLayout());
		content.setBackground(new Color(20, 20, 20));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));


		content.add(loadingBar);
		loadingFame.setContentPane(content);

		loadingFame.pack();
		loadingFame.setLocationRelativeTo(null);
	}

	public static void checkCacheDownload(String CACHE_DIR) throws IOException {
		double newVersion = getNewVersion();
		double currentVersion = getCurrentVersion(CACHE_DIR);

		// The comparison is exact, so any difference triggers a download, including a lower server
		// number. For example, no local file gives 0 and an unreachable server gives 1, so an
		// update is still attempted.
		if (newVersion == currentVersion) {
			return;
		}

		loadFrame();
		loadingFame.setVisible(true);
		loadingBar.setString("Downloading Cache...");
		try {
			downloadCache(CACHE_DIR);
			unzipCache(CACHE_DIR, CACHE_DIR);
			// The second extraction goes under the home directory in Cache1/Cache1, to which
			// unzipCache appends LIVE, giving a separate tree from the one under CACHE_DIR.
			unzipCache(CACHE_DIR,
					System.getProperty("user.home") + File.separator + "Cache1" + File.separator + "Cache1" + File.separator);
			new File(CACHE_DIR, "Nightfall.zip").delete();
			// The version is written only after every step succeeds; if any step throws, the old
			// number stays and the next call repeats the whole download.
			setLatestCacheVersion(CACHE_DIR, newVersion);
		} finally {
			loadingFame.dispose();
		}
	}



	public static double getCurrentVersion(String cache) {
		System.out.println("CACHE_DIR: " + cache);
		// The directory string is concatenated directly, so it must end with a separator, as
		// downloadCache and setLatestCacheVersion also assume.
		File file = new File(cache + "version.txt");
		if(!file.exists()) {
			System.out.println("file did not exist");
			return 0;
		}

		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
			// Only the first line is read. An empty file makes readLine return null, so
			// parseDouble throws and the catch falls through to 0.
			return Double.parseDouble(br.readLine());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	private static double getNewVersion() {
		System.out.println("checking newest version");
		try {
			URL url = new URL(VERSION);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.addRequestProperty("User-Agent", "Mozilla/4.76");
			try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				return Double.parseDouble(br.readLine());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on any network or parse failure. The value 1 differs from the 0 returned for a
		// missing local file, so a first run still downloads.
		return 1;
	}


	public static void downloadCache(String cache) throws IOException {
		System.out.println("downloadCache");
		String fileName = "Nightfall.zip";
		if (!new File(cache).exists())
			new File(cache).mkdirs();

		URL url = new URL(DOWNLOAD_URL);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.addRequestProperty("User-Agent", "Mozilla/4.76");
		int responseCode = httpConn.getResponseCode();

		if (responseCode == HttpURLConnection.HTTP_OK) {

			String saveFilePath = cache + fileName;
			try (InputStream inputStream = httpConn.getInputStream();
					FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {

				int bytesRead = -1;
				byte[] buffer = new byte[4096];
				long numWritten = 0;
				// fall back to an assumed size when the server sends no content length
				int length = httpConn.getContentLength() > 0 ? httpConn.getContentLength() : 135445935;

				while ((bytesRead = inputStream.read(buffer)) != -1) {

					outputStream.write(buffer, 0, bytesRead);

					numWritten += bytesRead;

					// Bytes written divided by the expected length, times 100, then truncated; for
					// example, 2,048,000 of 4,096,000 bytes gives 50.
					int percentage = (int) (((double) numWritten / length) * 100D);
					loadingFame.setVisible(true);
					loadingBar.setString(percentage + "%");
					loadingBar.setValue(percentage);

				}
			}
			loadingFame.setVisible(false);
		} else {
			httpConn.disconnect();
			throw new IOException("Cache host replied HTTP code: " + responseCode);
		}
		httpConn.disconnect();
	}

	/**
	 * Extracts every entry of the archive in from into target plus LIVE, creating directories as
	 * needed. Any failure, including a missing archive, is rethrown as an IOException naming
	 * target.
	 */
	private static void unzipCache(String from, String target) throws IOException {
		loadingFame.setVisible(true);
		loadingBar.setString("Unzipping Cache");

		try {
			File zipFile = new File(from, "Nightfall.zip");
			try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
				ZipEntry entry;
				// The canonical base keeps a trailing separator, so a sibling such as LIVE2 does
				// not pass the prefix test below.
				String basePath = new File(target + "LIVE").getCanonicalPath() + File.separator;

				while ((entry = zin.getNextEntry()) != null) {
					File outFile = new File(target + "LIVE", entry.getName());
					// skip entries that would land outside the target directory
					if (!outFile.getCanonicalPath().startsWith(basePath)) {
						continue;
					}
					if (entry.isDirectory()) {
						outFile.mkdirs();
					} else {
						new File(outFile.getParent()).mkdirs();

						try (FileOutputStream fout = new FileOutputStream(outFile)) {
							byte[] buffer = new byte[4096];
							int len;
							// zin.read returns -1 at the end of the current entry rather than the
							// whole archive, so each file receives only its own bytes.
							while ((len = zin.read(buffer)) != -1) {
								fout.write(buffer, 0, len);
							}
						}
					}
				}
			}
			loadingFame.setVisible(false);

		} catch (Exception e) {
			throw new IOException("Cache could not be unzipped into " + target, e);
		}
	}

	/**
	 * Overwrites version.txt with the number in Double.toString form, for example 3.0, which
	 * getCurrentVersion parses back.
	 */
	public static void setLatestCacheVersion(String cache, double newest) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(cache + "version.txt"));
		bw.write("" + newest);
		bw.close();
	}
}
