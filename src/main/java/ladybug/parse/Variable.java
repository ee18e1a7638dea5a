package ladybug.parse;

import java.util.Hashtable;

/**
 * A variable of a schema. Each schema has its own variable objects: importing or copying a
 * schema copies its variables (<code>copyForSchema</code>), and the copies remember the
 * variable they came from (<code>originallyDefinedAs</code>). A state variable of a transition
 * has a primed twin x' (<code>prime()</code>) for its after-state, and a schema composition
 * adds intermediate twins (<code>createIntermed</code>) for the state between the two steps.
 * Twins are created once and cached, so that each stands for exactly one object; they share the
 * type of their base variable. Variables keep object identity: they are hash keys and are
 * compared with ==.
 */
public class Variable extends SourceObject {
  private String name;
  private Type type;
  private Schema schema;
  private boolean isConst;
  private boolean isParam;

  /** For a primed or intermediate twin, the base variable; null otherwise. */
  private Variable base;
  private boolean isPrime;
  private boolean isIntermed;
  /** What the twin appends to its base's name: "'" or "#n". */
  private String suffix;

  /** The primed twin, once created. */
  private Variable primed;
  /** The intermediate twins, by composition number. */
  private Hashtable intermeds;
  /** The variable this one was copied from, or null if it was defined here. */
  private Variable original;

  /** A twin's own view of a partition type of its base, and the base type it was made for. */
  private Type viewOf;
  private PartitionType view;

  /**
   * Create a variable of schema <i>schema</i> (which may be null). The variable does not
   * register itself: Schema.defineVar does.
   * @exception ParseError Thrown if the name is missing.
   */
  public Variable(String name, Type type, Schema schema, SourceLoc loc)
  throws ParseError {
    super(loc);
    if (name == null || name.length() == 0)
      throw new ParseError("a variable needs a name");
    this.name = name;
    this.schema = schema;
    this.type = bind(type);
  }

  /** A twin (primed or intermediate) of base <i>b</i>. */
  private Variable(Variable b, String extra, boolean primeTwin) {
    super(b.getLocation());
    base = b;
    suffix = extra;
    name = b.getName() + extra;
    schema = b.getSchema();
    isPrime = primeTwin;
    isIntermed = !primeTwin;
  }

  /** A copy of <i>v</i> for schema <i>s</i>, named with <i>extra</i> appended. */
  private Variable(Variable v, Schema s, String extra) {
    super(v.getLocation());
    name = v.getName() + extra;
    schema = s;
    isConst = v.isConst;
    isParam = v.isParam;
    original = (v.original != null) ? v.original : v;
    type = bind(v.getType());
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return getName();
  }

  /**
   * The type, null if untyped. A twin has the type of its base, except that a partition type
   * is seen through a view that finds the twin's own partition function.
   */
  public Type getType() {
    if (base == null)
      return type;
    Type bt = base.getType();
    if (bt == null || !bt.isPartition())
      return bt;
    if (viewOf != bt) {
      view = ((PartitionType) bt).viewFor(schema, suffix);
      viewOf = bt;
    }
    return view;
  }

  /** Replace the type; a twin changes the type of its base. */
  public void setType(Type t) {
    if (base != null)
      base.setType(t);
    else
      type = bind(t);
  }

  public Schema getSchema() {
    return schema;
  }

  public boolean isConst() {
    return (base != null) ? base.isConst() : isConst;
  }

  /** Whether makeConst is still possible: only while no primed twin exists. */
  public boolean isConstable() {
    return base == null && primed == null;
  }

  public void makeConst() {
    isConst = true;
  }

  public boolean isParam() {
    return isParam;
  }

  /** Mark the variable as a parameter of a transition. */
  public void makeParam() {
    isParam = true;
  }

  public boolean isPrime() {
    return isPrime;
  }

  public boolean isIntermed() {
    return isIntermed;
  }

  /** A state variable that priming changes: not const, no parameter and no twin. */
  public boolean isPrimable() {
    return base == null && !isConst && !isParam;
  }

  /**
   * The primed twin, named with a "'" appended, created once. A primed variable is its own
   * prime; an intermediate one gives the prime of its base.
   */
  public Variable prime() {
    if (isPrime)
      return this;
    if (base != null)
      return base.prime();
    if (primed == null)
      primed = new Variable(this, "'", true);
    return primed;
  }

  /** The base variable of a twin, or the variable itself. */
  public Variable unprime() {
    return (base != null) ? base : this;
  }

  /**
   * The intermediate twin for schema composition number <i>compositionNum</i>, named
   * name#compositionNum and created once per number.
   */
  public Variable createIntermed(int compositionNum) {
    if (base != null)
      return base.createIntermed(compositionNum);
    if (intermeds == null)
      intermeds = new Hashtable();
    Integer key = new Integer(compositionNum);
    Variable v = (Variable) intermeds.get(key);
    if (v == null) {
      v = new Variable(this, "#" + compositionNum, false);
      intermeds.put(key, v);
    }
    return v;
  }

  /**
   * A copy of this variable for schema <i>s</i>, with the same name, type, location and
   * flags. A twin's copy is the twin of its base's copy: the base variable of that name in
   * <i>s</i> if there is one.
   */
  public Variable copyForSchema(Schema s) {
    if (base != null) {
      Variable b = (s == null) ? null : s.findVar(base.getName());
      if (b == null)
        b = base.copyForSchema(s);
      if (isPrime)
        return b.prime();
      return b.createIntermed(intermedNumber());
    }
    return new Variable(this, s, "");
  }

  /** The same as copyForSchema(s), with <i>nameExtra</i> appended to the name. */
  public Variable copyForSchema(Schema s, String nameExtra) {
    if (nameExtra == null || nameExtra.length() == 0)
      return copyForSchema(s);
    return new Variable(this, s, nameExtra);
  }

  /**
   * The variable this one was copied from, null if it is defined in its own schema. Twins
   * answer for their base.
   */
  public Variable originallyDefinedAs() {
    return (base != null) ? base.originallyDefinedAs() : original;
  }

  // ---- Helper functions ---

  /** The composition number of an intermediate twin. */
  private int intermedNumber() {
    try {
      return Integer.parseInt(suffix.substring(1));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** A partition type seen from this variable's schema. */
  private Type bind(Type t) {
    if (t != null && t.isPartition() && schema != null)
      return ((PartitionType) t).viewFor(schema, "");
    return t;
  }
} // Variable
