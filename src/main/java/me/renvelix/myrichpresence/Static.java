/*
 * Holds shared constants and maps profile names to save files under DIR.
 */
package me.renvelix.myrichpresence;

import java.io.File;

public class Static {
	
	public static final String VERSION = "2.0.2";
	public static final String URL = System.getenv().getOrDefault("MRPC_URL", "https://author-site.example/projects/myrichpresence/");
	public static final String EXT = "mrpc";
	public static File DIR = new File("files");
	
	public static File getSaveFile(String profileName) {
		// For example, "work" gives files/work.mrpc.
		return new File(DIR, profileName + "." + EXT);
	}
	
}
