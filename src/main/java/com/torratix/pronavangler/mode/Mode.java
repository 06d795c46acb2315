/*
 * Exposes a single static Values object shared across the app.
 */
package com.torratix.pronavangler.mode;

public class Mode {
    public static Values values = new Values();
}
