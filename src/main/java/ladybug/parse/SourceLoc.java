package ladybug.parse;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

/**
 * A class to hold the location of a parsed object with respect to the
 * original source code text.
 */

public final class SourceLoc {

  /**
   *  If the location is only specified as a line-based range, then this is
   *  the starting line number. 0 if the line is unknown.
   */
  public int start_line;

  /**
   *  If the location is specified as a line-and-character-based range, then
   *  the line number is the starting line number, and this is the starting
   *  character position within that line.  0 means unknown
   */
  public int start_char;
    
  /**
   *  If the location is only specified as a line-based range, then this is
   *  the ending line number.  0 if the line is unknown.
   */
  public int end_line;
    
  /**
   *  If the location is specified as a line-and-character-based range, then
   *  the line number is the ending line number, and this is the ending
   *  character position within that line.  0 means unknown
   */
  public int end_char;
    
  /**
   * Source file.
   */
  public File file;
    
  /**
   * File position of the beginning of this source location.
   */
  public int start_pos;
    
  /**
   * File position of the end of this source location.
   */
  public int end_pos;

  /**
   * Shared unknown location; start_line 0 is what merge() tests to recognise it.
   */
  public static final SourceLoc noLoc = new SourceLoc();
    
  /**
   * Internal constructor for the unknown location.
   */
  private SourceLoc() {
    start_line = 0;
    start_char = 0;
    end_line   = 0;
    end_char   = 0;
    file = null;
    start_pos = 0;
    end_pos = 0;
  }
    
  public SourceLoc (File f, int line, int sc, int start, int len, int line_start){
    file = f;
	
    start_line = line;
    start_char = sc;
	
    end_line   = start_line;
    // A token location covers a single line with an inclusive end, e.g. start char 5 and length 3
    // give end char 7.
    end_char   = sc + len - 1;
	
    start_pos = start;
    end_pos = start + len - 1;
  }
    
  // Explicit start and end, used by merge.
  private SourceLoc(File f, int sl, int sc, int el, int ec, int start, int end){
    file = f;
	
    start_line = sl;
    start_char = sc;
	
    end_line   = el;
    end_char   = ec;
	
    start_pos = start;
    end_pos = end;
  }
    
  /**
   * Return the start position by line and character offset.
   */
  public String startPos(){
    return String.valueOf(start_line) + "." + String.valueOf(start_char);
  }
    
  /**
   *  merge with another source location.
   *  @param  s  source location to merge with
   *  @return the union of the source locations
   */
  public SourceLoc merge(SourceLoc s) {
    // Merging with an unknown location returns the other operand itself, not a new object.
    if (start_line == 0) return s;
    if (s.start_line == 0) return this;

    int sl = start_line, sc = start_char, el = end_line, ec = end_char, sp = start_pos, ep = end_pos;
	
    // The start character is taken together with the start line, since it is only meaningful on
    // that line.
    if(s.start_line < start_line){
      sl = s.start_line;
      sc = s.start_char;
    }
	
    if(s.start_line == start_line
       && s.start_char < start_char){
      sc = s.start_char;
    }
	
    // The end position is chosen the same way: a later line wins, and on the same line the larger
    // character wins.
    if(s.end_line > end_line){
      el = s.end_line;
      ec = s.end_char;
    }else if(s.end_line == end_line && s.end_char > end_char){
      ec = s.end_char; 
    }
	
    if(s.start_pos < start_pos){
      sp = s.start_pos;
    }
	
    if(s.end_pos > end_pos){
      ep = s.end_pos;
    }
	
    // The result keeps this location's file.
    return new SourceLoc(file, sl, sc, el, ec, sp, ep);
  }
    
  /**
   * Read the file between the beginning and ending positions.
   * This is O(n) in file size because we have skip to reach
   * the beginning.
   */
  public String text() throws IOException{
    if(file == null) return null;
	
    FileReader fr = new FileReader(file);
    // Positions are inclusive, so the length is end minus start plus one.
    char[] buffer = new char[end_pos-start_pos + 1];

    try {
      fr.skip(start_pos);
      fr.read(buffer,0,end_pos-start_pos+1);
    } finally {
      fr.close();
    }
	
    return new String(buffer);
  }
    
  /**
   * Read the file between the beginning and ending lines.
   */
  public String lines() throws IOException {
    if (file == null) return null;
	
    FileReader fr = new FileReader(file);
    LineNumberReader lnr = new LineNumberReader(fr);
    String lns = "";
    // Skips back to the start of the first line, treating start_char as 1-based, e.g. start_pos
    // 120 and start_char 5 skip 116 characters.
    try {
      lnr.skip(start_pos - (start_char - 1));

      for (int i = start_line; i <= end_line; i++) {
        if (i != start_line) lns = lns + Tree.linesep();
        lns += lnr.readLine();
      }
    } finally {
      lnr.close();
      fr.close();
    }

    // Returns null when the lines read are shorter than the end column.
    if(lns.length() < end_char) return null;
    return lns;
  }
}
