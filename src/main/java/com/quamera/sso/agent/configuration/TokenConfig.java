package com.quamera.sso.agent.configuration;

import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;

import org.w3c.dom.Node;

/**
 * The Class TokenConfig.
 */
public class TokenConfig {

	/** The name. */
	private String name;
	
	/** The generation. */
	private int generation;
	
	/** The enc type. */
	private CryptEncType encType;
	
	/** The enc key. */
	private String encKey;
	
	/** The secure. */
	private boolean secure;
	
	/** The http only. */
	private boolean httpOnly;
	
	/** The charset. */
	private String charset;
	
	/** The time. */
	private String time;
	
	/** The standard. */
	private boolean standard;
	
	/**
	 * Instantiates a new token config.
	 *
	 * @param nodeTokenConfig - "AuthToken" node info.
	 */
	protected TokenConfig(Node nodeTokenConfig){
		// All eight attributes are required; any missing one makes getNamedItem return null and
		// construction fails.
		name = nodeTokenConfig.getAttributes().getNamedItem("name").getNodeValue();
		// The generation decides whether SSOSite marks this token as the standard one (generation
		// 8).
		generation = Integer.valueOf(nodeTokenConfig.getAttributes().getNamedItem("generation").getNodeValue());
		encType = SSOCrypt.getCryptEncType(nodeTokenConfig.getAttributes().getNamedItem("encType").getNodeValue());
		encKey = nodeTokenConfig.getAttributes().getNamedItem("encKey").getNodeValue();
		// Boolean.valueOf yields true only for "true" ignoring case, so any other value leaves the
		// flag off.
		secure = Boolean.valueOf(nodeTokenConfig.getAttributes().getNamedItem("secure").getNodeValue());
		httpOnly = Boolean.valueOf(nodeTokenConfig.getAttributes().getNamedItem("httpOnly").getNodeValue());
		charset = nodeTokenConfig.getAttributes().getNamedItem("charset").getNodeValue();
		time = nodeTokenConfig.getAttributes().getNamedItem("time").getNodeValue();
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the generation.
	 *
	 * @return the generation
	 */
	public int getGeneration() {
		return generation;
	}

	/**
	 * Gets the enc type.
	 *
	 * @return the enc type
	 */
	public CryptEncType getEncType() {
		return encType;
	}

	/**
	 * Gets the enc key.
	 *
	 * @return the enc key
	 */
	public String getEncKey() {
		return encKey;
	}

	/**
	 * Gets the secure.
	 *
	 * @return the secure
	 */
	public boolean getSecure() {
		return secure;
	}

	/**
	 * Gets the http only.
	 *
	 * @return the http only
	 */
	public boolean getHttpOnly() {
		return httpOnly;
	}

	/**
	 * Gets the charset.
	 *
	 * @return the charset
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * Gets the time.
	 *
	 * @return the time
	 */
	public String getTime() {
		return time;
	}
	
	/**
	 * Gets the standard.
	 *
	 * @return the standard
	 */
	public boolean getStandard() {
		return standard;
	}
	
	/**
	 * Sets the standard.
	 *
	 * @param standard the new standard
	 */
	public void setStandard(boolean standard){
		// Set by SSOSite after construction; it stays false until then.
		this.standard = standard;
	}
}
