package ladybug.engine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ladybug.parse.Formula;
import ladybug.parse.FormulaEnumeration;
import ladybug.parse.FormulaIndex;
import ladybug.parse.Term;
import ladybug.parse.Tree;

/**
 * A named collection of Rules used to close a set of facts: whenever a
 * fact is added, every rule it enables fires, adding the facts it implies
 * (which are closed in turn). Rules are indexed by the primary keys of
 * their enabling patterns, so only rules a fact can enable are tried.
 * <p>
 * A suite keeps no state between calls, so it may be shared by several
 * fact sets.
 */
public class RuleSuite {

  private String _name;

  private boolean _debugRules;

  private Simplifier _simplifier;

  // the rules in the order they were added
  private Vector _rules;

  // primary key -> Vector of the positions (Integer) in _rules of the rules indexed under it
  private Hashtable _index;

  /**
   * @param name the name of the suite, for messages
   * @param debugRules whether each firing is logged
   * @param simplifier simplifies the facts the rules imply; may be null
   */
  public RuleSuite(String name, boolean debugRules, Simplifier simplifier) {
    _name = name;
    _debugRules = debugRules;
    _simplifier = simplifier;
    _rules = new Vector();
    _index = new Hashtable();
  }

  public synchronized void addRule(Rule r) {
    Integer pos = new Integer(_rules.size());
    _rules.addElement(r);
    FormulaIndex[] indices = r.indices();
    for (int i = 0; i < indices.length; i++) {
      Object key = indices[i].primaryKey();
      Vector v = (Vector) _index.get(key);
      if (v == null) {
        v = new Vector();
        _index.put(key, v);
      }
      if (!v.contains(pos))
        v.addElement(pos);
    }
  }

  public void setDebugRules(boolean on) {
    _debugRules = on;
  }

  /**
   * All rules, in the order they were added.
   */
  public RuleEnumeration rules() {
    Rule[] rules = new Rule[_rules.size()];
    _rules.copyInto(rules);
    return new SimpleRuleEnum(rules, rules.length);
  }

  /**
   * Fire every rule that the fact f, just added to facts, enables. Each
   * rule is tried at most once, in the order the rules were added.
   */
  public void close(Formula f, FactSet facts) {
    int numRules = _rules.size();
    boolean[] candidate = new boolean[numRules];
    Enumeration keys = f.index().possibleKeys().elements();
    while (keys.hasMoreElements()) {
      Vector v = (Vector) _index.get(keys.nextElement());
      if (v == null)
        continue;
      for (int i = 0; i < v.size(); i++) {
        int pos = ((Integer) v.elementAt(i)).intValue();
        if (pos < numRules)
          candidate[pos] = true;
      }
    }
    for (int i = 0; i < numRules; i++) {
      if (!candidate[i])
        continue;
      Rule r = (Rule) _rules.elementAt(i);
      // All replacements are collected before any firing, because firing adds facts to the lists
      // the enumeration may be reading.
      Vector repls = new Vector();
      ReplacementEnumeration re = r.enablers(f, facts);
      while (re.hasMoreElements())
        repls.addElement(re.nextReplacement());
      for (int j = 0; j < repls.size(); j++) {
        if (_debugRules)
          LadyBug.logMessage(_name + ": " + f.toString() + " fires " + r.toString());
        r.fire(f, facts, (Term[]) repls.elementAt(j), _simplifier);
      }
    }
  }

  /**
   * Fire the rules enabled by each fact in facts (and, through the
   * closure, by the facts they imply).
   */
  public void close(FactSet facts) {
    FormulaEnumeration e = facts.facts();
    while (e.hasMoreElements())
      close(e.nextFormula(), facts);
  }

  public String toString() {
    String s = _name + Tree.linesep();
    for (int i = 0; i < _rules.size(); i++)
      s = s + "  " + _rules.elementAt(i).toString() + Tree.linesep();
    return s;
  }

} // RuleSuite
