/*
 * Connects to a DMS adapter over RMI and then lists folders, checks documents out and checks them
 * in through it. The constructor takes the registry host and port from the session's
 * java.naming.provider.url property, looks up the adapter under a server option and logs in. The
 * resulting dmsSession number goes with every later adapter call, so the object is usable only
 * once construction succeeds. Folders are light wrappers that call the adapter only when their
 * contents are asked for.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.dmsadapter.intf.DmsAdapter;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.wfadapter.DMSObject;
import com.belnonex.iflow.model.wfadapter.DocRepository;
import com.belnonex.iflow.model.wfadapter.Folder;
import com.belnonex.iflow.model.workflow.DMS;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;

/**
 * A session with the DMS adapter, found in the registry of the workflow server's host under
 * the server option DMSAdapterName; it is also the repository of its documents.
 */
public class DMSImpl implements DMS, DocRepository
{
    DmsAdapter adapter;
    long dmsSession;

    public DMSImpl(WFSessionImpl session, String user, String password) throws ModelException
    {
        try {
            java.net.URI uri = new java.net.URI(session.props.getProperty("java.naming.provider.url", "rmi://localhost:1099"));
            adapter = (DmsAdapter) LocateRegistry.getRegistry(uri.getHost() == null ? "localhost" : uri.getHost(),
                uri.getPort() < 0 ? 1099 : uri.getPort()).lookup(session.getServerOption("DMSAdapterName"));
            dmsSession = adapter.login(user, password);
        } catch (ModelException e) {
            // A ModelException raised while the option is read or during login passes through
            // unwrapped; any other failure is wrapped by WFSessionImpl.fail.
            throw e;
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "DMS");
        }
        // A login answer of 0 is taken as a refusal.
        if (dmsSession == 0)
            throw new ModelException(WFSessionImpl.ERR_NOT_LOGGED_IN, "DMS refused " + user);
    }

    public Folder getFolder(final String serverPath) throws ModelException
    {
        return new Folder() {
            public String getName() { return serverPath; }

            public DMSObject[] getContents() throws ModelException
            {
                try {
                    String[] names = adapter.getFolderContents(dmsSession, serverPath);
                    // A null name list from the adapter gives an empty array; each entry is a
                    // DMSObject that carries only its name.
                    DMSObject[] list = new DMSObject[names == null ? 0 : names.length];
                    for (int i = 0; i < list.length; i++) {
                        final String name = names[i];
                        list[i] = new DMSObject() {
                            public String getName() { return name; }
                        };
                    }
                    return list;
                } catch (Exception e) {
                    throw WFSessionImpl.fail(e, "folder " + serverPath);
                }
            }
        };
    }

    public void checkOut(String serverPath, File localFile, boolean lock) throws ModelException
    {
        try {
            // The whole document comes back as one byte array, and Files.write creates or
            // overwrites the local file with it.
            Files.write(localFile.toPath(), adapter.checkOut(dmsSession, serverPath));
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "checkOut " + serverPath);
        }
    }

    /** Stores a local file as a document; the adapter replaces one already there. */
    public void checkInNew(String serverPath, String localPath, boolean replace) throws ModelException
    {
        try {
            // The local file is read fully into memory before it is sent.
            adapter.checkInNew(dmsSession, serverPath, Files.readAllBytes(Paths.get(localPath)));
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "checkInNew " + serverPath);
        }
    }
}
