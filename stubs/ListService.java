/*
 * Stands in for the site's list service: answers ListApplet's query with the rows of a JSON data
 * file that maps "serviceId.method" to its rows.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ListService {

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("ListService: http://localhost:" + server.getAddress().getPort() + "/");
	}

	// port 0 takes a free one; getAddress().getPort() tells which
	public static HttpServer start(String dataFile, int port) throws IOException {
		final JSONObject data = JSON.parseObject(Files.readString(Paths.get(dataFile)), Feature.OrderedField);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String parameters = "";
			for (String field : body.split("&")) {
				if (field.startsWith("parameters=")) {
					parameters = URLDecoder.decode(field.substring(11), StandardCharsets.UTF_8);
				}
			}
			JSONObject request = JSON.parseArray(parameters).getJSONObject(0);
			JSONObject query = request.getJSONObject("parameters");
			String list = request.getString("serviceId") + "." + request.getString("method");
			JSONArray rows = data.getJSONArray(list);
			byte[] reply;
			if (rows == null) {
				reply = ("no such list: " + list).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(404, reply.length);
			} else {
				JSONArray kept = new JSONArray();
				for (Object row : rows) {
					if (matches((JSONObject) row, query)) {
						kept.add(row);
					}
				}
				JSONObject result = new JSONObject(true);
				result.put("ROWS", kept.size());
				result.put("MXLIST", kept);
				result.put("LISTHJ", totals(kept));
				JSONObject answer = new JSONObject();
				answer.put("RTN", new JSONArray(List.<Object>of(result)));
				reply = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, reply.length);
			}
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		return server;
	}

	// Every query parameter that is a field of the row and has a non-empty value must equal it.
	private static boolean matches(JSONObject row, JSONObject query) {
		for (String field : query.keySet()) {
			String value = query.getString(field);
			if (row.containsKey(field) && value != null && !value.isEmpty() && !value.equals(row.getString(field))) {
				return false;
			}
		}
		return true;
	}

	// The sum of each field whose kept values all read as numbers, e.g. "合计：BUSI_COUNT 460".
	private static String totals(JSONArray rows) {
		Set<String> fields = new LinkedHashSet<String>();
		for (Object row : rows) {
			fields.addAll(((JSONObject) row).keySet());
		}
		String totals = "合计：";
		for (String field : fields) {
			BigDecimal sum = BigDecimal.ZERO;
			try {
				for (Object row : rows) {
					sum = sum.add(new BigDecimal(((JSONObject) row).getString(field)));
				}
				totals += field + " " + sum.toPlainString() + "  ";
			} catch (RuntimeException e) {
				// not every value of this field reads as a number
			}
		}
		return totals.trim();
	}
}
