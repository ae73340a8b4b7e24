// Stand-in for the game's web site, which can't be had here: a small HTTP server on loopback.
// The game's fixed http:// URLs reach it through the JVM's proxy setting (http.proxyHost and
// http.proxyPort), so the game's code stays as it is. It serves the net ranking (id.cgi, id.txt,
// cgi.cgi, data.txt under .../noruhitoA/) and the house-ad files kept beside it (icon/, icon2/).
// Play and the tests start one a run; main runs one by itself, which runs of Play share.
package gamesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GameSite {
	static final Charset SJIS = Charset.forName("Shift_JIS");
	HttpServer server;
	File dir;
	int lastId = 0;
	// ranking records of 25 characters: name 6, score 9, id 10; best first
	public List<String> records = new ArrayList<>();

	public GameSite(File dir) {
		this.dir = dir;
	}

	/** Runs the site by itself on the port given (0: a free one) until the process is stopped. */
	public static void main(String[] args) throws IOException {
		GameSite site = new GameSite(new File("stubs/gamesite"));
		site.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("game site on port " + site.server.getAddress().getPort());
	}

	/** Starts on that loopback port, or on a free one for 0. */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Points this JVM's plain HTTP at the server. */
	public void useAsProxy() {
		useAsProxy(server.getAddress().getPort());
	}

	/** Points this JVM's plain HTTP at a site on that loopback port. */
	public static void useAsProxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	public void stop() {
		server.stop(0);
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] out = null;
		if (path.endsWith("/noruhitoA/id.cgi")) {
			lastId++;
			out = "OK".getBytes();
		} else if (path.endsWith("/noruhitoA/id.txt")) {
			out = ("" + lastId).getBytes();
		} else if (path.endsWith("/noruhitoA/cgi.cgi")) {
			out = addRecord(new String(body, SJIS)) ? "OK".getBytes() : null;
		} else if (path.endsWith("/noruhitoA/data.txt")) {
			out = String.join("", records).getBytes(SJIS);
		} else if (path.matches("/icon2?/[^/]+")) {
			File f = new File(new File(dir, path.substring(1, path.lastIndexOf('/'))), name);
			if (f.isFile()) out = Files.readAllBytes(f.toPath());
		}
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
		ex.close();
	}

	// keeps the top 10 by score, one record per id
	public boolean addRecord(String rec) {
		if (rec.length() != 25 || !rec.substring(6, 15).matches("[0-9]{9}")) return false;
		String id = rec.substring(15);
		records.removeIf(r -> r.substring(15).equals(id));
		int i = 0;
		while (i < records.size() && records.get(i).substring(6, 15).compareTo(rec.substring(6, 15)) >= 0) i++;
		records.add(i, rec);
		if (records.size() > 10) records.remove(10);
		return true;
	}
}
