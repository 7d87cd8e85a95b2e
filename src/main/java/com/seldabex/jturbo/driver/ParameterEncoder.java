package com.seldabex.jturbo.driver;

/**
 * Prepares a call's parameters for sending: the registered return value becomes the return
 * status slot, registered parameters read their values back (mode 1 or 2), and each parameter is
 * read back as its SQL type.
 */
public class ParameterEncoder
{
   public static void prepareArguments(ParameterHolder[] params)
   {
      for (int i = 0; i < params.length; i++) {
         params[i].returnStatus = params[i].output;
         params[i].mode = params[i].direction;
         params[i].type = params[i].sqlType;
      }
   }
}
