package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.DerivedVars;
import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/**
 * Defines a class for binary terms (terms with two operands) in
 * the formula parse tree.
 *
 */
public final class BinaryTerm extends Term {

  /**
   * The left subterm.
   */
  public Term left;

  /**
   * The right subterm.
   */
  public Term right;

  /**
   * The operator in the binary term.
   */
  public BinaryOperator op;

  /**
   * Instantiates a new binary term with the given two terms and
   * operator.  This constructor includes computation of the type
   * of the binary term.
   * @param l the left subterm to create
   * @param r the right subterm to create
   * @param o the operator to create
   */
  public BinaryTerm(Term l, Term r, BinaryOperator o) {
    // The location spans both operands, and the type is computed with error reporting on.
    this(l, r, o, l.getLocation().merge(r.getLocation()), true);
  }

  /**
   * Instantiates a new binary term with the given two terms and
   * operator and location and a boolean determining whether error
   * reports should be output for type incompatibilities.  This
   * constructor includes computation of the type of the binary
   * term.
   * @param l the left subterm to create
   * @param r the right subterm to create
   * @param o the operator to create
   * @param loc the location to use in the binary term
   * @param reportErrors the flag stating if error reporting should be done
   */
  public BinaryTerm(Term l, Term r, BinaryOperator o,
		       SourceLoc loc, boolean reportErrors) {
    // left, right and op must be set before computeType, which reads all three.
    super(loc);
    this.left = l;
    this.right = r;
    this.op = o;
    this.computeType(reportErrors);
    this.debug_init();
  }

  /**
   * Instantiates a new binary term with the given two terms and
   * operator and location with the given type.  This constructor
   * does not compute the type but uses the given type value.
   * @param l the left subterm to create
   * @param r the right subterm to create
   * @param o the operator to create
   * @param loc the location to use in the binary term
   * @param ty the type of the new binary term
   */
  public BinaryTerm(Term l, Term r, BinaryOperator o,
		    SourceLoc loc, Type ty) {
    super(loc);
    this.left = l;
    this.right = r;
    this.op = o;
    // copy, rename and prime use this constructor to reuse a type already computed. The type is
    // still pushed into the operands through setType, and a conflict there counts as an internal
    // error.
    try {
      this.setType(ty);
    }
    catch (TypeConflict tc) {
      ErrorReporter.internalError(getLocation(), tc);
    }
    this.debug_init();
  }

  /**
   * Returns the precedence of the binary term.
   * @return the precedence of the binary term
   */
  public int precedence() { return this.op.precedence(); }

  /**
   * Returns the list of all the variables in the binary term.
   * @return the list of all the variables in the binary term
   */
  public VariableList vars() {
    return this.left.vars().union(this.right.vars());
  }

  /**
   * Returns the list of all terms in the binary term.
   * @return the list of all terms in the binary term
   */
  public TermList terms() {
    // The list starts with this term itself, ahead of its subterms.
    return new TermList(this).union(this.left.terms().union(this.right.terms()));
  }
  
  /**
   * Returns true if the current binary term depends on the
   * variable v in the context dv, false otherwise.
   * @param v the variable to test for dependency
   * @param dv the context in which to test for the dependency
   * @return true if the current binary term depends on the
   * variable v in the context dv, false otherwise
   */
  public boolean dependsOn(Variable v, DerivedVars dv) {
    return (this.left.dependsOn(v, dv) || this.right.dependsOn(v, dv));
  }

  /**
   * Returns the list of formulas describing any invariants of the
   * binary term.
   * @return the list of formulas describing any invariants of the
   * binary term
   */
  public FormulaList constraints() {
    // Extra formulas are produced only for an application whose result is not a set, and there the
    // left's type must be a RelationType.
    FormulaList fl = new FormulaList();
    // application of a relation that yields a scalar
    if (this.op.symbol == sym.DOT && !this.getType().isSet()) {
      RelationType rtype = (RelationType)this.left.getType();
      // A relation that is not total gets a Comparison between the argument and the relation under
      // dom.
      if (!rtype.isTotal()) {
	Formula f =
	  new Comparison(this.right.copy(),
			 new UnaryTerm(this.left.copy(),
				       UnaryOperator.findOperator(sym.DOM),
				       this.left.getLocation()),
			 BinaryOperator.findOperator(sym.IN));
	fl.addFormula(f);
      }
      // A relation that is not a function gets a Predicate with fun over the left
      // combined, through <:, with a one-element set holding the argument, typed by the
      // relation's domain.
      if (!rtype.isFunction()) {
	Formula f =
	  new Predicate(UnaryOperator.findOperator(sym.FUN),
			      new BinaryTerm(this.left.copy(),
					     new SetDisplay(new TermList(this.right.copy()),
							    new SetType(rtype.domain()),
							    this.right.getLocation()),
					     BinaryOperator.findOperator(sym.DRES)),
			      this.getLocation());
	fl.addFormula(f);
      }
    }
    // The operands' constraints are collected after this term's own.
    fl.union(this.left.constraints());
    return fl.union(this.right.constraints());
  }

  /**
   * Creates a copy of the current binary term.
   * @return a copy of the current binary term
   */
  public Term copy() {
    return
      new BinaryTerm(this.left.copy(), this.right.copy(), this.op, this.location,
		     this.getType());
  }

  /**
   * Returns the string representation of the binary term.
   * @return the string representation of the binary term
   */
  public String toString() {
    // The string is cached in _str and never cleared here, so changing left, right or op after the
    // first call is not reflected.
    if (this._str != null) { return this._str; }
    String l;
    // An operand is bracketed only when its precedence number is greater than the operator's, so a
    // larger number binds more loosely and equal precedence is not bracketed. Example: an operand
    // with precedence 3 under an operator with precedence 2 is bracketed.
    if (this.left.precedence() > this.op.precedence()) {
      l = "(" + this.left.toString() + ")";
    }
    else {
      l = this.left.toString();
    }
    String r;
    if (this.right.precedence() > this.op.precedence()) {
      r = "(" + this.right.toString() + ")";
    }
    else {
      r = this.right.toString();
    }
    // Swapping happens after bracketing, so each operand keeps its own parentheses.
    if (this.op.displayArgsSwapped()) {
      String t = l; l = r; r = t;
    }
    if (this.op.useSpaces()) {
      this._str = l + " " + this.op.toString() + " " + r;
    }
    else {
      this._str = l + this.op.toString() + r;
    }
    return this._str;
  }

  /** Substitutes variables according to the renaming rule r.
   * @param r the variable substitution to perform
   * @return the result of the substitution in the binary term
   */
  public Term rename(Renaming r) {
    return new
      BinaryTerm(this.left.rename(r), this.right.rename(r), this.op, this.location, this.getType());
  }

  /**
   * Determines if the current term is primed.
   * @return true if the current term is primed, false otherwise
   */
  public boolean isPrime() {
    return (this.left.isPrime() || this.right.isPrime());
  }

  /**
   * Determines if the current binary term carries the prime value.
   * @return true if the current binary term carries the prime value, false otherwise
   */
  public boolean isPrimable() {
    return (this.left.isPrimable() || this.right.isPrimable());
  }

  /**
   * Substitutes primed variables for unprimed variables in the
   * current binary term.
   * @return the result of the substitution in the binary term
   */
  public Term prime() {
    // With nothing primable inside, the result is a plain copy.
    if (!this.isPrimable()) {
      return this.copy();
    }
    else {
      return new
	BinaryTerm(this.left.prime(), this.right.prime(), this.op, this.location, this.getType());
    }
  }

