package com.belnonex.iflow.server.impl.jsextension;

import com.belnonex.iflow.common.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Java Script extension class to hold and read static Xml data files from FORMS_DIR/Config.
 *<p>Supports searching for a value within one of the xml files
 *using an xpath. Recently used files are kept in a most recently used cache.
 */
public class JSXMLObjCache extends ScriptableObject {
    

	
	//Default number of entries in the most recently used cache; can be changed with setMaxMruSize().
	private static final int MRU_CACHE_MAX_SIZE = 5;
	
	//Maps the file name to its FileCacheEntry.
	//mruList holds the file names, most recently used first.
	private static HashMap fileCache = new HashMap();
	/**
	 * Holds exactly the keys of fileCache, most recent first. Every add or remove must touch both.
	 */
	private static LinkedList mruList = new LinkedList();
	
	/**
	 * Applies to every cache entry. It is in seconds and is multiplied by 1000 when compared.
	 */
	private static int    fileModCheckFrequencySecs = 60;
	private static int maxMruDepth = MRU_CACHE_MAX_SIZE;
	
    private DebugLog dLog = new DebugLog("JSXMLObjCache");

    /**
     * Decided once per instance from sysProp. setSysProperties must run before construction, or
     * DDAdapterHost is unset and the local path is used.
     */
    private boolean iFlowConfigFilesAreOnThisMachine = true;
    
    /**
     * Instance of the System properties object for the iFlow server.
     */
    private static Properties sysProp = new Properties();

    public JSXMLObjCache () {
        super();
        dLog.prn("JSXMLObjCache()");
        
        //check if dms is hosted on same machine as iflow - if not iflow connot access files directly
        try{
        	// Host names compare case-insensitively. If the local name cannot be resolved, the
        	// local-disk path stays in use.
        	String hostname = InetAddress.getLocalHost().getHostName();
        	String dmsAdptrHost = sysProp.getProperty("DDAdapterHost");
        	if (dmsAdptrHost!=null && !dmsAdptrHost.equalsIgnoreCase(hostname))
        	{
        		dLog.prn("JSXMLObjCache() DMS running on different Host! host name =" + hostname + " DMS host name =" + dmsAdptrHost);
        		iFlowConfigFilesAreOnThisMachine = false;
        	}
        }
        catch (UnknownHostException netEx) {
        	dLog.prnEx(netEx,"JSXMLObjCache: Unable to get local hostname");
        } 
    }    
    
    /**
     * Tune the number of entries held in the most recently used cache.
     * This defaults to MRU_CACHE_MAX_SIZE.
     * if the number specified is less than the current number of entries - 
     * then discard enough entries to get to the new max size.
     * @param maxSize
     */
    public void setMaxMruSize(int maxSize) { 
    	// Zero or negative sizes are ignored. Shrinking from 5 entries to 3 evicts the 2 least
    	// recently used files.
    	if (maxSize > 0) {
    		//if we have to shrink the cache size - remove the least recently used entries.
    		while (maxSize < mruList.size()) { 
    			String s = (String)mruList.removeLast();
    			fileCache.remove(s);
    		}
    		maxMruDepth = maxSize;
    	}
    }
    /**
     * Check the current number of entries allowed in the most recently used cache.
     * @return the maximum number of cache entries
     */
    public int getMaxMruSize() {
    	return maxMruDepth;
    }
    
