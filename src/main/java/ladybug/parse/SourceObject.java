package ladybug.parse;

/** A parsed object that remembers where it came from in the source text.
  * Terms, formulas, schemas and maplets all keep their location here.
  */
public class SourceObject {

    /** The location of the object in the source text. Never null: an
      * unknown location is <code>SourceLoc.noLoc</code>, since callers
      * merge locations without checking for null. Subclasses in this
      * package assign it directly. */
    protected SourceLoc location;

    /** Construct an object with an unknown location; the subclass may set
      * <code>location</code> afterwards. */
    public SourceObject() {
        location = SourceLoc.noLoc;
    } // SourceObject()

    /** Construct an object at the given location (null is taken as unknown). */
    public SourceObject(SourceLoc loc) {
        location = (loc == null) ? SourceLoc.noLoc : loc;
    } // SourceObject(SourceLoc)

    /** Return the location of the object in the source text. */
    public SourceLoc getLocation() {
        return location;
    } // getLocation

} // SourceObject
