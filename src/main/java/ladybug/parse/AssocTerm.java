package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.DerivedVars;
import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/** Term composed of many subterms combined
  * by an associative binary operator (+, x, union, intersection, ...).
  */
public final class AssocTerm extends Term {
    ///// Public Data ///////////////////////////////////////////////

    /** The operator composing the subterms */
    public BinaryOperator op;

    ///// Private Data //////////////////////////////////////////////

    /* Child operand terms. */
    private TermList _operands = new TermList();


    ///// Creation //////////////////////////////////////////////////

    /** Creates a new AssocTerm combining the two Terms with
      * the given operator. */
    public AssocTerm(Term l, Term r, BinaryOperator o) {
	// The location spans both operands. Errors found while computing the type are reported.
	this(l, r, o, l.getLocation().merge(r.getLocation()), true);
    }

    /** Creates a new AssocTerm combining the two Terms with
      * the given operator. */
    public AssocTerm(Term l, Term r, BinaryOperator o, SourceLoc loc,
		     boolean reportErrors) {
	// The private constructor only checks the operator. Operands are added below, then the type is
	// computed once all of them are in place.
	this(o, loc);
	// Only one level is inlined: (a+b)+c gives the operands a, b, c. A child built by this
	// constructor already holds its own same-operator operands flat. The left side is appended
	// before the right, so source order is kept, and both the ordered comparison in equiv and the
	// first/last handling of composition rely on that order.
	if (l instanceof AssocTerm &&
	    ((AssocTerm)l).op == o) {
	    // Inline the nested association.
	    TermEnumeration e = ((AssocTerm)l).operands();
	    while (e.hasMoreElements()) {
		_operands.append(e.nextTerm());
	    }
	} else {
	    _operands.append(l);
	}
	if (r instanceof AssocTerm &&
	    ((AssocTerm)r).op == o) {
	    // Inline the nested association.
	    TermEnumeration e = ((AssocTerm)r).operands();
	    while (e.hasMoreElements()) {
		_operands.append(e.nextTerm());
	    }
	} else {
	    _operands.append(r);
	}
	// Compute the type of this expression.
	computeType(reportErrors);
	debug_init();
   }

    /**
     * Builds an empty term without computing a type. Callers fill in the operands and set the type
     * themselves. A non-associative operator is reported as an internal error, but the term is
     * still built.
     */
    private AssocTerm(BinaryOperator o, SourceLoc loc) {
	super(loc);
	op = o;
	if (!o.isAssociative()) {
	    // Oops.
	    ErrorReporter.
		internalError(getLocation(),
			      "Non-associative operator "+op.toString()+
			      " used in AssocTerm");
	}
    }


    ///// Queries ///////////////////////////////////////////////////

    /** Returns the precedence of this binary operator */
    public int precedence() { return op.precedence(); }

    /** Returns an enumeration over the term's operands */
    public TermEnumeration operands() { return _operands.elements(); }

    /** Returns the number of operands */
    public int numOperands() { return _operands.size(); }

    /**
     * The cached string is cleared so toString rebuilds it without the removed operand.
     */
    public void removeOperand(Term oper) {
	_operands.removeEquiv(oper);
	_str = null;
	debug_init();
    }


    ///// Tree Methods //////////////////////////////////////////////

    public VariableList vars() {
	TermEnumeration e = operands();
	VariableList vl = new VariableList();
	while (e.hasMoreElements()) {
	    vl = vl.union(e.nextTerm().vars());
	}
	return vl;
    }

    /**
     * The result starts with this term itself, followed by every subterm of every operand.
     */
    public TermList terms() {
	TermEnumeration e = operands();
	TermList tl = new TermList(this);
	while (e.hasMoreElements()) {
	    tl = tl.union(e.nextTerm().terms());
	}
	return tl;
    }

    public FormulaList constraints() {
	TermEnumeration e = operands();
	FormulaList fl = new FormulaList();
	while (e.hasMoreElements()) {
	    fl = fl.union(e.nextTerm().constraints());
	}
	return fl;
    }

    public boolean dependsOn(Variable v, DerivedVars dv) {
	TermEnumeration e = operands();
	while (e.hasMoreElements()) {
	    if (e.nextTerm().dependsOn(v, dv))
		return true;
	}
	return false;
    }

