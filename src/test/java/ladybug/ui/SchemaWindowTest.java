/*
 * Checks the jobs of one schema window. Before every test, examples/book.lb is loaded, the Book
 * schema window is opened and its SchemaSolver is kept. Each test works a button, dialog, options
 * panel or menu of that window. It then reads the result back from the solver, from the window's
 * status labels or from the main window's log. Dialogs are answered by Ui.answer threads that are
 * started before the click that opens them and checked with Ui.done.
 */
package ladybug.ui;

import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.util.List;

import ladybug.engine.LadyBug;
import ladybug.engine.SchemaSolver;
import ladybug.parse.GivenType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The jobs of a schema window, on the schema Book of examples/book.lb. */
public class SchemaWindowTest {
    /**
     * These fields are set afresh by open before every test and dropped by close.
     */
    private MainWindow mw;
    private SchemaWindow sw;
    private SchemaSolver solver;

    @Before
    public void open() {
        mw = Ui.start();
        MainWindowTest.type(mw, "examples/book.lb");
        // The second list of the main window holds the schema names.
        MainWindowTest.doubleClick(Ui.all(mw, java.awt.List.class).get(1), "Book");
        sw = (SchemaWindow) Ui.frame("Schema: Book");
        solver = sw.getSolver();
    }

    @After
    public void close() {
        Ui.closeAll();
    }

    /** The value shown next to the status field with the given name. */
    private String field(String name) {
        // Status labels come in pairs, a name ending in ":" followed by its value; for example,
        // labels "Instances:" and "1" make field("Instances") give "1". The loop stops one label
        // short of the end so that i + 1 stays in range, and null means no such name.
        List<Label> labels = Ui.all(sw, Label.class);
        for (int i = 0; i < labels.size() - 1; i++)
            if (labels.get(i).getText().equals(name + ":")) return labels.get(i + 1).getText();
        return null;
    }

    private void check() throws InterruptedException {
        Ui.click(Ui.button(sw, "Check"));
        // Runs the search until it has logged the first instance; awaitLog polls for up to ten
        // seconds.
        Ui.awaitLog(mw, "Found 1 Instances");
        // The run pauses itself after the first instance, which enables Continue.
        for (int i = 0; i < 100 && !Ui.button(sw, "Continue").isEnabled(); i++) Thread.sleep(50);
        // The loop above waits at most 100 × 50 ms = 5 s.
        assertTrue(Ui.button(sw, "Continue").isEnabled());
    }

    @Test(timeout = 20000)
    public void checkShowsInstancesInTheWindowAndTheLog() throws Throwable {
        check();
        // With the default display options, the empty instance prints each relation with spaced
        // braces and no types.
        assertTrue(Ui.log(mw).contains("Found Instance of Schema Book:\nknown = {  }\naddr    = {  }"));
        assertEquals("1", field("Instances"));
    }

    @Test(timeout = 20000)
    public void setScopeShowsAndChangesTheBounds() throws Throwable {
        // The first given type of the loaded specification, whose bound is the first field in the
        // dialog.
        GivenType name = (GivenType) LadyBug.getSpec().types().nextElement();
        assertEquals("512", field("Total Cases"));
        // The lambda runs on the Answerer thread while the click below blocks on the modal dialog;
        // a failed assertion inside it disposes the dialog and is rethrown by Ui.done.
        Ui.Answerer t = Ui.answer("Set Scope", d -> {
            TextField bound = Ui.all(d, TextField.class).get(0);
            assertEquals("3", bound.getText());
            bound.setText("2");
            Ui.click(Ui.button(d, "OK"));
        });
        Ui.click(Ui.button(sw, "Set Scope"));
        Ui.done(t);
        assertEquals(2, solver.getScope().maxBound(name));
        // The Total Cases count is recomputed from the new bound as soon as the dialog closes.
        assertEquals("64", field("Total Cases"));
    }

    @Test(timeout = 20000)
    public void setLimitsShowsAndChangesTheLimits() throws Throwable {
        // The fields and checkboxes are picked by position: going by the checks below, field 0 is
        // the number of models, checkbox 1 is unlimited display and checkbox 2 is unlimited
        // timeout.
        Ui.Answerer t = Ui.answer("Set Limits", d -> {
            List<TextField> counts = Ui.all(d, TextField.class);
            List<Checkbox> unlimited = Ui.all(d, Checkbox.class);
            assertEquals("1", counts.get(0).getText());
            assertTrue(unlimited.get(2).getState());
            counts.get(0).setText("3");
            unlimited.get(1).setState(true);
            Ui.click(Ui.button(d, "OK"));
        });
        Ui.click(Ui.button(sw, "Set Limits"));
        Ui.done(t);
        assertEquals(3, solver.numModelsWanted());
        assertTrue(solver.getUnlimitedModelsToDisplay());
        assertTrue(solver.getUnlimitedTimeout());
    }

