/*
 * Stand-in for the maker's page proxy server, which can't be had. PageLoader POSTs each request to
 * it as <req><uri ref=".." noCache="1">URL</uri><display .../><f method=".."><nv n=".." v=".."/></f></req>;
 * this fetches the page with jsoup (the form's data as the query or the body), keeps the sites'
 * cookies in a session named by the JSESSIONID cookie, gives each new client an X-RW-ClientID,
 * and answers the page as simple markup that HtmlTokenizer reads: every element closed, values
 * in double quotes, no entities but &amp; &lt; &gt; &quot; and &#N;, links and form actions made
 * absolute. It is no part of the MIDlet suite. Start: java PageProxy [port], default 8080; it
 * listens on 127.0.0.1 at /Web/.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

public class PageProxy {
  /** Tag and attribute names that HtmlTokenizer's readName accepts. */
  private static final Pattern NAME = Pattern.compile("[A-Za-z_:][A-Za-z0-9_:.-]*");

  /** One jsoup session, holding the sites' cookies, for each JSESSIONID. */
  private static final Map<String, Connection> sessions = new ConcurrentHashMap<>();

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Page proxy at http://127.0.0.1:" + server.getAddress().getPort() + "/Web/");
  }

  /** Starts serving on 127.0.0.1 at the port (0 takes a free one). */
  static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/Web/", PageProxy::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    Document req = Jsoup.parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), "",
        Parser.xmlParser());
    Element uri = req.selectFirst("uri");
    String url = uri == null ? "" : uri.text().trim();
    if (!url.contains("://")) {
      url = "http://" + url;
    }
    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
    String sessionId = cookie == null || !cookie.contains("JSESSIONID=") ? null
        : cookie.substring(cookie.indexOf("JSESSIONID=") + 11).split(";")[0].trim();
    if (sessionId == null) {
      sessionId = UUID.randomUUID().toString();
      exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/Web/");
    }
    String clientId = exchange.getRequestHeaders().getFirst("X-RW-ClientID");
    if (clientId == null) {
      exchange.getResponseHeaders().add("X-RW-ClientID", UUID.randomUUID().toString());
    }
    Element form = req.selectFirst("f");
    System.out.println((form == null ? "GET" : form.attr("method")) + " " + url + " JSESSIONID=" + sessionId
        + " X-RW-ClientID=" + clientId);

    String page;
    try {
      Connection fetch = sessions.computeIfAbsent(sessionId, id -> Jsoup.newSession()).newRequest(url);
      if (uri != null && uri.hasAttr("ref")) {
        fetch.referrer(uri.attr("ref"));
      }
      if (uri != null && "1".equals(uri.attr("noCache"))) {
        fetch.header("Cache-Control", "no-cache").header("Pragma", "no-cache");
      }
      if (form != null) {
        fetch.method("post".equalsIgnoreCase(form.attr("method")) ? Connection.Method.POST : Connection.Method.GET);
        if (form.hasAttr("charset")) {
          fetch.postDataCharset(form.attr("charset"));
        }
        for (Element nv : form.select("nv")) {
          fetch.data(nv.attr("n"), nv.attr("v"));
        }
      }
      page = transcode(fetch.execute().parse());
    } catch (Exception e) {
      page = "<html><head><title>Error</title></head><body><p>" + escape("Could not load " + url + ": " + e)
          + "</p></body></html>";
    }
    byte[] answer = page.getBytes(StandardCharsets.US_ASCII);
    exchange.getResponseHeaders().set("Content-Type", "text/xml");
    exchange.sendResponseHeaders(200, answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  /** The page as markup for the client: its title, then its body. */
  private static String transcode(Document doc) {
    StringBuilder out = new StringBuilder("<html><head>");
    if (doc.selectFirst("title") != null) {
      out.append("<title>").append(escape(doc.title())).append("</title>");
    }
    out.append("</head>");
    write(doc.body(), doc.location(), false, out);
    return out.append("</html>").toString();
  }

  private static void write(Node node, String location, boolean inPre, StringBuilder out) {
    if (node instanceof TextNode) {
      String text = ((TextNode) node).getWholeText();
      if (inPre) {
        out.append(escape(text.replace("\r", "")).replace("\n", "<br/>"));
      } else {
        out.append(escape(text.replaceAll("[ \t\n\r\f]+", " ")));
      }
      return;
    }
    if (!(node instanceof Element)) {
      return; // comments, doctypes, processing instructions, script and style data
    }
    Element el = (Element) node;
    String name = el.normalName();
    if (name.equals("script") || name.equals("style") || !NAME.matcher(name).matches()) {
      return;
    }
    out.append('<').append(name);
    for (Attribute a : el.attributes()) {
      String value = a.getValue();
      if (name.equals("a") && a.getKey().equals("href") && !value.startsWith("#")
          || name.equals("form") && a.getKey().equals("action")) {
        value = el.absUrl(a.getKey()).isEmpty() ? value : el.absUrl(a.getKey());
      }
      if (NAME.matcher(a.getKey()).matches()) {
        out.append(' ').append(a.getKey()).append("=\"").append(escape(value)).append('"');
      }
    }
    if (name.equals("form") && !el.hasAttr("action")) {
      out.append(" action=\"").append(escape(location)).append('"');
    }
    if (el.childNodeSize() == 0) {
      out.append("/>");
      return;
    }
    out.append('>');
    for (Node child : el.childNodes()) {
      write(child, location, inPre || name.equals("pre"), out);
    }
    out.append("</").append(name).append('>');
  }

  /** Escapes markup characters, and every character above 127 as a decimal reference. */
  private static String escape(String text) {
    StringBuilder out = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      if (c == '&') {
        out.append("&amp;");
      } else if (c == '<') {
        out.append("&lt;");
      } else if (c == '>') {
        out.append("&gt;");
      } else if (c == '"') {
        out.append("&quot;");
      } else if (c > 127) {
        out.append("&#").append((int) c).append(';');
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    for (int n; (n = in.read(chunk)) > 0;) {
      bytes.write(chunk, 0, n);
    }
    return bytes.toByteArray();
  }
}
