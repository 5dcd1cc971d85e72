/*
 * Submits a data-recharge order for one phone number. Static blocks fill allMealMap, which maps an
 * areaRange key to a table from size label to product code. newRun picks the table for the area
 * and turns a "G" size into megabytes. It then maps the size to a product code, signs the request
 * and POSTs it as form parameters. A resultCode of "0" or "1" counts as success and returns the
 * server's transCode; the log is saved in finally on every path.
 */
package ec.send.zhuoyi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import constant.zhuoyi.Constant;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.dom4j.DocumentException;

import util.zhuoyi.Time;
import util.zhuoyi.Util;

/**
 * <p>提交流量充值订单</p>
 */
public class Send {
	
	/**
	 * Sample run; UrlSend can be overridden with a system property, and newRun never reads
	 * UrlReport, transCode or checkBatchLogPath.
	 */
	public static void main(String[] args) throws DocumentException{
		
		Map<String,String> infoMap = new HashMap<String,String>();
		
		infoMap.put("customer", "CUSTOMER_ID");
		infoMap.put("token", "YOUR_TOKEN");
		
		infoMap.put("UrlSend", System.getProperty("UrlSend", "http://203.0.113.10/nettraffic/api/order"));
		
		infoMap.put("effectType", "0");
		
		infoMap.put("sendLogPath", "Logs/Channel-Zhuoyi/Channel-Zhuoyi-YOUR_TOKEN/submitBackTxt.txt");
		
		infoMap.put("phone", "13900000000");
		infoMap.put("areaRange", "shanghaiLiantongQuanguo");
		
		infoMap.put("product", "20M");
		
		
		infoMap.put("UrlReport", "http://203.0.113.10/nettraffic/api/transaction");
		infoMap.put("checkBatchLogPath", "Logs/Channel-Zhuoyi/Channel-Zhuoyi-YOUR_TOKEN/checkReportBatchBackTxt.txt");

		
		infoMap.put("transCode", "CUSTOMER_ID20160223102550513932");
		
		
		newRun(infoMap);
	}
	
	/**
	 * Keyed by the areaRange value; static initializers run in textual order, so both tables are
	 * registered before any call to newRun.
	 */
	public static Map<String,Map<String,String>> allMealMap = new HashMap<String,Map<String,String>>();

	/**
	 * Size labels are in megabytes with an "M" suffix, matching what newRun produces after it
	 * converts "G" sizes.
	 */
	public static Map<String,String> mealMapSHUnicomNa = new HashMap<String,String>();
	
	static{
		
		mealMapSHUnicomNa.put("20M", "02310002003");
		mealMapSHUnicomNa.put("50M", "02310005003");
		mealMapSHUnicomNa.put("100M", "02310010003");
		mealMapSHUnicomNa.put("200M", "02310020003");
		mealMapSHUnicomNa.put("300M", "02310030003");
		mealMapSHUnicomNa.put("500M", "02310050003");
		
		
		allMealMap.put("shanghaiLiantongQuanguo",mealMapSHUnicomNa);
		
	}
	
	
	public static Map<String,String> mealMapSHTelecomNa = new HashMap<String,String>();

