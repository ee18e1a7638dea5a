package ladybug.parse;

/**
 * The BinaryOperator class represents the binary operators in the Ladybug language.
 * The set of operator includes all logical connectives as well as arithmetic
 * operators.
 */

public class BinaryOperator extends Operator {

  private boolean isCom;

  private boolean isAssoc;

  private boolean areSwapped;

  /**
   *
   * @return the conjunction operator
   */
  public static final BinaryOperator andOp() {
    // Symbol 30 is registered at index 15 ("and") in the tables below.
    return BinaryOperator.findOperator(sym.AND);
  }

  /**
   *
   * @return the disjunction operator
   */
  public static final BinaryOperator orOp() {
    return BinaryOperator.findOperator(sym.OR);
  }

  /**
   *
   * @return the equality operator
   */
  public static final BinaryOperator equalsOp() {
    return BinaryOperator.findOperator(sym.EQ);
  }

  /**
   * Find the operator with the given symbol number.
   * 
   * @param sym the symbol code for the operator.
   * @return the operator with the given symbol number, or null if there is not
   *         operator associated with that symbol.
   */
  public static BinaryOperator findOperator(int sym) {
    // Symbols must fall within 0..73 to index the 74-slot operators cache.
    if (sym < 0 || sym > 73)
      return null;
    else if (operators[sym] != null)
      return operators[sym];
    else {
      for (int i=0;i<symbols.length;i++) {
        if (symbols[i] == sym)
          return new BinaryOperator(i);
      }
      return null;
    }
  }

  /**
   * Find the operator with the given name.
   * 
   * @param name the name of the operator.
   * @return the operator with the given name, or null if there is no
   *         operator with that name
   */
  public static BinaryOperator findOperator(String name) {
    // Names are not unique. "<=", "=>" and "<" each appear twice, and the first index wins. For
    // example, "<=" finds index 3 (symbol 20) and never index 4 (symbol 67).
    for (int i=0;i<names.length;i++) {
      if (names[i].equals(name)) {
        if (operators[symbols[i]] != null)
          return operators[symbols[i]];
        else
          return new BinaryOperator(i);
      }
    }
    return null;
  }

  /**
   * Whether this operator is commutative, i.e., f*g = g*f. 
   * 
   * @return true if this operator is commutative, false otherwise.
   */
  public boolean isCommutative() {
    return isCom;
  }

  /**
   * Whether this operator is associative, i.e., (f*g)*h = f*(g*h).
   * 
   * @return true if the operator is associative, and false otherwise.
   */
  public boolean isAssociative() {
    return isAssoc;
  }

  public boolean displayArgsSwapped() {
    return areSwapped;
  }

  BinaryOperator(int sym,String n,int prec,boolean is_com,
      boolean is_assoc,boolean use_space,boolean is_swap) {
    super(sym,prec,n,use_space);
    isCom = is_com;
    isAssoc = is_assoc;
    areSwapped = is_swap;
    // This overwrites any operator already cached for this symbol.
    operators[symbol] = this;
  }

  BinaryOperator(int op_num) {
    super(symbols[op_num],precedences[op_num],names[op_num],
        spacing[op_num]);
    isCom = commutative[op_num];
    isAssoc = associative[op_num];
    areSwapped = swapped[op_num];
    operators[symbol] = this;
  }

  /**
   * The slot index is the symbol number. Its size must stay one more than the largest symbol
   * accepted by findOperator.
   */
  private final static BinaryOperator operators[] =
      new BinaryOperator[74];

  /**
   * The tables below are parallel: entry i of every table describes the same operator. All must
   * keep the same length (24) and order.
   */
  private final static int symbols[] = 
  { sym.COMPOSE,
    sym.RRES,
    sym.OR,
    sym.LE,
    sym.INT_LE,
    sym.OVERRIDE,
    sym.DSUB,
    sym.UNION,
    sym.GE,
    sym.INT_GE,
    sym.RSUB,
    sym.DIFF,
    sym.IN,
    sym.DOT,
    sym.DRES,
    sym.AND,
    sym.EQ,
    sym.IMPLIES,
    sym.IFF,
    sym.LT,
    sym.INT_LT,
    sym.INTER,
    sym.INT_PLUS,
    sym.MINUS };

  private final static int precedences[] =
  { 20,
    12,
    116,
    104,
    104,
    28,
    12,
    28,
    104,
    104,
    12,
    28,
    100,
    16,
    12,
    112,
    104,
    120,
    120,
    104,
    104,
    24,
    28,
    28 };

  private final static boolean commutative[] =
  { false,
    false,
    true,
    false,
    false,
    false,
    false,
    true,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    true,
    true,
    false,
    true,
    false,
    false,
    true,
    true,
    false };

  private final static boolean associative[] =
  { true,
    false,
    true,
    false,
    false,
    false,
    false,
    true,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    true,
    false,
    false,
    false,
    false,
    false,
    true,
    true,
    false };

  private final static String names[] =
  { ";",
    ":>",
    "or",
    "<=",
    "<=",
    "(+)",
    "<;",
    "U",
    "=>",
    "=>",
    ";>",
    "\\",
    "in",
    ".",
    "<:",
    "and",
    "=",
    "=>",
    "<=>",
    "<",
    "<",
    "&",
    "+",
    "-" };

  private final static boolean spacing[] =
  { true,
    true,
    true,
    true,
    true,
    true,
    true,
    true,
    true,
    true,
    true,
    true,
    true,
    false,
    true,
    true,
    true,
    true,
    true,
    true,
    true,
    true,
    true,
    true };

  private final static boolean swapped[] =
  { false,
    false,
    false,
    false,
    false,
    false,
    true,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    true,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false };

}
