package ladybug.engine;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ladybug.parse.GivenType;
import ladybug.parse.ParseError;
import ladybug.parse.Schema;
import ladybug.parse.Specification;

/** a sequence of commands interpreted by LadyBug to change
 *  the load schema, set options run tests, etc.  The commands
 *  are subclasses of ScriptCommand.
 */
public class Script implements Runnable {
  /**
   * Commands in file order. If any line fails to parse, this is reset to empty and the script runs
   * nothing.
   */
  private Vector commands;

  /** The solver that is the target of the script (typically a claim) */
  protected SchemaSolver solver;

  /** the file from which this command came */
  private File file;

  /* hash table to hold any variables used by the script. */
  private Hashtable vars;

  /* the command being executed currently, or null when none is running. */
  private ScriptCommand currentCommand = null;

  /**
   * An exception from execute stops every later command in run and solverRun.
   */
  private abstract class ScriptCommand {
    public abstract void execute() throws Exception;
  }

  public Script(File sfile) {
    commands = new Vector();
    vars = new Hashtable();
    file = sfile;
    processFile(sfile);
  }

  /**
   * The parent's variables are copied before parsing, so $name in this file sees them. var lines
   * here do not change the parent.
   */
  public Script(File sfile, Script parent) {
    commands = new Vector();
    vars = new Hashtable();
    file = sfile;
    inherit(parent);
    processFile(sfile);
  }

  /**
   * A missing, non-file or unreadable path only prints a message and leaves an empty script.
   */
  private void processFile(File sfile) {
    if (!sfile.exists()) {
      LadyBug.consoleMessage("Script " + sfile.getPath() + " does not exist");
      return;
    }
    if (!sfile.isFile()) {
      LadyBug.consoleMessage(sfile.getPath() + " is not a file");
      return;
    }
    if (!sfile.canRead()) {
      LadyBug.consoleMessage("Script " + sfile.getPath() + " is not readable");
      return;
    }
    try {
      LineNumberReader rdr = new LineNumberReader(new FileReader(sfile));
      try {
        if (!parse(rdr)) commands = new Vector();
      } finally {
        rdr.close();
      }
    }
    catch (IOException ioe) {
      LadyBug.consoleMessage("Error in reading script file");
      LadyBug.consoleMessage(ioe.toString());
    }
  }

  public String getName() {
    return file.getName();
  }

  public File getFile() {
    return file;
  }

  /**
   * Variables are substituted while parsing, not while running. A $name must be set by a var line
   * above its use. Each line is tried against the prefixes in this order.
   */
  private boolean parse(LineNumberReader rdr) throws IOException {
    String line;
    int start, end;

    while (rdr.ready()) {
      line = rdr.readLine();
      // Only lines starting with // and fully empty lines are skipped. A line of spaces is
      // illegal.
      if (line.startsWith("//") || line.equals("")) continue;
      if (line.startsWith("log ")) {
        commands.addElement(new LogCommand(checkVar(line.substring(4))));
        continue;
      }
      if (line.startsWith("load ")) {
        commands.addElement(new LoadCommand(checkVar(line.substring(5))));
        continue;
      }
      if (line.startsWith("script ")) {
        commands.addElement(new SourceCommand(checkVar(line.substring(7))));
        continue;
      }
      if (line.equals("check")) {
        commands.addElement(new CheckCommand());
        continue;
      }
      if (line.startsWith("schema ")) {
        commands.addElement(new SchemaCommand(checkVar(line.substring(7))));
        continue;
      }
      // claim is handled exactly like schema.
      if (line.startsWith("claim ")) {
        commands.addElement(new SchemaCommand(checkVar(line.substring(6))));
        continue;
      }
      // Message text is taken as is, with no variable substitution.
      if (line.startsWith("message ")) {
        commands.addElement(new MsgCommand(line.substring(8),false));
        continue;
      }
      if (line.startsWith("console ")) {
        commands.addElement(new MsgCommand(line.substring(8),true));
        continue;
      }
      if (line.equals("message")) {
        commands.addElement(new MsgCommand("",false));
        continue;
      }
      if (line.equals("console")) {
        commands.addElement(new MsgCommand("",true));
        continue;
      }
      if (line.startsWith("dump ")) {
        commands.addElement(new DumpCommand(checkVar(line.substring(5))));
        continue;
      }
      if (line.startsWith("debug ")) {
        commands.addElement(new DebugCommand(checkVar(line.substring(6)),true));
        continue;
      }
      if (line.startsWith("nodebug ")) {
        commands.addElement(new DebugCommand(checkVar(line.substring(8)),false));
        continue;
      }
      // Form "# type bound": spaces after # are skipped, the type name runs to the next space, and
      // the rest after that space is an int. For example, "# Person 5" gives Person with bound 5.
      // A line with no bound, or a bound that is not a number, is an illegal line.
      if (line.startsWith("#")) {
        start = 1;
        while (start < line.length() && line.charAt(start) == ' ')
          start++;
        end = start+1;
        while (end < line.length() && line.charAt(end) != ' ')
          end++;
        try {
          commands.addElement(new ScopeCommand(checkVar(line.substring(start,end)),
                                   Integer.parseInt(checkVar(line.substring(end+1)))));
          continue;
        } catch (IndexOutOfBoundsException | NumberFormatException ex) {}
      }
      // Form "set name value": the name starts right after "set " and the value is everything
      // after the next space. For example, "set LimitSearch 10". A line with no value is illegal.
      if (line.startsWith("set ")) {
        start = 4;
        end = start+1;
        while (end < line.length() && line.charAt(end) != ' ')
          end++;
        if (end < line.length()) {
          commands.addElement(new OptionCommand(checkVar(line.substring(start,end)),
                                       checkVar(line.substring(end+1))));
          continue;
        }
      }
      if (line.startsWith("toggle ")) {
        commands.addElement(new OptionCommand(checkVar(line.substring(7)), "true"));
        continue;
      }
      if (line.startsWith("untoggle ")) {
        commands.addElement(new OptionCommand(checkVar(line.substring(9)), "false"));
        continue;
      }
      // Takes effect at parse time. The value may itself be $other, copying a variable set
      // earlier. A line with no value is illegal.
      if (line.startsWith("var ")) {
        start = 4;
        end = start+1;
        while (end < line.length() && line.charAt(end) != ' ')
          end++;
        if (end < line.length()) {
          setVar(line.substring(start,end), checkVar(line.substring(end+1)));
          continue;
        }
      }
      LadyBug.consoleMessage("Illegal line in script " + getName() +
                       "." + rdr.getLineNumber() + ": " + line);
      return false;
    }
    return true;
  }

