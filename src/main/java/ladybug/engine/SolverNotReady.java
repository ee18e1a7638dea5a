package ladybug.engine;

/**
 * Thrown by a SolverController when a Translator or Solver cannot be
 * started, halted, resumed or finished in its current state. The message
 * gives the reason, e.g. "Not translated yet".
 */
public class SolverNotReady extends Exception {

  public SolverNotReady(String reason) {
    super(reason);
  }

} // SolverNotReady
