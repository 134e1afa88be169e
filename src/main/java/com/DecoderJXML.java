package com;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DecoderJXML {
	public static String readAttachment(InputStream att) {
		String out = null;
		
		try {
			ZipInputStream zis = new ZipInputStream(att);
			ZipEntry entry = null;
			boolean c = false;				
			
			byte[] buff = new byte[1024];
			// Appends the data of every entry, in entry order, decoded as UTF-8.
			while ((entry = zis.getNextEntry()) != null) {	
				int l = 0;					
				while((l=zis.read(buff))>0){						
					out = out + new String(buff, 0, l, "UTF-8");
				}
			}
			zis.close();
			System.out.println(out);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Exceptions are printed, not thrown; whatever was read before a failure is returned.
		return out;		
	}
}
