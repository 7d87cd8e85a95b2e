/*
 * Supplies the driver major and minor numbers the metadata reports: 3, 0.
 */
package com.seldabex.jturbo.driver;

/**
 * The driver's version, 3.0.1p2.
 */
public class DriverVersion
{
   public static int getMajorVersion()
   {
      return 3;
   }

   public static int getMinorVersion()
   {
      return 0;
   }
}
