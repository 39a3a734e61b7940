/*
 * Two standalone helpers for HTTP calls: splitting a query string into a map and computing an
 * HMAC-SHA256 request signature.
 */
package au.com.dranedex.Util;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WebHelper {
    public static Map<String, String> queryStringToMap(String queryString) {
    	Map<String, String> result = new HashMap<String, String>();
    	
    	if (Util.isBlank(queryString)==false) {
    		String[] params = queryString.split("&");
    		for (String param : params) {
    			// Splitting at the first '=' only keeps any further '=' inside the value; no URL
    			// decoding is done and a repeated key keeps its last value. Example: a=1&b=x=y&c
    			// gives {a=1, b=x=y, c=}.
    			String[] keyValue = param.split("=", 2);
    			if (keyValue.length>1) {
    				result.put(keyValue[0], keyValue[1]);
    			}else {
    				result.put(keyValue[0], "");
    			}
    		}
    	}
    	
		return result;
    }
    
    public static String signRequest(String secretKey, URL uri, String payload, long x_timestamp) throws Exception {
    	String returnVal=null;
    	
    	if (Util.isBlank(secretKey)==false) {
	    	final Mac sha256_HMAC = Mac.getInstance("HmacSHA256");        
	        sha256_HMAC.init(new SecretKeySpec(secretKey.getBytes(), "HmacSHA256"));
	        
	        final StringBuilder stringToSign = new StringBuilder();
	        stringToSign.append(uri.toString());
	        stringToSign.append("~" + x_timestamp);
	        if (Util.isBlank(payload)==false) {
	        	stringToSign.append("~" + payload);
	        }
	        
	        final byte[] hash = sha256_HMAC.doFinal(stringToSign.toString().getBytes(StandardCharsets.UTF_8));
	        returnVal = Base64.getEncoder().encodeToString(hash);
    	}
        
        return returnVal;
    }
}
