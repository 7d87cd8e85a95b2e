package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;

/**
 * A server element that the life cycle controller caches: a process definition or instance,
 * known by its type and id.
 */
public interface TWFElement
{
    public TWFElementTypeEnum getTWFElementType();

    public long getTWFElementId();
}