    @Test(timeout = 20000)
    public void displayOptionsShowAndChangeHowModelsPrint() throws Throwable {
        Ui.Answerer t = Ui.answer("Display Options", d -> {
            Checkbox types = Ui.all(d, Checkbox.class).get(0);
            assertEquals("Show Types", types.getLabel());
            assertFalse(types.getState());
            types.setState(true);
            Ui.click(Ui.button(d, "OK"));
        });
        Ui.click(Ui.button(sw, "Display Options"));
        Ui.done(t);
        // With Show Types on, the log prints each relation with its type, as the next check of the
        // log shows.
        assertTrue(solver.getAssignmentDisplay().getToggleOption("Show Types"));
        check();
        assertTrue(Ui.log(mw).contains("addr : Name -> Addr = {  }"));
    }

    @Test(timeout = 20000)
    public void optionsPanelChangesTheSolverSettings() throws Throwable {
        // The options panel is the great-grandparent of the solver choice and starts hidden; the
        // component count is kept to show later that it gets replaced rather than added to.
        Component options = Ui.all(sw, Choice.class).get(0).getParent().getParent().getParent();
        int parts = sw.getComponentCount();
        assertFalse(options.isVisible());
        int height = sw.getHeight();
        Ui.click(Ui.button(sw, "Options >>>"));
        assertTrue(options.isVisible());
        // The window system resizes the window in its own time.
        for (int i = 0; i < 40 && sw.getHeight() <= height; i++) Thread.sleep(50);
        assertTrue(sw.getHeight() > height);
        // The box holds the choices, a 6-pixel gap and the eleven checkboxes, with no gap below.
        Container box = (Container) Ui.all(sw, Choice.class).get(0).getParent().getParent();
        assertEquals(box.getInsets().top + box.getComponent(0).getPreferredSize().height + 6
                     + box.getComponent(1).getPreferredSize().height + box.getInsets().bottom,
                     box.getPreferredSize().height);

        Choice order = Ui.all(sw, Choice.class).get(1);
        assertEquals("Largest First", order.getSelectedItem());
        // select() notifies no listener, so the event is sent by hand; the solver then reports the
        // chosen order by its label.
        order.select("No Ordering");
        Ui.send(order, new ItemEvent(order, ItemEvent.ITEM_STATE_CHANGED, "No Ordering",
                                     ItemEvent.SELECTED));
        assertEquals("No Ordering", solver.currentOrderClass());
        for (Checkbox cb : Ui.all(sw, Checkbox.class))
            if (cb.getLabel().equals("Multiple Rule Closure")) {
                cb.setState(true);
                Ui.send(cb, new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, cb, ItemEvent.SELECTED));
            }
        assertTrue(solver.getToggleOption("Multiple Rule Closure"));
        // Changing options starts no run, so Continue stays disabled.
        assertFalse(Ui.button(sw, "Continue").isEnabled());

        // Choosing a solver replaces the options box with one built from its settings.
        Choice kind = Ui.all(sw, Choice.class).get(0);
        Ui.send(kind, new ItemEvent(kind, ItemEvent.ITEM_STATE_CHANGED, kind.getItem(0),
                                    ItemEvent.SELECTED));
        // The count of components is unchanged and the ordering chosen before survives, since the
        // new box is built from the solver's current settings.
        assertEquals(parts, sw.getComponentCount());
        assertEquals("No Ordering", Ui.all(sw, Choice.class).get(1).getSelectedItem());
        Ui.click(Ui.button(sw, "<<< Options"));
        // Closing the panel gives back the original height at once, with no wait.
        assertEquals(height, sw.getHeight());
    }

    @Test(timeout = 20000)
    public void displayMenuDumpsAndDebugMenuSetsOptions() throws Throwable {
        Ui.choose(sw, "Display", "Clauses");
        Ui.awaitLog(mw, "( dom addr = known )");
        Ui.choose(sw, "Display", "More Options");
        // Ui.item throws when the item is absent, so this checks that More Options added
        // Enumerated Vars to the Display menu.
        Ui.item(sw, "Display", "Enumerated Vars");
        // Enable Debugging adds a Debug menu, whose check items set solver debug flags by their
        // label.
        Ui.choose(sw, "Display", "Enable Debugging");
        CheckboxMenuItem facts = (CheckboxMenuItem) Ui.item(sw, "Debug", "Debug Facts");
        Ui.send(facts, new ItemEvent(facts, ItemEvent.ITEM_STATE_CHANGED, "Debug Facts",
                                     ItemEvent.SELECTED));
        assertTrue(solver.getDebug("Debug Facts"));
        assertTrue(facts.getState());
        Ui.choose(sw, "Display", "Disable Debugging");
        // Disable Debugging removes the Debug menu, so Ui.menu returns null for it.
        assertNull(Ui.menu(sw, "Debug"));
    }
}
