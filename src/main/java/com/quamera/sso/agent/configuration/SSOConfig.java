package com.quamera.sso.agent.configuration;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Agent configuration information.
 */

public class SSOConfig
{
	/**
	 * The cached singleton instance.
	 */
	private volatile static SSOConfig instance=null;
	
	/**
	 * The SSOProvider collection in this agentconfig.
	 */
	private SSOProvider[] providerList;
	
	/**
	 * The common agent configuration parameter.
	 */
	private AgentCommonConfig agentCnf;
	
	/**
	 * Constructor.
	 */
	private SSOConfig(){
		this.providerList=null;
		this.agentCnf=null;
	}

	/**
	 * Get the static instance of cache-one or load a new instance.
	 * @return Agent configuration information.
	 * @throws AgentException
	 */
	public static SSOConfig getInstance() throws AgentException
	{
		if (SSOConfig.instance == null) // No.1 check
		{
			synchronized (SSOConfig.class)
			{
				if (SSOConfig.instance == null) // No.2 check
				{
					// This inner lock is taken on the same monitor the thread already holds, so it
					// is re-entered and adds no exclusion.
					synchronized (SSOConfig.class)
					{
						// The instance is published only after load() has succeeded, so no thread
						// sees a partly loaded config, and a failed load is tried again by the next
						// call.
						SSOConfig config = new SSOConfig();
						config.load();
						SSOConfig.instance = config;
					}
				}
			}
		}
		return SSOConfig.instance;

	}

	
	/**
	 * Get agent common configuration parameters.
	 * @return agent common configuration parameters.
	 */

	public AgentCommonConfig getAgentCnf(){
		return this.agentCnf;
	}
	
	/**
	 * Load agent configuration information.
	 * @throws AgentException
	 */
	public void load() throws AgentException
	{
		Document doc = null;
		try
		{
			// get filepath of system properties 'sso.config.file'
			String ssoConfigFilepath = "";
			try
			{
				ssoConfigFilepath = System.getProperty("sso.config.file");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// external entities are not resolved while parsing the config file
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			// With no sso.config.file system property, or an empty one, the agentconfig.xml
			// resource at the classpath root is read instead.
			if (ssoConfigFilepath == null || ssoConfigFilepath.length() == 0)
			{
				// get the default config file from the resource folder
				try (InputStream input = this.getClass().getResourceAsStream("/agentconfig.xml")) {
					doc = factory.newDocumentBuilder().parse(input);
				}
			}
			else
			{
				File ssoConfig_file = new File(ssoConfigFilepath);
				try (InputStream input = new FileInputStream(ssoConfig_file)) {
					doc = factory.newDocumentBuilder().parse(input);
				}
			}
		}
		catch (ParserConfigurationException ex)
		{
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, ex.getMessage());
		}
		catch (Exception ex)
		{
			// Any other failure, including a missing file, a SAX parse error or a null resource
			// stream, is reported as a wrong config file path.
			throw new AgentException(AgentExceptionCode.IncorrectConfigFilePath, ex.getMessage());
		}
		Element root = doc.getDocumentElement();
		// A reused instance keeps its AgentCommonConfig, so options missing from a newly loaded
		// file keep their earlier values.
		if (this.agentCnf == null)
		{
			agentCnf = new AgentCommonConfig();
		}
		// getElementsByTagName searches the whole tree, and only the first common element found is
		// used.
		NodeList commonNodeList=root.getElementsByTagName("common");
		if(commonNodeList==null || commonNodeList.getLength()==0){
			throw new AgentException(AgentExceptionCode.MissingConfig,"Can not find the 'agentConfig/common' node in agent-conf-file.");
		}
		agentCnf.load(commonNodeList.item(0));
		
		this.providerList = null;
		NodeList ssoProviderNodeList = root.getElementsByTagName("ssoProvider");
		if (ssoProviderNodeList != null && ssoProviderNodeList.getLength() != 0)
		{
			int arraySize = 0;
			for (int i = 0; i < ssoProviderNodeList.getLength(); i++)
			{
				if (ssoProviderNodeList.item(i).getNodeType() == Node.ELEMENT_NODE)
				{
					arraySize++;
				}
			}
			// The node list only holds elements, so this count matches its length; the counting
			// pass only keeps the element filter in step with the fill loop.
			providerList = new SSOProvider[arraySize];
			int arrayIndex = 0;
			SSOProvider provider = null;
			for (int i = 0; i < ssoProviderNodeList.getLength(); i++)
			{
				if (ssoProviderNodeList.item(i).getNodeType() == Node.ELEMENT_NODE)
				{
					provider = new SSOProvider();
					provider.loadAgentConfig(ssoProviderNodeList.item(i));
					providerList[arrayIndex] = provider;
					arrayIndex++;
				}
			}
		}
		else
		{
			throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider' node in agent-conf-file.");
		}
	}

	/**
	 * Reload agent configuration information.
	 * @throws AgentException
	 */
	public void reLoad() throws AgentException
	{
		// Clearing the field makes getInstance build and load a new instance; the object this is
		// called on is not changed.
		SSOConfig.instance = null;
		SSOConfig.getInstance();
	}

	/**
	 * Get the first SSOProvider that contains the given SSO site.
	 * @param siteDNS SSO site url.
	 * @return The first SSOProvider that contains the given SSO site, or null.
	 * @throws AgentException
	 */
	public SSOProvider getCurrentSSOProvider(String siteDNS) throws AgentException{
		SSOProvider provider=null;
		if (this.providerList != null && this.providerList.length > 0)
		{
			for (int i = 0; i < this.providerList.length; i++)
			{
				if (this.providerList[i] == null) 
				{
					// reLoad replaces the singleton, not this object's list, so the next line
					// still reads the null entry.
					this.reLoad();
				}
				if (this.providerList[i].isContainedSSOSite(siteDNS))
				{
					provider=this.providerList[i];
					break;
				}
			}
		}
		return provider;
	
	}
	
	/**
	 * Get the first SSOSite matching the given SSO site url.
	 * @param siteDNS  SSO site url.
	 * @return The first SSOSite matching the given SSO site url, or null.
	 * @throws AgentException
	 */
	public SSOSite getCurrentSSOSite(String siteDNS) throws AgentException
	{
		SSOSite ssoSite=null;
		// The provider found here is only used as an existence check; the loop below searches all
		// providers again, and a null providerList has already made this condition false.
		if (this.getCurrentSSOProvider(siteDNS) != null && this.providerList.length > 0)
		{
			for (int i = 0; i < this.providerList.length; i++)
			{
				ssoSite=this.providerList[i].getCurrentSSOSite(siteDNS);
				if(ssoSite!=null){
					break;
				}
			}
		}
		return ssoSite;
	}
}