    /**
     * The type is copied rather than recomputed. A TypeConflict from setType is ignored, so the
     * copy keeps whatever type was accepted.
     */
    public Term copy() {
	AssocTerm at = new AssocTerm(op, getLocation());
	TermEnumeration e = operands();
	while (e.hasMoreElements()) {
	    at._operands.addTerm(e.nextTerm().copy());
	}
	try {
	    at.setType(getType());
	} catch (ladybug.parse.TypeConflict c) { /* Do nothing. */ }
	at.debug_init();
	return at;
    }

    public String toString() {
	// The string is cached. Anything that changes the operands must reset _str, as removeOperand
	// does.
	if (_str != null) return _str;

	String s = "";

	boolean first = true;
	String os;
	if (op.useSpaces()) {
	    os = " "+op.toString()+" ";
	} else {
	    os = op.toString();
	}
	TermEnumeration e = operands();
	while (e.hasMoreElements()) {
	    Term t = e.nextTerm();
	    // Separate operands with the operator.
	    if (first) {
		first = false;
	    } else {
		s += os;
	    }
	    // Enclose operands of higher precedence in parentheses.
	    if (t.precedence() > op.precedence()) {
		s += '(' + t.toString() + ')';
	    } else {
		s += t.toString();
	    }
	}
	_str = s;
	return s;
    }

    public Term rename(Renaming r) {
	AssocTerm at = new AssocTerm(op, getLocation());
	TermEnumeration e = operands();
	while (e.hasMoreElements()) {
	    at._operands.addTerm(e.nextTerm().rename(r));
	}
	try {
	    at.setType(getType());
	} catch (ladybug.parse.TypeConflict c) { /* Do nothing. */ }
	at.debug_init();
	return at;
    }


    ///// Term Methods //////////////////////////////////////////////

    public boolean isPrime() {
	TermEnumeration e = operands();
	while (e.hasMoreElements()) {
	    if (e.nextTerm().isPrime())
		return true;
	}
	return false;
    }

    public boolean isPrimable() {
	TermEnumeration e = operands();
	while (e.hasMoreElements()) {
	    if (e.nextTerm().isPrimable())
		return true;
	}
	return false;
    }

    public Term prime() {
	AssocTerm at = new AssocTerm(op, getLocation());
	TermEnumeration e = operands();
	while (e.hasMoreElements()) {
	    at._operands.addTerm(e.nextTerm().prime());
	}
	try {
	    at.setType(getType());
	} catch (ladybug.parse.TypeConflict c) { /* Do nothing. */ }
	at.debug_init();
	return at;
    }

    /**
     * A null type is a no-op. For U and &, a relation type pushes its domain and range to every
     * operand, and a set type pushes its element type. Any other type is recorded only on this
     * term.
     */
    public void setType(ladybug.parse.Type newType) throws TypeConflict {
    RelationType nrt=null;
    SetType nst=null;

	if (newType == null)
	    return;
	super.setType(newType);

	// How to propagate the new type depends on the operator.
	if (newType.isRelation()) {
	    nrt = (RelationType)newType;
	} else if (newType.isSet()) {
	    nst = (SetType)newType;
	}
	switch (op.symbol) {
	case sym.UNION:
	case sym.INTER:
	    if (nrt != null) {
		// Propagate the non-null domain and range.
		TermEnumeration e = operands();
		while (e.hasMoreElements()) {
		    Term t = e.nextTerm();
		    t.setDomain(nrt.domain());
		    t.setRange(nrt.range());
		}
	    } else if (nst != null) {
		// Propagate the non-null element type.
		TermEnumeration e = operands();
		while (e.hasMoreElements()) {
		    Term t = e.nextTerm();
		    t.setElemType(nst.elemType());		    
		}
	    }
	    break;
	// In a chain, only the first operand's domain and the last operand's range are fixed by the
	// whole term. The inner links are left alone.
	case sym.COMPOSE:
	    _operands.first().setDomain(nrt.domain());
	    _operands.last().setRange(nrt.range());
	    break;
	case sym.INT_PLUS:
	    TermEnumeration e = operands();
	    while (e.hasMoreElements()) {
		Term t = e.nextTerm();
		t.setType(newType);
	    }
	    break;
	default:
	    ErrorReporter.
	    internalError(getLocation(),
              "Bad op in AssocTerm.setType()");		      
	    break;
	}
    }

