package ladybug.parse;

/**
 * The value of every terminal symbol handed from the Lexer to the parser:
 * the text of the token and where it stands in the source file.
 */
final class Lexeme {
    /** the source text of the token ("" at end of file) */
    final String text;

    /** the location of the token in the source file */
    final SourceLoc loc;

    Lexeme(String text, SourceLoc loc) {
	this.text = text;
	this.loc = loc;
    } // Lexeme

    public String toString() {
	return text;
    } // toString

} // Lexeme
