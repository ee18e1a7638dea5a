package ladybug.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import java_cup.runtime.Symbol;

import ladybug.parse.Formula;
import ladybug.parse.GivenType;
import ladybug.parse.Schema;
import ladybug.parse.Specification;
import ladybug.parse.Tree;
import ladybug.parse.parser;
import ladybug.util.Console;
import ladybug.util.Formatter;

/**
 * Information necessary to run ladybug.  One instance is kept per
 * running script, plus a default one.
 */
class LadyBugInfo {

  private Specification spec;
  private File file;
  private Scope _scope;
  private int num_errors;
  private PrintWriter logFile;
  private boolean logging;
  private boolean do_debug_parse;
  private Hashtable solvers;

  private Script script;
  private String status;
  /**
   * Ring buffer of the last maxMessages (16) messages; messageCounter is the next slot to write.
   */
  private String[] messages;
  private int messageCounter;
  private int maxMessages;

  LadyBugInfo(Script scr) {
    _scope = null;
    spec = null;
    file = null;
    logFile = null;
    logging = false;
    do_debug_parse = false;
    solvers = new Hashtable();

    script = scr;
    status = "";
    maxMessages = 16;
    messageCounter = 0;
    messages = new String[maxMessages];
    for (int i = 0; i < maxMessages; i++)
      messages[i] = "";
  } // LadyBugInfo

  /**
   * Main method to launch ladybug engine general layer.
   */
  void main(String[] args) {
    int i = 0;
    String script_name = null;
    boolean do_normal = false;
    boolean do_print = false;
    // Options are read while more than one argument remains, so the last argument is left as the
    // specification file. Example: {"-print", "a.spec"} sets do_print, stops at i=1 and loads
    // args[1].
    while(args.length > i+1) {
      // we get arguments -option filename where filename is the name
      // of the file.
      if (args[i].equals("-debug_parse")) {
        i++;
	do_debug_parse = true;
      } else if (args[i].equals("-normalize")) {
        i++;
	do_normal = true;
      } else if (args[i].equals("-print")) {
        i++;
	do_print = true;
      } else if (args[i].equals("-script")) {
	// "-script" takes the following argument as the script name; when given, the
	// specification-file argument is not used.
	i++;
	script_name = args[i];
	i++;
      } else {
        usage("Unexpected argument "+args[i]);
        return;
      }
    } // while args.length

    try {
      if (script_name != null) {
	// then load script
	File scrFile = new File(script_name);
	Script scr = new Script(scrFile);
	LadyBug.runScript(scr);
	return;
      }

      // otherwise, the remaining argument is the specification file
      String filename = args[i];
      File file = new File(filename);
      if (! load(file))
	return;

      if ( ! do_print ) {
	Enumeration e = spec.schemas();
	while( e.hasMoreElements() ) {
	  Schema s = (Schema)e.nextElement();
	  Formula f = s.formula();
	  if ( do_normal )
            f = f.normalize(s.isClaim());
	  LadyBug.message(s.getName()+" ="+
			  Tree.linesep()+
			  f.toString()+
			  Tree.linesep()+
			  Tree.linesep()+
			  Tree.linesep());
	} // while
      } else {
	LadyBug.message(spec.toString());
      }
    }          // try
    catch (Exception e) {
      System.err.print("Exception "+e.toString()+" thrown: ");
      System.err.println(e.getMessage());
      e.printStackTrace(System.err);
    } // catch e

  } // main

  /**
   * Load file f and set f as the current file.
   */
  boolean load(File f) {
    // State is cleared before the file checks, so a failed load still discards the previous spec,
    // scope and cached solvers.
    solvers = new Hashtable();
    _scope = null;
    spec = null;
    file = f;

    System.gc();

    if (!file.exists()) {
      LadyBug.consoleMessage("File "+f.getPath()+" does not exist");
      return false;
    }
    if (!file.isFile()) {
      LadyBug.consoleMessage(f.getPath()+" is not a file");
      return false;
    }
    if (!file.canRead()) {
      LadyBug.consoleMessage("File "+f.getPath()+" is not readable");
      return false;
    }

    // try to load it
    try {
      parser p = new parser(file);
      Symbol sym = null;
      // Reset before parsing; parser errors reach addError() through LadyBug.parserError on the
      // current thread's info, so load must run on the thread that owns this info.
      num_errors = 0;
      LadyBug.setStatus("Parsing "+file.getName()+"...");
      if ( do_debug_parse )
	sym = p.debug_parse();
      else
	sym = p.parse();
      if ( sym == null ) {
	LadyBug.consoleMessage("Specification did not load");
	return false;
      }
      spec = (Specification)sym.value;
      // The spec and scope are kept even when errors were counted, though the method then returns
      // false.
      _scope = new Scope(spec);
      if (num_errors == 0)
	LadyBug.setStatus(file.getName()+" loaded successfully");
      else
	LadyBug.setStatus(file.getName()+" has errors");
      return (num_errors == 0);
    }          // try
    catch (Exception e) {
      System.err.print("Exception "+e.toString()+" thrown: ");
      System.err.println(e.getMessage());
      e.printStackTrace(System.err);
      return false;
    } // catch e

  } // load

