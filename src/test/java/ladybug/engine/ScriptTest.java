package ladybug.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ladybug.parse.SyntaxTreeTest;
import ladybug.util.Console;

/** Scripts run as LadyBug -script runs them: on their own thread, reporting to the console. */
public class ScriptTest {

  /** Keeps all console text. */
  static class Capture implements Console {
    StringBuffer text = new StringBuffer();
    public void setText(String t) { text.append(t); }
    public void appendText(String t) { text.append(t); }
    public void appendTextLine(String t) { text.append(t + "\n"); }
    public int stringLength(String t) { return t.length(); }
    public String fillerString(String base, int len) { return base; }
    public void setStatus(String t) { }
  }

  /** Runs the script on its thread and returns the console text once it has finished. */
  private String run(File f) throws Exception {
    LadyBug.init();
    Capture c = new Capture();
    LadyBug.setConsole(c);
    LadyBug.runScript(new Script(f));
    long end = System.currentTimeMillis() + 60000;
    while (c.text.indexOf("Script " + f.getName() + " finshed") < 0) {
      assertTrue("script did not finish: " + c.text, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
    return c.text.toString();
  }

  private File script(String text) throws Exception {
    return SyntaxTreeTest.write(text, ".lbs");
  }

  @Test
  public void exampleScriptChecksToConsoleAndLog() throws Exception {
    File log = new File("target/check.log");
    log.delete();
    String out = run(new File("examples/check.lbs"));
    // before "log": the first check reports on the console
    assertTrue(out, out.contains("Script check.lbs: Loaded the address book"));
    assertTrue(out, out.contains("Script check.lbs: Found 0 Counterexamples"));
    assertTrue(out, out.contains("Script check.lbs: Nested script done"));
    String lg = new String(Files.readAllBytes(log.toPath()));
    assertTrue(lg, lg.startsWith("Log run by script check.lbs"));
    assertTrue(lg, lg.contains("Address book with 3 names and 2 addresses"));  // message
    assertTrue(lg, lg.contains("OneNamePerAddr:: ["));                         // dump Schema
    assertTrue(lg, lg.contains("Deriving known from dom addr"));               // debug
    // 3 names, 2 addresses, no symmetry elimination, no limit: all 14, two of them shown
    assertTrue(lg, lg.contains("Found 14 Counterexamples"));
    assertTrue(lg, lg.split("Found Counterexample to Claim OneNamePerAddr").length == 3);
    assertTrue(lg, lg.contains("Found 3 Instances"));                          // LimitSearch 3
    // the nested script: inherited variables, its own spec and checks
    assertTrue(lg, lg.contains("traffic.lb loaded successfully"));
    assertTrue(lg, lg.contains("Found 2 Instances"));
    assertTrue(lg, lg.contains("Found Counterexample to Claim SomeRed"));
    assertTrue(lg, lg.contains("Script check.lbs finshed"));
  }

  @Test
  public void faultyScriptsSayWhatIsWrong() throws Exception {
    String out = run(script("load $nospec\nconsole after\n"));
    assertTrue(out, out.contains(": $nospec"));
    assertTrue(out, out.contains("Unknown var in script "));
    assertTrue(out, out.contains("File $nospec does not exist"));
    assertFalse(out, out.contains("after"));

    // an illegal line stops the script before its first command
    out = run(script("console before\nfrobnicate\n"));
    assertTrue(out, out.contains(".lbs.2: frobnicate"));
    assertFalse(out, out.contains("before"));
    // so does a scope line with no bound or a bound that is no number, and a line with no value
    String[] bad = {"# Name", "# Name two", "set LimitSearch", "var names"};
    for (int i = 0; i < bad.length; i++) {
      out = run(script("console before\n" + bad[i] + "\n"));
      assertTrue(out, out.contains(".lbs.2: " + bad[i]));
    }

    out = run(script("load examples/book.lb\nschema Nothing\n"));
    assertTrue(out, out.contains("Script could not find schema Nothing"));

    // a spec with errors gives its error lines
    out = run(script("load examples/bad-type.lb\n"));
    assertTrue(out, out.contains("Error: bad-type.lb:8.3:"));
  }

  @Test
  public void aPercentSignThatStartsNoEscapeStaysInAFileName() {
    assertEquals("50%.lb", LadyBug.localizeFile("50%.lb"));
    assertEquals("a%2", LadyBug.localizeFile("a%2"));
    assertEquals("spec%", LadyBug.localizeFile("spec%"));
  }
}
