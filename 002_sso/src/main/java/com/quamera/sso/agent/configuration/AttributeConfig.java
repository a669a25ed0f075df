package com.quamera.sso.agent.configuration;

import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Attribute config infomation.
 */
public class AttributeConfig
{

	/**
	 * The name of attribute-config.
	 */
	private String name;

	/**
	 * The encryption mode of attribute-config.
	 */
	private CryptEncType encType;

	/**
	 * The encryption key of attribute-config.
	 */
	private String encKey;

	/**
	 * The attribute name collection in an attribut-config.
	 */
	private String[] attributeNames;

	/**
	 * The cookie flags of the attribute cookies (attributes Secure and HttpOnly, false when absent).
	 */
	private boolean secure;
	private boolean httpOnly;

	/**
	 * Get the name of attribute-config.
	 * 
	 * @return The name of attribute-config.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Get the encryption mode of attribute-config.
	 * 
	 * @return The encryption mode of attribute-config.
	 */
	public CryptEncType getEncType()
	{
		return this.encType;
	}

	/**
	 * Get The encryption key of attribute-config.
	 * 
	 * @return The encryption key of attribute-config.
	 */
	public String getEncKey()
	{
		return this.encKey;
	}

	/**
	 * Get the attribute name collection in an attribut-config.
	 * 
	 * @return The attribute name collection in an attribut-config.
	 */
	public String[] getAttributeNames()
	{
		return this.attributeNames;
	}

	public boolean getSecure()
	{
		return this.secure;
	}

	public boolean getHttpOnly()
	{
		return this.httpOnly;
	}

	/**
	 * Constructor.
	 * 
	 * @param node AttributeConfig node.
	 */
	protected AttributeConfig(Node node)
	{
		// Name, EncType and EncKey attributes are required; a missing one throws a
		// NullPointerException.
		this.name = node.getAttributes().getNamedItem("Name").getNodeValue();
		this.encType = SSOCrypt.getCryptEncType(node.getAttributes().getNamedItem("EncType").getNodeValue());
		this.encKey = node.getAttributes().getNamedItem("EncKey").getNodeValue();
		this.secure = null != node.getAttributes().getNamedItem("Secure") && Boolean.valueOf(node.getAttributes().getNamedItem("Secure").getNodeValue());
		this.httpOnly = null != node.getAttributes().getNamedItem("HttpOnly") && Boolean.valueOf(node.getAttributes().getNamedItem("HttpOnly").getNodeValue());
		// Every child node is taken as an attribute entry, so text or comment nodes between the
		// elements fail on getAttributes().getNamedItem and the array counts them too.
		NodeList attributeList = node.getChildNodes();
		// With no children, attributeNames stays null and is not an empty array.
		if (attributeList != null && attributeList.getLength() > 0)
		{
			this.attributeNames = new String[attributeList.getLength()];
			for (int k = 0; k < attributeList.getLength(); k++)
			{
				this.attributeNames[k] = attributeList.item(k).getAttributes().getNamedItem("Name").getNodeValue();
			}
		}
	}
}
