/*
 * Reads and verifies the TFA result posted back in a request. The constructor decrypts the TFA
 * parameter with the site's token key, checks its SHA-256 signature, and splits the result into
 * key=value pairs. It then maps the provider's configured parameter names onto fixed logical
 * items, which the getters expose. When TFA is disabled, the constructor returns at once, leaving
 * the defaults in place and the miscellaneous map null.
 */
package com.quamera.sso.agent.authcheck;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;

import java.util.Map;

/**
 * TFA Parameters
 */
public class TFAReceiver {
  /** Enable TFA */
  private boolean                   enable         = true;
	/** User id  */
	private String                      userID         = "";
	/** TFA id */
	private String                      tfaID          = "";
  /** Target or Operation  */
	private boolean                   targetYN       = true;
  /** Device type */
	private String                      device         = "";
	/** Verification code */
	private String                      code           = "";
  /** Url to return */
	private String                      returnUrl      = "";
  /** Method after authentication */
	private String                      method         = "";
  /** Miscellaneous items */
	private Map<String, String>         miscellaneous;

  public TFAReceiver(AuthCheck auth) throws AgentException {

    // 1. Check enable yes/no
    this.enable = auth.getSsoProvider().getTfa().getEnable();
    if (false == this.enable) {
      return;
    }

    // 2. Read TFA parameter
    String requestBinding = "";
    requestBinding = auth.getRequest().getParameter(auth.getSsoProvider().getTfa().getParamName());
    if (Utility.isNullOrEmpty(requestBinding)) {
      // A missing or empty TFA parameter is rejected before any decryption is attempted.
      throw new AgentException(AgentExceptionCode.tfaMissingTFA);
    }

    // 2.1. Decrypt TFA parameter
    String decrypted = "";
    try {
      decrypted = SSOCrypt.getInstance().decrypt(
          auth.getSsoSite().getTokenConfig().getEncType(), 
          auth.getSsoSite().getTokenConfig().getEncKey(),
          requestBinding);
    }
    catch (Exception ex) {
      throw new AgentException(AgentExceptionCode.FailedToDecrypt);
    }

    // 3. Read Signature
    String sign = "";
    sign = auth.getRequest().getParameter(auth.getSsoProvider().getTfa().getSignName());
    if (Utility.isNullOrEmpty(sign)) {
      throw new AgentException(AgentExceptionCode.tfaMissingSignature);
    }

    // 4. Convert 'key=value' to Map<key, value>
    Map<String, String> mapParam = Utility.toMap(decrypted, ",", "=");

    // 5. Validate signature
    String verifier = "";
    try {
      // The signing key is the TFAID value from the decrypted pairs, not URL-decoded, found
      // through the provider's name for TFAID. The signed text is the whole decrypted string.
      verifier = SSOCrypt.getInstance().encrypt(
          CryptEncType.SHA256, 
          mapParam.get(auth.getSsoProvider().getTfa().getMapParam().get("TFAID")),
          decrypted);
    }
    catch (Exception ex) {
      throw new AgentException(AgentExceptionCode.FailedToEncrypt);
    }

    // The signature must equal the computed hash exactly, with case-sensitive string comparison.
    if (false == sign.equals(verifier)) {
      throw new AgentException(AgentExceptionCode.tfaFailedValidateSignature);
    }

    // 6. Read explicit items
    this.userID     = getItemFromMap(auth, mapParam, "UserID");
    this.tfaID      = getItemFromMap(auth, mapParam, "TFAID");
    String targetValue = getItemFromMap(auth, mapParam, "TargetYN");
    // An absent or empty TargetYN keeps the default of true. Otherwise only "Y" or "true" in any
    // case, or "1", give true, so "N", "0" or "yes" give false.
    this.targetYN   = Utility.isNullOrEmpty(targetValue) ? this.targetYN : ( targetValue.equalsIgnoreCase("Y") || targetValue.equals("1") || targetValue.equalsIgnoreCase("true") );
    this.device     = getItemFromMap(auth, mapParam, "Device");
    this.code       = getItemFromMap(auth, mapParam, "Code");
    this.returnUrl  = getItemFromMap(auth, mapParam, "ReturnURL");
    this.method     = getItemFromMap(auth, mapParam, "Method");

    // 7. Read miscellaneous item
    String miscellaneousValue = getItemFromMap(auth, mapParam, "Misc");
    // Misc is URL-decoded by getItemFromMap before this second split on ',' and '='. Its inner
    // pairs can therefore travel encoded inside a single outer value.
    this.miscellaneous = Utility.toMap(miscellaneousValue, ",", "=");
  }

  /**
   * Read data in Map<> basing on Key name
   * @param auth      : AuthCheck
   * @param mapParam  : Parameter map
   * @param key       : CP's key name
   * @return          : Value need to read
   * @throws AgentException
   */
  private String getItemFromMap(AuthCheck auth, Map< String, String > mapParam, String key) throws AgentException {
    // Each logical key goes through the provider's name map first. A key the provider does not
    // map, or a mapped name missing from the decrypted pairs, gives "".
    if (false == auth.getSsoProvider().getTfa().getMapParam().containsKey(key)) {
      return "";
    }

    String ssoKey = auth.getSsoProvider().getTfa().getMapParam().get(key);
    if (false == mapParam.containsKey(ssoKey)) {
      return "";
    }
    return Utility.decodeUrl( mapParam.get(ssoKey), "UTF-8" );
  }

  public boolean                  getEnable      () { return this.enable      ; }
  public String                   getUserID      () { return this.userID      ; }
  public String                   getTfaID       () { return this.tfaID       ; }
  public boolean                  getTargetYN    () { return this.targetYN    ; }
  public String                   getDevice      () { return this.device      ; }
  public String                   getCode        () { return this.code        ; }
  public String                   getReturnUrl   () { return this.returnUrl   ; }
  public String                   getMethod      () { return this.method      ; }
  /**
   * Returns null when TFA was disabled, since the constructor then never assigns the map.
   */
  public Map<String, String>      getMiscellaneous() { return this.miscellaneous   ; }

  public String                   getMiscellaneous(String key) throws AgentException { 
    // Returns "" when there is no miscellaneous map or it is empty. Values found are URL-decoded
    // again here, on top of the decoding already applied to the whole Misc item.
    if (null == this.miscellaneous || true == this.miscellaneous.isEmpty())
      return "";

    return Utility.decodeUrl( miscellaneous.get(key), "UTF-8" );
  }

}
