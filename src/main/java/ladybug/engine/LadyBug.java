package ladybug.engine;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import ladybug.parse.GivenType;
import ladybug.parse.Schema;
import ladybug.parse.Specification;
import ladybug.util.Console;
import ladybug.util.Formatter;
import ladybug.util.SimpleConsole;

/**
 * Interface class to ladybug engine.  All interaction with this engine
 * should go through instances of this class.  All calls are threaded
 * by user script (if any).  If there is no script, then info is stored
 * in the default LadyBugInfo.
 */
public class LadyBug {

  /** Hashtable of information Threads (either scripts or normal execution). */
  private static Hashtable threadInfo;
  /** Hashtable of script Threads run.  Should be smaller or equal to threads. */
  private static Hashtable scrThreads;
  /**
   * Information state when script is not being run.
   */
  private static LadyBugInfo defInfo;
  /**
   * Console to echo to when not running script.
   */
  private static Console _console;
  /**
   * Cached file separator; null until the first call to fileSep(), which fills it once from the
   * system property.
   */
  private static String _fileSep;

  /**
   * Main method to launch ladybug engine general layer.
   */
  public static void main(String[] args) {
    // init() must run first: it creates defInfo, and main below dereferences it.
    LadyBug.init();

    // use global info to do command line stuff
    defInfo.main(args);

  } // main

  /** This method initializes everything.  It should be called once for each
      instantiation. */
  public static void init() {
    _console = new SimpleConsole();
    // Fresh tables drop every registered script thread, so scripts started before a second init()
    // can no longer be stopped, paused or resumed through this class.
    threadInfo = new Hashtable();
    scrThreads = new Hashtable();
    defInfo = new LadyBugInfo(null);
  } // init

  public static void setConsole(Console console) {
    _console = console;
  } // setConsole

  public static Console getConsole() {
    return _console;
  } // getConsole

  /**
   * Load file f and set f as the current file.
   */
  public static boolean load(File f) {
    LadyBugInfo info = getInfo();
    return info.load(f);
  } // load

  /**
   * Find a schemasolver which is a schemasolver for specification s.  For the
   * sake of efficiency, we maintain a cache of schemas.  If we can find a
   * valid schemasolver for s in the cache, then we use it, otherwise we create
   * a new one and set up accordingly.
   */
  public static SchemaSolver findSolver(Schema s) {
    return findSolver(s, _console);
  } // findSolver ( s )

  /**
   * Find a schemasolver which is a schemasolver for specification s.  For the
   * sake of efficiency, we maintain a cache of schemas.  If we can find a
   * valid schemasolver for s in the cache, then we use it, otherwise we create
   * a new one and set up accordingly.
   */
  public static SchemaSolver findSolver(Schema s, Console c) {
    LadyBugInfo info = getInfo();
    // A null console falls back to the global one.
    return info.findSolver(s, (c == null ? _console : c));
  } // findSolver ( s, console )

  /**
   * Find a solver for the schema named name.  This is like above, except that
   * it searches through the specification to find the schema and return it.
   */
  public static SchemaSolver findSolver(String name, Console c) {
    Schema s = findSchema(name);
    if (s == null)
      return null;
    return findSolver(s, c);
  } // findSolver

  /**
   * Find a schema with name name.  Search through the spec which was
   * last loaded for the schema.  Return null if no schema with this
   * name is found.
   */
  public static Schema findSchema(String name) {
    Specification spec = getSpec();
    if (spec == null)
      return null;
    Enumeration e = spec.schemas();
    Schema s = null;
    // Linear scan in schema order: the first schema with an equal name wins, and an empty
    // specification yields null.
    do {
      if (!e.hasMoreElements())
	return null;
      s = (Schema)e.nextElement();
    } while(!s.getName().equals(name));
    return s;
  } // findSchema

  /**
   * Tell caller that ss is no longer being used.  Basically this
   * signals that it should delete any references to this solver.
   */
  public static void solverFinished(SchemaSolver ss) {
    LadyBugInfo info = getInfo();
    info.solverFinished(ss);
  } // solverFinished

  /**
   * @return the Specification which is currently being used.
   */
  public static Specification getSpec() {
    LadyBugInfo info = getInfo();
    return info.getSpec();
  } // getSpec

