/*
 * Builds the SSO token cookie in the layout of the configured token generation and writes it
 * through Utility.setCookie. update picks one of six builders by TokenConfig.getGeneration. Each
 * builder converts its timestamps from UTC to local time unless the time setting is "UTC" (any
 * case), and formats them as yyyyMMddHHmmss. It then joins them with the user ID, IP and other
 * fields, and encrypts the result with the configured algorithm and key. Generations 5 to 8 also
 * take a session prefix that goes inside the ciphertext and a session suffix appended after it.
 */
package com.quamera.sso.agent.authcheck;

import com.quamera.sso.agent.configuration.TokenConfig;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.SSOCrypt;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class CompatibleToken {

    // 토큰 세대(generation)에 맞는 형식으로 쿠키 값을 만들어 설정
    protected static void update(AuthToken authToken, HttpServletRequest request, HttpServletResponse response, TokenConfig tokenConfig, String cookiePath, String cookieDomain, String sessionPre, String sessionPost) throws AgentException {

        // Stays empty for a generation outside 3 to 8, so in that case the cookie is still
        // written, but with an empty value.
        String cookieValue = "";

        if (tokenConfig.getGeneration() == 3) {
            cookieValue = getToken03(authToken, tokenConfig);
        } else if (tokenConfig.getGeneration() == 4) {
            cookieValue = getToken04(authToken, tokenConfig);
        } else if (tokenConfig.getGeneration() == 5) {
            cookieValue = getToken05(authToken, tokenConfig, sessionPre, sessionPost);
        } else if (tokenConfig.getGeneration() == 6) {
            cookieValue = getToken06(authToken, tokenConfig, sessionPre, sessionPost);
        } else if (tokenConfig.getGeneration() == 7) {
            cookieValue = getToken07(authToken, tokenConfig, sessionPre, sessionPost);
        } else if (tokenConfig.getGeneration() == 8) {
            cookieValue = getToken08(authToken, tokenConfig, sessionPre, sessionPost);
        }

        // Path and domain come from the caller; the cookie name and the secure and HttpOnly flags
        // come from the token config.
        Utility.setCookie(request, response, tokenConfig.getName(), cookieValue, cookiePath, cookieDomain, tokenConfig.getSecure(), tokenConfig.getHttpOnly());
    }

    /**
     * Generation 3: four pipe-separated fields, in the order idle time, user ID, IP,
     * duplicate-check time. The idle field is the current UTC time rather than a value stored in
     * the token, so every rewrite refreshes it.
     */
    private static String getToken03(AuthToken authToken, TokenConfig tokenConfig) throws AgentException {
        Date whenIdle = Utility.getUTCNow();
        Date whenDup = authToken.getWhenDup();

        // Conversion happens before formatting, so the 14-digit stamps hold local wall-clock time
        // whenever the setting is anything other than UTC, e.g. "local".
        if (false == tokenConfig.getTime().equalsIgnoreCase("UTC")) {
            whenIdle = Utility.convertLocalDateFromUtcDate(whenIdle);
            whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
        }

        String cookieValue = Utility.dateFormat("yyyyMMddHHmmss", whenIdle) + "|"
                + authToken.getUserID() + "|"
                + authToken.getUserIP() + "|"
                + Utility.dateFormat("yyyyMMddHHmmss", whenDup);
        // The charset argument fixes how the plaintext becomes bytes before encryption; the
        // generation 8 builder does not pass one.
        cookieValue = SSOCrypt.getInstance().encrypt(tokenConfig.getEncType(), tokenConfig.getEncKey(), cookieValue, tokenConfig.getCharset());

        return cookieValue;
    }

    /**
     * Generation 4: the four fields of generation 3 plus the SSO time as a fifth field, with the
     * idle field still taken from the clock.
     */
    private static String getToken04(AuthToken authToken, TokenConfig tokenConfig) throws AgentException {
        Date whenIdle = Utility.getUTCNow();
        Date whenDup = authToken.getWhenDup();
        Date whenSSO = authToken.getWhenSSO();

        if (false == tokenConfig.getTime().equalsIgnoreCase("UTC")) {
            whenIdle = Utility.convertLocalDateFromUtcDate(whenIdle);
            whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
            whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
        }

        String cookieValue = Utility.dateFormat("yyyyMMddHHmmss", whenIdle) + "|"
                + authToken.getUserID() + "|"
                + authToken.getUserIP() + "|"
                + Utility.dateFormat("yyyyMMddHHmmss", whenDup) + "|"
                + Utility.dateFormat("yyyyMMddHHmmss", whenSSO);

        cookieValue = SSOCrypt.getInstance().encrypt(tokenConfig.getEncType(), tokenConfig.getEncKey(), cookieValue, tokenConfig.getCharset());

        return cookieValue;
    }

    /**
     * Generation 5: from here on the idle time is read from the token instead of the clock, and
     * sessionPre becomes a sixth field inside the plaintext.
     */
    private static String getToken05(AuthToken authToken, TokenConfig tokenConfig, String sessionPre, String sessionPost) throws AgentException {
        Date whenIdle = authToken.getWhenIdl();
        Date whenDup = authToken.getWhenDup();
        Date whenSSO = authToken.getWhenSSO();

        if (false == tokenConfig.getTime().equalsIgnoreCase("UTC")) {
            whenIdle = Utility.convertLocalDateFromUtcDate(whenIdle);
            whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
            whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
        }

        String cookieValue = Utility.dateFormat("yyyyMMddHHmmss", whenIdle) + "|"
                + authToken.getUserID() + "|"
                + authToken.getUserIP() + "|"
                + Utility.dateFormat("yyyyMMddHHmmss", whenDup) + "|"
                + Utility.dateFormat("yyyyMMddHHmmss", whenSSO) + "|"
                + sessionPre;

        cookieValue = SSOCrypt.getInstance().encrypt(tokenConfig.getEncType(), tokenConfig.getEncKey(), cookieValue, tokenConfig.getCharset());
        // sessionPost is appended to the ciphertext in the clear, so it remains readable without
        // the key and is not covered by the encryption.
        cookieValue += sessionPost;

        return cookieValue;
    }

    /**
     * Generation 6: the generation 5 layout with the ACL role inserted between the SSO time and
     * sessionPre, i.e. idle|id|ip|dup|sso|role|pre before encryption.
     */
    private static String getToken06(AuthToken authToken, TokenConfig tokenConfig, String sessionPre, String sessionPost) throws AgentException {
        Date whenIdle = authToken.getWhenIdl();
        Date whenDup = authToken.getWhenDup();
        Date whenSSO = authToken.getWhenSSO();

        if (false == tokenConfig.getTime().equalsIgnoreCase("UTC")) {
            whenIdle = Utility.convertLocalDateFromUtcDate(whenIdle);
            whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
            whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
        }

        String cookieValue = Utility.dateFormat("yyyyMMddHHmmss", whenIdle) + "|"
                + authToken.getUserID() + "|"
                + authToken.getUserIP() + "|"
                + Utility.dateFormat("yyyyMMddHHmmss", whenDup) + "|"
                + Utility.dateFormat("yyyyMMddHHmmss", whenSSO) + "|"
                + authToken.getAclRole() + "|"
                + sessionPre;

        cookieValue = SSOCrypt.getInstance().encrypt(tokenConfig.getEncType(), tokenConfig.getEncKey(), cookieValue, tokenConfig.getCharset());
        cookieValue += sessionPost;

        return cookieValue;
    }

    /**
     * Generation 7 produces exactly the same plaintext and suffix as generation 6.
     */
    private static String getToken07(AuthToken authToken, TokenConfig tokenConfig, String sessionPre, String sessionPost) throws AgentException {
        Date whenIdle = authToken.getWhenIdl();
        Date whenDup = authToken.getWhenDup();
        Date whenSSO = authToken.getWhenSSO();

        if (false == tokenConfig.getTime().equalsIgnoreCase("UTC")) {
            whenIdle = Utility.convertLocalDateFromUtcDate(whenIdle);
            whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
            whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
        }

        String cookieValue = Utility.dateFormat("yyyyMMddHHmmss", whenIdle) + "|"
                + authToken.getUserID() + "|"
                + authToken.getUserIP() + "|"
                + Utility.dateFormat("yyyyMMddHHmmss", whenDup) + "|"
                + Utility.dateFormat("yyyyMMddHHmmss", whenSSO) + "|"
                + authToken.getAclRole() + "|"
                + sessionPre;

        cookieValue = SSOCrypt.getInstance().encrypt(tokenConfig.getEncType(), tokenConfig.getEncKey(), cookieValue, tokenConfig.getCharset());
        cookieValue += sessionPost;

        return cookieValue;
    }

    /**
     * Generation 8 switches from positional pipe fields to named key=value pairs joined by commas.
     * It adds prv as the current time and appends a version marker after the suffix.
     */
    private static String getToken08(AuthToken authToken, TokenConfig tokenConfig, String sessionPrev, String sessionPost) throws AgentException {
        Date whenPrev = Utility.getUTCNow();
        Date whenIdle = authToken.getWhenIdl();
        Date whenDup = authToken.getWhenDup();
        Date whenSSO = authToken.getWhenSSO();

        if (false == tokenConfig.getTime().equalsIgnoreCase("UTC")) {
            whenPrev = Utility.convertLocalDateFromUtcDate(whenPrev);
            whenIdle = Utility.convertLocalDateFromUtcDate(whenIdle);
            whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
            whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
        }

        // The version inside the plaintext is the literal 8, matching the marker appended after
        // encryption.
        String cookieValue = String.format("ver=%s,prv=%s,idl=%s,dup=%s,sso=%s,id=%s,ip=%s,session=%s,acl=%s"
                , 8
                , Utility.dateFormat("yyyyMMddHHmmss", whenPrev)
                , Utility.dateFormat("yyyyMMddHHmmss", whenIdle)
                , Utility.dateFormat("yyyyMMddHHmmss", whenDup)
                , Utility.dateFormat("yyyyMMddHHmmss", whenSSO)
                , authToken.getUserID()
                , authToken.getUserIP()
                , sessionPrev
                , authToken.getAclRole());

        // pp is added only when a personal policy exists, so it is always the last pair when
        // present; its text is whatever the policy's toString returns.
        if (null != authToken.getPersonalPolicy()) {
            cookieValue += ",pp=" + authToken.getPersonalPolicy().toString();
        }

        // 암호문 + 세션 후위값 + 버전 + 버전 문자열 길이
        String tokenString = SSOCrypt.getInstance().encrypt(tokenConfig.getEncType(), tokenConfig.getEncKey(), cookieValue)
                + sessionPost
                + 8
                + String.valueOf(8).length();

        // The result ends with "81": the int 8 is appended as "8", then the length of "8", which
        // is 1. A ciphertext C with suffix S therefore becomes C + S + "81". This encrypt call
        // passes no charset, unlike the earlier generations.
        return tokenString;
    }
}