  /**
   * Find a schemasolver which is a schemasolver for specification s.  For the
   * sake of efficiency, we maintain a cache of schemas.  If we can find a
   * valid schemasolver for s in the cache, then we use it, otherwise we create
   * a new one and set up accordingly.
   */
  synchronized SchemaSolver findSolver(Schema s, Console console) {
    // Cache keyed by Schema; a solver is built with the scope current at its first request and
    // reused until load() or solverFinished() drops it.
    if (s == null)
      return null;
    // Otherwise, we check the cache.
    if (solvers.containsKey(s)) {
      SchemaSolver ss = (SchemaSolver)solvers.get(s);
      // here we could scan through and remove any which are invalid, but
      // that costs too much computing time.
      return ss;
    }
    SchemaSolver ss = new SchemaSolver(s, getScope(), console);
    solvers.put(s, ss);
    return ss;
  } // findSolver ( s, console )

  /**
   * Tell caller that ss is no longer being used.  Basically this
   * signals that it should delete any references to this solver.
   */
  synchronized void solverFinished(SchemaSolver ss) {
    // Removes by schema, so whatever solver is cached for ss's schema is evicted.
    solvers.remove(ss.getSchema());
  } // solverFinished

  Specification getSpec() {
    return spec;
  } // getSpec

  void setStatus(String s) {
    status = s;
  } // setStatus

  String getStatus() {
    return status;
  } // getStatus

  void addMessage(String m) {
    // Overwrites the oldest slot once 16 messages are stored. Example: after 18 messages the
    // counter is 2 and slots 0 and 1 hold the 17th and 18th.
    messages[messageCounter] = Formatter.formatTime(new Date())+": "+m;
    messageCounter++;
    if (messageCounter >= maxMessages)
      messageCounter = 0;
  } // addMessage

  String getMessages() {
    String result = "";
    int i;
    // Oldest first: from the next write slot to the end, then from 0. Slots never written are
    // empty strings and give blank lines.
    for (i = messageCounter; i < maxMessages; i++)
      result += messages[i]+Tree.linesep();
    for (i = 0; i < messageCounter; i++)
      result += messages[i]+Tree.linesep();
    return result;
  } // getMessages

  /**
   * Get the universe being processed by the current Thread.
   */
  Scope getScope() {
    return _scope;
  } // getScope

  /**
   * Let caller know something changed in the scope.  This is so
   * we can tell the solvers to reset themselves.  Since we are
   * so concerned about efficiency, we don't want to compute the
   * changes necessary if we don't have to.  So, the assumption
   * here is that the new scope has changed, and we have to check
   * everything.
   */
  void scopeChanged(GivenType gt) {
    // notify all solvers
    Enumeration e = solvers.elements();
    while(e.hasMoreElements()) {
      SchemaSolver ss = (SchemaSolver)e.nextElement();
      ss.scopeChanged(gt);
    }
  } // scopeChanged

  /**
   * @return current file, null if not loaded yet.
   */
  File getFile() {
    return file;
  } // getFile

  Script getScript() {
    return script;
  } // getScript

  PrintWriter getLogFile() {
    return logFile;
  } // getLogFile

  boolean isLogging() {
    return logging;
  } // isLogging

  /**
   * Start logging output to file log.  Return true if the log can be
   * created, false otherwise.  If the implementation wants, it may
   * create the file at this point.
   */
  boolean startLogging(File logfile) {
    // can be called multiple times; close any previous log first
    if (logFile != null) {
      // Called again while a log is open, the old writer is closed before a new one is opened.
      logFile.close();  // just to be sure
      logFile = null;
      logging = false;
    }
    try {
      // FileOutputStream truncates an existing file, so a restarted log loses its earlier
      // contents.
      logFile = new PrintWriter(new FileOutputStream(logfile));
      if (script != null) {
	logFile.println("Log run by script "+script.getName()+" at "+
			(new Date()).toString());
      }
    } catch (IOException ioe) {
      LadyBug.consoleMessage("Could not open "+logfile.getPath());
      LadyBug.consoleMessage(ioe.toString());
      return false;
    }
    logging = true;
    return true;
  } // startLogging

  /**
   * Temporarily pause logging to output log.  Do nothing if logging
   * was not started.
   */
  void pauseLogging() {
    // Pause and resume apply only to the default info; script logging stays on until
    // finishLogging.
    if (script == null)  // only do if we're not a script
      logging = false;
  } // pauseLogging

  /**
   * Restart logging to output log.
   */
  void resumeLogging() {
    // Resumes only if a log file is still open.
    if ((script == null) && (logFile != null))
      logging = true;
  } // resumeLogging

  void usage(String msg) {
    System.err.println(msg);
  } // usage

  void finishLogging() {
    if (logFile == null)
      return;
    logFile.close();
    logFile = null;
    logging = false;
  } // finishLogging

  void addError() { num_errors++; }

} // LadyBugInfo
