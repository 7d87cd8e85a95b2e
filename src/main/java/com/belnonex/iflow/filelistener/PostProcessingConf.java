/*
 * Holds one OnSuccess or OnError action: delete the file when deleteFile is true, otherwise move
 * it into moveFileToDir.
 */
package com.belnonex.iflow.filelistener;

public class PostProcessingConf
{ 
   boolean deleteFile;
   String moveFileToDir;

   public String toString()
   {
	   StringBuffer strBuf = new StringBuffer();
	   strBuf.append("{deleteFile = ").append(deleteFile).append(";");
	   strBuf.append("moveFileToDir = ").append(moveFileToDir).append("}");
	   return strBuf.toString();
   }
}
