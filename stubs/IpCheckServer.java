import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the IP check web service (http://www.ipcheck.example/ip.php), which can't be had here:
 * an HTTP server answering /ip.php with the caller's address as it sees it.
 * Usage: java stubs/IpCheckServer.java PORT
 */
public class IpCheckServer {

	/**
	 * Main
	 */
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/ip.php", exchange -> {
			byte[] antwort = ("Current IP: " + exchange.getRemoteAddress().getAddress().getHostAddress()
					+ "</body>\n").getBytes();
			exchange.sendResponseHeaders(200, antwort.length);
			exchange.getResponseBody().write(antwort);
			exchange.close();
		});
		server.start();
	}
}