    /**
     * return the xml data from fileName found using xpath.
     * 
     * @param fileName
     * @param xpath
     * @return the xml data from the file
     * @throws Exception
     */
    public String jsFunction_getConfigXMLData(String fileName, String xpath) throws Exception {
    	dLog.prn("JSXMLObjCache.jsFunction_getConfigXMLData()");
    	JSXMLObject xmlObj = null;
        try {
        	//look for filename in cache.
        	FileCacheEntry ent = findInCache(fileName);
        	// A failed load throws before addFileToCache, so missing or unreadable files are never
        	// cached.
        	if (ent == null) {
        		//load up from disk
        		ent = getiFlowConfigFile(fileName);
            	//cache it
            	addFileToCache(fileName, ent);
        	}
        	//loaded and in the cache.
        	debugPrintCache();
        	
        	//check for file mod times performed in the get call
        	xmlObj = ent.getXmlFileObj();
        	return xmlObj.getXpathValue(xpath);
    	} catch (Exception e) {
    		dLog.prn(e);
    		e.printStackTrace();
    		throw e;
    	}
    }

    
    /**
     * Create a FileCacheEntry for the config file, either from the local
     * disk or, when the DMS is on another host, from the server base URL.
     * @param iflowConfFileName
     * @throws java.io.IOException
     */
    private FileCacheEntry getiFlowConfigFile(String iflowConfFileName) throws java.io.IOException {
    	dLog.prn("JSXMLObjCache.getiFlowConfigFile()");
    	if (iFlowConfigFilesAreOnThisMachine){
    		File f = getXmlConfigFile(iflowConfFileName);
    		return new FileCacheEntry(f);
    	}else{
    		// The base URL is appended as is, so it must end with a separator for "Config/" to
    		// form a path segment.
    		StringBuffer httpUrl = new StringBuffer(sysProp.getProperty("ServerBaseURL"));
    		httpUrl.append("Config").append("/");
    		httpUrl.append(iflowConfFileName);
    		return new FileCacheEntry(new URL(httpUrl.toString()));
    	}
    }

    /**
     * Utility function to find a configuration file.
     * The code assumes the file to find is in a Config directory that is a sibling of the
     * FormsRepository directory of the first DMSRoot entry containing FormsRepository.
     * @param configFileName
     * @return the config file
     */
    private File getXmlConfigFile(String configFileName) throws java.io.IOException {
    	dLog.prn("JSXMLObjCache.getXmlConfigFile()");
    	// DMSRoot is a comma-separated list. The first entry containing "FormsRepository" is used,
    	// and later entries are ignored.
    	StringTokenizer st = new StringTokenizer(sysProp.getProperty("DMSRoot"),",");
    	String one = null;
    	int lenFormsRep = -1;
    	File f = null;
    	String fPath;
    	String fileSeparator = System.getProperty("file.separator");
    	
    	do {
    		if (!st.hasMoreTokens()) {
    			throw new FileNotFoundException(sysProp.getProperty("DMSRoot") + " : " +configFileName);
    		}
    		one=st.nextToken(); //get DMSRoot dir - expected to end in /FormsRepository.
            lenFormsRep = one.indexOf("FormsRepository");
        } while (lenFormsRep == -1);
    	//the dir up one level is the parent directory of directory: Config, which is where the required config file may be.
    	fPath = one.substring(0,lenFormsRep-1) + fileSeparator +"Config";
    	f = new File(fPath, configFileName);
    	// Names that resolve outside Config, such as ones with "..", are reported as not found,
    	// the same as a missing file.
    	if (!isInsideDirectory(new File(fPath), f)) {
    		throw new FileNotFoundException(f.getCanonicalPath());
    	}
    	if (f.exists()) {
    		return f;
    	}
    	throw new FileNotFoundException(f.getCanonicalPath());
    }

    /**
     * Checks that the given file resolves to a location within the given directory.
     * @param dir the base directory
     * @param f the file to check
     * @return true if f lies below dir
     */
    private static boolean isInsideDirectory(File dir, File f) throws IOException {
    	String base = dir.getCanonicalPath();
    	// The trailing separator stops a sibling like "/data/Config2/x" from matching the prefix
    	// "/data/Config". It also means the directory itself does not count as inside.
    	if (!base.endsWith(File.separator)) {
    		base = base + File.separator;
    	}
    	return f.getCanonicalPath().startsWith(base);
    }
    
    
    /**
     * find the filename in the cache - 
     * if its there move it to the front of the mru list.
     * @param fileName
     * @return the FileCacheEntry , or null
     */
    private FileCacheEntry findInCache(String fileName) {
    	dLog.prn("JSXMLObjCache.findInCache()");
		FileCacheEntry ent = (FileCacheEntry)fileCache.get(fileName);
		
		//move the item to the first position in the mru
		//unless it is already there
		if (ent != null) {
			// A non-null entry implies the list is non-empty, so getFirst cannot fail here.
			if (!((String)mruList.getFirst()).equals(fileName)) {
				int idx = mruList.indexOf(fileName);
				if (idx != -1) {  //It shouldnt be minus 1!!
					mruList.remove(idx);
				}
				mruList.addFirst(fileName);
			}
		}
		return ent;
    }


