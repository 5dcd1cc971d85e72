/*
 * Queries the status of one recharge transaction, identified by transCode, with an HTTP GET. The
 * request is signed with a userKey hashed from customer, token and a millisecond timestamp.
 * checkReportBatchRun logs the inputs, sends the request, parses the JSON reply and returns a map
 * holding "state" and "info". Its log text is written to a file in a finally block, so it is saved
 * whether the call succeeds or fails.
 */
package ec.check.zhuoyi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import constant.zhuoyi.Constant;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.dom4j.DocumentException;

import util.zhuoyi.Time;
import util.zhuoyi.Util;

/**
 * <p>批量查询充值记录</p>
 */
public class CheckBatch {

	/**
	 * Builds a sample settings map and runs one query; UrlReport can be overridden with the
	 * UrlReport system property, and of these keys checkReportBatchRun reads only customer, token,
	 * UrlReport, transCode and checkBatchLogPath.
	 */
	public static void main(String[] args) throws DocumentException {
		
		Map<String,String> infoMap = new HashMap<String,String>();
		
		infoMap.put("customer", "CUSTOMER_ID");
		infoMap.put("token", "YOUR_TOKEN");
		
		infoMap.put("UrlSend", "http://203.0.113.10/nettraffic/api/order");
		
		infoMap.put("effectType", "0");
		
		infoMap.put("sendLogPath", "Logs/Channel-Zhuoyi/Channel-Zhuoyi-YOUR_TOKEN/submitBackTxt.txt");
		
		infoMap.put("phone", "13900000000");
		infoMap.put("areaRange", "shanghaiLiantongQuanguo");
		
		infoMap.put("product", "20M");
		
		infoMap.put("UrlReport", System.getProperty("UrlReport", "http://203.0.113.10/nettraffic/api/transaction"));
		
		infoMap.put("checkBatchLogPath", "Logs/Channel-Zhuoyi/Channel-Zhuoyi-YOUR_TOKEN/checkReportBatchBackTxt.txt");

		
		infoMap.put("transCode", "CUSTOMER_ID20160426130957922849");
		
		
		checkReportBatchRun(infoMap);
		

	}
	
	
	
	
	
	/**
     * <p>批量查询充值记录</p>
     * @param infoMap
     * @return Map
     */
    public static Map<String,String> checkReportBatchRun(Map<String,String> infoMap){
		
        // Every path below puts both "state" ("success" or "error") and "info" into this map
        // before it is returned.
        Map<String,String> resultMap = new HashMap<String,String>();
        
        String log = "";
        
        try{
        	
        	//日志内容（不记录密钥）
        	StringBuffer sb = new StringBuffer();
        	// HashMap iteration order is not fixed, so the order of the logged "key:value-#;"
        	// pairs can vary between runs.
        	for(String key:infoMap.keySet()){
        		if("token".equals(key)){
        			continue;
        		}
				sb.append(key+":"+infoMap.get(key)+"-#;");
			}
        	log+="["+Time.getNowTime("yyyy-MM-dd-HH:mm:ss")+"]"+sb.toString();
        	

        	//获取当前时间戳
        	Date date = new Date();
        	long timestamp = date.getTime();

        	//生成userKey
        	String userKey = Util.mmd5(infoMap.get("customer")+infoMap.get("token")+timestamp);
        	log+="timestamp:"+timestamp+"-#;"+"userKey:"+userKey+"-#;";
        	
        	HttpClient hc = new HttpClient(new SimpleHttpConnectionManager(true));
    		// The query string is built by concatenation, so each value goes into the URL exactly
    		// as it appears in infoMap.
    		GetMethod mt = new GetMethod(infoMap.get("UrlReport")+"?"+"customer="+infoMap.get("customer")+"&timestamp="+timestamp+"&transCode="+infoMap.get("transCode")+"&userKey="+userKey);
    		
    		int sta = hc.executeMethod(mt);
        	
        	// Only status 200 is treated as a reply to parse; any other status becomes an error
        	// carrying that code.
        	if(sta==200){
        		
        		String responseTxt= mt.getResponseBodyAsString();
        		
        		log+="["+Time.getNowTime("yyyy-MM-dd-HH:mm:ss")+"]"+"responseTxt:"+responseTxt;
        		System.out.println("@responseTxt:"+responseTxt+infoMap.get("transCode"));
        		
        		JSONObject jbn = JSON.parseObject(responseTxt); 
        		
        		
        		//状态代码
        		String resultCode = jbn.getString("resultCode");
        		//状态说明
        		String resultMsg = jbn.getString("resultMsg");
        		String phone = jbn.getString("phone");
        		
        		
        		System.out.println("@"+resultCode+"@"+resultMsg+"@"+phone+"@"+infoMap.get("transCode"));
        		
        		//任何状态代码都作为查询结果返回
        		resultMap.put("state", "success");
        		// The info format is "<transCode>:<resultCode>@<resultMsg>#", for example
        		// "CUSTOMER_ID20160426130957922849:0@ok#".
        		resultMap.put("info", infoMap.get("transCode")+":"+resultCode+"@"+resultMsg + "#");
        		
        	}else{
        		
        		log+="["+Time.getNowTime("yyyy-MM-dd-HH:mm:ss")+"]"+"连接运营商服务器HTTP错误。"+sta;
        		
        		resultMap.put("state", "error");
        		resultMap.put("info", "连接运营商服务器HTTP错误:"+sta);
        		
        		
        	}
        	// The connection manager was created with alwaysClose set to true, so releasing the
        	// method also closes the connection.
        	mt.releaseConnection();
        	

        }catch(Exception e){
  
        	// Network failures, JSON parse errors and missing map entries all end here, and the
        	// exception text becomes the info.
        	resultMap.put("state", "error");
        	resultMap.put("info", e.toString());
        	
            e.printStackTrace();
            log+="[Exception:]"+e.toString();
          
            
        } finally{
        	
        	// The log path is rootPath joined with the relative checkBatchLogPath.
        	Util.saveToFile(log, Constant.rootPath+infoMap.get("checkBatchLogPath"));
        	
        }
        
        return resultMap;
  
    }

}
