package com.evrovel.beacon.sdk;

public class Throwable {
	//连接超时
	public static final int CODE_TIMEOUT = -1;
	//断开连接
	public static final int CODE_DISCONNECTED = -2;
	//property for read/write is nil
	public static final int CODE_NULL = -3;
	//value is invalid
	public static final int CODE_INVALID_VALUE = -4;
	//can't write value
	public static final int CODE_WRITE_ERROR = -5;
    //can't read value
	public static final int CODE_READ_ERROR = -6;
	//默认
	public static final int CODE_DEFAULT = 0;
	//发现服务
	public static final int CODE_DISCOVERSERVICES_133 = 133;
	//发现服务
	public static final int CODE_DISCOVERSERVICES_129 = 129;
	//描述：认证失败
	public static final int CODE_AUTHENTICATIONERROR = 19;
	//Network error
	public static final int CODE_NETWORK_ERROR = 1001;
	//Network error
	public static final int CODE_NETWORK_DOWNLOAD_ERROR = 1002;
	
	
	int code = CODE_DEFAULT;
	String error = null;
	public Throwable(String error,int code){
		this.error = error;
		this.code = code;
	}
	
	public void setError(String error){
		this.error = error;
	}
	
	public String getError(){
		return this.error;
	}
	
	public int getCode(){
		return this.code;
	}
	
	public void setCode(int code){
		this.code = code;
	}
	
	
}
