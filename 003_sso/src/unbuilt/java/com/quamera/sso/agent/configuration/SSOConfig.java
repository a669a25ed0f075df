package com.quamera.sso.agent.configuration;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Agent Configuration xml file, it has 2 sections:
 * 1. Common: Here are all the common configurations like the site configured in the SSO Portal
 * 2. SSOProvider: define all the SSO providers and all the site configured in those providers
 */
public class SSOConfig {
	
	/**
	 * This acts as a one-shot latch: reLoad reads the file only while it is false and then sets it
	 * to true. getCurrentSSOProvider clears it before forcing a reload.
	 */
	private static boolean reloading = false;
	public static void setReloading(boolean reloading){
		SSOConfig.reloading = reloading;
	}

	// region - Common Configuration -
	private SSOProvider[] providerList = null;
	
	private SSOConfig(){		
	}
	// endregion - Common Configuration -
	
	// region - SSO Providers Configuration -
	public static SSOConfig getInstance() throws FactoryConfigurationError,
		Exception {
		// The first check runs without the lock and is made again inside it, so of two threads
		// that both see null only the first builds and loads an instance.
		if (instance == null) {
			try {
				lock.lock();
				// instance is published only after load has succeeded, so other threads never see a
				// partly loaded config, and a failed load leaves it null for the next call to retry.
				if (instance == null) {
					SSOConfig config = new SSOConfig();
					config.load();
					instance = config;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				lock.unlock();
			}
		}
		return instance;
	}

	private static volatile SSOConfig instance = null;

	private AgentCommonConfig agentCnf=null;
	public AgentCommonConfig getAgentCnf() {
		return this.agentCnf;
	}
		
	private static final Lock lock = new ReentrantLock();
	
	/**
	 * Creates a document builder that does not resolve external entities
	 */
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This is a Xerces-specific feature; a parser that does not recognise it throws
		// ParserConfigurationException, which is reported as InvalidConfigFileFormat.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}
	
	/**
	 * Load the SSO-admin agent configuration
	 * 
	 * @throws AgentException
	 *             The exception from agent
	 */
	public void load() throws FactoryConfigurationError,
			Exception {
		Document doc = null;
		InputStream input = null;
		try {
			String ssoConfigFilepath = "";
			try {
				ssoConfigFilepath = System.getProperty("sso.config.file");
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// The sso.config.file system property takes precedence; the classpath resource is used
			// only when the property is unset or empty.
			if (ssoConfigFilepath != null		&& ssoConfigFilepath.length() != 0) {
				File ssoConfig_file = new File(ssoConfigFilepath);
				input = new FileInputStream(ssoConfig_file);
				doc = newDocumentBuilder()	.parse(input);
			} else {
				// When the resource is missing, this returns null and parse throws
				// IllegalArgumentException, which is not converted to AgentException.
				input = getClass().getResourceAsStream(
						"/agentconfig.xml");
				doc = newDocumentBuilder()		.parse(input);
			}
		} catch (IOException ex) {
			throw new AgentException(AgentExceptionCode.IncorrectConfigFilePath,	ex.getMessage());
		} catch (ParserConfigurationException ex) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, ex.getMessage());
		} finally {
			if (input != null) {
				input.close();
			}
		}

		Element root = doc.getDocumentElement();
		
		if(agentCnf == null){
			agentCnf = new AgentCommonConfig();
		}
		
		NodeList commonNodeList = root.getElementsByTagName("common");
		if ((commonNodeList == null) || (commonNodeList.getLength() == 0)) {
			throw new AgentException(AgentExceptionCode.MissingConfig,
					"Can not find the 'agentConfig/common' node in agent-conf-file.");
		}
		// Only the first common element is used, and getElementsByTagName matches it at any depth.
		agentCnf.load(commonNodeList.item(0));
		
		// ------------------------ 2. Load SSO Provider -----------------------	
		// The providers are built in a new array that replaces providerList only when it is
		// filled, so a reload never shows readers a null or partly filled list.
		
		// Every ssoProvider element anywhere in the document is loaded, in document order.
		NodeList ssoProviderNodeList = root.getElementsByTagName("ssoProvider");
		if ((ssoProviderNodeList == null) || (ssoProviderNodeList.getLength() == 0)) {
			throw new AgentException(AgentExceptionCode.MissingConfig,
					"Can not find the 'agentConfig/ssoProvider' node in agent-conf-file.");
		} else {
			int arraySize = 0;
			for (int i = 0; i < ssoProviderNodeList.getLength(); i++) {
				if (ssoProviderNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					arraySize++;
				}
			}
			
			SSOProvider[] providers = new SSOProvider[arraySize];
			int arrayIndex = 0;
			for (int i = 0; i < ssoProviderNodeList.getLength(); i++) {
				if (ssoProviderNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					SSOProvider provider = new SSOProvider();
					provider.load(ssoProviderNodeList.item(i));
					providers[arrayIndex] = provider;
					arrayIndex++;
				}
			}
			this.providerList = providers;
		}
		// endregion - Load SSO Provider -
	}
	
	
	public void reLoad() throws FactoryConfigurationError,
	Exception {
		try{
			lock.lock();
			if(!SSOConfig.reloading){
				// This reloads into the shared instance in place, so readers may see the old
				// agentCnf and the old providerList while it runs.
				instance.load();
				SSOConfig.reloading = true;
			}			
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{			
			lock.unlock();
		}
	}
	
	public SSOProvider getCurrentSSOProvider(String siteDNS) throws FactoryConfigurationError,
	Exception{
		
		if(this.providerList == null || this.providerList.length <= 0){
			return null;
		}
		
		for(int i=0; i<this.providerList.length; i++){
			// A null slot triggers a reload, after which the same index is read again from the
			// reloaded list.
			if(this.providerList[i] == null){
				SSOConfig.setReloading(false);
				this.reLoad();
			}
			
			if(this.providerList[i].isContainedSSOSite(siteDNS)){
				return this.providerList[i];
			}
		}
		return null;
	}
	
	public SSOSite getCurrentSSOSite(String siteDNS) throws FactoryConfigurationError,
	Exception{
		// This scans providers twice: once to confirm that one matches, then again to find the
		// matching site.
		if(this.getCurrentSSOProvider(siteDNS) == null || this.providerList.length <= 0){
			return null;
		}
		
		for(int i=0; i<this.providerList.length; i++){
			SSOSite ssoSite = this.providerList[i].getCurrentSSOSite(siteDNS);
			if(ssoSite != null){
				return ssoSite;
			}
		}
		return null;
	}
}
