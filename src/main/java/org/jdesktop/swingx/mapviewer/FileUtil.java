/*
 * Path and folder helpers. One expands variables written inside a path string, and the other
 * checks whether a folder really works for both reading and writing.
 */
package org.jdesktop.swingx.mapviewer;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUtil {
	private static final Log log = LogFactory.getLog(FileUtil.class);
	
	/**
	 * Java system properties (${name}) are expanded first, then Windows-style (%NAME%) and
	 * Unix-style ($NAME) environment variables. A name with no value is left as written.
	 */
	public static String convertToAbsolutePath(String path) {
		path = applyJavaVariables(path);
		path = applyWindowsSystemVariables(path);
		path = applyUnixSystemVariables(path);
		return path;
	}
	
	/**
	 * Creates the folder if needed. It then checks the read and write flags and actually creates
	 * and deletes a file and a subfolder, and returns true only if all three checks pass.
	 */
	public static boolean isDirectoryWritable(File dir) {
		if (!dir.exists()) {
			boolean createRes = dir.mkdirs();//make sure we have a directory
			if (createRes == false) {
				log.info("Can't create dir "+dir.getAbsolutePath());
				return false;
			}
		}
		boolean test1 = dir.canWrite() && dir.canRead();
		if (!test1) {
			log.info("Dir permissions:RO["+test1+"]"+" path="+dir.getAbsolutePath());
			return test1;
		}
		boolean test2 = false;
		// The random suffix keeps the probe from clashing with an existing entry, and the probe is
		// deleted afterwards.
		File boo = new File(dir, "boo.moo"+Math.random()); // random suffix to avoid clashing with an existing file
		if (boo.exists())
			boo.delete();
		try {
			test2 = boo.createNewFile(); 
			if (boo.exists())
				boo.delete();
		} catch(IOException e) {
			test2 = false;
		}

		boolean test3 = false;
		File moo = new File(dir, "moo"+Math.random()); // random suffix to avoid clashing with an existing directory
		if (moo.exists())
			moo.delete();
		test3 = moo.mkdirs();
		if (moo.exists())
			moo.delete();
		
		if (test1 && test2 && test3) {
			log.info("Dir permissions:RW"+" path="+dir.getAbsolutePath());
		} else {
			log.info("Dir permissions:RO["+test1+", "+test2+", "+test3+"]"+" path="+dir.getAbsolutePath());
		}
		if (test1 && test2 && test3)
			return true;
		else
			return false;
	}
	private static String applyJavaVariables(String string) {
		Pattern pattern = Pattern.compile("\\$\\{.+?\\}");
		Matcher matcher = pattern.matcher(string);
		List<String> matches = new LinkedList<String>();
		while (matcher.find()) {
			String match = matcher.group();
			matches.add(match);
			
			// The property name is the text between "${" and "}", e.g. "${user.home}/maps" becomes
			// the home directory followed by "/maps".
			String var = System.getProperty(match.substring(2,match.length()-1));
			var = var != null ? var : match;
			// replace changes every copy of the token. Matching still runs over the original text,
			// so a value that contains a token is not expanded again.
			string = string.replace(match, var);
		}
		return string;
	}
	private static String applyWindowsSystemVariables(String string) {
		Pattern pattern = Pattern.compile("\\%.+?\\%");
		Matcher matcher = pattern.matcher(string);
		List<String> matches = new LinkedList<String>();
		while (matcher.find()) {
			String match = matcher.group();
			matches.add(match);
			String var = System.getenv().get(match.substring(1,match.length()-1));
			var = var != null ? var : match;
			string = string.replace(match, var);
		}
		return string;
	}
	private static String applyUnixSystemVariables(String string) {
	    // A "${name}" left unexpanded earlier does not match here, because "{" is not a valid
	    // first letter of a name.
	    Pattern pattern = Pattern.compile("\\$[A-Za-z_][A-Za-z0-9_]*\\b");
	    Matcher matcher = pattern.matcher(string);
	    List<String> matches = new LinkedList<String>();
	    while (matcher.find()) {
	        String match = matcher.group();
	        matches.add(match);
	        String var = System.getenv().get(match.substring(1,match.length()));
	        var = var != null ? var : match;
	        string = string.replace(match, var);
	    }
	    return string;
	}
}
