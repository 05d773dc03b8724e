package com.ai.aif.csf.module.discover.csv;

// left out by the class-name scan: not exactly one interface
public class LoneCSVImpl {

    /**
     * run must appear under no discovered service code.
     */
    public void run() {
    }
}
