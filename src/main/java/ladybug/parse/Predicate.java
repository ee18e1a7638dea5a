package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/** A property of a term, <code>op t</code>: "t has property op". The
  * operator is one of the unary predicate operators <code>one</code> (50: a
  * set of at most one element), <code>fun</code> (51: a functional
  * relation), <code>inj</code> (52: injective), <code>tot</code> (53:
  * total), <code>suj</code> (54: onto) and <code>seq</code> (62: a chain).
  */
public final class Predicate extends AtomicFormula {

    /** The predicate operator. */
    public UnaryOperator op;

    /** The term the property is about. */
    public Term term;

    /** Construct the predicate <code>o t</code>, un-negated. The argument
      * is checked against the operator; problems are reported, not thrown,
      * so construction always completes. */
    public Predicate(UnaryOperator o, Term t, SourceLoc loc) {
        this(o, t, loc, true);
    } // Predicate()

    /** With check false the argument is not checked again (used by copies,
      * whose original has been checked already). */
    private Predicate(UnaryOperator o, Term t, SourceLoc loc, boolean check) {
        super(loc);
        op = o;
        term = t;
        if (check)
            checkType();
        debug_init();
    } // Predicate()

    /** The predicate operator. */
    public UnaryOperator operator() { return op; }

    /** The term the property is about. */
    public Term term() { return term; }

    public int precedence() {
        return op.precedence();
    } // precedence

    public VariableList vars(Schema s) {
        return term.vars();
    } // vars

    public TermList terms(Schema s) {
        return term.terms();
    } // terms

    /** There is no information to estimate from, so the chance is even. */
    public double probability(Scope scope) {
        return .5;
    } // probability

    public String toString() {
        if (_str == null) {
            String t = term.toString();
            // Term precedences are all smaller than the predicates' 96, so
            // this is only a safeguard.
            if (term.precedence() > op.precedence())
                t = "(" + t + ")";
            _str = (isNegated() ? "not " : "") + op.toString()
                + (op.useSpaces() ? " " : "") + t;
        }
        return _str;
    } // toString

    public Formula rename(Renaming r) {
        return withTerm(term.rename(r));
    } // rename

    public boolean isPrime() {
        return term.isPrime();
    } // isPrime

    public boolean isPrimable() {
        return term.isPrimable();
    } // isPrimable

    public Formula prime() {
        if (!isPrimable())
            return copy();
        return withTerm(term.prime());
    } // prime

    public Formula copy() {
        return withTerm(term.copy());
    } // copy

    /** Equivalent if the other tree is a predicate with the same sign, the
      * same operator and an equivalent argument. */
    public boolean equiv(Tree other) {
        if (other.getClass() != getClass())
            return false;
        Predicate otherP = (Predicate) other;
        if (otherP.isNegated() != isNegated())
            return false;
        // Operators are shared instances, one per symbol.
        if (otherP.op != op)
            return false;
        return term.equiv(otherP.term);
    } // equiv

    int equivHashCode(int hashSize) {
        // Negation is left out, as in Comparison.
        if (eqHashCode < 0)
            eqHashCode = (term.equivHashCode(hashSize) + op.symbol) % hashSize;
        return eqHashCode;
    } // equivHashCode

    /** The index of a unary ground atom: operator, type class of the
      * argument, and the argument's index. */
    public FormulaIndex index() {
        Type t = term.getType();
        return new FormulaIndex(isNegated(), op.symbol,
                                (t == null) ? 0 : t.getTypeClass(),
                                term.index());
    } // index

    public void clearEstimates() {
        term.clearEstimates();
    } // clearEstimates

    public void mergeTypes(Hashtable varTypes, Partitioning merges) {
        Type t = term.mergeTypes(varTypes, merges);
        // A chain maps its type to itself, so domain and range are one type.
        if (op.symbol == sym.SEQ && t != null && t.isRelation()) {
            RelationType rt = (RelationType) t;
            if (rt.domain() != null && rt.range() != null &&
                (rt.domain().includes(rt.range()) ||
                 rt.range().includes(rt.domain())))
                merges.join(rt.domain(), rt.range());
        }
    } // mergeTypes

    // ---- Helper functions ---

    /** A predicate with the same operator, sign and location over the given
      * argument. */
    private Predicate withTerm(Term t) {
        Predicate result = new Predicate(op, t, location, false);
        if (isNegated())
            result.negate();
        return result;
    } // withTerm

    /** Check that the argument has the kind the operator needs: a set for
      * <code>one</code>, a relation for the others. An untyped argument is
      * given that kind. Nothing more is checked: the engine also builds
      * predicates as probes (for instance <code>seq f</code> for any
      * function f, to look it up among the facts), and those must not
      * report errors. */
    private void checkType() {
        // An erroneous argument has been reported already.
        if (term instanceof ErrorTerm)
            return;
        boolean wantSet = (op.symbol == sym.ONE);
        Type t = term.getType();
        try {
            if (t == null) {
                if (wantSet)
                    term.setType(new SetType(null));
                else
                    term.setType(new RelationType(null, null));
            } else if (wantSet && !t.isSet()) {
                ErrorReporter.error(getLocation(),
                    "argument of " + op.toString() + " is not a set");
            } else if (!wantSet && !t.isRelation()) {
                ErrorReporter.error(getLocation(),
                    "argument of " + op.toString() + " is not a relation");
            }
        } catch (TypeConflict tc) {
            ErrorReporter.error(getLocation(), tc);
        }
    } // checkType

} // Predicate
