/*
 * Formats the current time with a SimpleDateFormat pattern; a bad pattern throws
 * IllegalArgumentException.
 */
package util.zhuoyi;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Time {

	/**
	 * 按格式返回当前时间，如 "yyyy-MM-dd-HH:mm:ss"
	 */
	public static String getNowTime(String pattern){
		return new SimpleDateFormat(pattern).format(new Date());
	}

}
