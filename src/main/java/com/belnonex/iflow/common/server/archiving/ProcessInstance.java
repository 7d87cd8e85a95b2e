package com.belnonex.iflow.common.server.archiving;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.common.server.privatedata.PrivateDataXML;

/**
 * The XML form of an archived process instance, as stored with the archive record.
 */
public class ProcessInstance
{
    public static String convertToXML(ArchivedProcInstStruct api) throws PrivateDataException
    {
        return PrivateDataXML.toXML(api);
    }
}
