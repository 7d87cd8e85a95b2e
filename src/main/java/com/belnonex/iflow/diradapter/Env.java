package com.belnonex.iflow.diradapter;

import com.belnonex.iflow.common.SystemEnvironment;

/**
 * Holds the environment of the directory adapter.
 */
public class Env {
    public static SystemEnvironment sysEnv = null;
}
