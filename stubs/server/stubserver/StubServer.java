// Stands in for the servers the app talks to, which cannot be had here: its maker's live traffic,
// downloaded settings, usage report and ad services, and the public road event feed. One JDK
// HttpServer on 127.0.0.1 at a free port answers them all, under the paths of the app's own URLs.
package stubserver;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lantelix.android.dynares.DynaResClient;
import com.lantelix.android.dynares.ResourceEntry;
import com.lantelix.android.usage.UsageReport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The replacement server, one per JVM.
 * - start() starts it on first use and returns it; baseUrl() is "http://127.0.0.1:port".
 * - urlFor(appUrl) is the same path on this server: for the URL fields the app keeps itself
 *   (MyApplication's rcMetadataUrl, roadCamPathUrl, dynaResUrl, usdReportUrl; NetworkApi's).
 * - pointApp(context, appZipUrl) points an app at it through the app's own settings.
 * A test's own switches: failStatus, badChecksum, emptyEventTable, gzipFeed, config, absoluteThumbnails,
 * untaggedThumbnails, firstAdLink. reports keeps the usage reports received.
 */
public class StubServer {
	static final String TRAFFIC = "/TrafficSvr/v2/";
	static final String ZIP = "/rpsSvr/dynares/roadQuk2_android.zip";
	static final String USAGE = "/usdManager/open/usdReceiver/usdreport.do";
	static final String ADS = "/rpsSvr/dotad2/roadcam/";
	static final String AD_CONFIG = ADS + "rcMetadata_v3.json";
	static final String AD_LIST = "/rpsSvr/dotad/2/jsp/index/roadcamPath.do";
	static final String FEED = "/pbsmgt/RoadAllServlet";
	static final String[] PACKET_KEYS = {"getLiveRoadData", "getAheadLiveRouteData", "getAllLiveEventData", "getTravelTime", "getAllNoLiveDataNodes"};

	/** Answer every POST with this status instead of 200 (0: answer normally); the request is still read. */
	public static volatile int failStatus;
	/** Spoil the checksum of the packets answered. */
	public static volatile boolean badChecksum;
	/** Answer getAllLiveEventData with an empty event table (the road events stay on the other answers). */
	public static volatile boolean emptyEventTable;
	/** The ad configuration names its thumbnails by absolute URLs ("http://127.0.0.1:port/..."). */
	public static volatile boolean absoluteThumbnails;
	/** Answer the thumbnails without an ETag (always 200). */
	public static volatile boolean untaggedThumbnails;
	/** The first ad's link in place of its page "msg/1.html" (null: the page). */
	public static volatile String firstAdLink;
	/** Answer the event feed gzip-compressed when the request accepts gzip, as a web server may. */
	public static volatile boolean gzipFeed;
	/** Settings of the zip's config.xml that win over data.txt's (e.g. "simpleGis_version"); a test clears what it puts. */
	public static final Map<String, String> config = new ConcurrentHashMap<String, String>();
	/** The usage reports received, parsed with the app's UsageReport, in order. */
	public static final List<UsageReport> reports = Collections.synchronizedList(new ArrayList<UsageReport>());

	private static StubServer instance;
	private final HttpServer server;
	private final StubData data;
	private final LiveTraffic traffic;

