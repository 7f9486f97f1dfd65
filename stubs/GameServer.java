import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online server, not the real one: a small HTTP server on this machine's
 * loopback address that answers NetThread's four requests. It keeps in memory the numbers
 * registered, the best score sent by each user and the recommendations made; it answers the
 * ranking from those scores and serves the entries listed in entries.txt beside it.
 *
 * Run: java stubs/GameServer.java [port [entries file]] (8765 and stubs/entries.txt by default; 8765
 * is the port of the jar's Server-URL).
 */
public final class GameServer {

	public final Map<String, String> numbers = new LinkedHashMap<>();
	public final Map<String, Integer> scores = new HashMap<>();
	public final List<String> recommendations = new ArrayList<>();
	public final HttpServer http;
	private final File entries;
	private int nextUser = 100001;

	public GameServer(int port, File entries) throws IOException {
		this.entries = entries;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		GameServer server = new GameServer(port, new File(args.length > 1 ? args[1] : "stubs/entries.txt"));
		System.out.println("game server stand-in on http://localhost:" + server.port() + "/");
	}

	private static Map<String, String> query(URI uri) {
		Map<String, String> values = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				values.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		return values;
	}

	private static boolean isNumber(String text) {
		return text != null && text.matches("[0-9]{11}");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange.getRequestURI());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		int status = 200;
		switch (exchange.getRequestURI().getPath()) {
		case "/register": {
			String number = q.get("number");
			if (!isNumber(number)) {
				status = 400;
				break;
			}
			String user = q.get("uid");
			if (user == null || !numbers.containsKey(user)) {
				user = Integer.toString(nextUser++);
			}
			numbers.put(user, number);
			out.writeUTF(user);
			break;
		}
		case "/rank": {
			String user = q.get("uid");
			if (user != null && numbers.containsKey(user) && q.get("score") != null) {
				scores.merge(user, Integer.parseInt(q.get("score")), Math::max);
			}
			List<String> order = new ArrayList<>(scores.keySet());
			order.sort((a, b) -> scores.get(b) - scores.get(a));
			out.writeUTF(Integer.toString(order.indexOf(user) + 1));
			int rows = Math.min(10, order.size());
			out.writeShort(rows);
			for (int i = 0; i < rows; i++) {
				String number = numbers.get(order.get(i));
				out.writeUTF(number.substring(number.length() - 4) + String.format("%06d", scores.get(order.get(i))));
			}
			break;
		}
		case "/entries":
			writeEntries(out);
			break;
		case "/recommend":
			if (!isNumber(q.get("to"))) {
				status = 400;
				break;
			}
			recommendations.add(q.get("uid") + " -> " + q.get("to"));
			break;
		default:
			status = 404;
			break;
		}
		byte[] bytes = body.toByteArray();
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream response = exchange.getResponseBody()) {
			response.write(bytes);
		}
	}

	/**
	 * entries.txt: the title, then one line an entry: name|details|link|image colour (RGB hex, or
	 * nothing for no image). The image is a plain one-colour 40x40 PNG.
	 */
	private void writeEntries(DataOutputStream out) throws IOException {
		List<String> lines = Files.readAllLines(entries.toPath(), StandardCharsets.UTF_8);
		out.writeUTF(lines.get(0));
		String[][] entry = new String[4][];
		for (int i = 0; i < 4; i++) {
			entry[i] = lines.get(1 + i).split("\\|", -1);
			out.writeUTF(entry[i][0]);
		}
		for (int i = 0; i < 4; i++) {
			byte[] image = new byte[0];
			if (!entry[i][3].isEmpty()) {
				BufferedImage picture = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < 40; y++) {
					for (int x = 0; x < 40; x++) {
						picture.setRGB(x, y, Integer.parseInt(entry[i][3], 16));
					}
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(picture, "png", png);
				image = png.toByteArray();
			}
			out.writeInt(image.length);
			out.write(image);
			out.writeUTF(entry[i][1]);
			out.writeUTF(entry[i][2]);
		}
	}
}
