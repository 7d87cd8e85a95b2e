package com.seldabex.licensing;

/**
 * STAND-IN for the maker's licence-key decoder, which can't be had. It refuses every key:
 * decode always throws IllegalArgumentException, so the driver's licence check ends in its own
 * "License key is invalid" error. No key is made or accepted here. The other members exist only
 * because the driver calls them after a successful decode, which never happens.
 */
public class LicenseKeys
{
   public static long decode(String key)
   {
      throw new IllegalArgumentException("licence keys are not accepted by this stand-in");
   }

   private static IllegalArgumentException refused()
   {
      return new IllegalArgumentException("licence keys are not accepted by this stand-in");
   }

   public static int getProductCode(long key) { throw refused(); }

   public static int getLicenseType(long key) { throw refused(); }

   public static int getMajorVersion(long key) { throw refused(); }

   public static boolean isExpired(long key) { throw refused(); }

   public static int getExpirationMonth(long key) { throw refused(); }

   public static int getExpirationDay(long key) { throw refused(); }

   public static int getExpirationYear(long key) { throw refused(); }

   public static java.util.Date getExpirationDate(long key) { throw refused(); }
}
