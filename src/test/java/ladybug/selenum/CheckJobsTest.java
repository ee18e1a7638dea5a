package ladybug.selenum;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import ladybug.engine.Assignment;
import ladybug.engine.InfoDescr;
import ladybug.engine.LadyBug;
import ladybug.engine.RelOrFuncValue;
import ladybug.engine.SchemaSolver;
import ladybug.engine.Script;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.engine.Progressor;
import ladybug.parse.GivenType;
import ladybug.parse.VarEnumeration;
import ladybug.parse.Variable;
import ladybug.util.Console;
import ladybug.util.ProgressorObserver;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Checking schemas and claims with the selective enumeration solver, as
 * a user does it: through scripts, and through the SchemaSolver the
 * schema window drives. Expected counts were worked out by hand (and by
 * a brute-force enumeration outside the program).
 */
public class CheckJobsTest {

	@Test
	public void checkSchemaShowsInstancesAndSaysWhenThereAreNone() throws Exception {
		Capture c = load("examples/book.lb");
		SchemaSolver ss = check("Book");
		assertTrue(c.text(), c.text().contains("Found Instance of Schema Book:"));
		assertTrue(c.text(), c.text().contains("addr  = { n0 -> a0 }"));
		assertTrue(c.text(), c.text().contains("Found 64 Instances"));	// 4^3 partial functions
		Hashtable seen = new Hashtable();
		for (Enumeration e = ss.models(); e.hasMoreElements(); ) {
			Assignment m = (Assignment) e.nextElement();
			SetValue known = (SetValue) value(m, "known");
			RelOrFuncValue addr = (RelOrFuncValue) value(m, "addr");
			for (int i = 0; i < known.elemMax(); i++)	// dom addr = known
				assertEquals(m.toString(), known.hasElement(i), addr.isMapped(i));
			seen.put(m.toString(), m);
		}
		assertEquals(64, seen.size());

		String out = script("load " + spec("Two = [ x, y : A | not x = y ]") + "\nschema Two\n# A 1\ncheck\n");
		assertTrue(out, out.contains("Found 0 Instances"));
		assertTrue(out, !out.contains("Found Instance"));
	}

	@Test
	public void checkClaimShowsRealCounterexamplesOrHolds() throws Exception {
		Capture c = load("examples/hotel.lb");
		SchemaSolver ss = check("OneGuestPerRoom");
		assertTrue(c.text(), c.text().contains("Found Counterexample to Claim OneGuestPerRoom:"));
		assertTrue(c.text(), c.text().contains("Found 39 Counterexamples"));	// 125 - 86 injective
		int n = 0;
		for (Enumeration e = ss.models(); e.hasMoreElements(); n++) {
			Assignment m = (Assignment) e.nextElement();
			SetValue guests = (SetValue) value(m, "guests");
			RelOrFuncValue occ = (RelOrFuncValue) value(m, "occ");
			assertTrue(m.toString(), !occ.isInjection());
			for (int i = 0; i < guests.elemMax(); i++)	// dom occ <= guests
				assertTrue(m.toString(), guests.hasElement(i) || !occ.isMapped(i));
		}
		assertEquals(39, n);
		int start = c.text().length();
		check("InOut");		// holds
		String out = c.text().substring(start);
		assertTrue(out, out.contains("Completed checking InOut\nFound 0 Counterexamples"));
		assertTrue(out, !out.contains("Found Counterexample"));
	}

