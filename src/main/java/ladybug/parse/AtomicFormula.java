package ladybug.parse;

/** A formula with no logical connective inside, carrying a negation flag.
  * Atomic formulas are the units that the clauses of a normalized formula
  * are built from.
  */
public abstract class AtomicFormula extends Formula {

    /** True if the formula is negated. */
    private boolean negated;

    /** Construct an un-negated atomic formula at the given location. */
    public AtomicFormula(SourceLoc loc) {
        super(loc);
        negated = false;
    } // AtomicFormula()

    /** True if this formula is negated. */
    public boolean isNegated() {
        return negated;
    } // isNegated

    /** Toggle the negation of this formula in place. */
    public void negate() {
        negated = !negated;
        // The printed form gains or loses "not ".
        _str = null;
    } // negate

    /** Return a new atomic formula with the opposite sign. */
    public Formula negated() {
        AtomicFormula f = (AtomicFormula) copy();
        f.negate();
        return f;
    } // negated

    /** An atomic formula is its own only fact. */
    public FormulaList facts(Schema s) {
        return new FormulaList(this);
    } // facts

    /** The formula over the variables of schema <i>s</i>: each variable is
      * replaced by the variable of <i>s</i> with the same name (a formula of
      * a schema referenced in <i>s</i> still holds that schema's own
      * variables). If nothing changes, the formula itself is returned, since
      * a copy would re-run the type checks of the subclass and repeat its
      * error reports. */
    public Formula instantiate(Schema s) {
        Renaming r = new Renaming();
        boolean changed = false;
        VarEnumeration e = vars(s).elements();
        while (e.hasMoreElements()) {
            Variable v = e.nextVar();
            Variable v2 = s.findVar(v.getName());
            if (v2 != null && v2 != v) {
                r.put(v, new VarTerm(v2));
                changed = true;
            }
        }
        return changed ? rename(r) : this;
    } // instantiate

    /** Return the formula (or its negation) as a disjunction of one
      * conjunctive clause holding just this atom. */
    public NormalizedFormula normalize(boolean negate) {
        Clause c = new Clause(BinaryOperator.andOp());
        c.addFormula(negate ? (AtomicFormula) negated() : this);
        return new NormalizedFormula(c);
    } // normalize

} // AtomicFormula
