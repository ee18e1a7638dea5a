package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.DerivedVars;
import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/** A constant element of a scalar type, identified by its index within
  * the type (0 for the first element): a named element of a given type, an
  * integer literal, or the tag of a partition. ConstantTerm is the
  * counterpart that wraps an engine value.
  */
public final class ScalarConstTerm extends Term {

    /** The index of the element within its type. */
    private int value;

    public ScalarConstTerm(int value, ScalarType type, SourceLoc loc) {
        super(loc, type);
        this.value = value;
        debug_init();
    } // ScalarConstTerm()

    /** Return the index of the element within its type. */
    public int getValue() {
        return value;
    } // getValue

    /** The index plus the minimum of an integer type: the number of an integer. */
    private int number() {
        return (type instanceof IntType) ? value + ((IntType) type).minValue(null) : value;
    } // number

    /** An integer given a narrower integer type takes it and keeps its number, so its index
      * moves: 2, index 2 of 0.., becomes index 0 of 2..4. Any other type is set as in Term. */
    public void setType(Type newType) throws TypeConflict {
        if (type instanceof IntType && newType instanceof IntType && type.includes(newType)) {
            value = number() - ((IntType) newType).minValue(null);
            type = newType;
        } else
            super.setType(newType);
    } // setType

    public Term copy() {
        return new ScalarConstTerm(value, (ScalarType) type, location);
    } // copy

    /** A constant has no variables, so renaming returns this same term. */
    public Term rename(Renaming r) {
        return this;
    } // rename

    public Term prime() {
        return copy();
    } // prime

    public boolean isPrime() {
        return false;
    } // isPrime

    public boolean isPrimable() {
        return false;
    } // isPrimable

    public int precedence() {
        return 0;
    } // precedence

    public VariableList vars() {
        return new VariableList();
    } // vars

    public TermList terms() {
        return new TermList(this);
    } // terms

    public boolean dependsOn(Variable v, DerivedVars dv) {
        return false;
    } // dependsOn

    public FormulaList constraints() {
        return new FormulaList();
    } // constraints

    /** The element's name in its type: the name of a named element, the
      * number of an integer. */
    public String toString() {
        if (_str == null) {
            String name = null;
            if (getType() instanceof ScalarType)
                name = ((ScalarType) getType()).getElementName(value);
            _str = (name == null) ? String.valueOf(value) : name;
        }
        return _str;
    } // toString

    /** Equivalent if the other tree is a scalar constant with the same
      * index (the same number, for integers) and an equivalent type. */
    public boolean equiv(Tree other) {
        if (other.getClass() != getClass())
            return false;
        ScalarConstTerm sc = (ScalarConstTerm) other;
        if (sc.number() != number())
            return false;
        if (getType() == null)
            return sc.getType() == null;
        if (sc.getType() == null)
            return false;
        return getType().equiv(sc.getType());
    } // equiv

    int equivHashCode(int hashSize) {
        return (number() & 0x7fffffff) % hashSize;
    } // equivHashCode

    public TermIndex index() {
        return new TermIndex(this);
    } // index

    /** A given type is wrapped in a fresh delegate with index 0, as UnivTerm
      * and EmptyTerm do, so that the uses of a given type are not all joined
      * through the one shared type object. */
    public Type mergeTypes(Hashtable varTypes, Partitioning merges) {
        Type t = getType();
        if (t != null && t.isGivenType() && t instanceof GivenType)
            return new DelegateType((GivenType) t, 0);
        return t;
    } // mergeTypes

    /** A constant is one value. */
    public double estCard(Scope scope) {
        if (_estCard < 0.)
            _estCard = 1.;
        return _estCard;
    } // estCard

    public double estDomCard(Scope scope) {
        if (_estDomCard < 0.)
            _estDomCard = 0.;
        return _estDomCard;
    } // estDomCard

    public double estRanCard(Scope scope) {
        if (_estRanCard < 0.)
            _estRanCard = 0.;
        return _estRanCard;
    } // estRanCard

} // ScalarConstTerm
