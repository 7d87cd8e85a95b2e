package com.seldabex.jturbo.driver;

/**
 * One parameter of a prepared or callable statement: its value, SQL type, direction and the
 * output details a call reads back.
 */
public class ParameterHolder implements Cloneable
{
   public Object value = null;
   public int direction = JTurboPreparedStatement.PARAM_UNKNOWN;
   public int sqlType = 0;
   public int scale = 0;
   public int type = 0;
   public int mode = 0;
   public int length = 0;
   public String name = null;
   public String typeName = null;
   public boolean isSet = false;
   public boolean output = false;
   public boolean returnStatus = false;

   public void clear()
   {
      value = null;
      direction = JTurboPreparedStatement.PARAM_UNKNOWN;
      sqlType = scale = type = mode = length = 0;
      name = typeName = null;
      isSet = output = returnStatus = false;
   }

   public Object clone()
   {
      try {
         return super.clone();
      } catch (CloneNotSupportedException e) {
         throw new InternalError(e.toString());
      }
   }
}
