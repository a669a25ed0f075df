/*
 * STAND-IN, not the product: the SSO server side that the flat API (package
 * com.quamera.sso.agent) talks to. It answers the SOAP calls of the agent's Util.callSoapWS
 * and CheckServer, and serves the auth check page that
 * AuthCheck.trySSO sends the browser to, where a user signs in by user id alone (no password),
 * and the sign-out page. The token, domain and password-expired cookies it sets are the ones
 * AuthCheck reads, encrypted with the agent's own Crypto.
 * Its settings are in stubs/resources/stub.properties.
 */
package com.quamera.sso.stub;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.quamera.sso.agent.CryptEncType;
import com.quamera.sso.agent.Crypto;
import com.quamera.sso.agent.ErrorCode;
import com.quamera.sso.common.Utility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FlatSsoService {

    /** where the agent's WEBSSO_SSOSERVICE_URL points */
    public static final String SERVICE_PATH = "/sso/service";
    /** the AuthCheckPage of the configuration */
    public static final String AUTH_CHECK_PATH = "/sso/authcheck";
    /** the LogoffPage of the configuration: ends the session, back to the return URL */
    public static final String LOGOFF_PATH = "/sso/logoff";
    /** the SSO domain cookie (CookieList) and the password-expired cookie AuthCheck reads */
    public static final String DOMAIN_COOKIE = "SSODOMAIN";
    public static final String PWD_COOKIE = "PLS";
    /** LogonForm tag names of the configuration */
    public static final String ID_TAG = "UserID";
    public static final String RETURN_URL_TAG = "ReturnURL";

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** A signed-in user. */
    private static class Session {
        final String userId;
        final String ip;
        volatile long lastAccess = System.currentTimeMillis();

        Session(String userId, String ip) {
            this.userId = userId;
            this.ip = ip;
        }
    }

    /** by the token's last 32 characters (field 7 and the clear tail), which re-issues keep */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void register(HttpServer server) {
        FlatSsoService service = new FlatSsoService();
        server.createContext(SERVICE_PATH, service::soap);
        server.createContext(AUTH_CHECK_PATH, service::authCheck);
        server.createContext(LOGOFF_PATH, service::logoff);
    }

    private static String setting(String name) {
        return SsoServerStub.setting(name);
    }

    /** The agent's cipher for token.enc.type, read as SSOConfig reads DomainEncType. */
    public static CryptEncType encType() {
        switch (setting("token.enc.type")) {
            case "1001": return CryptEncType.DES;
            case "1002": return CryptEncType.TripleDES;
            case "1003": return CryptEncType.AES128;
            case "1004": return CryptEncType.AES192;
            case "1005": return CryptEncType.AES256;
            default: return CryptEncType.SEED128;
        }
    }

    /** Crypto's encryptToken/decryptToken(type, key, value); they are protected, hence reflection. */
    private static String crypt(String method, CryptEncType type, String key, String value) throws Exception {
        Method m = Crypto.class.getDeclaredMethod(method, CryptEncType.class, String.class, String.class);
        m.setAccessible(true);
        return (String) m.invoke(Crypto.getInstance(), type, key, value);
    }

    // ---- SOAP service ----

    private void soap(HttpExchange exchange) throws IOException {
        String op = "";
        String result;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Node body = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(SOAP_NS, "Body").item(0);
            Node call = body.getFirstChild();
            while (!(call instanceof Element)) {
                call = call.getNextSibling();
            }
            op = call.getLocalName();
            // the agent URL-encodes every argument
            Map<String, String> args = new HashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    args.put(n.getLocalName(), URLDecoder.decode(n.getTextContent(), StandardCharsets.UTF_8));
                }
            }
            result = answer(op, args);
        } catch (Exception e) {
            e.printStackTrace();
            SsoServerStub.send(exchange, 500, "text/plain", e.toString());
            return;
        }
        System.out.println("stand-in SSO: " + op + " -> " + (result.length() > 60 ? result.substring(0, 60) + "..." : result));
        SsoServerStub.send(exchange, 200, "text/xml; charset=utf-8", "<?xml version='1.0' encoding='utf-8'?>"
                + "<soap:Envelope xmlns:soap='" + SOAP_NS + "'><soap:Body><" + op + "Response>"
                + "<" + op + "Result>" + result + "</" + op + "Result>"
                + "</" + op + "Response></soap:Body></soap:Envelope>");
    }

    private String answer(String op, Map<String, String> args) throws Exception {
        String token = args.get("encryptedToken");
        switch (op) {
            case "CheckAvailable":
                return "true";
            case "PopulateProviderConfig":
                return providerConfig(args);
            case "IsValidAuthCookie":
                return String.valueOf(touch(token, args.get("userIP")));
            case "UpdateLoginSessionTime": {
                int code = touch(token, null);
                return code == 0 ? "T|" + args.get("updateTime") : "F|" + code;
            }
            case "LogSSOSiteConnect": {
                Session s = session(token);
                System.out.println("stand-in SSO: " + (s == null ? "unknown user" : s.userId) + " entered " + args.get("ssoSite"));
                return s == null ? "F|" + ErrorCode.ERR_NOT_AUTHENTICATION : "T";
            }
            case "CheckACL": {
                Session s = session(token);
                if (s == null) {
                    return "F|" + ErrorCode.ERR_NOT_AUTHENTICATION;
                }
                return Utility.toList(setting("acl.denied"), ",").contains(s.userId) ? "T|D" : "T|A";
            }
            default:
                throw new IllegalArgumentException("unknown operation " + op);
        }
    }

    /**
     * The site configuration SSOConfig parses, for the site host the agent names,
     * TDES-encrypted with the key SSOConfig uses, and the revision.
     */
    private String providerConfig(Map<String, String> args) throws Exception {
        String key = setting("config.key");
        String provider = crypt("decryptToken", CryptEncType.TripleDES, key, args.get("providerDomain"));
        if (!provider.equals(setting("provider.domain"))) {
            return "FAIL^unknown provider domain";
        }
        String site = crypt("decryptToken", CryptEncType.TripleDES, key, args.get("siteDNS"));
        String xml = "<ProviderConfig>"
                + "<LogonForm><IDTagName>" + ID_TAG + "</IDTagName>"
                + "<ReturnURLTagName>" + RETURN_URL_TAG + "</ReturnURLTagName></LogonForm>"
                + "<AuthServer><ProviderDomain>" + provider + "</ProviderDomain>"
                + "<ClientIPCheck>" + setting("ip.check") + "</ClientIPCheck>"
                + "<LogonPage>" + AUTH_CHECK_PATH + "</LogonPage><LogoffPage>" + LOGOFF_PATH + "</LogoffPage>"
                + "<AuthCheckPage>" + AUTH_CHECK_PATH + "</AuthCheckPage></AuthServer>"
                + "<SSOProvider><TimeOut>" + setting("timeout") + "</TimeOut><ACLYN>true</ACLYN>"
                + "<DuplicateLogonYN>false</DuplicateLogonYN></SSOProvider>"
                + "<SSODomain><Domain>" + setting("sso.domain") + "</Domain>"
                + "<DomainEncType>" + setting("token.enc.type") + "</DomainEncType>"
                + "<DomainTokenName>" + setting("token.name") + "</DomainTokenName>"
                + "<DomainTokenEncKey>" + setting("token.key") + "</DomainTokenEncKey>"
                + "<DomainCookieEncKey>" + setting("domain.cookie.key") + "</DomainCookieEncKey>"
                // indented as a server's XML may be: SSOConfig reads a name from each element child
                + "<CookieList cookiename='" + DOMAIN_COOKIE + "'>\n  <Cookie name='LogonIP'/>\n  <Cookie name='LogonTime'/>\n</CookieList>"
                + "<SSOYN>true</SSOYN></SSODomain>"
                + "<SSOSite><SiteDomain>" + site + "</SiteDomain><ACLJoinYN>true</ACLJoinYN></SSOSite>"
                + "</ProviderConfig>";
        return "OK^" + crypt("encryptToken", CryptEncType.TripleDES, key, xml) + "^" + setting("revision");
    }

    /** The session of a token this service issued, or null. */
    private Session session(String token) {
        try {
            int cut = token.length() - 24;
            String[] fields = crypt("decryptToken", encType(), setting("token.key"), token.substring(0, cut)).split("\\|", -1);
            Session s = sessions.get(fields[6] + token.substring(cut));
            return s != null && s.userId.equals(fields[1]) ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 0 with the session's idle time restarted, or the error code for the token. */
    private int touch(String token, String userIP) {
        Session s = session(token);
        if (s == null) {
            return ErrorCode.ERR_NOT_AUTHENTICATION;
        }
        if (System.currentTimeMillis() - s.lastAccess > Long.parseLong(setting("timeout")) * 60000) {
            sessions.values().remove(s);
            return ErrorCode.ERR_LOGIN_TIMEOUT;
        }
        if (userIP != null && Boolean.parseBoolean(setting("ip.check")) && !userIP.equals(s.ip)) {
            return ErrorCode.ERR_IP_NOT_MATCH;
        }
        s.lastAccess = System.currentTimeMillis();
        return 0;
    }

    // ---- the auth check page (browser) ----

    private void authCheck(HttpExchange exchange) throws IOException {
        Map<String, String> params = SsoServerStub.params(exchange);
        String returnUrl = params.get(RETURN_URL_TAG);
        String userId = params.get(ID_TAG);
        if (userId == null || returnUrl == null) {
            SsoServerStub.send(exchange, 200, "text/html; charset=utf-8", "<html><body><h3>SSO stand-in: sign in</h3>"
                    + "<form method='get' action='" + AUTH_CHECK_PATH + "'>"
                    + "<input type='hidden' name='" + RETURN_URL_TAG + "' value='" + html(returnUrl) + "'>"
                    + "User id: <input name='" + ID_TAG + "'> <input type='submit' value='Sign in'>"
                    + "</form></body></html>");
            return;
        }
        String cookie = "; Domain=" + setting("sso.domain") + "; Path=/";
        if (userId.isEmpty()) {
            // not signed in: the agent reports the error it finds in these cookies
            exchange.getResponseHeaders().add("Set-Cookie", "AUTHCHK=F" + cookie);
            exchange.getResponseHeaders().add("Set-Cookie", "AUTHERR=" + ErrorCode.ERR_NO_SUCH_ID + cookie);
        } else {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            boolean expired = Utility.toList(setting("pwd.expired"), ",").contains(userId);
            try {
                exchange.getResponseHeaders().add("Set-Cookie", setting("token.name") + "=" + signIn(userId, ip, now) + cookie);
                exchange.getResponseHeaders().add("Set-Cookie", DOMAIN_COOKIE + "=" + crypt("encryptToken", encType(),
                        setting("domain.cookie.key"), "LogonIP=" + ip + ",LogonTime=" + now) + cookie);
                exchange.getResponseHeaders().add("Set-Cookie", PWD_COOKIE + "=" + crypt("encryptToken", encType(),
                        setting("token.key"), userId + "^" + expired) + cookie);
            } catch (Exception e) {
                e.printStackTrace();
                SsoServerStub.send(exchange, 500, "text/plain", e.toString());
                return;
            }
            exchange.getResponseHeaders().add("Set-Cookie", "AUTHCHK=T" + cookie);
            exchange.getResponseHeaders().add("Set-Cookie", "BUILDNO=" + setting("revision") + cookie);
        }
        exchange.getResponseHeaders().set("Location", returnUrl);
        SsoServerStub.send(exchange, 302, null, "");
    }

    /** The sign-out page: ends the session of the token cookie, clears it, back to the return URL. */
    private void logoff(HttpExchange exchange) throws IOException {
        String token = SsoServerStub.cookie(exchange, setting("token.name"));
        Session s = token == null ? null : session(URLDecoder.decode(token, StandardCharsets.UTF_8));
        if (s != null) {
            sessions.values().remove(s);
            System.out.println("stand-in SSO: " + s.userId + " signed out");
        }
        exchange.getResponseHeaders().add("Set-Cookie", setting("token.name") + "=; Domain=" + setting("sso.domain") + "; Path=/; Max-Age=0");
        exchange.getResponseHeaders().set("Location", SsoServerStub.params(exchange).getOrDefault(RETURN_URL_TAG, "/"));
        SsoServerStub.send(exchange, 302, null, "");
    }

    /**
     * A new session and its token: hex(enc(authTime|userID|userIP|sessionTime|validateTime|roles|s8))
     * followed by 24 characters in clear.
     */
    private String signIn(String userId, String ip, String now) throws Exception {
        String s8 = randomText(8);
        String tail = randomText(24);
        sessions.put(s8 + tail, new Session(userId, ip));
        return crypt("encryptToken", encType(), setting("token.key"),
                now + "|" + userId + "|" + ip + "|" + now + "|" + now + "||" + s8) + tail;
    }

    private String randomText(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;");
    }

}
