package com.belnonex.iflow.model.wfadapter;

import com.belnonex.iflow.model.util.ModelException;
import java.io.File;

/**
 * The documents of the DMS: folders, check-out to a local file and check-in of a new document.
 */
public interface DocRepository
{
    public Folder getFolder(String serverPath) throws ModelException;

    public void checkOut(String serverPath, File localFile, boolean lock) throws ModelException;

    public void checkInNew(String serverPath, String localPath, boolean replace) throws ModelException;
}
