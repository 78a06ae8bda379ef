/*
 * Lets a caller pass a throwable to the shared ScannerExceptionHandler, which then ends the
 * process.
 */
package com.syberex.scanner.error;

public class ScannerExceptionHandlerHook {

    public void handle(Throwable e) {
        ScannerExceptionHandler.getInstance().handle(e);
    }

}
