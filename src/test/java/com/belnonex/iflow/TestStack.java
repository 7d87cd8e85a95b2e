package com.belnonex.iflow;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.dbadapter.DbAdapterFactory;
import com.belnonex.iflow.ddframework.DdFrameworkFactory;
import com.belnonex.iflow.diradapter.DirAdapterFactory;

/** The private ini and in-process adapters of the tests that start a stack. */
public final class TestStack
{
    public static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** config/twf.ini with the given settings replaced and every log file in dir; the copy's path. */
    public static Path writeIni(Path dir, Map<String, String> set) throws IOException
    {
        List<String> ini = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("config/twf.ini"))) {
            String key = line.contains("=") ? line.substring(0, line.indexOf('=')) : "";
            if (set.containsKey(key)) line = key + "=" + set.get(key);
            if (key.endsWith("LogFile") || key.endsWith("DebugFile")) line = key + "=" + dir.resolve(key + ".log");
            ini.add(line);
        }
        Path iniFile = dir.resolve("twf.ini");
        Files.write(iniFile, ini);
        return iniFile;
    }

    /** The DB, DD-framework and directory adapters in this JVM, on the ini's settings. */
    public static SystemEnvironment startAdapters(Path iniFile) throws Exception
    {
        SystemEnvironment sysEnv = new SystemEnvironment(iniFile.toString());
        com.belnonex.iflow.dbadapter.Env.sysEnv = sysEnv;
        DbAdapterFactory.createDbAdapter();
        DdFrameworkFactory.createDdFramework();
        DirAdapterFactory.createDirAdapter();
        return sysEnv;
    }
}