	static{
		
		mealMapSHTelecomNa.put("10M", "03310001003");
		
		mealMapSHTelecomNa.put("30M", "03310003003");
		
		mealMapSHTelecomNa.put("50M", "03310005003");
		
		mealMapSHTelecomNa.put("100M", "03310010003");
		
		mealMapSHTelecomNa.put("200M", "03310020003");
		
		mealMapSHTelecomNa.put("500M", "03310050003");
		
		// A "1G" request becomes "1024M", which only this table lists.
		mealMapSHTelecomNa.put("1024M", "03310102403");
		
		
		allMealMap.put("shanghaiDianxinQuanguo",mealMapSHTelecomNa);
		
	}
	
	
	/**
	 * 提交充值订单
	 * @param infoMap
	 * @return map
	 */
	public static Map<String,String> newRun(Map<String,String> infoMap){
		
		Map<String,String> resultMap = new HashMap<String,String>();
        
        String log = "";
        
        try{
        	
        	// An unknown or missing areaRange gives null here and leads to the region error below.
        	Map<String,String> mealMap = allMealMap.get(infoMap.get("areaRange"));
        	
        	if(mealMap!=null)
        	{
        		//匹配product 是G的情况
            	String product = infoMap.get("product");
            	
            	// For example "2G" gives p = 2 and then "2048M"; the last character is dropped
            	// before parsing, so a non-numeric prefix throws NumberFormatException, which the
            	// catch handles.
            	if(product.contains("G")){
            		int p = Integer.parseInt(product.substring(0, product.length()-1));
            		product = p*1024+"M";
            	}
            	
            	// This writes into the caller's own map, so the caller sees the normalized label.
            	infoMap.put("product", product);
            	
            	
            	//日志内容（不记录密钥）
            	StringBuffer sb = new StringBuffer();
            	for(String key:infoMap.keySet()){
            		if("token".equals(key)){
            			continue;
            		}
    				sb.append(key+":"+infoMap.get(key)+"-#;");
    			}
            	log+="["+Time.getNowTime("yyyy-MM-dd-HH:mm:ss")+"]"+sb.toString();
            	
            	
            	
            	// The lookup is an exact key match, so a label such as "20m" or "20MB" is
            	// rejected.
            	if(mealMap.containsKey(infoMap.get("product"))){//支持该面额
            		
            		product= mealMap.get(infoMap.get("product"));
            		
            		// Replaces the label with the product code, both in the caller's map and in
            		// the value that is sent and logged.
            		infoMap.put("product", product);
            		
            	
            		//获取当前时间戳
                	Date date = new Date();
                	long timestamp = date.getTime();

                	//生成userKey
                	String userKey = Util.mmd5(infoMap.get("customer")+infoMap.get("token")+timestamp);
                	log+="timestamp:"+timestamp+"-#;"+"product:"+product+"-#;"+"userKey:"+userKey+"-#;";
                	
            		
            		HttpClient hc = new HttpClient(new SimpleHttpConnectionManager(true));
                	
                	PostMethod mt = new PostMethod(infoMap.get("UrlSend"));
                	
                	// The token itself is not sent; only the derived userKey proves it.
                	mt.addParameter("customer", infoMap.get("customer"));
                	mt.addParameter("timestamp",timestamp+"");
                	mt.addParameter("userKey", userKey);
                	mt.addParameter("effectType", infoMap.get("effectType"));
                	
                	mt.addParameter("phone", infoMap.get("phone")); 
                	
                	mt.addParameter("product", infoMap.get("product"));
                	
            		
            		
            		int sta = hc.executeMethod(mt);
                	
                	if(sta==200){
                		
                		String responseTxt= mt.getResponseBodyAsString();
                		
                		log+="["+Time.getNowTime("yyyy-MM-dd-HH:mm:ss")+"]"+"responseTxt:"+responseTxt;
                		System.out.println("@responseTxt:"+responseTxt);
                		
                		JSONObject jbn = JSON.parseObject(responseTxt); 
                		
                		
                		//状态代码【0、1-成功】
                		String resultCode = jbn.getString("resultCode");
                		//状态说明
                		String resultMsg = jbn.getString("resultMsg");
                		String transCode = jbn.getString("transCode");
                		
                		System.out.println("@"+resultCode+"@"+resultMsg+"@"+transCode);
                		
                		// On success, info holds the returned transCode, which can be passed under
                		// "transCode" to CheckBatch.checkReportBatchRun.
                		if( resultCode.equals("0")| resultCode.equals("1")){
                			
                			resultMap.put("state", "success");
                    		resultMap.put("info", transCode);
                    		
                		}else{
                			
                    		log+="["+Time.getNowTime("yyyy-MM-dd-HH:mm:ss")+"]"+"连接运营商服务器返回错误。";
                    		
                    		// Any other resultCode is reported as "<code>-<msg>" followed by the
                    		// fixed error text.
                    		resultMap.put("state", "error");
                    		resultMap.put("info", resultCode+"-"+resultMsg+"连接运营商服务器返回错误。");
                		
                		}

                	}else{
                		
                		// Any HTTP status other than 200 is reported with its number and the body
                		// is not read.
                		log+="["+Time.getNowTime("yyyy-MM-dd-HH:mm:ss")+"]"+"连接运营商服务器HTTP错误:"+sta;
                		
                		resultMap.put("state", "error");
                		resultMap.put("info", "连接运营商服务器HTTP错误:"+sta);
                		
                	}
                	// With alwaysClose set, releasing the method also closes the connection.
                	mt.releaseConnection();
                	
            		
            	}else{
            		
            		// The message shows the normalized label, for example "2048M" for a "2G"
            		// request.
            		log+="["+Time.getNowTime("yyyy-MM-dd-HH:mm:ss")+"]"+"充值流量"+infoMap.get("product")+"大小错误。";
            		
            		resultMap.put("state", "error");
            		resultMap.put("info", "充值流量"+infoMap.get("product")+"大小错误。");
            		
            	}
            	
        	}else{
        		
        		// The region error message names the phone number, not the areaRange that failed
        		// the lookup.
        		log+="["+Time.getNowTime("yyyy-MM-dd-HH:mm:ss")+"]"+"充值流量"+infoMap.get("phone")+"地区错误。";
        		
        		resultMap.put("state", "error");
        		resultMap.put("info", "充值流量"+infoMap.get("phone")+"地区错误。");
        		
        	}
        	

        }catch(Exception e){
  
        	// Exceptions from parsing, a missing product or the network all become an error
        	// carrying the exception text.
        	resultMap.put("state", "error");
        	resultMap.put("info", e.toString());
        	
            e.printStackTrace();
            log+="[Exception:]"+e.toString();
          
            
        } finally{
        	
        	// The log path is rootPath joined with the relative sendLogPath.
        	Util.saveToFile(log, Constant.rootPath+infoMap.get("sendLogPath"));
        	
        }
        
        return resultMap;
	}

}
