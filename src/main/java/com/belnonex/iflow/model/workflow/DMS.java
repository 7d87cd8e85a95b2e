package com.belnonex.iflow.model.workflow;

/**
 * A logged-in session with the document management adapter; its documents are reached through
 * WFObjectFactory.getDocRepository.
 */
public interface DMS
{
}
