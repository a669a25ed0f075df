/*
 * Defines a fixed set of agent error codes as shared constant instances, each wrapping one
 * integer. The constructor is private, so the public static fields are the only instances and can
 * be compared by reference. toString and getValue both expose the number, which AgentException
 * appends to its message. Each instance also holds a mutable extra message that callers may set
 * and read.
 */
package com.quamera.sso.common;

public class AgentExceptionCode {
	/**
	 * Codes are grouped in numeric blocks, 11xxxxxx and 13xxxxxx, with 0 and 1 set apart. Keep
	 * each value distinct so the number printed by toString identifies one constant.
	 */
	public static final AgentExceptionCode NoException   	 	 = new AgentExceptionCode(0);
    public static final AgentExceptionCode NotDefinedException   = new AgentExceptionCode(1); 
    
    public static final AgentExceptionCode TokenIdleTimeout      = new AgentExceptionCode(11030005);    
    public static final AgentExceptionCode TokenExpired      	 = new AgentExceptionCode(11030006);   
    public static final AgentExceptionCode MismatchIP        	 = new AgentExceptionCode(11030007);  
    public static final AgentExceptionCode NoExistUserIDSessionValue = new AgentExceptionCode(11040007);
    public static final AgentExceptionCode SessionDuplicationCheckedLastPriority = new AgentExceptionCode(11060002);
    public static final AgentExceptionCode UserAccessDenied      = new AgentExceptionCode(11080002);  
    
    public static final AgentExceptionCode FailedGetCrypt =  new AgentExceptionCode(13000000);
	public static final AgentExceptionCode FailedToEncrypt =  new AgentExceptionCode(13000001);
	public static final AgentExceptionCode FailedToDecrypt =  new AgentExceptionCode(13000002);
	public static final AgentExceptionCode FailedToCallSSOService =  new AgentExceptionCode(13000003);
	public static final AgentExceptionCode InvalidCookieName =  new AgentExceptionCode(13000004);
	public static final AgentExceptionCode InvalidCookieValue = new AgentExceptionCode(13000005);
	public static final AgentExceptionCode NoJoinSSO = new AgentExceptionCode(13000008); 
	public static final AgentExceptionCode FailedBindingHttp =  new AgentExceptionCode(13000009); 
	
	public static final AgentExceptionCode IncorrectConfigFilePath = new AgentExceptionCode(13010001);
	public static final AgentExceptionCode MissingConfig = new AgentExceptionCode(13010002);
	public static final AgentExceptionCode InvalidConfigFileFormat = new AgentExceptionCode(13010003);
	public static final AgentExceptionCode InvalidSSOPolicyVerFormat = new AgentExceptionCode(13010004);
	
	public static final AgentExceptionCode MissingSSOSite = new AgentExceptionCode(13020003);
	
	public static final AgentExceptionCode InvalidTokenFormat = new AgentExceptionCode(13040001);	  
	public static final AgentExceptionCode NotSupportUserInfo = new AgentExceptionCode(13040003);
	public static final AgentExceptionCode NoSupplyUserInfoName = new AgentExceptionCode(13040004);
	public static final AgentExceptionCode CorruptedCookies = new AgentExceptionCode(13040005);
	
	public static final AgentExceptionCode tfaNotExistCookie =  new AgentExceptionCode(13100001);
	public static final AgentExceptionCode tfaFailedValidate =  new AgentExceptionCode(13100002);
	public static final AgentExceptionCode tfaMissingTFA =  new AgentExceptionCode(13100003);
	public static final AgentExceptionCode tfaMissingSignature =  new AgentExceptionCode(13100004);
	public static final AgentExceptionCode tfaFailedValidateSignature =  new AgentExceptionCode(13100005);
	
	public static final AgentExceptionCode ArtifactMissingTargetID = new AgentExceptionCode(13110001);
	public static final AgentExceptionCode ArtifactRequiredLogon = new AgentExceptionCode(13110002);
	
	
	/**
	 * Fixed at construction, and the only value that toString and getValue report.
	 */
	private final int errCode; 
	/**
	 * Not final and not tied to one throw: each code is a single shared instance, so a value set
	 * here is seen by every user of that constant.
	 */
	private String extMessage=Utility.EMPTY_STRING;
	
	/**
	 * Private, so no code outside this class can create codes beyond the listed constants.
	 */
	private AgentExceptionCode(int errCode){ 
       this.errCode = errCode; 
    }  
  
    @Override
    public String toString(){
    	return String.valueOf(errCode); 
    }
    
    /**
     * Returns the same number as toString, as an int.
     */
    public int getValue()
    { 
    	return errCode; 
    }    
	
	public String getExtMessage(){
		
		return extMessage;
	}
	
	/**
	 * Overwrites any earlier text held by this shared constant.
	 */
	public void setExtMessage(String extMessage){
		
		this.extMessage = extMessage;
	}
}
