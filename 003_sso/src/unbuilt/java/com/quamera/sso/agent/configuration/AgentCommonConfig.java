package com.quamera.sso.agent.configuration;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.enums.ScriptOption;
import com.quamera.sso.common.enums.SubmitUrlOption;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <pre>
 * The agent common configuration:
 *  - submit Url Option
 *    Submit the SSO token information by "redirect" or "html form(post)"
 *  - script Option
 *	  Submit the SSO token information by "Self" or "Top" window
 *  - SSO token client IP check level
 *    When verify the SSO token, agent can config how many parts of the client IP are checked.
 *  - server time sync buffer
 * </pre>
 */
public class AgentCommonConfig {
	// region - IP Check Rule -
	private IPCheckRule ipCheckRule = new IPCheckRule();
	public IPCheckRule getIpChekRule() {
		return ipCheckRule;
	}
	// endregion - IP Check Rule -
	
	// region - Token Submit Option -
	private SubmitUrlOption submitOption = SubmitUrlOption.ToRedirect;
	public SubmitUrlOption getSubmitOption() {
		return submitOption;
	}	
	// endregion - Token Submit Option -
	
	// region - Script Option -
	private ScriptOption scriptOption = ScriptOption.Top;
	public ScriptOption getScriptOption() {
		return scriptOption;
	}	
	// endregion - Script Option -
	
	// region - UsingL4, UserIPHeaderName, ServerTimeSyncBuffer -
	private boolean usingL4 = false;
	public boolean getUsingL4(){
		return usingL4;
	}
	
	/**
	 * Returned by getUserIPHeaderName only when usingL4 is true; nothing in this class ever sets
	 * usingL4, so as loaded here the getter always returns "".
	 */
	private String userIPHeaderName = "X-Forwarded-For";	
	public String getUserIPHeaderName(){
		// Callers get an empty string, not null, when L4 is off, so they can test length without a
		// null check.
		if(!usingL4){
			return "";
		}
		
		return userIPHeaderName;
	}
	
	private int serverTimeSyncBuffer = 0;	
	public int getServerTimeSyncBuffer(){
		return serverTimeSyncBuffer;
	}
	// endregion - UsingL4, UserIPHeaderName -
	
	// region - Load -
	/**
	 * <pre>
	 * Load the Common configuration from the agent configuration xml
	 * </pre>
	 * 
	 * @throws AgentException
	 *             The exception from agent
	 */
	public void load(Node commonNode) throws AgentException{
		// ------------------------ 1. Load SubmitUrlOption, ScriptOption, serverTimeSyncBuffer -----------------------		
		NodeList commonNodeList = commonNode.getChildNodes();
		// A common node with no children fails the whole load, even though every setting inside it
		// has a default.
		if ((commonNodeList == null) || (commonNodeList.getLength() == 0)) {
			throw new AgentException(
					AgentExceptionCode.MissingConfig,
					"Can not find the 'agentConfig/common/clientIPCheckLevel' node in agent-conf-file.");
		} else {
			for (int j = 0; j < commonNodeList.getLength(); j++) {		

				// Child node names are matched case-insensitively; unknown children, text and
				// comment nodes fall through every branch and are skipped.
				if(commonNodeList.item(j).getNodeName().equalsIgnoreCase("clientIPCheckLevel")){

					// ------------------------ Load IPCheckLevel --------------------------
					ipCheckRule.setCheckLevel(Integer.parseInt(commonNodeList
							.item(j).getAttributes().getNamedItem("value")
							.getNodeValue()));

					// ------------------------ Load userAgentList --------------------------
					NodeList clientIPCheckLevelNodeList = commonNodeList.item(j).getChildNodes();
					if ((clientIPCheckLevelNodeList == null) || (clientIPCheckLevelNodeList.getLength() == 0)) {
						// Only this element ends here; any submitUrlOption, scriptOption or
						// serverTimeSyncBuffer placed after clientIPCheckLevel is still read.
						continue;
					} else {
						for (int i = 0; i < clientIPCheckLevelNodeList.getLength(); i++) {
							if(clientIPCheckLevelNodeList.item(i).getNodeName().equalsIgnoreCase("skipDeviceUserAgentList")){
								NodeList userAgentNodeList = clientIPCheckLevelNodeList.item(i).getChildNodes();
								if ((userAgentNodeList == null) || (userAgentNodeList.getLength() == 0)) {
									// Only this list ends here, like the continue above.
									continue;
								} else {
									// The first pass counts only element children so the array has
									// no null slots from whitespace text nodes. For example, three
									// entries separated by newlines give seven child nodes but an
									// array of size 3.
									int arraySize = 0;
									for (int k = 0; k < userAgentNodeList.getLength(); k++) {
										if (userAgentNodeList.item(k).getNodeType() == Node.ELEMENT_NODE) {
											arraySize++;
										}
									}
									String[] userAgentArray = new String[arraySize];
									int arrayIndex = 0;
									for (int k = 0; k < userAgentNodeList.getLength(); k++) {
										if (userAgentNodeList.item(k).getNodeType() == Node.ELEMENT_NODE) {
											// Each element needs a value attribute; without it
											// getNamedItem returns null and this throws
											// NullPointerException.
											userAgentArray[arrayIndex] = userAgentNodeList.item(k).getAttributes().getNamedItem("value").getNodeValue();
											arrayIndex++;
										}
									}									

									// When several skipDeviceUserAgentList nodes are present, the
									// last one wins.
									ipCheckRule.setMobileUserAgentList(userAgentArray);
								}

							}
						}
					}
				}else if(commonNodeList.item(j).getNodeName().equalsIgnoreCase("submitUrlOption")){
					// ------------------------ SubmitUrlOption --------------------------					
					submitOption = commonNodeList.item(j).getAttributes().getNamedItem("value")
							.getNodeValue().equalsIgnoreCase("redirect") ? SubmitUrlOption.ToRedirect : SubmitUrlOption.ToHtml;
				}else if(commonNodeList.item(j).getNodeName().equalsIgnoreCase("scriptOption")){
					// ------------------------ ScriptOption --------------------------					
					scriptOption = commonNodeList.item(j).getAttributes().getNamedItem("value")
							.getNodeValue().equalsIgnoreCase("top") ? ScriptOption.Top : ScriptOption.Self;
				}else if(commonNodeList.item(j).getNodeName().equalsIgnoreCase("serverTimeSyncBuffer")){
					// ------------------------ Server Time Sync Buffer --------------------------					
					serverTimeSyncBuffer = Integer.parseInt(commonNodeList.item(j)
							.getAttributes().getNamedItem("value").getNodeValue());
				}
			}
		}
		// endregion - Load SubmitUrlOption, ScriptOption -
	}
	// endregion - Load -

}