    public void setDomain(ladybug.parse.ScalarType newType)
	throws TypeConflict {
	if (newType == null)
	    return;
	super.setDomain(newType);

	// How to propagate the new type depends on the operator.
	switch (op.symbol) {
	case sym.UNION:
	case sym.INTER:
	    TermEnumeration e = operands();
	    while (e.hasMoreElements()) {
		Term t = e.nextTerm();
		t.setDomain(newType);
	    }
	    break;
	// Only the first operand carries the domain of a chain.
	case sym.COMPOSE:
	    _operands.first().setDomain(newType);
	    break;
	default:
	    ErrorReporter.
		internalError(getLocation(),
		      "Bad op in BinaryTerm.setDomain()");
	    break;
	}
    }

    public void setRange(ladybug.parse.ScalarType newType)
	throws TypeConflict {
	if (newType == null)
	    return;
	super.setRange(newType);

	// How to propagate the new type depends on the operator.
	switch (op.symbol) {
	case sym.UNION:
	case sym.INTER:
	    TermEnumeration e = operands();
	    while (e.hasMoreElements()) {
		Term t = e.nextTerm();
		t.setRange(newType);
	    }
	    break;
	// Only the last operand carries the range of a chain.
	case sym.COMPOSE:
	    _operands.last().setRange(newType);
	    break;
	default:
	    ErrorReporter.
		internalError(getLocation(),
		      "Bad op in BinaryTerm.setRange");
	    break;
	}
    }

    public void setElemType(ladybug.parse.ScalarType newType)
	throws TypeConflict {
	if (newType == null)
	    return;
	super.setElemType(newType);

	// How to propagate the new type depends on the operator.
	switch (op.symbol) {
	case sym.UNION:
	case sym.INTER:
	    TermEnumeration e = operands();
	    while (e.hasMoreElements()) {
		Term t = e.nextTerm();
		t.setElemType(newType);
	    }
	    break;
	default:
	    ErrorReporter.
	      internalError(getLocation(),
                    "Bad op in BinaryTerm.setDomain()");
	    break;
	}
    } 

    public boolean equiv(Tree other) {
	// The class check comes before the cast, so a term of another kind simply compares unequal.
	if (other.getClass() != getClass())
	    return false;
	AssocTerm otherAT = (AssocTerm)other;

	// Check that the operators match.
	if (otherAT.op != this.op)
	    return false;

        // Check the operands for equivalence.
        if (op.isCommutative()) {
	    TermEnumeration e = operands();
	    while (e.hasMoreElements()) {
		if (!otherAT._operands.containsEquiv(e.nextTerm())) {
		    return false;
		}
	    }
	    e = otherAT.operands();
	    while (e.hasMoreElements()) {
		if (!_operands.containsEquiv(e.nextTerm())) {
		    return false;
		}
	    }
	    return true;
	} else {
	    // Without commutativity, operands are compared pairwise in order, and both lists must have
	    // the same length.
	    TermEnumeration e = operands();
	    TermEnumeration e2 = otherAT.operands();
	    while (e.hasMoreElements()) {
		if (e2.hasMoreElements()) {
		    if (!e.nextTerm().equiv(e2.nextTerm()))
			return false;
		} else {
		    return false;
		}
	    }
	    if (e2.hasMoreElements())
		return false;
	    return true;
	}
    }

    /**
     * Requires the type to have been set already.
     */
    public TermIndex index() {
	// Index by the operator symbol and the type class of this term.
	return new TermIndex(op.symbol, getType().getTypeClass());
    }

    /**
     * A negative eqHashCode means it has not been computed yet, and the value is cached after the
     * first call. Summing keeps the hash independent of operand order, which matches the
     * commutative case of equiv. For example, operand hashes 7 and 9 with hashSize 10 give
     * (0+7)%10=7, then (7+9)%10=6.
     */
    int equivHashCode(int hashSize) {
	if (eqHashCode < 0) {
	    // This AssocTerm's eqHashCode hasn't been set yet.
	    eqHashCode = 0;
	    TermEnumeration e = operands();
	    while (e.hasMoreElements()) {
		eqHashCode =
		    (eqHashCode + e.nextTerm().equivHashCode(hashSize)) % 
		    hashSize;
	    }
	}
	return eqHashCode;
    }