  /**
   * Sets a new type for the binary term.  The new type overrides the
   * existing type of the binary term.
   * @param newType the new type for the binary term
   * @throws TypeConflict if there is a conflict between the new
   * type and underlying types in the binary term
   */
  public void setType(Type newType) throws TypeConflict {
    // This pushes a type imposed from above down into the operands, per operator, so each
    // operand's shape agrees with the result. A null type is ignored.
    RelationType nrt = null;
    SetType nst = null;

    if (newType == null) { return; }

    super.setType(newType);

    if (newType.isRelation()) {
      nrt = (RelationType) newType;
    } else if (newType.isSet()) {
      nst = (SetType)newType;
    }

    // For the set operators, both operands receive the same domain and range, or the same element
    // type, as the result.
    switch (this.op.symbol)
    {
      case sym.UNION:
      case sym.INTER:
      case sym.DIFF:
	if (nrt != null) {
	  if (this.left != null) {
	    this.left.setDomain(nrt.domain());
	    this.left.setRange(nrt.range());
	  }
	  if (this.right != null) {
	    this.right.setDomain(nrt.domain());
	    this.right.setRange(nrt.range());
	  }
	}
	else if (nst != null) {
	  if (this.left != null) {
	    this.left.setElemType(nst.elemType());
	  }
	  if (this.right != null) {
	    this.right.setElemType(nst.elemType());
	  }
	}
	break;

      case sym.OVERRIDE: // override
	if (this.left != null)
	{ this.left.setDomain(nrt.domain());
	  this.left.setRange(nrt.range());
	}
	if (this.right != null)
	{ this.right.setDomain(nrt.domain());
	  this.right.setRange(nrt.range());
	}
	break;

    // The left relation receives the full shape, and the right set receives the relation's domain
    // as its element type.
    case sym.DRES:
    case sym.DSUB:
      if (this.left != null)
      { this.left.setDomain(nrt.domain());
	this.left.setRange(nrt.range());
      }
      if (this.right != null)
      { this.right.setElemType(nrt.domain());
      }
      break;
    // Here the right set receives the relation's range as its element type.
    case sym.RRES:
    case sym.RSUB:
      if (this.left != null)
      { this.left.setDomain(nrt.domain());
	this.left.setRange(nrt.range());
      }
      if (this.right != null)
      { this.right.setElemType(nrt.range());
      }
      break;

    // Only the outer ends of a composition follow from the result: the left gets the domain and
    // the right gets the range. The middle type is left alone.
    case sym.COMPOSE: // composition
      if (this.left != null)
      { this.left.setDomain(nrt.domain());
      }
      if (this.right != null)
      { this.right.setRange(nrt.range());
      }
      break;

    // A scalar result becomes the relation's range. A set result makes its element type the range
    // and marks the argument as a set with an unknown element type.
    case sym.DOT: // application
      if (newType.isScalarType())
      { if (this.left != null)
	{ this.left.setRange((ScalarType)newType);
	}
	break;
      }
      else
      { if (nst != null)
	{ if (this.left != null)
	  { this.left.setRange(nst.elemType());
	  }
	  if (this.right != null)
	  { this.right.setType(new SetType(null));
	  }
	}
      }
      break;

    case sym.INT_PLUS: // integer + and - : the operands are integers whatever the result
    case sym.MINUS:
      break;

    // Any operator not listed is an internal error here.
    default:
      ErrorReporter.internalError(this.getLocation(),
				  "Bad op in BinaryTerm.setType()");
      break;
    }
  }


  /**
   * Sets the domain component of a binary term to a new type.  The
   * new type overrides the existing type of the binary term.
   * @param newType the new domain for the binary term
   * @throws TypeConflict if there is a conflict between the new
   * domain type and underlying types in the binary term
   */
  public void setDomain(ScalarType newType) throws TypeConflict {
    if (newType == null) { return; }

    super.setDomain(newType);

    // For every operator listed, the result's domain is the left's domain. The set operators also
    // pass it to the right, and <: and <; make it the right set's element type. The other
    // operators leave the right unchanged.
    switch (this.op.symbol)
    {
      case sym.UNION:
      case sym.INTER:
      case sym.DIFF:
      case sym.OVERRIDE:
	if (this.left != null) { this.left.setDomain(newType); }
	if (this.right != null) { this.right.setDomain(newType); }
	break;

    case sym.DRES:
    case sym.DSUB:
      if (this.left != null)
      { this.left.setDomain(newType);
      }
      if (this.right != null)
      { this.right.setElemType(newType);
      }
      break;

    case sym.RRES:
    case sym.RSUB:
      if (this.left != null)
      { this.left.setDomain(newType);
      }
      break;

    case sym.COMPOSE:
      if (this.left != null)
      { this.left.setDomain(newType);
      }
      break;
    default:
      ErrorReporter.internalError(this.getLocation(),
				  "Bad op in BinaryTerm.setDomain()");
      break;
    }
  }

  /**
   * Sets the range component of a binary term to a new type.  The
   * new type overrides the existing type of the binary term.
   * @param newType the new range for the binary term
   * @throws TypeConflict if there is a conflict between the new
   * range type and underlying types in the binary term
   */
  public void setRange(ScalarType newType) throws TypeConflict {
    if (newType == null) { return; }

    super.setRange(newType);

    // A composition's range belongs to its right operand only. For :> and ;> it also becomes the
    // right set's element type, and for <: and <; only the left changes.
    switch (this.op.symbol)
    {
      case sym.UNION:
      case sym.INTER:
      case sym.DIFF:
      case sym.OVERRIDE:
	if (this.left != null) { this.left.setRange(newType); }
	if (this.right != null) { this.right.setRange(newType); }
	break;

    case sym.DRES:
    case sym.DSUB:
      if (this.left != null)
      { this.left.setRange(newType);
      }
      break;

    case sym.RRES:
    case sym.RSUB:
      if (this.left != null)
      { this.left.setRange(newType);
      }
      if (this.right != null)
      { this.right.setElemType(newType);
      }
      break;

    case sym.COMPOSE:
      if (this.right != null)
      { this.right.setRange(newType);
      }
      break;

    default:
      ErrorReporter.internalError(this.getLocation(),
				  "Bad op in BinaryTerm.setRange");
    }
  }

  /**
   * Sets the element type of a binary term to a new type.  The
   * new type overrides the existing type of the binary term.
   * @param newType the new element type for the binary term
   * @throws TypeConflict if there is a conflict between the new
   * element type and underlying types in the binary term
   */
  public void setElemType(ScalarType newType) throws TypeConflict {
    if (newType == null) { return; }

    super.setElemType(newType);

    // Only set-valued terms are handled here. For application the element type is the relation's
    // range, and an argument with no type yet is made a set.
    switch (this.op.symbol)
    {
      case sym.UNION:
      case sym.INTER:
      case sym.DIFF:
	if (this.left != null) { this.left.setElemType(newType); }
	if (this.right != null) { this.right.setElemType(newType); }
	break;

      case sym.DOT:
	if (this.left != null) { this.left.setRange(newType); }
	if (this.right.getType() == null) { this.right.setType(new SetType(null)); }
	break;

      default:
	ErrorReporter.internalError(this.getLocation(),
				    "Bad op in BinaryTerm.setDomain()");
	break;
    }
  }

  /**
   * Determines if the current binary term is equivalent to the given
   * term.  Equivalence is syntactic rather than semantic, but may
   * allow for commutative operators in the binary term.
   * @param other the term to test for equivalence
   * @return true if the current binary term is equivalent to the
   * given term, false otherwise
   */
  public boolean equiv(Tree other) {
    // Only an exact class match can be equivalent. Operators are compared by reference, not by
    // symbol.
    if (other.getClass() != this.getClass()) { return false; }
    BinaryTerm otherBT = (BinaryTerm)other;
    if (otherBT.op != this.op) { return false; }
    // If the two lefts match, the rights must match as well, and the swapped pairing is not tried
    // in that case.
    if (this.op.isCommutative())
    { // check both orders
      if (this.left.equiv(otherBT.left))
      { if (!this.right.equiv(otherBT.right)) { return false; }
      }
      else
      { if (!this.left.equiv(otherBT.right)) { return false; }
	if (!this.right.equiv(otherBT.left)) { return false; }
      }
    }
    else
    { // check in specified order
      if (!this.left.equiv(otherBT.left)) { return false; }
      if (!this.right.equiv(otherBT.right)) { return false; }
    }
    return true;
  }

  /**
   * Creates a term index class for the current binary term.
   * @return a term index class for the current binary term
   */
  public TermIndex index() {
    return new TermIndex(this.op.symbol, this.getType().getTypeClass());
  }

