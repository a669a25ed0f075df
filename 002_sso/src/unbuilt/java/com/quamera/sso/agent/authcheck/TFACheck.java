/*
 * Checks a second-factor cookie against a value recomputed from the authenticated token. When TFA
 * is enabled for the provider, validate hashes the user ID and the token's session value with
 * SHA-256 and requires the cookie to match exactly. Each kind of failure becomes its own
 * AgentException code.
 */
package com.quamera.sso.agent.authcheck;

import com.quamera.sso.agent.configuration.SSOProvider;
import com.quamera.sso.agent.configuration.SSOSite;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;

import javax.servlet.http.HttpServletRequest;

/**
 * TFA check
 */
class TFACheck {
  AuthToken authToken;
  HttpServletRequest request;
  SSOProvider ssoProvider;
  SSOSite ssoSite;

  protected TFACheck(SSOProvider ssoProvider, SSOSite ssoSite, AuthToken authToken, HttpServletRequest request ) {
    this.authToken   = authToken;
    this.request     = request;
    this.ssoProvider = ssoProvider;
    this.ssoSite     = ssoSite;
  }

  /**
   * TFA: 2nd validation using cookie
   * @throws AgentException
   */
  protected void validate() throws AgentException {
    if (false == ssoProvider.getTfa().getEnable()) {
      return; // do nothing
    }

    String cookie = "";
    try {
      cookie = Utility.getCookieValue(request.getCookies(), ssoProvider.getTfa().getCookieName());
    }
    catch (AgentException ex) {
      // A failed cookie lookup is reported as tfaNotExistCookie, and the original exception is
      // dropped.
      throw new AgentException(AgentExceptionCode.tfaNotExistCookie);
    }

    String verifier = "";
    SSOCrypt ssoCrypt = SSOCrypt.getInstance();
    try {
      // The user ID goes in the key position, and the text is a value SSOCrypt derives from the
      // session value.
      verifier = ssoCrypt.encrypt( 
          CryptEncType.SHA256, 
          this.authToken.getUserID(),
          SSOCrypt.getInstance().getDefaultConfigValue(true, this.authToken.getSesionValue()));
    }
    catch (Exception ex) {
      throw new AgentException(AgentExceptionCode.FailedToEncrypt);
    }

    if (false == cookie.equals(verifier)) {
      throw new AgentException(AgentExceptionCode.tfaFailedValidate);
    }
  }

}
