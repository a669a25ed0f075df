/*
 * Checks a second-factor cookie against the logged-in user. When TFA is enabled, the named cookie
 * must exactly equal a SHA-256 value computed from the token's user ID and a value derived from
 * its session value, so a cookie made for another user or session fails validation.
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

// TFA : OTP 검증 로직
class TFACheck {

    AuthToken authToken = null;
    HttpServletRequest request;
    SSOProvider ssoProvider;
    SSOSite ssoSite;

    protected TFACheck(SSOProvider ssoProvider, SSOSite ssoSite, AuthToken authToken, HttpServletRequest request) {

        this.authToken = authToken;
        this.request = request;
        this.ssoProvider = ssoProvider;
        this.ssoSite = ssoSite;
    }

    // OTP검증 조건 설명(사번(아이디)가 동일하고 같은 PC(브라우저)에서 만들어졌는지 체크)
    protected void validate() throws AgentException {

        if (!this.ssoProvider.getTfa().getEnable()) {
            // With TFA disabled, validation always passes.
            return;
        }

        String cookie = "";
        try {
            cookie = Utility.getCookieValue(request.getCookies(), this.ssoProvider.getTfa().getCookieName(), Utility.EMPTY_STRING);

        } catch (AgentException ae) {
            // Any failure while reading the cookie is reported as tfaNotExistCookie.
            throw new AgentException(AgentExceptionCode.tfaNotExistCookie);
        }

        String computed = "";
        SSOCrypt ssoCrypt = SSOCrypt.getInstance();
        try {
            // The user ID goes in the key position of encrypt, and getDefaultConfigValue(true,
            // sessionValue) supplies the data, so both the identity and the session feed the
            // result.
            computed = ssoCrypt.encrypt(CryptEncType.SHA256, this.authToken.getUserID(), SSOCrypt.getInstance().getDefaultConfigValue(true, this.authToken.getSessionValue()));
        } catch (Exception e) {
            throw new AgentException(AgentExceptionCode.FailedToEncrypt);
        }

        // 쿠키 값과 userID 기반 계산값 비교
        if (!cookie.equals(computed)) {
            // The comparison is exact and case-sensitive.
            throw new AgentException(AgentExceptionCode.tfaFailedValidate);
        }
    }
}