  /**
   * Obtains a hash code for the current binary term that respects
   * syntactic equivalence.
   * @param hashSize the modulus of the hash value
   * @return a hash code for the current binary term that respects
   * syntactic equivalence
   */
  int equivHashCode(int hashSize) {
    // The hash is cached in eqHashCode, and a negative value means it has not been computed. The
    // cache ignores hashSize, so the first modulus used sticks. Because the product is symmetric,
    // swapped operands hash alike, which matches equiv accepting swapped operands for commutative
    // operators. Example: operand hashes 7 and 11, symbol 35, hashSize 100 give (77 + 35) % 100 =
    // 12.
    if (this.eqHashCode < 0) {
      this.eqHashCode = (this.left.equivHashCode(hashSize) *
			 this.right.equivHashCode(hashSize) +
			 this.op.symbol)
	% hashSize;
    }
    return this.eqHashCode;
  }

  
  /**
   * Computes the type of a binary term based on its operator and
   * subterms.  The type is based on synthesis of information from the
   * binary term subterms.
   */
  private void computeType(boolean reportErrors) {
    Type ltype = null;
    Type rtype = null;
    ScalarType lgt = null;
    ScalarType rgt = null;
    SetType lst = null;
    SetType rst = null;
    RelationType lrt = null;
    RelationType rrt = null;

    // Each operand type is sorted into exactly one of scalar, set or relation. A null type leaves
    // all three null, which the cases below treat as not known yet and fill in from the other
    // operand where they can.
    if(this.left != null)
    { ltype = this.left.getType();
      if (ltype != null)
      { if (ltype.isScalarType())
	{ lgt = (ScalarType) ltype;
	} else if (ltype.isSet())
	{ lst = (SetType)ltype;
	} else if (ltype.isRelation())
	{ lrt = (RelationType)ltype;
	}
      }
    }
    if(this.right != null)
    { rtype = this.right.getType();
      if (rtype != null)
      { if (rtype.isScalarType())
	{ rgt = (ScalarType) rtype;
	} else if (rtype.isSet())
	{ rst = (SetType)rtype;
	} else if (rtype.isRelation())
	{ rrt = (RelationType)rtype;
	}
      }
    }

    boolean childrenChanged = false;

    try {
      switch (this.op.symbol)
      {
	case sym.UNION:
	case sym.INTER:
	case sym.DIFF:
	  // Set operators with an unknown left take the left's shape from the right. Union then
	  // inherits totality and ontoness, while the other two inherit functionality and injectivity.
	  if (ltype == null) {
	    if (rtype == null)
	    { break;
	    }
	    if (rrt != null)
	    { RelationType reltype = new RelationType(rrt.domain(), rrt.range());
	      if(this.left != null)
	      { this.left.setType(reltype);
		childrenChanged = true;
	      }
	      if (this.op.symbol == sym.UNION) // union keeps totality and ontoness
	      { if (rrt.isTotal()) { reltype.setTotal(true); }
	        if (rrt.isOnto()) { reltype.setOnto(true); }
	      } else { // the other set operations keep functionality and injectivity
		if (rrt.isFunction()) { reltype.setFunction(true); }
	        if (rrt.isInjection()) { reltype.setInjection(true); }
	      }
	      this.type = reltype;
	      break;
	    }
  	    if (rst != null)
	    { SetType settype = new SetType(rst.elemType());
	      if (this.left != null)
	      { this.left.type = settype;
		childrenChanged = true;
	      }
	      this.type = settype;
	      break;
	    }
	    if (reportErrors) {
	      ErrorReporter.error(this.getLocation(),
	                          "rhs of "+this.op.toString()+
				  "is not a set or a relation");
	    }
	    break;
	  }
	  if (rtype == null) {
	    if (lrt != null)
	    { RelationType reltype = new RelationType(lrt.domain(), lrt.range());
	      if(this.right != null)
	      { this.right.setType(reltype);
		childrenChanged = true;
	      }
	      if (this.op.symbol == sym.UNION) // union keeps totality and ontoness
	      { if (lrt.isTotal()) { reltype.setTotal(true); }
	        if (lrt.isOnto()) { reltype.setOnto(true); }
	      } else { // the other set operations keep functionality and injectivity
		if (lrt.isFunction()) { reltype.setFunction(true); }
	        if (lrt.isInjection()) { reltype.setInjection(true); }
	      }
	      this.type = reltype;
	      break;
	    }
  	    if (lst != null)
	    { SetType settype = new SetType(lst.elemType());
	      if (this.right != null)
	      { this.right.setType(settype);
		childrenChanged = true;
	      }
	      this.type = settype;
	      break;
	    }
	    if (reportErrors) {
	      ErrorReporter.error(this.getLocation(),
	                          "rhs of "+this.op.toString()+
				  "is not a set or a relation");
	    }
	    break;
	  }
	  // A scalar on either side is reported, but a type is still built from the other side so
	  // enclosing terms can go on typing.
	  if (lgt != null)
	  { if (reportErrors) {
	      ErrorReporter.error(this.getLocation(),
	                          "lhs of "+this.op.toString()+
				  "is not a set or a relation");
	    }
	    if (rrt != null)
	    { this.type = new RelationType(rrt.domain(), rrt.range());
	      break;
	    }
	    if (rst != null)
	    { this.type = new SetType(rst.elemType());
	      break;
	    }
	    if (reportErrors && rgt != null)
	    { ErrorReporter.error(this.getLocation(),
	                          "rhs of "+this.op.toString()+
				  "is not a set or a relation");
	    }
	    break;
	  }
	  if (rgt != null)
	  { if (reportErrors) {
	      ErrorReporter.error(this.getLocation(),
	                          "rhs of "+this.op.toString()+
				  "is not a set or a relation");
	    }
	    if (lrt != null)
	    { this.type = new RelationType(lrt.domain(), lrt.range());
	      break;
	    }
	    if (lst != null)
	    { this.type = new SetType(lst.elemType());
	    }
	    break;
	  }

	  if (lrt != null){
	    if (rrt == null){
	      if (reportErrors) {
		ErrorReporter.error(this.getLocation(),
				    "lhs of "+this.op.toString()+
				    "is a relation, but not the rhs");
	      }
	      this.type = new RelationType(lrt.domain(), lrt.range());
	      break;
	    }

	    // An unknown domain or range on one side is pushed from the other side. When both are
	    // known, only the includes check runs and neither side is changed.
	    if (lrt.domain() == null){
	      if (rrt.domain() != null){
		this.left.setDomain(rrt.domain());
		childrenChanged = true;
	      }
	    } else if (rrt.domain() == null){
	      this.right.setDomain(lrt.domain());
	      childrenChanged = true;
	    } else if (reportErrors && !lrt.domain().includes(rrt.domain())){
	      ErrorReporter.error(this.getLocation(),
				  "Domains of lhs and rhs of "+
				  this.op.toString()+" disagree");
	    }
	    if (lrt.range() == null){
	      if (rrt.range() != null){
		this.left.setRange(rrt.range());
		childrenChanged = true;
	      }
	    } else if (rrt.range() == null){
	      this.right.setRange(lrt.range());
	      childrenChanged = true;
	    } else if (reportErrors && !lrt.range().includes(rrt.range())){
	      ErrorReporter.error(this.getLocation(),
				  "Ranges of lhs and rhs of "+
				  this.op.toString()+" disagree");
	    }

	    RelationType reltype = new RelationType(lrt.domain(), lrt.range());
	    // Two relations give a result with the left's domain and range. Union is total or onto if
	    // either operand is, intersection is a function or injection if either operand is, and
	    // difference keeps only the left's flags. Example: a total relation united with a
	    // non-total one is total.
	    if (this.op.symbol == sym.UNION) { // union keeps totality and ontoness
	      if (lrt.isTotal() || rrt.isTotal()) { reltype.setTotal(true); }
	      if (lrt.isOnto() || rrt.isOnto()) { reltype.setOnto(true); }
	    } else if (this.op.symbol == sym.INTER){ // intersection keeps functionality and injectivity
	      if (lrt.isFunction() || rrt.isFunction()) { reltype.setFunction(true); }
	      if (lrt.isInjection() || rrt.isInjection()) { reltype.setInjection(true); }
	    }
	    else if (this.op.symbol == sym.DIFF) { // difference keeps functionality and injectivity of the lhs
	      if (lrt.isFunction()) { reltype.setFunction(true); }
	      if (lrt.isInjection()) { reltype.setInjection(true); }
	    }

	    this.type = reltype;
	    break;
	  } /* lrt != null */

	  // For two sets the result always uses the left's element type. When only the right's was
	  // known, it has just been pushed into the left, and the rerun picks it up.
	  if (lst != null)
	  { if (rst == null)
	    { if (reportErrors) {
		ErrorReporter.error(this.getLocation(),
		                    "lhs of "+this.op.toString()+
				    "is a set, but not the rhs");
	      }
	      this.type = new SetType(lst.elemType());
	      break;
	    }
	    if (lst.elemType() == null)
	    { if (rst.elemType() != null)
	      { this.left.setElemType(rst.elemType());
		childrenChanged = true;
	      }
	    } else if (rst.elemType() == null)
	    { this.right.setElemType(lst.elemType());
	      childrenChanged = true;
	    } else if (reportErrors && !lst.elemType().includes(rst.elemType()))
	    { ErrorReporter.error(this.getLocation(),
				  "Domains of lhs and rhs of "+
				  this.op.toString()+" disagree");
	    }
	    this.type = new SetType(lst.elemType());
	  }

	  break;

	// Application with both types unknown forces the left to be a relation with unknown domain and
	// range, and leaves this term's type unset.
	case sym.DOT: // application
	  if (ltype == null)
	  { if (rtype == null)
	    { if (this.left != null)
	      { this.left.setType(new RelationType(null, null));
	      childrenChanged = true;
	      }
	      break;
	    }
	    if (rrt != null) {
	      if (reportErrors) {
	        ErrorReporter.error(this.getLocation(),
	                          "rhs of an application is a relation");
	      }
	      if (this.left != null)
	      { this.left.setType(new RelationType(null, null));
	      childrenChanged = true;
	      }
	      break;
	    }
	    // A scalar argument fixes the relation's domain. The result stays unset here and is set on
	    // the rerun, once the left has a relation type.
	    if (rgt != null)
	    { if (this.left != null)
 	      { this.left.setDomain(rgt);
	      childrenChanged = true;
	      }
	      break;
	    }
	    if (rst != null)
	    { if (this.left != null)
 	      { this.left.setDomain(rst.elemType());
	      childrenChanged = true;
	      }
	      this.type = new SetType(null);
	    }
	    break;
	  }
	  if (lrt == null)
	  { if (reportErrors) {
	      ErrorReporter.error(this.getLocation(),
	                          "lhs of an application is not a relation");
	    }
	    if (rst != null)
	    { this.type = new SetType(null);
	    }
	    break;
	  }
	  if (rrt != null) {
	    if (reportErrors) {
	      ErrorReporter.error(this.getLocation(),
	                          "rhs of an application is a relation");
	    }
	    break;
	  }
	  // A set argument gives an image set typed by the relation's range. For a function the image
	  // has no more members than the argument, so the argument's maximum cardinality carries over.
	  // Example: a function applied to a set of at most 3 elements gives at most 3 results.
	  if (rst != null) {
	    if (lrt.domain() == null)
	    { if (rst.elemType() != null)
	      { this.left.setDomain(rst.elemType());
	      childrenChanged = true;
	      }
	    } else if (rst.elemType() == null)
	    { this.right.setElemType(lrt.domain());
	    childrenChanged = true;
	    } else if (reportErrors &&
		       !lrt.domain().includes(rst.elemType()))
	    { ErrorReporter.error(this.getLocation(),
				  "Domains of relation and set disagree");
	    }
	    SetType settype = new SetType(lrt.range());
	    if (lrt.isFunction() && rst.hasMaxCard())
	    { settype.setMaxCard(rst.maxCard());
	    }
	    this.type = settype;
	    break;
	  }
	  // A scalar argument gives the range itself as the result type. Unless the includes check
	  // reports an error, the domain is unified with the argument. A relation that is not a
	  // function only draws a warning.
	  if (rgt != null) {
	    if (lrt.domain() == null)
	    { this.left.setDomain(rgt);
	    childrenChanged = true;
	    } else if (this.right instanceof ScalarConstTerm && rgt.includes(lrt.domain()))
	    { // A number takes the domain's range (see ScalarConstTerm.setType).
	      this.right.setType(lrt.domain());
	    } else if (reportErrors && !lrt.domain().includes(rgt))
	    { ErrorReporter.error(this.getLocation(),
	                          "Domain of lhs does not include rhs");
	    } else
	    { lrt.domain().unify(rgt);
	    }
	    if (reportErrors && !lrt.isFunction())
	    { ErrorReporter.warning(this.getLocation(),
				    this.left.toString()+
				    " is not a function for application");
	    }
	    this.type = lrt.range();
	    break;
	  }
	  break;

	// Operators <: and <; take a relation on the left and a set matched against its domain on the
	// right. Every typed outcome copies the left relation, so its function and injection flags
	// carry over, but totality and ontoness are always cleared.
	case sym.DRES:
	case sym.DSUB:
	{
	  if (ltype == null) {
	    if (rtype == null)
	    {
	      if (this.left != null)
	      { this.left.setType(new RelationType(null, null));
	      childrenChanged = true;
	      }
	      if (this.right != null)
	      { this.right.setType(new SetType(null));
	      childrenChanged = true;
	      }
	      this.type = new RelationType(null, null);
	      break;
	    }
	    if (rst == null) {
	      if (reportErrors) {
		ErrorReporter.error(this.getLocation(),
	                            "lhs of "+this.op.toString()+
				    " is not a set");
	      }
	      if (this.left != null)
	      { this.left.setType(new RelationType(null, null));
	      childrenChanged = true;
	      }
	      this.type = new RelationType(null, null);
	      break;
	    }
	    if (this.left != null)
	    { this.left.setDomain(rst.elemType());
	    childrenChanged = true;
	    }
	    this.type = new RelationType(rst.elemType(), null);
	    break;
	  }
	  if (lrt == null) {
	    if (reportErrors) {
	      ErrorReporter.error(this.getLocation(),
	                          "Rhs of "+this.op.toString()+
				  " is not a relation");
	    }
	    if (rtype == null)
	    { if (this.right != null)
	      { this.right.setType(new SetType(null));
	      childrenChanged = true;
	      }
	      this.type = new RelationType(null, null);
	      break;
	    }
	    if (rst == null) {
	      if (reportErrors) {
		ErrorReporter.error(this.getLocation(),
	                            "Lhs of "+this.op.toString()+
				    " is not a set");
	      }
	      this.type = new RelationType(null, null);
	      break;
	    }
	    this.type = new RelationType(rst.elemType(), null);
	    break;
	  }
	  if (rtype == null) {
	    if (this.right != null)
	    { this.right.setType(new SetType(lrt.domain()));
	      childrenChanged = true;
	    }
	    RelationType reltype = lrt.copy();
	    reltype.setTotal(false);
	    reltype.setOnto(false);
	    this.type = reltype;
	    break;
	  }
	  if (rst == null)
	  { if (reportErrors) {
	      ErrorReporter.error(this.getLocation(),
				  "Lhs of "+this.op.toString()+" is not a set");
	    }
	    RelationType reltype = lrt.copy();
	    reltype.setTotal(false);
	    reltype.setOnto(false);
	    this.type = reltype;
	    break;
	  }
	  if (lrt.domain() == null)
	  { if (rst.elemType() != null)
	    { this.left.setDomain(rst.elemType());
	      childrenChanged = true;
	    }
	  } else if (rst.elemType() == null)
	  { this.right.setElemType(lrt.domain());
	    childrenChanged = true;
	  } else if (reportErrors &&
		     !lrt.domain().includes(rst.elemType()))
	  { ErrorReporter.error(this.getLocation(),
				  "Domains of lhs and rhs of "+
				  this.op.toString()+" disagree");
	  }
	  RelationType reltype = lrt.copy();
	  reltype.setTotal(false);
	  reltype.setOnto(false);
	  this.type = reltype;

	  break;
	}

      // Operators :> and ;> follow the same pattern as <: and <;, with the right set matched
      // against the relation's range instead of its domain.
      case sym.RRES:
      case sym.RSUB:
      {
	if (ltype == null) {
	  if (rtype == null)
	  { if (this.left != null)
	    { this.left.setType(new RelationType(null, null));
	      childrenChanged = true;
	    }
	    if (this.right != null)
	    { this.right.setType(new SetType(null));
	      childrenChanged = true;
	    }
	    this.type = new RelationType(null, null);
	    break;
	  }
	  if (rst == null) {
	    if (reportErrors) {
	      ErrorReporter.error(this.getLocation(),
	                          "rhs of "+this.op.toString()+
				  " is not a set");
	    }
	    if (this.left != null)
	    { this.left.setType(new RelationType(null, null));
	      childrenChanged = true;
	    }
	    this.type = new RelationType(null, null);
	    break;
	  }
	  if (this.left != null)
	  { this.left.setRange(rst.elemType());
	    childrenChanged = true;
	  }
	  this.type = new RelationType(null, rst.elemType());
	  break;
	}
	if (lrt == null) {
	  if (reportErrors) {
	    ErrorReporter.error(this.getLocation(),
	                        "lhs of "+this.op.toString()+
				" is not a relation");
	  }
	  if (rtype == null)
	  { if (this.right != null)
	    { this.right.setType(new SetType(null));
	      childrenChanged = true;
	    }
	    this.type = new RelationType(null, null);
	    break;
	  }
	  if (rst == null) {
	    if (reportErrors) {
	      ErrorReporter.error(this.getLocation(),
	                          "rhs of "+this.op.toString()+
				  " is not a set");
	    }
	    this.type = new RelationType(null, null);
	    break;
	  }
	  this.type = new RelationType(null, rst.elemType());
	  break;
	}
	if (rtype == null) {
	  if (this.right != null)
	  { this.right.setElemType(lrt.range());
	    childrenChanged = true;
	  }
	  RelationType reltype = lrt.copy();
	  reltype.setTotal(false);
	  reltype.setOnto(false);
	  this.type = reltype;
	  break;
	}
	if (rst == null)
	{ if (reportErrors) {
	    ErrorReporter.error(this.getLocation(),
				"rhs of "+this.op.toString()+" is not a set");
	  }
	  RelationType reltype = lrt.copy();
	  reltype.setTotal(false);
	  reltype.setOnto(false);
	  this.type = reltype;
	  break;
	}
	if (lrt.range() == null)
	{ if (rst.elemType() != null)
	  { this.left.setRange(rst.elemType());
	    childrenChanged = true;
	  }
	} else if (rst.elemType() == null)
	{ this.right.setElemType(lrt.range());
	  childrenChanged = true;
	} else if (reportErrors &&
		   !lrt.range().includes(rst.elemType()))
	{ ErrorReporter.error(this.getLocation(),
			      "Range of lhs of "+
			      this.op.toString()+
			      " disagrees with domain of rhs");
	}
	RelationType reltype = lrt.copy();
	reltype.setTotal(false);
	reltype.setOnto(false);
	this.type = reltype;
	break;
      }

	// If the right relation is total, the result is a copy of it with all its flags. Otherwise the
	// result takes the left's domain and range, is total if the left is, and is a function only
	// when both sides are.
	case sym.OVERRIDE: // override
	  if (ltype == null)
	  { if (rtype == null)
	    { if (this.left != null)
 	      { this.left.setType(new RelationType(null, null));
	      childrenChanged = true;
	      }
	      if (this.right != null)
 	      { this.right.setType(new RelationType(null, null));
	      childrenChanged = true;
	      }
	      this.type = new RelationType(null, null);
	      break;
	    }
	    if (rrt == null) {
	      if (reportErrors) {
	        ErrorReporter.error(this.getLocation(),
		                    "Rhs of override is not a relation");
	      }
	      if (this.left != null)
	      { this.left.setType(new RelationType(null, null));
	      childrenChanged = true;
	      }
	      this.type = new RelationType(null, null);
	      break;
	    }
	    if (this.left != null)
	    { this.left.setType(new RelationType(rrt.domain(), rrt.range()));
	    childrenChanged = true;
	    }
	    if (rrt.isTotal()) this.type = rrt.copy();
	    else this.type = new RelationType(rrt.domain(), rrt.range());
	    break;
	  }
	  if (lrt == null)
	  { if (reportErrors) {
	      ErrorReporter.error(this.getLocation(),
				  "Lhs of override is not a relation");
	    }
	    if (rtype == null)
	    { if (this.right != null)
	      { this.right.setType(new RelationType(null, null));
	      childrenChanged = true;
	      }
	      this.type = new RelationType(null, null);
	      break;
	    }
	    if (rrt == null) {
	      if (reportErrors) {
	        ErrorReporter.error(this.getLocation(),
	       	  	            "Rhs of override is not a relation");
	      }
	      this.type = new RelationType(null, null);
	      break;
	    }
	    if (rrt.isTotal()) this.type = rrt.copy();
	    else this.type = new RelationType(rrt.domain(), rrt.range());
	    break;
	  }
	  if (rtype == null)
	  { if (this.right != null)
	    { this.right.setType(new RelationType(lrt.domain(), lrt.range()));
	      childrenChanged = true;
	    }
	    RelationType reltype = new RelationType(lrt.domain(), lrt.range());
	    if (lrt.isTotal()){reltype.setTotal(true);}
	    this.type = reltype;
	    break;
	  }
	  if (rrt == null)
	  { if (reportErrors) {
	      ErrorReporter.error(this.getLocation(),
				  "Rhs of override is not a relation");
	    }
	    RelationType reltype = new RelationType(lrt.domain(), lrt.range());
	    if (lrt.isTotal()){reltype.setTotal(true);}
	    this.type = reltype;
	    break;
	  }
	  if (lrt.domain() == null)
	  { if (rrt.domain() != null)
	    { this.left.setDomain(rrt.domain());
	      childrenChanged = true;
	    }
	  } else if (rrt.domain() == null)
	  { this.right.setDomain(lrt.domain());
	    childrenChanged = true;
	  } else if (reportErrors &&
		     !lrt.domain().includes(rrt.domain()))
	  { ErrorReporter.error(this.getLocation(),
				  "Domains of lhs and rhs of override disagree");
	  }
	  if (lrt.range() == null)
	  { if (rrt.range() != null)
	    { this.left.setRange(rrt.range());
	      childrenChanged = true;
	    }
	  } else if (rrt.range() == null)
	  { this.right.setRange(lrt.range());
	    childrenChanged = true;
	  } else if (reportErrors &&
		     !lrt.range().includes(rrt.range()))
	  { ErrorReporter.error(this.getLocation(),
				  "Ranges of lhs and rhs of override disagree");
	  }
	  if (rrt.isTotal()) {
	      this.type = rrt.copy();
	  } else {
	      RelationType reltype = new RelationType(lrt.domain(), lrt.range());
	      if (lrt.isTotal()){reltype.setTotal(true);}
	      if (lrt.isFunction() && rrt.isFunction()) reltype.setFunction(true);
	      this.type = reltype;
	  }
	  break;

      // Composition links the left's range to the right's domain. The result runs from the left's
      // domain to the right's range.
      case sym.COMPOSE: // composition
      {
	if (ltype == null)
	{ if (rtype == null)
	  { if (this.left != null)
	    { this.left.setType(new RelationType(null, null));
	      childrenChanged = true;
	    }
	    if (this.right != null)
	    { this.right.setType(new RelationType(null, null));
	      childrenChanged = true;
	    }
	    this.type = new RelationType(null, null);
	    break;
	  }
	  if (rrt == null) {
	    if (this.left != null)
	    { this.left.setType(new RelationType(null, null));
	      childrenChanged = true;
	    }
	    this.type = new RelationType(null, null);
	    if (reportErrors) {
	      ErrorReporter.error(this.getLocation(),
				  "The rhs of a composition (" +
				  this.right.toString() +
				  ") is not a relation.");
	    }
	    break;
	  }
	  if (this.left != null)
	  { this.left.setRange(rrt.domain());
	    childrenChanged = true;
	  }
	  RelationType reltype = new RelationType(null, rrt.range());
	  if (rrt.isInjection())
	  { reltype.setInjection(true);
	  }
	  this.type = reltype;
	  break;
	}
	if (lrt == null)
	{ if (reportErrors) {
	    ErrorReporter.error(this.getLocation(),
				"The lhs of a composition (" +
				this.left.toString() +
				") is not a relation.");
	  }
	  if (rtype == null)
	  { if (this.right != null)
	    { this.right.setType(new RelationType(null, null));
	      childrenChanged = true;
	    }
	    this.type = new RelationType(null, null);
	    break;
	  }
	  if (rrt == null) {
	    this.type = new RelationType(null, null);
	    if (reportErrors) {
	      ErrorReporter.error(this.getLocation(),
				  "The rhs of a composition (" +
				  this.right.toString() +
				  ") is not a relation.");
	    }
	  }
	  break;
	}
	if (rtype == null)
	{ if (this.right != null)
	  { this.right.setDomain(lrt.range());
	    childrenChanged = true;
	  }
	  RelationType reltype = new RelationType(lrt.domain(), null);
	  if (lrt.isFunction())
	  { reltype.setFunction(true);
	  }
	  this.type = reltype;
	  break;
	}
	if (rrt == null)
	{ RelationType reltype = new RelationType(lrt.domain(), null);
	  if (lrt.isFunction())
	  { reltype.setFunction(true);
	  }
	  this.type = reltype;
	  if (reportErrors) {
	    ErrorReporter.error(this.getLocation(),
				"The rhs of a composition (" +
				this.right.toString() +
				") is not a relation.");
	  }
	  break;
	}
	// With both ends known, the check is that the right's domain includes the left's range, the
	// reverse direction from the checks in the set operators.
	if (lrt.range() == null)
	{ if (rrt.domain() != null)
	  { this.left.setRange(rrt.domain());
	    childrenChanged = true;
	  }
	} else if (rrt.domain() == null)
	{ this.right.setDomain(lrt.range());
	  childrenChanged = true;
	} else if (!rrt.domain().includes(lrt.range()) &&
		   reportErrors)
	{ ErrorReporter.error(this.getLocation(),
			      "Range of lhs is not compatible with domain of rhs for compose");
	}
	// Each of function, injection, totality and ontoness holds only when both operands have it.
	// Example: composing two total functions gives a total function.
	RelationType reltype = new RelationType(lrt.domain(), rrt.range());
	if (lrt.isFunction() && rrt.isFunction())
	{ reltype.setFunction(true);
	}
	if (lrt.isInjection() && rrt.isInjection())
	{ reltype.setInjection(true);
	}
	if (lrt.isTotal() && rrt.isTotal())
	{ reltype.setTotal(true);
	}
	if (lrt.isOnto() && rrt.isOnto())
	{ reltype.setOnto(true);
	}

	this.type = reltype;
	break;
      }

      // For the integer + and -, an unknown side is given the known side's IntType instance, and
      // that same instance becomes the result type. With both sides unknown, one fresh IntType is
      // passed to both and stored as the result. The errors in this case are reported whatever
      // reportErrors says.
      case sym.INT_PLUS:
      case sym.MINUS:
	if (ltype == null)
	{
	  if (rtype == null) {
	    IntType it = new IntType();
	    if (this.left != null)
	    { this.left.setType(it);
	    }
	    if (this.right != null)
	    { this.right.setType(it);
	    }
	    this.type = it;
	    break;
	  }
	  if (!rtype.isIntType())
	  { ErrorReporter.error(this.getLocation(),
				"rhs of "+this.op.toString()+" is not a number");
	    IntType it = new IntType();
	    if (this.left != null)
	    { this.left.setType(it);
	    }
	    this.type = it;
	    break;
	  }
	  IntType it = (IntType)rtype;
	  if (this.left != null)
	  { this.left.setType(it);
	    }
	  this.type = it;
	  break;
	}
	if (!ltype.isIntType())
	{ ErrorReporter.error(this.getLocation(),
			      "lhs of "+this.op.toString()+" is not a number");
	  if (rtype == null)
	  { this.type = new IntType();
	    break;
	  }
	  if (!rtype.isIntType())
	  { ErrorReporter.error(this.getLocation(),
				"rhs of "+this.op.toString()+" is not a number");
	    this.type = new IntType();
	    break;
	  }
	  this.type = rtype;
	  break;
	}
	if (rtype == null)
	{ if (this.right != null)
	  { this.right.setType(ltype);
 	  }
	  this.type = ltype;
	  break;
  	}
	if (!rtype.isIntType())
	{ ErrorReporter.error(this.getLocation(),
			      "rhs of "+this.op.toString()+" is not a number");
	  this.type = ltype;
	  break;
	}
	// With both sides numeric, the two scalar types are unified and the left's becomes the result.
	lgt.unify(rgt);
	this.type = lgt;
  	break;

      default:
	ErrorReporter.internalError(this.getLocation(),
				    "Unexpected op in BinaryTerm.computeType");
	break;
      }
      // Any operand retyped during this pass can change what its getType() returns, so the whole
      // computation runs again from the new operand types. The rerun passes false so errors
      // already reported in this pass are not reported a second time.
      if (childrenChanged)
      { this.computeType(false);
      }
    }
    catch (TypeConflict tc) {
      // A TypeConflict from any operand update ends the pass and is reported at this term's
      // location. this.type keeps whatever was last assigned before the throw, and the rerun does
      // not happen.
      ErrorReporter.error(this.getLocation(), tc);
    }
  }

