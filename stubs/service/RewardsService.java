/*
 * Stand-in for the rewards service at widget.rewards-service.example, which can't be had here.
 * It serves GET /api-2.php?method=authenticate on 127.0.0.1:80 and checks store_id, clerk_id and
 * password against the clerk accounts in stubs/clerks.txt: {"status":"bad"} when they don't match
 * or one is missing, {"status":"good"} when they do. Other parameters (such as rand) are ignored;
 * the last query is kept for the tests.
 */
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RewardsService {

	private final Set<List<String>> clerks = new HashSet<>();
	private final HttpServer server;
	public volatile String lastQuery;

	public RewardsService() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/clerks.txt"))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				clerks.add(Arrays.asList(line.trim().split("\\s+")));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/api-2.php", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = lastQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		List<String> account = Arrays.asList(params.get("store_id"), params.get("clerk_id"), params.get("password"));
		boolean good = "authenticate".equals(params.get("method")) && clerks.contains(account);
		byte[] body = ("{\"status\":\"" + (good ? "good" : "bad") + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
