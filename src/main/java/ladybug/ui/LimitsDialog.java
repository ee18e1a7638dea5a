package ladybug.ui;

import norvorio.ui.BorderPanel;
import norvorio.ui.IntegerField;
import norvorio.ui.layout.TableLayout;
import norvorio.ui.window.DialogConstants;
import norvorio.ui.window.StandardDialog;

import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import ladybug.engine.SchemaSolver;

/**
 * The dialog behind the "Set Limits" button of a schema window.  It edits
 * the number of models the solver looks for, the number of models it
 * displays, and the timeout of a check, each with a choice for no limit.
 * The solver reads the counts at every model it finds, so a change also
 * applies to a check that is running.
 */
public final class LimitsDialog {
    private static final String title = "Set Limits";

    // Columns: caption, field, unit, checkbox, with gaps between them
    private static final int[] colBases   = {0,6,0,6,0,12,0};
    private static final int[] colWeights = {0,0,1,0,0,0,0};
    // Three rows with 6-pixel gaps
    private static final int[] rowBases   = {0,6,0,6,0};
    private static final int[] rowWeights = {0,0,0,0,0};

    // The largest timeout in seconds whose milliseconds still fit in an int
    private static final int maxSeconds = Integer.MAX_VALUE / 1000;

    /** Only used through showLimitsDialog. */
    private LimitsDialog() {
    }

    /**
     * Enables a field while its "no limit" box is not checked.
     */
    private static class LimitHandler implements ItemListener {
        private IntegerField field;
        LimitHandler(IntegerField field) {
            this.field = field;
        }
        public void itemStateChanged(ItemEvent evt) {
            field.setEnabled(evt.getStateChange() != ItemEvent.SELECTED);
        }
    } // private static class LimitHandler

    /**
     * Shows a modal dialog with the limits of the given solver and applies
     * them on OK.  Cancel or closing the dialog changes nothing.
     * @param parent The window the dialog belongs to
     * @param solver The solver whose limits are edited
     */
    public static void showLimitsDialog(Frame parent, SchemaSolver solver) {
        TableLayout layout = new TableLayout(colBases, colWeights, rowBases, rowWeights);
        BorderPanel panel = new BorderPanel("Limits", 6);
        panel.setLayout(layout);
        String models = solver.getModelName() + "s";

        IntegerField wanted = new IntegerField(6, Math.max(1, solver.numModelsWanted()),
                                               1, Integer.MAX_VALUE);
        Checkbox allWanted = new Checkbox("All", solver.getUnlimitedModelsWanted());
        addRow(layout, panel, 0, "Find", wanted, models, allWanted);

        IntegerField shown = new IntegerField(6, Math.max(1, solver.numModelsToDisplay()),
                                              1, Integer.MAX_VALUE);
        Checkbox allShown = new Checkbox("All", solver.getUnlimitedModelsToDisplay());
        addRow(layout, panel, 2, "Display", shown, models, allShown);

        // The timeout is kept in milliseconds and shown in whole seconds
        int seconds = (solver.getTimeout() + 999) / 1000;
        seconds = Math.max(1, Math.min(maxSeconds, seconds));
        IntegerField timeout = new IntegerField(6, seconds, 1, maxSeconds);
        Checkbox noTimeout = new Checkbox("None", solver.getUnlimitedTimeout());
        addRow(layout, panel, 4, "Timeout", timeout, "seconds", noTimeout);

        StandardDialog dialog = new StandardDialog(parent, title, panel,
            StandardDialog.localize(DialogConstants.OK_CANCEL), DialogConstants.OK_CANCEL);
        if (!DialogConstants.OK.equals(StandardDialog.showStandardDialog(dialog))) {
            return;
        }

        // Setting a count also clears its "no limit" flag, so the count is
        // set first and the flag after it.
        solver.setNumModelsWanted(readValue(wanted, solver.numModelsWanted()));
        solver.setUnlimitedModelsWanted(allWanted.getState());
        solver.setNumModelsToDisplay(readValue(shown, solver.numModelsToDisplay()));
        solver.setUnlimitedModelsToDisplay(allShown.getState());

        // The timeout setters start the solver's timer at once, so they are
        // only called for a real change.
        if (noTimeout.getState()) {
            if (!solver.getUnlimitedTimeout()) {
                solver.setUnlimitedTimeout(true);
            }
        } else {
            int newSeconds = readValue(timeout, seconds);
            if (newSeconds != seconds) {
                solver.setTimeout(newSeconds * 1000);
            } else if (solver.getUnlimitedTimeout()) {
                solver.setUnlimitedTimeout(false);
            }
        }
    } // public static void showLimitsDialog(Frame parent, SchemaSolver solver)

    /**
     * Adds one limit to the panel: caption, field, unit and the "no limit"
     * box, which enables and disables the field.
     */
    private static void addRow(TableLayout layout, BorderPanel panel, int row, String caption,
                               IntegerField field, String unit, Checkbox noLimit) {
        field.setEnabled(!noLimit.getState());
        noLimit.addItemListener(new LimitHandler(field));
        layout.addComponent(new Label(caption, Label.RIGHT), panel, 0, row);
        layout.addComponent(field, panel, 2, row);
        layout.addComponent(new Label(unit, Label.LEFT), panel, 4, row);
        layout.addComponent(noLimit, panel, 6, row);
    } // private static void addRow(...)

    /**
     * Reads a field, which checks its range only when Enter is pressed.  A
     * value out of range is moved to the nearest end of the range; text
     * that is no number gives the old value.  The scope dialog reads its
     * fields the same way.
     */
    static int readValue(IntegerField field, int oldValue) {
        long value;
        try {
            value = field.getValue();
        } catch (NumberFormatException ex) {
            Toolkit.getDefaultToolkit().beep();
            return oldValue;
        }
        if (value < field.getMin() || value > field.getMax()) {
            Toolkit.getDefaultToolkit().beep();
            value = Math.max(field.getMin(), Math.min(field.getMax(), value));
        }
        return (int) value;
    } // static int readValue(IntegerField field, int oldValue)
} // LimitsDialog
