package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.BadPeerClass;
import ladybug.engine.DerivedVars;
import ladybug.engine.Scope;
import ladybug.engine.TermPeer;
import ladybug.util.Partitioning;

/* Represents a Term.
  */
public abstract class Term extends Tree {

    /* The type of the term. */
    protected Type type;

    /* Estimates of cardinality. */
    protected double _estCard = -1.0; // estimated cardinality; -1.0 = not done
    /**
     * Uses the same -1.0 "not computed yet" convention as _estCard.
     */
    protected double _estDomCard = -1.0;  // .. domain-destination cardinality
    protected double _estRanCard = -1.0;  // .. range-destination cardinality

    /** Construct a term with the given source location and with no type */
    public Term (SourceLoc loc) { super(loc); type = null; }

    /** Construct a term with the given source location and given type */
    public Term (SourceLoc loc, Type t) { super(loc); type = t; }

    /* Return a copy of this term. */
    public abstract Term copy();

    /* Copy the term, applying the given renaming. */
    public abstract Term rename(Renaming renames);

    /* Apply the <code>prime()</code> method to the term and
     * return the result. */
    public abstract Term prime();

    /* Create a <code>TermPeer</code> corresponding to this
     * <code>Term</code>, using the class-peer correspondences given
     * in <code>peerTypes</code>. The term and the correspondences are
     * passed to the peer through <code>TermPeer.peerSource</code> and
     * <code>TermPeer.peerTypes</code>. */
    public TermPeer createPeer(Hashtable peerTypes)
    throws BadPeerClass {
        // Lookup uses the exact runtime class, so each concrete subclass needs its own entry; an
        // entry for a superclass is not used.
        Class thisClass = getClass();
        if (!peerTypes.containsKey(thisClass)) {
            throw new BadPeerClass(thisClass,"missing class"); } //end if
        Class peerClass = (Class) peerTypes.get(thisClass);
        // newInstance takes no arguments, so the term and the map are handed over through static
        // fields set just before it.
        TermPeer.peerSource = this;
        TermPeer.peerTypes = peerTypes;
        try {
            TermPeer tp = (TermPeer) peerClass.newInstance();
            // peerSource is cleared after a successful construction; peerTypes keeps its value.
            TermPeer.peerSource = null;
            return tp;
        } //endtry
        catch (InstantiationException ie) {
            // Both reflective failures become BadPeerClass carrying the term's class.
            throw new BadPeerClass (thisClass, 
                "newInstance failed - " + ie.toString()); } //endcatch
        catch (IllegalAccessException iae) {
            throw new BadPeerClass (thisClass, 
                "newInstance failed - " + iae.toString()); } //endcatch

    } // public TermPeer createPeer()

    /** Return the type of the term. */
    public Type getType() { return type; }

    /** If the current type of the term is not set, then set it to the
      * given type value; otherwise, simply verify that the new type is
      * compatible with the current type. 
      * @exception ladybug.parse.TypeConflict Thrown if the new type is not 
      *        compatible with the existing type. */
    public void setType(Type newType) throws TypeConflict {
        // The type only ever narrows. An unset type takes newType, and a null newType changes
        // nothing. Equivalent scalar types are unified. If the current type includes newType, the
        // narrower newType replaces it; if newType includes the current type, the current one
        // stays. Anything else is a TypeConflict, where %1 is the current type and %2 the expected
        // one.
        if (type == null) { type = newType; } //endif
        else if (newType == null) { return; } //endif
        else if (type.equiv(newType)) {
            // The cast assumes newType is scalar whenever it is equivalent to a scalar type.
            if (type.isScalarType()) {
                ((ScalarType) type).unify((ScalarType) newType); } } //endif
		else if (type.includes(newType)) { type = newType; } //endif
        else if (newType.includes(type)) {} //nop
        else throw new TypeConflict
            (type, newType, 
             "expected the type of the term to be %2, instead it is %1");

        } // public void setType()