  /**
   * Merges the types in the context of the given hashtable
   * mapping variables to types and the Partitioning of the types.
   * @param varTypes a mapping of variable names to types
   * @param merges the partitioning of types that should be merged
   * @return the result of the type merger
   */
  public Type mergeTypes(Hashtable varTypes, Partitioning merges) {
    // This computes the type from the operands' merged types, which are always computed first, and
    // records in merges which scalar types must end up the same. Null means the operand shapes are
    // unknown or do not fit the operator.
    Type ltype = null;
    Type rtype = null;
    ScalarType lgt = null;
    ScalarType rgt = null;
    SetType lst = null;
    SetType rst = null;
    RelationType lrt = null;
    RelationType rrt = null;

    if(this.left != null)
    { ltype = this.left.mergeTypes(varTypes, merges);
      if (ltype != null)
      { if (ltype.isScalarType())
	{ lgt = (ScalarType) ltype;
	} else if (ltype.isSet())
	{ lst = (SetType)ltype;
	} else if (ltype.isRelation())
	{ lrt = (RelationType)ltype;
	}
      }
    }
    if(this.right != null)
    { rtype = this.right.mergeTypes(varTypes, merges);
      if (rtype != null)
      { if (rtype.isScalarType())
	{ rgt = (ScalarType) rtype;
	} else if (rtype.isSet())
	{ rst = (SetType)rtype;
	} else if (rtype.isRelation())
	{ rrt = (RelationType)rtype;
	}
      }
    }

    boolean childrenChanged = false;

    switch (this.op.symbol)
    {
      case sym.UNION:
      case sym.INTER:
      case sym.DIFF:
	// Sets are checked before relations. For two relations the domains are joined, and so are the
	// ranges.
	if (lst != null)
	{ if (rst == null)
	  { return null;
	  }
	  if (lst.elemType() != null && rst.elemType() != null)
	  { merges.join(lst.elemType(), rst.elemType());
	  }
	  return lst;
	}
	if (lrt != null)
	{ if (rrt == null)
	  { return null;
	  }
	  if (lrt.domain() != null && rrt.domain() != null)
	  { merges.join(lrt.domain(), rrt.domain());
	  }
	  if (lrt.range() != null && rrt.range() != null)
	  { merges.join(lrt.range(), rrt.range());
	  }
	  return lrt;
	}
	return null;

      case sym.DOT:
	if (lrt == null)
	{ return null;
	}
	// Application joins the domain with the argument. A scalar argument yields the range, and a
	// set argument yields a set of the range.
	if (rgt != null)
        { if (lrt.domain() != null) { merges.join(lrt.domain(), rgt); }
	  return lrt.range();
	}
	if (rst != null) {
	  if (lrt.domain() != null && rst.elemType() != null)
  	  { merges.join(lrt.domain(), rst.elemType());
	  }
	  return new SetType(lrt.range());
	}
	return null;

      case sym.DRES:
      case sym.DSUB:
	if (lrt == null)
	{ return null;
	}
	if (rst == null)
	{ return null;
	}
	if (lrt.domain() != null && rst.elemType() != null)
	{ merges.join(lrt.domain(), rst.elemType());
	}
	return lrt;

      case sym.RRES:
      case sym.RSUB:
	if (lrt == null)
	{ return null;
	}
	if (rst == null)
	{ return null;
	}
	if (lrt.range() != null && rst.elemType() != null)
	{ merges.join(lrt.range(), rst.elemType());
	}
	return lrt;

      case sym.OVERRIDE:
	if (lrt == null)
	{ return null;
	}
	if (rrt == null)
	{ return null;
	}
	if (lrt.domain() != null && rrt.domain() != null)
	{ merges.join(lrt.domain(), rrt.domain());
	}
	if (lrt.range() != null && rrt.range() != null)
	{ merges.join(lrt.range(), rrt.range());
	}
	return lrt;

      case sym.COMPOSE:
	if (ltype == null)
	{ return null;
	}
	if (lrt == null)
	{ return null;
	}
	if (rtype == null)
	{ return null;
	}
	if (rrt == null)
	{ return null;
	}
	// Composition joins the left's range with the right's domain, matching the link checked in
	// computeType.
	if (lrt.range() != null && rrt.domain() != null)
	{ merges.join(lrt.range(), rrt.domain());
	}
	return new RelationType(lrt.domain(), rrt.range());

      case sym.INT_PLUS:
      case sym.MINUS:
	// An unknown left passes the right's type through, while an unknown right yields null.
	if (ltype == null)
	{ return rtype;
	}
	if (!ltype.isIntType())
	{ return null;
	}
	if (rtype == null)
	{ return null;
	}
	if (!rtype.isIntType())
	{ return null;
	}
	return ltype;

      default:
	ErrorReporter.internalError(this.getLocation(),
				    "Unexpected op in BinaryTerm.mergeTypes");
	return null;
      }
  }

