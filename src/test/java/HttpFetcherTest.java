import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * HttpFetcher downloads through the MIDP Connector as MicroEmulator serves it, from a server on
 * this machine's loopback address.
 */
public class HttpFetcherTest {

	private static HttpServer server;

	private static String host;

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ok", exchange -> {
			byte[] body = "offers:3;news:hello world, long enough for two chunks".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/bytes", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[] {7, 0, 0, 0});
			}
		});
		server.createContext("/missing", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static void await(HttpFetcher fetcher) throws InterruptedException {
		for (int i = 0; i < 200 && fetcher.busy; i++) {
			Thread.sleep(25);
		}
		assertFalse("fetch still busy", fetcher.busy);
	}

	@Test
	public void fetchReadsTheWholeBody() throws Exception {
		HttpFetcher fetcher = new HttpFetcher();
		fetcher.fetch(host, "/ok");
		await(fetcher);
		assertFalse(fetcher.failed);
		assertEquals("offers:3;news:hello world, long enough for two chunks", fetcher.body);
	}

	@Test
	public void fetchKeepsZeroBytesAtAChunksEnd() throws Exception {
		HttpFetcher fetcher = new HttpFetcher();
		fetcher.fetch(host, "/bytes");
		await(fetcher);
		assertFalse(fetcher.failed);
		assertEquals("\u0007\u0000\u0000\u0000", fetcher.body);
	}

	@Test
	public void statusOtherThan200FailsWithNoBody() throws Exception {
		HttpFetcher fetcher = new HttpFetcher();
		fetcher.fetch(host, "/missing");
		await(fetcher);
		assertTrue(fetcher.failed);
		assertNull(fetcher.body);
	}
}
