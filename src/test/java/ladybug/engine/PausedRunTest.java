package ladybug.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

import ladybug.util.ProgressorObserver;

/**
 * A schema window's run pauses after LimitSearch models (1 by default); the window then changes
 * options, dumps and checks again on its own thread while the paused solver thread waits.
 */
public class PausedRunTest {

  /** The window's part: console, status line and progress display. */
  static class Window extends ScriptTest.Capture implements ProgressorObserver {
    volatile boolean paused;
    SchemaSolver solver;
    long leastTime = 0;
    /** Keeps the least Time the status panel could show while translating. */
    public void setStatus(String t) {
      if (t.startsWith("Translating") && solver != null)
        leastTime = Math.min(leastTime, solver.elapsedTime());
    }
    public void progressorStarted(Progressor p) { }
    public void progressorPaused(Progressor p) { paused = true; }
    public void progressorResumed(Progressor p) { }
    public void progressorStopped(Progressor p) { }
    public void progressorFinished() { }

    /** Clicks Check, or Continue, and waits for the run to pause; returns what it printed. */
    String check(boolean resume) throws InterruptedException {
      text.setLength(0);
      paused = false;
      if (resume)
        solver.resumeSolver();
      else
        solver.startSolver();
      for (int i = 0; i < 200 && !paused; i++) Thread.sleep(20);
      Thread.sleep(50);  // the solver thread suspends itself just after telling
      return text.toString();
    }
  }

  /** Keeps the progressors the window was told of. */
  static class Tracker extends Window {
    Vector started = new Vector(), stopped = new Vector();
    volatile boolean finished;
    public void progressorStarted(Progressor p) { started.addElement(p); }
    public void progressorStopped(Progressor p) { stopped.addElement(p); }
    public void progressorFinished() { finished = true; }
  }

  @Test(timeout = 30000)
  public void aCheckStopsEachProgressorItStarted() throws Exception {
    LadyBug.init();
    Tracker w = new Tracker();
    LadyBug.setConsole(w);
    assertTrue(LadyBug.load(new File("examples/book.lb")));
    SchemaSolver s = LadyBug.findSolver("AtMostOneAddr", w);
    s.setProgressorObserver(w);
    s.startSolver();
    while (!w.finished) Thread.sleep(20);
    assertEquals(3, w.started.size());  // facts, translator, solver
    for (int i = 0; i < w.started.size(); i++)
      assertTrue(w.started.elementAt(i) + " " + w.stopped, w.stopped.contains(w.started.elementAt(i)));
  }

  @Test(timeout = 30000)
  public void checkOnAPausedRunStartsAFreshRun() throws Exception {
    LadyBug.init();
    Window w = new Window();
    LadyBug.setConsole(w);
    assertTrue(LadyBug.load(new File("examples/book.lb")));
    w.solver = LadyBug.findSolver("Book", w);
    w.solver.setProgressorObserver(w);
    w.check(false);
    // Continue goes on to the next instance, and pauses again
    for (int i = 2; i < 7; i++) {
      w.check(true);
      assertEquals(i, w.solver.numModelsFound());
    }
    // Check finishes the paused search: it neither counts nor prints in the new run
    for (int i = 0; i < 20; i++) {
      String out = w.check(false);
      assertEquals(out, 1, w.solver.numModelsFound());
      assertEquals(out, 2, out.split("Found Instance of Schema Book:").length);
      assertTrue(out, out.contains("Found 1 Instances"));
    }
    // an option change makes the Translation dump translate again, on the window's thread
    w.solver.setToggleOption("Symmetry Elimination", false);
    w.solver.dumpValue("Translation");
    assertTrue(w.text.toString(), w.text.toString().contains("Translation of Book:"));
    assertEquals(0, w.leastTime);
    String out = w.check(false);
    assertFalse(out, out.contains("not ready"));
    assertEquals(out, 1, w.solver.numModelsFound());
    assertTrue(out, out.contains("Found Instance of Schema Book:"));
  }
}
