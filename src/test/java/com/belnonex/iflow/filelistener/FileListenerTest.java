/*
 * Runs FileListener.main on an ini file that names a log file and a config. The config watches one
 * directory with a 50 ms scan and a 100 ms stable time, and hands each file to RecordingHandler
 * with its handler configuration. main returns while scanning goes on, so the test polls the done
 * and error folders. A second test parses a config whose path contains an XML entity.
 */
package com.belnonex.iflow.filelistener;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belnonex.iflow.model.workflow.TriggerResult;

/**
 * FileListener's main on an ini and a config: the directory's FileHandlerClass gets each stable
 * file (with its FileHandlerConfiguration), then the file moves to the OnSuccess or OnError folder.
 */
public class FileListenerTest {

    /**
     * Static and synchronized because the listener creates the handler itself from the class name
     * and calls it from its own thread.
     */
    static final List<String> handled = Collections.synchronizedList(new ArrayList<String>());

    /** Fails the files whose name starts with "bad". */
    public static class RecordingHandler implements FileHandlerIntf {
        private final String config;

        public RecordingHandler(String config) {
            // Receives the FileHandlerConfiguration element, tags included, as the expected
            // "order.xml <FileHandlerConfiguration>server-a</FileHandlerConfiguration>" shows.
            this.config = config;
        }

        public TriggerResult processFile(String fileName) {
            handled.add(new File(fileName).getName() + " " + config);
            // A non-empty error array sends the file to the OnError folder; an empty one sends it
            // to OnSuccess.
            Exception[] errors = new File(fileName).getName().startsWith("bad")
                ? new Exception[] { new Exception("bad event") } : new Exception[0];
            return new TriggerResult(new long[0], new TriggerResult.TriggerChoiceMade[0], errors);
        }
    }

    @Test
    void stableFilesGoToTheNamedHandlerAndAreMoved(@TempDir Path dir) throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        Path done = Files.createDirectories(dir.resolve("done"));
        Path error = Files.createDirectories(dir.resolve("error"));
        Path cfg = dir.resolve("config.xml");
        Files.writeString(cfg, "<FileListenerConfiguration><Directory><Path>" + in + "</Path>"
            + "<ScanInterval>50</ScanInterval><StableTime>100</StableTime>"
            + "<OnSuccess><Move>" + done + "</Move></OnSuccess><OnError><Move>" + error + "</Move></OnError>"
            + "<FileHandlerClass>" + RecordingHandler.class.getName() + "</FileHandlerClass>"
            + "<FileHandlerConfiguration>server-a</FileHandlerConfiguration></Directory></FileListenerConfiguration>");
        Path ini = dir.resolve("fl.ini");
        // Paths in the ini are written with forward slashes, which Java's file APIs accept on
        // every platform.
        Files.writeString(ini, "FileListenerLogFile=" + dir.resolve("fl.log").toString().replace('\\', '/')
            + "\nLogLevel=1\nFileListenerConfigFile=" + cfg.toString().replace('\\', '/') + "\n");
        Files.writeString(in.resolve("order.xml"), "<order/>");
        Files.writeString(in.resolve("bad.xml"), "<order/>");

        FileListener.main(new String[] { ini.toString(), cfg.toString() });

        // Waits up to ten seconds, checking every 20 ms, until both done and error hold at least
        // one file.
        long end = System.currentTimeMillis() + 10000;
        while ((done.toFile().list().length < 1 || error.toFile().list().length < 1) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // Moved files keep their name followed by a dot and a suffix.
        assertTrue(done.toFile().list()[0].startsWith("order.xml."));
        assertTrue(error.toFile().list()[0].startsWith("bad.xml."));
        assertEquals(0, in.toFile().list().length);
        assertTrue(handled.contains("order.xml <FileHandlerConfiguration>server-a</FileHandlerConfiguration>"), handled.toString());
        // The trigger handler's file that can't be read is an event not loaded.
        assertTrue(new TriggerFileHandler("<c/>").processFile(dir.resolve("gone.xml").toString()).wasEventParseError());
    }

    @Test
    void pathWithAnEntityIsReadWhole(@TempDir Path dir) throws Exception {
        Path cfg = dir.resolve("config.xml");
        Files.writeString(cfg, "<FileListenerConfiguration><Directory><Path>data/in&amp;out</Path>"
            + "<ScanInterval>50</ScanInterval></Directory></FileListenerConfiguration>");
        DirectoryConf conf = (DirectoryConf) new ConfigParser().parse(cfg.toString()).elementAt(0);
        // The entity is decoded and the text before and after it is kept as one value.
        assertEquals("data/in&out", conf.dirPath);
        assertEquals(50, conf.scanInterval);
    }
}
