/*
 * Runs CacheDownloader against an in-process HTTP server on a free local port. The server answers
 * any path ending in version.txt with the current version text, and every other path with the
 * current archive bytes. Tests steer it between calls through the shared fields version, zip and
 * missing, and read archiveRequests to see whether an archive was fetched. user.home is redirected
 * so the second unpacked copy lands in a temporary folder.
 */
package com.net.runelite.client;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheDownloaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	/**
	 * The third entry's name climbs out of the target folder, so tests can check that unpacking
	 * keeps it inside.
	 */
	private byte[] zip = zip("a.txt", "A", "sub/b.txt", "B", "../outside.txt", "X");
	private String version = "2.0";
	/**
	 * When set, every path answers 404 with no body.
	 */
	private boolean missing;
	private int archiveRequests;
	private String dir;
	private File home;

	@Before
	public void startHost() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when building the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().endsWith("version.txt") ? version.getBytes() : zip;
			// This is a reference comparison, so only responses carrying the archive array are
			// counted.
			if (body == zip) {
				archiveRequests++;
			}
			// A length of -1 tells the server that no body follows.
			exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
			if (!missing) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		CacheDownloader.VERSION = base + "version.txt";
		CacheDownloader.DOWNLOAD_URL = base + "cache.zip";
		dir = tmp.newFolder("cache").getPath() + File.separator;
		home = tmp.newFolder("home");
		// The copy under Cache1/Cache1/LIVE is built from user.home, so it lands in the temporary
		// home instead of the real one.
		System.setProperty("user.home", home.getPath());
	}

	@After
	public void stopHost() {
		server.stop(0);
	}

	private static byte[] zip(String... namesAndTexts) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes());
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void checkCacheDownloadUnzipsIntoBothLiveFoldersOnlyWhenVersionsDiffer() throws Exception {
		CacheDownloader.checkCacheDownload(dir);

		for (File live : new File[] { new File(dir + "LIVE"), new File(home, "Cache1/Cache1/LIVE") }) {
			assertEquals("A", read(new File(live, "a.txt")));
			assertEquals("B", read(new File(live, "sub/b.txt")));
			// The ../outside.txt entry would resolve next to LIVE, so its absence shows it was not
			// written there.
			assertFalse(new File(live.getParentFile(), "outside.txt").exists());
		}
		assertFalse(new File(dir + "Nightfall.zip").exists());
		assertEquals(2.0, CacheDownloader.getCurrentVersion(dir), 0);

		CacheDownloader.checkCacheDownload(dir);
		// Stored and served versions are both 2.0, so the second call never requests the archive.
		assertEquals(1, archiveRequests);

		version = "3.0";
		// Only the first 36 bytes are kept, so the download for version 3.0 cannot be unpacked in
		// full.
		zip = Arrays.copyOf(zip, 36);
		try {
			CacheDownloader.checkCacheDownload(dir);
			fail("a truncated archive must not pass");
		} catch (IOException expected) {
		}
		// The failed update leaves the stored version at 2.0.
		assertEquals(2.0, CacheDownloader.getCurrentVersion(dir), 0);
		// Even after the failure, the loading frame is no longer displayable.
		assertFalse(CacheDownloader.loadingFame.isDisplayable());
	}

	@Test
	public void storedVersionReadsBackAndMissingOrUnparseableGivesZero() throws Exception {
		assertEquals(0, CacheDownloader.getCurrentVersion(dir), 0);
		CacheDownloader.setLatestCacheVersion(dir, 3.5);
		assertEquals(3.5, CacheDownloader.getCurrentVersion(dir), 0);
		Files.write(new File(dir + "version.txt").toPath(), "three".getBytes());
		assertEquals(0, CacheDownloader.getCurrentVersion(dir), 0);
	}

	@Test
	public void downloadCacheSavesArchiveAndFillsBarButNotOn404() throws Exception {
		CacheDownloader.loadingFame = new JFrame();
		CacheDownloader.loadingBar = new JProgressBar();
		CacheDownloader.downloadCache(dir);
		assertArrayEquals(zip, Files.readAllBytes(new File(dir + "Nightfall.zip").toPath()));
		// The progress bar must read 100 once the whole archive is saved.
		assertEquals(100, CacheDownloader.loadingBar.getValue());

		missing = true;
		String other = tmp.newFolder("other").getPath() + File.separator;
		try {
			CacheDownloader.downloadCache(other);
			fail("a 404 must not pass");
		} catch (IOException expected) {
		}
		// A 404 leaves no archive file in the new folder.
		assertFalse(new File(other + "Nightfall.zip").exists());
		CacheDownloader.loadingFame.dispose();
	}

	@Test
	public void unreachableVersionHostCountsAsVersionOne() throws Exception {
		int closedPort;
		// Opening and then closing a socket yields a port with nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		CacheDownloader.VERSION = "http://127.0.0.1:" + closedPort + "/version.txt";
		// With version 1 stored, an unreachable host is treated as version 1 too, so no download
		// starts and no LIVE folder appears.
		CacheDownloader.setLatestCacheVersion(dir, 1);
		CacheDownloader.checkCacheDownload(dir);
		assertEquals(0, archiveRequests);
		assertFalse(new File(dir + "LIVE").exists());
	}
}
