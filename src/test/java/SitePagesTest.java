import static org.junit.Assert.*;

import org.junit.Test;

public class SitePagesTest {
  @Test
  public void guideAboutAndRegisterLoadTheirSitePagesThroughTheProxy() throws Exception {
    Midlet.start();
    Midlet.fire("OK");
    String[][] pages = {{"User's Guide", "examplemobile.example/wl/guide/"}, {"About", "examplemobile.example/wl/"},
        {"Register", "examplemobile.example/reg.html"}};
    for (String[] page : pages) {
      Midlet.waitUntil(page[0], () -> Midlet.labels(Midlet.current()).contains(page[0]));
      Midlet.fire(page[0]);
      BrowserCanvas browser = Midlet.loaded();
      assertEquals(page[1], browser.getCurrentUrl());
      // no such site is reached from here: the stand-in's error page names the URL it was asked for
      assertEquals("Error", browser.getPageTitle());
      assertTrue(Midlet.text(browser).replace("\n", "").contains("http://" + page[1] + ":"));
    }
  }
}
