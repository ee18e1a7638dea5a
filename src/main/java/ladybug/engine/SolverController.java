package ladybug.engine;

import ladybug.util.ProgressorObserver;

/**
 * The <code>SolverController</code> class controls all interactions with a 
 Translator 
 * and Solver.  Hence it controls the creation, starting, suspension, resumption, and 
 * 
 * finish of execution for both Translators and Solvers.  It also provides the interface to
 * the option system and to other aspects of translation and solution.  Provides
 * default implementations, consultable by Solver-specific subclasses, for the same set of
 * services.  Since variable ordering is a function of the solver, they also belong here.
 *
 */
public abstract class SolverController {

  /**
   *
   *  controlled FormulaSolver instance
   */
  protected FormulaSolver controller;

  /**
   * thread on which Solver executes, or null if none started
   */
  protected Thread solverThread;

  /**
   * The Solver for the current run. It is set by startSolver and cleared when the run finishes.
   */
  protected Solver solver;
	

  /**
   *
   * if non-null, then this is the thread under which the Translator
   * executes
   */
  protected Thread translatorThread;

  /**
   * the Translator instance
   */
  protected Translator translator;
  
  /**
   * true if the formula has been successfully translated
   */
  private boolean translated;

  /**
   * true if the solver has terminated
   */
  private boolean solved;

  /**
   * True while the Translator is executing. It is cleared by halt, finish and the
   * finishedTranslation callback.
   */
  private boolean translatorRunning;

  /**
   * true if the solver is executing
   */
  private boolean solverRunning;

  /**
   * Shared by solver and translator runs and set by whichever start call came last. When it is
   * true, resume and halt do nothing, because no separate thread exists to suspend.
   */
  private boolean singleThreaded;

  /**
   * an object to display progress
   */
  private ProgressorObserver progressBar;

  /**
   * Initialise the <code>SolverController</code> instance.  It is not parented
   * to a FormulaSolver instance.
   */
  public SolverController() {
    translated = false;
    solved = false;
    solverRunning = false;
    solverThread = null;	
    solver = null;
    translatorThread = null;
    translator = null;
    controller = null;
    singleThreaded = false;
    progressBar = null;
  }

  /**
   * Initialise the <code>SolverController</code> instance, and parent it
   * to the given FormulaSolver instance.
   *
   * @param fs the parent FormulaSolver instance
   */
  public SolverController(FormulaSolver fs) {
    this();
    setController(fs);
  }

  /**
   * Set the parent FormulaSolver instance.
   * 
   * @param fs the parent FormulaSolver instance
   */
  public void setController(FormulaSolver fs) {
    controller = fs;
  }

  public FormulaSolver getController() {
    return controller;
  }

  /**
   * Returns the SolverController currently in use by the parent of the
   * controlled FormulaSolver.
   */
  public SolverController currentSolver() {
    // Requires a parent FormulaSolver to have been set, and that FormulaSolver to have a parent.
    return getController().getParent().currentSolver(); 
  }

  public void setProgressorObserver(ProgressorObserver pbar) {
    progressBar = pbar;
  }

  /**
   * The default solver start routine.  It will throw a SolverNotReady
   * exception if the Solver is not ready to be started; otherwise, it will
   * start the Solver on its own thread.
   *
   * @exception SolverNotReady Solver is not ready to be started
   */
  public void startSolver() throws SolverNotReady {
    startSolver(false);
  }

  /**
   * Clearing the flag lets startTranslator run again, and makes startSolver refuse until
   * translation completes again.
   */
  public synchronized void untranslate() {
    translated = false;
  }

  public boolean isTranslated() {
    return translated;
  }

  /**
   * The default gives no ordering; subclasses that support variable orderings override this.
   */
  public VarOrder orderVars(String classname,EnumVars enums,Scope scope) {
    return null;
  }

  public String[] getVarOrderings() {
    return SchemaSolver.orderClasses;
  }

