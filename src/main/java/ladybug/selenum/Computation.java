package ladybug.selenum;

import java.util.Vector;

import ladybug.engine.Value;
import ladybug.engine.ValueError;

/**
 * A compiled term: a sequence of CompCommands that leaves the value of
 * the term in a fixed Value object. Computations that belong to the
 * same enumeration level are linked into a chain, in compilation order
 * (which is also dependency order, since subterms are compiled before
 * the terms containing them); evaluating the head of a chain evaluates
 * the whole chain.
 *
 */
class Computation {
	/** the commands of this computation, in execution order */
	private CompCommand _commands[];
	private int _numCommands;
	/** the Value holding the result of the term */
	private Value _value;
	/** highest enumeration position the term depends on, -1 for none */
	private int _highest;
	/** next computation of the chain, or null */
	private Computation _next;
	/** the computations of the subterms whose values the commands read */
	private Vector _uses = new Vector();
	/** set while the term has no value for the current values */
	private boolean _undefined;
	/** set when something beside tests reads the value, so it must be defined */
	private boolean _required;

	/**
	 * constructs an empty computation whose result is held in value
	 *
	 * @param value the Value that holds the result of the term
	 * @param highest the highest enumeration position the term depends on
	 */
	Computation(Value value, int highest) {
		_value = value;
		_highest = highest;
		_commands = new CompCommand[4];
		_numCommands = 0;
		_next = null;
	}

	/**
	 * appends a command to this computation
	 *
	 */
	void addCommand(CompCommand c) {
		if (_numCommands == _commands.length) {
			CompCommand bigger[] = new CompCommand[_commands.length * 2];
			System.arraycopy(_commands, 0, bigger, 0, _numCommands);
			_commands = bigger;
		}
		_commands[_numCommands++] = c;
	}

	/**
	 * the Value holding the result of the term. The object is fixed
	 * for the life of the translation.
	 *
	 */
	Value getValue() {
		return _value;
	}

	/**
	 * the highest enumeration position of the variables the term
	 * depends on, or -1 if it depends on none
	 *
	 */
	int highestIndex() {
		return _highest;
	}

	/**
	 * records that the commands read the value of c, so that this term
	 * is undefined whenever c is
	 *
	 */
	void uses(Computation c) {
		_uses.addElement(c);
	}

	/**
	 * marks the value as read by a derived variable or a generator
	 *
	 */
	void require() {
		_required = true;
	}

	/**
	 * true if the term had no value when it was last evaluated (an
	 * application outside the domain of a function, for instance)
	 *
	 */
	boolean isUndefined() {
		return _undefined;
	}

	/**
	 * appends c at the end of the chain headed by this
	 *
	 */
	void link(Computation c) {
		Computation last = this;
		while (last._next != null) {
			// never link a computation twice, which would make a cycle
			if (last == c)
				return;
			last = last._next;
		}
		if (last != c)
			last._next = c;
	}

	/**
	 * evaluates the commands of this computation and of every
	 * computation linked after it, in order. A term that is undefined
	 * for the current values is marked so, and the tests that read it
	 * fail.
	 *
	 * @exception ValueError a term that must be defined was undefined for the current values
	 */
	void evaluate() throws ValueError {
		for (Computation c = this; c != null; c = c._next) {
			c._undefined = false;
			for (int i = 0; i < c._uses.size() && !c._undefined; i++)
				c._undefined = ((Computation) c._uses.elementAt(i))._undefined;
			CompCommand cmds[] = c._commands;
			int num = c._numCommands;
			try {
				for (int i = 0; i < num && !c._undefined; i++)
					cmds[i].evaluate();
			} catch (ValueError err) {
				c._undefined = true;
			}
			if (c._undefined && c._required)
				throw new ValueError("no value for " + c._value.getDescr());
		}
	}

	/**
	 * lists the whole chain headed by this, one line per command
	 *
	 */
	public String toString() {
		String s = "";
		for (Computation c = this; c != null; c = c._next) {
			for (int i = 0; i < c._numCommands; i++)
				s += c._commands[i].toString();
		}
		return s;
	}
} // Computation
