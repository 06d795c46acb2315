/*
 * Defines a shared integer constant, 42, for matching an import-file activity result.
 */
package com.torratix.pronavangler.obj.constants;

public class ActivityResultCodes {
	public static final int IMPORT_FILE = 42;
}