    private void computeType(boolean reportErrors) {
	boolean childrenChanged = false;
	try {
	    switch (op.symbol) {
	    case sym.UNION:
	    case sym.INTER:
	    {
		// Operands must be sets or relations,
		// and the type of this expression is their union.
		ScalarType domT = null;
		ScalarType ranT = null;
		boolean isSet = false;
		boolean isRel = false;
		{
		    // Untyped operands are skipped here. The first typed operand decides whether this term
		    // is a set or a relation, and later operands of the other kind are reported and
		    // skipped.
		    TermEnumeration e = operands();
		    while (e.hasMoreElements()) {
			Term t = e.nextTerm();
			if (t.getType() != null) {
			    if (t.getType().isSet()) {
				if (isRel) {
				    // Oops, the operands are different kinds.
				    ErrorReporter.
					error(t.getLocation(),
					      "Found a set operand in a relation "+
					      op.toString());
				    continue;
				}
				SetType st = (SetType)t.getType();
				// The element type widens as operands are scanned. The including type is kept, or
				// failing that their common type. Only if neither exists is an error reported.
				if (domT == null) {
				    domT = st.elemType();
				} else if (st.elemType() != null &&
					   !domT.includes(st.elemType())) {
				    // Try making the types consistent.
				    if (st.elemType().includes(domT)) {
					domT = st.elemType();
				    } else if (st.elemType().common(domT)
					       != null) {
					domT = st.elemType().common(domT);
				    } else {
					ErrorReporter.
					    error(t.getLocation(),
						  "Inconsistent element types in "+
						  op.toString());
				    }
				}
				isSet = true;
			    } else if (t.getType().isRelation()) {
				if (isSet) {
				    // Oops, the operands are different kinds.
				    ErrorReporter.
					error(t.getLocation(),
					      "Found a relation operand in a set "+
					      op.toString());
				    continue;
				}
				RelationType rt = (RelationType)t.getType();
				if (domT == null) {
				    domT = rt.domain();
				} else if (rt.domain() != null &&
					   !domT.includes(rt.domain())) {
				    // Try making the types consistent.
				    if (rt.domain().includes(domT)) {
					domT = rt.domain();
				    } else if (rt.domain().common(domT)
					       != null) {
					domT = rt.domain().common(domT);
				    } else {
					ErrorReporter.
					    error(t.getLocation(),
						  "Expected "+domT.toString()+
						  " as the range of "+
						  op.toString());
				    }
				}
				if (ranT == null) {
				    ranT = rt.range();
				} else if (rt.range() != null &&
					   !ranT.includes(rt.range())) {
				    // Try making the types consistent.
				    if (rt.range().includes(ranT)) {
					ranT = rt.range();
				    } else if (rt.range().common(ranT)
					       != null) {
					ranT = rt.range().common(ranT);
				    } else {
					ErrorReporter.
					    error(t.getLocation(),
						  "Expected "+ranT.toString()+
						  " as the range of "+
						  op.toString());
				    }
				}
				isRel = true;
			    } else {
				ErrorReporter.
				    error(t.getLocation(),
					  "Operand of "+op.toString()+
					  " is not a set or a relation");
			    }
			}
		    }
		}
		// The resolved types are pushed back to every operand, so they all agree with this term.
		// If no operand had a type, the type stays unset.
		if (isSet) {
		    SetType sT = new SetType(domT);
		    TermEnumeration e = operands();
		    while (e.hasMoreElements()) {
			Term t = e.nextTerm();
			t.setElemType(domT);
		    }
		    type = sT;
		} else if (isRel) {
		    RelationType rT = new RelationType(domT, ranT);
		    TermEnumeration e = operands();
		    while (e.hasMoreElements()) {
			Term t = e.nextTerm();
			t.setDomain(domT);
			t.setRange(ranT);
			RelationType rt1 = (RelationType)t.getType();
			// For &, one function or injection operand is enough for the result to be one, since
			// a subset of a function is a function. For U, one total or onto operand is enough,
			// since a superset keeps every covered value.
			if (op.symbol == sym.INTER) {
			    if (rt1.isFunction())
				rT.setFunction(true);
			    if (rt1.isInjection())
				rT.setInjection(true);
			} else if (op.symbol == sym.UNION) {
			    if (rt1.isTotal())
				rT.setTotal(true);
			    if (rt1.isOnto())
				rT.setOnto(true);
			}
		    }
		    type = rT;
		}
		break;
	    }
	    case sym.COMPOSE:
		// Operands must be relations or unassigned terms.
		// This AssocTerm is a relation,
		// and the type of its domain is the type of the first operand.
		// The type of its range is the type of the last operand.
		{
		    // Compute the domain type of the first operand.
		    Term first = _operands.first();
		    ScalarType domT;
		    if (first.getType() != null &&
			first.getType().isRelation()) {
			domT = ((RelationType)first.getType()).domain();
		    } else {
			domT = null;
		    }
		    // Compute the range type of the last operand.
		    Term last = _operands.last();
		    ScalarType ranT;
		    if (last.getType() != null &&
			last.getType().isRelation()) {
			ranT = ((RelationType)last.getType()).range();
		    } else {
			ranT = null;
		    }

		    // Set the type of the sequence.
		    RelationType rT = new RelationType(domT, ranT);
		    rT.setFunction(true);
		    rT.setInjection(true);
		    rT.setTotal(true);
		    rT.setOnto(true);
		    // Propagate the domain and range values among
		    // and compute the range type as the chain of
		    // operands flows.
		    TermEnumeration e = operands();
		    // Requires at least one operand, because nextTerm is called before hasMoreElements is
		    // checked.
		    Term firstT = e.nextTerm();
		    Term secondT;
		    while (e.hasMoreElements()) {
			secondT = e.nextTerm();
			if (firstT.getType() == null) {
			    if (secondT.getType() == null) {
				// We know nothing about these terms.
				firstT.setType(new RelationType(domT, null));
				ranT = null;
			    } else {
				// We've gathered no domain information.
				;
			    }
			} else if (firstT.getType().isRelation()) {
			    // We've gotten some information about the domain.
			    RelationType rt1 = (RelationType)firstT.getType();
			    if (domT != null)
				firstT.setDomain(domT);
			    // Update our info about the range.
			    ranT = rt1.range();
			    // Compute the logical and of the function,
			    // injection, etc. flags.
			    if (!rt1.isFunction())
				rT.setFunction(false);
			    if (!rt1.isInjection())
				rT.setInjection(false);
			    if (!rt1.isTotal())
				rT.setTotal(false);
			    if (!rt1.isOnto())
				rT.setOnto(false);
			} else {
			    // Oops, this operand isn't a relation.
			    ErrorReporter.error(firstT.getLocation(),
					    "Operand "+firstT.toString()+
					    " is not a relation");
			    ranT = null;
			}
			// Each operand's range becomes the next operand's domain. For example, R: A->B
			// followed by S: B->C gives S the domain B.
			domT = ranT;
			firstT = secondT;
		    }

		    // Check the last operand.
		    if (firstT.getType() == null) {
			// We know nothing about this operand.
			firstT.setType(new RelationType(domT, null));
		    } else if (!firstT.getType().isRelation()) {
			// Oops, this operand isn't a relation.
			ErrorReporter.error(firstT.getLocation(),
					    "Operand "+firstT.toString()+
					    " is not a relation");
		    } else {
			// We've gotten some information about this relation.
			RelationType rt1 = (RelationType)firstT.getType();
			if (domT != null)
			    firstT.setDomain(domT);
			// Update our info about the range.
			ranT = rt1.range();
			// Compute the logical and of the function,
			// injection, etc. flags.
			if (!rt1.isFunction())
			    rT.setFunction(false);
			if (!rt1.isInjection())
			    rT.setInjection(false);
			if (!rt1.isTotal())
			    rT.setTotal(false);
			if (!rt1.isOnto())
			    rT.setOnto(false);
		    }

		    type = rT;
		}
		break;
	    case sym.INT_PLUS:
		// Operands must be numeric or unassigned terms.
		IntType iT = new IntType();
		// Check all the operands.
		TermEnumeration e = operands();
		while (e.hasMoreElements()) {
		    Term t = e.nextTerm();
		    if (t.getType() == null) {
			// We know nothing about this operand.
			t.setType(iT);
		    } else if (!t.getType().isIntType()) {
			// This operand is not a number.
			ErrorReporter.error(t.getLocation(),
					    "An operand of "+op.toString()+
					    " is not a number");
		    } else {
			iT.unify((IntType)t.getType());
		    }
		}
		type = iT;
		break;
	    default:
		ErrorReporter.
	            internalError(getLocation(),
	                          "Unexpected op in AssocTerm.computeType");
	        break;
	    }
	    if (childrenChanged) {
		// Recompute this term's type.
		computeType(false);
	    }
	} catch (TypeConflict tc) {
	    ErrorReporter.error(getLocation(), tc);
	}
    }