  /**
   * The checks run in this order so the caller gets the most specific reason. The thread check
   * also rejects a solver that is suspended but still has a thread.
   */
  synchronized void startSolver(boolean sameThread) throws SolverNotReady { 
    if (solverRunning)
      throw new SolverNotReady("Solver already running");
    if (!translated)
      throw new SolverNotReady("Not translated yet");
    if (solverThread != null)
      throw new SolverNotReady("Solver already started");

    solver = getSolver(); 
    solved = false;
    solverRunning = true;
    // In same-thread mode the solver runs to completion inside this call, and finishedSolver fires
    // before this method returns.
    singleThreaded = sameThread;
    if (singleThreaded) {
      solver.solve();
      finishedSolver();
    }
    else  {
      solverThread = new Thread(solver,"Solver:"+controller.getName());
      // One below the platform's normal priority of 5, so the calling thread stays responsive.
      int prio = 4;
      solverThread.setPriority(prio);
      solverThread.start();
      if (progressBar != null)
        progressBar.progressorStarted(solver);
    }
  }	

  /**
   * The default solver resume routine.  It will throw a SolverNotReady
   * exception if the Solver is not ready to be resumed; otherwise, it will
   * resume the thread of the Solver that it controls.
   *
   * @exception SolverNotReady Solver is not ready to be resumed
   */
  public void resumeSolver() 
      throws SolverNotReady
  {
    if (singleThreaded)
      return;
    if (solverRunning)
      throw new SolverNotReady("Solver already running");
    if (solverThread == null)
      throw new SolverNotReady("Solver not started");
    // The state is set before the thread resumes, so that the resumed solver can halt itself
    // again at once. A suspended solver thread never holds this lock: haltSolver suspends it
    // either while holding the lock itself or after the solver has left it.
    synchronized(this) {
      solverRunning = true;
      if (progressBar != null)
        progressBar.progressorResumed(solver);
    }
    solverThread.resume();
  }

  /**
   * The default solver halt routine.  It will throw a SolverNotReady
   * exception if the Solver is not ready to be halted; otherwise, it will
   * suspend the thread of the Solver that it controls.
   *
   * @exception SolverNotReady Solver is not ready to be halted
   */
  public void haltSolver() throws SolverNotReady {
    if (singleThreaded)
      return;
    if (solverThread == null)
      throw new SolverNotReady("Solver not started");
    if (!solverRunning)
      throw new SolverNotReady("Solver not running");
    // Thread.suspend releases no monitors. A solver halting itself therefore updates state and
    // leaves the lock before it suspends; otherwise the monitor would stay held while the thread
    // is frozen.
    if (Thread.currentThread() == solverThread) {
      synchronized(this) {
        solverRunning = false;
        if (progressBar != null)
          progressBar.progressorPaused(solver);
      }
      solverThread.suspend();
    } else {
      synchronized(this) {
        solverRunning = false;
        solverThread.suspend();
        if (progressBar != null)
          progressBar.progressorPaused(solver);
      }
    }
  }

  /**
   * The default routine for terminating solver execution.  It clears the
   * solver state and stops the solver thread, unless that thread is the
   * one calling this routine.
   * 
   * */

  public void finishSolver() throws SolverNotReady {
    if (!singleThreaded) {
      if (solverThread == null)
        throw new SolverNotReady("Solver not started");
      // The listener is notified while solver is still set, because the fields are cleared just
      // below.
      if (progressBar != null)
        progressBar.progressorStopped(solver);
      // The thread is kept in a local variable, because the field is nulled before stop is called.
      Thread sthread = solverThread;
      synchronized(this) {
        solverThread = null;
        solver = null;
        solverRunning = false;
      }
      // When the solver finishes itself, the thread is not stopped, so this call returns to the
      // caller normally.
      if (sthread != Thread.currentThread())
        sthread.stop();	
    } else {
      synchronized(this) {
      solver = null;
      solverRunning = false;
      }
    }
  }

  public void completionMessage() {
	  
  }

  public void completionMessage(FormulaSolver[] children) {
	  
  }

  public void transCompletionMessage() {
	  
  }

  public void transCompletionMessage(FormulaSolver[] children) {
  	  
  }

  public abstract void setToggleOption(String optionName,boolean optionValue);
	
  public abstract boolean getToggleOption(String optionName);

  public abstract String[] getToggleOptions();

  public InfoDescr[] statusInfo(InfoDescr[] superinfo) {
    return superinfo;
  }

  public abstract DebugOption debugOptions();

  public abstract DumpOption dumpOptions();

  public abstract String dumpTranslation();

  public abstract String dumpEnums();

