package com.quamera.sso.agent.configuration;

import com.quamera.sso.common.Utility;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class TFA.
 */
public class TFA{
    
    /** The enable. */
    // 1. enable
    private boolean enable;

    /** The cookie name. */
    // 2. ~     <Cookie Name="..."/>
    private String cookieName;

    /** The one step. */
    // 3. ~     <Process OneStep="..." TwoStep="...">
    private boolean oneStep;

    /** The two step. */
    private boolean twoStep;

    // 4. ~         <TwoStep TimeoutMinutes="...">
    /** The timeout minutes. */
    private int timeoutMinutes;

    // 5. ~             <ParamList Name="..." Signature="...">
    /** The param name. */
    private String paramName;

    /** The sign name. */
    private String signName;

    // 6. ~                 <Param Key="..."/>
    /** The map param. */
    private ConcurrentMap<String,String> mapParam;
    
    /**
     * Instantiates a new tfa.
     *
     * @param nodeTFA - "TFA" node info.
     * @param params - parameter values of TFA info.
     */
    protected TFA(Node nodeTFA, ConcurrentMap<String,String> params){
    	// The map is created before the Enable check, so a disabled TFA still returns an empty map
    	// rather than null.
    	mapParam = new ConcurrentHashMap<String,String>();

    	// 1. enable
    	enable = Boolean.valueOf(nodeTFA.getAttributes().getNamedItem("Enable").getNodeValue());
    	if(false == enable){
    		return;
    	}
    	
    	// 2. ~     <Cookie Name="..."/>
    	NodeList childList = nodeTFA.getChildNodes();
    	for(int i=0; i<childList.getLength(); i++){
    		if(Node.ELEMENT_NODE != childList.item(i).getNodeType()){
    			continue;
    		}
    		if(childList.item(i).getNodeName().equalsIgnoreCase("Cookie")){
    			cookieName = childList.item(i).getAttributes().getNamedItem("Name").getNodeValue();
    		}else if(childList.item(i).getNodeName().equalsIgnoreCase("Process")){
    			// 3. ~     <Process OneStep="..." TwoStep="...">
    			oneStep = Boolean.valueOf(childList.item(i).getAttributes().getNamedItem("OneStep").getNodeValue());
    			twoStep = Boolean.valueOf(childList.item(i).getAttributes().getNamedItem("TwoStep").getNodeValue());
    			
    			NodeList processChilds = childList.item(i).getChildNodes();
    			for(int k=0; k<processChilds.getLength(); k++) {
    				if(Node.ELEMENT_NODE != processChilds.item(k).getNodeType()){
    	                continue;
    	            }
    				if (processChilds.item(k).getNodeName().equalsIgnoreCase("TwoStep")) {
    					// 4. ~         <TwoStep TimeoutMinutes="...">
    					timeoutMinutes = Integer.valueOf(processChilds.item(k).getAttributes().getNamedItem("TimeoutMinutes").getNodeValue());
    					
    					NodeList twoStepChilds = processChilds.item(k).getChildNodes();
    					for(int n=0; n<twoStepChilds.getLength(); n++) {
    						if(Node.ELEMENT_NODE != twoStepChilds.item(n).getNodeType()){
    	                        continue;
    	                    }
    						if(twoStepChilds.item(n).getNodeName().equalsIgnoreCase("ParamList")){
    							// 5. ~             <ParamList Name="..." Signature="...">
    							paramName = twoStepChilds.item(n).getAttributes().getNamedItem("Name").getNodeValue();
    							signName = twoStepChilds.item(n).getAttributes().getNamedItem("Signature").getNodeValue();
    							
    							NodeList paramNodeList = twoStepChilds.item(n).getChildNodes();
    							
    							for(int j=0; j<paramNodeList.getLength(); j++){
    								if(Node.ELEMENT_NODE != paramNodeList.item(j).getNodeType()){
    									continue;
    								}				
    								
    								// 6. ~                 <Param Key="..."/>
    								String key = paramNodeList.item(j).getAttributes().getNamedItem("Key").getNodeValue();
    								// Each Param Key is looked up in the parameter list supplied
    								// with the policy; a missing key only logs a warning.
    								String value = params.get(key);
    								
    								if(Utility.isNullOrEmpty(value) == true){
    									System.out.println("Warning: [TFA]The value of '"+ key +"' is missing at list of parameters in SSOPolicy-XML.");
    								}
    								
    								// putIfAbsent keeps the first occurrence of a duplicated key;
    								// a missing value is not put, since ConcurrentHashMap rejects
    								// null values.
    								if(value != null){
    									mapParam.putIfAbsent(key, value);
    								}
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    }

    /**
     * Gets the enable.
     *
     * @return the enable
     */
    public boolean getEnable(){
        return enable;
    }

    /**
     * Gets the cookie name.
     *
     * @return the cookie name
     */
    public String getCookieName(){
        return cookieName;
    }

    /**
     * Gets the one step.
     *
     * @return the one step
     */
    public boolean getOneStep(){
        return oneStep;
    }

    /**
     * Gets the two step.
     *
     * @return the two step
     */
    public boolean getTwoStep(){
        return twoStep;
    }

    /**
     * Gets the timeout minutes.
     *
     * @return the timeout minutes
     */
    public int getTimeoutMinutes(){
        return timeoutMinutes;
    }

    /**
     * Gets the param name.
     *
     * @return the param name
     */
    public String getParamName(){
        return paramName;
    }

    /**
     * Gets the sign name.
     *
     * @return the sign name
     */
    public String getSignName(){
        return signName;
    }

    /**
     * Gets the map param.
     *
     * @return the map param
     */
    public ConcurrentMap<String,String> getMapParam(){
        return mapParam;
    }
}
