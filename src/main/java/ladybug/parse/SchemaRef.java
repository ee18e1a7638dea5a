package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/**
 *  The SchemaRef class represents a reference to a schema.
 */

class SchemaRef extends Formula {

  /**
   *  constructor
   *  @param  s  the schema
   *  @param  loc  source location
   *  @exception SchemaConflict
   */
  public SchemaRef ( Schema s, SourceLoc loc )
    throws SchemaConflict
  {
    // Check that the schema is a proposition
    if ( s != null && s.isClaim() )
      throw new SchemaConflict(s,null,"Illegal use of claim %1 in schema composition");
    // A null schema is accepted and marks an unresolved reference. formula(), toString() and
    // instantiate() then produce error placeholders.
    schema = s;
    location = loc;
    _normalized = null;
    _normalizedNegated = false;

    _negated = false;

    debug_init();
  };

  public boolean isNegated() {
    return _negated;
  };

  public int precedence() {
    return 
      UnaryOperator.findOperator(sym.NOT).precedence()-1;
  };

  public VariableList vars(Schema s) {
    return instantiate(s).vars(s);
  };

  public TermList terms(Schema s) {
    return instantiate(s).terms(s);
  };

  public FormulaList facts(Schema s) {
    return instantiate(s).facts(s);
  };

  public Formula negated() {
    SchemaRef sr = (SchemaRef)copy();
    // The flag is flipped from this reference's own value, which the copy keeps.
    sr._negated = !_negated;
    return sr;
  };

  public Formula formula() {
    if ( schema == null )
      return new ErrorFormula(getLocation());
    else {
      Formula f = schema.formula();
      if ( isNegated() )
	return f.negated();
      else
	return f;
    }
  };

  /**
   *  get the schema that this formula references
   *  @return  schema that this formula references
   */
  public Schema getSchema() {
    return schema;
  };
   
  /**
   *  get a string representation of this schema reference
   *  @return  string representation of this schema reference
   */
  public String toString() {
    if ( schema == null )
      return "*ErrorSchema*";
    else if ( _str == null )
      _str = 
	(isNegated() 
	 ? "not "+schema.getName() 
	 : schema.getName());
    return _str;
  };

  public Formula rename(Renaming r) {
    // A reference holds no variables of its own; the schema's variables are bound later by
    // instantiate(), so renaming only copies.
    return copy();
  };

  /**
   *  get the constraints associated with a formula
   *  (unpack the schema reference)
   *  @param  s  schema within which to instantiate the formula
   *  @return  the constraints associated with a formula
   */
  public Formula instantiate(Schema s) {
    // For each non-parameter variable of the referenced schema that is constant there, but
    // primable in the enclosing transition s, a comparison between s's primed and unprimed
    // variable is added to the result.
    Formula extraConstraints = null;

    if ( schema == null )
      return new ErrorFormula(getLocation());

    // Keep track of consts in the schema referenced
    VarEnumeration e = schema.vars();
    while ( e.hasMoreElements() ) {
      Variable v = e.nextVar();
      if ( ! v.isParam() ) {
	Variable v2 = s.findVar(v.getName());
	if ( v2 == null )
	  ErrorReporter.internalError(getLocation(),
				      "No variable in enclosing schema for "+
				      v.getName());
	if ( s.isTransition() && v2.isPrimable() 
	     && ! v.isPrimable() && v.isConst() ) {
	  Formula f = 
	    new Comparison(new VarTerm(v2.prime(),getLocation()),
			   new VarTerm(v2,getLocation()),
			   BinaryOperator.findOperator(sym.EQ));
	  // Several such constraints are chained into one CompoundFormula, in variable order.
	  if ( extraConstraints == null )
	    extraConstraints = f;
	  else
	    extraConstraints = new CompoundFormula(extraConstraints,f,true);
	};
      };
    };

    Formula f = formula().instantiate(s);
    if ( extraConstraints != null )
      return new CompoundFormula(f,extraConstraints,true);
    else
      return f;
  };

  public boolean isPrime() {
    if ( schema == null )
      return false;
    else
      return schema.isPrime();
  };

  /**
   * Only a schema that is neither primed nor a transition can be primed.
   */
  public boolean isPrimable() {
    if ( schema == null )
      return false;
    else
      return !schema.isPrime() && !schema.isTransition();
  };

  public Formula prime() {
    if ( schema == null )
      return copy();
    else
      try {
	SchemaRef sr = new SchemaRef(schema.prime(),location);
	sr._negated = _negated;
	return sr;
      } catch ( SchemaConflict sc ) {
	ErrorReporter.internalError(getLocation(),sc);
	return null;
      }
  };

  /**
   *  make a deep copy of this schema reference
   *  @return  deep copy of this schema reference
   */
  public Formula copy() {
    try {
      SchemaRef sr = new SchemaRef(schema,location);
      sr._negated = _negated;
      return sr;
    } catch ( SchemaConflict sc ) {
      ErrorReporter.internalError(getLocation(),sc);
      return null;
    }
  };

  /**
   * Plain references are equal only for the identical Schema object and the same negation. Other
   * SchemaRef subclasses never match, and non-references are compared against the expanded
   * formula.
   */
  public boolean equiv ( Tree other ) {
    if ( schema == null )
      return false;
    else if ( other.getClass() == getClass() ) {
      SchemaRef otherSR = (SchemaRef)other;
      if ( isNegated() != otherSR.isNegated() || schema != otherSR.getSchema() )
	return false;
      else
	return true;
    } else if ( other instanceof SchemaRef )
      return false;
    else
      return other.equiv(formula());
  };

  /**
   *  normalize a schema reference
   *  @param negate  true if the formula to be normalized is to be negated
   *  @return the normalized formula
   */
  public NormalizedFormula normalize ( boolean negate ) {
    // A single normalization is cached for the last negate flag, so alternating flags recompute
    // each time.
    if ( _normalized == null || _normalizedNegated != negate ) {
      _normalized = formula().normalize(negate);
      _normalizedNegated = negate;
    };
    return _normalized;
  };

  /**
   *  Compute the probability that the formula holds within the
   *  constraints of a scope
   *  @param scope  the scope under which to evaluate the probability
   *  @return the probability that this formula holds within scope
   */
  public double probability ( Scope scope ) {
    return formula().probability(scope);
  };

  int equivHashCode ( int hashSize ) {
    // A negative eqHashCode means not yet computed.
    if ( eqHashCode < 0 )
      eqHashCode = formula().equivHashCode(hashSize);
    return eqHashCode;
  };

  public void mergeTypes ( Hashtable varTypes, Partitioning merges ) {
    // Nothing to do
  };

  /**
   * Clear cardinality estimates (recursively)
   */
  public void clearEstimates() {
    if ( _normalized != null )
      _normalized.clearEstimates();
    if ( schema != null )
      schema.clearEstimates();
  };

  /**
   *  the schema referenced
   */
  private Schema schema;

  /**
   *  normalized representation of the schema
   */
  private NormalizedFormula _normalized;

  /**
   * Whether normalization was done negated
   */
  private boolean _normalizedNegated;

  /**
   *  if true, this reference is negated
   */
  private boolean _negated;
};