  /**
   * Returns immediately if already translated. Otherwise it returns the flag as it stands after
   * the controller's start call, which is false if translation did not complete.
   */
  public boolean translate() {
    if (translated)
      return true;
    else 
      controller.startTranslator(true,true); 
    return translated;
  }

  public synchronized void startTranslator(boolean sameThread) throws SolverNotReady {
    if (translatorRunning)
      throw new SolverNotReady("Translator already running");
    if (translated)
      throw new SolverNotReady("Already translated");
    if (translatorThread != null)
      throw new SolverNotReady("Translator already started");

    translator = getTranslator(); 
    translated = false;
    translatorRunning = true;
    // This overwrites the mode any earlier solver run set.
    singleThreaded = sameThread;
    if (sameThread) {
      // In same-thread mode, translation and the finishedTranslation callback both complete before
      // this method returns.
      translator.translate();
      finishedTranslation();
    }
    else {
      translatorThread = new Thread(translator,"Translator:"+controller.getName());
      int prio = 4;
      translatorThread.setPriority(prio);
      translatorThread.start();
      if (progressBar != null)
        progressBar.progressorStarted(translator);
    }
  }

  public synchronized void resumeTranslator() 
      throws SolverNotReady
  {
    if (singleThreaded)
      return;
    if (translatorRunning)
      throw new SolverNotReady("Translator already running");
    if (translatorThread == null)
      throw new SolverNotReady("Translator not started yet");
    translatorRunning = true;
    translatorThread.resume();
    if (progressBar != null)
      progressBar.progressorResumed(translator);
  }

  public void haltTranslator() throws SolverNotReady {
    if (singleThreaded)
      return;
    if (translatorThread == null)
      throw new SolverNotReady("Translator not started yet");
    if (!translatorRunning)
      throw new SolverNotReady("Translator not running");
    // This mirrors haltSolver: a translator halting itself must leave the monitor before
    // suspending.
    if (translatorThread == Thread.currentThread()) {
      synchronized(this) {
        translatorRunning = false;
        if (progressBar != null)
          progressBar.progressorPaused(translator);
      }
      translatorThread.suspend();
    } else {
      synchronized(this) {
        translatorThread.suspend();
        translatorRunning = false;
        if (progressBar != null)
          progressBar.progressorPaused(translator);
      }
    }
  }

  public void finishTranslator() throws SolverNotReady {
    if (!singleThreaded) {
      if (translatorThread == null)
        throw new SolverNotReady("Translator not started yet");
      Thread tthread = translatorThread;
      synchronized(this) {
        translatorRunning = false;
        if (progressBar != null)
          progressBar.progressorStopped(translator);
        translator = null;
        translatorThread = null;
      }
      if (tthread != Thread.currentThread())
        tthread.stop();
    } else {
      translatorRunning = false;
      if (progressBar != null)
        progressBar.progressorStopped(translator);
      translator = null;
    }
  }

  public abstract boolean translationValid(OptionSet currOptions);

  public abstract boolean stillValid(OptionSet currentOptions);

  public abstract OptionSet requiredOptions();

  public abstract OptionSet disallowedOptions();

  public FormulaSolver getFormulaSolver() {
    return controller;
  }

  /**
   * Return the Solver instance for this controller.
   */
  protected abstract Solver getSolver();

  protected abstract Translator getTranslator();

  // --------------------------------------------------------
  // callback routines


  public void finishedTranslation() {
    // State is cleared under the lock, and the controller is notified outside it, so its handling
    // can call back into this object.
    synchronized(this) {
      translated = true;
      // only a translator on its own thread was reported started
      if (progressBar != null && translatorThread != null)
        progressBar.progressorStopped(translator);
      translator = null;
      translatorThread = null;
      translatorRunning = false;
    }
    controller.finishedTranslation(true,true); 
  }

  public boolean foundSolution(Assignment model) {
    return controller.foundSolution(model);
  }

  /**
   * Called both inline from startSolver and from the solver's own thread. The parent is notified
   * after the lock is released.
   */
  public void finishedSolver() {
    synchronized(this) {
      if (progressBar != null)
        progressBar.progressorStopped(solver);
      solver = null;
      solverThread = null;
      solverRunning = false;
    }
    controller.finishedSolver();
  }

}
