package ladybug.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.TextArea;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import ladybug.engine.LadyBug;
import ladybug.parse.SyntaxTreeTest;

/** The Scripts menu of the main window, under Xvfb. */
public class ScriptMenuTest {
  private MainWindow w;
  private TextArea log;

  @Before
  public void open() {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    LadyBug.init();
    w = new MainWindow();
    LadyBug.setConsole(w);
    w.show();
    Component[] cs = w.getComponents();
    for (int i = 0; i < cs.length; i++)
      if (cs[i] instanceof TextArea) log = (TextArea) cs[i];
  }

  @After
  public void close() throws Exception {
    if (w == null) return;
    LadyBug.stopScripts();
    // Without its closer, which exits the program once the window is closed; on the event
    // thread, since MainWindow.dispose holds the window's lock while AWT disposes it.
    java.awt.event.WindowListener[] ls = w.getWindowListeners();
    for (int i = 0; i < ls.length; i++)
      w.removeWindowListener(ls[i]);
    EventQueue.invokeAndWait(new Runnable() { public void run() { w.dispose(); } });
  }

  /** Chooses a Scripts menu item as a click would. */
  private void choose(String label) {
    Ui.choose(w, "Scripts", label);
  }

  /** Scripts > Run Script, picking f in the file dialog. */
  private void runScript(File f) throws Throwable {
    Ui.Answerer a = Ui.chooseFile("Select script to run", f);
    choose("Run Script");
    Ui.done(a);
  }

  private void waitFor(String text, int secs) throws Exception {
    for (int t = 0; log.getText().indexOf(text) < 0; t++) {
      assertTrue("no \"" + text + "\" in " + log.getText(), t < secs * 20);
      Thread.sleep(50);
    }
  }

  /** Script Status; returns the percentage it shows. */
  private int status() throws Exception {
    int from = log.getText().length();
    choose("Script Status");
    Matcher m = Pattern.compile("(\\d+)% completed").matcher(log.getText().substring(from));
    assertTrue(log.getText().substring(from), m.find());
    return Integer.parseInt(m.group(1));
  }

  private File script(String text) throws Exception {
    return SyntaxTreeTest.write(text, ".lbs");
  }

  @Test
  public void runsTheExampleScript() throws Throwable {
    runScript(new File("examples/check.lbs").getAbsoluteFile());
    waitFor("Script check.lbs finshed", 60);
    assertTrue(log.getText().contains("Script check.lbs: Found 0 Counterexamples"));
    assertTrue(log.getText().contains("Script check.lbs: Nested script done"));
  }

  @Test
  public void pausesResumesReportsAndKillsALongCheck() throws Throwable {
    // the long check runs in a nested script, after the outer one chose another claim
    File nested = script("schema Junction\n# Car 4\nset LimitSearch all\nset LimitDisplay 0\n"
                         + "untoggle Symmetry Elimination\ncheck\n");
    File outer = script("load examples/traffic.lb\nclaim SomeRed\nscript " + nested.getPath() + "\n");
    runScript(outer);
    waitFor("Completed translation of Junction", 30);
    int pct = 0;
    for (int t = 0; pct == 0; t++) {
      assertTrue("no progress shown", t < 300);
      Thread.sleep(100);
      pct = status();
    }
    assertTrue("first progress " + pct + "%", pct < 50);
    choose("Pause Script");
    pct = status();
    Thread.sleep(1000);
    assertEquals(pct, status());
    choose("Resume Scripts");
    for (int t = 0; status() == pct; t++) {
      assertTrue("no progress after resume", t < 100);
      Thread.sleep(100);
    }
    choose("Kill Scripts");
    waitFor("Script " + outer.getName() + " finshed", 5);
    Thread.sleep(500);
    assertFalse(log.getText().contains("Completed checking Junction"));
  }
}
