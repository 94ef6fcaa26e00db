/*
 * Stand-in server (JDK only) for what the app reaches over the network: the app's back end
 * (ttpConfig.SERVERIP, /facebook_ttm/), the place search (POIAPI, /mobileapi/search_source.php),
 * the word-break service (WRAPTEXTAPI, /wseg/output.jsp) and Facebook Graph (FBGRAPHAPI, /graph/).
 * Listens on 127.0.0.1 only; data in memory, images in a temporary folder; replies in ISO-8859-11.
 * Start: java -cp target/classes server.StandInServer <port> [banned user names...]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.text.BreakIterator;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

public class StandInServer {
	static final Charset CS = Charset.forName("ISO-8859-11");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final String[] REPORT = {"postid", "main_id", "sub_id", "description", "inserttime", "post_name", "direction", "latitude", "longtitude", "loc", "rating", "image_part", "image_thumb"};
	final HttpServer http;
	final ExecutorService pool = Executors.newFixedThreadPool(8);
	final Path dir;
	final Set<String> banned;
	final byte[] picture;
	final List<Map<String, String>> accounts = new ArrayList<>(), posts = new ArrayList<>(), places = new ArrayList<>();
	final Map<String, Map<String, String>> pois = new LinkedHashMap<>();

	public StandInServer(int port, String... bannedUsers) throws IOException {
		banned = new HashSet<>(Arrays.asList(bannedUsers));
		dir = Files.createTempDirectory("standin");
		try (BufferedReader r = new BufferedReader(new InputStreamReader(StandInServer.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
			r.lines().skip(1).map(l -> l.split(",")).forEach(c -> places.add(map("id", c[0], "name", c[1], "lat", c[2], "lng", c[3])));
		}
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64 * 64; i++)
			img.setRGB(i % 64, i / 64, 0x3b5998);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		picture = o.toByteArray();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		for (File f : dir.toFile().listFiles())
			f.delete();
		dir.toFile().delete();
	}

	public static void main(String[] args) {
		try {
			StandInServer s = new StandInServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
			System.out.println("http://127.0.0.1:" + s.port() + "/");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	void handle(HttpExchange ex) throws IOException {
		String p = ex.getRequestURI().getPath(), r = null, type = "application/json; charset=ISO-8859-11";
		String[] s = p.split("/");
		byte[] b = null;
		int code = 200;
		try {
			Map<String, String> f = form(ex.getRequestURI().getRawQuery());
			f.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			switch (p) {
			case "/facebook_ttm/register.php": r = register(f); break;
			case "/facebook_ttm/login.php": r = login(f); break;
			case "/facebook_ttm/fbpost.php": r = post(f); break;
			case "/facebook_ttm/query.php": r = query(f); break;
			case "/facebook_ttm/member.php": r = member(f); break;
			case "/mobileapi/search_source.php": r = near(places, f.get("lat"), f.get("long"), 1e9, 10); break;
			case "/wseg/output.jsp":
				r = words(f.getOrDefault("text", ""));
				type = "text/plain; charset=ISO-8859-11";
				break;
			default:
				if (s.length == 4 && p.startsWith("/facebook_ttm/images/")) {
					b = Files.readAllBytes(dir.resolve(s[3]));
					type = b[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
				} else if (s.length == 4 && s[1].equals("graph") && s[3].equals("picture")) {
					// Any id gets the same generated 64-by-64 PNG, unlike Graph, which serves each
					// user's own profile picture.
					b = picture;
					type = "image/png";
				} else if (s.length == 3 && s[1].equals("graph")) {
					if (wall(s[2]) != null)
						r = "{\"id\":" + q(s[2]) + ",\"link\":" + q("http://127.0.0.1:" + port() + "/wall/" + s[2]) + "}";
					else {
						code = 400;
						r = "{\"error\":{\"message\":" + q("Unsupported get request. Object with ID '" + s[2] + "' does not exist") + ",\"type\":\"GraphMethodException\",\"code\":100}}";
					}
				} else if (s.length == 3 && s[1].equals("wall") && wall(s[2]) != null) {
					Map<String, String> w = wall(s[2]);
					r = "<html><body><img src=\"/facebook_ttm/" + w.get("image_part") + "\"><p>" + html(w.get("post_name")) + ": " + html(w.get("description")) + " " + html(w.get("loc")) + "</p></body></html>";
					type = "text/html; charset=ISO-8859-11";
				}
			}
		} catch (NoSuchFileException e) {
			b = null;
		} catch (Exception e) {
			code = 500;
			r = res("false", String.valueOf(e));
		}
		if (r != null)
			b = r.getBytes(CS);
		if (b == null) {
			code = 404;
			b = new byte[0];
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	synchronized String register(Map<String, String> f) {
		Map<String, String> a = find(accounts, "user", f.get("user"));
		if (a != null)
			return "fb".equals(f.get("regtype")) && "fb".equals(a.get("regtype")) ? res("true", a.get("id")) : res("false", "The user name " + f.get("user") + " is taken");
		f.putAll(map("id", String.valueOf(accounts.size() + 1), "f_name", f.get("fname"), "l_name", f.get("lname"), "email", f.get("mail"), "latitude", f.get("lat"), "longtitude", f.get("lng"), "imgprofile", ""));
		accounts.add(f);
		return res("true", f.get("id"));
	}

	synchronized String login(Map<String, String> f) {
		Map<String, String> a = find(accounts, "user", f.get("user"));
		if (a == null || !f.getOrDefault("pw", "").equals(a.get("pass")))
			return res("false", "Wrong user name or password");
		return "{\"result\":\"true\",\"data\":[" + obj(a, "id", "f_name", "l_name", "phone", "email", "latitude", "longtitude", "imgprofile") + "]}";
	}

	synchronized String post(Map<String, String> f) {
		if (banned.contains(f.get("username")))
			return res("banned", "The account " + f.get("username") + " is banned from posting");
		Map<String, String> a = find(accounts, "id", f.get("clientid"));
		byte[] img = image(f.remove("imagebyte"));
		try {
			Double.parseDouble(f.get("latitude"));
			Double.parseDouble(f.get("longtitude"));
			if (a == null || img == null)
				throw new IllegalArgumentException(a == null ? "unknown client" : "no image");
			String id = String.valueOf(posts.size() + 1);
			Files.write(dir.resolve(id + ".jpg"), img);
			f.putAll(map("postid", id, "main_id", f.get("event_main"), "sub_id", f.get("event_sub"), "description", f.get("event_des"), "inserttime", LocalDateTime.now().format(TIME), "post_name", a.get("user"), "image_part", "images/" + id + ".jpg", "image_thumb", ""));
			posts.add(f);
			return res("true", id);
		} catch (Exception e) {
			return res("false", "The report cannot be stored: " + e.getMessage());
		}
	}

	synchronized String query(Map<String, String> f) {
		String e = f.getOrDefault("event", "");
		if (e.equals("write_newpoi")) {
			pois.put(f.get("id"), map("id", f.get("id"), "name", f.get("poiname"), "lat", f.get("lat"), "lng", f.get("lng")));
			return "{\"result\":\"true\"}";
		}
		if (e.equals("get_suggestpoi"))
			return near(pois.values(), f.get("lat"), f.get("lng"), 5, Integer.MAX_VALUE);
		List<Map<String, String>> l = new ArrayList<>(posts);
		Collections.reverse(l);
		if (e.equals("client_post"))
			l.removeIf(p -> !p.get("clientid").equals(f.get("clientid")));
		else if (e.equals("get_trafficaround")) {
			double lat = Double.parseDouble(f.get("lat")), lng = Double.parseDouble(f.get("lng"));
			l.sort(Comparator.comparingDouble(p -> dist(p, "latitude", "longtitude", lat, lng)));
		} else if (!e.equals("get_trafficpost"))
			return null;
		int o = Math.min(Integer.parseInt(f.get("offset")), l.size());
		return array(l.subList(o, Math.min(o + Integer.parseInt(f.get("limit")), l.size())), REPORT);
	}

	synchronized String member(Map<String, String> f) throws IOException {
		Map<String, String> a = find(accounts, "id", f.get("userid"));
		byte[] b = image(f.get("img"));
		if (!"imgprofile".equals(f.get("func")) || a == null || b == null)
			return res("false", a == null ? "Unknown user" : "No image");
		String file = "p" + a.get("id") + (b[0] == (byte) 0x89 ? ".png" : ".jpg");
		Files.write(dir.resolve(file), b);
		a.put("imgprofile", "images/" + file);
		return "{\"result\":\"true\"}";
	}

	synchronized Map<String, String> wall(String id) {
		Map<String, String> p = find(posts, "postid", id);
		return p != null && ("1".equals(p.get("wall")) || "true".equals(p.get("wall"))) ? p : null;
	}

	// Word break: Thai words, spaces and punctuation each become a piece.
	static String words(String s) {
		BreakIterator b = BreakIterator.getWordInstance(new Locale("th"));
		b.setText(s);
		StringJoiner j = new StringJoiner("|");
		for (int a = b.first(), e = b.next(); e != BreakIterator.DONE; a = e, e = b.next())
			j.add(s.substring(a, e));
		return j.toString();
	}

	static String near(Collection<Map<String, String>> c, String la, String ln, double km, int max) {
		double lat = Double.parseDouble(la), lng = Double.parseDouble(ln);
		List<Map<String, String>> l = new ArrayList<>(c);
		l.removeIf(p -> dist(p, "lat", "lng", lat, lng) > km);
		l.sort(Comparator.comparingDouble(p -> dist(p, "lat", "lng", lat, lng)));
		return array(l.subList(0, Math.min(max, l.size())), "id", "name");
	}

	static double dist(Map<String, String> m, String a, String b, double lat, double lng) {
		double p = Math.toRadians(Double.parseDouble(m.get(a))), q = Math.toRadians(lat), d = Math.toRadians(Double.parseDouble(m.get(b)) - lng);
		return 6371 * Math.acos(Math.min(1, Math.sin(p) * Math.sin(q) + Math.cos(p) * Math.cos(q) * Math.cos(d)));
	}

	static byte[] image(String s) {
		try {
			byte[] b = Base64.getMimeDecoder().decode(s);
			return ImageIO.read(new ByteArrayInputStream(b)) != null ? b : null;
		} catch (Exception e) {
			return null;
		}
	}

	static Map<String, String> find(List<Map<String, String>> l, String k, String v) {
		for (Map<String, String> m : l)
			if (v != null && v.equals(m.get(k)))
				return m;
		return null;
	}

	static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, String> form(String q) {
		Map<String, String> m = new HashMap<>();
		if (q != null)
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	static String res(String result, String data) {
		return "{\"result\":" + q(result) + ",\"data\":" + q(data) + "}";
	}

	static String array(List<Map<String, String>> l, String... keys) {
		StringJoiner j = new StringJoiner(",", "[", "]");
		for (Map<String, String> m : l)
			j.add(obj(m, keys));
		return j.toString();
	}

	static String obj(Map<String, String> m, String... keys) {
		StringJoiner j = new StringJoiner(",", "{", "}");
		for (String k : keys)
			j.add(q(k) + ":" + q(m.get(k)));
		return j.toString();
	}

	// A JSON string; characters that ISO-8859-11 cannot carry are written as \\u escapes.
	static String q(String s) {
		CharsetEncoder e = CS.newEncoder();
		StringBuilder b = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 || !e.canEncode(c) ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
	}
}
