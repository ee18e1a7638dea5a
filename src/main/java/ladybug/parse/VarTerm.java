package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.DerivedVars;
import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/**
 * A Term that is a Variable reference (a name, and nothing more).
 */
public final class VarTerm extends Term
{
    public static final boolean show_schema = false;

    private Variable var;                    // The variable

    //--- The constructor

    /**
     * Constructor.  The resulting object references Variable v,
     * which must have a type already assigned.  The location of the
     * reference is <i>loc</i>.
     */
    public VarTerm(Variable v, SourceLoc loc)
    {
	super(loc,v.getType());
	var = v;
	debug_init();
    }

    /**
     * Constructor.  The resulting object references Variable v,
     * which must have a type already assigned.  No location
     * information is kept about the reference.
     */
    public VarTerm(Variable v)
    {
	super(SourceLoc.noLoc,v.getType());
	var = v;
	debug_init();
    }

    //--- required methods for subclasses of Term

    public int precedence() { return 0; }

    public VariableList vars() {
	VariableList vl = new VariableList(var);
	if (getType().isPartition()) {
	    // a partition also depends on its partition function
	    PartitionType pt = (PartitionType)getType();
	    vl.addVar(pt.partFunction());
	}
        return vl;
    }

    public TermList terms() { return new TermList(this); }

    public boolean dependsOn(Variable v, DerivedVars dv){
	// A derived variable depends on whatever its equivalent term depends on, followed recursively.
	if (var==v)
	    return true;
	else if (dv.isDerived(var))
	    return dv.findEquiv(var).dependsOn(v,dv);
	else
	    return false;
    }

    public FormulaList constraints() { return new FormulaList(); }

    //-- other methods

    public Term copy() { return new VarTerm(var,location); }
    public Variable getVariable() { return var; }

    public boolean isPrime() { return getVariable().isPrime(); }
    public boolean isPrimable() { return getVariable().isPrimable(); }

    public String toString() {
        if (_str == null) {
	    _str = getVariable().getName();
        }
        return _str;
    }

    /**
     * Reset the type of the term to <i>newType</i>.
     */
    public void setType(Type newType) throws TypeConflict {

        // check that we are not prepared to accept <newType>
	if ((getType() != null) &&
	    !getType().equiv(newType) &&
	    newType.isComplete()) {

	    throw new TypeConflict(getType(), newType, 
		new StringBuffer("resetting the type of ").
		append(this.toString()).
		append(" from %1 to %2").
		toString());
	}

	// update
	super.setType(newType);
    }


    /**
     * Reset the domain of the term to <i>newType</i>.
     */
    public void setDomain(Type newType) throws TypeConflict {
	// A null type is ignored and leaves the current type as it is.
	if (newType == null) {
	    return;
	}

        // check that we are not prepared to accept <newType>
	if ((getType() != null) &&
	    getType().isRelation()) {
	    RelationType rtype = (RelationType) getType();
	    if ((rtype.domain() != null) &&
		!rtype.domain().equiv(newType)) {
		throw new TypeConflict(getType(), newType,
		    new StringBuffer("resetting the domain of ").
		    append(this.toString()).
		    append(" from %1 to %2").
		    toString());
	    }
	}

	// update
	super.setDomain((ScalarType)newType);
    }


    /**
     * Reset the range of the term to <i>newType</i>.
     */
    public void setRange(Type newType) throws TypeConflict {
	if (newType == null) {
	    return;
	}

	// check that we are not prepared to accept <newType>
	if ((getType() != null) &&
	    getType().isRelation()) {
	    RelationType rtype = (RelationType) getType();
	    if ((rtype.range() != null) &&
		!rtype.range().equiv(newType)) {
		throw new TypeConflict(getType(), newType,
		    new StringBuffer("resetting the range of ").
		    append(this.toString()).
		    append(" from %1 to %2").
		    toString());
	    }
	}

	// update
	super.setRange((ScalarType)newType);
    }


    /**
     * Reset the element type of the term to <i>newType</i>.
     */
    public void setElemType(Type newType) throws TypeConflict {
	if (newType == null) {
	    return;
	}

	// check that we are not prepared to accept <newType>
	if ((getType() != null) &&
	    getType().isSet()) {
	    SetType stype = (SetType) getType();
	    if ((stype.elemType() != null) &&
		!stype.elemType().equiv(newType)) {
		throw new TypeConflict(getType(), newType,
		    new StringBuffer("resetting the element type of ").
		    append(this.toString()).
		    append(" from %1 to %2").
		    toString());
	    }
	}

	// update
	super.setElemType((ScalarType)newType);
    }


