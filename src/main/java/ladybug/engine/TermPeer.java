package ladybug.engine;

import java.util.Hashtable;

import ladybug.parse.Term;

/**
 * The engine-side counterpart of a <code>Term</code>, created by
 * <code>Term.createPeer(peerTypes)</code>. The term and the table of peer
 * classes reach the new peer through the static fields
 * <code>peerSource</code> and <code>peerTypes</code>, which are set just
 * before the peer class is instantiated (with no arguments). The
 * constructor copies both at once, because building the peers of subterms
 * overwrites them.
 */
public abstract class TermPeer {

  /**
   * the term whose peer is being built; null outside createPeer
   */
  public static Term peerSource;

  /**
   * map from Term class to peer class, as given to the last createPeer
   */
  public static Hashtable peerTypes;

  private Term _source;

  private Hashtable _peerTypes;

  public TermPeer() {
    _source = peerSource;
    _peerTypes = peerTypes;
  }

  /**
   * The term this peer was built for.
   */
  public Term getSource() {
    return _source;
  }

  /**
   * The peer-class table this peer was built with, for building the peers
   * of subterms.
   */
  protected Hashtable getPeerTypes() {
    return _peerTypes;
  }

  public String toString() {
    if (_source == null)
      return "";
    return _source.toString();
  }

} // TermPeer
