package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;
import java.util.Properties;

/**
 * A client's session with the workflow server: set up from properties, logged in to a server
 * by name, logged out.
 */
public interface WFSession
{
    public void initForApplication() throws ModelException;

    public void initForApplication(Object app, Properties props) throws ModelException;

    public void setNamingContext(String namingContext);

    public void logIn(String serverName, String userName, String password) throws ModelException;

    public void logOut() throws ModelException;

    public String getUserName();

    public String getServerOption(String name) throws ModelException;
}