    public Term rename(Renaming r) {
	Term t = r.get(getVariable());
	// A mapped variable yields the renaming's own term, not a copy. An unmapped one yields a fresh
	// copy.
	return !(t == null) ? t : copy();
    }

    public Term prime() {
	// A variable that cannot be primed comes back unchanged, as a copy. The primed term carries no
	// source location.
	if (!isPrimable()) return copy();
	return new VarTerm(getVariable().prime());
    }

    public boolean equiv(Tree other) {
	// Two terms are equivalent only when they are of the same class and refer to the identical
	// Variable object.
	if (other.getClass() != getClass()) return false;
	VarTerm otherVT = (VarTerm) other;
	return (otherVT.getVariable() == getVariable());
    }

    public TermIndex index() { return new TermIndex(this); }

    int equivHashCode(int hashSize) {
	if (eqHashCode < 0) {
	    // The unsigned shift clears the sign bit, so a negative name hash still gives a bucket in
	    // 0..hashSize-1. A negative eqHashCode means not yet computed.
	    eqHashCode = (toString().hashCode()>>>1) % hashSize;
	}
	return eqHashCode;
    }

    public Type mergeTypes(Hashtable varTypes, Partitioning merges) {
	if (varTypes.containsKey(getVariable())) {
	    return (Type)varTypes.get(getVariable());
	}
	return getType();
    }

    //
    // cardinality estimates:
    //

    public double estCard(Scope scope) {
	// A negative value means not yet estimated. After the first call the cached value is returned
	// even for a different scope.
	if (_estCard < 0L) {
	    if (getType().isSet()) {
		// A set is taken to hold half of its element type's values.
		_estCard = 
		    ((SetType)getType())
		    .elemType()
		    .numValues(scope)
		    / 2.0;
	    } else if (getType().isRelation()) {
		RelationType rtype = (RelationType)getType();
		if (rtype.isFunction()) {
		    if (rtype.isTotal()) {
			_estCard = rtype.domain().numValues(scope);
		    } else {
			// A partial function maps each domain value with chance r/(r+1). With 4 domain values
			// and 3 range values this gives 4 * 3/4 = 3.0.
			_estCard = rtype.domain().numValues(scope) *
			    (rtype.range().numValues(scope) /
			     (rtype.range().numValues(scope) + 1.0));
		    }
		}
		else if (rtype.isInjection()) {
		    if (rtype.isOnto()) {
			_estCard = rtype.range().numValues(scope);
		    } else {
			// This mirrors the partial function case with domain and range swapped. With 3 range
			// values and 4 domain values this gives 3 * 4/5 = 2.4.
			_estCard = rtype.range().numValues(scope) *
			    (rtype.domain().numValues(scope) /
			     (rtype.domain().numValues(scope) + 1.0));
		    }
		}
		else 	{
		    // A general relation is taken to hold half of all pairs. With 4 by 3 values this gives
		    // 6.0.
		    _estCard = rtype.domain().numValues(scope) *
			rtype.range().numValues(scope) / 2.0;
		}
	    } else {
		// A term that is neither a set nor a relation counts as one value.
		_estCard = 1L;
	    }
	}
	
	return _estCard;
    }
    
    public double estDomCard(Scope scope) {
	if (_estDomCard < 0L) {
	    if (getType().isRelation()) {
		RelationType rtype = (RelationType)getType();
		if (rtype.isTotal()) {
		    _estDomCard = rtype.domain().numValues(scope);
		} else {
		    // A partial relation is taken to leave one domain value unmapped, so 5 values give 4.
		    _estDomCard = rtype.domain().numValues(scope) - 1L;
		}
	    } else {
		_estDomCard = 0L;
	    }
	}
	
	return _estDomCard;
    }
    
    public double estRanCard(Scope scope) {
	if (_estRanCard < 0L) {	    
	    if (getType().isRelation()) {
		RelationType rtype = (RelationType)getType();
		if (rtype.isOnto()) {
		    _estRanCard = rtype.range().numValues(scope);
		} else {
		    _estRanCard = rtype.range().numValues(scope) - 1L;
		}
	    } else {
		_estRanCard = 0L;
	    }
	}
	
	return _estRanCard;
    }
}