  /**
   * An estimate of the total cardinality of this term.
   * @param scope a scope used to determine the number of
   * possible values of the term
   * @return an estimate of the total cardinality of this term
   */
  public double estCard(Scope scope) {
    // The estimate is cached in _estCard, and a negative value means it has not been computed.
    // clearEstimates must run after the scope or any operand changes. The formulas treat the
    // operands' members as spread independently over the nv possible values.
    long nv;
    if (this._estCard < 0.0) {
      switch (this.op.symbol) {
        case sym.UNION:
            if (this.getType().isSet()) {
                SetType st = (SetType)this.getType();
                nv = st.elemType().numValues(scope);
                this._estCard = this.left.estCard(scope);
                // Right members not already in the left are added, and the sum is capped at nv.
                // Example: left 4, right 6, nv 10 gives 4 + 6 * (1 - 0.4) = 7.6.
                this._estCard += this.right.estCard(scope)*(1-this._estCard/nv);
                if (this._estCard > nv) this._estCard = nv;
            } else {
		RelationType rt = (RelationType)this.getType();
		nv = rt.domain().numValues(scope);
                long nv2 = rt.range().numValues(scope);
                this._estCard = this.left.estCard(scope);
                // Relations count possible pairs as nv * nv2. Example: a domain of 3 and a range
                // of 4 give 12 pairs.
                this._estCard += this.right.estCard(scope)*(1-this._estCard/(nv*nv2));
                if (this._estCard > nv*nv2) this._estCard = nv*nv2;
            }
            break;
        case sym.INTER:
            if (this.getType().isSet()) {
                SetType st = (SetType)this.getType();
                nv = st.elemType().numValues(scope);
                this._estCard = this.left.estCard(scope);
                // Example: left 4, right 6, nv 10 gives 4 * 6 / 10 = 2.4.
                this._estCard *= this.right.estCard(scope)/nv;
                if (this._estCard > nv || this._estCard < 0) {
		    this._estCard = nv;
		}
            } else {
                RelationType rt = (RelationType)this.getType();
                nv = rt.domain().numValues(scope);
		long nv2 = rt.range().numValues(scope);
                this._estCard = this.left.estCard(scope);
                this._estCard *= this.right.estCard(scope)/(nv*nv2);
                if (this._estCard > nv*nv2 || this._estCard < 0) {
		    this._estCard = nv*nv2;
		}
            }
            break;
        case sym.DIFF:
            if (this.getType().isSet()) {
                SetType st = (SetType)this.getType();
                nv = st.elemType().numValues(scope);
                this._estCard = this.left.estCard(scope);
                // Example: left 4, right 6, nv 10 gives 4 - 6 * 4 / 10 = 1.6.
                this._estCard -= this.right.estCard(scope)*this._estCard/nv;
                if (this._estCard > nv || this._estCard < 0){
		    this._estCard = nv;
		}
            } else {
                RelationType rt = (RelationType)this.getType();
                nv = rt.domain().numValues(scope);
                long nv2 = rt.range().numValues(scope);
                this._estCard = this.left.estCard(scope);
                this._estCard -= this.right.estCard(scope)*this._estCard/(nv*nv2);
                if (this._estCard > nv*nv2 || this._estCard < 0) {
		  this._estCard = nv*nv2;
		}
            }
            break;
        case sym.COMPOSE:
        { RelationType rt = (RelationType)this.right.getType();
	    nv = rt.domain().numValues(scope);
	    // average number of images per domain value of the rhs
	    double edges = this.right.estCard(scope)/nv;
	    rt = (RelationType)this.getType();
	    nv = rt.range().numValues(scope);
	    this._estCard = this.left.estCard(scope)
	      * Math.pow(1.0 - edges/nv, this.left.estCard(scope)/this.left.estDomCard(scope))
	      * edges;
            break;
        }
        case sym.DRES:
        { RelationType rt = (RelationType)this.getType();
	    nv = rt.domain().numValues(scope);
            // The left's pairs are scaled by the share of domain values in the right set. Example:
            // left 20, right 2, nv 10 gives 4 for <: and 20 * 0.8 = 16 for <;.
            this._estCard = this.left.estCard(scope) * (this.right.estCard(scope)/nv);
            break;
        }
        case sym.DSUB:
	{ RelationType rt = (RelationType)this.getType();
	    nv = rt.domain().numValues(scope);
	    this._estCard = this.left.estCard(scope) * (1-(this.right.estCard(scope)/nv));
            break;
        }
        case sym.RRES:
        { RelationType rt = (RelationType)this.getType();
	    nv = rt.range().numValues(scope);
	    this._estCard = this.left.estCard(scope) * (this.right.estCard(scope)/nv);
            break;
        }
        case sym.RSUB:
        { RelationType rt = (RelationType)this.getType();
            nv = rt.range().numValues(scope);
            this._estCard = this.left.estCard(scope) * (1-(this.right.estCard(scope)/nv));
            break;
        }
        case sym.DOT:
	  // A set argument gives the left's pairs per domain value times the argument's size, capped
	  // at the range size. A scalar argument counts as 1.
	  if (this.right.getType().isSet()) {
              RelationType rt = (RelationType)this.left.getType();
              nv = rt.domain().numValues(scope);
              this._estCard = this.left.estCard(scope)/nv * this.right.estCard(scope);
              nv = rt.range().numValues(scope);
              if (this._estCard > nv || this._estCard < 0) { this._estCard = nv; }
	    }
            else {
              this._estCard = 1;
            } 
            break;
        case sym.OVERRIDE:
            {
              RelationType rt = (RelationType)this.getType();
              nv = rt.domain().numValues(scope);
              // The result is the right's pairs plus the left's pairs scaled by the product of
              // both domain fractions over nv * nv.
              this._estCard = this.right.estCard(scope)
                + this.left.estCard(scope) * (this.left.estDomCard(scope) * this.right.estDomCard(scope) / (nv * nv));
            }
            break;
        default:
            this._estCard = 1;
        }
    }
    return this._estCard;
  }