    /**
     * Add a created FileCacheEntry into the Maps
     * then check if we need to throw some entries out.
     * @param fileName
     * @param entry
     * @return the FileCacheEntry - useful so we dont have to make another function call when newing one up from the callers side
     */
    private FileCacheEntry addFileToCache(String fileName, FileCacheEntry entry)  throws java.io.IOException {
    	dLog.prn("JSXMLObjCache.addFileToCache()");
    	// Only called after a cache miss, so the name is not already in mruList.
    	fileCache.put(fileName, entry);
		mruList.addFirst(fileName);
		
		//if the list is full (or perhaps over full) - remove the last entry
		//and its mappings
		if (mruList.size() >maxMruDepth) {
			String s = (String)mruList.removeLast();
			fileCache.remove(s);
		}
		return entry;
    }

    
    public void debugPrintCache() {
    	dLog.prn("========== JSXMLObjCache Cache snapshot ====");
		dLog.prn("");
		dLog.prn(" MRU List size:"+mruList.size() + " - Map size:" + fileCache.size());
		String nm; 
		FileCacheEntry ent;
    	Iterator itr = mruList.iterator();
    	while (itr.hasNext()) {
    		nm  = (String)itr.next();
    		ent = (FileCacheEntry)fileCache.get(nm);
			dLog.prn("File Name:"+nm);
			// Skips names whose map entry is missing rather than failing the whole printout.
			if (ent != null) {
				dLog.prn("\tRead into Cache:"+new Date(ent.getFileReadTimestamp()));
				dLog.prn("\tLast file Mod check:"+new Date(ent.getLastFileModTimeCheckTimestamp()));
			}
			dLog.prn("");
		}
    }


    /*
     * (non-Javadoc)
     * @see org.mozilla.javascript.ScriptableObject#getClassName()
     */
    public String getClassName() {
    	dLog.prn("getClassName()JSXMLObjCache");
    	return "JSXMLObjCache";
    }
    
    /*
     * (non-Javadoc)
     * @see org.mozilla.javascript.ScriptableObject#get(java.lang.String, org.mozilla.javascript.Scriptable)
     */
    public Object get(String udaName, Scriptable start) {

    	dLog.prn("JSXMLObjCache:get(Name "+udaName+")");
    	return super.get(udaName,start);
    }
    
    /*
     * (non-Javadoc)
     * @see org.mozilla.javascript.ScriptableObject#put(java.lang.String, org.mozilla.javascript.Scriptable, java.lang.Object)
     */
    public void put(String udaName, Scriptable start, Object value) {

    	dLog.prn("JSXMLObjCache:put(Name "+udaName+" Value "+value+")");
		super.put(udaName,start, value);
    }

	/**
	 * Hand over the system properties instance from the hosting iFlow server.
	 * This function is declared to be static as all instances of this class are
	 * to have the same values.
	 * 
	 * @param prop from iFlow Server
	 */
	public static void setSysProperties(Properties prop) {
		// Replaces the properties shared by all instances. Host checks already made by existing
		// instances are not redone.
		JSXMLObjCache.sysProp = prop;
	}
    
    /**
     * Holds a source file, the parsed XML object, a time stamp of when the file was read in
     * and a time stamp of when we last checked that the file was not modified.
     */
    private static class FileCacheEntry {
    	//timestamps in milliseconds
    	private long fileReadTimestamp;
    	private long lastFileModTimeCheckTimestamp;
    	
