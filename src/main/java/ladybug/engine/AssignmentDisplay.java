package ladybug.engine;

import java.util.Vector;

import ladybug.parse.VarEnumeration;
import ladybug.parse.Variable;
import ladybug.util.Console;

/**
 * Prints a model for the user, one "name = value" line per variable, and
 * holds the user's display options.  One display serves every clause of a
 * schema, so it prints whatever variables a model holds: first those of the
 * schema in declaration order, then the others in the model's order.
 */
public class AssignmentDisplay {
  public final static String ShowTypesToggle = "Show Types";
  public final static String AlignToggle = "Align Values";
  public final static String MultiLineToggle = "One Pair Per Line";

  static final String[] toggleOptions = {
    ShowTypesToggle, AlignToggle, MultiLineToggle};

  private FormulaSolver _fs;
  private boolean _showTypes;
  private boolean _align;
  private boolean _multiLine;

  public AssignmentDisplay(FormulaSolver fs) {
    _fs = fs;
    _showTypes = false;
    _align = true;
    _multiLine = true;
  }

  //========= display options ===========

  public String[] getToggleOptions() {
    return toggleOptions;
  }

  public boolean getToggleOption(String optionName) {
    if (optionName.equals(ShowTypesToggle))
      return _showTypes;
    if (optionName.equals(AlignToggle))
      return _align;
    if (optionName.equals(MultiLineToggle))
      return _multiLine;
    return false;
  }

  public void setToggleOption(String optionName, boolean optionValue) {
    if (optionName.equals(ShowTypesToggle))
      _showTypes = optionValue;
    else if (optionName.equals(AlignToggle))
      _align = optionValue;
    else if (optionName.equals(MultiLineToggle))
      _multiLine = optionValue;
  }

  //========= display ===========

  /**
   * Prints model on console. A value printed on several lines (a relation
   * or function, one pair per line) has its further lines indented to the
   * column where the value starts.
   */
  public void display(Console console, Assignment model) {
    Vector vars = displayOrder(model);
    String[] heads = new String[vars.size()];
    int width = 0;
    for (int i = 0; i < vars.size(); i++) {
      Variable v = (Variable) vars.elementAt(i);
      heads[i] = v.getName();
      if (_showTypes && v.getType() != null)
        heads[i] += " : " + v.getType().toString();
      width = Math.max(width, console.stringLength(heads[i]));
    }
    for (int i = 0; i < vars.size(); i++) {
      Variable v = (Variable) vars.elementAt(i);
      String head = heads[i];
      if (_align)
        head += filler(console, width - console.stringLength(head));
      head += " = ";
      Value val = model.getValue(v);
      String[] lines = splitLines((val == null) ? "?" : val.toString());
      if (!_multiLine) {
        String s = lines[0];
        for (int j = 1; j < lines.length; j++)
          s += " " + lines[j].trim();
        lines = new String[] {s};
      }
      LadyBug.message(console, head + lines[0]);
      String indent = filler(console, console.stringLength(head));
      for (int j = 1; j < lines.length; j++)
        LadyBug.message(console, indent + lines[j]);
    }
  } // display

  /** the schema's variables that model holds, then its other variables */
  private Vector displayOrder(Assignment model) {
    Vector modelVars = new Vector();
    VarEnumeration ve = model.vars();
    while (ve.hasMoreElements())
      modelVars.addElement(ve.nextVar());
    Vector vars = new Vector();
    ve = _fs.getSchema().vars();
    while (ve.hasMoreElements()) {
      Variable v = ve.nextVar();
      if (modelVars.contains(v) && !vars.contains(v))
        vars.addElement(v);
    }
    for (int i = 0; i < modelVars.size(); i++)
      if (!vars.contains(modelVars.elementAt(i)))
        vars.addElement(modelVars.elementAt(i));
    return vars;
  }

  /** blanks at least width wide, "" for no width */
  private static String filler(Console console, int width) {
    if (width <= 0)
      return "";
    return console.fillerString(" ", width - console.stringLength(" "));
  }

  private static String[] splitLines(String s) {
    Vector lines = new Vector();
    int start = 0;
    int end;
    while ((end = s.indexOf('\n', start)) >= 0) {
      lines.addElement(stripReturn(s.substring(start, end)));
      start = end + 1;
    }
    lines.addElement(stripReturn(s.substring(start)));
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  private static String stripReturn(String s) {
    if (s.endsWith("\r"))
      return s.substring(0, s.length() - 1);
    return s;
  }

} // AssignmentDisplay