  /** execute the command sequence as a stand alone script, then
   *  report to LadyBug that the script has finished.
   */
  public void run() {
    // The first failing command ends the run, but scriptFinished is still reported.
    Enumeration e = commands.elements();
    while (e.hasMoreElements()) {
      currentCommand = (ScriptCommand) e.nextElement();
      try {
        currentCommand.execute();
      } catch (Exception ex) {
        LadyBug.consoleMessage("Script failed with " + ex.toString());
        ex.printStackTrace(System.err);
        break;
      }
    }
    currentCommand = null;
    LadyBug.scriptFinished(this);
  }

  /** 
   * execute commands on the given solver.
   * stop early and issue an error if a command throws an exception.
   */
  void solverRun(SchemaSolver solvr) {
    // The solver is held only while the commands run. Clearing it afterwards lets currentSolver
    // fall back to an enclosing script.
    solver = solvr;
    Enumeration e = commands.elements();
    while (e.hasMoreElements()) {
      currentCommand = (ScriptCommand) e.nextElement();
      try {
        currentCommand.execute();
      } catch (Exception ex) {
        LadyBug.consoleMessage("Script " + getName() + " failed with " + ex.toString());
        ex.printStackTrace(System.err);
        break;
      }
    }
    solver = null;
  }

  /**
   * While a nested script runs, its solver is the current one.
   */
  protected SchemaSolver currentSolver() {
    ScriptCommand sc = currentCommand;
    if (sc != null && sc instanceof SourceCommand) return ((SourceCommand) sc).getScript().currentSolver(); 
    return solver;
  }

  /**
   * "$name" becomes the variable's value. "$$..." and a lone "$" are left unchanged. An unknown
   * name is reported and the text is returned as written.
   */
  private String checkVar(String var) {
    if (var.length() > 1 &&
        var.charAt(0) == '$' &&
        var.charAt(1) != '$') {
      String v = var.substring(1);
      if (vars.containsKey(v)) return (String) vars.get(v);
      else LadyBug.consoleMessage("Unknown var in script " + getName() + ": " + var);
    }
    return var;
  }

  private void setVar(String var, String value) {
    vars.put(var,value);
  }

  // copy the variables of the parent script
  private void inherit(Script scr) {
    Enumeration e = scr.vars.keys();
    while(e.hasMoreElements()) {
      String v = (String) e.nextElement();
      vars.put(v, scr.vars.get(v));
    }
  }

  private class LogCommand extends ScriptCommand {
    private File _file;

    public LogCommand(File file) {
      super();
      _file = file;
    }

    public LogCommand(String fname) {
      super();
      _file = new File(fname);
    }

    public void execute() throws Exception {
      LadyBug.startLogging(_file);
    }
  }

  /** a script command for loading a file. */
  private class LoadCommand extends ScriptCommand {
    private File _file;

    public LoadCommand(File file) {
      super();
      _file = file;
    }

    public LoadCommand(String fname) {
      super();
      _file = new File(fname);
    }

