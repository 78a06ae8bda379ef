/*
 * Handles uncaught throwables through one lazily created, shared instance. It prints the stack
 * trace, writes the throwable to the start-up log through UploadLogUtility, and then ends the
 * process with status 0. handle sends a caught throwable down the same path.
 */
package com.syberex.scanner.error;

import com.syberex.scanner.util.UploadLogUtility;

public class ScannerExceptionHandler implements Thread.UncaughtExceptionHandler {

/*****************************************************/
// Singleton Methods
/*****************************************************/

    public static synchronized ScannerExceptionHandler getInstance() {
        // Because getInstance is synchronized, concurrent first calls still create only one
        // instance.
        if (instance == null) {
            instance = new ScannerExceptionHandler();
        }

        return instance;
    }

    private static ScannerExceptionHandler instance = null;

/*****************************************************/
// Public Methods
/*****************************************************/

    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        UploadLogUtility lu = new UploadLogUtility();
        lu.dumpStartUpLogFile(e);
        // The process exits here, so code placed after a call to handle or uncaughtException never
        // runs.
        System.exit(0);
    }


    public void handle(Throwable e) {
        uncaughtException(Thread.currentThread(), e);
    }



}
