/*
 * The one shared test helper: runs the real WebViewerMidlet in MicroEmulator's headless host inside
 * the test JVM and works it as a user does, by its commands and keys, waiting for what it shows.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

class Midlet {
  /** Starts the MIDlet in the host. */
  static void start() {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "WebViewerMidlet"});
    waitUntil("the first screen", () -> current() != null);
  }

  /** Ends the MIDlet and starts a new one on the same record stores, as the host's restart does. */
  static void restart() {
    try {
      Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
      m.setAccessible(true);
      m.invoke(MIDletBridge.getMicroEmulator(), WebViewerMidlet.class, MIDletBridge.getMIDletAccess());
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    waitUntil("the first screen", () -> current() != null);
  }

  static DisplayAccess access() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Displayable current() {
    return WebViewerMidlet.display == null ? null : WebViewerMidlet.display.getCurrent();
  }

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
        access().commandAction(c, d);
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
        throw new AssertionError("timed out waiting for " + what + "; screen: " + current());
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