  /**
   * An estimate of the total domain associated with this term.
   * @param scope a scope used to determine the number of
   * possible values of the term
   * @return estimate of the total domain associated with this term
   */
  public double estDomCard(Scope scope) {
    // The estimate is cached in _estDomCard. Non-relation types give 0, and results are clamped to
    // between 0 and the domain size.
    long nv;
    if (this._estDomCard < 0.0) {
      switch (this.op.symbol) {
        case sym.UNION:
            if (this.getType().isRelation()) {
                RelationType rt = (RelationType)this.getType();
                nv = rt.domain().numValues(scope);
                this._estDomCard = this.left.estDomCard(scope);
                // Example: left 3, right 2, nv 6 gives 3 + 2 * (1 - 0.5) = 4.
                this._estDomCard += this.right.estDomCard(scope) * (1-this.left.estDomCard(scope)/nv);
                if (this._estDomCard > nv) this._estDomCard = nv;
                else if (this._estDomCard < 0) this._estDomCard = 0;
             }
	    else { this._estDomCard = 0; }
            break;
        case sym.INTER:
            if (this.getType().isRelation()) {
                RelationType rt = (RelationType)this.getType();
                nv = rt.domain().numValues(scope);
		rt.range().numValues(scope);
                this._estDomCard = this.left.estDomCard(scope);
                this._estDomCard *= this.right.estDomCard(scope)/nv;
                if (this._estDomCard > nv) this._estDomCard = nv;
                else if (this._estDomCard < 0) this._estDomCard = 0;
            }
	    else { this._estDomCard = 0; }
            break;
        case sym.DIFF:
            if (this.getType().isRelation()) {
                RelationType rt = (RelationType)this.getType();
                nv = rt.domain().numValues(scope);
                rt.range().numValues(scope);
                this._estDomCard = this.left.estDomCard(scope);
                this._estDomCard -= this.right.estDomCard(scope)*(this.left.estDomCard(scope)/nv);
                if (this._estDomCard > nv) this._estDomCard = nv;
                else if (this._estDomCard < 0) this._estDomCard = 0;
            }
	    else { this._estDomCard = 0; }
            break;
        case sym.COMPOSE:
	{ RelationType rt = (RelationType)this.right.getType();
            /* domain of the right must match range of the left */
            long nv2 = rt.domain().numValues(scope);
            rt = (RelationType)this.left.getType();
            nv = rt.range().numValues(scope);
            this._estDomCard = this.left.estDomCard(scope);
            // The left's domain estimate is scaled by how much of the right's domain is covered,
            // then capped by the left's domain size.
            this._estDomCard *= this.right.estDomCard(scope)/nv2;
            nv = rt.domain().numValues(scope);
            if (this._estDomCard > nv) this._estDomCard = nv;
            else if (this._estDomCard < 0) this._estDomCard = 0;
            break;
        }
        case sym.DRES:
        { RelationType rt = (RelationType)this.getType();
            nv = rt.domain().numValues(scope);
            this._estDomCard = this.left.estDomCard(scope);
            // The right operand is a set here, so its own estCard is used rather than a domain
            // estimate.
            this._estDomCard *= this.right.estCard(scope)/nv;
            if (this._estDomCard > nv) this._estDomCard = nv;
            else if (this._estDomCard < 0) this._estDomCard = 0;
            break;
        }
        case sym.RRES:
        { RelationType rt = (RelationType)this.getType();
            nv = rt.range().numValues(scope);
            this._estDomCard = this.left.estDomCard(scope);
            this._estDomCard *= this.right.estCard(scope)/nv;
            nv = rt.domain().numValues(scope);
            if (this._estDomCard > nv) this._estDomCard = nv;
            else if (this._estDomCard < 0) this._estDomCard = 0;
            break;
        }
        case sym.DSUB:
        { RelationType rt = (RelationType)this.getType();
            nv = rt.domain().numValues(scope);
            this._estDomCard = this.left.estDomCard(scope);
            this._estDomCard *= 1 - this.right.estCard(scope)/nv;
            if (this._estDomCard > nv) this._estDomCard = nv;
            else if (this._estDomCard < 0) this._estDomCard = 0;
            break;
        }
        case sym.RSUB:
        { RelationType rt = (RelationType)this.getType();
            long nv2 = rt.range().numValues(scope);
            this._estDomCard = this.left.estDomCard(scope);
            this._estDomCard *= 1 - this.right.estCard(scope)/nv2;
            nv = rt.domain().numValues(scope);
            if (this._estDomCard > nv) this._estDomCard = nv;
            else if (this._estDomCard < 0) this._estDomCard = 0;
            break;
        }
        case sym.OVERRIDE:
            { RelationType rt = (RelationType)this.getType();
                nv = rt.domain().numValues(scope);
                this._estDomCard = this.left.estDomCard(scope);
                this._estDomCard += this.right.estDomCard(scope) * (1-this.left.estDomCard(scope)/nv);
                if (this._estDomCard > nv) this._estDomCard = nv;
                else if (this._estDomCard < 0) this._estDomCard = 0;
                break;
            }
         default:
            this._estDomCard = 0;
        }
    }
    return this._estDomCard;
  }

