/*
 * Builds an HTML page that posts a form to itself on load: callers set the action URL, add hidden
 * fields and script fragments, then write renders everything through one format template and sends
 * it with Utility.write. The collected on-load text runs inside an OnLoad function fired by the
 * body's onload, and a noscript Continue button submits the form where JavaScript is off. Hidden
 * fields live in a Hashtable, so they render in no fixed order, and a null name or value makes
 * that map throw NullPointerException.
 */
package com.quamera.sso.common.bindings;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.Utility;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpForm {
	private final static String defaultHTMLFormPostTemplate = "<!DOCTYPE html><html><head><meta http-equiv='Content-Type' content='text/html;charset=utf-8'>%s<script type='text/javascript'>%sfunction OnLoad() {{%s}} </script></head><body onload=\"OnLoad()\"><noscript><p><strong>Note:</strong> Since your browser does not support Javascript, you must press the Continue button once to proceed.</p></noscript><form id=\"form\" action=\"%s\" method=\"post\"><div>%s</div><noscript><div><input type=\"submit\" value=\"Continue\"/></div></noscript></form></body></html>";

	/**
	 * Five %s slots, filled in this order by toHtml: import script tags, function script text, the
	 * OnLoad body, the form action and the hidden inputs.
	 */
	private static String htmlTemplate = "<!DOCTYPE html><html><head><meta http-equiv='Content-Type' content='text/html;charset=utf-8'>%s<script type='text/javascript'>%sfunction OnLoad() {{%s}} </script></head><body onload=\"OnLoad()\"><noscript><p><strong>Note:</strong> Since your browser does not support Javascript, you must press the Continue button once to proceed.</p></noscript><form id=\"form\" action=\"%s\" method=\"post\"><div>%s</div><noscript><div><input type=\"submit\" value=\"Continue\"/></div></noscript></form></body></html>";

	private String actionURL;

	private Map<String, String> hiddenControls = new Hashtable<String, String>();

	private List<String> importScripts = new ArrayList<String>();
	private List<String> onLoadScripts = new ArrayList<String>();
	private List<String> functionScripts = new ArrayList<String>();

	public HttpForm() throws AgentException {
	}

	public String getActionURL() {
		return actionURL;
	}

	public void setActionURL(String actionURL) {
		if (actionURL.endsWith("?")) {
			actionURL = actionURL.substring(0, actionURL.length() - 1);
		}

		this.actionURL = actionURL;
	}

	public List<String> getOnLoadScripts() {
		return onLoadScripts;
	}

	public void setOnLoadScripts(List<String> onLoadScripts) {
		this.onLoadScripts = onLoadScripts;
	}

	public List<String> getFunctionScripts() {
		return functionScripts;
	}

	public void setFunctionScripts(List<String> functionScripts) {
		this.functionScripts = functionScripts;
	}

	public List<String> getImportScripts() {
		return importScripts;
	}

	public void setImportScripts(List<String> importScripts) {
		this.importScripts = importScripts;
	}

	/**
	 * A field is skipped silently when its name is already present (the first value wins), when
	 * the returnURL field or the action URL already holds 'name=', or when the action URL starts
	 * with the value, compared case-insensitively after Utility.decodeUrl.
	 */
	public void addHiddenControl(String controlName, String controlValue)
			throws AgentException {
		if (hiddenControls.containsKey(controlName)) {
			return;
		}

		// This check only sees a returnURL field added earlier, and the action URL checks only
		// apply after setActionURL, so the order of calls decides which fields survive.
		String returnUrl = hiddenControls.get("returnURL");
		if (Utility.isNotEmpty(returnUrl)
				&& Utility.decodeUrl(returnUrl, "UTF-8").contains(
						controlName + "=")) {
			return;
		}

		if (Utility.isNotEmpty(actionURL)
				&& actionURL.contains(controlName + "=")) {
			return;
		}

		if (Utility.isNotEmpty(actionURL) && actionURL.toLowerCase().startsWith(
				Utility.decodeUrl(controlValue, "UTF-8").toLowerCase())) {
			return;
		}

		hiddenControls.put(controlName, controlValue);
	}

	public void addOnLoadScript(String script) {
		onLoadScripts.add(script);
	}

	public void addImportScript(String src) {
		importScripts.add(src);
	}

	public void addFunctionScript(String script) {
		functionScripts.add(script);
	}

	public void write(HttpServletRequest request, HttpServletResponse response)
			throws AgentException {
		// Rendering happens here, so every script and field added before this call is included.
		String html = toHtml();
		Utility.write(request, response, html);
	}

	private String toHtml() {
		StringBuilder importScriptsStringBuilder = new StringBuilder();
		importScriptsStringBuilder.append("");
		// Each import source becomes its own script tag, in the order it was added.
		for (String script : importScripts) {
			importScriptsStringBuilder.append(String.format(
					"<script type='text/javascript' src='%s'></script>", script));
		}

		StringBuilder functionScriptsStringBuilder = new StringBuilder();
		// Function and on-load fragments are joined with no separator, so each fragment must end
		// its own statements.
		for (String script : functionScripts) {
			functionScriptsStringBuilder.append(script);
		}

		StringBuilder onLoadScriptsStringBuilder = new StringBuilder();
		onLoadScriptsStringBuilder.append("");
		for (String script : onLoadScripts) {
			onLoadScriptsStringBuilder.append(script);
		}

		StringBuilder hiddenControlsStringBuilder = new StringBuilder();
		hiddenControlsStringBuilder.append("");

		// Hashtable has no ordering
		for (Map.Entry<String, String> ent : hiddenControls.entrySet()) {
			// Only the value passes through HTTP.encodeFormVariable; the name goes into the
			// attribute as given.
			hiddenControlsStringBuilder.append(String.format(
					"<input type=\"hidden\" name=\"%s\" value=\"%s\"/>",
					ent.getKey(), HTTP.encodeFormVariable(ent.getValue())));
		}

		// The argument order must match the slot order in htmlTemplate.
		return String.format(htmlTemplate, importScriptsStringBuilder
				.toString(), functionScriptsStringBuilder.toString(),
				onLoadScriptsStringBuilder.toString(), actionURL,
				hiddenControlsStringBuilder.toString());
	}
}