	/**
	 * Halt and Continue as the schema window calls them; the status
	 * fields, the limits, the timeout and the scope.
	 */
	@Test
	public void haltContinueLimitsTimeoutAndScope() throws Exception {
		load("examples/traffic.lb");
		SchemaSolver ss = LadyBug.findSolver(LadyBug.findSchema("Junction"));
		ss.setUnlimitedModelsWanted(true);
		ss.setNumModelsToDisplay(0);
		ss.setToggleOption("Symmetry Elimination", false);
		InfoDescr fields[] = ss.statusInfo();
		Waiter w = new Waiter(ss);
		ss.startSolver();
		while (ss.numModelsFound() < 4000)
			Thread.sleep(1);
		ss.haltSolver();
		double pct = w.progressor.pctCompleted();	// the window's progress bar
		assertTrue(pct > 0.0 && pct < 1.0);
		String halted = fields(fields);
		int found = ss.numModelsFound();
		Thread.sleep(300);
		assertEquals(halted, fields(fields));
		assertEquals(found, ss.numModelsFound());
		ss.resumeSolver();
		w.await(-1);
		assertEquals(41472, ss.numModelsFound());	// 648 * 64, see traffic.lb
		String end = fields(fields);
		String moving[] = { "Instances", "Cases", "Values" };
		for (int i = 0; i < moving.length; i++)	// the status fields moved on
			assertTrue(halted + end, !field(halted, moving[i]).equals(field(end, moving[i])));

		// the timeout halts a long run (four cars); a limit then ends it
		for (Enumeration e = LadyBug.getSpec().types(); e.hasMoreElements(); ) {
			GivenType t = (GivenType) e.nextElement();
			if (t.getName().equals("Car")) {
				ss.getScope().setBound(t, 4);
				LadyBug.scopeChanged(t);
			}
		}
		w = new Waiter(ss);
		long start = System.currentTimeMillis();
		ss.setTimeout(500);
		ss.startSolver();
		w.await(1);
		assertTrue(System.currentTimeMillis() - start >= 490);
		found = ss.numModelsFound();
		assertTrue(found + " found", found > 0 && w.progressor.pctCompleted() > 0.0);
		assertTrue(fields(fields), !field(fields(fields), "Time").equals("Time=0:00:00.0"));
		Thread.sleep(200);
		assertEquals(found, ss.numModelsFound());
		ss.setUnlimitedTimeout(true);
		ss.setNumModelsWanted(found + 1);
		ss.resumeSolver();
		w.await(2);		// reaching the limit halts the run
		assertEquals(found + 1, ss.numModelsFound());

		// limits on models found and shown; a larger scope finds more
		String out = script("load " + spec("Two = [ x, y : A | not x = y ]")
							+ "\nschema Two\n# A 3\nuntoggle Symmetry Elimination\nset LimitSearch 4\n"
							+ "set LimitDisplay 2\ncheck\nschema Two\n# A 2\nuntoggle Symmetry Elimination\n"
							+ "set LimitSearch all\nset LimitDisplay 0\ncheck\nschema Two\n# A 1\ncheck\n");
		assertEquals(out, 3, out.split("Found Instance of").length);
		assertTrue(out, out.contains("Found 4 Instances"));
		assertTrue(out, out.contains("Found 2 Instances"));
		assertTrue(out, out.contains("Found 0 Instances"));
	}

	/** every setting gives the same counts, across the operators */
	@Test
	public void everySettingGivesTheSameAnswers() throws Exception {
		String spec = spec("R1 :: [ r : A <-> A\n p : set A | dom (p <: r) = p ]\n"
				+ "R2 :: [ r : A <-> A\n p : set A | ran (r :> p) = p => r.p <= p ]\n"
				+ "R3 :: [ r : A <-> A\n p : set A | (p <; r) U (r ;> p) = r ]\n"
				+ "R4 :: [ r : A <-> A | r~ = r or r ; r <= r or r* = r+ or tot r ]\n"
				+ "R5 :: [ p, q : set A | #p + #q = #(p U q) ]\n"
				+ "R6 :: [ p, q : set A | #(p \\ q) = #p - #(p & q) and (p < q => q => p) ]\n"
				+ "R7 :: [ f, g : A +> A\n x : A | f.x = x or inj f or f (+) g = f ]\n"
				+ "R8 :: [ x : A\n p : set A | one p or x in p => {x} = p ]\n"
				+ "S1 = [ r : A <-> A | r & Id = {} and suj r and not r U r~ = Un ]\n");
		String names[] = { "R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", "S1" };
		int counts[] = { 721, 1890, 2719, 57, 37, 0, 1092, 18, 27 };
		String settings[] = { "set Solver Selective Enum", "toggle Symmetry Elimination\ntoggle Structural Coloring",
							  "untoggle Short Circuiting", "untoggle Constraint Ordering",
							  "untoggle Bounded Generation", "toggle Computed Types",
							  "untoggle Constraint Ordering\nset Order No Ordering",
							  "untoggle Constraint Ordering\nset Order Smallest First",
							  "untoggle Derived Vars", "untoggle Normalize",
							  "untoggle Conseq Closure", "toggle Multiple Rule Closure",
							  "untoggle Optimize Derived" };
		String s = "load " + spec + "\n";
		for (int i = 0; i < names.length; i++)
			for (int j = 0; j < settings.length; j++)
				s += (names[i].startsWith("S") ? "schema " : "claim ") + names[i]
					+ "\nset LimitSearch all\n" + settings[j]	// some settings renew the solver
					+ (j == 1 ? "" : "\nuntoggle Symmetry Elimination") + "\ncheck\n";
		String out = script(s);
		int at = 0;
		for (int i = 0; i < names.length; i++)
			for (int j = 0; j < settings.length; j++) {
				at = out.indexOf("Completed checking " + names[i] + "\nFound ", at);
				assertTrue(names[i] + " " + settings[j] + out, at >= 0);
				at = out.indexOf("Found ", at) + 6;
				int n = Integer.parseInt(out.substring(at, out.indexOf(' ', at)).replaceAll(",", ""));
				if (settings[j].indexOf("Symmetry") < 0)
					assertEquals(names[i] + " " + settings[j], counts[i], n);
				else	// isomorphic ones may be left out
					assertTrue(names[i] + " " + n, n <= counts[i] && (n > 0) == (counts[i] > 0));
			}
	}

