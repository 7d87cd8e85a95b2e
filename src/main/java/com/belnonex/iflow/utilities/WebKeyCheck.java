package com.belnonex.iflow.utilities;

import java.io.File;
import java.io.IOException;

/**
 * The server's trial-key check: a trial key file beside the ini file. Without one, webKeyFile
 * stays null and nothing is checked. No key is shipped or made, and a key file that is present
 * counts as expired.
 */
public class WebKeyCheck {

    public static final String KEY_FILE_NAME = "webkey.dat";

    public File webKeyFile = null;

    public WebKeyCheck(String iniFile) throws IOException {
        File key = new File(new File(iniFile).getCanonicalFile().getParentFile(), KEY_FILE_NAME);
        if (key.exists())
            webKeyFile = key;
    }

    public boolean isKeyExpired() {
        return true;
    }
}
