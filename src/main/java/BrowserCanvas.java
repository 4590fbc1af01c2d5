/*
 * Displays a page on a canvas and handles navigation. loadPage resets state and gives fresh lines,
 * links and anchors containers to a PageLoader on its own thread. paint draws whatever those
 * containers hold at that moment, with a progress bar below until loading is done. Keys move the
 * link selection or scroll by a page, and paint then matches the cached topIndex and the selection
 * to the new scroll position. navigate either jumps to an anchor or starts a load, and pushHistory
 * and goBack keep a short history. Errors from updateStatus appear as alerts, deferred through
 * showNotify while the canvas is hidden.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

class BrowserCanvas extends Canvas {
  
  /* The title of the page that is currently being loaded. */
  volatile String pageTitle = null;
  
  /* The proxy's session ID, from its JSESSIONID cookie. */
  volatile String sessionId = null;
  
  /* The canvas width, the height of the page view, and the full canvas
   * height. */
  volatile int width, viewHeight, canvasHeight;
  
  /* The client ID read from the record store. */
  volatile String clientId = null;
  
  /* Whether the last paint reached the end of the page, so that there is
   * nothing more to scroll down to. */
  volatile boolean atEnd = true;
  
  /* The URL handed to the next page loader; cleared once it has been used. */
  private String referer = null;
  
  /* The URL that is displayed on the canvas, including any fragment. */
  private String currentUrl = null;
  
  /* The vertical scroll position in pixels. */
  private int scrollY = 0;
  
  /* The index into the lines vector where painting starts. */
  private int topIndex = 0;
  
  /* The index into the links vector of the currently selected link. */
  private int selectedIndex = 0;
  
  /* The lines and links of the page, and the anchor positions, as filled in
   * by the page loader. */
  private Vector lines = null;
  private Vector links = null;
  /**
   * Maps an anchor name to an Integer pixel offset into the page, as read by scrollToAnchor.
   */
  private Hashtable anchors = null;
  
  /* Whether the next paint should move the selection to the link found at
   * the top of the view. */
  private boolean selectTopLink = false;
  
  /* Whether the next paint should search forward for the top line after a
   * jump to an anchor. */
  private boolean scrollToAnchor = false;
  
  /* The PageLoader which is currently populating the lines, links, and anchors
   * vectors, kept so it can be cancelled. */
  private PageLoader loader = null;
  
  /* An alert used to display error messages. */
  private volatile Alert errorAlert = new Alert("Error", null, null,
      AlertType.ERROR);
  
  /* A pending error message that will be shown the next time the canvas
   * becomes visible. */
  private volatile String pendingError = null;
  
  /* The height of the status bar at the bottom of the screen. */
  private static final int statusBarHeight;
  
  /* A description of what the page loader is currently doing and how much
   * of it has been completed as a percentage. */
  private volatile int progress;
  /**
   * paint and updateStatus compare status by reference against the literal "Done loading", which
   * hides the status bar and gives the page the whole canvas.
   */
  private volatile String status;
  
  /* Set when the client ID begins with a '$'. */
  public static boolean debugMode = false;
  
  /* Up to ten previously displayed URLs.  skipHistoryPush suppresses the
   * next push, as is needed when going back. */
  private Vector history;
  /**
   * Set by goBack and cleared by the next pushHistory, so exactly one push is skipped.
   */
  boolean skipHistoryPush = false;
  
  
  
  
  static {
    // The status bar font is fixed at small proportional, so its height is known before any canvas
    // exists.
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
        Font.SIZE_SMALL);
    // The two extra pixels hold the one-pixel border paint draws around the bar; a 12-pixel font
    // gives a 14-pixel bar.
    statusBarHeight = font.getHeight() + 2;
  }
  
  
  
  
  BrowserCanvas() {
    width = getWidth(); 
    canvasHeight = getHeight();
    // While loading, the page area leaves out the status bar: a 208-pixel canvas with a 14-pixel
    // bar gives 194.
    viewHeight = canvasHeight - statusBarHeight;
    
    RecordStore rs = null;
    try {
      // The store is opened without being created, so when it is absent this throws and clientId
      // stays null; any other read failure is swallowed the same way.
      rs = RecordStore.openRecordStore("clientID", false);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
          rs.getRecord(1)));
      // Record 1 is decoded as a single DataInput UTF string.
      clientId = dis.readUTF();
    } catch (Exception e) {
      // Do nothing.
    } finally {
      try {
        if (rs != null) {
          // Closing in finally releases the store whether or not the read succeeded.
          rs.closeRecordStore();
        }
      } catch (Exception e) {
        // Do nothing.
      }
    }
    
    // debugMode is static, so once any instance reads such an ID it applies to all.
    if (clientId != null && clientId.length() > 0 && clientId.charAt(0) == '$') {
      debugMode = true;
    }
  }
  
  
  String getCurrentUrl() {
    return currentUrl;
  }
  
  void setCurrentUrl(String url) {
    currentUrl = url;
  }
  
  String getPageTitle() {
    return pageTitle;
  }
  
  /* Step forward (or back if false is specified) by one link, scrolling the
   * view by a page where the next link is not visible. */
  void scrollStep(boolean forward) {
    // An ArrayIndexOutOfBoundsException, for example from a link index outside lines, ends the
    // step silently; changes made before it, such as an incremented selectedIndex, remain.
    try {
      if (forward) {
        
        /* Are there any more links to tab to? */
        if (links != null && selectedIndex < links.size() - 1) {
          
          /* Is the end of the currently selected link above the bottom of
           * the view? */
          Control lc = (Control)links.elementAt(selectedIndex);
          Item line = (Item)lines.elementAt(lc.getIndex() + lc.getSpan() - 1);
          // The bottom limit is one default-font line above the view bottom, so a link ending in
          // the last line of the view does not count as fully seen.
          if (line.y + line.getHeight() <
              scrollY + viewHeight - Font.getDefaultFont().getHeight()) {
            
            /* Advance to the next link. */
            selectedIndex++;
            
            /* If it starts below the view, scroll one page forward. */
            if (((Item)lines.elementAt(((Control)links.elementAt(
                selectedIndex)).getIndex())).y >= scrollY + viewHeight &&
                !atEnd) {
              // A page step is the view height less one font line, leaving one line of overlap: a
              // 194-pixel view and a 15-pixel font give 179 pixels. atEnd stops scrolling past the
              // last painted line.
              scrollY += viewHeight - Font.getDefaultFont().getHeight();
            }
            
            repaint();
            
          } else {
            
            // The selected link reaches the bottom area, so the next link is chosen only if its
            // first line already starts inside the view; otherwise the page scrolls and the
            // selection stays.
            if (((Item)lines.elementAt(((Control)links.elementAt(
                selectedIndex + 1)).getIndex())).y < scrollY + viewHeight) {
              
              /* Our next link is already on the screen.  Do not scroll
               * forward. */
              selectedIndex++;
              repaint();
              
            } else {
              
              /* The next link is off the screen, so scroll instead. */
              if (!atEnd) {
                scrollY += viewHeight - Font.getDefaultFont().getHeight();
                repaint();
              }
            }
          }
          
        } else {
          
          /* No more links found.  Scroll down if we can. */
          if (!atEnd) {
            scrollY += viewHeight - Font.getDefaultFont().getHeight();
            repaint();
          }
        }
        
      } else {
        
        /* If we are not pointing to the first link, select an earlier link
         * instead of scrolling back. */
        if (links != null && selectedIndex > 0 &&
            selectedIndex < links.size()) {
          
          // If the selected link's first line is above the view, the view scrolls back a page
          // first and the selection is kept.
          if (((Item)lines.elementAt(((Control)links.elementAt(
              selectedIndex)).getIndex())).y < scrollY) {
            
            /* The selected link starts above the view.  Scroll back so we
             * can point at it. */
            scrollY -= viewHeight - Font.getDefaultFont().getHeight();
            // Scrolling back is clamped at zero, the top of the page.
            if (scrollY < 0) {
              scrollY = 0;
            }
          } else {
            
            /* Is our previous link off the screen?  If so, we must scroll so
             * it is visible first. */
            Control lc = (Control)links.elementAt(--selectedIndex);
            // selectedIndex has already been decremented, so line is the last line of the previous
            // link.
            Item line = (Item)lines.elementAt(lc.getIndex() + lc.getSpan() - 1);
            // The previous link ends above the view, so the view scrolls back a page unless it is
            // already at the top.
            if (line.y + line.getHeight() <= scrollY && scrollY > 0) {
              scrollY -= viewHeight - Font.getDefaultFont().getHeight();
              if (scrollY < 0) {
                scrollY = 0;
              }
              
              /* If we still don't see it, keep the link that was
               * selected before. */
              if (line.y + line.getHeight() <= scrollY) {
                selectedIndex++;
              }
            }
          }
          
          repaint();
          
        } else {
          
          /* No more links found, scroll up if we can */
          if (scrollY > 0) {
            scrollY -= viewHeight - Font.getDefaultFont().getHeight();
            if (scrollY < 0) {
              scrollY = 0;
            }
            repaint();
          }
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      // Do nothing.
    }
  }
  
  /* Call whatever action is associated with the currently pointed-to link. */
  void followLink() {
    try {
      // Nothing happens when links is missing or empty.
      if (links != null && selectedIndex >= 0 &&
          selectedIndex < links.size()) {
        ((Control)links.elementAt(selectedIndex)).action(this, this);
        // Redraws after the link's action has run.
        repaint();
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      // Do nothing.
    }
  }
  
  /* Up and down step through links, left and right scroll by a page, fire
   * follows the selected link. */
  protected void keyPressed(int keyCode) {
    try {
      // getGameAction maps device key codes to directions, so the handling does not depend on the
      // keypad layout.
      switch (getGameAction(keyCode)) {
        case UP:
          scrollStep(false);
          break;
          
        case LEFT:
          if (scrollY > 0) {
            scrollY -= viewHeight - Font.getDefaultFont().getHeight();
            if (scrollY < 0) {
              scrollY = 0;
            }
            // Page scrolls do not step through links, so selectTopLink makes the next paint select
            // the first link at the top of the new view.
            selectTopLink = true;
            repaint();
          }
          break;
          
        case RIGHT:
          // atEnd comes from the last paint, so paging down stops once the end of the page has
          // been drawn.
          if (!atEnd) {
            scrollY += viewHeight - Font.getDefaultFont().getHeight();
            selectTopLink = true;
            repaint();
          }
          break;
          
        case DOWN:
          scrollStep(true);
          break;
          
        case FIRE:
          followLink();
          break;
      }
    } catch (OutOfMemoryError e) {
      
      /* On running out of memory, drop an empty anchor table and retry. */
      try {
        // The retry runs only when the anchor table is empty; the recursive call then finds
        // anchors null and cannot recurse again, and a second OutOfMemoryError is swallowed.
        if (anchors != null && anchors.isEmpty()) {
          anchors = null;
          keyPressed(keyCode);
        }
      } catch (OutOfMemoryError ee) {}
    }
  }
  
  /* Repeated keys act like pressed keys. */
  protected void keyRepeated(int keyCode) {
    // Holding a direction key therefore keeps stepping through links or pages.
    keyPressed(keyCode);
  }
  
  /* Scroll to the saved position of an anchor; the next paint finds the
   * lines there. */
  void scrollToAnchor(String name) {
    if (anchors != null && !anchors.isEmpty()) {
      // An unknown name leaves the scroll position and both flags unchanged.
      Integer target = (Integer)anchors.get(name);
      if (target != null) {
        scrollY = target.intValue();
        // Both flags are consumed by the next paint: one makes the top-line search skip forward
        // past lines above the target, the other moves the selection to the link at the new top.
        scrollToAnchor = true;
        selectTopLink = true;
      }
    }
  }
  
  /* Remember the current URL so it is handed to the next page load. */
  void saveCurrentUrl() {
    // loadPage passes this value to the PageLoader and then clears it; an in-page '#' navigation
    // clears it as well.
    referer = currentUrl;
  }
  
  /* Cancel the pageloader currently in use and delete the references to it. */
  void finishLoading() {
    if (loader != null) {
      // Only the loader's cancelled flag is set and its thread is not interrupted; dropping the
      // reference lets a new loader start with fresh containers.
      loader.cancelled = true;
      loader = null;
    }
    // Assigning this literal makes paint hide the status bar and updateCommands remove the stop
    // command.
    status = "Done loading";
    repaint();
    WebViewerMidlet.display.callSerially(updateCommands);
  }
  
  /* Cancel any pending PageLoader, drop the page data, and set up the
   * initial state for a new load. */
  void reset() {
    finishLoading();
    
    // Dropping these references, followed by System.gc below, lets the old page be freed before
    // the next one is allocated.
    lines = null;
    links = null;
    anchors = null;
    pageTitle = null;
    atEnd = true;
    
    // Initial state.
    status = "Contacting server";
    progress = 0;
    // paint widens viewHeight to the whole canvas once loading is done, so it is narrowed again
    // here for the status bar.
    viewHeight = canvasHeight - statusBarHeight;
    
    System.gc();
  }
  
  /* If url begins with a '#', treat this as an in-page link.  Otherwise load
   * the page. */
  void navigate(String url, boolean noCache) {
    int index;
    
    // Only a URL starting with '#' counts as in-page; an empty URL goes to loadPage.
    if (url.length() > 0 && url.charAt(0) == '#') {
      // An in-page jump starts no load, so the pending URL is discarded and any running loader is
      // stopped.
      referer = null;
      
      finishLoading();
      
      scrollToAnchor(url.substring(1));
      
      /* Replace the fragment of currentUrl with the new one. */
      if ((index = currentUrl.indexOf('#')) != -1) {
        currentUrl = currentUrl.substring(0, index) + url;
      } else {
        currentUrl += url;
      }
    } else {
      loadPage(url, null, noCache);
    }
  }
  
  /* Reset, prepare lines, links, and anchors for loading, add the stop
   * command, and start the page loader running. */
  void loadPage(String url, String body, boolean noCache) {
    // reset cancels the old loader before the containers are replaced, so the old loader keeps
    // only vectors that are no longer painted.
    reset();
    scrollY = 0;
    topIndex = 0;
    selectedIndex = 0;
    // The new containers are shared with the new loader, which fills them while paint reads them.
    lines = new Vector();
    links = new Vector();
    anchors = new Hashtable();
    
    // History is pushed before currentUrl changes, so the page being left is saved; goBack
    // suppresses this one push.
    pushHistory();
    WebViewerMidlet.display.callSerially(updateCommands);
    
    // HtmlForm.submit passes its serialized inputs as body, while navigate passes null.
    loader = new PageLoader(this, url, body, referer, noCache,
        lines, links, anchors);
    // Cleared so that the saved URL reaches only this load.
    referer = null;
    // Loading runs on its own thread, so key handling and painting carry on meanwhile.
    new Thread(loader).start();
  }
  
  protected void paint(Graphics graphics) {
    
    /* Any failure while painting is ignored. */
    try {
      
      /* Once loading is done the status bar is hidden and the view takes
       * the whole canvas. */
      if (status == "Done loading") {
        // Once loading ends the view grows to the whole canvas, and it stays so until reset
        // narrows it.
        viewHeight = canvasHeight;
      }
      graphics.setColor(0xffffff);
      graphics.fillRect(0, 0, width, viewHeight);
      graphics.setColor(0x000000);
      
      /* Don't paint if there is nothing to paint. */
      if (graphics.getClipY() < viewHeight && lines != null &&
          !lines.isEmpty()) {
        
        // The clip test skips page content when only the status-bar strip is repainted, as
        // updateStatus requests. Translating by -scrollY lets lines paint at their page
        // coordinates.
        if (scrollY > 0) {
          graphics.translate(0, -scrollY);
        }
        
        /* Starting with the index cached as topIndex, move backwards or
         * forwards to the first line of the row at the top of the view. */
        boolean atRegionStart = false, atRegionEnd = false;
        boolean skippedLast = false;
        // Clamps a topIndex cached from a longer page so that elementAt stays in range.
        if (topIndex >= lines.size()) {
          topIndex = lines.size() - 1;
        }
        // Normally the walk goes back to the first line of the row that contains scrollY, then
        // forward to the first line whose bottom is below scrollY; x == 0 marks a line that starts
        // a row.
        while (topIndex >= 0 && topIndex < lines.size()) {
          Item line = (Item)lines.elementAt(topIndex);
          
          if (atRegionEnd) {
            if (line.y + line.getHeight() > scrollY) {
              break;
            }
          } else if (line.y <= scrollY && line.y + line.getHeight() > scrollY) {
            // This line spans scrollY, so the walk keeps going back to find where its row begins.
            atRegionStart = true;
            
          } else if (atRegionStart) {
            // A line at x == 0 starts the row, so the walk turns forward here; continue re-tests
            // the same line in the atRegionEnd branch.
            if (line.x == 0) {
              atRegionEnd = true;
              continue;
            }
            
          } else if (line.y + line.getHeight() <= scrollY) {
            // After an anchor jump, lines wholly above scrollY are skipped forward, and through
            // skippedLast the first line below it ends the search.
            if (scrollToAnchor) {
              skippedLast = true;
              topIndex++;
              continue;
            } else {
              // Without an anchor jump, a line above scrollY means the walk has gone back past the
              // top row.
              atRegionStart = true;
              if (line.x == 0) {
                atRegionEnd = true;
                continue;
              }
            }
          }
          
          if (atRegionEnd) {
            topIndex++;
          } else if (skippedLast) {
            break;
          } else {
            // A line below scrollY, or one inside the row, moves the walk backwards.
            topIndex--;
          }
        }
        // The anchor flag applies only to the first paint after the jump.
        scrollToAnchor = false;
        
        /* Keep topIndex from running off the ends of the Vector. */
        if (topIndex < 0) {
          topIndex = 0;
        } else if (topIndex >= lines.size()) {
          topIndex = lines.size() - 1;
        }
        
        /* Starting from the selected link, find the link at the top line. */
        int linkIndex = selectedIndex;
        if (links != null && links.size() > 0 && topIndex < lines.size()) {
          try {
            boolean startedHigh = ((Control)links.elementAt(linkIndex)).getIndex() <
                topIndex;
            search:
            while (true) {
              Control lc = (Control)links.elementAt(linkIndex);
              int index = lc.getIndex();
              if (index == topIndex) {
                break;
              }
              if (index < topIndex) {
                
                /* Does this link span down to the top line? */
                for (int i = 1; i < lc.getSpan(); i++) {
                  index++;
                  if (index == topIndex) {
                    break search;
                  }
                }
                
                // Walking down from a later link, the first link that ends above the top line
                // means the link after it is the first in view.
                if (!startedHigh) {
                  if (linkIndex < links.size() - 1) {
                    linkIndex++;
                  }
                  break;
                }
                if (linkIndex < links.size() - 1) {
                  linkIndex++;
                  continue;
                }
                break;
              }
              
              // For a link starting after the top line: a walk from above has found the first link
              // in view, and a walk from below keeps going back unless it is at link 0.
              if (startedHigh || linkIndex <= 0) {
                break;
              }
              linkIndex--;
            }
          } catch (Exception e) {}
        }
        // Only page scrolls and anchor jumps move the selection here; link steps keep the one
        // scrollStep chose.
        if (selectTopLink) {
          selectedIndex = linkIndex;
          selectTopLink = false;
        }
        
        /* The selected link and the next link to be painted. */
        Control currentLink = null;
        Control lc = null;
        if (links != null && links.size() > 0) {
          // Both indices point into links; paint's outer catch ends painting if either is out of
          // range.
          currentLink = (Control)links.elementAt(selectedIndex);
          lc = (Control)links.elementAt(linkIndex);
        }
        
        /* Paint the visible lines, and every link that covers them, until
         * the row after the bottom of the view has been passed. */
        Item line = null;
        boolean foundRowEnd = false;
        // Lines below the view are not painted, but the walk goes on until the next row start
        // after the first line below the view. topIndex therefore ends past the view, and the next
        // paint walks back from there.
        while (topIndex < lines.size()) {
          line = (Item)lines.elementAt(topIndex);
          if (line.y >= scrollY + viewHeight) {
            if (foundRowEnd && line.x == 0) {
              break;
            } else {
              foundRowEnd = true;
            }
          } else {
            // A line is highlighted when it falls within the selected link's span of lines.
            boolean selected = currentLink != null &&
                currentLink.getIndex() <= topIndex &&
                topIndex < currentLink.getIndex() + currentLink.getSpan();
            line.paint(graphics, selected);
            // Several links can cover one line, so each is painted in turn and linkIndex advances;
            // the flag passed says whether this link is the selected one.
            while (lc != null &&
                lc.getIndex() <= topIndex &&
                topIndex < lc.getIndex() + lc.getSpan()) {
              lc.paint(graphics, lines, selectedIndex == linkIndex);
              if (linkIndex < links.size() - 1) {
                lc = (Control)links.elementAt(++linkIndex);
              } else {
                lc = null;
                break;
              }
            }
          }
          topIndex++;
        }
        
        // && binds tighter than ||, so atEnd holds when nothing was painted, or when every line
        // was passed and the last one ends inside the view.
        atEnd = line == null || topIndex >= lines.size() &&
            line.y + line.getHeight() <= scrollY + viewHeight;
        
        // Undoes the translation so that the status bar is drawn in screen coordinates.
        if (scrollY > 0) {
          graphics.translate(0, scrollY);
        }
      }
      
      // Skipped once loading is done, when the page fills the canvas.
      if (status != "Done loading") {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, canvasHeight - statusBarHeight, width,
            statusBarHeight);
        
        if (status != null) {
          /* Draw the border of the progress bar. */
          graphics.setColor(0x000000);
          graphics.setStrokeStyle(Graphics.SOLID);
          graphics.drawRect(0, canvasHeight - statusBarHeight,
              width - 1, statusBarHeight - 1);
          
          /* Fill with red up to the progress. */
          graphics.setColor(0xff0000);
          graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
              Font.STYLE_PLAIN, Font.SIZE_SMALL));
          
          int prog = progress;
          String msg = status;
          // filled scales the bar's inner width by the percentage: a width of 176 with progress 50
          // gives 174 * 50 / 100 = 87 pixels.
          int filled = prog * (width - 2) / 100;
          graphics.fillRect(1, canvasHeight - statusBarHeight + 1,
              filled, statusBarHeight - 2);
          
          if (prog > 0) {
            
            /* The message is white over the filled part. */
            graphics.setColor(0xffffff);
            // The message is drawn twice at the same position under complementary clips, so each
            // part contrasts with the bar behind it.
            graphics.setClip(1, canvasHeight - statusBarHeight + 1,
                filled, statusBarHeight - 2);
            graphics.drawString(msg, 2,
                canvasHeight - statusBarHeight + 1,
                Graphics.TOP | Graphics.LEFT);
          }
          
          if (prog < 100) {
            
            /* The message is red over the unfilled part. */
            graphics.setColor(0xff0000);
            graphics.setClip(1 + filled,
                canvasHeight - statusBarHeight + 1,
                width - 2 - filled, statusBarHeight - 2);
            graphics.drawString(msg, 2,
                canvasHeight - statusBarHeight + 1,
                Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      
    } catch (Throwable e) {
      // Ignored.
    }
  }
  
  /* Update the status bar.  An error other than OutOfMemoryError is shown in
   * an alert, right away if the canvas is shown, otherwise when it is shown
   * next; any error ends loading. */
  void updateStatus(String status, int progress, Throwable error) {
    // Status strings are compared by reference; an update that repeats the same status and
    // progress without an error returns without repainting.
    if (this.progress != progress ||
        this.status != status ||
        error != null) {
      this.progress = progress;
      if (error != null) {
        // An OutOfMemoryError ends loading without showing an alert.
        if (!(error instanceof OutOfMemoryError)) {
          String message = error.getMessage();
          if (message == null) {
            // When there is no message, toString supplies the class name instead.
            message = error.toString();
          }
          
          // Kept until the canvas is shown; a later error overwrites an earlier one that has not been
          // shown yet.
          pendingError = message;
          
        }
        this.status = "Done loading";
      } else {
        this.status = status;
      }
      // Only the status-bar strip is repainted, and paint's clip test then skips the page content.
      repaint(0, viewHeight, width, statusBarHeight);
      if (this.status == "Done loading") {
        // The stop command goes as soon as loading is done, whether it ended in success or in an
        // error; the event thread does it, as the loader thread would race the screen's commands.
        WebViewerMidlet.display.callSerially(updateCommands);
      }
    }
  }
  
  /* Show an error that arrived while the canvas was hidden. */
  protected void showNotify() {
    if (pendingError != null) {
      // Shown once this canvas has become current; set from within showNotify, the alert would be
      // replaced by the canvas on MicroEmulator.
      WebViewerMidlet.display.callSerially(updateCommands);
    }
  }
  
  /* On the event thread, after any screen change still pending there, as the host rebuilds its menu
   * from the shown screen's commands there: Stop while a load runs, Back while history holds a
   * page, and the pending error shown over this canvas if the canvas is shown (a hidden canvas
   * shows it at showNotify). */
  private final Runnable updateCommands = new Runnable() {
    public void run() {
      if (status == "Done loading") {
        removeCommand(WebViewerMidlet.stopCommand);
      } else {
        addCommand(WebViewerMidlet.stopCommand);
      }
      if (history != null && !history.isEmpty()) {
        addCommand(WebViewerMidlet.backCommand);
      } else {
        removeCommand(WebViewerMidlet.backCommand);
      }
      if (pendingError != null && isShown()) {
        errorAlert.setString(pendingError);
        // Cleared before showing, so the alert appears only once.
        pendingError = null;
        // Passing this canvas as the next displayable makes the display return to it when the
        // alert is dismissed.
        WebViewerMidlet.display.setCurrent(errorAlert, BrowserCanvas.this);
      }
    }
  };
  
  /* Save the current url on the history stack just before replacing it. */
  void pushHistory() {
    if (skipHistoryPush) {
      skipHistoryPush = false;
    } else if (currentUrl != null) {
      if (history == null) {
        history = new Vector();
      }
      // History holds at most ten URLs; adding an eleventh drops the oldest.
      history.addElement(currentUrl);
      
      if (history.size() > 10) {
        history.removeElementAt(0);
      }
    }
  }
  
  /* Go back to the previous url, if there is one. */
  void goBack() {
    if (history != null && !history.isEmpty()) {
      String url = (String)history.lastElement();
      history.removeElementAt(history.size() - 1);
      // Stops the load started by navigate from pushing the page being left, so going back does
      // not grow history.
      skipHistoryPush = true;
      navigate(url, false);
    }
  }
}