	// ---------------------------------------------------------------

	/** runs a script as the command line does, returning what it printed */
	private static String script(String text) throws Exception {
		LadyBug.init();
		Capture c = new Capture();
		LadyBug.setConsole(c);
		LadyBug.runScript(new Script(write(text, ".lbs")));
		long end = System.currentTimeMillis() + 60000;
		while (!c.text().contains(" finshed") && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return c.text();
	}

	/** loads a specification, as the main window does */
	private static Capture load(String file) {
		LadyBug.init();
		Capture c = new Capture();
		LadyBug.setConsole(c);
		assertTrue(LadyBug.load(new File(file)));
		return c;
	}

	/** checks a schema of the loaded specification, finding and showing all models */
	private static SchemaSolver check(String name) throws Exception {
		SchemaSolver ss = LadyBug.findSolver(LadyBug.findSchema(name));
		ss.setUnlimitedModelsWanted(true);
		ss.setUnlimitedModelsToDisplay(true);
		ss.setToggleOption("Symmetry Elimination", false);	// every model, not one per class
		Waiter w = new Waiter(ss);
		ss.startSolver();
		w.await(-1);
		return ss;
	}

	/** a specification with given type A and the schemas text */
	private static String spec(String text) throws Exception {
		return write("[ A ]\n" + text, ".lb").getPath();
	}

	private static File write(String text, String suffix) throws Exception {
		File f = File.createTempFile("checkjobs", suffix);
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	private static Value value(Assignment m, String name) {
		for (VarEnumeration e = m.vars(); e.hasMoreElements(); ) {
			Variable v = e.nextVar();
			if (v.getName().equals(name))
				return m.getValue(v);
		}
		return null;
	}

	private static String field(String fields, String name) {
		int at = fields.indexOf("; " + name + "=") + 2;
		assertTrue(fields, at >= 2);
		return fields.substring(at, fields.indexOf(";", at));
	}

	/** the status fields as the window shows them */
	private static String fields(InfoDescr fields[]) {
		String s = "";
		for (int i = 0; i < fields.length; i++)
			s += "; " + fields[i].getName() + "=" + fields[i].getFormatted(new Capture(), 40);
		s += ";";
		return s;
	}

	/** waits for the end of a run started in its own thread */
	static class Waiter implements ProgressorObserver {
		private boolean finished;
		private int pauses;
		volatile Progressor progressor;

		Waiter(SchemaSolver ss) {
			ss.setProgressorObserver(this);
		}

		/** waits for the end of the run, or for its given halt */
		synchronized void await(int halts) throws InterruptedException {
			long end = System.currentTimeMillis() + 60000;
			while (!finished && pauses != halts && System.currentTimeMillis() < end)
				wait(100);
			assertTrue("run did not stop", finished || pauses == halts);
		}

		public void progressorStarted(Progressor p) { progressor = p; }
		public synchronized void progressorPaused(Progressor p) {
			pauses++;
			notifyAll();
		}
		public void progressorResumed(Progressor p) { }
		public void progressorStopped(Progressor p) { }
		public synchronized void progressorFinished() {
			finished = true;
			notifyAll();
		}
	}

	/** a console that keeps what is written to it, without the script prefix */
	static class Capture implements Console {
		private StringBuffer text = new StringBuffer();

		synchronized String text() { return text.toString(); }
		public void setText(String t) { }
		public synchronized void appendText(String t) { text.append(t); }
		public synchronized void appendTextLine(String t) {
			if (t.startsWith("Script checkjobs") && t.indexOf(": ") > 0)
				t = t.substring(t.indexOf(": ") + 2);
			text.append(t).append('\n');
		}
		public int stringLength(String t) { return t.length(); }
		public String fillerString(String base, int len) { return base; }
		public void setStatus(String t) { }
	}
} // CheckJobsTest
