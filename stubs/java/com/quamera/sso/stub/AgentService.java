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
 * - With setting agent.dup.page (a path at the site of the return URL), a user signing in while
 *   signed in elsewhere is sent to that page with a server-made "ssoRequest" (read by
 *   agent.authcheck.DupCheck); DupStatus takes the choice, and LogonService the DuplicationLogon
 *   credential (CredType DUPCHOICE) that signs the user in.
 * - With setting agent.tfa.page (likewise a path), the policy enables TFA: after signing in, the
 *   browser goes to that page with the TFA parameters this server signs (read by TFAReceiver) and the
 *   code is shown on this server's console (the user's device); the site reports TFAID and Code to
 *   LogonService (CredType TFA), which sets the TFA cookie that TFACheck compares.
 * It keeps the sessions it issued and answers the checks from them. Crypto, envelope parsing, URL
 * coding and times are the agent's own (SSOCrypt, SSOFormat, Utility). Settings: stub.properties.
 */
package com.quamera.sso.stub;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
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
    public static final String TFA_COOKIE = "NSSOTFA";
    /** minutes a duplicate sign-in choice and a TFA second step stay open */
    private static final int STEP_MINUTES = 5;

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

    /** A sign-in of a user signed in elsewhere (earlier), waiting for the user's choice at the site. */
    private static class DupChoice {
        final Session earlier;
        final Session later;
        volatile boolean used;

        DupChoice(Session earlier, Session later) {
            this.earlier = earlier;
            this.later = later;
        }
    }

    /** A session waiting for its TFA second step. */
    private static class TfaStep {
        final Session session;
        final String code;
        final String returnUrl;
        final long until = System.currentTimeMillis() + STEP_MINUTES * 60000L;

        TfaStep(Session session, String code, String returnUrl) {
            this.session = session;
            this.code = code;
            this.returnUrl = returnUrl;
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
    private final Map<String, DupChoice> choices = new ConcurrentHashMap<>();
    private final Map<String, TfaStep> tfaSteps = new ConcurrentHashMap<>();
    private final AtomicLong logons = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    /** GenerateKey travels with the agent's built-in key (the one of SSOCrypt.getDefaultConfigValue) */
    private final SSOProvider bootKeys = keys(CryptEncType.AES128, SSOCrypt.DEFAULT_CONFIG_KEY);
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
            Request request = new Request(with, SsoServerStub.params(exchange).get("ssorequest"));
            String[] data = answer(method, request.data, exchange);
            System.out.println("stand-in SSO agent service: " + method + " -> errorCode " + data[1]);
            // the response envelope: responseTo is the request's id
            reply = envelope(with, "SSORES", method, request.getId(), data);
        } catch (Exception e) {
            e.printStackTrace();
            SsoServerStub.send(exchange, 500, "text/plain", e.toString());
            return;
        }
        SsoServerStub.send(exchange, 200, "text/plain; charset=utf-8", reply);
    }

    /** An encrypted envelope (SSOFormat) of data given as key and value by turns, valid 5 minutes. */
    private String envelope(SSOProvider with, String idPrefix, String method, String responseTo, String... data) throws AgentException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(data[i]).append('=').append(Utility.encodeUrl(data[i + 1], "UTF-8"));
        }
        String id = idPrefix + randomHex(32);
        return SSOCrypt.getInstance().encrypt(with.getCryptoType(), with.getCryptoKey(), "<ssoFormat><id>" + id + "</id>"
                + "<method>" + method + "</method><version>1</version><responseTo>" + responseTo + "</responseTo>"
                + "<endTime>" + now(STEP_MINUTES) + "</endTime><data>" + sb + "</data><signature>" + sign(id, sb.toString()) + "</signature></ssoFormat>");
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
                Session last = latest(s.userId);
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
                // reqID: a duplicate sign-in choice sent to the site; "Used": DuplicationLogon may follow, else it ends
                DupChoice choice = choices.get(Objects.toString(data.get("reqID")));
                if (choice == null || !choice.later.userId.equals(data.get("logonID"))) {
                    return new String[] {"errorCode", noSession};
                }
                if ("Used".equals(data.get("status"))) {
                    choice.used = true;
                } else {
                    choices.remove(data.get("reqID"));
                }
                return new String[] {"errorCode", ok};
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
     * The policy of a site, in the shape SSOProvider.loadPolicy and SSOSite.parseSSOPolicy read (the
     * children of AuthToken and UserAttribute indented, as a server's XML may be).
     * The pages are on this server, by the host name the agent called it with. TFA is enabled when
     * setting agent.tfa.page is set (its parameters' names are in the ParamList too).
     */
    private String policy(String site, HttpExchange exchange) {
        StringBuilder params = new StringBuilder();
        for (String key : new String[] {"UserID", "UserPW", "CredType", "ReturnURL", "SSOSite", "TFAID", "TargetYN", "Device", "Code", "Method"}) {
            params.append("<Param Key=\"").append(key).append("\" Name=\"").append(key).append("\"/>");
        }
        StringBuilder tfaParams = new StringBuilder();
        for (String key : new String[] {"UserID", "TFAID", "TargetYN", "Device", "Code", "ReturnURL", "Method"}) {
            tfaParams.append("<Param Key=\"").append(key).append("\"/>");
        }
        String tfa = setting("agent.tfa.page").isEmpty() ? "<TFA Enable=\"false\"/>" : "<TFA Enable=\"true\"><Cookie Name=\"" + TFA_COOKIE
                + "\"/><Process OneStep=\"false\" TwoStep=\"true\"><TwoStep TimeoutMinutes=\"" + STEP_MINUTES + "\">"
                + "<ParamList Name=\"TFARequest\" Signature=\"TFASign\">" + tfaParams + "</ParamList></TwoStep></Process></TFA>";
        return "<SSOConfigs><ParamList>" + params + "</ParamList>" + tfa
                + "<AuthServer><ProviderDomain>" + exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + "</ProviderDomain>"
                + "<ClientIPCheck>" + setting("agent.ip.check") + "</ClientIPCheck><SSOCheck>SSOService</SSOCheck><SSOService>SSOService</SSOService>"
                + "<LogonService>LogonService</LogonService><LogoffService>LogoffService</LogoffService></AuthServer>"
                // TimeoutInterval and checkIntervalMinutes 0: the agent asks this server on every request
                + "<SSOProvider><TimeOut>" + setting("timeout") + "</TimeOut><TimeoutInterval>0</TimeoutInterval>"
                + "<ProviderTokenName>" + TOKEN_COOKIE + "</ProviderTokenName><ApplicationURL>" + PATH + "</ApplicationURL>"
                + "<Duplication enable=\"true\" checkIntervalMinutes=\"0\"/><ExpireEnabled>true</ExpireEnabled><ExpireTime>8</ExpireTime>"
                + "<PortType>0</PortType><PortHttp>" + exchange.getLocalAddress().getPort() + "</PortHttp><PortHttps>443</PortHttps>"
                + "<SSODomain><SSOYN>true</SSOYN><AuthToken>\n\t<Token name=\"" + TOKEN_COOKIE + "\" generation=\"8\" encType=\"AES256\" encKey=\""
                + setting("agent.token.key") + "\" secure=\"false\" httpOnly=\"true\" charset=\"UTF-8\" time=\"UTC\"/>\n</AuthToken>"
                + "<UserAttribute Name=\"" + ATTRIBUTE_COOKIE + "\" EncType=\"AES128\" EncKey=\"" + setting("agent.attribute.key") + "\" HttpOnly=\"true\">"
                + "\n\t<Attribute Name=\"LogonIP\"/>\n\t<Attribute Name=\"LogonTime\"/>\n</UserAttribute>"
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
        Map<String, String> params = SsoServerStub.params(exchange);
        try {
            if ("DUPCHOICE".equals(params.get("CredType"))) {
                dupLogon(exchange, params);
                return;
            }
            if ("TFA".equals(params.get("CredType"))) {
                tfaDone(exchange, params);
                return;
            }
            Session from = artifacts.remove(Objects.toString(params.get("artifactID")));
            String userId = from != null ? from.userId : params.get("UserID");
            if (userId == null || !userId.matches("[\\w.@\\\\-]+")) {
                // the form posts to this same URL, its query (ReturnURL, SSOSite) kept
                SsoServerStub.send(exchange, 200, "text/html; charset=utf-8", "<html><body><h3>SSO stand-in: sign in</h3>"
                        + "<form method='post'>User id: <input name='UserID'> <input type='submit' value='Sign in'></form></body></html>");
                return;
            }
            Session s = new Session(randomHex(32), userId, exchange.getRemoteAddress().getAddress().getHostAddress(), now(0), logons.incrementAndGet());
            Session earlier = latest(userId);
            String returnUrl = params.get("ReturnURL");
            if (earlier != null && !setting("agent.dup.page").isEmpty() && !Utility.isNullOrEmpty(returnUrl)) {
                // signed in elsewhere: the site's page asks the user (DupCheck reads the request)
                String reqId = randomHex(32);
                choices.put(reqId, new DupChoice(earlier, s));
                String ssoRequest = envelope(keys, "SSOREQ", "DuplicationCheck", "", "reqid", reqId, "dupIP", earlier.ip, "dupTime", earlier.logonTime,
                        "dupUserID", userId, "prevSessionID", earlier.value, "currSessionID", s.value, "ssoSite", Objects.toString(params.get("SSOSite"), ""),
                        "returnUrl", returnUrl, "timeoutMinutes", String.valueOf(STEP_MINUTES));
                next(exchange, origin(returnUrl) + setting("agent.dup.page") + "?ssoRequest=" + ssoRequest, "");
                return;
            }
            enter(exchange, s, returnUrl);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            SsoServerStub.send(exchange, 500, "text/plain", e.toString());
        }
    }

    /** The user's latest session, or null. */
    private Session latest(String userId) {
        Session last = null;
        for (Session other : sessions.values()) {
            if (other.userId.equals(userId) && (last == null || other.order > last.order)) {
                last = other;
            }
        }
        return last;
    }

    /** scheme://host:port of a URL */
    private static String origin(String url) {
        URI uri = URI.create(url);
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    /**
     * Signs the session in (token and attribute cookies), then sends the browser on: with TFA on, to
     * the site's TFA page with the signed parameters (encrypted with the token key, signed with the
     * TFAID), else to the return URL.
     */
    private void enter(HttpExchange exchange, Session s, String returnUrl) throws Exception {
        sessions.put(s.value, s);
        System.out.println("stand-in SSO: " + s.userId + " signed in from " + s.ip);
        exchange.getResponseHeaders().add("Set-Cookie", TOKEN_COOKIE + "=" + token(s) + "; Path=/; HttpOnly");
        exchange.getResponseHeaders().add("Set-Cookie", ATTRIBUTE_COOKIE + "=" + attributes(s) + "; Path=/; HttpOnly");
        if (setting("agent.tfa.page").isEmpty() || Utility.isNullOrEmpty(returnUrl)) {
            next(exchange, returnUrl, "Signed in as " + s.userId + ".");
            return;
        }
        String tfaId = randomHex(32);
        String code = String.format("%06d", random.nextInt(1000000));
        tfaSteps.put(tfaId, new TfaStep(s, code, returnUrl));
        System.out.println("stand-in SSO: TFA code for " + s.userId + " (the device): " + code);
        String plain = "UserID=" + Utility.encodeUrl(s.userId, "UTF-8") + ",TFAID=" + tfaId + ",TargetYN=1,Device=console,Code=" + code
                + ",ReturnURL=" + Utility.encodeUrl("http://" + exchange.getRequestHeaders().getFirst("Host") + PATH + "/LogonService", "UTF-8") + ",Method=POST";
        next(exchange, origin(returnUrl) + setting("agent.tfa.page") + "?TFARequest=" + SSOCrypt.getInstance().encrypt(CryptEncType.AES256, setting("agent.token.key"), plain)
                + "&TFASign=" + SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, tfaId, plain), "");
    }

    /** The credential DupCheck.processLogon posts once DupStatus took "Used": the later sign-in goes on. */
    private void dupLogon(HttpExchange exchange, Map<String, String> params) throws Exception {
        Request credential = new Request(keys, params.get("credential"));
        DupChoice choice = choices.remove(Objects.toString(credential.data.get("reqid")));
        if (!"DuplicationLogon".equals(credential.getMethod()) || choice == null || !choice.used
                || !choice.earlier.value.equals(credential.data.get("prevsessionid")) || !choice.later.value.equals(credential.data.get("currsessionid"))) {
            SsoServerStub.send(exchange, 403, "text/plain; charset=utf-8", "No confirmed duplicate sign-in choice for this credential.");
            return;
        }
        enter(exchange, choice.later, params.get("ReturnURL"));
    }

    /** The site's report of the TFA second step (TFAID and Code): the TFA cookie, then the return URL. */
    private void tfaDone(HttpExchange exchange, Map<String, String> params) throws Exception {
        TfaStep step = tfaSteps.remove(Objects.toString(params.get("TFAID")));
        if (step == null || step.until < System.currentTimeMillis() || !step.code.equals(params.get("Code")) || !sessions.containsKey(step.session.value)) {
            SsoServerStub.send(exchange, 403, "text/plain; charset=utf-8", "Unknown or timed-out second step, or a wrong code.");
            return;
        }
        // TFACheck: SHA256 salted with the user id, of the session value under the agent's built-in key
        String cookie = SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, step.session.userId, SSOCrypt.getInstance().getDefaultConfigValue(true, step.session.value));
        exchange.getResponseHeaders().add("Set-Cookie", TFA_COOKIE + "=" + cookie + "; Path=/; HttpOnly");
        next(exchange, step.returnUrl, "Second step done.");
    }

    private void signOff(HttpExchange exchange) throws IOException {
        Session s = session(SsoServerStub.cookie(exchange, TOKEN_COOKIE));
        if (s != null) {
            sessions.remove(s.value);
            System.out.println("stand-in SSO: " + s.userId + " signed off");
        }
        exchange.getResponseHeaders().add("Set-Cookie", TOKEN_COOKIE + "=; Path=/; Max-Age=0");
        exchange.getResponseHeaders().add("Set-Cookie", ATTRIBUTE_COOKIE + "=; Path=/; Max-Age=0");
        next(exchange, SsoServerStub.params(exchange).get("ReturnURL"), "Signed off.");
    }

    /** To the return URL, or a page saying what happened. */
    private static void next(HttpExchange exchange, String returnUrl, String text) throws IOException {
        if (Utility.isNullOrEmpty(returnUrl)) {
            SsoServerStub.send(exchange, 200, "text/plain; charset=utf-8", text);
        } else {
            exchange.getResponseHeaders().set("Location", returnUrl);
            SsoServerStub.send(exchange, 302, null, "");
        }
    }

    private String randomHex(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }

}
