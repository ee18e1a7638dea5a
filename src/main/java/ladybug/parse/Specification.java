package ladybug.parse;

import java.io.File;
import java.util.Enumeration;

/** Representation of a parsed specification.
  */
public class Specification {

    private File _file;
    private TypeList _types;
    private SchemaList _schemas;

    public Specification (File file, TypeList types, SchemaList schemas) {
        _file = file;
        _types = types;
        _schemas = schemas;

        /* Give each type the shortest prefix of its name that no other
         * type name shares (or the whole name if there is none). */
        Enumeration en = types();
        // For each type, grow the prefix one character at a time until no other type's name starts
        // with it. Example: with "Person" and "Place", "P" is shared and "Pe" is not, so Person
        // gets "pe". Cost grows as types × types × name length.
        while (en.hasMoreElements()) {
            GivenType gt = (GivenType) en.nextElement();
            String name = gt.getName();
            String prefix = "";
            int len = 1;
            // If every prefix is shared, the loop ends with the whole name, so "Pe" beside
            // "Person" keeps "Pe". An empty name leaves the prefix "".
            while (len <= name.length()) {
                prefix = name.substring(0, len);
                Enumeration en2 = types();
                boolean match = false;
                while (!match && en2.hasMoreElements()) {
                    GivenType g2 = (GivenType) en2.nextElement();
                    // This is an identity test, so a different type object with an identical name
                    // still counts as a match.
                    if (g2 != gt) 
                        {  String n2 = g2.getName();
                           // The length check keeps substring in range for names shorter than the
                           // prefix.
                           if ((len <= n2.length()) 
                				&& prefix.equals(n2.substring(0,len)))
                               match = true;
                        } //endif
                } //endwhile
                if (match) { len++; }  // any match
                else { break; }
            } //endwhile
            // Matching above is case-sensitive; only the stored prefix is lowercased.
            gt.setPrefix(prefix.toLowerCase());
        } } //endwhile, public Specification()

    /** Return the enumeration of given types. */
    public Enumeration types() { return _types.elements(); }

    /** Return the enumeration of schemas. */
    public Enumeration schemas() { return _schemas.elements(); }

    /** Return the source file. */
    public File file() {  return _file; } // public File file()

    /** Return the name of the source file, or <stdin> if standard input. */
    public String filename () { 
        // A null file stands for standard input.
        return (_file == null) ? "<stdin>" : _file.getName(); 
    } // public String filename()

    /** Return the path of the source file. */
    public String filePath() {
        return (_file == null) ? "" : _file.getPath();
    } // public String filePath()

    /** Return the absolute path of the source file. */
    public String fileAbsolute() {
        return (_file == null) ? "" : _file.getAbsolutePath();
    } // public String fileAbsolute()

	/** Return a string representation of the specification (for debugging). */
	public String toString () {
		String sch = ""; String ty = ""; boolean first = true;
		Enumeration en = types();
		while (en.hasMoreElements()) {
			Type t = (Type) en.nextElement();
			if (first) { first = false; ty = "[ " + ((GivenType) t).declString(); } //endif
			else ty += ", " + ((GivenType) t).declString();
		} //endwhile
		// Types print as "[ a, b ]" on one line; with no types, that line is left out entirely.
		if (first) { ty = ""; } else ty += " ]" + Tree.linesep();
		first = true; en = schemas();
		while(en.hasMoreElements()) {
			Schema s = (Schema) en.nextElement();
			if (first) {
				first = false;
				// Each later schema is preceded by an empty line.
				sch = s.toString() + Tree.linesep();
			} //endif
			else 
				sch += Tree.linesep() + Tree.linesep() + s.toString() 
						+ Tree.linesep();
		} //endwhile

        return ty + sch;

	} // public String toString()

} //endclass, public class Specification
