/*
 * Loads twf.ini into public static fields that every program reads directly; the constructor does
 * the loading, and verifyIniFile checks the loaded values afterwards, so it must be called after
 * the constructor. The constructor walks the class's public fields by reflection and converts each
 * matching ini value to the field's type. It copies JNDI keys into vJmsProperties. All state is
 * static, so a second construction overwrites the fields it finds keys for and leaves the others
 * at their earlier values.
 */
package com.belnonex.iflow.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The settings of every program, read from twf.ini (key=value). Each key is the name of a field
 * below without its leading "v"; keys starting with "java.naming." go into vJmsProperties, the
 * JNDI environment of the JMS provider.
 */
public class SystemEnvironment {

    /** Transport names; vTWFTransportType indexes this array. */
    public static String[] transportTypes = { "IIOP", "RMI" };

    /** Set when a value of the ini could not be read as its field's type. */
    public static boolean initErrors = false;

    /** Rule sets already loaded by the rules engines, by file name. */
    public static Hashtable rulesetMap = new Hashtable();

    /**
     * Filled with every ini key starting "java.naming.", with trimmed values; it is never cleared,
     * so entries from an earlier load remain.
     */
    public static Hashtable vJmsProperties = new Hashtable();

    /**
     * This field has no leading "v", so its ini key is calendarDir itself.
     */
    public static String calendarDir;

    /**
     * A field whose key is absent keeps its Java default of 0, false or null; for example, with no
     * AgentDispatcherThreads line this stays 0.
     */
    public static int vAgentDispatcherThreads;
    public static int vAnalyticsHistoryDays;
    public static String vAnalyticsServerName;
    public static String vAnalyticsServerPort;
    public static boolean vAutoProcessArchive;
    public static String vBuild;
    public static String vDBADriver;
    public static String vDBADriverUrl;
    public static String vDBALoginName;
    public static String vDBALoginPassword;
    public static int vDBANumConnection;
    public static boolean vDBAVerifyConnection;
    public static boolean vDBAdapterDebug;
    public static String vDBAdapterLogFile;
    public static boolean vDBUseDBProcedures;
    public static String vDDAdapterDebugFile;
    public static String vDDAdapterErrorMessageFilePath;
    public static String vDDAdapterName;
    public static boolean vDEBUG;
    public static String vDIRAdapterDebugFile;
    public static String vDIRAdapterName;
    /** The directory adapter's LDAP URL, whose path is the base DN (users in ou=People, roles in ou=Groups). */
    public static String vDIRAdapterURL;
    public static String vDMSAdapterDebugFile;
    public static String vDMSAdapterName;
    public static String vDMSRoot;
    public static int vDebugLevel;
    /**
     * The ErrorMessage constructor loads this file, and verifyIniFile reports it as missing when
     * it does not exist.
     */
    public static String vErrorMessageFile;
    public static String vJmsCommandTopic;
    public static String vJmsFactory;
    public static String vJmsTopic;
    public static int vMaxWaitSecForAdapters;
    /**
     * AdapterBinding exports adapters on vRMIExPort and starts or binds the registry on vRMIPort;
     * verifyIniFile rejects a vRMIPort of 0 or less.
     */
    public static int vRMIExPort;
    public static int vRMIPort;
    public static int vReassignMode;
    public static String vSMSAccessHost;
    public static String vSMSAccessId;
    public static long vSMSAccessInterval;
    public static String vSMSAccessPassWord;
    public static boolean vSMSAdapterDebug;
    public static String vSMSAdapterDebugFile;
    public static String vSMSAdapterErrorMessageFilePath;
    public static String vSMSAdapterHost;
    public static String vSMSAdapterName;
    public static String vSMSConnectorAddress;
    public static boolean vSMSConnectorDebug;
    public static String vSMSConnectorDebugFile;
    public static String vSMSConnectorHost;
    public static String vSMSConnectorName;
    public static int vSMSMultiPart;
    public static String vSMSSMTPServerHost;
    public static String vSMSSMTPServerPort;
    public static boolean vSMTPAdapterDebug;
    public static String vSMTPAdapterDebugFile;
    public static String vSMTPAdapterErrorMessageFilePath;
    public static String vSMTPAdapterHost;
    public static String vSMTPAdapterName;
    public static String vSMTPServerHost;
    public static String vSMTPServerPort;
    public static boolean vSecuritySwitch;
    public static String vServerType;
    public static int vSmsMaxLength;
    public static int vSmsMessageLength;
    public static String vSwapLinkagePassword;
    public static String vSwapLinkageUserName;
    public static String vTWFAdminRole;
    public static String vTWFDBAdapterHost;
    public static String vTWFDBAdapterName;
    public static String vTWFDDAdapterHost;
    public static String vTWFDDAdapterName;
    public static String vTWFJSInterpreterHost;
    public static boolean vTWFServerAcceptRequired;
    public static String vTWFServerBaseURL;
    public static int vTWFServerClientSessionHeartBeat;
    public static int vTWFServerDispatcherThreads;
    public static String vTWFServerEMailBaseURL;
    public static String vTWFServerEMailClientPage;
    public static String vTWFServerEmailAddress;
    public static int vTWFServerEventsHandledPerBucket;
    public static String vTWFServerGNEmailCustomizerClass;
    public static int vTWFServerGarbageCollectionFrequency;
    public static int vTWFServerGlobalNotificationDispatcherThreads;
    public static String vTWFServerHostName;
    public static long vTWFServerHouseKeepingMemorySize;
    public static String vTWFServerJSExtCmdsClasses;
    public static String vTWFServerJSExtCmdsFile;
    public static String vTWFServerLogFile;
    public static boolean vTWFServerLogFileRecycle;
    public static long vTWFServerMaxMemorySize;
    public static int vTWFServerMaxProcessesPerUser;
    public static int vTWFServerMemoryMonitoringFrequency;
    public static String vTWFServerMemoryZoneSizes;
    public static String vTWFServerName;
    public static int vTWFServerNotificationDispatcherThreads;
    public static String vTWFServerNotificationUserProfileField;
    public static String vTWFServerPassword;
    public static boolean vTWFServerProactiveNotification;
    public static String vTWFServerRoot;
    public static int vTWFServerStartMemorySize;
    public static String vTWFServerUserName;
    /**
     * Indexes transportTypes, so 0 is IIOP and 1 is RMI; verifyIniFile rejects any other value.
     */
    public static int vTWFTransportType;
    public static String vVersion;

