package com.belnonex.iflow.serveree.impl.serverimpl;

/**
 * The EE objects' field-name map: the server's, with the same views.
 */
public class IdlEnumToDBFieldName extends com.belnonex.iflow.server.impl.serverimpl.IdlEnumToDBFieldName
{
}
