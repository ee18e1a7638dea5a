package ladybug.parse;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ladybug.engine.DerivedVars;
import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/**
 *  The RelDisplay class represents a display of a relation in the form
 *  { a1->b1, a2->b2, ..., aN->bN }.  The elements are Maplets; it is the
 *  relation counterpart of SetDisplay.
 */

public final class RelDisplay extends Term {

  /**
   *  Constructor
   *  @param  maplets  the pairs of the relation, a Vector of Maplets
   *  @param  loc  location of the relation display in the source program
   *  @exception  TypeConflict  If the sides of the maplets are non-scalar
   *                            or have unrelated types
   */
  public RelDisplay ( Vector maplets, SourceLoc loc )
    throws TypeConflict {
    super(loc);
    ScalarType domType = null;
    ScalarType ranType = null;
    Enumeration e = maplets.elements();
    while ( e.hasMoreElements() ) {
      Maplet m = (Maplet)e.nextElement();
      domType = commonType(domType,m.from().getType(),"domain");
      ranType = commonType(ranType,m.to().getType(),"range");
    };
    // The maplets are stored only once every one has passed.
    _maplets = (Vector)maplets.clone();
    type = new RelationType(domType,ranType);
    debug_init();
  };

  /**
   *  Constructor with a given type, used by copy, rename and prime when
   *  the new maplets do not type-check again
   */
  private RelDisplay ( Vector maplets, Type rtype, SourceLoc loc ) {
    super(loc,rtype);
    _maplets = maplets;
    debug_init();
  };

  /**
   *  get the pairs of the relation display
   *  @return  an enumeration of the Maplets of the display
   */
  public Enumeration maplets () {
    return _maplets.elements();
  };

  public int precedence () {
    // the pairs are delimited by the braces
    return 0;
  };

  /**
   *  get the variables in this term
   *  @return  the variables in this term
   */
  public VariableList vars () {
    VariableList vl = new VariableList();
    Enumeration e = maplets();
    while ( e.hasMoreElements() )
      vl = vl.union(((Maplet)e.nextElement()).vars());
    return vl;
  };

  /**
   *  get the terms in this term
   *  @return  this display followed by the terms of its maplets
   */
  public TermList terms () {
    TermList tl = new TermList(this);
    Enumeration e = maplets();
    while ( e.hasMoreElements() )
      tl = tl.union(((Maplet)e.nextElement()).terms());
    return tl;
  };

