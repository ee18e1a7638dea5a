package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/**
 * The <code>Clause</code> class represents either a conjunction or disjunction
 * of atomic formulae, and is used when the Schema containing that formula
 * is in conjunctive or disjunctive normal form.
 */

public class Clause {

  private Formula[] forms;

  private int numForms;

  private int allocForms;

  /**
   * The array grows in steps of this size. For example, adding the 21st formula grows capacity
   * from 20 to 40.
   */
  private static final int allocSize = 20;

  private BinaryOperator oper;

  /**
   * Once set, this stays set. Every later addFormula is ignored, and the clause is treated as
   * constant according to its operator.
   */
  private boolean contradictory;

  /**
   * Create an instance of the <code>Clause</code> class of the specified 
   * operator type.
   *
   * @param op the type of the clause (i.e., whether it is a conjunction or
   *        disjunction)
   */
  public Clause(BinaryOperator op) {
    oper = op;
    forms = new Formula[allocSize];
    allocForms = allocSize;
    numForms = 0;
    contradictory = false;
  }

  /**
   *
   * @return the operator that acts between the formula in this clause
   */
  public BinaryOperator operator() { return oper; }

  /**
   *
   * @return an enumeration of the formulae in this clause
   */
  public FormulaEnumeration formulae() 
  { return new SimpleFormulaEnum(forms,numForms); }

  /**
   * 
   * @return true if this clause contains no formulae
   */
  public boolean isEmpty() { return numForms == 0; }

  /**
   *
   * @return true if this clause is always false, that is if it is both 
   *         contradictory and is an and clause
   */
  public boolean isAlwaysFalse()
  { return contradictory && oper == BinaryOperator.andOp(); }

  /**
   *
   * @return true if this clause is always true, that is, if it is
   *         contradictory and is an or clause
   */
  public boolean isAlwaysTrue()
  { return contradictory && oper == BinaryOperator.orOp(); }

  /**
   * Add an atomic formula to the clause.  Duplicates are ignored; adding the
   * negation of a contained formula marks the clause as contradictory.
   *
   * @param f the formula to be added
   */
  public void addFormula(AtomicFormula f) {
    // A contradictory clause accepts no more formulae.
    if (contradictory)
      return;
    FormulaEnumeration fe = formulae();
    AtomicFormula nf = (AtomicFormula)f.negated();
    while (fe.hasMoreElements()) {
      Formula af = fe.nextFormula();
      if (af.equiv(f))
        return;
      else if (af.equiv(nf)) {
        contradictory = true;
        return;
      }
    }
    if (numForms == allocForms) {
      allocForms += allocSize;
      Formula newforms[] = new Formula[allocForms];
      for (int i=0;i<numForms;i++)
        newforms[i] = forms[i];
      forms = newforms;
    }
    forms[numForms] = f;
    numForms++;
  }

  /**
   * Add a clause to this clause.  That is, "sum" the other clause
   * with this clause.
   *
   * @param other the clause to be concatenated to this clause
   * @return a new clause that is the sum of the current and other clauses
   */
  public Clause sum(Clause other) {
    // The copy is rebuilt through addFormula, so each added formula of the other clause is again
    // checked against duplicates and negations. A contradictory clause on either side makes the
    // sum contradictory.
    Clause result = copy();
    result.contradictory |= other.contradictory;
    if (result.contradictory)
      return result;
    FormulaEnumeration fe = other.formulae();
    while (fe.hasMoreElements()) {
      AtomicFormula af = (AtomicFormula)fe.nextFormula();
      result.addFormula(af);
    }
    return result;
  }

  /**
   * Check if this clause contains the sub-clause represented by another
   * clause
   *
   * @param other the other clause that may or may not be contained by this one
   */
  public boolean contains(Clause other) {
    // An empty other clause is always contained.
    FormulaEnumeration eo = other.formulae();
    while (eo.hasMoreElements()) {
      Formula af = eo.nextFormula();
      FormulaEnumeration fe = formulae();
      boolean foundsub = false;
      while (fe.hasMoreElements()) {
        Formula af2 = fe.nextFormula();
        if (af2.equiv(af)) {
          foundsub = true;
          break;
        }
      }
      if (!foundsub)
        return false;
    }
    return true;
  }

  /**
   * Return the union of the variables of the formulae in the clause.
   *
   * @param s the schema within which the analysis of the clause takes place
   */
  public VariableList vars(Schema s) {
    VariableList vl = new VariableList();
    FormulaEnumeration fe = formulae();
    while (fe.hasMoreElements()) {
      Formula af = fe.nextFormula();
      vl = vl.union(af.vars(s));
    }
    return vl;
  }

  /**
   * Return the union of the terms of the formulae in the clause.
   *
   * @param s the schema within which the analysis of the clause takes place
   */
  public TermList terms(Schema s) {
    TermList tl = new TermList();
    FormulaEnumeration fe = formulae();
    while (fe.hasMoreElements()) {
      Formula af = fe.nextFormula();
      tl = tl.union(af.terms(s));
    }
    return tl;
  }