  /**
   * An estimate of the total range associated with this term.
   * @param scope a scope used to determine the number of
   * possible values of the term
   * @return an estimate of the total range associated with this term
   */
  public double estRanCard(Scope scope) {
    // The estimate is cached in _estRanCard. Non-relation types give 0, and results are clamped to
    // between 0 and the range size.
    long nv2;
    if (this._estRanCard < 0.0) {
      switch (this.op.symbol) {
        case sym.UNION:
            if (this.getType().isRelation()) {
                RelationType rt = (RelationType)this.getType();
                nv2 = rt.range().numValues(scope);
                this._estRanCard = this.left.estRanCard(scope);
                this._estRanCard += this.right.estRanCard(scope)*(1-this.left.estRanCard(scope)/nv2);
                if (this._estRanCard > nv2) this._estRanCard = nv2;
                else if (this._estRanCard < 0) this._estRanCard = 0;
            }
	    else { this._estRanCard = 0; }
             break;
        case sym.INTER:
            if (this.getType().isRelation()) {
		RelationType rt = (RelationType)this.getType();
		nv2 = rt.range().numValues(scope);
		this._estRanCard = this.left.estRanCard(scope);
		this._estRanCard *= this.right.estRanCard(scope)/nv2;
		if (this._estRanCard > nv2) this._estRanCard = nv2;
		else if (this._estRanCard < 0) this._estRanCard = 0;
            }
	    else { this._estRanCard = 0; }
            break;
        case sym.DIFF:
            if (this.getType().isRelation()) {
		RelationType rt = (RelationType)this.getType();
		nv2 = rt.range().numValues(scope);
		this._estRanCard = this.left.estRanCard(scope);
		this._estRanCard -= this.right.estRanCard(scope)*(this.left.estRanCard(scope)/nv2);
		if (this._estRanCard > nv2) this._estRanCard = nv2;
		else if (this._estRanCard < 0) this._estRanCard = 0;
            }
	    else { this._estRanCard = 0; }
            break;
        case sym.COMPOSE:
        { /* domain of the right must match range of the left */
            RelationType rt = (RelationType)this.left.getType();
            long nv = rt.range().numValues(scope); 
            rt = (RelationType)this.right.getType();
            nv2 = rt.domain().numValues(scope);
            // The right's range estimate is scaled by the share of the left's range that is
            // covered, then capped by the right's range size.
            this._estRanCard = this.right.estRanCard(scope);
            this._estRanCard *= this.left.estRanCard(scope)/nv;
            nv2 = rt.range().numValues(scope);
            if (this._estRanCard > nv2) this._estRanCard = nv2;
            else if (this._estRanCard < 0) this._estRanCard = 0;
            break;
        }
        case sym.DRES:
        { RelationType rt = (RelationType)this.getType();
            long nv = rt.domain().numValues(scope);
            this._estRanCard = this.left.estRanCard(scope);
            this._estRanCard *= this.right.estCard(scope)/nv;
            nv2 = rt.range().numValues(scope);
            if (this._estRanCard > nv2) this._estRanCard = nv2;
            else if (this._estRanCard < 0) this._estRanCard = 0;
            break;
        }
        case sym.DSUB:
        { RelationType rt = (RelationType)this.getType();
            long nv = rt.domain().numValues(scope);
            this._estRanCard = this.left.estRanCard(scope);
            this._estRanCard *= 1 - this.right.estCard(scope)/nv;
            nv2 = rt.range().numValues(scope);
            if (this._estRanCard > nv2) this._estRanCard = nv2;
            else if (this._estRanCard < 0) this._estRanCard = 0;
            break;
        }
        case sym.RRES:
        { RelationType rt = (RelationType)this.getType();
            nv2 = rt.range().numValues(scope);
            this._estRanCard = this.left.estRanCard(scope);
            this._estRanCard *= this.right.estCard(scope)/nv2;
            if (this._estRanCard > nv2) this._estRanCard = nv2;
            else if (this._estRanCard < 0) this._estRanCard = 0;
            break;
        }
        case sym.RSUB:
        { RelationType rt = (RelationType)this.getType();
            nv2 = rt.range().numValues(scope);
            this._estRanCard = this.left.estRanCard(scope);
            this._estRanCard *= 1 - this.right.estCard(scope)/nv2;
            if (this._estRanCard > nv2) this._estRanCard = nv2;
            else if (this._estRanCard < 0) this._estRanCard = 0;
            break;
        }
        case sym.OVERRIDE:
            {
		RelationType rt = (RelationType)this.getType();
                long nv = rt.range().numValues(scope);
                this._estRanCard = this.left.estRanCard(scope);
                this._estRanCard += this.right.estRanCard(scope) * (1-this.left.estRanCard(scope)/nv);
                if (this._estRanCard > nv) this._estRanCard = nv;
                else if (this._estRanCard < 0) this._estRanCard = 0;
                break;
            }
         default:
            this._estRanCard = 0;
        }
    }
    return this._estRanCard;
  }

  /**
   * Clears the cached estimates of this term and its subterms.
   */
  public void clearEstimates() {
    // Operands are cleared as well as this term, because every cached estimate here is computed
    // from the operands' estimates.
    this.left.clearEstimates();
    this.right.clearEstimates();
    super.clearEstimates();
  }
}
