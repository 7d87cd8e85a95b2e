package com.belnonex.iflow.model.util;

/**
 * Version and build of the client library, filled from the server's binding name
 * (<name>Version=..,Build=..) when a session logs in.
 */
public class Env
{
    public static String vVersion = "";
    public static String vBuild = "";
}
