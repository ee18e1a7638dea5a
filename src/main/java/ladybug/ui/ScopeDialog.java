package ladybug.ui;

import norvorio.ui.BorderPanel;
import norvorio.ui.IntegerField;
import norvorio.ui.layout.TableLayout;
import norvorio.ui.window.DialogConstants;
import norvorio.ui.window.DialogFactory;
import norvorio.ui.window.StandardDialog;

import java.awt.Frame;
import java.awt.Label;
import java.util.Enumeration;
import java.util.Vector;

import ladybug.engine.LadyBug;
import ladybug.engine.Scope;
import ladybug.parse.GivenType;
import ladybug.parse.Specification;

/**
 * The dialog behind the "Set Scope" button of a schema window.  It shows
 * the bound (number of elements) of every given type of the loaded
 * specification and lets the user change it.  The scope is shared by all
 * schemas of the specification, so a change applies to every schema.
 */
public final class ScopeDialog {
    private static final String title = "Set Scope";

    // Three columns: type name, field, allowed range; 6-pixel gaps between
    private static final int[] colBases   = {0,6,0,6,0};
    private static final int[] colWeights = {0,0,1,0,0};

    /** Only used through showScopeDialog. */
    private ScopeDialog() {
    }

    /**
     * Shows a modal dialog with one field for the bound of each given type.
     * On OK, every bound that changed is set in the scope, and the change is
     * reported with LadyBug.scopeChanged.  Cancel or closing the dialog
     * changes nothing.  A value outside the legal range of its type is moved
     * to the nearest end of the range.
     * @param parent The window the dialog belongs to
     * @param scope The scope to edit
     */
    public static void showScopeDialog(Frame parent, Scope scope) {
        Specification spec = LadyBug.getSpec();
        Vector types = new Vector();
        if (spec != null) {
            Enumeration e = spec.types();
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                if (o instanceof GivenType) {
                    types.addElement(o);
                }
            }
        }
        if (types.size() == 0) {
            DialogFactory.showOkDialog(parent, title,
                "The specification has no given types to scope.");
            return;
        }

        // A row for each type, with a 6-pixel gap row between two types
        int rows = 2 * types.size() - 1;
        int[] rowBases = new int[rows];
        int[] rowWeights = new int[rows];
        for (int i = 1; i < rows; i += 2) {
            rowBases[i] = 6;
        }
        TableLayout layout = new TableLayout(colBases, colWeights, rowBases, rowWeights);
        BorderPanel panel = new BorderPanel("Scope", 6);
        panel.setLayout(layout);

        IntegerField[] fields = new IntegerField[types.size()];
        for (int i = 0; i < types.size(); i++) {
            GivenType gt = (GivenType) types.elementAt(i);
            int min = gt.minScope();
            int max = gt.maxScope();
            fields[i] = new IntegerField(4, min, max);
            // setText shows the bound without the range check of setValue
            fields[i].setText(Integer.toString(scope.maxBound(gt)));
            // A closed type has exactly its named elements, so its bound is fixed
            fields[i].setEnabled(min < max);
            layout.addComponent(new Label(gt.getName(), Label.RIGHT), panel, 0, 2 * i);
            layout.addComponent(fields[i], panel, 2, 2 * i);
            layout.addComponent(new Label(min == max ? "(fixed)" : "(" + min + " - " + max + ")",
                                          Label.LEFT), panel, 4, 2 * i);
        } // for each given type

        StandardDialog dialog = new StandardDialog(parent, title, panel,
            StandardDialog.localize(DialogConstants.OK_CANCEL), DialogConstants.OK_CANCEL);
        if (!DialogConstants.OK.equals(StandardDialog.showStandardDialog(dialog))) {
            return;
        }

        for (int i = 0; i < types.size(); i++) {
            GivenType gt = (GivenType) types.elementAt(i);
            // Text that is no number (too long, or pasted) leaves the bound alone
            int value = LimitsDialog.readValue(fields[i], scope.maxBound(gt));
            if (value != scope.maxBound(gt)) {
                scope.setBound(gt, value);
                LadyBug.scopeChanged(gt);
            }
        } // for each given type
    } // public static void showScopeDialog(Frame parent, Scope scope)
} // ScopeDialog