  /**
   * Get the universe being processed by the current Thread.
   */
  public static Scope getScope() {
    LadyBugInfo info = getInfo();
    return info.getScope();
  } // getScope

  /**
   * Let caller know something changed in the scope.  This is so
   * we can tell the solvers to reset themselves.  Since we are
   * so concerned about efficiency, we don't want to compute the
   * changes necessary if we don't have to.  So, the assumption
   * here is that the new scope has changed, and we have to check
   * everything.
   */
  public static void scopeChanged(GivenType gt) {
    LadyBugInfo info = getInfo();
    info.scopeChanged(gt);
  } // scopeChanged

  /**
   * @return current file, null if not loaded yet.
   */
  public static File getFile() {
    LadyBugInfo info = getInfo();
    return info.getFile();
  } // getFile

  /**
   * Run a ladybug script.
   */
  public static void runScript(Script scr) {
    // The info is registered under the thread before start(), so the script's first getInfo() call
    // finds its own LadyBugInfo and not defInfo.
    Thread scrThread = new Thread(scr);
    LadyBugInfo info = new LadyBugInfo(scr);
    threadInfo.put(scrThread, info);
    scrThreads.put(scr, scrThread);
    // This runs on the calling thread, so the status goes to the caller's info or console, not to
    // the new script's.
    LadyBug.setStatus("Running script "+scr.getFile().getName());
    scrThread.start();
  } // runScript

  /**
   * Stop a script if it is running.  Do nothing otherwise.
   */
  public static void stopScript(Script scr) {
    if (!scrThreads.containsKey(scr))
      return;
    Thread scrThread = (Thread)scrThreads.get(scr);
    // scriptFinished() then drops both table entries; it runs on the calling thread, not on the
    // stopped one.
    scrThread.stop();
    scriptFinished(scr);
  } // stopScript

  /**
   * Stop all scripts being run.
   */
  public static void stopScripts() {
    // Each stopScript call removes its key from scrThreads while this enumeration is still walking
    // the keys.
    Enumeration e = scrThreads.keys();
    while(e.hasMoreElements()) {
      Script scr = (Script)e.nextElement();
      stopScript(scr);
    }
  } // stopScripts

  /**
   * Suspend a script thread, if it exists.
   */
  public static void pauseScript(Script scr) {
    if (!scrThreads.containsKey(scr))
      return;
    Thread scrThread = (Thread)scrThreads.get(scr);
    scrThread.suspend();
  } // pauseScript

  /**
   * Suspend all currently running script threads.
   */
  public static void pauseScripts() {
    Enumeration e = scrThreads.keys();
    while(e.hasMoreElements()) {
      Script scr = (Script)e.nextElement();
      pauseScript(scr);
    }
  } // pauseScripts

  /**
   * Restart a script thread, if it is paused, otherwise do nothing.
   */
  public static void resumeScript(Script scr) {
    if (!scrThreads.containsKey(scr))
      return;
    Thread scrThread = (Thread)scrThreads.get(scr);
    scrThread.resume();
  } // resumeScript

  /**
   * Resume all suspended scripts.
   */
  public static void resumeScripts() {
    Enumeration e = scrThreads.keys();
    while(e.hasMoreElements()) {
      Script scr = (Script)e.nextElement();
      resumeScript(scr);
    }
  } // resumeScripts

  /**
   * Show all messages for all scripts.
   * Always show to global default console.
   */
  public static void scriptMessages() {
    Enumeration e = scrThreads.keys();
    while(e.hasMoreElements()) {
      Script scr = (Script)e.nextElement();
      // runScript adds the entries to both tables together and scriptFinished removes them
      // together, so a key taken from scrThreads has an info here.
      LadyBugInfo info = getInfo(scr);
      _console.appendTextLine("");
      _console.appendTextLine("Script "+scr.getName());
      _console.appendTextLine(info.getMessages());
      _console.appendTextLine("Status: "+info.getStatus());
      SchemaSolver solver = scr.currentSolver();
      if (solver != null) {
	_console.appendTextLine("    "+
				Formatter.twoDigits((int)Math.round(solver.pctCompleted()*100))+
				"% completed");
      }
      _console.appendTextLine("");
    }
  } // scriptMessages

