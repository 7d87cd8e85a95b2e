/*
 * Starts the server from the command line: the first argument is the path of the ini file, and
 * everything else is derived from it. Logging goes first to a file beside that ini file, then
 * moves to the configured log once SystemEnvironment has parsed it. The code then checks for the
 * error message file, an expired trial key and a supported operating system, and only then starts
 * TransportFactory. Any failure in that sequence is logged and ends in ErrorMessage.errorExit.
 */
package com.belnonex.iflow.server.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.utilities.WebKeyCheck;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class ServerBootstrap {

    public static DebugLog dLog = new DebugLog("ServerBootstrap");
    /**
     * Built once in main from the ini path and handed to TransportFactory. Most settings are read
     * through static SystemEnvironment fields rather than this instance.
     */
    public static SystemEnvironment sysEnv;
   
    public static void main( String[] args ) {
        
        // Every later step reads args[0], so a missing ini argument is reported before anything
        // else.
        if( args.length < 1 ){
            System.out.println( "Required startup parameter pointing to 'twf.ini' missing." );
            ErrorMessage.shutdown();
        }
        
        //Always output err messages to file
        String tmpLogName = null;
        // Opens a first log before the configuration is read, so errors from parsing the ini file
        // still reach a file. For example, "conf/twf.ini" gives TWFServer.log in the canonical
        // conf directory.
        try { 
            File inifile = new File( args[0] );
            File inipath = new File( inifile.getCanonicalPath() );            
            File tmpLog = new File( inipath.getParent(), "TWFServer.log" );
            tmpLogName = tmpLog.getCanonicalPath();    
            dLog.setOutput( tmpLogName, false );
        } catch ( IOException io ) {
            try {
                // tmpLogName can still be null here if resolving the ini path failed. The fallback
                // log is then opened relative to the working directory.
                dLog.prn( 0, 10158, tmpLogName, io );
                dLog.setOutput( "TWFServer.log", false );
            } catch ( IOException ioe ){
                ErrorMessage.errorExit( 10158, "TWFServer.log", ioe ); 
            }
        }
        
        try {
            sysEnv = new SystemEnvironment( args[0] );
            
            //check error message file exists: exit if not
            File errMsg = new File( SystemEnvironment.vErrorMessageFile );
            // The error message file is checked right after the ini file is loaded, because later
            // failures are reported through numbered messages.
            if( !errMsg.exists() ) {
                ErrorMessage.errorExit( 10121, new StringBuffer().append( "ErrorMessageFile=" ).append( SystemEnvironment.vErrorMessageFile ).append( " not found" ).toString() );
            }
                            
            //Switch logging on
            DebugLog.LOGActive = SystemEnvironment.vDEBUG;
            DebugLog.setOutputLevel( SystemEnvironment.vDebugLevel );
            
            //Change log to specified location
            dLog.setOutput( SystemEnvironment.vTWFServerLogFile, SystemEnvironment.vTWFServerLogFileRecycle );
            dLog.prn( -1, " " );
            dLog.prn( -1, 10140, SystemEnvironment.vTWFServerName );
                    
            //check that a trial key, if present, has not expired
            WebKeyCheck webKey = new WebKeyCheck( args[0] );
            // Startup continues when there is no key file, or when the key has not expired.
            // Otherwise the exception thrown here is caught by the general catch below and ends
            // startup.
            if( webKey.webKeyFile == null || !webKey.isKeyExpired() ) {
            } else {
                throw new ServerOperationFailed( 10121, "Downloadable 30-day trial for i-Flow has expired, please contact i-Flow Support." );
            }                
            
            //verify ini file: dont exit
            if( sysEnv.verifyIniFile()
            || SystemEnvironment.initErrors ){
                // Ini problems are only logged; startup goes on.
                dLog.prn( 0, 10160 );
            }
            
            String osName = System.getProperty( "os.name" );
            
            //only allow execution in the OS environments listed
            if( !osName.equals( "Windows NT" )
            &&  !osName.equals( "AIX" ) 
            &&  !osName.equals( "Linux" )
            &&  !osName.equals( "Solaris" )
            &&  !osName.equals( "HP-UX" )
            &&  !osName.equals( "SunOS" )
            &&  !osName.equals( "Windows 2000" )
            &&  !osName.equals( "Windows XP" )
            &&  !osName.equals( "Windows 2003" ) ) {
                throw new ServerOperationFailed( 10121, new StringBuffer().append( osName ).append( " operating environment not supported" ).toString() );
            }            
            // Transport setup runs in this order: initialize, then createServer, then run.
            TransportFactory.initialize( sysEnv );
            TransportFactory.createServer( sysEnv );
            TransportFactory.run();

            // The exception is not thrown. It only formats message 10150 with the six parameters
            // below for the startup log line.
            ServerOperationFailed sof = new ServerOperationFailed( 10150 );
            sof.setParam(0, osName);
            sof.setParam(1, SystemEnvironment.vTWFServerName);
            sof.setParam(2, SystemEnvironment.vVersion);
            sof.setParam(3, SystemEnvironment.vBuild);
            // transportTypes is indexed by the configured transport type number to get its display
            // name.
            sof.setParam(4, SystemEnvironment.transportTypes[SystemEnvironment.vTWFTransportType]);
            sof.setParam(5, new Date().toString() );

            dLog.prn( -1, sof.getMessage() );

        } catch ( FileNotFoundException e ) {
            ErrorMessage.errorExit( 10164, e );
        } catch ( IOException io ) {
            dLog.prn( 0, 10163, SystemEnvironment.vTWFServerLogFile );
            ErrorMessage.errorExit( 10161, io );                 
        } catch ( Exception e ) {
            dLog.prn( 0, 10162, SystemEnvironment.vTWFServerName );
            ErrorMessage.errorExit( 10161, e );           
        }
    }
}