    public SystemEnvironment(String iniFile) throws FileNotFoundException, IOException {
        Properties ini = new Properties();
        // A missing file throws FileNotFoundException out of the constructor before any field is
        // changed.
        try (InputStream in = new FileInputStream(iniFile)) {
            ini.load(in);
        }
        for (Field f : SystemEnvironment.class.getFields()) {
            String name = f.getName();
            // Arrays, the Hashtables and initErrors are never read from the ini, so keys such as
            // transportTypes or rulesetMap are ignored.
            if (!Modifier.isStatic(f.getModifiers()) || f.getType().isArray() || f.getType() == Hashtable.class
                    || name.equals("initErrors"))
                continue;
            // For example, field vRMIPort reads key RMIPort, while calendarDir reads calendarDir.
            String value = ini.getProperty(name.startsWith("v") ? name.substring(1) : name);
            if (value == null)
                continue;
            // Properties.load keeps trailing spaces in a value, so without the trim "8080 " would
            // fail Integer.parseInt.
            value = value.trim();
            try {
                // A boolean is true only for "true" or "yes" in any case, or for "1"; any other
                // text, such as "on", gives false without an error.
                if (f.getType() == int.class)
                    f.setInt(null, Integer.parseInt(value));
                else if (f.getType() == long.class)
                    f.setLong(null, Long.parseLong(value));
                else if (f.getType() == boolean.class)
                    f.setBoolean(null, value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1"));
                else
                    f.set(null, value);
            } catch (NumberFormatException e) {
                // A bad number such as RMIPort=abc is printed, and the field keeps its previous
                // value; the loop then goes on with the next field.
                System.err.println("SystemEnvironment: " + name + "=" + value + ": " + e);
                // This is never reset here, so after one bad value it stays true through later
                // loads.
                initErrors = true;
            } catch (IllegalAccessException e) {
                // This marks the failure without printing anything.
                initErrors = true;
            }
        }
        // A second pass over all keys, because the JNDI keys have no matching field.
        for (String key : ini.stringPropertyNames())
            if (key.startsWith("java.naming."))
                vJmsProperties.put(key, ini.getProperty(key).trim());
    }

    /** True when a setting is unusable: the transport, the RMI port, or a file or folder the ini names that is missing. */
    public boolean verifyIniFile() {
        // The result is true when something is wrong, so callers must treat true as failure.
        boolean bad = vTWFTransportType < 0 || vTWFTransportType >= transportTypes.length || vRMIPort <= 0;
        String[] paths = { vErrorMessageFile, vTWFServerRoot };
        // Every path is checked, so all the missing ones get printed; a path whose key was absent
        // is still null and prints as "missing null".
        for (String p : paths)
            if (p == null || !new File(p).exists()) {
                System.err.println("SystemEnvironment: missing " + p);
                bad = true;
            }
        return bad;
    }
}