    /**
     * Unlike computeType, this records type equalities in merges instead of widening types. Each
     * operand's mergeTypes runs before its kind is checked, so every child is visited even when it
     * is later skipped.
     */
    public Type mergeTypes(Hashtable varTypes, Partitioning merges) {
	boolean childrenChanged = false;
	switch (op.symbol) {
	case sym.UNION:
	case sym.INTER:
	{
	    // Operands must be sets or relations,
	    // and the type of this expression is their union.
	    ScalarType domT = null;
	    ScalarType ranT = null;
	    boolean isSet = false;
	    boolean isRel = false;
	    TermEnumeration e = operands();
	    while (e.hasMoreElements()) {
		Term t = e.nextTerm();
		Type firstType = t.mergeTypes(varTypes, merges);
		if (firstType != null) {
		    if (firstType.isSet()) {
			if (isRel) {
			    // Oops, the operands are different kinds.
			    continue;
			}
			SetType st = (SetType)firstType;
			// A set whose element type is unknown adds nothing to merge.
			if (st.elemType() == null)
			    continue;
			if (domT != null) {
			    // Merge the two element types.
			    merges.join(st.elemType(), domT);
			}
			domT = st.elemType();
			isSet = true;
		    } else if (firstType.isRelation() && !isSet) {
			RelationType rt = (RelationType)firstType;
			if (rt.domain() != null) {
			    if (domT == null) {
				domT = rt.domain();
			    } else {
				// Merge the two domain types.
				merges.join(domT, rt.domain());
			    }
			}
			if (rt.range() != null) {
			    if (ranT == null) {
				ranT = rt.range();
			    } else {
				// Merge the two range types.
				merges.join(ranT, rt.range());
			    }
			}
			isRel = true;
		    } else {
			// Oops, the operands are different kinds.
			continue;
		    }
		}
	    }
	    // Generate the type object for our return value.
	    if (isSet) {
		return new SetType(domT);
	    } else if (isRel) {
		return new RelationType(domT, ranT);
	    } else {
		return null;
	    }
	}
	case sym.COMPOSE:
	    // Operands must be relations or unassigned terms.
	    // This AssocTerm is a relation,
	    // and the type of its domain is the type of the first operand.
	    // The type of its range is the type of the last operand.
	    {
		// Compute the domain type of the first operand.
		Term first = _operands.first();
		ScalarType domT;
		if (first.getType() != null &&
		    first.getType().isRelation()) {
		    domT = ((RelationType)first.getType()).domain();
		} else {
		    domT = null;
		}
		// Compute the range type of the last operand.
		Term last = _operands.last();
		ScalarType ranT;
		if (last.getType() != null &&
		    last.getType().isRelation()) {
		    ranT = ((RelationType)last.getType()).range();
		} else {
		    ranT = null;
		}

		// Set the type of the sequence.
		RelationType rT = new RelationType(domT, ranT);
		// Propagate the domain and range values among
		// and compute the range type as the chain of
		// operands flows.
		TermEnumeration e = operands();
		// Joins the range of each relation with the domain of the one after it. Pairs where either
		// side is not a relation, or where an end is unknown, are skipped.
		Type firstType = e.nextTerm().mergeTypes(varTypes, merges);
		Type secondType;
		while (e.hasMoreElements()) {
		    secondType = e.nextTerm().mergeTypes(varTypes, merges);
		    if (firstType != null && firstType.isRelation()) {
			RelationType firstR = (RelationType)firstType;
			if (secondType != null && secondType.isRelation()) {
			    // Two relations were compared.
			    // Record that the range of the first is
			    // the domain of the second.
			    RelationType secondR = (RelationType)secondType;
			    if (firstR.range() != null &&
				secondR.domain() != null) {
				merges.join(firstR.range(), secondR.domain());
			    }
			} 
		    }
		    firstType = secondType;
		}
		// Return the type of this operator.
		return rT;
	    }
	case sym.INT_PLUS:
	    // Operands must be numeric or unassigned terms.
	    // Check all the operands.
	    TermEnumeration e = operands();
	    // Operands are only visited for their merges. The returned type is this term's own type.
	    while (e.hasMoreElements()) {
		Term t = e.nextTerm();
		t.mergeTypes(varTypes, merges);
	    }
	    // Return the correct type of the operator.
	    return getType();
	default:
	    ErrorReporter.
		internalError(getLocation(),
			      "Unexpected op in AssocTerm.mergeTypes");
	    return null;
	}
    }


