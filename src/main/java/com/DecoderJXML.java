/*
 * Reads every entry of a zip stream and joins their contents, each decoded as UTF-8, into one
 * string in entry order. The joined text is also printed to standard output.
 */
package com;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DecoderJXML {
	public static String readAttachment(InputStream att) {
		// Stays null when the stream holds no entries or fails before the first entry is read.
		String out = null;
		
		try {
			ZipInputStream zis = new ZipInputStream(att);
			ZipEntry entry = null;
			boolean c = false;				
			
			byte[] buff = new byte[1024];
			while ((entry = zis.getNextEntry()) != null) {	
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int l = 0;					
				while((l=zis.read(buff))>0){						
					bytes.write(buff, 0, l);
				}
				// Each entry is decoded whole, so a multibyte character is never split across
				// reads of the 1024-byte buffer. For example, entries "ab" and "c" give "abc".
				out = (out == null ? "" : out) + bytes.toString("UTF-8");
			}
			zis.close();
			System.out.println(out);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Exceptions are printed, not thrown; the entries read in full before a failure are returned.
		return out;		
	}
}
