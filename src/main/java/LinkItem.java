/*
 * A link that covers a run of page lines but draws nothing itself: select records which lines it
 * covers, and action navigates to its target.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class LinkItem extends Control {
  private String url;
  /**
   * -1 until select is first called.
   */
  private int index = -1;
  private int count = 0;
  
  LinkItem(String url) {
    super();
    this.url = url;
  }
  
  /* A LinkItem has no physical representation, so paint nothing. */
  void paint(Graphics graphics, Vector lines, boolean selected) {}
  
  /* Follow the link's target. */
  void action(BrowserCanvas owner, Displayable display) {
    // Saving the current URL first makes it reach the next loader; an in-page '#' target discards
    // it.
    owner.saveCurrentUrl();
    owner.navigate(url, false);
  }
  
  /* Index accessor. */
  int getIndex() {
    return index;
  }
  
  /* Span accessor. */
  int getSpan() {
    return count;
  }
  
  /* Count one more line covered by this link, remembering the index of the
   * first one. */
  void select(int index) {
    // The first call fixes index and later calls only extend the span: select(4), select(5),
    // select(6) give index 4 and span 3.
    if (count++ == 0) {
      this.index = index;
    }
  }
}
