package ladybug.engine;

import java.util.Hashtable;

import ladybug.parse.Formula;

/**
 * The engine-side counterpart of a <code>Formula</code>, created by
 * <code>Formula.createPeer(peerTypes)</code>. The formula and the table of
 * peer classes reach the new peer through the static fields
 * <code>peerSource</code> and <code>peerTypes</code>, which are set just
 * before the peer class is instantiated (with no arguments). The
 * constructor copies both at once, because building the peers of subterms
 * overwrites them.
 */
public abstract class FormulaPeer {

  /**
   * the formula whose peer is being built; null outside createPeer
   */
  public static Formula peerSource;

  /**
   * map from Formula (and Term) class to peer class, as given to the last
   * createPeer
   */
  public static Hashtable peerTypes;

  private Formula _source;

  private Hashtable _peerTypes;

  public FormulaPeer() {
    _source = peerSource;
    _peerTypes = peerTypes;
  }

  /**
   * The formula this peer was built for.
   */
  public Formula getSource() {
    return _source;
  }

  /**
   * The peer-class table this peer was built with, for building the peers
   * of the formula's terms.
   */
  protected Hashtable getPeerTypes() {
    return _peerTypes;
  }

  public String toString() {
    if (_source == null)
      return "";
    return _source.toString();
  }

} // FormulaPeer
