/*
 * Sends HTTP requests to the server through Apache HttpClient: POST sends its parameters as one
 * JSON object body, and GET URL-encodes them into the query string. Each call first checks
 * connectivity through UtilNet with the stored Context. Each call then builds its own client and
 * shuts that client's connection manager down in finally, so no client is shared between calls.
 * POST reports a non-200 status or an exception as a string, while GET reports any failure as
 * null.
 */
package com.evrovel.beacon.net;

import android.content.Context;

import com.evrovel.beacon.sdk.utils.L;
import com.evrovel.beacon.sdk.utils.UtilNet;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * http请求
 */

public class BRTHttpRequest {
	private Context context;

	public BRTHttpRequest(Context context) {
		this.context = context;
	}

	/**
	 * A new client is built for each request, and the 15000 ms limit applies both to connecting
	 * and to waiting for data.
	 */
	private HttpClient getHttpClient()  {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);  
		HttpConnectionParams.setSoTimeout(httpParameters, 15000);  
		 
	    return new DefaultHttpClient(httpParameters);
	}
	
	/**
	 * post请求，参数以JSON提交
	 * 
	 * @return 响应内容；状态码不为200时返回状态码；出错时返回错误信息
	 */
	public String requestPost(String url, List<NameValuePair> params) {
		// This is the only path where POST returns null; every other POST failure returns a
		// string.
		if (!UtilNet.isNetworkConnected(context)) {
			L.w("check the network or permission (android.permission.ACCESS_NETWORK_STATE and android.permission.ACCESS_WIFI_STATE and android.permission.INTERNET)");
			return null;
		}	
		StringEntity stringEntity = null;
		
		if (params != null) {
			try {
				JSONObject jsonObject =new JSONObject();
				for (NameValuePair pair : params) {
					String name = pair.getName();
					String value = pair.getValue();
					
					// Only the parameter named "list" is parsed as a JSON array and nested as one,
					// so a value "[1,2]" is sent as "list":[1,2]; every other value is sent as a
					// JSON string.
					if ("list".equals(name)) {
						
						JSONArray array = new JSONArray(value);
						jsonObject.put(name, array);
					} else {
						jsonObject.put(name, value);
					}
				}
				
				String jsonString = jsonObject.toString();
			
				//转换为字符流
				stringEntity =new StringEntity(jsonString,HTTP.UTF_8);
			} catch (JSONException e) {
				// If a "list" value fails to parse, stringEntity stays null and the request is
				// still sent, with no body.
				e.printStackTrace();
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
			} 
			
		}
		HttpClient httpclient = getHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.addHeader("Content-Type", "application/json"); 
		// With null params the entity is null, so the POST carries the JSON Content-Type header
		// but no body.
		httppost.setEntity(stringEntity);
       
		try {
			
			HttpResponse response = httpclient.execute(httppost);
			// Only 200 counts as success; a 404, for example, makes the method return the string
			// "404".
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				byte[] data = null;
				try{
				 data = EntityUtils.toByteArray(response.getEntity());
				}catch (IOException e) {
					e.printStackTrace();
					return e.getMessage();
				}
				try {
					return new String(data, HTTP.UTF_8);
				} catch (Exception e) {
					return e.getMessage();
					
				}
			}else {
				return String.valueOf(response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		} finally {
			// This runs after the return value is built, so the body has already been copied into
			// data before the connection manager closes.
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * get请求
	 * 
	 * @return 响应内容；失败时返回null
	 */
	public String requestGet(String url, List<NameValuePair> params) {
		
		if (!UtilNet.isNetworkConnected(context)) {
			L.w("check the network or permission (android.permission.ACCESS_NETWORK_STATE and android.permission.ACCESS_WIFI_STATE and android.permission.INTERNET)");
			return null;
		}
		
		
		if (params != null) {
			// The url gets "?" plus the encoded pairs, so "x" with a=1 and b=2 becomes
			// "x?a=1&b=2"; the url must not already contain a query.
			url += "?" + URLEncodedUtils.format(params, HTTP.UTF_8);
		}
		
		HttpClient httpclient = getHttpClient();
		HttpGet httpGet = new HttpGet(url);
		
		

		try {
			HttpResponse response = httpclient.execute(httpGet);
			if (response != null) {
				
				// Any status other than 200 falls through to the final return null.
				if(response.getStatusLine().getStatusCode() == 200){
					byte[] data = null;
					try{
					 data = EntityUtils.toByteArray(response.getEntity());
					}catch (IOException e) {
						// If reading fails, data stays null, the String constructor below throws,
						// and the method returns null.
						e.printStackTrace();
					}
					try {
						return new String(data, HTTP.UTF_8);
					} catch (Exception e) {
						return null;
						
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return null;
	}


}
