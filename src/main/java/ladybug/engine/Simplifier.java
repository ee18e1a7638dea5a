package ladybug.engine;

import java.util.Enumeration;
import java.util.Vector;

import ladybug.parse.Formula;
import ladybug.parse.Term;
import ladybug.parse.TermIndex;
import ladybug.parse.Tree;

/** a collection of, in no particular order, Rules and TermSimplifiers */

public final class Simplifier {
  /**
   * simplifyFormula tries rules in the order they were added, and the first enabled rule wins. The
   * array grows by allocSize.
   */
  private Rule _rules[];

  // number of valid rules
  private int _numRules;

  // number of allocated rules
  private int _allocRules;

  // allocation size
  private static final int allocSize = 50;

  private Vector _terms;

  /** reverse index of term simplifiers by the key of their term index.
      Each element of the array is an array of term simplifiers which can be NULL.
      The array is scanned until either a simplifier applies or
      a null element is found (signaling the end of the array).
   */
  private TermSimplifier[][] _termX;

  public Simplifier() {
    _terms = new Vector();
    _rules = new Rule[allocSize];
    _allocRules = allocSize;
    _numRules = 0;
    // Every term index key must be below this array length.
    _termX = new TermSimplifier[TermIndex.maxKey][];
  }

  public void addRule(Rule r) {
    if (_numRules >= _allocRules) {
      Rule[] old = _rules;
      _allocRules += allocSize;
      _rules = new Rule[_allocRules];
      for (int i= 0; i < _numRules; i++)
        _rules[i] = old[i];
    }
    _rules[_numRules] = r;
    _numRules++;
  }
            
  /**
   * Each key's array is filled from slot 0 with no gaps. The first null marks the end, and
   * simplifyTerm stops there.
   */
  public void addTermSimplifier(TermSimplifier ts) {
    _terms.addElement(ts);
    TermIndex tx = ts.index();
    TermSimplifier[] txs = _termX[tx.key()];
    if (txs == null) {
      txs = new TermSimplifier[allocSize];
      _termX[tx.key()] = txs;
      txs[0] = ts;
      return;
    }
    // An occupied last slot means the array is full, so it grows by allocSize and ts takes the
    // first new slot.
    if (txs[txs.length-1] != null) {
      TermSimplifier[] old = txs;
      txs = new TermSimplifier[old.length + allocSize];
      for (int i = 0; i < old.length; i++)
        txs[i] = old[i];
      _termX[tx.key()] = txs;
      txs[old.length] = ts;
      return;
    }
    for (int j = 0; j < txs.length; j++)
      if (txs[j] == null) {
        txs[j] = ts;
        return;
      }
  }


  public RuleEnumeration rules() {
    return new SimpleRuleEnum(_rules, _numRules);
  }
    
  public Enumeration termSimplifiers() {
    return _terms.elements();
  }

  /** return t simplified by repeatedly applying the term simplifiers in this. */
  public Term simplifyTerm(Term t) {
    TermIndex tx = t.index();
    TermSimplifier[] txs = _termX[tx.key()];
    if (txs == null) return t;
    for (int i = 0; i < txs.length; i++) {
      TermSimplifier ts = txs[i];
      if (ts == null) break;
      Term s = ts.simplify(t, this);
      if (s != null) return simplifyTerm(s);
    }
    return t;
  }

  /**
   * instantiates the first rule enabled by f;
   * returns f unchanged if no rule applies.
   */
  public Formula simplifyFormula(Formula f) {
    Rule r;
    ReplacementEnumeration re;
    RuleEnumeration e = rules();
    while (e.hasMoreElements()) {
      r = e.nextRule();
      // Called with no fact set. Only the first replacement of the first enabled rule is used.
      re = r.enablers(f, null);
      if (re.hasMoreElements())
        return r.instantiate(re.nextReplacement(), this);
    }
    return f;
  }

  public String toString() {
    String s = "Simplifier" + Tree.linesep();
    RuleEnumeration er = rules();
    while (er.hasMoreElements()) {
      Rule r = er.nextRule();
      s = s + "  " + r.toString() + Tree.linesep();
    }
    Enumeration e = termSimplifiers();
    while (e.hasMoreElements()) {
      TermSimplifier ts = (TermSimplifier) e.nextElement();
      s = s + "  " + ts.toString() + Tree.linesep();
    }
    s = s + Tree.linesep();
    return s;
  }


}
