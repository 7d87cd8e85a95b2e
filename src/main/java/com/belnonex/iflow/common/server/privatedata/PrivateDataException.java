package com.belnonex.iflow.common.server.privatedata;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

/**
 * Private data (the XML kept with definitions, instances and timers) could not be read or
 * written.
 */
public class PrivateDataException extends ServerOperationFailed
{
    public PrivateDataException(int errorCode, Exception cause)
    {
        super(errorCode, cause);
    }
}
