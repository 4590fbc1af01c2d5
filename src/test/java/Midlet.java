/*
 * The one shared test helper: runs the real WebViewerMidlet in MicroEmulator's headless host inside
 * the test JVM, with the page proxy stand-in and a small page server on 127.0.0.1, and works it as
 * a user does, by its commands and keys, waiting for what it shows.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

class Midlet {
  private static final Map<String, String> pages = new ConcurrentHashMap<>();
  private static HttpServer pageServer;
  /** The last request the page server received: method, path and query, then the body; and its headers. */
  static volatile String received;
  static volatile Headers headers;
  /** While set, the page server holds every answer until it is counted down. */
  static volatile CountDownLatch gate;

  /**
   * Once a JVM: starts the page server, the proxy stand-in (unless webviewer.proxy names another
   * proxy) and the MIDlet.
   */
  static synchronized void start() throws Exception {
    if (pageServer != null) {
      return;
    }
    pageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    pageServer.createContext("/", Midlet::servePage);
    pageServer.setExecutor(Executors.newCachedThreadPool());
    pageServer.start();
    if (System.getProperty("webviewer.proxy") == null) {
      int port = PageProxy.start(0).getAddress().getPort();
      System.setProperty("webviewer.proxy", "http://127.0.0.1:" + port + "/Web/");
    }
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "WebViewerMidlet"});
    waitUntil("the first screen", () -> current() != null);
  }

  /** Ends the MIDlet and starts a new one on the same record stores, as the host's restart does. */
  static void restart() throws Exception {
    Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
    m.setAccessible(true);
    m.invoke(MIDletBridge.getMicroEmulator(), WebViewerMidlet.class, MIDletBridge.getMIDletAccess());
    waitUntil("the first screen", () -> current() != null);
  }

  /** Serves the page at the path; returns its URL. */
  static String page(String path, String html) {
    pages.put(path, html);
    return "http://127.0.0.1:" + pageServer.getAddress().getPort() + path;
  }

  private static void servePage(HttpExchange exchange) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    InputStream in = exchange.getRequestBody();
    for (int c; (c = in.read()) >= 0;) {
      body.write(c);
    }
    received = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + body.toString("UTF-8");
    headers = exchange.getRequestHeaders();
    String html = pages.get(exchange.getRequestURI().getPath());
    exchange.getResponseHeaders().set("Set-Cookie", "visited=" + exchange.getRequestURI().getPath());
    answer(exchange, "text/html; charset=UTF-8", html == null ? 404 : 200, html == null ? "Not found" : html);
  }

  /** Answers once the gate, if set, is counted down. */
  private static void answer(HttpExchange exchange, String type, int status, String text) throws IOException {
    try {
      CountDownLatch g = gate;
      if (g != null) {
        g.await(10, TimeUnit.SECONDS);
      }
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * Points webviewer.proxy, before start, at a test's own proxy that answers every request with the
   * markup (and the client ID, where one is given); returns the proxy.
   */
  static HttpServer proxy(String markup, String clientId) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/Web/", exchange -> {
      if (clientId != null) {
        exchange.getResponseHeaders().set("X-RW-ClientID", clientId);
      }
      answer(exchange, "text/xml", 200, markup);
    });
    server.start();
    System.setProperty("webviewer.proxy", "http://127.0.0.1:" + server.getAddress().getPort() + "/Web/");
    return server;
  }

  /** Dismisses an alert, then opens the URL through the URL box, as a user does; waits for the page. */
  static BrowserCanvas open(String url) {
    enter(url);
    return loaded();
  }

  /** Dismisses an alert, then types the URL into the URL box and picks OK. */
  static void enter(String url) {
    if (current() instanceof Alert) {
      fire("OK");
    }
    waitUntil("a screen with URL", () -> labels(current()).contains("URL"));
    fire("URL");
    current(TextBox.class).setString(url);
    fire("OK");
  }

  /** Starts loading the URL with the page server holding its answer (until gate is counted down); waits for Stop. */
  static BrowserCanvas startSlowLoad(String url) {
    gate = new CountDownLatch(1);
    enter(url);
    BrowserCanvas browser = current(BrowserCanvas.class);
    waitUntil("Stop", () -> labels(browser).contains("Stop"));
    return browser;
  }

  /** Waits for the browser canvas to be shown and done loading (Stop gone), then paints it. */
  static BrowserCanvas loaded() {
    waitUntil("the page to load", () -> current() instanceof BrowserCanvas
        && field(current(), "status") == "Done loading" && !labels(current()).contains("Stop"));
    BrowserCanvas browser = (BrowserCanvas) current();
    paint(browser);
    return browser;
  }

  /** Paints the canvas into an offscreen image, laying the page out as the screen would. */
  static void paint(BrowserCanvas browser) {
    browser.paint(Image.createImage(browser.getWidth(), browser.getHeight()).getGraphics());
  }

  /** The page's text as laid out: a line for each row that starts at the left edge, items of a row joined by a space. */
  static String text(BrowserCanvas browser) {
    StringBuilder s = new StringBuilder();
    for (Object line : (Vector<?>) field(browser, "lines")) {
      if (line instanceof TextItem) {
        s.append(s.length() == 0 ? "" : ((Item) line).x == 0 ? "\n" : " ").append(field(line, "text"));
      }
    }
    return s.toString();
  }

  /** The laid-out text item that shows exactly the text. */
  static TextItem item(BrowserCanvas browser, String text) {
    for (Object line : (Vector<?>) field(browser, "lines")) {
      if (line instanceof TextItem && text.equals(field(line, "text"))) {
        return (TextItem) line;
      }
    }
    throw new AssertionError("no \"" + text + "\" in " + text(browser));
  }

  /** Presses the key for a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) on the canvas, then paints. */
  static void key(BrowserCanvas browser, int gameAction) {
    onEventThread(() -> {
      browser.keyPressed(browser.getKeyCode(gameAction));
      paint(browser);
    });
  }

  /** Runs the action on the host's event thread, where the device delivers keys and commands, and waits for it. */
  static void onEventThread(Runnable action) {
    CountDownLatch done = new CountDownLatch(1);
    Throwable[] failure = new Throwable[1];
    WebViewerMidlet.display.callSerially(() -> {
      try {
        action.run();
      } catch (Throwable t) {
        failure[0] = t;
      } finally {
        done.countDown();
      }
    });
    try {
      if (!done.await(10, TimeUnit.SECONDS)) {
        throw new AssertionError("the event thread did not run the action");
      }
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    if (failure[0] != null) {
      throw new AssertionError(failure[0]);
    }
  }

  static DisplayAccess access() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Displayable current() {
    return WebViewerMidlet.display == null ? null : WebViewerMidlet.display.getCurrent();
  }

  /** Waits for a screen of the type to be shown and returns it. */
  static <T> T current(Class<T> type) {
    waitUntil("a " + type.getSimpleName(), () -> type.isInstance(current()));
    return type.cast(current());
  }

  @SuppressWarnings("unchecked")
  static Vector<Command> commands(Displayable d) {
    try {
      Method m = Displayable.class.getDeclaredMethod("getCommands");
      m.setAccessible(true);
      return (Vector<Command>) m.invoke(d);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static String labels(Displayable d) {
    StringBuilder s = new StringBuilder();
    for (Command c : commands(d)) {
      s.append(s.length() == 0 ? "" : ",").append(c.getLabel());
    }
    return s.toString();
  }

  /** Picks a command of the current screen by its label, as the soft keys and menu do. */
  static void fire(String label) {
    Displayable d = current();
    for (Command c : commands(d)) {
      if (c.getLabel().equals(label)) {
        onEventThread(() -> access().commandAction(c, d));
        return;
      }
    }
    throw new AssertionError("no " + label + " on " + d + ": " + labels(d));
  }

  static Object field(Object o, String name) {
    try {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static void waitUntil(String what, BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        Displayable d = current();
        throw new AssertionError("timed out waiting for " + what + "; screen: " + d
            + (d instanceof Alert ? " " + ((Alert) d).getString() : ""));
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
