/*
 * STAND-IN, not the product: the SSO server side that the new API (the servlet filter and
 * agent.authcheck.AuthCheck) talks to.
 * - The agent service at the agentServiceUrl of agentconfig.xml, http://host:port/nsso/agent/<method>:
 *   the form field "ssorequest" is the agent's encrypted request envelope, the reply body the
 *   encrypted response envelope (layout in common.webservices.SSOFormat). GenerateKey travels with
 *   the agent's built-in key and hands out the service key (setting agent.key) that every later call
 *   uses; PopulateConfig hands out the policy XML that SSOProvider and SSOSite parse.
 * - The browser pages the policy names: SSOService and LogonService sign a user in by user id alone
 *   (no password) and set the token cookie and the user-attribute cookie in the formats
 *   agent.authcheck.AuthToken and AuthCheck read; LogoffService ends the session.
 * It keeps the sessions it issued and answers the checks from them. Crypto, envelope parsing, URL
 * coding and times are the agent's own (SSOCrypt, SSOFormat, Utility). Settings: stub.properties.
 */
package com.quamera.sso.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.quamera.sso.agent.configuration.SSOProvider;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;
import com.quamera.sso.common.webservices.SSOFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AgentService {

    /** the policy's ApplicationURL: the agent service and the browser pages are under it */
    public static final String PATH = "/nsso";
    public static final String TOKEN_COOKIE = "NSSOTOKEN";
    public static final String ATTRIBUTE_COOKIE = "NSSOATTR";

    /** A signed-in user; value is the session value (8 characters inside the token, 24 in clear). */
    private static class Session {
        final String value;
        final String userId;
        final String ip;
        final String logonTime;
        final long order;
        volatile long lastSeen = System.currentTimeMillis();

        Session(String value, String userId, String ip, String logonTime, long order) {
            this.value = value;
            this.userId = userId;
            this.ip = ip;
            this.logonTime = logonTime;
            this.order = order;
        }
    }

    /** A request envelope, read and checked as the agent reads one. */
    private static class Request extends SSOFormat {
        final Map<String, String> data = new HashMap<>();

        Request(SSOProvider keys, String encString) throws AgentException {
            super(keys, encString);
            if (getEndTime().before(Utility.getUTCNow()) || !sign(getId(), getData()).equalsIgnoreCase(getSignature())) {
                throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "expired or wrongly signed request");
            }
            for (Map.Entry<String, String> e : Utility.toMap(getData(), ",", "=").entrySet()) {
                data.put(e.getKey(), Utility.decodeUrl(e.getValue(), "UTF-8"));
            }
        }
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> artifacts = new ConcurrentHashMap<>();
    private final AtomicLong logons = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    /** GenerateKey travels with the agent's built-in key (the one of SSOCrypt.getDefaultConfigValue) */
    private final SSOProvider bootKeys = keys(CryptEncType.AES128, "!sptcmdptmdptmdh");
    private final SSOProvider keys = keys(CryptEncType.AES256, setting("agent.key"));

    public static void register(HttpServer server) {
        AgentService service = new AgentService();
        server.createContext(PATH + "/agent/", service::agent);
        server.createContext(PATH + "/SSOService", service::signIn);
        server.createContext(PATH + "/LogonService", service::signIn);
        server.createContext(PATH + "/LogoffService", service::signOff);
    }

    private static String setting(String name) {
        return SsoServerStub.setting(name);
    }

    private static SSOProvider keys(CryptEncType type, String key) {
        SSOProvider keys = new SSOProvider();
        keys.setCryptoType(type);
        keys.setCryptoKey(key);
        return keys;
    }

    private static String sign(String id, String data) throws AgentException {
        return SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, id.substring(6), data);
    }

    /** UTC now plus minutes, yyyyMMddHHmmss */
    private static String now(int minutes) {
        return Utility.dateFormat("yyyyMMddHHmmss", Utility.dateAdd(Utility.getUTCNow(), Calendar.MINUTE, minutes));
    }

    // ---- agent service ----

    private void agent(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring((PATH + "/agent/").length());
        SSOProvider with = method.equals("GenerateKey") ? bootKeys : keys;
        String reply;
        try {
            Request request = new Request(with, params(exchange).get("ssorequest"));
            String[] data = answer(method, request.data, exchange);
            System.out.println("stand-in SSO agent service: " + method + " -> errorCode " + data[1]);
            // the response envelope: responseTo is the request's id
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < data.length; i += 2) {
                sb.append(i == 0 ? "" : ",").append(data[i]).append('=').append(Utility.encodeUrl(data[i + 1], "UTF-8"));
            }
            String id = "SSORES" + randomHex(32);
            reply = SSOCrypt.getInstance().encrypt(with.getCryptoType(), with.getCryptoKey(), "<ssoFormat><id>" + id + "</id>"
                    + "<method>" + method + "</method><version>1</version><responseTo>" + request.getId() + "</responseTo>"
                    + "<endTime>" + now(5) + "</endTime><data>" + sb + "</data><signature>" + sign(id, sb.toString()) + "</signature></ssoFormat>");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString());
            return;
        }
        send(exchange, 200, "text/plain; charset=utf-8", reply);
    }

    /** The reply data, key and value by turns, errorCode first. */
    private String[] answer(String method, Map<String, String> data, HttpExchange exchange) throws Exception {
        String ok = AgentExceptionCode.NoException.toString();
        String noSession = AgentExceptionCode.NoExistUserIDSessionValue.toString();
        Session s = session(data.get("token"));
        switch (method) {
            case "GenerateKey":
                return new String[] {"errorCode", ok, "cryptoType", keys.getCryptoType().toString(), "cryptoKey", keys.getCryptoKey()};
            case "PopulateConfig":
                return new String[] {"errorCode", ok, "policyVersion", "1", "policyXml", policy(data.get("ssoSite"), exchange)};
            case "CheckLive":
                return new String[] {"errorCode", ok};
            case "LogConnect":
                if (s != null) {
                    System.out.println("stand-in SSO: " + s.userId + " entered " + data.get("ssoSite"));
                }
                return new String[] {"errorCode", s == null ? noSession : ok};
            case "CheckTimeout":
                if (s == null) {
                    return new String[] {"errorCode", noSession};
                }
                if (System.currentTimeMillis() - s.lastSeen >= Long.parseLong(setting("timeout")) * 60000) {
                    sessions.remove(s.value);
                    return new String[] {"errorCode", AgentExceptionCode.TokenIdleTimeout.toString()};
                }
                s.lastSeen = System.currentTimeMillis();
                return new String[] {"errorCode", ok};
            case "CheckDuplication": {
                if (s == null) {
                    return new String[] {"errorCode", noSession};
                }
                // the user's latest sign-in wins; an earlier session learns where and when it happened
                Session last = s;
                for (Session other : sessions.values()) {
                    if (other.userId.equals(s.userId) && other.order > last.order) {
                        last = other;
                    }
                }
                if (last != s) {
                    return new String[] {"errorCode", AgentExceptionCode.SessionDuplicationCheckedLastPriority.toString(),
                            "duplicationIP", last.ip, "duplicationTime", last.logonTime};
                }
                return new String[] {"errorCode", ok, "checkTime", now(0)};
            }
            case "CheckAcl":
                if (s == null) {
                    return new String[] {"errorCode", noSession};
                }
                return new String[] {"errorCode", ok, "result", Utility.toList(setting("acl.denied"), ",").contains(s.userId) ? "D" : "A"};
            case "DupStatus": {
                // reqID: the session of the later sign-in; the user keeps it ("Used") or gives it up ("Canceled")
                Session later = sessions.get(Objects.toString(data.get("reqID")));
                if (later != null && "Canceled".equals(data.get("status"))) {
                    sessions.remove(later.value);
                }
                return new String[] {"errorCode", later == null ? noSession : ok};
            }
            case "RequestArtifact": {
                // an artifact id the target site's LogonService takes instead of a user id, once
                Session from = sessions.get(Objects.toString(Utility.toMap(data.get("artifactBody"), ",", "=").get("sessionValue")));
                if (from == null || !from.userId.equals(data.get("userID"))) {
                    return new String[] {"errorCode", AgentExceptionCode.ArtifactRequiredLogon.toString()};
                }
                String artifactId = randomHex(32);
                artifacts.put(artifactId, from);
                return new String[] {"errorCode", ok, "artifactID", artifactId};
            }
            case "LogonWebApplicationUsingDeviceHeader":
                // the device holds the token of a session it signed in to; the site gets that session's cookies
                if (s == null) {
                    return new String[] {"errorCode", noSession, "status", "false"};
                }
                return new String[] {"errorCode", ok, "status", "true",
                        "authToken", TOKEN_COOKIE + "=" + token(s), "attribute", ATTRIBUTE_COOKIE + "=" + attributes(s)};
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
    }

    /**
     * The policy of a site, in the shape SSOProvider.loadPolicy and SSOSite.parseSSOPolicy read (with
     * no text between the children of AuthToken and UserAttribute: each child is taken as an entry).
     * The pages are on this server, by the host name the agent called it with.
     */
    private String policy(String site, HttpExchange exchange) {
        StringBuilder params = new StringBuilder();
        for (String key : new String[] {"UserID", "UserPW", "CredType", "ReturnURL", "SSOSite"}) {
            params.append("<Param Key=\"").append(key).append("\" Name=\"").append(key).append("\"/>");
        }
        return "<SSOConfigs><ParamList>" + params + "</ParamList><TFA Enable=\"false\"/>"
                + "<AuthServer><ProviderDomain>" + exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + "</ProviderDomain>"
                + "<ClientIPCheck>false</ClientIPCheck><SSOCheck>SSOService</SSOCheck><SSOService>SSOService</SSOService>"
                + "<LogonService>LogonService</LogonService><LogoffService>LogoffService</LogoffService></AuthServer>"
                // TimeoutInterval and checkIntervalMinutes 0: the agent asks this server on every request
                + "<SSOProvider><TimeOut>" + setting("timeout") + "</TimeOut><TimeoutInterval>0</TimeoutInterval>"
                + "<ProviderTokenName>" + TOKEN_COOKIE + "</ProviderTokenName><ApplicationURL>" + PATH + "</ApplicationURL>"
                + "<Duplication enable=\"true\" checkIntervalMinutes=\"0\"/><ExpireEnabled>true</ExpireEnabled><ExpireTime>8</ExpireTime>"
                + "<PortType>0</PortType><PortHttp>" + exchange.getLocalAddress().getPort() + "</PortHttp><PortHttps>443</PortHttps>"
                + "<SSODomain><SSOYN>true</SSOYN><AuthToken><Token name=\"" + TOKEN_COOKIE + "\" generation=\"8\" encType=\"AES256\" encKey=\""
                + setting("agent.token.key") + "\" secure=\"false\" httpOnly=\"true\" charset=\"UTF-8\" time=\"UTC\"/></AuthToken>"
                + "<UserAttribute Name=\"" + ATTRIBUTE_COOKIE + "\" EncType=\"AES128\" EncKey=\"" + setting("agent.attribute.key") + "\" HttpOnly=\"true\">"
                + "<Attribute Name=\"LogonIP\"/><Attribute Name=\"LogonTime\"/></UserAttribute>"
                + "<SSOSite><SiteDomain>" + site + "</SiteDomain><ACLJoinYN>true</ACLJoinYN></SSOSite>"
                + "</SSODomain></SSOProvider></SSOConfigs>";
    }

    // ---- tokens ----

    /** The generation-8 token: hex(enc(ver=8,prv=..,...,session=<8>,acl=)) + the 24 clear characters + "8" + "1". */
    private String token(Session s) throws AgentException {
        String now = now(0);
        String plain = String.format("ver=8,prv=%s,idl=%s,dup=%s,sso=%s,id=%s,ip=%s,session=%s,acl=",
                now, now, now, s.logonTime, s.userId, s.ip, s.value.substring(0, 8));
        return SSOCrypt.getInstance().encrypt(CryptEncType.AES256, setting("agent.token.key"), plain) + s.value.substring(8) + "81";
    }

    /** The session of a token this server issued (or the agent re-issued), or null. */
    private Session session(String token) {
        try {
            String body = token.substring(0, token.length() - 2);
            int cut = body.length() - 24;
            String plain = SSOCrypt.getInstance().decrypt(CryptEncType.AES256, setting("agent.token.key"), body.substring(0, cut));
            Map<String, String> fields = Utility.toMap(plain, ",", "=");
            Session s = sessions.get(fields.get("session") + body.substring(cut));
            return s != null && s.userId.equals(fields.get("id")) ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The user-attribute cookie: enc(sessionID=<session value>,name=urlenc(value),...). */
    private String attributes(Session s) throws AgentException {
        return SSOCrypt.getInstance().encrypt(CryptEncType.AES128, setting("agent.attribute.key"), "sessionID=" + s.value
                + ",LogonIP=" + Utility.encodeUrl(s.ip, "UTF-8") + ",LogonTime=" + Utility.encodeUrl(s.logonTime, "UTF-8"));
    }

    // ---- browser pages ----

    private void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        Session from = artifacts.remove(Objects.toString(params.get("artifactID")));
        String userId = from != null ? from.userId : params.get("UserID");
        if (userId == null || !userId.matches("[\\w.@-]+")) {
            // the form posts to this same URL, its query (ReturnURL, SSOSite) kept
            send(exchange, 200, "text/html; charset=utf-8", "<html><body><h3>SSO stand-in: sign in</h3>"
                    + "<form method='post'>User id: <input name='UserID'> <input type='submit' value='Sign in'></form></body></html>");
            return;
        }
        Session s = new Session(randomHex(32), userId, exchange.getRemoteAddress().getAddress().getHostAddress(), now(0), logons.incrementAndGet());
        sessions.put(s.value, s);
        System.out.println("stand-in SSO: " + userId + " signed in from " + s.ip);
        try {
            exchange.getResponseHeaders().add("Set-Cookie", TOKEN_COOKIE + "=" + token(s) + "; Path=/; HttpOnly");
            exchange.getResponseHeaders().add("Set-Cookie", ATTRIBUTE_COOKIE + "=" + attributes(s) + "; Path=/; HttpOnly");
        } catch (AgentException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString());
            return;
        }
        next(exchange, params.get("ReturnURL"), "Signed in as " + userId + ".");
    }

    private void signOff(HttpExchange exchange) throws IOException {
        String token = null;
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";\\s*")) {
                if (cookie.startsWith(TOKEN_COOKIE + "=")) {
                    token = cookie.substring(TOKEN_COOKIE.length() + 1);
                }
            }
        }
        Session s = session(token);
        if (s != null) {
            sessions.remove(s.value);
            System.out.println("stand-in SSO: " + s.userId + " signed off");
        }
        exchange.getResponseHeaders().add("Set-Cookie", TOKEN_COOKIE + "=; Path=/; Max-Age=0");
        exchange.getResponseHeaders().add("Set-Cookie", ATTRIBUTE_COOKIE + "=; Path=/; Max-Age=0");
        next(exchange, params(exchange).get("ReturnURL"), "Signed off.");
    }

    /** To the return URL, or a page saying what happened. */
    private static void next(HttpExchange exchange, String returnUrl, String text) throws IOException {
        if (Utility.isNullOrEmpty(returnUrl)) {
            send(exchange, 200, "text/plain; charset=utf-8", text);
        } else {
            exchange.getResponseHeaders().set("Location", returnUrl);
            send(exchange, 302, null, "");
        }
    }

    // ---- HTTP ----

    /** Query and form parameters (the first of each name). */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : (Objects.toString(exchange.getRequestURI().getRawQuery(), "") + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private String randomHex(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(b);
        }
    }
}
