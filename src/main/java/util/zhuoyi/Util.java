/*
 * Two static helpers: an MD5 digest of a string's UTF-8 bytes as hex, and a writer that appends
 * one line to a file.
 */
package util.zhuoyi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;

public class Util {

	/**
	 * MD5，32位小写十六进制
	 */
	public static String mmd5(String s) throws Exception{
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuffer sb = new StringBuffer();
		for(byte b:digest){
			// Masking with 0xff turns a signed byte into 0..255, so -1 prints as "ff" rather than
			// "ffffffff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 把内容作为一行追加到文件（UTF-8），缺少的目录会被创建
	 */
	public static void saveToFile(String content, String path){
		try{
			File file = new File(path);
			// A bare file name has no parent, so no directory is made and the path resolves
			// against the working directory.
			if(file.getParentFile()!=null){
				file.getParentFile().mkdirs();
			}
			Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			try{
				w.write(content+System.getProperty("line.separator"));
			}finally{
				w.close();
			}
		}catch(Exception e){
			// Failures are printed and swallowed, so the caller returns normally either way.
			e.printStackTrace();
		}
	}

}
