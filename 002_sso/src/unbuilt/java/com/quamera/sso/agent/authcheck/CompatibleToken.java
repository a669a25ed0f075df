/*
 * Turns an AuthToken into the encrypted value of the token cookie and writes that cookie on the
 * response. update picks one builder from the generation in TokenConfig. Each builder converts the
 * token's dates to local time unless the configured time is UTC, joins them with the user ID and
 * IP, and encrypts the result with the configured type and key. From generation 5 on, the session
 * text is included: sessionPre goes inside the encrypted text and sessionPost is appended after
 * it. Generations 3 to 7 use positional fields separated by '|', while generation 8 uses named
 * key=value pairs and a version suffix.
 */
package com.quamera.sso.agent.authcheck;

import com.quamera.sso.agent.configuration.TokenConfig;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.SSOCrypt;

import java.util.Date;

import javax.servlet.http.HttpServletResponse;

/**
 * Builds the token cookie for the configured token generation
 */
class CompatibleToken {

  /**
   * Update cookie token 
   * 
   */
  protected static void update(
      AuthToken authToken, 
      HttpServletResponse response,
      TokenConfig tokenConfig,
      String authSiteDNS,
      String sessionPre,
      String sessionPost
      ) throws AgentException {
    // A generation outside 3 to 8 matches no branch, so the cookie is still written, but with this
    // empty value.
    String cookieValue = "";
    if (tokenConfig.getGeneration() == 3) {
      cookieValue = getToken03(authToken, tokenConfig);
    }
    else if ( tokenConfig.getGeneration() == 4) {
      cookieValue = getToken04(authToken, tokenConfig);
    }
    else if ( tokenConfig.getGeneration() == 5) {
      cookieValue = getToken05(authToken, tokenConfig, sessionPre, sessionPost);  
    }
    else if ( tokenConfig.getGeneration() == 6) {
      cookieValue = getToken06(authToken, tokenConfig, sessionPre, sessionPost);
    }
    else if ( tokenConfig.getGeneration() == 7) {
      cookieValue = getToken07(authToken, tokenConfig, sessionPre, sessionPost);
    }
    else if ( tokenConfig.getGeneration() == 8) {
      cookieValue = getToken08(authToken, tokenConfig, sessionPre, sessionPost);
    }

    // The cookie is scoped to path "/" on the authentication site's domain. The Secure and
    // HttpOnly flags come from the token configuration.
    Utility.setCookie(
        response, 
        tokenConfig.getName(), 
        cookieValue,
        "/", 
        authSiteDNS, 
        tokenConfig.getSecure(), 
        tokenConfig.getHttpOnly(),
        false, 
        0);
  }

  /**
   * Generation 3 plaintext has four fields: idle time, user ID, IP and duplication time, with each
   * time written as 14 digits (yyyyMMddHHmmss). The idle time is the current clock reading rather
   * than a value stored in the token, so each rewrite of the cookie refreshes it.
   */
  private static String getToken03(AuthToken authToken, TokenConfig tokenConfig) throws AgentException {
    Date whenIdl = Utility.getUTCNow();
    Date whenDup = authToken.getWhenDup();
    // Any time setting other than "UTC" (compared case-insensitively) converts the dates to local
    // time before formatting, so the same instant yields different digits under the two settings.
    if (false == tokenConfig.getTime().equalsIgnoreCase("UTC")) {
      whenIdl = Utility.convertLocalDateFromUtcDate(whenIdl);
      whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
    }
    String text = (Utility.dateFormat("yyyyMMddHHmmss", whenIdl) + "|") +
        authToken.getUserID() + "|" + 
        authToken.getUserIP() + "|" +
        (Utility.dateFormat("yyyyMMddHHmmss", whenDup)); 		

    text = SSOCrypt.getInstance().encrypt(
        tokenConfig.getEncType(), 
        tokenConfig.getEncKey(), 
        text,
        tokenConfig.getCharset());

    return text;
  }

  /**
   * Generation 4 adds the SSO time as a fifth field after the duplication time. The idle time is
   * still read from the clock when this method is called.
   */
  private static String getToken04(AuthToken authToken, TokenConfig tokenConfig) throws AgentException {
    Date whenIdl = Utility.getUTCNow();
    Date whenDup = authToken.getWhenDup();
    Date whenSSO = authToken.getWhenSSO();
    if (false == tokenConfig.getTime().equalsIgnoreCase("UTC")) {
      whenIdl = Utility.convertLocalDateFromUtcDate(whenIdl);
      whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
      whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
    }
    String text = (Utility.dateFormat("yyyyMMddHHmmss", whenIdl) + "|") +
        authToken.getUserID() + "|" + 
        authToken.getUserIP() + "|" +
        (Utility.dateFormat("yyyyMMddHHmmss", whenDup)) + "|" + 
        (Utility.dateFormat("yyyyMMddHHmmss", whenSSO)); 		

    text = SSOCrypt.getInstance().encrypt(
        tokenConfig.getEncType(), 
        tokenConfig.getEncKey(),
        text,
        tokenConfig.getCharset());

    return text;
  }

