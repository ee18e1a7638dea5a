package ladybug.parse;

/**
 *  The SchemaComposition class represents a schema resulting 
 *  from the composition of two schemas.
 */

class SchemaComposition extends Invocation {

  /**
   *  constructor - compose two schemas
   *  @param  s1  the first schema in the composition
   *  @param  s2  the second schema in the composition
   *  @exception  ParseError  if the composition is illegal
   */
  public SchemaComposition ( SchemaRef s1, SchemaRef s2 )
    throws ParseError
  {

    // construct the base class
    super(composeSchema(s1,s2),composeArgs(s1,s2),s1.getLocation().merge(s2.getLocation()));

    // Fields are set only after super() returns, because the base-class arguments are built by
    // static helpers from s1 and s2 alone.
    _first = s1;
    _second = s2;

    debug_init();
  };

  /**
   *  get the first schema in the composition
   *  @return  the first schema in the composition
   */
  public SchemaRef first() {
    return _first;
  };

  /**
   *  get the second schema in the composition
   *  @return  the second schema in the composition
   */
  public SchemaRef second() {
    return _second;
  };

  /**
   *  get a string representation of the schema composition
   *  @return  string representation of the schema composition
   */
  public String toString() {
    // _first is null only before this constructor assigns it (s1 is dereferenced in the super
    // call), so an early call returns "" without caching _str.
    if ( _first == null )
      return "";
    else if ( _str == null )
      _str = 
	((isNegated() ? "not " : "")+
	 first().toString()+";"+
	 second().toString());
    return _str;
  };

  /**
   *  get the primed version of the schema composition
   *  @return  the primed version of the schema composition
   */
  public Formula prime() {
    // Composition is closed
    return copy();
  };

  /**
   *  make a deep copy of the schema composition
   *  @return  a deep copy of the schema composition
   */
  public Formula copy() {
    try {
      _numCompositions++;
      Transition trans = (Transition)getSchema();
      SchemaRef newLeft = (SchemaRef)_first.copy();
      SchemaRef newRight = (SchemaRef)_second.copy();
      TermList args = new TermList();
      TermEnumeration te = arguments();
      while ( te.hasMoreElements() )
	args.append(te.nextTerm());
      // The copy reuses the already composed Transition instead of calling composeSchema again, so
      // no new parameter or intermediate names are generated.
      Formula sc = new SchemaComposition(trans,args,newLeft,newRight);
      return isNegated() ? sc.negated() : sc;
    } catch ( ParseError pe ) {
      // The private constructor can throw SchemaConflict; it is reported as an internal error and
      // null is returned.
      ErrorReporter.internalError(getLocation(),pe);
      return null;
    }
  };

  /**
   *  equivalence test for schema compositions
   *  @param  other  formula to compare with
   *  @return true iff the other formula is equivalent to this one
   */
  public boolean equiv ( Tree other ) {
    // Only another composition is compared part by part: negation first, then the left sides, then
    // the right sides, so swapped operands are not equivalent. Anything else is compared against
    // the expanded formula.
    if ( other.getClass() == getClass() ) {
      SchemaComposition otherSC = (SchemaComposition)other;
      if ( isNegated() != otherSC.isNegated() )
	return false;
      else if ( ! first().equiv(otherSC.first()) )
	return false;
      else if ( ! second().equiv(otherSC.second()) )
	return false;
      else
	return true;
    } else
      // Expand the composition and check again
      return other.equiv(formula());
  };

  /**
   * Clear cardinality estimates (recursively)
   */
  public void clearEstimates() {
    _first.clearEstimates();
    _second.clearEstimates();
  };

  /**
   *  private constructor, used by copy
   *  @param  trans  composition of the two schemas
   *  @param  args   arguments to schema invocation
   *  @param  s1     first schema in the composition
   *  @param  s2     second schema in the composition
   *  @exception SchemaConflict
   */
  private SchemaComposition ( Transition trans, TermList args, 
			      SchemaRef s1, SchemaRef s2 )
    throws SchemaConflict {
    super(trans,args,s1.getLocation().merge(s2.getLocation()));
    _first = s1;
    _second = s2;
    debug_init();
  };

