/*
 * Text field for a whole number in an inclusive long range, checked in two stages. Each typed
 * character is screened by isValidChange, which allows only digits and a single leading minus. The
 * full range is enforced only when Enter triggers isValidAction. Text is read back with
 * Long.parseLong, and an empty field or a lone minus reads as 0.
 */
package norvorio.ui;

/**
 * A text field that only accepts an integer between <code>min</code> and
 * <code>max</code> (inclusive).
 *
 * @see ValidatedTextField
 */
public class IntegerField extends ValidatedTextField{
    private long _min;
    private long _max;
    
    public IntegerField() {
        super();
        
        _min = Long.MIN_VALUE;
        _max = Long.MAX_VALUE;
    }
    
    public IntegerField(int columns) {
        super(columns);
        
        _min = Long.MIN_VALUE;
        _max = Long.MAX_VALUE;
    }
    
    public IntegerField(int columns, long min, long max) {
        super(columns);
        
        setRange(min, max);
    }
    
    public IntegerField(int columns, long value, long min, long max) {
        super(columns);
        
        setValues(value, min, max);
    }
    
    public long getMin() {
        return _min;
    }
    
    public void setMin(long min) {
        setRange(min, _max);
    }
    
    public long getMax() {
        return _max;
    }
    
    public void setMax(long max) {
        setRange(_min, max);
    }
    
    public synchronized void setRange(long min, long max) {
        if (min > max) throw new IllegalArgumentException("min must be <= max");
        
        _min = min;
        _max = max;
    }
    
    public long getValue() {
        return getValue(getText());
    }
    
    /**
     * Throws NumberFormatException for text that Long.parseLong rejects, such as a number beyond
     * the long range; isValidAction turns that into false.
     */
    private long getValue(String text) {
        if (text.length() == 0) return 0;
        if (text.equals("-")) return 0;
        
        return Long.parseLong(text);
    }
    
    public synchronized void setValue(long value) {
        if (value >= _min && value <= _max) {
            setText(Long.toString(value));
        } else {
            throw new IllegalArgumentException("value must be between min and max (inclusive)");
        }
    }
    
    /**
     * All three values are checked before any is stored, so a new range and value can be set
     * together even when the value lies outside the old range.
     */
    public synchronized void setValues(long value, long min, long max) {
        if (value >= min && value <= max && min <= max) {
            _min = min;
            _max = max;
            setText(Long.toString(value));
        } else {
            throw new IllegalArgumentException("min must be <= value must be <= max");
        }
    }
    
    public boolean isValidChange(char theChar, String oldText, String newText) {
        // A minus passes only if the range allows negatives and it lands at the front of text that
        // has none: with old text 5, caret 0 gives -5 and passes, caret 1 gives 5- and fails.
        if (theChar == '-') {
            if (_min >= 0) return false;        // If negative nums are not allowed
            
            return !oldText.startsWith("-") && newText.startsWith("-");
        } else if (Character.isDigit(theChar)) {
            // Digits pass regardless of range, since a partial number may still grow into range;
            // the range is checked only on Enter.
            return true;
        }
        return false;
    }
    
    public boolean isValidAction(String text) {
        try {
            long value = getValue(text);
            
            return _min <= value && value <= _max;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