  /**
   * Start logging output to file log.  Return true if the log can be
   * created, false otherwise.  If the implementation wants, it may
   * create the file at this point.
   */
  public static boolean startLogging(File logfile) {
    // Checks only apply to an existing path; a path that does not exist passes and is created by
    // LadyBugInfo.startLogging.
    if (logfile.exists() && !logfile.isFile()) {
      LadyBug.consoleMessage(logfile.getPath()+" is not a file");
      return false;
    }
    if (logfile.exists() && !logfile.canWrite()) {
      LadyBug.consoleMessage("File "+logfile.getPath()+" is not writable");
      return false;
    }
    LadyBugInfo info = getInfo();
    return info.startLogging(logfile);
  } // startLogging

  /**
   * Temporarily pause logging to output log.  Do nothing if logging
   * was not started.
   */
  public static void pauseLogging() {
    LadyBugInfo info = getInfo();
    info.pauseLogging();
  } // pauseLogging

  /**
   * Restart logging to output log.
   */
  public static void resumeLogging() {
    LadyBugInfo info = getInfo();
    info.resumeLogging();
  } // resumeLogging

  /**
   * Finish logging to log file.  Close the log file.
   */
  public static void finishLogging() {
    LadyBugInfo info = getInfo();
    info.finishLogging();
  } // finishLogging

  /**
   * Update the status line.  For logging purposes, this status line is
   * tagged with the current time.
   */
  public static void setStatus(String msg) {
    setStatus(_console, msg);
  } // setStatus

  public static void setStatus(Console console, String msg) {
    LadyBugInfo info = getInfo();
    // A script keeps its status in its own info, where scriptMessages shows it, and logs it with a
    // timestamp; otherwise it goes to the console's status line and is never logged.
    if (info.getScript() != null) {
      info.setStatus(msg);
      if (info.isLogging()) {
	info.getLogFile().println(Formatter.formatTime(new Date())+" : "+msg);
	info.getLogFile().flush();
      }
    } else {
      console.setStatus(msg);
    }
  } // setStatus

  /**
   * Main method to display message to output.
   */
  public static void message(String msg) {
    message(_console, msg);
  } // message

  /**
   * Routing: a script's message always enters its message buffer and then goes to the log if
   * logging, else to the console prefixed with the script name; outside a script it goes to the
   * console and also to the log when logging.
   */
  static void message(Console console, String msg) {
    LadyBugInfo info = getInfo();
    if (info.getScript() != null) {
      info.addMessage(msg);
      if (info.isLogging()) {
	info.getLogFile().println(msg);
	info.getLogFile().flush();
      } else {
	console.appendTextLine("Script "+info.getScript().getName()+": "+
			   msg);
      }
    } else {
      if (info.isLogging()) {
	info.getLogFile().println(msg);
	info.getLogFile().flush();
      }
      console.appendTextLine(msg);
    }
  } // message

  /**
   * Main method to display message to log file.
   */
  public static void logMessage(String msg) {
    logMessage(_console, msg);
  } // logMessage

  /**
   * Reaches the console only when no script is running and logging is off; a script that is not
   * logging drops the message.
   */
  public static void logMessage(Console console, String msg) {
    LadyBugInfo info = getInfo();
    if (info.getScript() != null) {
      if (info.isLogging()) {
	info.getLogFile().println(msg);
	info.getLogFile().flush();
      }
    } else {
      if (info.isLogging()) {
	info.getLogFile().println(msg);
	info.getLogFile().flush();
      } else {
	console.appendTextLine(msg);
      }
    }
  } // logMessage

  /**
   * Main method to display mesage to console.
   */
  public static void consoleMessage(String msg) {
    consoleMessage(_console, msg);
  } // consoleMessage

  /**
   * Always reaches the console; for a script it is also buffered and, when logging, logged.
   */
  public static void consoleMessage(Console console, String msg) {
    LadyBugInfo info = getInfo();
    if (info.getScript() != null) {
      info.addMessage(msg);
      if (info.isLogging()) {
	info.getLogFile().println(msg);
	info.getLogFile().flush();
      }
      console.appendTextLine("Script "+info.getScript().getName()+": "+
			 msg);
    } else {
      console.appendTextLine(msg);
    }
  } // consoleMessage

  /**
   * Display error message.
   */
  public static void parserError(String msg) {
    msg = "Error: "+msg;
    LadyBugInfo info = getInfo();
    // Counted in the current thread's info; load() reads this count to decide whether the parse
    // succeeded.
    info.addError();
    consoleMessage(msg);

  } // parserError

