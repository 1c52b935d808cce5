// Stand-in for the document assembly (DDX) API (not available from a registry): how an assembly runs: whether one failing result stops it, and how much it logs.
package com.adobe.service.ddxm.client;

import java.util.logging.Level;

public class Environment {

    private boolean failOnError = true;
    private Level logLevel = Level.INFO;

    public void setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
    }

    public boolean isFailOnError() {
        return failOnError;
    }

    public void setLogLevel(Level level) {
        this.logLevel = level;
    }

    public Level getLogLevel() {
        return logLevel;
    }
}
