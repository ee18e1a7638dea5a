package ladybug.ui;

import norvorio.ui.BorderPanel;
import norvorio.ui.layout.TableLayout;
import norvorio.ui.window.DialogConstants;
import norvorio.ui.window.DialogFactory;
import norvorio.ui.window.StandardDialog;

import java.awt.Checkbox;
import java.awt.Frame;

import ladybug.engine.AssignmentDisplay;

/**
 * The dialog behind the "Display Options" button of a schema window.  It
 * edits the options that control how found models are printed in the log:
 * one checkbox for each toggle option of the schema's AssignmentDisplay.
 * The options apply to the models printed after the change.
 */
public final class DisplayOptionsDialog {
    private static final String title = "Display Options";

    // One column of checkboxes
    private static final int[] colBases   = {0};
    private static final int[] colWeights = {1};

    /** Only used through showOptionsDialog. */
    private DisplayOptionsDialog() {
    }

    /**
     * Shows a modal dialog with the display options and applies them on OK.
     * Cancel or closing the dialog changes nothing.  A schema whose
     * requirements are inconsistent has nothing to display and no display,
     * and the dialog then only says so.
     * @param parent The window the dialog belongs to
     * @param display The display of the schema's models, or null if there is none
     */
    public static void showOptionsDialog(Frame parent, AssignmentDisplay display) {
        if (display == null) {
            DialogFactory.showOkDialog(parent, title,
                "The requirements are inconsistent, so there are no models to display.");
            return;
        }
        String[] names = display.getToggleOptions();
        if (names == null || names.length == 0) {
            DialogFactory.showOkDialog(parent, title, "There are no display options.");
            return;
        }

        // A row for each option, with a 6-pixel gap row between two options
        int rows = 2 * names.length - 1;
        int[] rowBases = new int[rows];
        int[] rowWeights = new int[rows];
        for (int i = 1; i < rows; i += 2) {
            rowBases[i] = 6;
        }
        TableLayout layout = new TableLayout(colBases, colWeights, rowBases, rowWeights);
        BorderPanel panel = new BorderPanel("Display", 6);
        panel.setLayout(layout);
        Checkbox[] boxes = new Checkbox[names.length];
        for (int i = 0; i < names.length; i++) {
            boxes[i] = new Checkbox(names[i], display.getToggleOption(names[i]));
            layout.addComponent(boxes[i], panel, 0, 2 * i);
        }

        StandardDialog dialog = new StandardDialog(parent, title, panel,
            StandardDialog.localize(DialogConstants.OK_CANCEL), DialogConstants.OK_CANCEL);
        if (!DialogConstants.OK.equals(StandardDialog.showStandardDialog(dialog))) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            if (boxes[i].getState() != display.getToggleOption(names[i])) {
                display.setToggleOption(names[i], boxes[i].getState());
            }
        }
    } // public static void showOptionsDialog(Frame parent, AssignmentDisplay display)
} // DisplayOptionsDialog
