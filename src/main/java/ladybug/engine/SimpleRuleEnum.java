package ladybug.engine;

import java.util.NoSuchElementException;

/**
 * Enumerates the first <code>count</code> rules of an array, in array
 * order.
 */
class SimpleRuleEnum implements RuleEnumeration {

  private Rule[] _rules;

  private int _count;

  // index of the next rule to return
  private int _next;

  SimpleRuleEnum(Rule[] rules, int count) {
    _rules = rules;
    _count = count;
    _next = 0;
  }

  public boolean hasMoreElements() {
    return _next < _count;
  }

  public Object nextElement() {
    return nextRule();
  }

  public Rule nextRule() throws NoSuchElementException {
    if (_next >= _count)
      throw new NoSuchElementException();
    return _rules[_next++];
  }

} // SimpleRuleEnum
