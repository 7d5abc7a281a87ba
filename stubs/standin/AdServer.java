/*
 * Stand-in for the ad server at http://apt.adserver.example, which is not rebuilt here: a plain HTTP server on
 * loopback. proxyAdHost() points the JVM's proxy settings at it, so the app's fixed host reaches it unchanged.
 * It answers /api/sdk/connect; /api/sdk/ad/get with the ads of the inventory that it is given, in turn, and a state
 * other than success when it has none; /api/sdk/stat/Displayed, Clicked and Downloaded. It records every call.
 * It serves the ads' files itself under /files/, Range requests included.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdServer {
	private final HttpServer server;
	private final List<String> inventory = Collections.synchronizedList(new ArrayList<String>());
	private int next = 0;
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, Integer> cuts = new ConcurrentHashMap<String, Integer>();
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public void proxyAdHost() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	public String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
	}

	public void serve(String name, String path) throws IOException {
		files.put(name, Files.readAllBytes(Paths.get(path)));
	}

	// The next Range request for the file breaks off after that many bytes, as a lost connection does
	public void cutNextRange(String name, int bytes) {
		cuts.put(name, bytes);
	}

	// An ad of the inventory; picture and target name files that this server serves
	public void addAd(String adId, String trackId, String appName, int clickEvent, String picture, String target) {
		inventory.add("{\"picture_url\":\"" + url(picture) + "\",\"target_url\":\"" + url(target) + "\",\"app_name\":\"" + appName
				+ "\",\"ad_id\":\"" + adId + "\",\"layout_format\":1,\"click_event\":" + clickEvent + ",\"track_id\":\"" + trackId + "\"}");
	}

	// The calls received whose path starts with prefix, each as path?query, and its Range header if it has one
	public List<String> received(String prefix) {
		List<String> found = new ArrayList<String>();
		synchronized (calls) {
			for (String call : calls) {
				if (call.startsWith(prefix))
					found.add(call);
			}
		}
		return found;
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String range = exchange.getRequestHeaders().getFirst("Range");
		calls.add(path + (query == null ? "" : "?" + query) + (range == null ? "" : " Range: " + range));
		if (path.startsWith("/files/")) {
			sendFile(exchange, path.substring("/files/".length()));
		} else if (path.equals("/api/sdk/ad/get")) {
			String ad;
			synchronized (inventory) {
				ad = inventory.isEmpty() ? null : inventory.get(next++ % inventory.size());
			}
			send(exchange, 200, ad == null ? "{\"state\":\"empty\"}" : "{\"state\":\"success\",\"data\":" + ad + "}");
		} else if (path.equals("/api/sdk/connect") || path.startsWith("/api/sdk/stat/")) {
			send(exchange, 200, "{\"state\":\"success\"}");
		} else {
			send(exchange, 404, "{\"state\":\"not found\"}");
		}
	}

	private void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	private void sendFile(HttpExchange exchange, String name) throws IOException {
		byte[] data = files.get(name);
		if (data == null) {
			send(exchange, 404, "no such file");
			return;
		}
		int start = 0;
		int end = data.length - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null) {
			String[] bounds = range.substring("bytes=".length()).split("-", -1);
			start = Integer.parseInt(bounds[0]);
			if (bounds[1].length() > 0)
				end = Math.min(end, Integer.parseInt(bounds[1]));
			if (start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				send(exchange, 416, "");
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		}
		Integer cut = range == null ? null : cuts.remove(name);
		OutputStream out = exchange.getResponseBody();
		if (cut != null) {
			// Sent chunked, so that the client sees the broken transfer as an error, not as its end
			exchange.sendResponseHeaders(206, 0);
			out.write(data, start, Math.min(cut, end - start + 1));
			out.flush();
			throw new IOException("transfer of " + name + " cut after " + cut + " bytes");
		}
		exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
		out.write(data, start, end - start + 1);
		out.close();
	}
}
