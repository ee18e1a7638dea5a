package ladybug.parse;

import java.util.Vector;

/**
 * The type of a set that is one part of a partition: <code>x1, ..., xk : part A</code>
 * declares sets x1..xk that split A into disjoint parts. Each part has a tag (0, 1, ... in
 * declaration order). A hidden partition function, a variable of the declaring schema whose
 * relation type (tags &lt;-&gt; A, injective and onto) answers <code>isPartitioning()</code>,
 * maps each tag to the elements of its part, so part xi equals the image of {i} under it.
 * <p>
 * All parts of a partition share its tags and partition function. Each variable sees the
 * partition through its own view of this type, which finds the copy of the partition
 * function that belongs to the variable's schema (and its primed or intermediate twin for a
 * primed or intermediate part), since schemas copy their variables when they are imported.
 */
public final class PartitionType extends SetType {

  /** What the parts of one partition share. */
  private static class Partition {
    Schema owner;
    Variable partFunction;
    RelationType partFunctionType;
    Vector members = new Vector();
  } // Partition

  private Partition part;
  /** The schema this view belongs to, and the suffix of twins ("'" or "#n"), else "". */
  private Schema schema;
  private String suffix;

  /**
   * Start a new partition of <i>elem</i> in schema <i>owner</i>, and define its partition
   * function there (named after the element type, e.g. Node_part). A variable of that name
   * that the schema declares itself as a relation onto <i>elem</i> (which is how a printed
   * partition reads back) becomes the partition function. Errors are reported at <i>loc</i>.
   * The parts are then created with this type and registered with <code>addMember</code>.
   */
  public PartitionType(ScalarType elem, Schema owner, SourceLoc loc) {
    super(elem);
    part = new Partition();
    part.owner = owner;
    schema = owner;
    suffix = "";
    part.partFunctionType = new RelationType(null, elem, false, true, false, true, true);
    if (owner == null)
      return;

    String base = ((elem == null) ? "Elem" : elem.getName()) + "_part";
    for (int n = 1; ; n++) {
      String name = (n == 1) ? base : base + n;
      Variable v = owner.findVar(name);
      if (v == null) {
        try {
          part.partFunction = new Variable(name, part.partFunctionType, owner, loc);
          owner.defineVar(part.partFunction);
        } catch (ParseError e) {
          ErrorReporter.error(loc, e);
        }
        return;
      }
      if (v.originallyDefinedAs() == null && v.getType() != null
          && v.getType().isRelation()
          && !((RelationType) v.getType()).isPartitioning()
          && (((RelationType) v.getType()).range() == null
              || ((RelationType) v.getType()).range().equiv(elem))) {
        v.setType(part.partFunctionType);
        part.partFunction = v;
        return;
      }
    }
  }

  /** A view of partition <i>p</i> for schema <i>s</i>. */
  private PartitionType(PartitionType p, Schema s, String sfx) {
    super(p.elemType());
    part = p.part;
    schema = s;
    suffix = sfx;
  }

  /**
   * Register part <i>v</i> and return its tag. The tags run 0, 1, ... in the order the parts
   * are added.
   * @exception VarConflict Thrown if the partition has a part of that name already.
   * @exception TypeConflict Thrown if the tags cannot be extended.
   */
  public int addMember(Variable v) throws TypeConflict, VarConflict {
    for (int i = 0; i < part.members.size(); i++) {
      if (((Variable) part.members.elementAt(i)).getName().equals(v.getName()))
        throw new VarConflict(v, "duplicate part %1 of a partition");
    }
    part.members.addElement(v);
    int n = part.members.size();
    part.partFunctionType.setDomain(new IntType(0, n - 1));
    return n - 1;
  }

  /**
   * The tag of part <i>v</i>, which may also be a copy or a twin of a part; null if it is
   * none.
   */
  public Integer getTagValue(Variable v) {
    Variable c = v;
    while (c != null) {
      Variable u = c.unprime();
      for (int i = 0; i < part.members.size(); i++) {
        Variable m = (Variable) part.members.elementAt(i);
        if (m == u || m.getName().equals(u.getName()))
          return new Integer(i);
      }
      c = u.originallyDefinedAs();
    }
    return null;
  }

  /** The partition function as seen from this view's schema. */
  public Variable partFunction() {
    Variable pf = part.partFunction;
    if (pf == null || schema == null || (schema == part.owner && suffix.length() == 0))
      return pf;
    Variable v = schema.findVar(pf.getName() + suffix);
    if (v == null && suffix.length() > 0)
      v = schema.findVar(pf.getName());
    return (v != null) ? v : pf;
  }

  /** The type of the tags: the integers 0 to the number of parts minus one. */
  public ScalarType partitionType() {
    return part.partFunctionType.domain();
  }

  public boolean isPartition() {
    return true;
  }

  public String toString() {
    return "part " + componentString(elemType());
  }

  /** This partition seen from schema <i>s</i>, for a twin with suffix <i>sfx</i>. */
  PartitionType viewFor(Schema s, String sfx) {
    if (sfx == null)
      sfx = "";
    if (s == schema && sfx.equals(suffix))
      return this;
    return new PartitionType(this, s, sfx);
  }
} // PartitionType
