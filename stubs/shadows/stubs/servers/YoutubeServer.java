package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import stubs.liboncam.Backend;

/**
 * Stand-in for the YouTube Data API v3 server, on this machine at Backend.host and
 * Backend.youtubePort, where the backend's configuration ("youtube") points the app's API client.
 * It answers from the videos in stubs/youtube/videos.json:
 * <ul>
 * <li>GET /youtube/v3/search: search results (id, snippet) whose title or description holds every
 * word of q (case does not count), of the asked type ("video", "channel"), published before
 * publishedBefore, in the asked order (relevance: the file's order, date, viewCount), at most
 * maxResults (default 5);</li>
 * <li>GET /youtube/v3/videos: the videos with the comma-separated ids, with their statistics;</li>
 * <li>GET /v2/searches/video/by_keyword.json: the China form's search (ChinaYoutubeSearchTask,
 * where the configuration's "youku" points), the videos whose text holds every word of keyword, as
 * {"videos":[{id, title, thumbnail, published, view_count}]}, ordered by orderby (published,
 * view-count), at most count;</li>
 * <li>GET /vi/ID/default.jpg: a result's thumbnail, a plain grey picture.</li>
 * </ul>
 * Every query it is asked is kept in {@link #queries}. When the port is taken (another run on this
 * machine), it listens on a free port and sets Backend.youtubePort to it.
 */
public final class YoutubeServer {

	private static YoutubeServer instance;

	private final HttpServer server;
	private final JsonArray videos;
	/** The q of each search asked, in order. */
	public final List<String> queries = new CopyOnWriteArrayList<String>();

	private YoutubeServer(HttpServer server) throws IOException {
		this.server = server;
		videos = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/youtube/videos.json")),
				StandardCharsets.UTF_8)).getAsJsonArray();
		server.createContext("/youtube/v3/search", this::search);
		server.createContext("/youtube/v3/videos", this::videos);
		server.createContext("/v2/searches/video/by_keyword.json", this::keywordSearch);
		server.createContext("/vi/", this::thumbnail);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "youtube-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** The running server (started on first use), with no queries asked yet. */
	public static synchronized YoutubeServer fresh() throws IOException {
		if (instance == null) {
			HttpServer http;
			try {
				http = HttpServer.create(new InetSocketAddress(Backend.host, Backend.youtubePort), 0);
			} catch (BindException e) {
				http = HttpServer.create(new InetSocketAddress(Backend.host, 0), 0);
			}
			instance = new YoutubeServer(http);
		}
		Backend.youtubePort = instance.server.getAddress().getPort();
		instance.queries.clear();
		return instance;
	}

	/** The videos (of the kinds in type) whose text holds every word of q, published before, in order, at most max. */
	private List<JsonObject> find(String q, String type, Instant before, String order, int max) {
		queries.add(q);
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : videos) {
			JsonObject v = e.getAsJsonObject();
			String text = (v.get("title").getAsString() + " " + v.get("description").getAsString()).toLowerCase(Locale.ROOT);
			boolean matches = type.contains(v.get("kind").getAsString().substring("youtube#".length()))
					&& Instant.parse(v.get("publishedAt").getAsString()).isBefore(before);
			for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) {
				matches &= text.contains(word);
			}
			if (matches) {
				found.add(v);
			}
		}
		if ("date".equals(order)) {
			found.sort(Comparator.comparing((JsonObject v) -> v.get("publishedAt").getAsString()).reversed());
		} else if ("viewCount".equalsIgnoreCase(order)) {
			found.sort(Comparator.comparingLong((JsonObject v) -> v.get("viewCount").getAsLong()).reversed());
		}
		return found.subList(0, Math.min(found.size(), max));
	}

	private void search(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		Instant before = p.containsKey("publishedBefore") ? Instant.parse(p.get("publishedBefore")) : Instant.MAX;
		List<JsonObject> found = find(p.getOrDefault("q", ""), p.getOrDefault("type", "video,channel"), before, p.get("order"),
				Integer.parseInt(p.getOrDefault("maxResults", "5")));
		JsonArray items = new JsonArray();
		for (JsonObject v : found) {
			JsonObject id = new JsonObject();
			id.addProperty("kind", v.get("kind").getAsString());
			id.addProperty(v.get("kind").getAsString().equals("youtube#video") ? "videoId" : "channelId", v.get("id").getAsString());
			JsonObject thumb = new JsonObject();
			thumb.addProperty("url", thumbnailUrl(v));
			JsonObject thumbs = new JsonObject();
			thumbs.add("default", thumb);
			JsonObject snippet = new JsonObject();
			for (String key : Arrays.asList("publishedAt", "channelId", "title", "description")) {
				snippet.add(key, v.get(key));
			}
			snippet.add("thumbnails", thumbs);
			JsonObject item = new JsonObject();
			item.addProperty("kind", "youtube#searchResult");
			item.add("id", id);
			item.add("snippet", snippet);
			items.add(item);
		}
		reply(ex, "youtube#searchListResponse", items);
	}

	/** The China form's search (ChinaYoutubeSearchTask): the same videos, in that service's form. */
	private void keywordSearch(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String order = p.get("orderby");
		List<JsonObject> found = find(p.getOrDefault("keyword", ""), "video", Instant.MAX,
				"published".equals(order) ? "date" : "view-count".equals(order) ? "viewCount" : null,
				Integer.parseInt(p.getOrDefault("count", "20")));
		JsonArray items = new JsonArray();
		for (JsonObject v : found) {
			JsonObject item = new JsonObject();
			item.add("id", v.get("id"));
			item.add("title", v.get("title"));
			item.addProperty("thumbnail", thumbnailUrl(v));
			item.addProperty("published", v.get("publishedAt").getAsString().substring(0, 19).replace('T', ' '));
			item.add("view_count", v.get("viewCount"));
			items.add(item);
		}
		JsonObject body = new JsonObject();
		body.add("videos", items);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(ex, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String thumbnailUrl(JsonObject v) {
		return "http://" + Backend.host + ":" + Backend.youtubePort + "/vi/" + v.get("id").getAsString() + "/default.jpg";
	}

	private void videos(HttpExchange ex) throws IOException {
		List<String> ids = Arrays.asList(params(ex).getOrDefault("id", "").split(","));
		JsonArray items = new JsonArray();
		for (String id : ids) {
			for (JsonElement e : videos) {
				JsonObject v = e.getAsJsonObject();
				if (v.get("id").getAsString().equals(id) && v.get("kind").getAsString().equals("youtube#video")) {
					JsonObject stats = new JsonObject();
					stats.addProperty("viewCount", v.get("viewCount").getAsString());
					JsonObject item = new JsonObject();
					item.addProperty("kind", "youtube#video");
					item.addProperty("id", id);
					item.add("statistics", stats);
					items.add(item);
				}
			}
		}
		reply(ex, "youtube#videoListResponse", items);
	}

	private void thumbnail(HttpExchange ex) throws IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(120, 90, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(java.awt.Color.GRAY);
		g.fillRect(0, 0, 120, 90);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		send(ex, jpeg.toByteArray());
	}

	private static void reply(HttpExchange ex, String kind, JsonArray items) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("kind", kind);
		body.add("items", items);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(ex, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, byte[] bytes) throws IOException {
		try {
			ex.sendResponseHeaders(200, bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> params(HttpExchange ex) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