	private StubServer() throws IOException {
		data = StubData.load();
		traffic = new LiveTraffic(data);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		// started from a daemon thread, its own thread is a daemon too and lets the JVM end
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	public static synchronized StubServer start() {
		if (instance == null) {
			try {
				instance = new StubServer();
			} catch (IOException e) {
				throw new IllegalStateException("stub server", e);
			}
		}
		return instance;
	}

	public static String baseUrl() {
		return "http://127.0.0.1:" + start().server.getAddress().getPort();
	}

	/** The app's URL with this server in place of its host: the paths here are the app's own. */
	public static String urlFor(String appUrl) {
		URI uri = URI.create(appUrl);
		return baseUrl() + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
	}

	/**
	 * Points an app under Robolectric at this server through its own settings, as a start that
	 * reached this server would have left them: the default-preferences key dynaResUrl maps the
	 * app's settings-zip URL (pass MyApplication.dynaResUrl) to this server's, and the app's own
	 * DynaResClient downloads the zip into its folder, where it waits for the next
	 * MyApplication.loadConfig to install it. Its config.xml then moves NetworkApi, the usage
	 * report and the event feed here; the ad URLs (rcMetadataUrl, roadCamPathUrl) are fields
	 * to set with urlFor. Returns once the zip is there.
	 */
	public static void pointApp(Context context, String appZipUrl) {
		String zipUrl = urlFor(ZIP);
		DynaResClient client = new DynaResClient(context);
		client.setHostOverride(appZipUrl, zipUrl);
		// the entry MyApplication.loadConfig names: "roadQuk", the mapped URL, zipped
		client.updateResources(new ResourceEntry[] {new ResourceEntry("roadQuk", client.mapHost(appZipUrl), true)});
		client.startUpdate();
		for (int i = 0; i < 100; i++) {
			String etags = PreferenceManager.getDefaultSharedPreferences(context).getString("etag_dynaRes_new", "");
			if (etags.contains(zipUrl))
				return;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		throw new IllegalStateException("settings zip not downloaded from " + zipUrl);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean post = "POST".equals(exchange.getRequestMethod());
		try (InputStream in = exchange.getRequestBody()) {
			byte[] body = in.readAllBytes();
			if (path.startsWith(TRAFFIC) && post) {
				byte[] answer = traffic.answer(path.substring(TRAFFIC.length()), body, badChecksum);
				reply(exchange, answer == null ? 404 : 200, "application/octet-stream", answer);
			} else if (path.equals(USAGE) && post) {
				UsageReport report = UsageReport.parse(body);
				reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
				// kept once answered, so that a test that sees it may change failStatus
				reports.add(report);
			} else if (path.equals(ZIP)) {
				tagged(exchange, "application/zip", settingsZip());
			} else if (path.equals(AD_CONFIG)) {
				tagged(exchange, "application/json; charset=utf-8", adConfig());
			} else if (path.startsWith(ADS + "tn/") && path.endsWith(".png")) {
				byte[] png = thumbnail(path.substring(ADS.length() + 3, path.length() - 4));
				if (untaggedThumbnails)
					reply(exchange, 200, "image/png", png);
				else
					tagged(exchange, "image/png", png);
			} else if (path.startsWith(ADS + "msg/") || path.equals(AD_LIST)) {
				tagged(exchange, "text/html; charset=utf-8", adPage(path.startsWith(ADS) ? path.substring(ADS.length() + 4) : null));
			} else if (path.equals(FEED)) {
				byte[] feed = feed();
				String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
				if (gzipFeed && accepted != null && accepted.contains("gzip")) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
						zip.write(feed);
					}
					feed = bytes.toByteArray();
					exchange.getResponseHeaders().set("Content-Encoding", "gzip");
				}
				tagged(exchange, "application/json; charset=utf-8", feed);
			} else {
				reply(exchange, 404, null, null);
			}
		} catch (Exception e) {
			reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		if (status == 200 && failStatus != 0 && "POST".equals(exchange.getRequestMethod()))
			status = failStatus;
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null)
			exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** Answers with an ETag of the content, or 304 when the client already holds it. */
	private static void tagged(HttpExchange exchange, String type, byte[] body) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(body);
		String etag = "\"" + Long.toHexString(crc.getValue()) + "-" + body.length + "\"";
		exchange.getResponseHeaders().set("ETag", etag);
		boolean same = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
		reply(exchange, same ? 304 : 200, type, same ? null : body);
	}

