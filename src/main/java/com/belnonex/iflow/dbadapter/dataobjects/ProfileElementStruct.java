package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * One field of a user profile.
 */
public final class ProfileElementStruct implements java.io.Serializable
{
    public String fieldName;
    public String value;

    public ProfileElementStruct()
    {
    }
}
