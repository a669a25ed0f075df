/*
 * Builds an HTML page whose form posts hidden fields to a target URL and submits itself when the
 * page loads, with a Continue button for browsers without scripting. Callers set the action URL
 * and add name/value pairs, then call either Write overload. toString fills the shared template
 * with the URL and one hidden input per pair, escaping each value through HTTP.encodeFormVariable.
 */
package com.quamera.sso.common.bindings;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class HttpForm
{
	/**
	 * The first %s receives the form action and the second receives the concatenated hidden
	 * inputs, in that order.
	 */
	private static final String defaultHTMLFormTemplate = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body onload=\"document.forms.ssoform.submit()\">"
														+ "<noscript><p><strong>Note:</strong> Since your browser does not support Javascript, you must press the Continue button once to proceed.</p></noscript>"
														+ "<form id=\"ssoform\" action=\"%s\" method=\"post\"><div>%s</div><noscript><div><input type=\"submit\" value=\"Continue\"/></div></noscript></form>"
														+ "</body></html>";
	
	/**
	 * Static and non-final, so every instance formats with the same template.
	 */
	private static String htmlFormTemplate = defaultHTMLFormTemplate;
	
	private String actionURL;
	/**
	 * A Hashtable, so a null name or value throws at put, a repeated name replaces the earlier
	 * value, and the input order is not defined.
	 */
	private Map<String, String> hiddenControls = new Hashtable<String, String>();
	
	//setting post action
	public void setActionURL(String actionURL) { this.actionURL = actionURL; }
	
	// adding a hidden control to the form
	public void AddHiddenControl(String controlName, String controlValue) { hiddenControls.put(controlName, controlValue); }
	
	public void Write(HttpServletResponse httpResponse) throws AgentException
	{
		try
		{
			// Delegates to the writer overload; only getWriter's IOException is handled here.
			Write(httpResponse.getWriter());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new AgentException(AgentExceptionCode.FailedBindingHttp, e);
		}
	}
	
	public void Write(PrintWriter writer) throws AgentException
	{
		try { writer.print(toString());
			// Manually flush the output stream
			writer.flush();
		} catch(Exception e) {
			// Any exception from printing or flushing is wrapped, not only I/O failures.
			throw new AgentException(AgentExceptionCode.FailedBindingHttp, e);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder hiddenControlsStringBuilder = new StringBuilder();
		for(Map.Entry<String, String> ent : hiddenControls.entrySet()) {
			// Only the value is escaped; the name goes into the attribute as given.
			hiddenControlsStringBuilder.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", ent.getKey(), HTTP.encodeFormVariable(ent.getValue())));
		}
		
		StringBuilder htmlFormStringBuilder = new StringBuilder();
		// If setActionURL was never called, String.format writes the text "null" as the action.
		htmlFormStringBuilder.append(String.format(htmlFormTemplate, actionURL, hiddenControlsStringBuilder.toString()));
		return htmlFormStringBuilder.toString();
	}
}
