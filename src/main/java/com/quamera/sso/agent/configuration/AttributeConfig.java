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
		// Only element children are attribute entries; text or comment nodes between the elements
		// are skipped and not counted.
		NodeList attributeList = node.getChildNodes();
		// With no children, attributeNames stays null and is not an empty array.
		if (attributeList != null && attributeList.getLength() > 0)
		{
			int arraySize = 0;
			for (int k = 0; k < attributeList.getLength(); k++)
			{
				if (attributeList.item(k).getNodeType() == Node.ELEMENT_NODE)
				{
					arraySize++;
				}
			}
			this.attributeNames = new String[arraySize];
			int arrayIndex = 0;
			for (int k = 0; k < attributeList.getLength(); k++)
			{
				if (attributeList.item(k).getNodeType() == Node.ELEMENT_NODE)
				{
					this.attributeNames[arrayIndex] = attributeList.item(k).getAttributes().getNamedItem("Name").getNodeValue();
					arrayIndex++;
				}
			}
		}
	}
}
