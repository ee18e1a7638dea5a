package ladybug.ui;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuComponent;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import norvorio.ui.window.WindowCloser;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Drives the windows the way a user does, but through their components and listeners. */
class Ui {
    /**
     * Starts the program through its main method and returns the main window, whose closer no
     * longer ends the program when the window closes (it would end the test run).
     */
    static MainWindow start() {
        MainWindow.main(new String[0]);
        MainWindow mw = (MainWindow) frame("LadyBug 0.81");
        for (WindowListener l : mw.getWindowListeners())
            if (l instanceof WindowCloser && ((WindowCloser) l).getAutoExit())
                mw.removeWindowListener(l);
        return mw;
    }

    /** The displayable frame whose title starts with the given text. */
    static Frame frame(String title) {
        for (Frame f : Frame.getFrames())
            if (f.isDisplayable() && f.getTitle().startsWith(title)) return f;
        return null;
    }

    /** The components of the given type inside c, in the order they were added. */
    static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) found.add(type.cast(k));
            if (k instanceof Container) found.addAll(all((Container) k, type));
        }
        return found;
    }

    static Button button(Container c, String label) {
        for (Button b : all(c, Button.class)) if (b.getLabel().equals(label)) return b;
        throw new AssertionError("no button " + label);
    }

    /**
     * Runs the action on the event thread and waits for it, modal dialogs included; a window's
     * synchronized dispose deadlocks with the event thread when called from another thread.
     */
    static void onEdt(Runnable action) {
        try {
            EventQueue.invokeAndWait(action);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void send(final Component c, final AWTEvent e) {
        onEdt(() -> c.dispatchEvent(e));
    }

    static void send(final MenuComponent c, final AWTEvent e) {
        onEdt(() -> c.dispatchEvent(e));
    }

    static void click(Button b) {
        send(b, new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
    }

    static Menu menu(Frame f, String label) {
        MenuBar mb = f.getMenuBar();
        for (int i = 0; i < mb.getMenuCount(); i++)
            if (mb.getMenu(i).getLabel().equals(label)) return mb.getMenu(i);
        return null;
    }

    static MenuItem item(Frame f, String menu, String label) {
        Menu m = menu(f, menu);
        for (int i = 0; i < m.getItemCount(); i++)
            if (m.getItem(i).getLabel().equals(label)) return m.getItem(i);
        throw new AssertionError("no item " + menu + " > " + label);
    }

    /** Chooses the menu item as a click does. */
    static void choose(final Frame f, final String menu, final String label) {
        onEdt(() -> {
            // Looked up where the Window menus are rebuilt.
            MenuItem mi = item(f, menu, label);
            for (ActionListener l : mi.getActionListeners())
                l.actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getActionCommand()));
        });
    }

    static String log(MainWindow mw) {
        return all(mw, TextArea.class).get(0).getText();
    }

    /** Waits until the log holds the text. */
    static void awaitLog(MainWindow mw, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !log(mw).contains(text); i++) Thread.sleep(50);
        assertTrue("log lacks " + text + ":\n" + log(mw), log(mw).contains(text));
    }

    /** Acts on the next modal dialog with the given title from another thread, as a user would. */
    static Answerer answer(String title, Consumer<Dialog> action) {
        Answerer t = new Answerer(title, action);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static class Answerer extends Thread {
        private final String title;
        private final Consumer<Dialog> action;
        private Throwable failure;

        Answerer(String title, Consumer<Dialog> action) {
            this.title = title;
            this.action = action;
        }

        public void run() {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                        try {
                            action.accept((Dialog) w);
                        } catch (Throwable e) {
                            // A failed check closes the dialog, so the test goes on to report it.
                            failure = e;
                            w.dispose();
                        }
                        return;
                    }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        }
    }

    /** Picks the file in the next file dialog with the given title. */
    static Answerer chooseFile(String title, final File file) {
        return answer(title, d -> {
            // A path relative to the start directory, because an AWT file dialog goes back there
            // when it closes while a native one keeps the directory set here.
            File here = new File(System.getProperty("user.dir"));
            FileDialog fd = (FileDialog) d;
            fd.setDirectory(here.getPath());
            fd.setFile(here.toPath().relativize(file.getAbsoluteFile().toPath()).toString());
            fd.setVisible(false);
        });
    }

    /** Presses the button with the given label in the next dialog with the given title. */
    static Answerer press(String title, final String label) {
        return answer(title, d -> click(button(d, label)));
    }

    /** Waits for the dialog to be answered, and reports a check that failed in it. */
    static void done(Answerer answerer) throws Throwable {
        answerer.join(2000);
        if (answerer.isAlive()) fail("dialog did not show");
        if (answerer.failure != null) throw answerer.failure;
    }

    /** Closes every window; the main window closes its schema windows. */
    static void closeAll() {
        onEdt(() -> {
            for (Frame f : Frame.getFrames()) if (f instanceof MainWindow) f.dispose();
            for (Window w : Window.getWindows()) w.dispose();
        });
        // Their closed events take them off the frame list; that is done before the next window
        // is built, whose Window menu walks the list.
        onEdt(() -> {});
    }
}
