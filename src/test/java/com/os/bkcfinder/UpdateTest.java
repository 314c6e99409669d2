/*
 * Robolectric tests of the update check, run with the network on. Each test points the JVM's HTTP
 * proxy at a local server: either stubs/UpdateServer.java, run as a separate process over a
 * folder, or a socket in the test that answers raw HTTP. stopServer undoes this after every test.
 */
package com.os.bkcfinder;

import static com.os.bkcfinder.MainActivityTest.items;
import static com.os.bkcfinder.MainActivityTest.launch;
import static com.os.bkcfinder.MainActivityTest.progressMessage;
import static com.os.bkcfinder.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private Process server;
	private ServerSocket proxy;

	private void startServer(File folder) throws Exception {
		int port;
		// A free port is found by binding port 0 and closing the socket at once, and the port is
		// then handed to the server process.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", folder.getPath(), String.valueOf(port)).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Tries to connect every 100 ms until the server accepts, and rethrows the last connection
		// failure after 30 s.
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
		useProxy(port);
	}

	private void useProxy(int port) {
		// These are JVM-wide properties, so plain HTTP requests made by the app inside this test
		// JVM go to the local port; stopServer clears them so later tests are not affected.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@After
	public void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (server != null) server.destroy();
		try {
			// Closing the socket makes the blocked accept throw, which ends the answering thread's
			// loop.
			if (proxy != null) proxy.close();
		} catch (Exception e) {
		}
	}

	@Test
	public void newerVersionIsDownloaded() throws Exception {
		startServer(new File("stubs/data"));
		final Spinner spinState = (Spinner) launch(true).findViewById(R.id.spinState);
		waitFor(() -> items(spinState).contains("Westland"));
		assertEquals("Select State|Eastland|Northland|Southland|Westland", items(spinState));
		assertEquals("Latest version found\nCopying... V2 (100%)", progressMessage());
	}

	@Test
	public void missingDatabaseShowsErrorAndOkClosesApp() throws Exception {
		File folder = Files.createTempDirectory("update").toFile();
		// Only the version file is written, so the server answers 404 to the request for the data
		// file.
		Files.writeString(new File(folder, "db_version.html").toPath(), "<h>2</h>\n");
		startServer(folder);
		MainActivity activity = launch(true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ERROR Sorry, the latest address book not available right now", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> activity.isFinishing());
	}

	@Test
	public void droppedDownloadKeepsDatabase() throws Exception {
		proxy = new ServerSocket(0);
		byte[] update = Files.readAllBytes(new File("stubs/data/brahmakubkcom1").toPath());
		new Thread(() -> {
			try {
				for (;;) try (Socket client = proxy.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// Only the request line decides the reply; the loop below skips the headers up
					// to the blank line, and if a connection closes early, readLine gives null,
					// whose exception ends the thread.
					boolean version = request.readLine().contains("db_version.html");
					while (!request.readLine().isEmpty());
					OutputStream out = client.getOutputStream();
					if (version) {
						// Content-Length 9 is the byte count of "<h>2</h>\n".
						out.write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\nConnection: close\r\n\r\n<h>2</h>\n".getBytes());
					} else {
						// The hex chunk size 400 announces 1024 bytes; exactly those bytes are
						// written, and the connection closes without the final zero-length chunk,
						// so the client sees the transfer cut off.
						out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n400\r\n".getBytes());
						out.write(update, 0, 1024);
					}
				}
			} catch (Exception e) {
			}
		}).start();
		useProxy(proxy.getLocalPort());
		final Spinner spinState = (Spinner) launch(true).findViewById(R.id.spinState);
		waitFor(() -> items(spinState).contains("Northland"));
		// The list still has only the original three states after the broken transfer.
		assertEquals("Select State|Eastland|Northland|Southland", items(spinState));
	}
}