  /**
   * Display warning message.
   */
  public static void parserWarning(String msg) {
    msg = "Warning: "+msg;
    LadyBugInfo info = getInfo();
    // parser warnings from scripts go to the log file - otherwise they
    // get mixed up in other messages too much
    if (info.getScript() != null) {
      logMessage(msg);
    } else {
      consoleMessage(msg);  // default
    }
  } // parserWarning

    //////////////////////////////////////////////////
    // PACKAGE PROTECTED METHODS
    //////////////////////////////////////////////////
  static void scriptFinished(Script scr) {
    consoleMessage("Script "+scr.getName()+" finshed");
    // Must be looked up before the removals below, since getInfo(scr) returns null once the
    // script's entries are gone.
    LadyBugInfo info = getInfo(scr);
    info.finishLogging();
    Thread scrThread = (Thread)scrThreads.get(scr);
    scrThreads.remove(scr);
    threadInfo.remove(scrThread);
  } // scriptFinished

    //////////////////////////////////////////////////
    // PRIVATE METHODS
    //////////////////////////////////////////////////
  /**
   * Get information for this particular Thread.
   */
  private static LadyBugInfo getInfo() {
    // Any thread without a registered info, including the main thread, shares defInfo.
    Thread thr = Thread.currentThread();
    if (threadInfo.containsKey(thr)) {
      LadyBugInfo info = (LadyBugInfo)threadInfo.get(thr);
      return info;
    }
    return defInfo;
  } // getInfo

  /** Get info for script, if any running.  Return null if not running. */
  private static LadyBugInfo getInfo(Script scr) {
    if (!scrThreads.containsKey(scr))
      return null;
    Thread thr = (Thread)scrThreads.get(scr);
    if (threadInfo.containsKey(thr)) {
      LadyBugInfo info = (LadyBugInfo)threadInfo.get(thr);
      return info;
    }
    return null;
  } // getInfo

  public static String localizeFile(File theFile) {
    return localizeFile(theFile.getName());
  } // localizeFile

  /**
   * Decodes escapes: "%%" becomes one '%' and consumes 2 chars; "%" plus two hex digits becomes a
   * single byte, turned into a String with the platform charset, and consumes 3. Any other '%' is
   * kept as it is. Example: "50%%off" gives "50%off", and "50%.lb" stays "50%.lb".
   */
  public static String localizeFile(String theFile) {
    String newName = "";
    int index = theFile.indexOf('%');
    int lastIndex = 0;
    while (index >= 0) {
      // add everything which came from before the index if there was any...
      if (lastIndex < index) {
	String pred = theFile.substring(lastIndex, index);
	newName += pred;
      }
      if (index+1 < theFile.length() && theFile.charAt(index+1) == '%') {
	// then all right, push a %
	newName += "%";
	lastIndex = index+2;
      } else if (index+2 >= theFile.length() || Character.digit(theFile.charAt(index+1), 16) < 0
		 || Character.digit(theFile.charAt(index+2), 16) < 0) {
	// not an escape: keep the %
	newName += "%";
	lastIndex = index+1;
      } else {
	// otherwise decode a two-digit hex byte
	byte buffer[] = new byte[1];
	String hex = theFile.substring(index+1, index+3);
	buffer[0] = (byte)Integer.parseInt(hex, 16);
	newName += new String(buffer);
	lastIndex = index+3;
      }
      // Stops once the last escape ended exactly at the end of the string.
      if (lastIndex >= theFile.length())
	break;
      index = theFile.indexOf('%', lastIndex);
    } // while index >= 0
    // Copies any plain text after the last escape, or the whole name when it has no '%'.
    if (lastIndex < theFile.length()) {
      newName += theFile.substring(lastIndex);
    }
    return newName;
  } // localizeFile

  public static String localizePath(File theFile) {
    return localizePath(theFile.getPath());
  } // localizePath

  public static String localizePath(String thePath) {
    // the fileSep() call registers the file separator before we start
    fileSep();
    return localizeFile(thePath);
  } // localizePath

  /**
   * Synchronized so the lazy read of the separator happens under the class lock.
   */
  private synchronized static String fileSep() {
    if (_fileSep == null) {
      _fileSep = System.getProperty("file.separator");
    }

    return _fileSep;

  } // fileSep

}
