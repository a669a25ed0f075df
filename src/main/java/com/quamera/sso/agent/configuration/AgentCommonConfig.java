package com.quamera.sso.agent.configuration;

import com.quamera.sso.agent.configuration.common.IPCheckRule;
import com.quamera.sso.agent.configuration.common.MethodExecution;
import com.quamera.sso.agent.configuration.common.RequestProto;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.enums.ScriptOption;
import com.quamera.sso.common.enums.SubmitUrlOption;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Agent config parameters.
 */
public class AgentCommonConfig
{
	
	/**
	 * The version of secure token.
	 */
	public final int getTokenVersion = 8;
	
	/**
	 * The IP check rule. It indicates how to check agent required IP.
	 */
	private IPCheckRule ipCheckRule;
	
	/**
	 * The SSO form data submit option.
	 */
	private SubmitUrlOption submitOption;
	
	/**
	 * The SSO javascript setting option.
	 */
	private ScriptOption scriptOption;
	
	/**
	 * The difference buffer time allowed between the time published by agent server and the agent server local time.
	 */
	private int serverTimeSyncBuffer;
	
	/**
	 * What the agent runs and logs (node 'methodExecution').
	 */
	private MethodExecution methodExecution = new MethodExecution();
	
	/**
	 * How the request scheme is read behind a proxy (node 'requestProto').
	 */
	private RequestProto requestProto = new RequestProto();
	
	/**
	 * @return IP check rule.
	 */
	public IPCheckRule getIpCheckRule(){
		return this.ipCheckRule;
	}
	
	/**
	 * @return submit option.
	 */
	public SubmitUrlOption getSubmitOption(){
		return this.submitOption;
	}
	
	/**
	 * @return script option.
	 */
	public ScriptOption getScriptOption(){
		return this.scriptOption;
	}
	
	/**
	 * @return server Time Sync Buffer.
	 */
	public int getServerTimeSyncBuffer(){
		return this.serverTimeSyncBuffer;
	}
	
	/**
	 * @return method execution options.
	 */
	public MethodExecution getMethodExecution(){
		return this.methodExecution;
	}
	
	/**
	 * @return request protocol option.
	 */
	public RequestProto getRequestProto(){
		return this.requestProto;
	}
	
	/**
	 * Constructor.
	 */
	public AgentCommonConfig(){
		// Defaults apply when load is not called or when the XML omits an option.
		this.ipCheckRule=new IPCheckRule();
		this.submitOption=SubmitUrlOption.ToRedirect;
		this.scriptOption=ScriptOption.Top;
		this.serverTimeSyncBuffer=0;
	}

	/**
	 * Load config info from the XML configuration file.
	 * @param commonNode The common-node parsed from the XML configuration file.
	 * @exception AgentException thrown while failed.
	 */
	public void load(Node commonNode) throws AgentException{
		NodeList commonNodeList=commonNode.getChildNodes();
		if(commonNodeList==null || commonNodeList.getLength()==0){
			// Only an empty <common> node is rejected here; a <common> node without a
			// clientIPCheckLevel child passes and keeps the default IP check rule.
			throw new AgentException(AgentExceptionCode.MissingConfig,"Can not find the 'agentConfig/common/clientIPCheckLevel' node in agent-conf-file.");
		}
		for(int j=0;j<commonNodeList.getLength();j++){
			if(commonNodeList.item(j).getNodeName().equalsIgnoreCase("clientIPCheckLevel")){
				//set the IP check level
				this.ipCheckRule.setCheckLevel(Integer.parseInt(commonNodeList.item(j).getAttributes().getNamedItem("value").getNodeValue()));
				//set the mobile device list user-agent, whose IP will skip to the check item.
				NodeList clientIPCheckLevelNodeList=commonNodeList.item(j).getChildNodes();
				if(clientIPCheckLevelNodeList==null || clientIPCheckLevelNodeList.getLength()==0){
					// A childless clientIPCheckLevel has no list to read; the nodes after it are
					// still read.
					continue;
				}
				for(int i=0;i<clientIPCheckLevelNodeList.getLength();i++){
					if(clientIPCheckLevelNodeList.item(i).getNodeName().equalsIgnoreCase("skipDeviceUserAgentList")){
						NodeList userAgentNodeList=clientIPCheckLevelNodeList.item(i).getChildNodes();
						if(userAgentNodeList==null || userAgentNodeList.getLength()==0){
							// An empty skipDeviceUserAgentList is skipped; the rest of the load goes on.
							continue;
						}
						// The child list also holds text and comment nodes, so elements are
						// counted first to size the array exactly, e.g. three entries with
						// whitespace between them give six children but an array of three.
						int arraySize=0;
						for(int k=0;k<userAgentNodeList.getLength();k++){
							if(userAgentNodeList.item(k).getNodeType()==Node.ELEMENT_NODE){
								arraySize++;
							}
						}
						String[] userAgentArray=new String[arraySize];
						int arrayIndex=0;
						for(int k=0;k<userAgentNodeList.getLength();k++){
							if(userAgentNodeList.item(k).getNodeType()==Node.ELEMENT_NODE){
								userAgentArray[arrayIndex]=userAgentNodeList.item(k).getAttributes().getNamedItem("value").getNodeValue();
								arrayIndex++;
							}
						}
						this.ipCheckRule.setMobileUserAgentList(userAgentArray);
					}
				}
			}
			else if(commonNodeList.item(j).getNodeName().equalsIgnoreCase("submitUrlOption")){
				// Any value other than "redirect", in any letter case, selects ToHtml.
				this.submitOption=commonNodeList.item(j).getAttributes().getNamedItem("value").getNodeValue().equalsIgnoreCase("redirect")?SubmitUrlOption.ToRedirect:SubmitUrlOption.ToHtml;
			}
			else if(commonNodeList.item(j).getNodeName().equalsIgnoreCase("scriptOption")){
				// Any value other than "top", in any letter case, selects Self.
				this.scriptOption=commonNodeList.item(j).getAttributes().getNamedItem("value").getNodeValue().equalsIgnoreCase("top")?ScriptOption.Top:ScriptOption.Self;
			}
			else if(commonNodeList.item(j).getNodeName().equalsIgnoreCase("serverTimeSyncBuffer")){
				this.serverTimeSyncBuffer=Integer.parseInt(commonNodeList.item(j).getAttributes().getNamedItem("value").getNodeValue());
			}
			else if(commonNodeList.item(j).getNodeName().equalsIgnoreCase("methodExecution")){
				this.methodExecution=new MethodExecution(commonNodeList.item(j));
			}
			else if(commonNodeList.item(j).getNodeName().equalsIgnoreCase("requestProto")){
				this.requestProto=new RequestProto(commonNodeList.item(j));
			}
		}
		
	}
}