    /** If the type is not set, set the domain of the current type to the
      * given type; otherwise, simply verify that the new type is compatible
      * with the domain of the current type. This method is applicable, of
      * course, only when the type of the term is a relation. 
      * @exception ladybug.parse.TypeConflict Thrown if the new type is not 
      *        compatible with the existing type, or if the current type
      *        is not a relation. */
    public void setDomain(ScalarType newType) throws TypeConflict {
        // With no type yet, the term becomes a relation whose domain is newType and whose other
        // component is null.
        if (type == null) {
            type = new RelationType(newType, null); return; } //endif
        // This check comes before the null test, so a non-relation term throws even when newType
        // is null.
        if (!type.isRelation()) throw new TypeConflict
            (type, newType, "setting domain of non-relation %1");
        if (newType == null) return;
        RelationType rtype = (RelationType) type;

        // The same narrowing rules as setType, applied to the domain alone; the range is left
        // untouched.
        if (rtype.domain() == null) { rtype.setDomain(newType); } //endif
        else if (rtype.domain().equiv(newType)) { 
		    rtype.domain().unify(newType); } //endif
        else if (rtype.domain().includes(newType)) { 
            rtype.setDomain(newType); } //endif
        else if (newType.includes(rtype.domain())) {} //nop
        else throw new TypeConflict
            (rtype.domain(), newType, 
             "expected the domain of the term to be %2, instead it is %1");
        } // public void setDomain()

    /** If the type is not set, create a relation type from the given 
      * type; otherwise, simply verify that the new type is 
      * compatible with the range of the type. This method is applicable, of
      * course, only when the type of the term is a relation. 
      * @exception ladybug.parse.TypeConflict Thrown if the new type is not 
      *        compatible with the existing type, or if the current type
      *        is not a relation. */
    public void setRange(ScalarType newType) throws TypeConflict {
        if (type == null) {
            type = new RelationType(null, newType); return; } //endif
        if (!type.isRelation()) throw new TypeConflict
            (type, newType, "setting range of non-relation %1");
        if (newType == null) return;
        RelationType rtype = (RelationType) type;

        // The same narrowing rules, applied to the range alone.
        if (rtype.range() == null) { rtype.setRange(newType); } //endif
        else if (rtype.range().equiv(newType)) { 
		    rtype.range().unify(newType); } //endif
        else if (rtype.range().includes(newType)) { 
            rtype.setRange(newType); } //endif
        else if (newType.includes(rtype.range())) {} //nop
        else throw new TypeConflict
            (rtype.range(), newType, 
             "expected the range of the term to be %2, instead it is %1");
        } // public void setRange()

    /** If the type is not set, set the element type of the type to the given 
      * type; otherwise, simply verify that the new type is compatible with the 
      * element type of the type. This method is applicable, of course, only 
      * when the type of the term is a set. 
      * @exception ladybug.parse.TypeConflict Thrown if the new type is not 
      *        compatible with the existing type, or if the current type
      *        is not a set. */
    public void setElemType(ScalarType newType) throws TypeConflict {
        // With no type yet, the term becomes a set of newType, even when newType is null.
        if (type == null) { type = new SetType(newType); return; } //endif
        if (!type.isSet()) throw new TypeConflict
            (type, newType, "setting element-type of non-set %1");
        if (newType == null) return;
        SetType stype = (SetType) type;

        // The same narrowing rules, applied to the element type alone.
        if (stype.elemType() == null) { stype.setElemType(newType); } //endif
        else if (stype.elemType().equiv(newType)) { 
		    stype.elemType().unify(newType); } //endif
        else if (stype.elemType().includes(newType)) { 
            stype.setElemType(newType); } //endif
        else if (newType.includes(stype.elemType())) {} //nop
        else throw new TypeConflict
            (stype.elemType(), newType, 
             "expected the element type of the term to be %2, instead it is %1");
        } // public void setElemType()

    /** Merge the type of the current term with the types of terms in its 
      * subexpressions (if any), and return the resulting type. */
    public abstract Type mergeTypes(Hashtable typeMap, Partitioning partitions);

    /** Return the set of all variables in this term. */
    public abstract VariableList vars();

    /** Return a list of all sub-terms in this term. */
    public abstract TermList terms();

    /** Determine whether this term has a dependency on the
      * given variable.
      * 
      * @param derivedVars Information about derived variables.
      */
    public abstract boolean dependsOn(Variable v, DerivedVars derivedVars);

    /** Returns a list of the constraints implied by this term. */
     public abstract FormulaList constraints();

    /** Return the estimated cardinality of the current term.  Here scope
      * characterizes the definitions of the variables; see type Scope for
      * details.
      */
    public abstract double estCard(Scope scope);
    /**
     * These are the counterparts of estCard for domain-destination and range-destination
     * cardinality.
     */
    public abstract double estDomCard(Scope scope);
    public abstract double estRanCard(Scope scope);
    
    /** Clears the memoized cardinality estimate, so that the next call
      * to estCard() recomputes it.
      */
    public void clearEstimates() {
        // Only the total estimate is reset; _estDomCard and _estRanCard keep their values.
        _estCard = -1.0; }

    /** Return an index for the current term. */
    public abstract TermIndex index();

} //endclass, public abstract class Term
