package ladybug.engine;

/**
 * A Solver searches the case space of one translated formula for models.
 * It is run either inline, through <code>solve()</code>, or on its own
 * thread, through <code>run()</code>; its <code>SolverController</code>
 * creates it, suspends and resumes the thread, and receives the models
 * (<code>foundSolution</code>) and the completion callback
 * (<code>finishedSolver</code>).
 */
public abstract class Solver implements Runnable, Progressor {

  /**
   * the controller that owns this solver and receives its callbacks
   */
  private SolverController _controller;

  /**
   * Create a solver owned by the given controller.
   *
   * @param controller the owning SolverController
   */
  public Solver(SolverController controller) {
    _controller = controller;
  }

  /**
   * Run the whole search synchronously. Each model found is reported with
   * the controller's <code>foundSolution(model)</code>; a false result
   * means the search must stop. The controller's monitor must not be held
   * while reporting, since the reporting thread may be suspended there.
   */
  public abstract void solve();

  /**
   * Thread body: search, then tell the controller the run is over, unless
   * the controller has already finished this run (and may have started
   * another).
   */
  public void run() {
    solve();
    if (_controller.solver == this)
      _controller.finishedSolver();
  }

  /**
   * The fraction (0.0 to 1.0) of the case space searched so far; the
   * default knows nothing and reports 0.
   */
  public double pctCompleted() {
    return 0.0;
  }

} // Solver
