package com.quamera.sso.common.bindings;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTTP
{
	public static String encodeFormVariable(String formVariable) { return Utility.replaceEach(formVariable, new String[] { "&", "\"", "<", ">" }, new String[] { "&amp;", "&quot;", "&lt;", "&gt;" }); }
	public static String decodeFormVariable(String formVariable) { return Utility.replaceEach(formVariable, new String[] { "&amp;", "&quot;",  "&lt;",  "&gt;" }, new String[] { "&", "\"", "<", ">" }); }
	
	/**
	 * Returns the request parameter as given, with no decoding. A missing or empty parameter falls
	 * back to the session attribute of the same name, and getSession(true) creates a session if
	 * there is none. Returns null when both are missing or empty.
	 */
	public static String getDecodedFormVariableValue(HttpServletRequest httpRequest, String variableName)
	{
		// find in Parameter
		String variableValue = httpRequest.getParameter(variableName);
		
		if(variableValue == null || variableValue.length() == 0) {
			// find in Session
			variableValue = (String)httpRequest.getSession(true).getAttribute(variableName);
		}
		
		if(variableValue == null || variableValue.length() == 0) { return (null); }
    	
    	return(variableValue);
	}
	
	/**
	 * Same lookup as getDecodedFormVariableValue: parameter first, then the session attribute,
	 * otherwise null.
	 */
	public static String getDecodedQueryStringValue(HttpServletRequest httpRequest, String queryName)
    {
		// find in Parameter
    	String queryValue = httpRequest.getParameter(queryName);
		
		if(queryValue == null || queryValue.length() == 0) {
			// find in Session
			queryValue = (String)httpRequest.getSession(true).getAttribute(queryName);
		}
		
		if(queryValue == null || queryValue.length() == 0) { return (null); }
    	
    	return(queryValue);
    }
	
	public static Map<String, String> parseQueryString(String url) throws AgentException { return(parseQueryString(url, true)); }
	/**
	 * Splits the text after the first '?' on '&' and each pair at its first '='. For example
	 * "a?x=1&y&z=%41" gives x="1", y="" and z="A" when decoding. Empty segments are skipped, a
	 * repeated name keeps its last value, and names are never decoded. Without a '?', or with '?'
	 * as the last character, the map is empty.
	 */
	public static Map<String, String> parseQueryString(String url, boolean decodeParameters) throws AgentException
	{
		Map<String, String> queryStringParameters = new Hashtable<String, String>();
		
		int index = url.indexOf('?');
		
		//Parse the QueryString Parameters, if valid.
		if(index >= 0 && (index + 1) < url.length()) {
			String[] nameValuePairs = url.substring(index + 1).split("&");
			
			for(String nameValue : nameValuePairs) {
				if(nameValue.length() > 0) {
					index = nameValue.indexOf('=');
					String parameterName = null;
					String parameterValue = null;
					
					if(index >= 0) {
						parameterName = nameValue.substring(0, index);
						// Equivalent to substring(index + 1), so a value may itself contain '='.
						parameterValue = nameValue.substring(parameterName.length() + 1);
						
						// decodeParameters
						if(decodeParameters)
						{
							// Decode the Parameter Value if it was encoded.
							parameterValue = (decodeQueryStringValue(parameterValue));
						}
					}
					else {
						// A pair with no '=' is kept as a name with an empty value.
						parameterName = nameValue;
						parameterValue = "";
					}
					
					queryStringParameters.put(parameterName, parameterValue);
				}
			}
		}
		return(queryStringParameters);
	}
	
	public static String decodeQueryStringValue(String queryValue) throws AgentException { return(Utility.decodeUrl(queryValue, "UTF-8")); }
	
	public static void redirect(HttpServletResponse httpResponse, String redirectURL, Map<String, String> queryString) throws AgentException
	{
		String url = createURL(redirectURL, queryString);
		
		try
		{
			httpResponse.sendRedirect(url);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new AgentException(AgentExceptionCode.FailedBindingHttp, e);
		}
	}
	
	public static String createURL(String baseURL, Map<String, String> queryString) throws AgentException
	{
		// A null or empty map leaves the base URL unchanged.
		if(queryString == null || queryString.size() == 0) { return(baseURL); }
		
		String separator = null;
		// Appends with '&' when the base already has a query part, and with '?' otherwise.
		if(baseURL.contains("?")) { separator = "&"; }
		else { separator = "?"; }
		
		return(String.format("%s%s%s", baseURL, separator, createQueryString(queryString)));
	}
	
	public static String createQueryString(Map<String, String> queryString) throws AgentException { return createQueryString(queryString, true); }
	/**
	 * Joins name=value pairs with '&' in the map's iteration order, with no separator before the
	 * first pair. Only values are encoded; names are written as given.
	 */
	public static String createQueryString(Map<String, String> queryString, boolean encodeParameters) throws AgentException
	{
		StringBuilder stringBuilder = new StringBuilder();
		String separator = null;

		for(Map.Entry<String, String> ent : queryString.entrySet()) {
			// The separator stays null until after the first pair, which keeps a '&' from leading
			// the string.
			if(separator != null && separator.length() > 0) { stringBuilder.append(separator); }
			String parameterValue = ent.getValue();
			
			if(encodeParameters) {
				parameterValue = (encodeQueryStringValue(ent.getValue()));
			}
			
			stringBuilder.append(String.format("%s=%s", ent.getKey(), parameterValue));
			separator = "&";
		}
		
		return stringBuilder.toString();
	}

	/**
	 * URL-encodes the value as UTF-8, then uppercases every '%' escape by matching '%' plus the
	 * next two characters, for example "%3a" becomes "%3A".
	 */
	public static String encodeQueryStringValue(String queryValue) throws AgentException
	{
		String encodedQueryValue = Utility.encodeUrl(queryValue, "UTF-8");
		// Query-string escapes are converted to uppercase (ex. %3a -> %3A)
		String regexp = "%.{2}";
		
		Pattern p = Pattern.compile(regexp);
		Matcher m = p.matcher(encodedQueryValue);
		
		StringBuffer sb = new StringBuffer();
		while(m.find()) {
			// appendReplacement copies the text before each match followed by the uppercased
			// escape, and appendTail then adds whatever follows the last match.
			m.appendReplacement(sb, m.group(0).toUpperCase());
		}
		m.appendTail(sb);
		encodedQueryValue = sb.toString();

		return encodedQueryValue;
	}
}