    ///// Statistics ////////////////////////////////////////////////

    public double estCard(Scope scope) {
	// A negative value means no estimate has been cached. clearEstimates resets it.
	if (_estCard < 0) {
	    // There is no cached value.  Compute one.
	    switch (op.symbol) {
	    case sym.UNION: {
		if (_operands.isEmpty()) {
		    _estCard = 0;
		} else {
		    // Assume an even distribution in each namespace.
		    if (getType().isSet()) {
			SetType st = (SetType)getType();
			long nv = st.elemType().numValues(scope);
			TermEnumeration te = _operands.elements();
			// Start with the first operand.
			Term child = te.nextTerm();
			// This assumes independent operands spread evenly over nv values. For example, with
			// nv=100 and two operands of 50 each, the union estimate is 50 + 50*(1-50/100) = 75.
			_estCard = child.estCard(scope);
			while (te.hasMoreElements()) {
			    child = te.nextTerm();
			    double est = child.estCard(scope);
			    // Assume an independent union.
			    _estCard += est*(1-_estCard/nv);
			}
			// We now have the expected number of
			// elements in the result.
			if (_estCard > nv) {
			    // If we exceeded the number of values...
			    _estCard = nv;
			} else if (_estCard < 0) {
			    _estCard = 0;
			}
		    } else {
			// This relation's namespace size is the product
			// of its domain and range type sizes.
			RelationType rt = (RelationType)getType();
			// For a relation, the value space is every domain/range pair. A domain of 10 values
			// and a range of 20 gives nv=200.
			long nv = rt.domain().numValues(scope)*
				  rt.range().numValues(scope);
			TermEnumeration te = _operands.elements();
			// Start with the first operand.
			Term child = te.nextTerm();
			_estCard = child.estCard(scope);
			while (te.hasMoreElements()) {
			    child = te.nextTerm();
			    double est = child.estCard(scope);
			    // Assume an independent union.
			    _estCard += est*(1-_estCard/nv);
			}
			// We now have the expected number of
			// elements in the result.
			if (_estCard > nv) {
			    // If we exceeded the number of values...
			    _estCard = nv;
			} else if (_estCard < 0) {
			    _estCard = 0;
			}
		    }
		}
		break;
	    }
	    case sym.INTER: {
		if (_operands.isEmpty()) {
		    _estCard = 0;
		} else {
		    // Assume an even distribution in each namespace.
		    if (getType().isSet()) {
			SetType st = (SetType)getType();
			long nv = st.elemType().numValues(scope);
			TermEnumeration te = _operands.elements();
			// Start with the first operand.
			Term child = te.nextTerm();
			// Each further operand keeps its share of the values. With nv=100, operands of 50 and
			// 40 give 50*40/100 = 20.
			_estCard = child.estCard(scope);
			while (te.hasMoreElements()) {
			    child = te.nextTerm();
			    double est = child.estCard(scope);
			    // Assume an independent intersection.
			    _estCard *= est/nv;
			}
			// We now have the expected number of
			// elements in the result.
			if (_estCard > nv) {
			    // If we exceeded the number of values...
			    _estCard = nv;
			} else if (_estCard < 0) {
			    _estCard = 0;
			}
		    } else {
			// This relation's namespace size is the product
			// of its domain and range type sizes.
			RelationType rt = (RelationType)getType();
			long nv = rt.domain().numValues(scope)*
				  rt.range().numValues(scope);
			TermEnumeration te = _operands.elements();
			// Start with the first operand.
			Term child = te.nextTerm();
			_estCard = child.estCard(scope);
			while (te.hasMoreElements()) {
			    child = te.nextTerm();
			    double est = child.estCard(scope);
			    // Assume an independent intersection.
			    _estCard *= est/nv;
			}
			// We now have the expected number of
			// elements in the result.
			if (_estCard > nv) {
			    // If we exceeded the number of values...
			    _estCard = nv;
			} else if (_estCard < 0) {
			    _estCard = 0;
			}
		    }
		}
		break;
	    }
	    // Other operators get a fixed estimate of 1.
	    default:
		// For any other operation, just return 1.
		_estCard = 1;
		break;
	    }
	}
	return _estCard;
    }

