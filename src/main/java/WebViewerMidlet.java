/*
 * Runs a MIDlet whose screens are a browser canvas, a URL text box, a splash form, a bookmark list
 * and a bookmark edit form. All of them are switched through the shared static Display that
 * startApp sets. Each bookmark is one record in the "bookmarks" record store, holding the title
 * and the URL as two writeUTF strings. Titles and record IDs are cached in two parallel Vectors
 * whose positions match the entries of the bookmark list. A single commandAction dispatches every
 * command by identity, and loadUrl shows the canvas before handing it a URL to navigate.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class WebViewerMidlet extends MIDlet implements CommandListener
{
    /**
     * Shown only on the first activation; startApp sets it to null once it has been displayed, so
     * later calls skip attaching commands to it.
     */
    private Form splashForm;
    private BrowserCanvas browser;
    private TextBox urlBox;

    /**
     * Static so other classes, such as ChoiceControl, can switch screens; volatile so the write in
     * startApp is visible to any thread that later reads it.
     */
    volatile static Display display;

    private static final Command exitCommand = new Command("Exit", Command.EXIT, 99);
    /**
     * Package-visible unlike most commands; only the browser adds it and removes it.
     */
    static final Command stopCommand = new Command("Stop", Command.STOP, 1);
    static final Command backCommand = new Command("Back", Command.BACK, 4);
    private static final Command urlCommand = new Command("URL", Command.SCREEN, 8);
    private static final Command reloadCommand = new Command("Reload", Command.SCREEN, 20);
    private static final Command bookmarksCommand = new Command("Bookmarks", Command.SCREEN, 24);
    private static final Command addBookmarkCommand = new Command("Add Bookmark", Command.SCREEN, 28);
    private static final Command guideCommand = new Command("User's Guide", Command.HELP, 48);
    private static final Command aboutCommand = new Command("About", Command.SCREEN, 64);

    public static final Command registerCommand = new Command("Register", Command.SCREEN, 99);
    
    /**
     * Also used by ChoiceControl dialogs. Each screen has its own listener, so an identity check
     * here only ever sees commands from the screens this class listens to.
     */
    static final Command okCommand = new Command("OK", Command.OK, 1);
    static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 69);
    private static final Command clearCommand = new Command("Clear", Command.SCREEN, 48);

    /**
     * Created in startApp. saveCommand and cancelEditCommand are separate objects from okCommand
     * and cancelCommand, which is what lets commandAction tell the edit form's OK and Cancel apart
     * from the URL box's.
     */
    private Command goCommand, deleteCommand, editCommand, saveCommand, cancelEditCommand;
    private static final Command newCommand = new Command("New", Command.SCREEN, 99);
    private List bookmarkList;
    /**
     * Parallel to recordIds and to the entries of bookmarkList: index i in each refers to the same
     * bookmark, so every insert or removal must touch all three.
     */
    private Vector titles = new Vector(); // Strings
    private Vector recordIds = new Vector(); // integers
    private Form editForm;
    private TextField titleField, urlField;
    /**
     * List position being edited, or -1 when the edit form was opened by New; saveCommand uses it
     * to choose between updating and adding.
     */
    private int selectedIndex;

    public WebViewerMidlet()
    {
        splashForm = new Form(null);
        splashForm.append("ExampleMobile\nWebViewer Lite 1.5.1");
    }

    public void startApp()
    {
        display = Display.getDisplay(this);
        if (bookmarkList == null) // startApp has not been called before
        {
            bookmarkList = new List("Bookmarks", List.IMPLICIT);
            bookmarkList.addCommand(backCommand);
            bookmarkList.addCommand(newCommand);
            bookmarkList.setCommandListener(this);
            // Each record is read only up to its title; the URL is read later, on demand, by
            // readBookmarkUrl.
            RecordStore store = null; RecordEnumeration enumeration = null;
            try
            {
                try
                {
                    // Opening with false makes a missing store throw RecordStoreNotFoundException,
                    // which is swallowed, so a first run starts with an empty list.
                    store = RecordStore.openRecordStore("bookmarks", false);
                    enumeration = store.enumerateRecords(null, null, false);
                    while (enumeration.hasNextElement())
                    {
                        int id = enumeration.nextRecordId();
                        DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                        String title = input.readUTF();
                        titles.addElement(title);
                        recordIds.addElement(new Integer(id));
                        bookmarkList.append(title, null);
                    }
                }
                catch (RecordStoreNotFoundException ignore) { }
                finally
                {
                    // Runs even when reading fails, so the enumeration and store are released
                    // before any error alert is shown.
                    if (enumeration != null) enumeration.destroy();
                    if (store != null) store.closeRecordStore();
                }
                goCommand = new Command("Go", Command.SCREEN, 1);
                editCommand = new Command("Edit", Command.SCREEN, 69);
                deleteCommand = new Command("Delete", Command.SCREEN, 666);
                saveCommand = new Command("OK", Command.OK, 1);
                cancelEditCommand = new Command("Cancel", Command.CANCEL, 69);
                // Go, Edit and Delete are present only while at least one bookmark exists;
                // addBookmark adds them and the Delete branch removes them when the list empties.
                if (titles.size() > 0)
                {
                    bookmarkList.addCommand(goCommand);
                    bookmarkList.addCommand(editCommand);
                    bookmarkList.addCommand(deleteCommand);
                }
                editForm = new Form("Edit");
                // The 30-character limit matches the truncation addBookmark applies to titles.
                titleField = new TextField("Title", null, 30, TextField.ANY);
                editForm.append(titleField);
                // Starts with 512 characters of capacity; the Edit branch enlarges it for longer
                // stored URLs.
                urlField = new TextField("URL", null, 512, TextField.URL);
                editForm.append(urlField);
                editForm.addCommand(saveCommand);
                editForm.addCommand(cancelEditCommand);
                editForm.setCommandListener(this);
            }
            catch (Exception e)
            {
                // Errors while loading bookmarks are shown as an alert that returns to the
                // bookmark list when dismissed.
                showError(e, bookmarkList);
            }
        }
        // Each screen is built once behind a null check, because startApp runs again every time
        // the MIDlet resumes from pause.
        if (browser == null)
        {
            browser = new BrowserCanvas();
            browser.addCommand(urlCommand);
            browser.addCommand(reloadCommand);
            browser.addCommand(exitCommand);
            browser.addCommand(bookmarksCommand);
            browser.addCommand(addBookmarkCommand);
            browser.addCommand(guideCommand);
            browser.addCommand(aboutCommand);
            if (BrowserCanvas.debugMode == false)
            {
            	browser.addCommand(registerCommand);
            }
            browser.setCommandListener(this);
        }
        if (splashForm != null)
        {
            splashForm.addCommand(urlCommand);
            splashForm.addCommand(exitCommand);
            splashForm.addCommand(bookmarksCommand);
            splashForm.addCommand(guideCommand);
            splashForm.addCommand(aboutCommand);
            if (BrowserCanvas.debugMode == false)
            {
            	splashForm.addCommand(registerCommand);
            }
            splashForm.setCommandListener(this);
        }
        if (urlBox == null)
        {
            urlBox = new TextBox("Enter URL", null, 512, TextField.URL);
            urlBox.addCommand(okCommand);
            urlBox.addCommand(clearCommand);
            urlBox.addCommand(cancelCommand);
            urlBox.setCommandListener(this);
        }
        if (display.getCurrent() == null) // application activated for the first time
        {
            if (splashForm != null)
            {
                String platform = System.getProperty("microedition.platform");
                // Outside debug mode a warning alert precedes the splash form when any of these
                // hold: a color display, a width other than 96, a height above 55, or a
                // microedition.platform property that is missing or lacks the vendor name checked
                // here.
                if (BrowserCanvas.debugMode == false 
                	&&
                	(display.isColor() || browser.getWidth() != 96 || 
                    browser.getHeight() > 55 ||
                    platform == null ||
                    platform.indexOf("Nokia") == -1))
                {
                    Alert a = new Alert(null,
                       "This is a Lite version of WebViewer and is " +
                       "intended only for the Nokia 6310i. For other " +
                       "devices, we recommend using the full version " +
                       "of WebViewer, which you can find at " +
                       "www.examplemobile.example.",
                       null, AlertType.WARNING);
                    // FOREVER means the user must dismiss the alert; setCurrent(a, splashForm)
                    // then moves on to the splash form.
                    a.setTimeout(Alert.FOREVER);
                    display.setCurrent(a, splashForm);
                }
                else display.setCurrent(splashForm);
                // Cleared after first display, so a later resume, which finds a screen already
                // current, never shows the splash again.
                splashForm = null;
            }
            else display.setCurrent(browser);
        }
    }

    /**
     * Halts any page load while paused, which drops the Stop command on the host's event thread as
     * nothing is loading afterwards; an OutOfMemoryError raised while doing so is swallowed.
     */
    public void pauseApp()
	{
    	try
    	{
    		if (browser != null)
    		{
    			browser.finishLoading();
    		}
    	}
    	catch (OutOfMemoryError e) { }
     }

    /**
     * Also called by the Exit command before notifyDestroyed, so loading is halted on both paths.
     */
    public void destroyApp(boolean unconditional)
    {
        if (browser != null)
        {
            browser.finishLoading();
        }
    }

    /**
     * The second parameter shadows the static display field, which is why the body reaches the
     * Display through this.display and uses bare display only for the screen that issued the
     * command.
     */
    public void commandAction(Command command, Displayable display)
    {
        try
        {
            if (command == urlCommand)
            {
            	String url = browser.getCurrentUrl();
                if (url == null || url.length() > urlBox.getMaxSize()) url = "http://";
                urlBox.setString(url);
                this.display.setCurrent(urlBox);
            }
            else if (command == stopCommand)
            {
                browser.finishLoading();
            }
            else if (command == backCommand)
            {
                this.display.setCurrent(browser);
                // From the bookmark list, Back only returns to the browser; from any other screen
                // it also steps back in the browser history.
                if (display != bookmarkList) browser.goBack();
            }
            else if (command == reloadCommand)
            {
                String url = browser.getCurrentUrl();
                if (url != null)
                {
                    browser.skipHistoryPush = true;
                    loadUrl(url, true);
                }
            }
            else if (command == okCommand)
            {
                loadUrl(urlBox.getString(), false);
            }
            else if (command == cancelCommand)
            {
                this.display.setCurrent(browser);
            }
            else if (command == clearCommand)
            {
                urlBox.setString("http://");
            }
            else if (command == exitCommand)
            {
                destroyApp(false);
                notifyDestroyed();
            }
            else if (command == bookmarksCommand)
            {
                this.display.setCurrent(bookmarkList);
            }
            else if (command == addBookmarkCommand)
            {
                // getPageTitle supplies the title; addBookmark turns a null or blank one into
                // Untitled and cuts it to 30 characters.
                String title = browser.getPageTitle();
                String url = browser.getCurrentUrl();
                if (url != null) addBookmark(title, url);
            }
            else if (command == guideCommand)
            {
                loadUrl("examplemobile.example/wl/guide/", false);
            }
            else if (command == aboutCommand)
            {
                loadUrl("examplemobile.example/wl/", false);
            }
            else if (command == registerCommand)
            {
                loadUrl("examplemobile.example/reg.html", false);
            }
            else if (command == goCommand || command == List.SELECT_COMMAND)
            {
                // SELECT_COMMAND is what an IMPLICIT list sends when an entry is chosen, so
                // choosing an entry behaves like Go. The URL comes from the record whose ID sits
                // at the same index.
                int index = bookmarkList.getSelectedIndex();
                if (index >= 0) loadUrl(readBookmarkUrl(((Integer) recordIds.elementAt(index)).intValue()), false);
            }
            else if (command == editCommand)
            {
                selectedIndex = bookmarkList.getSelectedIndex();
                if (selectedIndex >= 0)
                {
                    titleField.setString((String) titles.elementAt(selectedIndex));
                    String url = readBookmarkUrl(((Integer) recordIds.elementAt(selectedIndex)).intValue());
                    // A stored URL longer than the field first makes the field grow; setMaxSize
                    // may grant less than requested, and only then is the URL cut to the granted
                    // size. Example: a 600-character URL with 550 granted is cut to 550.
                    if (url.length() > urlField.getMaxSize() && urlField.setMaxSize(url.length()) < url.length())
                        url = url.substring(0, urlField.getMaxSize());
                    urlField.setString(url);
                    this.display.setCurrent(editForm);
                }
            }
            else if (command == newCommand)
            {
                // -1 marks the form as a new entry, so saveCommand calls addBookmark instead of
                // updateBookmark.
                selectedIndex = -1;
                titleField.setString("");
                urlField.setString("http://");
                this.display.setCurrent(editForm);
            }
            else if (command == saveCommand)
            {
                // If updateBookmark throws, the switch to the bookmark list is skipped and the
                // catch below shows the error over the edit form. addBookmark reports its own
                // errors, so after a failed add the list is still shown.
                if (selectedIndex >= 0) updateBookmark(titleField.getString(), urlField.getString());
                else addBookmark(titleField.getString(), urlField.getString());
                this.display.setCurrent(bookmarkList);
            }
            else if (command == cancelEditCommand)
            {
                this.display.setCurrent(bookmarkList);
            }
            else if (command == deleteCommand)
            {
                int index = bookmarkList.getSelectedIndex();
                if (index >= 0)
                {
                    RecordStore store = null;
                    try
                    {
                        // The record is deleted from the store first; the list, titles and
                        // recordIds are trimmed only after deleteRecord succeeds, keeping all
                        // three aligned with the store.
                        store = RecordStore.openRecordStore("bookmarks", false);
                        store.deleteRecord(((Integer) recordIds.elementAt(index)).intValue());
                        bookmarkList.delete(index);
                        titles.removeElementAt(index);
                        recordIds.removeElementAt(index);
                        if (titles.size() == 0)
                        {
                            bookmarkList.removeCommand(deleteCommand);
                            bookmarkList.removeCommand(editCommand);
                            bookmarkList.removeCommand(goCommand);
                        }
                    }
                    finally
                    {
                        if (store != null) store.closeRecordStore();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception becomes an alert that returns to whichever screen was current.
            showError(e, this.display.getCurrent());
        }
        catch (OutOfMemoryError e)
        {
            // The browser is reset before the alert is built; the alert is set with no explicit
            // screen to follow it.
            browser.reset();
            Alert a = new Alert("Error", "Out of memory", null, AlertType.ERROR);
            this.display.setCurrent(a);
        }
    }

    /**
     * Shows the canvas before navigating, so calls from the URL box, the bookmark list or the menu
     * all end on the browser.
     */
    void loadUrl(String url, boolean reload)
    {
        display.setCurrent(browser);
        browser.navigate(url, reload);
    }

    /**
     * Uses the exception message, or toString when the message is null; the alert returns to state
     * when dismissed, or to splashForm when state is null.
     */
    private void showError(Exception e, Displayable state)
    {
        String msg = e.getMessage();
        if (msg == null)
            msg = e.toString();
        Alert a = new Alert("Error", msg, null, AlertType.ERROR);
        display.setCurrent(a, state == null ? splashForm : state);
    }

    /**
     * Rewrites the record at selectedIndex in the same two-string layout that startApp and
     * readBookmarkUrl read, then updates the cached title and the list entry. The caller must have
     * set selectedIndex to a valid position. Unlike addBookmark, the title is stored as typed, and
     * errors propagate to commandAction.
     */
    private void updateBookmark(String title, String url) throws RecordStoreException, IOException
    {
        RecordStore store = null; ByteArrayOutputStream bytes = null; DataOutputStream output = null;
        try
        {
            store = RecordStore.openRecordStore("bookmarks", false);
            bytes = new ByteArrayOutputStream(); output = new DataOutputStream(bytes);
            output.writeUTF(title);
            output.writeUTF(url);
            output.flush();
            byte[] bookmark = bytes.toByteArray();
            store.setRecord(((Integer) recordIds.elementAt(selectedIndex)).intValue(), bookmark, 0, bookmark.length);
            titles.setElementAt(title, selectedIndex);
            bookmarkList.set(selectedIndex, title, null);
        }
        finally
        {
            // Closing the DataOutputStream also closes the byte stream under it; the store is
            // closed even when setRecord throws.
            if (output != null) output.close();
            if (store != null) store.closeRecordStore();
        }
    }

    /**
     * Opens the store with false, so a missing store surfaces as an exception to the caller
     * instead of creating an empty one.
     */
    private String readBookmarkUrl(int recordId) throws RecordStoreException, IOException
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("bookmarks", false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
            input.readUTF(); // skip title
            return input.readUTF();
        }
        finally
        {
            if (store != null) store.closeRecordStore();
        }
    }

    /**
     * Appends a record and the matching entries in recordIds, titles and the list, and adds Go,
     * Edit and Delete in case the list was empty. Errors are shown in place instead of thrown, so
     * callers always carry on.
     */
    private void addBookmark(String title, String url)
    {
        // A null, empty or all-whitespace title becomes Untitled; a title of 31 or more characters
        // is cut to its first 30, the title field's limit.
        if (title == null || title.trim().length() == 0) title = "Untitled";
        if (title.length() > 30) title = title.substring(0, 30);
        RecordStore store = null; ByteArrayOutputStream bytes = null; DataOutputStream out = null;
        try
        {
            // true creates the store when the first bookmark is added; every other method opens it
            // with false.
            store = RecordStore.openRecordStore("bookmarks", true);
            bytes = new ByteArrayOutputStream(); out = new DataOutputStream(bytes);
            out.writeUTF(title);
            out.writeUTF(url);
            out.flush();
            byte[] record = bytes.toByteArray();
            // addRecord returns the ID the store assigned; it is kept at the same index the title
            // and the list entry take next.
            recordIds.addElement(new Integer(store.addRecord(record, 0, record.length)));
            titles.addElement(title);
            bookmarkList.addCommand(goCommand);
            bookmarkList.addCommand(editCommand);
            bookmarkList.addCommand(deleteCommand);
            bookmarkList.append(title, null);
        }
        catch (Exception e)
        {
            showError(e, this.display.getCurrent());
        }
        finally
        {
            // Closing is wrapped on its own, so a failure there is also shown as an alert instead
            // of escaping.
            try
            {
                if (store != null) store.closeRecordStore();
            }
            catch (Exception e)
            {
                showError(e, this.display.getCurrent());
            }
        }
    }
}
