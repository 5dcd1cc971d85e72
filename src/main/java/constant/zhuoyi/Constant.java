/*
 * Computes the project directory once at class load, as a base for log file paths.
 */
package constant.zhuoyi;

import java.net.URI;

public class Constant {
	
	//获取项目根路径
	public static String rootPath="";
	
	static{
		
		rootPath  = URI.create(Constant.class.getResource("/").toString()).getPath();
		//将项目根路径修改指向它所在的项目目录
		rootPath = rootPath.replace("classes/", "");
		
	}

}
