package com.seldabex.jturbo.driver;

import java.io.InputStream;

/**
 * Pairs a stream with a length. Nothing checks that the two agree.
 */
public class StreamWithLength
{
   /**
    *  This is the input stream
    */
   public InputStream stream;

   /**
    *  This is the length of the stream
    */
   public int length;

   public StreamWithLength(InputStream stream, int length)
   {
      this.stream = stream;
      this.length = length;
   }
}
