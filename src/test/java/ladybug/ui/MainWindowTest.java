/*
 * Drives the main window through the Ui helpers in the way a user would. Each test starts the
 * program with Ui.start and loads example specifications, either by typing a path into the file
 * field or by answering a file dialog from a helper thread. It then checks the title, the claim
 * and schema lists, the log and the windows that opened. The Answerer for a modal dialog is
 * started before the click that opens it, because that click blocks the event thread until the
 * dialog closes; Ui.done then joins the Answerer and rethrows any failed check. Every test is
 * limited to twenty seconds.
 */
package ladybug.ui;

import java.awt.CheckboxMenuItem;
import java.awt.List;
import java.awt.Menu;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The jobs of the main window, each as a user does it. */
public class MainWindowTest {
    /**
     * Disposing every window after each test keeps Ui.frame in the next test from finding a window
     * left over from this one.
     */
    @After
    public void close() {
        Ui.closeAll();
    }

    /**
     * The two lists are told apart only by the order in which they were added: the first holds the
     * claims and the second the schemas.
     */
    private static List claims(MainWindow mw) { return Ui.all(mw, List.class).get(0); }
    private static List schemas(MainWindow mw) { return Ui.all(mw, List.class).get(1); }

    /** Loads a file by typing its name in the file field. */
    static void type(MainWindow mw, String path) {
        // The first text field in the window is the file-name field.
        TextField fname = Ui.all(mw, TextField.class).get(0);
        fname.setText(path);
        // Setting the text alone loads nothing; the action event does, and Ui.send waits for it on
        // the event thread, so the load and its log lines are done before the next check.
        Ui.send(fname, new ActionEvent(fname, ActionEvent.ACTION_PERFORMED, path));
    }

    /** Double-clicks a name in a list. */
    static void doubleClick(List list, String name) {
        // Nothing selects the item, so the name reaches the window only through the command of the
        // action event.
        Ui.send(list, new ActionEvent(list, ActionEvent.ACTION_PERFORMED, name));
    }

    @Test(timeout = 20000)
    public void loadsByOpenFieldAndReloadAndShowsErrors() throws Throwable {
        MainWindow mw = Ui.start();
        assertTrue(Ui.log(mw).startsWith("Welcome to Ladybug 0.81"));
        assertTrue(Ui.log(mw).contains("Select 'Open' to load a specification..."));

        // Ui.chooseFile waits for a dialog titled "Open" and picks the file there; it must be
        // running before the click, which blocks until the dialog is hidden.
        Ui.Answerer t = Ui.chooseFile("Open", new File("examples/hotel.lb"));
        Ui.click(Ui.button(mw, "Open"));
        Ui.done(t);
        assertEquals("hotel.lb - Ladybug 0.81", mw.getTitle());
        assertEquals("[InOut, OneGuestPerRoom]", Arrays.toString(claims(mw).getItems()));
        assertEquals("[Hotel, CheckIn, CheckOut]", Arrays.toString(schemas(mw).getItems()));
        assertFalse(Ui.log(mw).contains("Select 'Open'"));
        assertTrue(Ui.log(mw).contains("Loaded hotel.lb"));

        // A file that fails type checking logs its error with the position in the file, empties
        // both lists and drops the file name from the title.
        type(mw, "examples/bad-type.lb");
        assertTrue(Ui.log(mw).contains("Error: bad-type.lb:8.3: element types of lhs and rhs of = disagree"));
        assertEquals(0, claims(mw).getItemCount() + schemas(mw).getItemCount());
        assertEquals("Ladybug 0.81", mw.getTitle());

        // Reload takes whatever path is in the field now, so changing the text without an action
        // event and then pressing Reload loads book.lb.
        Ui.all(mw, TextField.class).get(0).setText("examples/book.lb");
        Ui.click(Ui.button(mw, "Reload"));
        assertEquals("[Book, Add]", Arrays.toString(schemas(mw).getItems()));
        assertEquals(3, claims(mw).getItemCount());
    }

    @Test(timeout = 20000)
    public void doubleClickOrCheckOpensOneSchemaWindowPerName() throws Throwable {
        MainWindow mw = Ui.start();
        type(mw, "examples/book.lb");
        doubleClick(schemas(mw), "Book");
        SchemaWindow sw = (SchemaWindow) Ui.frame("Schema: Book - Ladybug 1.0");
        assertNotNull(sw);
        assertTrue(Ui.all(sw, TextArea.class).get(0).getText().contains("addr : Name -> Addr"));
        // A second double-click on the same name gives back the existing window instead of
        // building another.
        doubleClick(schemas(mw), "Book");
        assertSame(sw, Ui.frame("Schema: Book"));

        // Check stays disabled until a claim is selected; select() fires no listener, so the item
        // event is sent by hand.
        assertFalse(Ui.item(mw, "File", "Check").isEnabled());
        List claims = claims(mw);
        claims.select(0);
        Ui.send(claims, new ItemEvent(claims, ItemEvent.ITEM_STATE_CHANGED, "AtMostOneAddr",
                                           ItemEvent.SELECTED));
        assertTrue(Ui.item(mw, "File", "Check").isEnabled());
        Ui.choose(mw, "File", "Check");
        assertNotNull(Ui.frame("Claim: AtMostOneAddr"));
        // The check runs in the background, so the log is polled (up to ten seconds) for its
        // result.
        Ui.awaitLog(mw, "Found 0 Counterexamples");
    }

