package ladybug.engine;

/**
 * A Translator prepares one formula for its Solver. It is run either
 * inline, through <code>translate()</code>, or on its own thread, through
 * <code>run()</code>; in both cases the controller is told with
 * <code>finishedTranslation()</code> when the translation is done.
 */
public abstract class Translator implements Runnable, Progressor {

  /**
   * the controller that owns this translator and receives its callbacks
   */
  private SolverController _controller;

  /**
   * Create a translator owned by the given controller.
   *
   * @param solver the owning SolverController
   */
  public Translator(SolverController solver) {
    _controller = solver;
  }

  /**
   * Translate the controller's formula synchronously.
   */
  public abstract void translate();

  /**
   * Thread body: translate, then tell the controller the translation is
   * over.
   */
  public void run() {
    translate();
    _controller.finishedTranslation();
  }

  /**
   * The fraction (0.0 to 1.0) of the translation done so far; the default
   * knows nothing and reports 0.
   */
  public double pctCompleted() {
    return 0.0;
  }

} // Translator