  public boolean dependsOn ( Variable v, DerivedVars dv ) {
    Enumeration e = maplets();
    while ( e.hasMoreElements() ) {
      Maplet m = (Maplet)e.nextElement();
      if ( m.from().dependsOn(v,dv) || m.to().dependsOn(v,dv) )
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
    Enumeration e = maplets();
    while ( e.hasMoreElements() )
      fl = fl.union(((Maplet)e.nextElement()).constraints());
    return fl;
  };

  /**
   *  make a copy of this relation display
   *  @return  a copy of this relation display
   */
  public Term copy () {
    Vector ms = new Vector();
    Enumeration e = maplets();
    while ( e.hasMoreElements() )
      ms.addElement(((Maplet)e.nextElement()).copy());
    return rebuild(ms,location);
  };

  /**
   *  get a string representation of this relation display
   *  @return  "{ a->b, c->d }", or "{}" when empty
   */
  public String toString () {
    if ( _str != null )
      return _str;
    String rd = "{ ";
    boolean first = true;
    Enumeration e = maplets();
    while ( e.hasMoreElements() ) {
      if ( first )
	first = false;
      else
	rd += ", ";
      rd += e.nextElement().toString();
    };
    if ( first )
      _str = "{}";
    else
      _str = rd + " }";
    return _str;
  };

  /**
   *  rename the variables within this relation
   *  @param  r  renaming to use
   *  @return  a renamed copy of this relation
   */
  public Term rename ( Renaming r ) {
    Vector ms = new Vector();
    Enumeration e = maplets();
    while ( e.hasMoreElements() )
      ms.addElement(((Maplet)e.nextElement()).rename(r));
    // Renamed terms carry no source location.
    return rebuild(ms,SourceLoc.noLoc);
  };

  /**
   *  @return true iff some maplet of this relation is primed
   */
  public boolean isPrime () {
    Enumeration e = maplets();
    while ( e.hasMoreElements() )
      if ( ((Maplet)e.nextElement()).isPrime() )
	return true;
    return false;
  };

  /**
   *  @return true iff some maplet of this relation is primable
   */
  public boolean isPrimable () {
    Enumeration e = maplets();
    while ( e.hasMoreElements() )
      if ( ((Maplet)e.nextElement()).isPrimable() )
	return true;
    return false;
  };

  /**
   *  get the version of the relation with all maplets primed
   *  @return  the primed version of this relation
   */
  public Term prime () {
    if ( ! isPrimable() )
      return copy();
    Vector ms = new Vector();
    Enumeration e = maplets();
    while ( e.hasMoreElements() )
      ms.addElement(((Maplet)e.nextElement()).prime());
    return rebuild(ms,SourceLoc.noLoc);
  };

  public void setType ( Type newType ) throws TypeConflict {
    super.setType(newType);
    if ( newType == null || ! newType.isRelation() )
      return;
    RelationType rt = (RelationType)newType;
    setSides(rt.domain(),rt.range());
  };

  public void setDomain ( ScalarType newType ) throws TypeConflict {
    super.setDomain(newType);
    setSides(newType,null);
  };

  public void setRange ( ScalarType newType ) throws TypeConflict {
    super.setRange(newType);
    setSides(null,newType);
  };

  /**
   *  equivalence test for relation displays
   *  @param  other  term to compare with
   *  @return true iff the other term is a relation display with the same
   *          pairs, in any order
   */
  public boolean equiv ( Tree other ) {
    if ( other.getClass() != getClass() )
      return false;
    RelDisplay otherRD = (RelDisplay)other;
    return containsAll(this,otherRD) && containsAll(otherRD,this);
  };

  public TermIndex index () {
    return new TermIndex(this);
  };

  int equivHashCode ( int hashSize ) {
    // Commutative sum over the pairs, so the order of the maplets does not
    // matter. Each product is below hashSize squared.
    if ( eqHashCode >= 0 )
      return eqHashCode;
    int hc = 0;
    Enumeration e = maplets();
    while ( e.hasMoreElements() ) {
      Maplet m = (Maplet)e.nextElement();
      hc += (m.from().equivHashCode(hashSize) *
	     m.to().equivHashCode(hashSize)) % hashSize;
      hc %= hashSize;
    };
    eqHashCode = hc;
    return hc;
  };

  /**
   *  Merge the types of the maplets: all domains into one bundle, all
   *  ranges into another
   */
  public Type mergeTypes ( Hashtable varTypes, Partitioning merges ) {
    ScalarType d1 = null;
    ScalarType r1 = null;
    Enumeration e = maplets();
    while ( e.hasMoreElements() ) {
      RelationType mt = ((Maplet)e.nextElement()).mergeTypes(varTypes,merges);
      if ( mt.domain() != null ) {
	if ( d1 == null )
	  d1 = mt.domain();
	else
	  merges.join(d1,mt.domain());
      };
      if ( mt.range() != null ) {
	if ( r1 == null )
	  r1 = mt.range();
	else
	  merges.join(r1,mt.range());
      };
    };
    if ( d1 == null && r1 == null )
      return null;
    return new RelationType(d1,r1);
  };

  public double estCard ( Scope scope ) {
    if ( _estCard < 0 ) {
      // The number of pairs less the expected number of equal pairs, as
      // in SetDisplay.
      int size = _maplets.size();
      if ( size <= 1 )
	_estCard = size;
      else
	_estCard = size - ((double)(size*(size-1)/2))/
	  ((RelationType)getType()).totalEdges(scope);
    };
    return _estCard;
  };

  public double estDomCard ( Scope scope ) {
    if ( _estDomCard < 0 ) {
      // Distinct domain elements: pairs less expected repeats.
      int size = _maplets.size();
      if ( size <= 1 )
	_estDomCard = size;
      else
	_estDomCard = size - ((double)(size*(size-1)/2))/
	  ((RelationType)getType()).domain().numValues(scope);
    };
    return _estDomCard;
  };

  public double estRanCard ( Scope scope ) {
    if ( _estRanCard < 0 ) {
      int size = _maplets.size();
      if ( size <= 1 )
	_estRanCard = size;
      else
	_estRanCard = size - ((double)(size*(size-1)/2))/
	  ((RelationType)getType()).range().numValues(scope);
    };
    return _estRanCard;
  };

  /**
   * Clear cardinality estimates (recursively)
   */
  public void clearEstimates() {
    Enumeration e = maplets();
    while ( e.hasMoreElements() )
      ((Maplet)e.nextElement()).clearEstimates();
    super.clearEstimates();
    _estDomCard = -1.0;
    _estRanCard = -1.0;
  };

  // ---- Helper functions ---

  /**
   *  The common scalar type of a side so far and the type of one more
   *  element on that side, by the rules SetDisplay uses for its elements
   */
  private static ScalarType commonType ( ScalarType cur, Type ty, String side )
    throws TypeConflict {
    if ( ! (ty instanceof ScalarType) )
      throw new TypeConflict(ty,cur,
			     "Non-scalar "+side+" element (type %1) in relation display, expected %2");
    ScalarType st = (ScalarType)ty;
    if ( cur == null )
      return st;
    if ( cur.equiv(st) || cur.includes(st) ) {
      cur.unify(st);
      return cur;
    };
    if ( st.includes(cur) ) {
      cur.unify(st);
      return st;
    };
    ScalarType c = cur.common(st);
    if ( c == null )
      throw new TypeConflict(cur,st,
			     "type mismatch in "+side+" of relation display, expected %1, got %2");
    return c;
  };

  /**
   *  A display of the given maplets, typed afresh; if they no longer
   *  type-check, the conflict is reported and this display's type is kept
   */
  private Term rebuild ( Vector ms, SourceLoc loc ) {
    try {
      return new RelDisplay(ms,loc);
    } catch ( TypeConflict tc ) {
      ErrorReporter.internalError(getLocation(),tc);
      return new RelDisplay(ms,getType(),loc);
    }
  };

  /**
   *  push a known domain and/or range type down to the sides of the maplets
   */
  private void setSides ( ScalarType dom, ScalarType ran ) throws TypeConflict {
    // A narrower integer range is taken, as the numbers in the maplets take it
    // (see ScalarConstTerm.setType).
    RelationType rt = (RelationType)getType();
    if ( dom != null && dom.isIntType() && rt.domain().includes(dom) )
      rt.setDomain(dom);
    if ( ran != null && ran.isIntType() && rt.range().includes(ran) )
      rt.setRange(ran);
    Enumeration e = maplets();
    while ( e.hasMoreElements() ) {
      Maplet m = (Maplet)e.nextElement();
      if ( dom != null )
	m.from().setType(dom);
      if ( ran != null )
	m.to().setType(ran);
    };
  };

  /**
   *  true iff every maplet of a has an equivalent maplet in b
   */
  private static boolean containsAll ( RelDisplay a, RelDisplay b ) {
    Enumeration e = a.maplets();
    while ( e.hasMoreElements() ) {
      Maplet m = (Maplet)e.nextElement();
      boolean found = false;
      Enumeration e2 = b.maplets();
      while ( e2.hasMoreElements() ) {
	if ( m.equiv((Maplet)e2.nextElement()) ) {
	  found = true;
	  break;
	};
      };
      if ( ! found )
	return false;
    };
    return true;
  };

  /**
   *  the pairs of the relation, Maplets in display order
   */
  private Vector _maplets;
};