  /**
   * Return a sub-formula-list whose contents are the atomic formulae of this
   * clause.
   *
   * @param s the schema in which this clause resides
   * @return the formula-list of atomic formulae in this clause
   */
  public FormulaList facts(Schema s) {
    // The list is built from the backing array, and only the first numForms entries count.
    return new FormulaList(forms,numForms);
  }

  /**
   * Return the probability that this clause is satisfied.
   * 
   * @param s the scope in which the probability is estimated
   * @return the product of the probabilities of the formulae in this clause
   */
  public double probability(Scope s) {
    // An empty clause yields 1.0. Each formula's probability multiplies in; for example, 0.5 and
    // 0.2 give 0.1.
    double prob = 1.0;
    FormulaEnumeration fe = formulae();
    while (fe.hasMoreElements()) {
      Formula af = fe.nextFormula();
      prob *= af.probability(s);
    }
    return prob;
  }

  public String toString() {
    String str = "";
    boolean first = true;
    FormulaEnumeration fe = formulae();
    // Each operator after the first formula is followed by a line break and two spaces of indent.
    // An empty clause prints as "(  )".
    String opstr = 
      " "+operator().toString()+Tree.linesep()+"  ";
    while (fe.hasMoreElements()) {
      Formula f = fe.nextFormula();
      if (first) {
        str = f.toString();
        first = false;
      } else
        str = str+opstr+f.toString();
    }
    str = "( "+str+" )";
    return str;
  }

  /**
   * Return true if any of the atomic formulae in this clause
   * is prime.
   */
  public boolean isPrime() {
    FormulaEnumeration fe = formulae();
    while (fe.hasMoreElements()) {
      Formula f = fe.nextFormula();
      if (f.isPrime())
        return true;
    }
    return false;
  }

  /**
   * Return true if any of the atomic formulae in this clause
   * is primable.
   */
  public boolean isPrimable() {
    FormulaEnumeration fe = formulae();
    while (fe.hasMoreElements()) {
      Formula f = fe.nextFormula();
      if (f.isPrimable())
        return true;
    }
    return false;
  }

  /**
   * Return true if this clause is equivalent modulo order to the other clause
   * passed as an argument
   *
   * @param c the other clause
   * @return true if the other clause is equivalent
   */
  public boolean equiv(Clause c) {
    // This is mutual containment, so order and repeated matches are ignored. Two empty clauses are
    // equivalent.
    FormulaEnumeration fe = formulae();
    while (fe.hasMoreElements()) {
      Formula f = fe.nextFormula();
      boolean found = false;
      FormulaEnumeration fe2 = c.formulae();
      while (fe2.hasMoreElements()) {
        Formula f2 = fe2.nextFormula();
        if (f.equiv(f2)) {
          found = true;
          break;
        }
      }
      if (!found)
        return false;
    }
    fe = c.formulae();
    while (fe.hasMoreElements()) {
      Formula f = fe.nextFormula();
      boolean found = false;
      FormulaEnumeration fe2 = formulae();
      while (fe2.hasMoreElements()) {
        Formula f2 = fe2.nextFormula();
        if (f.equiv(f2)) {
          found = true;
          break;
        }
      }
      if (!found)
        return false;
    }
    return true;
  }

  /**
   * Rename the clause according to the renaming structure passed as an
   * argument.
   *
   * @param renames an instance containing the renaming information
   * @return a new clause that is the renaming of the current clause
   */
  public Clause rename(Renaming renames) {
    Clause c = new Clause(operator());
    FormulaEnumeration fe = formulae();
    while (fe.hasMoreElements()) {
      Formula f = fe.nextFormula();
      // Rebuilding through addFormula collapses formulae that the renaming makes equivalent, and
      // can mark the result contradictory. Each renamed formula must still be an AtomicFormula.
      c.addFormula((AtomicFormula)f.rename(renames));
    }
    c.contradictory |= contradictory;
    return c;
  }

  /**
   * Return a primed instance of this clause, built from the primed
   * instances of its formulae.
   *
   * @return a primed instance of this clause
   */
  public Clause prime() {
    Clause c = new Clause(operator());
    FormulaEnumeration fe = formulae();
    while (fe.hasMoreElements()) {
      Formula f = fe.nextFormula();
      // As in rename, priming can merge formulae or make the result contradictory.
      c.addFormula((AtomicFormula)f.prime());
    }
    c.contradictory |= contradictory;
    return c;
  }

	/**
	 * Return a copy of this clause.
	 * 
	 * @return a new clause built from copies of the formulae of this clause
	 */
	public Clause copy() {
    // The stored formulae carry over, and so does the contradictory flag.
    Clause c = new Clause(operator());
    FormulaEnumeration fe = formulae();
    while (fe.hasMoreElements()) {
      Formula f = fe.nextFormula();
      c.addFormula((AtomicFormula)f.copy());
    }
    c.contradictory |= contradictory;
    return c;
		}

  public void mergeTypes(Hashtable varTypes,Partitioning merges) {
    FormulaEnumeration fe = formulae();
    while (fe.hasMoreElements()) {
      Formula af = fe.nextFormula();
      af.mergeTypes(varTypes,merges);
    }
  }

  public void clearEstimates() {
    FormulaEnumeration fe = formulae();
    while (fe.hasMoreElements()) {
      Formula f = fe.nextFormula();
      f.clearEstimates();
    }
  }
}
