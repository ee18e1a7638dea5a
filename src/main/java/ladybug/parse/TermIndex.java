package ladybug.parse;

/** Class <code>TermIndex</code> encapsulates the integer index of a term.
  *
  * @see ladybug.parse.Term#index
  */
public final class TermIndex {

    /** Create a <code>TermIndex</code> for a term with the given symbol
      * value and type class.
      */
    public TermIndex (int symvalue, int typeClass) {
        // Each symbol gets five slots, one per type class, and base places them above all kind
        // keys. Example: symvalue 10 with typeClass 2 gives 50 + 2 + 35 = 87; symvalue 73 with
        // typeClass 4 gives 404, just under maxKey.
        key = symvalue * 5 + typeClass + base;
    } // public TermIndex()

    /** Create a <code>TermIndex</code> for the given <code>VarTerm</code>. */
    public TermIndex (VarTerm vt) {
        // The term's type must already be set; a null type throws NullPointerException here.
        key = computeKeyValue(varKey, vt.getType().getTypeClass());
    }

    /** Create a <code>TermIndex</code> for a <code>VarTerm</code>
      * having the given type-class. */
    public static TermIndex createVarIndex(int typeClass) {
        return new TermIndex(computeKeyValue(varKey, typeClass));
    }

    /** Create a <code>TermIndex</code> for the given
      * <code>RelDisplay</code>. */
    public TermIndex (RelDisplay rd) {
        // RelDisplay and SetDisplay share displayKey, so for the same type class they get the same
        // key.
        key = computeKeyValue(displayKey, rd.getType().getTypeClass());
    }
    
    /** Create a <code>TermIndex</code> for a <code>RelDisplay</code>
      * having the given type-class. */
    public static TermIndex createRelDispIndex(int typeClass) {
        return new TermIndex(computeKeyValue(displayKey, typeClass));
    }

    /** Create a <code>TermIndex</code> for the given
      * <code>SetDisplay</code>. */
    public TermIndex (SetDisplay sd) {
        key = computeKeyValue(displayKey, sd.getType().getTypeClass());
    }
    
    /** Create a <code>TermIndex</code> for a <code>SetDisplay</code>
      * having the given type-class. */
    public static TermIndex createSetDispIndex(int typeClass) {
        return new TermIndex(computeKeyValue(displayKey, typeClass));
    }

    /** Create a <code>TermIndex</code> for the given
      * <code>EmptyTerm</code>. */
    public TermIndex (EmptyTerm et) {
        key = computeKeyValue(emptyKey, et.getType().getTypeClass());
    }
    
    /** Create a <code>TermIndex</code> for a <code>EmptyTerm</code>
      * having the given type-class. */
    public static TermIndex createEmptyIndex(int typeClass) {
        return new TermIndex(computeKeyValue(emptyKey, typeClass));
    }

    /** Create a <code>TermIndex</code> for the given
      * <code>ConstantTerm</code>. */
    public TermIndex (ConstantTerm ct) {
        key = computeKeyValue(constantKey, ct.getType().getTypeClass());
    }
    
    /** Create a <code>TermIndex</code> for a <code>ConstantTerm</code>
      * having the given type-class. */
    public static TermIndex createConstantIndex(int typeClass) {
        return new TermIndex(computeKeyValue(constantKey, typeClass));
    }

    /** Create a <code>TermIndex</code> for the given
      * <code>UnivTerm</code>. */
    public TermIndex (UnivTerm ut) {
        key = computeKeyValue(univKey, ut.getType().getTypeClass());
    }
    
    /** Create a <code>TermIndex</code> for a <code>UnivTerm</code>
      * having the given type-class. */
    public static TermIndex createUnivIndex(int typeClass) {
        return new TermIndex(computeKeyValue(univKey, typeClass));
    }

    /** Create a <code>TermIndex</code> for the given
      * <code>IdTerm</code>. */
    public TermIndex (IdTerm it) {
        key = computeKeyValue(idKey, it.getType().getTypeClass());
    }
    
    /** Create a <code>TermIndex</code> for a <code>IdTerm</code>
      * having the given type-class. */
    public static TermIndex createIdIndex(int typeClass) {
        return new TermIndex(computeKeyValue(idKey, typeClass));
    }

    /** Create a <code>TermIndex</code> for the given
      * <code>ScalarConstTerm</code>. */
    public TermIndex (ScalarConstTerm st) {
        key = computeKeyValue(constKey, st.getType().getTypeClass());
    }
    
    /** Create a <code>TermIndex</code> for a <code>ScalarConstTerm</code>
      * having the given type-class. */
    public static TermIndex createConstIndex(int typeClass) {
        return new TermIndex(computeKeyValue(constKey, typeClass));
    }

    /** Return the integer key value of this <code>TermIndex</code>. */
    public int key() {
        return key;
    }

    /** Create a <code>TermIndex</code> having the given key value.
      *
      * For internal use only.
      */
    private TermIndex(int keyValue) {
        // Stores an already computed key as is; unlike the two-int constructor, it adds neither
        // base nor a symbol offset.
        key = keyValue;
    }

    /** Computes a partial key value based on the given <em>keyType</em> and
      * <em>typeClass</em> values. */
    private static int computeKeyValue(int keyType, int typeClass) {
        // Kind keys are 5 apart, so typeClass must lie in 0..4 for kinds not to collide. Example:
        // displayKey 5 with typeClass 3 gives 8.
        return keyType + typeClass;
    }

    private int key;

    // These must differentiate term types used as keys
    private static final int varKey = 0;
    private static final int displayKey = 5;
    private static final int emptyKey = 10;
    private static final int constantKey = 15;
    private static final int univKey = 20;
    private static final int idKey = 25;
    private static final int constKey = 30;
    /**
     * This is the first value past the largest kind key (30 + 4 = 34), so symbol-based keys never
     * overlap kind keys.
     */
    private static final int base = 35;

    // Upper bound on key values
    public static final int maxKey = 405;

};