		private JSXMLObject xmlFileObj;
		private File srcFile; //keep a reference to the source file.
		
		private URL httpUrl;
		
		/**
		 * ctor to create a file cache entry from the given full path of a file.
		 * @param fileName
		 */
		public FileCacheEntry(String fileName) throws java.io.IOException {
			// srcFile is assigned inside readFile.
			readFile(new File(fileName));
		}
		
		/**
		 * ctor to create a file cache entry from the given File object
		 * @param f
		 */
		public FileCacheEntry(File f) throws java.io.IOException {
			httpUrl = null;
			srcFile = f;
			readFile(srcFile);
		}
		
		/**
		 * ctor to create a file cache entry from the given URL.
		 * Only the URL is recorded; no content is read.
		 * @param httpUrl
		 */
		public FileCacheEntry(URL httpUrl) throws java.io.IOException {
			srcFile = null;
			fetchXmlFromHttp(httpUrl);
		}
		
		private void fetchXmlFromHttp(URL fromUrl) throws java.io.IOException {
			this.httpUrl = fromUrl;
		}
		/**
		 * create the JSXMLObject class and determine the file read timestamp.
		 * 
		 * @param f
		 */
		private void readFile(File f) throws java.io.IOException {
			// Checked before parsing so a missing file reports its canonical path.
			if (!f.exists() || !f.canRead() ) {
				throw new FileNotFoundException(f.getCanonicalPath());
			} else {
				srcFile = f;
				try {
					xmlFileObj = new JSXMLObject(srcFile.getCanonicalPath());
				} catch (Exception ex){
					IOException wrapper = new IOException("Error reading file:"+srcFile.getCanonicalPath());
					throw wrapper; 
				}
				// A re-read also counts as a modification check, so the next check waits a full
				// interval.
				fileReadTimestamp = System.currentTimeMillis();
				lastFileModTimeCheckTimestamp = this.fileReadTimestamp;
			}
		}
		
		/**
		 * when the file was read in.
		 * @return the file read timestamp
		 */
		public long getFileReadTimestamp() {
			return fileReadTimestamp;
		}
		/**
		 * when the file was last checked for modification.
		 * When the file is read it counts as checked at that time.
		 * @return last checked for modification
		 */
		public long getLastFileModTimeCheckTimestamp() {
			return lastFileModTimeCheckTimestamp;
		}
		
		/**
		 * get reference to the xml object. Before returning check the file mod time to 
		 * ensure that we have the latest file data
		 * @return the xml object
		 */
		public JSXMLObject getXmlFileObj() throws java.io.IOException {
			checkFileModTime();
			return xmlFileObj;
		}
		
		/**
		 * If the file has not been checked recently, find out if its modified time
		 * is later than when it was read. If so - re-read the file. Then record the
		 * new last mod time check timestamp. If recently checked - then do nothing!
		 */
		private void checkFileModTime() throws java.io.IOException {
			long now = System.currentTimeMillis();
			// With 60 seconds, lastModified is queried at most once per 60000 ms per entry. Values
			// above 2147483 overflow the int product.
			if ((now - lastFileModTimeCheckTimestamp) > fileModCheckFrequencySecs*1000 ) {
				// A deleted file reports 0 here and is never re-read, so its cached data keeps
				// being served. If re-reading throws, the check time is not updated and the next
				// call retries.
				if (srcFile.lastModified() > fileReadTimestamp) {
					readFile(srcFile);
				}
				lastFileModTimeCheckTimestamp = now;
			}
		}
		/**
		 * the frequency (in seconds) to check if we should check with the file system.
		 * This static as it should apply to all FileCacheEntries.
		 * @return the check frequency in seconds
		 */
		public static int getFileModCheckFrequencySecs() {
			return fileModCheckFrequencySecs;
		}
		/**
		 * Set the frequency (in seconds) at which the file modification time
		 * should be re-checked
		 * @param secs
		 */
		public static void setFileModCheckFrequencySecs(int secs) {
			JSXMLObjCache.fileModCheckFrequencySecs = secs;
		}
    }
    
}