  /**
   *  create the schema obtained from the composition of two schemas
   *  @param  s1  the first schema in the composition
   *  @param  s2  the second schema in the composition
   *  @return the schema obtained from the composition of s1 and s2
   *  @exception  ParseError 
   */
  private static Transition composeSchema ( SchemaRef s1, SchemaRef s2 )
    throws ParseError
  {
    Schema sch1 = s1.getSchema();
    Schema sch2 = s2.getSchema();

    // The counter is advanced before any check, so every call, including unresolved or rejected
    // ones, gets its own number for the names built below.
    int compositionNum = ++_numCompositions;

    // An unresolved side gives an empty transition named from the references, e.g.
    // "*ErrorSchema*;4;T", so parsing can continue.
    if ( sch1 == null || sch2 == null )
      return 
	new Transition(s1.toString()+";"+String.valueOf(compositionNum)+";"+s2.toString(),
		       false);

    // Claims may not take part in a composition on either side.
    if ( sch1.isClaim() )
      throw new SchemaConflict(sch1,null,
			       "Illegal use of a claim %1 in schema composition");

    if ( sch2.isClaim() )
      throw new SchemaConflict(sch2,null,
			       "Illegal use of a claim %1 in schema composition");

    Transition trans = 
      new Transition(sch1.getName()+";"+String.valueOf(compositionNum)+";"+sch2.getName(),
		     false);
    
    // Copy term parameters (relative to this context) and make a
    // list of corresponding primed intermediate variables
    Renaming s1ren = new Renaming();
    Renaming s2ren = new Renaming();
    VariableList intermeds = new VariableList();

    // Each parameter of a transition operand is copied into the new transition with a suffix that
    // marks the composition number and side, e.g. "#3L.Op" for composition 3 with left schema Op.
    // Same-named parameters of the two sides therefore stay distinct.
    if ( sch1.isTransition() ) {
      Transition t1 = (Transition)sch1;
      String nameExtra = "#"+String.valueOf(compositionNum)+"L."+sch1.getName();
      VarEnumeration ve = t1.params();
      while ( ve.hasMoreElements() ) {
	Variable origVar = ve.nextVar();
	Variable newVar = origVar.copyForSchema(trans,nameExtra);
	trans.defineParam(newVar);
	s1ren.put(origVar,new VarTerm(newVar));
      };
    };

    if ( sch2.isTransition() ) {
      Transition t2 = (Transition)sch2;
      String nameExtra = "#"+String.valueOf(compositionNum)+"R."+sch2.getName();
      VarEnumeration ve = t2.params();
      while ( ve.hasMoreElements() ) {
	Variable origVar = ve.nextVar();
	Variable newVar = origVar.copyForSchema(trans,nameExtra);
	trans.defineParam(newVar);
	s2ren.put(origVar,new VarTerm(newVar));
      };
    };

    // Compute renamings for schema 1
    VarEnumeration ve = sch1.vars();
    // The left side must be fully processed before the right, because the right-side loop looks
    // variables up in intermeds, which this loop fills.
    while ( ve.hasMoreElements() ) {
      Variable origVar = ve.nextVar();
      // Parameters were mapped above; primed variables get their mapping through their unprimed
      // variable below.
      if ( ! origVar.isParam() && ! origVar.isPrime() ) {
	Variable newVar = origVar.copyForSchema(trans);
	s1ren.put(origVar,new VarTerm(newVar));
	trans.defineVar(newVar);
	// The left side's after-state x' has to meet the right side's before-state x. If the right
	// side also names x as a primable transition variable, a fresh intermediate variable stands
	// for both. Otherwise left x' becomes the composed x'.
	if ( sch1.isTransition() && origVar.isPrimable() ) {
	  Variable pvar = origVar.prime();
	  Variable otherVar = sch2.findVar(origVar.getName());
	  if ( otherVar != null ) {
	    Variable intermedVar;
	    if ( otherVar.isPrimable() && sch2.isTransition() ) {
	      intermedVar = newVar.createIntermed(compositionNum);
	      trans.defineVar(intermedVar);
	    } else
	      intermedVar = newVar.prime();
	    s1ren.put(pvar,new VarTerm(intermedVar));
	    // intermeds maps each left variable to what the right side should see for it: the
	    // intermediate when one was created, or the variable itself.
	    intermeds.addVar(newVar,intermedVar);
	  } else
	    // Leave out newVar in intermediates since the left schema
	    // doesn't constrain shared scalar variables iff
	    // right schema doesn't constraint them
	    s1ren.put(pvar,new VarTerm(newVar.prime()));
	} else
	  intermeds.addVar(newVar,newVar);
      };
    };

    // Compute renamings for schema 2
    ve = sch2.vars();
    while ( ve.hasMoreElements() ) {
      Variable origVar = ve.nextVar();
      if ( ! origVar.isParam() && ! origVar.isPrime() ) {
	// A variable already named on the left is shared via its intermeds entry. Only variables
	// unique to the right side get fresh copies.
	Variable newVar = intermeds.findVar(origVar.getName());
        if ( newVar != null ) 
          newVar = (Variable)intermeds.tag(newVar);
        else {
          newVar = origVar.copyForSchema(trans);
          trans.defineVar(newVar);
        };
	s2ren.put(origVar,new VarTerm(newVar));
	if ( sch2.isTransition() && origVar.isPrimable() ) {
	  Variable pvar = origVar.prime();
	  // A right-side variable resolved here should never be primed; an intermediate's x' is mapped
	  // to the composed schema's x' rather than to a prime of the intermediate.
	  if ( newVar.isPrime() )
	    ErrorReporter.internalError(s1.getLocation(),"Unexpected primed variable");
	  else if ( newVar.isIntermed() )
	    s2ren.put(pvar,new VarTerm(newVar.unprime().prime()));
	  else
	    s2ren.put(pvar,new VarTerm(newVar.prime()));
	};
      };
    };

    // Formulae are copied only after both renamings are complete, so every reference is rewritten
    // with the final mapping.
    trans.copyFormulae(sch1,s1ren);
    trans.copyFormulae(sch2,s2ren);

    // Add included schemas
    trans.copyImports(sch1,false);
    trans.copyRefs(sch1);
    trans.copyImports(sch2,false);
    trans.copyRefs(sch2);

    return trans;
  };

  /**
   *  create the arguments for a schema obtained from the 
   *  composition of two schemas
   *  @param  s1  the first schema in the composition
   *  @param  s2  the second schema in the composition
   *  @return the term list constructed from the arguments 
   *          of the two schemas being composed
   */
  private static TermList composeArgs ( SchemaRef s1, SchemaRef s2 )
  {

    TermList terms = new TermList();
    TermEnumeration te;

    // Arguments are concatenated left then right, in the same order as the parameters defined in
    // composeSchema. A side that is not an Invocation contributes none.
    if ( s1 instanceof Invocation ) {
      te = ((Invocation)s1).arguments();
      while ( te.hasMoreElements() )
	terms.append(te.nextTerm());
    };

    if ( s2 instanceof Invocation ) {
      te = ((Invocation)s2).arguments();
      while ( te.hasMoreElements() )
	terms.append(te.nextTerm());
    };

    return terms;
  };

  /**
   *  first SchemaRef in the schema composition
   */
  private SchemaRef _first;

  /**
   *  second SchemaRef in the schema composition
   */
  private SchemaRef _second;

  /**
   *  keep track of the number of compositions
   *  this is used to compute unique names for the components in 
   *  a schema composition
   */
  private static int _numCompositions = 0;
};