    @Test(timeout = 20000)
    public void savesClearsAndCopiesTheLog() throws Throwable {
        MainWindow mw = Ui.start();
        type(mw, "examples/book.lb");
        File saved = File.createTempFile("ladybug-log", ".txt");
        saved.deleteOnExit();
        Ui.Answerer t = Ui.chooseFile("Save results", saved);
        Ui.choose(mw, "File", "Save Log");
        Ui.done(t);
        // The saved file matches the log text exactly, and saving clears the unsaved flag that
        // later decides whether Exit asks first.
        assertEquals(Ui.log(mw), new String(Files.readAllBytes(saved.toPath())));
        assertFalse(mw.needsSave());

        TextArea log = Ui.all(mw, TextArea.class).get(0);
        int at = log.getText().indexOf("Loaded book.lb");
        // Selects the first six characters of "Loaded book.lb", the text that Copy should put on
        // the clipboard.
        log.select(at, at + 6);
        Ui.choose(mw, "Edit", "Copy");
        assertEquals("Loaded", Toolkit.getDefaultToolkit().getSystemClipboard()
                     .getData(DataFlavor.stringFlavor));

        Ui.choose(mw, "Edit", "Clear Log");
        assertEquals("", Ui.log(mw));
    }

    @Test(timeout = 20000)
    public void logsToAFileWhileLoggingIsOn() throws Throwable {
        MainWindow mw = Ui.start();
        type(mw, "examples/book.lb");
        doubleClick(schemas(mw), "Book");
        SchemaWindow sw = (SchemaWindow) Ui.frame("Schema: Book");
        File file = File.createTempFile("ladybug-run", ".log");
        file.deleteOnExit();
        Ui.Answerer t = Ui.chooseFile("Select log file", file);
        // Picking a file from "Log File ..." also switches the Logging item on.
        Ui.choose(mw, "File", "Log File ...");
        Ui.done(t);
        CheckboxMenuItem logging = (CheckboxMenuItem) Ui.item(mw, "File", "Logging");
        assertTrue(logging.getState());
        try {
            Ui.choose(sw, "Display", "Clauses");
            Ui.awaitLog(mw, "dom addr = known");
            String logged = new String(Files.readAllBytes(file.toPath()));
            assertTrue(logged, logged.contains("dom addr = known"));

            // Unchecking Logging pauses it; checking it again resumes the same file.
            logging.setState(false);
            // setState alone notifies no listener, so the deselect event is sent as a click would
            // send it.
            Ui.send(logging, new ItemEvent(logging, ItemEvent.ITEM_STATE_CHANGED, "Logging",
                                                ItemEvent.DESELECTED));
            Ui.choose(sw, "Display", "Schema");
            // Output made while logging is paused leaves the file byte for byte as it was.
            assertEquals(logged, new String(Files.readAllBytes(file.toPath())));
            logging.setState(true);
            Ui.send(logging, new ItemEvent(logging, ItemEvent.ITEM_STATE_CHANGED, "Logging",
                                                ItemEvent.SELECTED));
            Ui.choose(sw, "Display", "Schema");
            assertTrue(new String(Files.readAllBytes(file.toPath())).length() > logged.length());
        } finally {
            // Ends the logging this test started, even when an assertion fails.
            ladybug.engine.LadyBug.finishLogging();
        }
    }

    @Test(timeout = 20000)
    public void windowMenuRaisesAndExitAsksThenClosesAll() throws Throwable {
        MainWindow mw = Ui.start();
        type(mw, "examples/book.lb");
        doubleClick(schemas(mw), "Book");
        SchemaWindow sw = (SchemaWindow) Ui.frame("Schema: Book");
        Menu windows = Ui.menu(mw, "Window");
        // The Window menu holds one entry per open window, with the main window first.
        assertEquals(2, windows.getItemCount());
        assertEquals("book.lb - Ladybug 0.81", windows.getItem(0).getLabel());
        sw.setVisible(false);
        // Choosing a hidden window's entry shows it again; the schema window's own Window menu
        // lists the same two entries.
        Ui.choose(mw, "Window", "Schema: Book - Ladybug 1.0");
        assertTrue(sw.isVisible());
        assertEquals(2, Ui.menu(sw, "Window").getItemCount());

        // The log holds unsaved text: Exit asks, Cancel keeps everything open, No closes all.
        Ui.Answerer t = Ui.press("Exit", "Cancel");
        Ui.choose(sw, "File", "Exit");
        Ui.done(t);
        // Both windows are still displayable, so Cancel disposed of nothing.
        assertTrue(mw.isDisplayable() && sw.isDisplayable());
        t = Ui.press("Exit", "No");
        Ui.choose(mw, "File", "Exit");
        Ui.done(t);
        assertFalse(mw.isDisplayable());
        assertFalse(sw.isDisplayable());
    }
}
