package com.belnonex.iflow.server.impl.memorymgmt;

import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.intf.UserAgent;

import java.io.Serializable;
import java.util.Vector;

/**
 * Cache entry holding a TWF object, together with a list of
 * UserAgents and a reference count for the clients using it.
 */
public class LCCElement implements Serializable
{
  public TWFElement twfElement;
  public Vector userAgents;
  public short referenceCount;

  public LCCElement(TWFElement a_twfElement, UserAgent a_UA)
  {
    // A new entry starts with an empty agent list and a reference count of zero.
    this.userAgents = new Vector();
    this.referenceCount = 0;
    this.twfElement = a_twfElement;
  }
}