    public void execute() throws Exception {
      // A null spec after loading means the parse failed. The throw stops the rest of the script.
      LadyBug.load(_file);
      if (LadyBug.getSpec() == null)
        throw new ParseError("Parse failed");
    }
  }

  
  private class SourceCommand extends ScriptCommand {
    private Script _scr;
    private String _fname;

    public SourceCommand(File file) {
      super();
      _fname = file.getName();
      // The nested file is parsed when this line is parsed, so it inherits only variables set
      // above this line.
      _scr = new Script(file, Script.this);
    }

    public SourceCommand(String fname) {
      super();
      _fname = fname;
      _scr = new Script(new File(fname), Script.this);
    }

    public void execute() throws Exception {
      // The nested script starts from this script's solver. Its own solver field is cleared when
      // it ends, so any schema it selects does not carry back here.
      _scr.solverRun(solver);
    }

    public Script getScript() {
      return _scr;
    }
  }

  private class MsgCommand extends ScriptCommand {
    private String _msg;
    private boolean isConsole;

    public MsgCommand(String msg, boolean consoleMessage) {
      super();
      _msg = msg;
      isConsole = consoleMessage;
    }

    public void execute() throws Exception {
      if (isConsole)
        LadyBug.consoleMessage(_msg);
      else
        LadyBug.logMessage(_msg);
    }
  }

  private class DumpCommand extends ScriptCommand {
    private String _comm;

    public DumpCommand(String comm) {
      super();
      _comm = comm;
    }

    public void execute() throws Exception {
      solver.dumpValue(_comm);
    }
  }

  private class DebugCommand extends ScriptCommand {
    private String _opt;
    private boolean _val;

    public DebugCommand(String opt, boolean value) {
      super();
      _opt = opt;
      _val = value;
    }

    public void execute() throws Exception {
      solver.setDebug(_opt, _val);
    }
  }

  private class CheckCommand extends ScriptCommand {

    public CheckCommand() {
      super();
    }

    /** start the solver running */
    public void execute() throws Exception {
      solver.startSolver(true);
    }
  }

  /* 
     if a script specifies a new schema in which to run a check,
     remove the current schema (if any) from the running state and start the new schema.
   */
  private class SchemaCommand extends ScriptCommand {
    private String _name;

    public SchemaCommand(String name) {
      super();
      _name = name;
    }

    public void execute() throws Exception {
      // The previous solver is released first. A name that matches no schema, or a null spec,
      // therefore leaves no solver selected.
      if (solver != null) {
        LadyBug.solverFinished(solver);
        solver=null;
      }
      Specification spec = LadyBug.getSpec();
      if (spec == null) return;
      Enumeration e = spec.schemas();
      while(e.hasMoreElements()) {
        Schema s = (Schema) e.nextElement();
        if (s.getName().equals(_name)) {
          solver = LadyBug.findSolver(s);
          return;
        }
      }
      // no match
      LadyBug.consoleMessage("Script could not find schema " + _name);
    }
  }

  private class ScopeCommand extends ScriptCommand {
    private String _tname;    //type
    private int _bound;

    public ScopeCommand(String tname, int bound) {
      super();
      _bound = bound;
      _tname = tname;
    }

    public void execute() throws Exception {
      Specification spec = LadyBug.getSpec();
      if (spec == null) return;
      Scope scope = solver.getScope();
      Enumeration e = spec.types();
      while (e.hasMoreElements()) {
        GivenType t = (GivenType) e.nextElement();
        if (t.getName().equals(_tname)) {
          scope.setBound(t,_bound);
          // Reported so the rest of the program sees the new bound.
          LadyBug.scopeChanged(t);
          return;
        }
      }
      // no type with that name
      LadyBug.consoleMessage("Type " + _tname + " was not found for script");
    }
  }


  private class OptionCommand extends ScriptCommand {
    private String _option;
    private String _value;

    public OptionCommand(String option, String value) {
      super();
      _option = option;
      _value = value;
    }

    /**
     * LimitSearch and LimitDisplay accept "all" for unlimited or an int. Any other option name is
     * a toggle that is true only when the value starts with t or T. For example, "True" gives true
     * and "yes" gives false.
     */
    public void execute() throws Exception {
      if (_option.equals("Solver")) {
        solver.setSolverClass(_value);
      } else if (_option.equals("Order")) {
        solver.setOrderClass(_value);
      } else if (_option.equals("LimitSearch")) {
        if (_value.equals("all"))
          solver.setUnlimitedModelsWanted(true);
        else
          solver.setNumModelsWanted(Integer.parseInt(_value));
      } else if (_option.equals("LimitDisplay")) {
        if (_value.equals("all"))
          solver.setUnlimitedModelsToDisplay(true);
        else
          solver.setNumModelsToDisplay(Integer.parseInt(_value));
      } else {
        // options are true or all else false
        boolean useIt = _value.startsWith("t") || _value.startsWith("T");
        solver.setToggleOption(_option, useIt);
      }
    }
  }

} // end class Script
