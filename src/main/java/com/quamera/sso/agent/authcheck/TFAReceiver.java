/*
 * Reads and verifies a signed second-factor result passed in request parameters. When TFA is
 * enabled, the constructor decrypts the configured TFA parameter with the site's token key and
 * checks a SHA-256 signature carried in a second parameter. Only after that check does it copy the
 * fields into this object. Any missing parameter or failed step throws AgentException with a
 * specific code. Logical names such as UserID map to actual parameter names through the provider's
 * TFA mapParam, and each extracted value is URL-decoded as UTF-8.
 */
package com.quamera.sso.agent.authcheck;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;

import java.util.Map;

public class TFAReceiver {

    private boolean enable;
    private String userID = "";
    private String tfaID = "";
    /**
     * Defaults to true, which is what callers see when TFA is disabled; when TFA is enabled it
     * becomes true only for the value "1".
     */
    private boolean targetYN = true;
    private String device = "";
    private String code = "";
    private String returnUrl = "";
    private String method = "";
    /**
     * Stays null when TFA is disabled.
     */
    private Map<String, String> miscellaneous;

    public TFAReceiver(AuthCheck auth) throws AgentException {

        this.enable = auth.getSsoProvider().getTfa().getEnable();
        if (!enable) {
            // Leaves every field at its declared default.
            return;
        }

        String paramValue = auth.getRequest().getParameter(auth.getSsoProvider().getTfa().getParamName());
        if (Utility.isNullOrEmpty(paramValue)) {
            throw new AgentException(AgentExceptionCode.tfaMissingTFA);
        }

        String decValue = "";
        try {
            decValue = SSOCrypt.getInstance().decrypt(auth.getSsoSite().getTokenConfig().getEncType(), auth.getSsoSite().getTokenConfig().getEncKey(), paramValue);
        } catch (Exception e) {
            throw new AgentException(AgentExceptionCode.FailedToDecrypt);
        }

        String signValue = auth.getRequest().getParameter(auth.getSsoProvider().getTfa().getSignName());
        if (Utility.isNullOrEmpty(signValue)) {
            throw new AgentException(AgentExceptionCode.tfaMissingSignature);
        }

        // The decrypted text is split into name/value pairs on "," and "="; the names are the
        // configured parameter names, not the logical keys.
        Map<String, String> mapParam = Utility.toMap(decValue, ",", "=");

        String computed = "";
        try {
            // The signing key is the raw, not URL-decoded, value of the field mapped to TFAID, and
            // the signed data is the whole decrypted string, so changing any pair changes the
            // expected signature.
            computed = SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, mapParam.get(auth.getSsoProvider().getTfa().getMapParam().get("TFAID")), decValue);
        } catch (Exception e) {
            throw new AgentException(AgentExceptionCode.FailedToEncrypt);
        }
        if (!signValue.equals(computed)) {
            throw new AgentException(AgentExceptionCode.tfaFailedValidateSignature);
        }

        // Fields are copied only after the signature has matched.
        this.userID = getItemFromMap(auth, mapParam, "UserID");
        this.tfaID = getItemFromMap(auth, mapParam, "TFAID");
        this.targetYN = getItemFromMap(auth, mapParam, "TargetYN").equals("1");
        this.device = getItemFromMap(auth, mapParam, "Device");
        this.code = getItemFromMap(auth, mapParam, "Code");
        this.returnUrl = getItemFromMap(auth, mapParam, "ReturnURL");
        this.method = getItemFromMap(auth, mapParam, "Method");
        // Misc is itself a comma/equals list and is parsed into its own map after URL decoding.
        this.miscellaneous = Utility.toMap(getItemFromMap(auth, mapParam, "Misc"), ",", "=");
    }

    /**
     * Translates a logical key into its configured parameter name. An unmapped key or an absent
     * parameter yields an empty string instead of an error. For example, with the mapping
     * UserID->uid and decrypted text uid=a%40b, the result is a@b.
     */
    private String getItemFromMap(AuthCheck auth, Map<String, String> mapParam, String key) throws AgentException {
        if (!auth.getSsoProvider().getTfa().getMapParam().containsKey(key)) {
            return "";
        }
        String paramName = auth.getSsoProvider().getTfa().getMapParam().get(key);
        if (!mapParam.containsKey(paramName)) {
            return "";
        }
        return Utility.decodeUrl(mapParam.get(paramName), "UTF-8");
    }

    public boolean getEnable() {
        return this.enable;
    }

    public String getUserID() {
        return this.userID;
    }

    public String getTfaID() {
        return this.tfaID;
    }

    public boolean getTargetYN() {
        return this.targetYN;
    }

    public String getDevice() {
        return this.device;
    }

    public String getCode() {
        return this.code;
    }

    public String getReturnUrl() {
        return this.returnUrl;
    }

    public String getMethod() {
        return this.method;
    }

    public Map<String, String> getMiscellaneous() {
        return this.miscellaneous;
    }

    public String getMiscellaneous(String key) throws AgentException {
        // Returns an empty string when Misc was never parsed or held nothing; otherwise the stored
        // value for key is URL-decoded.
        return ((null == this.miscellaneous || this.miscellaneous.isEmpty()) ? "" : Utility.decodeUrl(this.miscellaneous.get(key), "UTF-8"));
    }
}
