package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.DerivedVars;
import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/**
 *  The SetDisplay class represents a display of a set in the form
 *  {elem1, elem2, ..., elemN}.  The elements of the set are terms.
 */

public final class SetDisplay extends Term {

  /**
   *  Constructor
   */
  public SetDisplay () {
    // The element type starts null; the first addElem sets it.
    super(SourceLoc.noLoc,new SetType(null));
    elems = new TermList();
  };

  /**
   *  Constructor
   *  @param  members  the elements of the set
   *  @param  loc  location of the set display in the source program
   *  @exception  TypeConflict  If the members are non-scalar 
   *                            or have unrelated types
   */
  public SetDisplay ( TermList members, SourceLoc loc )
    throws TypeConflict {
    super(loc);
    TermEnumeration e = members.elements();
    ScalarType elemType = null;
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      Type ty = t.getType();
      if ( ! (ty instanceof ScalarType) )
	throw new TypeConflict(ty,elemType,
			       "Non-scalar element (type %1) in set display, expected %2");
      // The first element fixes the type. An equal or narrower type is unified into it, a wider
      // type replaces it, and an unrelated type widens to the common type. Having no common type
      // is an error.
      if ( elemType == null )
	elemType = (ScalarType)ty;
      else if ( elemType.equiv(ty) )
	elemType.unify((ScalarType)ty);
      else if ( elemType.includes(ty) )
	elemType.unify((ScalarType)ty);
      else if ( ty.includes(elemType) ) {
	elemType.unify((ScalarType)ty);
	elemType = (ScalarType)ty;
      } else if ( elemType.common((ScalarType)ty) == null ) 
	throw new TypeConflict(elemType,ty,"type mismatch in set display, expected %1, got %2");
      else
	elemType = elemType.common((ScalarType)ty);
    };
    // Only the type loop above can fail, so the members are stored only once every element has
    // passed.
    elems = members.copy();
    type = new SetType(elemType);
    debug_init();
  };

  /**
   *  Constructor with a given set type
   *  @param  members  the elements of the set
   *  @param  stype  the type of the new set
   *  @param  loc  location of the set display in the source program
   */
  SetDisplay ( TermList members, SetType stype, SourceLoc loc ) {
    super(loc,stype);
    elems = members.copy();
    debug_init();
  };
    
  /**
   * Change the term location (used by recursive-descent parser)
   * @param loc locate of the term.
   */
  public void updateLocation ( SourceLoc loc ) {
    location = getLocation().merge(loc);
    debug_init();
  };

  /**
   *  get the members of the set display
   *  @return  the members of the set display
   */
  public TermEnumeration elements () {
    return elems.elements();
  };

  /**
   *  add an element to the set (range) display
   *  @param  elem  an (unmasked) element term to add to the 
   *                set display
   *  @exception  TypeConflict  If the new member cannot be added due 
   *                            to type requirements
   */
  public void addElem ( Term elem )
    throws TypeConflict {
    // The cached string is dropped before any check, since the element list may change.
    _str = null;
    SetType stype = (SetType)getType();
    if ( ! (elem.getType() instanceof ScalarType) )
      throw new TypeConflict(elem.getType(),stype.elemType(),
			     "Non-scalar element (type %1) in set display, expected %2");
    ScalarType etype = (ScalarType)elem.getType();
    if ( stype.elemType() == null )
      stype.setElemType(etype);
    else if ( stype.elemType().equiv(etype) )
      etype.unify(stype.elemType());
    else if ( stype.elemType().includes(etype) )
      etype.unify(stype.elemType());
    else if ( etype.includes(stype.elemType()) ) {
      etype.unify(stype.elemType());
      stype.setElemType(etype);
    } else if ( etype.common(stype.elemType()) == null )
      throw new TypeConflict(stype.elemType(),etype,
			     "type mismatch in set display, expected %2, got %1");
    else
      stype.setElemType(etype.common(stype.elemType()));
    elems.addTerm(elem);
  };

  public int precedence () {
    // set elements are disjoint, so no possible ambiguity
    return 0;
  };

  /**
   *  get the variables in this term
   *  @return  the variables in this term
   */
  public VariableList vars () {
    VariableList vl = new VariableList();
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      vl = vl.union(t.vars());
    };
    return vl;
  };

  /**
   *  get the terms in this term
   *  @return  the terms in this term
   */
  public TermList terms () {
    // The result lists this display itself as well as every subterm of its elements.
    TermList tl = new TermList(this);
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      tl = tl.union(t.terms());
    };
    return tl;
  };

  public boolean dependsOn ( Variable v, DerivedVars dv ) {
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      if ( t.dependsOn(v,dv) )
	return true;
    };
    return false;
  };

  /**
   *  get the constraints on the variables in this term
   *  @return  the constraints on the variables in this term
   */
  public FormulaList constraints () {
    FormulaList fl = new FormulaList();
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      fl = fl.union(t.constraints());
    };
    return fl;
  };

  /**
   *  make a copy of this set
   *  @return  a copy of this set
   */
  public Term copy () {
    // Copies are rebuilt through addElem, so the element type is derived again from the copied
    // elements. An element rejected there is reported and left out.
    SetDisplay sd = new SetDisplay();
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      try {
	sd.addElem(t.copy());
      } catch ( TypeConflict tc ) {
	ErrorReporter.internalError(getLocation(),tc);
      };
    };
    return sd;
  };

  /**
   *  get a string representation of this set display
   *  @return  a string representation of this set display
   */
  public String toString () {
    if ( _str != null )
      return _str;

    String sd = "{ ";
    boolean first = true;
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      if ( first )
	first = false;
      else
	sd += ", ";
      sd += t.toString();
    };
    // An empty display prints as "{}", not as "{  }".
    if ( first )
      _str = "{}";
    else
      _str = sd + " }";
    return _str;
  };

  /**
   *  rename the instance variables within this set
   *  @param  r  renaming to use
   *  @return  this set after renaming
   */
  public Term rename ( Renaming r ) {
    SetDisplay sd = new SetDisplay();
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      try {
	sd.addElem(t.rename(r));
      } catch ( TypeConflict tc ) {
	ErrorReporter.internalError(getLocation(),tc);
      };
    };
    return sd;
  };

  /**
   *  get a determination whether this set holds over primed variables
   *  @return true iff some element of this set is primed
   */
  public boolean isPrime () {
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      if ( t.isPrime() )
	return true;
    };
    return false;
  };
  
  /**
   *  get a determination whether this set can be primed
   *  @return true iff some element of this set is primable
   */
  public boolean isPrimable () {
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      if ( t.isPrimable() )
	return true;
    };
    return false;
  };

  /**
   *  get the version of the set with all elements primed
   *  @return  the version of this set with all elements primed
   */
  public Term prime () {
    SetDisplay sd = new SetDisplay();
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      try {
	sd.addElem(t.prime());
      } catch ( TypeConflict tc ) {
	ErrorReporter.internalError(getLocation(),tc);
      };
    };
    return sd;
  };

  public void setType ( Type newType ) throws TypeConflict {
    super.setType(newType);
    SetType st = (SetType)newType;
    ScalarType etype = st.elemType();
    // A set type without an element type leaves the elements' types unchanged.
    if ( etype == null )
      return;
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      t.setType(etype);
    };
  };

  public void setElemType ( ScalarType newType ) throws TypeConflict {
    super.setElemType(newType);
    if ( newType == null )
      return;
    // A narrower integer range is taken, as the numbers in the display take it
    // (see ScalarConstTerm.setType).
    SetType stype = (SetType)getType();
    if ( newType.isIntType() && stype.elemType().includes(newType) )
      stype.setElemType(newType);
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      t.setType(newType);
    };
  };

  /**
   *  equivalence test for set displays
   *  @param  other  term to compare with
   *  @return true iff the other term is equivalent to this one
   */
  public boolean equiv ( Tree other ) {
    // Set semantics: every element of each side must have an equivalent element on the other, so
    // order and repetition are ignored, e.g. {a, a, b} matches {b, a}.
    if ( other.getClass() != getClass() )
      return false;
    SetDisplay otherSD = (SetDisplay)other;
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      TermEnumeration e2 = otherSD.elements();
      boolean found = false;
      while ( e2.hasMoreElements() ) {
	Term t2 = e2.nextTerm();
	if ( t.equiv(t2) ) {
	  found = true;
	  break;
	};
      };
      if ( ! found )
	return false;
    };
    e = otherSD.elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      TermEnumeration e2 = elements();
      boolean found = false;
      while ( e2.hasMoreElements() ) {
	Term t2 = e2.nextTerm();
	if ( t.equiv(t2) ) {
	  found = true;
	  break;
	};
      };
      if ( ! found )
	return false;
    };
    return true;
  };

  public TermIndex index () {
    return new TermIndex(this);
  };

  int equivHashCode ( int hashSize ) {
    // Return commutative sum of terms
    if ( eqHashCode >= 0 )
      return eqHashCode;
    // The sum reduced modulo hashSize does not depend on element order, e.g. hashes 7 and 9 with
    // hashSize 10 give 6 either way.
    int hc = 0;
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      hc += t.equivHashCode(hashSize);
      hc %= hashSize;
    };
    eqHashCode = hc;
    return hc;
  };

  /**
   *  Merge the types of the elements
   */
  public Type mergeTypes ( Hashtable varTypes, Partitioning merges ) {
    TermEnumeration te = elements();
    ScalarType t1 = null;
    while ( te.hasMoreElements() ) {
      Term t = te.nextTerm();
      Type t2 = t.mergeTypes(varTypes,merges);
      // Elements with no merged type are skipped. The first typed element represents the set, and
      // every later one is joined into its partition.
      if ( t2 != null ) {
	if ( t1 == null )
	  t1 = (ScalarType)t2;
	else
	  merges.join(t1,t2);
      };
    };
    if ( t1 == null )
      return null;
    return new SetType(t1);
  };

  public double estCard ( Scope scope ) {
    if ( _estCard < 0 ) {
      // Compute based on domain and number of elements
      int size = elems.size();
      // Estimate is the size minus the expected number of equal pairs, e.g. 4 elements over 10
      // values give 4 - 6/10 = 3.4. size*(size-1) is always even, so the integer halving is exact.
      if ( size <= 1 )
	_estCard = size;
      else
	// Compute probability that two values will be equal over all pairs
	// This is the estimate of the set size
	_estCard = 
	  size - ((double)(size*(size-1)/2))/
	    ((SetType)getType()).elemType().numValues(scope);
    };
    return _estCard;
  };

  public double estDomCard ( Scope scope ) {
    if ( _estDomCard < 0 ) {
      // Set domain to zero since this is really a set
      _estDomCard = 0;
    };
    return _estDomCard;
  };

  public double estRanCard ( Scope scope ) {
    if ( _estRanCard < 0 ) {
      // Set range cardinality to zero since this is really a set
      _estRanCard = 0;
    };
    return _estRanCard;
  };

  /**
   * Clear cardinality estimates (recursively)
   */
  public void clearEstimates() {
    TermEnumeration e = elements();
    while ( e.hasMoreElements() ) {
      Term t = e.nextTerm();
      t.clearEstimates();
    };
    // Element estimates are cleared before this term's own.
    super.clearEstimates();
  };

  /**
   *  list of terms whose union defines the set
   */
  private TermList elems;
};
