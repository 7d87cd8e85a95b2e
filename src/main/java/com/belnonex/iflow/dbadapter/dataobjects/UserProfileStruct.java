package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * The profile of a user: its fields and values.
 */
public final class UserProfileStruct implements java.io.Serializable
{
    public String userProfileId;
    public ProfileElementStruct[] profile;

    public UserProfileStruct()
    {
    }
}