    public double estDomCard(Scope scope) {
	if (_estDomCard < 0) {
	    // There is no cached value.  Compute one.
	    switch (op.symbol) {
	    case sym.UNION: {
		// A set has no domain, so its domain estimate is 0.
		if (!getType().isRelation()) {
		    // This term does not have a domain type.
		    _estDomCard = 0;
		} else {
		    RelationType rt = (RelationType)getType();
		    long nv = rt.domain().numValues(scope);
		    TermEnumeration te = _operands.elements();
		    // Start with the first operand.
		    Term child = te.nextTerm();
		    _estDomCard = child.estDomCard(scope);
		    while (te.hasMoreElements()) {
			child = te.nextTerm();
			double est = child.estDomCard(scope);
			// Assume an independent union.
			_estDomCard += est*(1-_estDomCard/nv);
		    }
		    // We now have the expected number of
		    // elements in the result's domain.
		    if (_estDomCard > nv) {
			// If we exceeded the number of values...
			_estDomCard = nv;
		    } else if (_estDomCard < 0) {
			_estDomCard = 0;
		    }
		}
		break;
	    }
	    case sym.INTER: {
		if (!getType().isRelation()) {
		    // This term does not have a domain type.
		    _estDomCard = 0;
		} else {
		    RelationType rt = (RelationType)getType();
		    long nv = rt.domain().numValues(scope);
		    TermEnumeration te = _operands.elements();
		    // Start with the first operand.
		    Term child = te.nextTerm();
		    _estDomCard = child.estDomCard(scope);
		    while (te.hasMoreElements()) {
			child = te.nextTerm();
			double est = child.estDomCard(scope);
			// Assume an independent intersection.
			_estDomCard *= est/nv;
		    }
		    // We now have the expected number of
		    // elements in the result's domain.
		    if (_estDomCard > nv) {
			// If we exceeded the number of values...
			_estDomCard = nv;
		    } else if (_estDomCard < 0) {
			_estDomCard = 0;
		    }
		}
		break;
	    }
	    default:
		// For any other operation, just return 0.
		_estDomCard = 0;
		break;
	    }
	}
	return _estDomCard;
    }

