package ladybug.parse;

/** The arguments of an invocation do not fit the parameters of the
  * transition invoked. In the message, <code>%1</code> stands for the name
  * of the transition.
  */
public class ArgMismatch extends ParseError {

    public ArgMismatch(Transition t, String msg) {
        super(msg, (t == null) ? null : t.getName(), null);
    } // ArgMismatch()

} // ArgMismatch
