package com.belnonex.iflow.server.impl.memorymgmt;

import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;

public class LCCKey
{
  private long id;
  private TWFElementTypeEnum type;

  /**
   * Method to compare LCCKeys
   * @param key LCCKey to compare
   * @return true if matches to this LCCKey
   */
  public boolean equals(LCCKey key)
  {
    // Keys match only when both id and type are the same.
    return ((id == key.id)&&(this.type == key.type));
  }

  @Override
  public boolean equals(Object obj)
  {
    return (obj instanceof LCCKey) && equals((LCCKey) obj);
  }

  /**
   * Constructor
   * @param type current TWFElement type
   * @param id operatorId or processId as part of the key
   */
  public LCCKey(TWFElementTypeEnum type, long id)
  {
    this.type = type;
    this.id = id;
  }

  /**
   * Combines the type and id into a hash code.
   * @return the hash code
   */
  public int hashCode()
  {
    // The type value plus one is multiplied by the id in int arithmetic: value 2 and id 5 give 15.
    // An id of 0 always hashes to 0.
    return (type.value()+1)*((int)id);
  }
}