    public double estRanCard(Scope scope) {
	if (_estRanCard < 0) {
	    // There is no cached value.  Compute one.
	    switch (op.symbol) {
	    case sym.UNION: {
		// A set has no range, so its range estimate is 0.
		if (!getType().isRelation()) {
		    // This term does not have a range type.
		    _estRanCard = 0;
		} else {
		    RelationType rt = (RelationType)getType();
		    long nv = rt.range().numValues(scope);
		    TermEnumeration te = _operands.elements();
		    // Start with the first operand.
		    Term child = te.nextTerm();
		    _estRanCard = child.estRanCard(scope);
		    while (te.hasMoreElements()) {
			child = te.nextTerm();
			double est = child.estRanCard(scope);
			// Assume an independent union.
			_estRanCard += est*(1-_estRanCard/nv);
		    }
		    // We now have the expected number of
		    // elements in the result's range.
		    if (_estRanCard > nv) {
			// If we exceeded the number of values...
			_estRanCard = nv;
		    } else if (_estRanCard < 0) {
			_estRanCard = nv;
		    }
		}
		break;
	    }
	    case sym.INTER: {
		if (!getType().isRelation()) {
		    // This term does not have a range type.
		    _estRanCard = 0;
		} else {
		    RelationType rt = (RelationType)getType();
		    long nv = rt.range().numValues(scope);
		    TermEnumeration te = _operands.elements();
		    // Start with the first operand.
		    Term child = te.nextTerm();
		    _estRanCard = child.estRanCard(scope);
		    while (te.hasMoreElements()) {
			child = te.nextTerm();
			double est = child.estRanCard(scope);
			// Assume an independent intersection.
			_estRanCard *= est/nv;
		    }
		    // We now have the expected number of
		    // elements in the result's range.
		    if (_estRanCard > nv) {
			// If we exceeded the number of values...
			_estRanCard = nv;
		    } else if (_estRanCard < 0) {
			_estRanCard = nv;
		    }
		}
		break;
	    }
	    default:
		// For any other operation, just return 0.
		_estRanCard = 0;
		break;
	    }
	}
	return _estRanCard;
    }

    public void clearEstimates() {
	// Children are cleared first and then this term, so the next estimate is computed from fresh
	// operand values.
	TermEnumeration e = operands();
	while (e.hasMoreElements()) {
	    e.nextTerm().clearEstimates();
	}
	super.clearEstimates();
    }
}