	/** The downloaded settings: config.xml (java.util.Properties XML) whose URL keys point here, and optionally a road database. */
	private byte[] settingsZip() throws IOException {
		Properties config = new Properties();
		for (String[] row : data.rows("config", 2))
			config.setProperty(row[0], row[1]);
		for (String key : PACKET_KEYS)
			config.setProperty(key + "_url", baseUrl() + TRAFFIC + key + ".do");
		config.setProperty("dyna_res_url", baseUrl() + ZIP);
		config.setProperty("usd_report_url", baseUrl() + USAGE);
		config.setProperty("getEvent_pbs_url", baseUrl() + FEED + "?ajaxAction=roadAllCache");
		config.putAll(StubServer.config);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			ZipEntry entry = new ZipEntry("config.xml");
			// a fixed time, so that the same settings give the same bytes and ETag
			entry.setTime(0);
			zip.putNextEntry(entry);
			config.storeToXML(zip, null, "UTF-8");
			// a road database of the version that "simpleGis_version" names
			String version = config.getProperty("simpleGis_version");
			if (version != null) {
				entry = new ZipEntry("simpleGis." + version + ".db");
				entry.setTime(0);
				zip.putNextEntry(entry);
				zip.write(roadDatabase(version));
			}
		}
		return bytes.toByteArray();
	}

	/** A copy of the bundled road database with its version row set to that version. */
	private static byte[] roadDatabase(String version) throws IOException {
		Path assets = Paths.get(System.getProperty("basedir", ""), "src/main/assets");
		Path copy = Files.createTempFile("simpleGis", ".db");
		try (DirectoryStream<Path> bundled = Files.newDirectoryStream(assets, "simpleGis.*.db")) {
			Files.copy(bundled.iterator().next(), copy, StandardCopyOption.REPLACE_EXISTING);
		}
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(copy.toString(), null, SQLiteDatabase.OPEN_READWRITE);
		sql.execSQL("update version set version = ?", new Object[] {version});
		sql.close();
		byte[] bytes = Files.readAllBytes(copy);
		Files.delete(copy);
		return bytes;
	}

	/** The ad configuration: "ad id width colour category title" and "adapp id package class" rows. */
	private byte[] adConfig() {
		List<Object> msgs = new ArrayList<Object>();
		for (String[] ad : data.rows("ad", 5)) {
			Map<String, Object> msg = new LinkedHashMap<String, Object>();
			msg.put("id", Integer.parseInt(ad[0]));
			msg.put("title", ad[4]);
			msg.put("tnUrl", (absoluteThumbnails ? baseUrl() + ADS : "") + "tn/" + ad[0] + ".png");
			msg.put("w", Integer.parseInt(ad[1]));
			msg.put("msgUrl", firstAdLink != null && ad[0].equals("1") ? firstAdLink : "msg/" + ad[0] + ".html");
			msg.put("cId", Integer.parseInt(ad[3]));
			for (String[] app : data.rows("adapp", 3)) {
				if (app[0].equals(ad[0])) {
					Map<String, String> appInfo = new LinkedHashMap<String, String>();
					appInfo.put("pkg", app[1]);
					appInfo.put("className", app[2]);
					appInfo.put("tnDescUrl", "tn/" + ad[0] + ".png");
					msg.put("app", appInfo);
				}
			}
			msgs.add(msg);
		}
		Map<String, Object> config = new LinkedHashMap<String, Object>();
		String[] timing = data.rows("ads", 2).get(0);
		config.put("refresh", Integer.parseInt(timing[0]));
		config.put("change", Integer.parseInt(timing[1]));
		config.put("msgs", msgs);
		return new Gson().toJson(config).getBytes(StandardCharsets.UTF_8);
	}

	/** A plain placeholder: the ad's width by 40 pixels in its colour. */
	private byte[] thumbnail(String id) throws IOException {
		for (String[] ad : data.rows("ad", 5)) {
			if (ad[0].equals(id)) {
				BufferedImage image = new BufferedImage(Integer.parseInt(ad[1]), 40, BufferedImage.TYPE_INT_RGB);
				int rgb = Color.decode("#" + ad[2]).getRGB();
				for (int x = 0; x < image.getWidth(); x++)
					for (int y = 0; y < image.getHeight(); y++)
						image.setRGB(x, y, rgb);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ImageIO.write(image, "png", bytes);
				return bytes.toByteArray();
			}
		}
		throw new IOException("no ad " + id);
	}

	/** The ad list page (id null), or one ad's page ("3.html"). */
	private byte[] adPage(String page) {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
		for (String[] ad : data.rows("ad", 5)) {
			if (page == null)
				html.append("<p><a href=\"").append(ADS).append("msg/").append(ad[0]).append(".html\"><img src=\"")
					.append(ADS).append("tn/").append(ad[0]).append(".png\"><br>").append(ad[4]).append("</a></p>");
			else if (page.equals(ad[0] + ".html"))
				html.append("<h3>").append(ad[4]).append("</h3>");
		}
		return html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The public event feed: "feed region hoursAgo roadtype name direction fromkm tokm source
	 * comment" rows ("-" for an empty km), dated that many hours before now.
	 */
	private byte[] feed() {
		List<Object> events = new ArrayList<Object>();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("HH:mm:ss");
		for (String[] row : data.rows("feed", 9)) {
			Date date = new Date(System.currentTimeMillis() - (long) (Double.parseDouble(row[1]) * 3600000));
			Map<String, String> event = new LinkedHashMap<String, String>();
			event.put("comment", row[8]);
			event.put("direction", row[4]);
			event.put("fromkm", row[5].equals("-") ? "" : row[5]);
			event.put("happendate", day.format(date));
			event.put("happentime", time.format(date));
			event.put("name", row[3]);
			event.put("region", row[0]);
			event.put("roadtype", row[2]);
			event.put("srcdetail", row[7]);
			event.put("tokm", row[6].equals("-") ? "" : row[6]);
			events.add(event);
		}
		return new Gson().toJson(Collections.singletonMap("formData", events)).getBytes(StandardCharsets.UTF_8);
	}
}
