/*
 * Holds one Directory's settings, filled by ConfigParser and read by DirectoryHandler.
 */
package com.belnonex.iflow.filelistener;

public class DirectoryConf
{ 
   String dirName;
   String dirPath;
   /**
    * scanInterval and stableTime are in milliseconds: DirectoryHandler passes them to Timer and
    * compares them with differences of currentTimeMillis.
    */
   long scanInterval;
   long stableTime;
   PostProcessingConf onSuccess;
   PostProcessingConf onError;
   String fileHandlerClass;
   String fileHandlerConfigXml;
   
   /**
    * toString leaves out dirName and fileHandlerConfigXml.
    */
   public String toString()
   {
       StringBuffer strBuf = new StringBuffer();
       strBuf.append("{Path = ").append(dirPath).append(";");
       strBuf.append("scanInterval = ").append(scanInterval).append(";");
       strBuf.append("stableTime = ").append(stableTime).append(";");
       strBuf.append("onSuccess = ").append(onSuccess).append(";");
       strBuf.append("onError = ").append(onError).append(";");
       strBuf.append("fileHandlerClass = ").append(fileHandlerClass).append("}");       
       return strBuf.toString();
   }
}
