package ladybug.parse;

import java.util.Enumeration;
import java.util.Vector;

/** An ordered list of schemas: the schemas of a specification, in file
  * order, or the schemas referenced by a schema.
  */
public class SchemaList {

    private Vector schemas;

    /** Construct an empty list. */
    public SchemaList() {
        schemas = new Vector();
    } // SchemaList()

    /** Append a schema to the list. */
    public void addSchema(Schema s) {
        schemas.addElement(s);
    } // addSchema

    /** True if this very schema is in the list. */
    public boolean contains(Schema s) {
        // Vector.contains uses equals, which Schema leaves as identity.
        return schemas.contains(s);
    } // contains

    /** The schemas in insertion order. */
    public Enumeration elements() {
        return schemas.elements();
    } // elements

} // SchemaList
