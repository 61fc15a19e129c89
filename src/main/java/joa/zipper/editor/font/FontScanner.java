/*
 * Scans three fixed font directories and maps the name read from each file's name table to that
 * file's absolute path. Files without a readable name are skipped, and when a name appears twice
 * the later path wins.
 */
package joa.zipper.editor.font;

import java.io.File;
import java.util.HashMap;

public class FontScanner {	
	public static HashMap<String, String> loadSystemFonts() {
		String[] directories = new String[] {
			"/system/fonts",
			"/system/font",
			"/data/fonts"
		};				

		HashMap<String, String> fontFileMap = new HashMap<String, String>();				
		FontNameReader reader = new FontNameReader();
		
		for (String dirPath : directories) {
			File dir = new File(dirPath);			
			if (dir.exists()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (File f : files) {
						String fontName = reader.readFontName(f.getAbsolutePath());
						if (fontName != null) {							
							fontFileMap.put(fontName, f.getAbsolutePath());
						}						
					}
				}
			}
		}
		
		// Returns null rather than an empty map, which FontChooser handles the same way as an
		// empty map.
		return (fontFileMap.isEmpty() ? null : fontFileMap);
	}
}
