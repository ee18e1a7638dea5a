package ladybug.selenum;

import ladybug.parse.VariableList;

/**
 * A rule that, when it fires, records a bound on the values of a variable
 * in the BoundedGenInfo tag of that variable in a list of bounded variables.
 */
public interface BoundedGenRule {

	/**
	 * sets the VariableList (tagged with BoundedGenInfo values) that
	 * the rule records its bounds in
	 */
	public void setBounds(VariableList bounds);
}