  /**
   * From generation 5 the idle time comes from the token itself. The session text is split in two:
   * sessionPre is the last field inside the encrypted text, while sessionPost is appended to the
   * ciphertext afterwards and so stays readable in the cookie value.
   */
  private static String getToken05(AuthToken authToken, TokenConfig tokenConfig, 
      String sessionPre, String sessionPost) throws AgentException {
    Date whenIdl = authToken.getWhenIdl();
    Date whenDup = authToken.getWhenDup();
    Date whenSSO = authToken.getWhenSSO();
    if (false == tokenConfig.getTime().equalsIgnoreCase("UTC")) {
      whenIdl = Utility.convertLocalDateFromUtcDate(whenIdl);
      whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
      whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
    }

    String text = (Utility.dateFormat("yyyyMMddHHmmss", whenIdl) + "|") +
        authToken.getUserID() + "|" + 
        authToken.getUserIP() + "|" +
        (Utility.dateFormat("yyyyMMddHHmmss", whenDup)) + "|" + 
        (Utility.dateFormat("yyyyMMddHHmmss", whenSSO)) +
        "|" + sessionPre;  

    text = SSOCrypt.getInstance().encrypt(
        tokenConfig.getEncType(), 
        tokenConfig.getEncKey(),
        text,
        tokenConfig.getCharset());

    text += sessionPost;
    return text;
  }

  /**
   * Generation 6 inserts the token's ACL role between the SSO time and sessionPre, giving seven
   * fields separated by '|'.
   */
  private static String getToken06(AuthToken authToken, TokenConfig tokenConfig, 
      String sessionPre, String sessionPost) throws AgentException {
    Date whenIdl = authToken.getWhenIdl();
    Date whenDup = authToken.getWhenDup();
    Date whenSSO = authToken.getWhenSSO();
    if (false == tokenConfig.getTime().equalsIgnoreCase("UTC")) {
      whenIdl = Utility.convertLocalDateFromUtcDate(whenIdl);
      whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
      whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
    }

    String text = (Utility.dateFormat("yyyyMMddHHmmss", whenIdl) + "|") +
        authToken.getUserID() + "|" + 
        authToken.getUserIP() + "|" +
        (Utility.dateFormat("yyyyMMddHHmmss", whenDup)) + "|" + 
        (Utility.dateFormat("yyyyMMddHHmmss", whenSSO)) +
        "|" + authToken.getAclRole() +
        "|" + sessionPre;  

    text = SSOCrypt.getInstance().encrypt(
        tokenConfig.getEncType(), 
        tokenConfig.getEncKey(),
        text,
        tokenConfig.getCharset());

    text += sessionPost;
    return text;
  }

  /**
   * Generation 7 builds exactly the same plaintext and suffix as generation 6.
   */
  private static String getToken07(AuthToken authToken, TokenConfig tokenConfig, 
      String sessionPre, String sessionPost) throws AgentException {
    Date whenIdl = authToken.getWhenIdl();
    Date whenDup = authToken.getWhenDup();
    Date whenSSO = authToken.getWhenSSO();
    if (false == tokenConfig.getTime().equalsIgnoreCase("UTC")) {
      whenIdl = Utility.convertLocalDateFromUtcDate(whenIdl);
      whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
      whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
    }

    String text = (Utility.dateFormat("yyyyMMddHHmmss", whenIdl) + "|") +
        authToken.getUserID() + "|" + 
        authToken.getUserIP() + "|" +
        (Utility.dateFormat("yyyyMMddHHmmss", whenDup)) + "|" + 
        (Utility.dateFormat("yyyyMMddHHmmss", whenSSO)) +
        "|" + authToken.getAclRole() +
        "|" + sessionPre;

    text = SSOCrypt.getInstance().encrypt(
        tokenConfig.getEncType(),
        tokenConfig.getEncKey(),
        text,
        tokenConfig.getCharset());

    text += sessionPost;
    return text;
  }

  /**
   * Generation 8 writes named pairs separated by commas instead of positional fields. Its prv
   * field carries the current clock time, alongside the idle, duplication and SSO times stored in
   * the token.
   */
  private static String getToken08(AuthToken authToken, TokenConfig tokenConfig, 
      String sessionPrev, String sessionPost) throws AgentException {

    Date whenPrv = Utility.getUTCNow();
    Date whenIdl = authToken.getWhenIdl();
    Date whenDup = authToken.getWhenDup();
    Date whenSSO = authToken.getWhenSSO();
    if (false == tokenConfig.getTime().equalsIgnoreCase("UTC")) {
      whenPrv = Utility.convertLocalDateFromUtcDate(whenPrv);
      whenIdl = Utility.convertLocalDateFromUtcDate(whenIdl);
      whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
      whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
    }

    // 8 is the token version
    String text = String.format("ver=%s,prv=%s,idl=%s,dup=%s,sso=%s,id=%s,ip=%s,session=%s,acl=%s", 
        8,
        Utility.dateFormat("yyyyMMddHHmmss", whenPrv),
        Utility.dateFormat("yyyyMMddHHmmss", whenIdl),
        Utility.dateFormat("yyyyMMddHHmmss", whenDup),
        Utility.dateFormat("yyyyMMddHHmmss", whenSSO),
        authToken.getUserID(),
        authToken.getUserIP(),
        sessionPrev,
        authToken.getAclRole());
    // The pp pair is added only when the token carries a personal policy, and its toString text is
    // inserted without escaping.
    if (null != authToken.getPersonalPolicy()) {
      text += ",pp=" + authToken.getPersonalPolicy().toString();
    }

    // No charset is passed here, unlike the earlier generations, so the three-argument form of
    // encrypt is used.
    text = SSOCrypt.getInstance().encrypt(
    tokenConfig.getEncType(),
    tokenConfig.getEncKey(),
    text);

    // append the token version and the length of its text
    text += sessionPost;
    // The suffix after sessionPost is "8" followed by "1", because String.valueOf(8) has length 1.
    // Every generation 8 value therefore ends in "81".
    text += 8;
    text += String.valueOf(8).length();

    return text;
  }  

}
