/*
 * Serves documents as plain files to remote clients. login checks the password against the
 * directory through DirSessionImpl.authenticate and records a random session id. Every document
 * call then passes through resolve, which rejects unknown session ids and any path whose canonical
 * form lies outside the allowed folders. Failures are logged and thrown as DmsOperationFailed with
 * code 10124.
 */
package com.belnonex.iflow.dmsadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DmsOperationFailed;
import com.belnonex.iflow.diradapter.impl.DirSessionImpl;
import com.belnonex.iflow.dmsadapter.intf.DmsAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Documents as files: a server path is taken as a file path ('\' read as '/') and must lie in the
 * folder that holds one of the DMSRoot entries (the FormsRepository and its Config beside it).
 */
public class DmsAdapterImpl implements DmsAdapter {
    private static DebugLog dLog = new DebugLog("DmsAdapterImpl");
    /** Logged-in sessions: id to user name. */
    private Hashtable sessions = new Hashtable();
    /**
     * Holds the id handed out most recently; it is written only under the lock in login.
     */
    private long lastSessionId = 0;
    private final SecureRandom sessionRandom = new SecureRandom();

    public long login(String userName, String password) throws DmsOperationFailed {
        try {
            if (!DirSessionImpl.authenticate(userName, password)) {
                dLog.prn(1, "login: refused for " + userName);
                return 0;
            }
        } catch (Exception e) {
            throw failed("login", userName, e);
        }
        synchronized (this) {
            do {
                // Masking off the sign bit keeps ids non-negative. The loop draws again on 0,
                // which login returns for a refused user, and on an id already in use.
                lastSessionId = sessionRandom.nextLong() & Long.MAX_VALUE;
            } while (lastSessionId == 0 || sessions.containsKey(new Long(lastSessionId)));
            sessions.put(new Long(lastSessionId), userName);
            return lastSessionId;
        }
    }

    public String[] getFolderContents(long sessionId, String folderPath) throws DmsOperationFailed {
        // File.list returns null when the path is not a readable folder, and that becomes a
        // failure here.
        String[] names = resolve(sessionId, folderPath).list();
        if (names == null)
            throw failed("getFolderContents", folderPath, null);
        return names;
    }

    public byte[] checkOut(long sessionId, String docPath) throws DmsOperationFailed {
        try {
            return Files.readAllBytes(resolve(sessionId, docPath).toPath());
        } catch (IOException e) {
            throw failed("checkOut", docPath, e);
        }
    }

    public void checkInNew(long sessionId, String docPath, byte[] content) throws DmsOperationFailed {
        File doc = resolve(sessionId, docPath);
        try {
            // Missing parent folders are made first. Files.write with no options creates the file
            // or truncates an existing one.
            doc.getParentFile().mkdirs();
            Files.write(doc.toPath(), content);
        } catch (IOException e) {
            throw failed("checkInNew", docPath, e);
        }
    }

    private File resolve(long sessionId, String path) throws DmsOperationFailed {
        if (!sessions.containsKey(new Long(sessionId)))
            throw failed("resolve", "session " + sessionId + " is not logged in", null);
        try {
            // The canonical form resolves '..' and symbolic links, and a relative path is taken
            // against the working directory, so the check below sees the real location.
            File file = new File(path.replace('\\', '/')).getCanonicalFile();
            StringTokenizer st = new StringTokenizer(SystemEnvironment.vDMSRoot, ",");
            while (st.hasMoreTokens()) {
                // The allowed top is the parent of each DMSRoot entry. For
                // /srv/iflow/FormsRepository it is /srv/iflow, so /srv/iflow/Config/a.xml passes,
                // while /srv/iflow/../etc/x, whose canonical form is /srv/etc/x, fails.
                // Path.startsWith compares whole names, so /srv/iflow2 does not match.
                File top = new File(st.nextToken().trim()).getCanonicalFile().getParentFile();
                if (file.toPath().startsWith(top.toPath()))
                    return file;
            }
        } catch (IOException e) {
            throw failed("resolve", path, e);
        }
        throw failed("resolve", path + " is outside the DMS roots", null);
    }

    private static DmsOperationFailed failed(String where, String what, Exception e) {
        DmsOperationFailed dof = e == null ? new DmsOperationFailed(10124, what) : new DmsOperationFailed(10124, e, what);
        dLog.prn(0, where + ": " + dof.getMessage());
        return dof;
    }
}
