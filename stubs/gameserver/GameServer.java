/*
 * Stand-in for the game's member and payment server behind Settings' URLs: a small HTTP server on
 * 127.0.0.1 (a free port), started by the tests and the example. It shares the fac id and key with
 * the SDK, recomputes every hash and sign and refuses a wrong one, and answers from what it
 * stored: members (uid, aid, last otp, invited), trades, a maintenance switch.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class GameServer {

	public static class Member {
		public int uid;
		public String aid, password, otp;
		public boolean invited;
	}

	public static class Trade {
		public String item;
		public boolean confirmed;
	}

	private final HttpServer http;
	private final String facId;
	public volatile String facKey;
	public volatile boolean inMaintain;
	public volatile String maintainEndTime = "";
	public volatile boolean refuseConfirms;
	private final Map<String, Member> members = new HashMap<String, Member>();
	public final Map<String, Trade> trades = new LinkedHashMap<String, Trade>();

	public GameServer(String facId, String facKey) throws IOException {
		this.facId = facId;
		this.facKey = facKey;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
				String path = exchange.getRequestURI().getPath();
				try {
					if (path.equals("/Payment/Card")) {
						exchange.getResponseHeaders().set("Location", cardPayment(q));
						exchange.sendResponseHeaders(302, -1);
						return;
					}
					JSONObject answer = answer(path, q);
					if (answer == null) {
						exchange.sendResponseHeaders(404, -1);
						return;
					}
					byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
					exchange.getResponseHeaders().set("Content-Type", "application/json");
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				} catch (Exception e) {
					exchange.sendResponseHeaders(500, -1);
				} finally {
					exchange.close();
				}
			}
		});
		http.start();
	}

	/** The server's own address in place of the portal host of a default URL. */
	public String url(String defaultUrl) {
		return defaultUrl.replaceFirst("^https?://[^/]+", "http://127.0.0.1:" + http.getAddress().getPort());
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized Member member(String provider, String accountId) {
		return members.get(provider + ":" + accountId);
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	private static String digest(String algorithm, String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private boolean hashOk(Map<String, String> q, String hash, String... fields) throws Exception {
		StringBuilder sb = new StringBuilder(facId);
		for (String f : fields) {
			sb.append(q.get(f));
		}
		return facId.equals(q.get("facId")) && digest("SHA-256", sb.append(facKey).toString()).equals(q.get(hash));
	}

	private Member byUid(String uid) {
		for (Member m : members.values()) {
			if (String.valueOf(m.uid).equals(uid)) {
				return m;
			}
		}
		return null;
	}

	private static JSONObject message(int no, String msg) throws Exception {
		return new JSONObject().put("ReturnMsgNo", no).put("ReturnMsg", msg);
	}

	private static JSONObject loggedIn(Member m) throws Exception {
		m.otp = UUID.randomUUID().toString().replace("-", "");
		return new JSONObject().put("ReturnMsgNo", 1).put("otp", m.otp).put("aid", m.aid).put("uid", m.uid);
	}

	private synchronized JSONObject answer(String path, Map<String, String> q) throws Exception {
		if (path.equals("/api/Member/Login")) {
			if (!hashOk(q, "hash", "provider", "accountId", "userIp", "timestamp")) {
				return message(-1, "hash error");
			}
			String account = q.get("accountId");
			if (account == null || account.isEmpty()) {
				return message(-2, "empty account");
			}
			String key = q.get("provider") + ":" + account;
			Member m = members.get(key);
			if (m == null) {
				m = new Member();
				m.uid = 1001 + members.size();
				m.aid = q.get("provider").equals("member") ? account : "fb" + m.uid;
				m.password = q.get("accountPwd");
				members.put(key, m);
			} else if (!m.password.equals(q.get("accountPwd"))) {
				return message(-3, "wrong password");
			}
			return loggedIn(m);
		}
		if (path.equals("/api/Member/ReLogin")) {
			Member m = byUid(q.get("uid"));
			if (!hashOk(q, "hash", "uid", "aid", "otp", "userIp", "timestamp") || m == null
					|| !m.aid.equals(q.get("aid")) || !m.otp.equals(q.get("otp"))) {
				return message(-1, "relogin refused");
			}
			return loggedIn(m);
		}
		if (path.equals("/api/Game/Maintain")) {
			return new JSONObject().put("InMaintain", inMaintain).put("EndTime", maintainEndTime);
		}
		if (path.equals("/api/Member/IsInvited")) {
			Member m = byUid(q.get("userId"));
			if (!hashOk(q, "hash", "userId", "timestamp") || m == null) {
				return message(-1, "unknown member");
			}
			return new JSONObject().put("IsUserInvited", m.invited);
		}
		if (path.equals("/api/Member/Invite")) {
			Member m = byUid(q.get("userId"));
			if (!hashOk(q, "hash", "userId", "inviteCode", "timestamp") || m == null) {
				return message(-1, "unknown member");
			}
			for (Member inviter : members.values()) {
				if (inviter != m && inviter.aid.equals(q.get("inviteCode"))) {
					if (m.invited) {
						return message(-2, "already invited");
					}
					m.invited = true;
					return message(1, "invited by " + inviter.aid);
				}
			}
			return message(-3, "invite code not found");
		}
		if (path.equals("/api/Google/TradeInitial")) {
			String sign = digest("MD5", q.get("p") + q.get("u") + q.get("i") + q.get("ts") + "buy");
			if (!sign.equals(q.get("sign")) || byUid(q.get("u")) == null) {
				return new JSONObject().put("code", -1);
			}
			return new JSONObject().put("code", 1).put("tradeid", addTrade(q.get("i")));
		}
		if (path.equals("/api/Google/Confirm")) {
			Trade t = trades.get(q.get("tradeid"));
			String sign = digest("MD5", q.get("tradeid") + q.get("ts") + "buy");
			if (!sign.equals(q.get("sign")) || t == null || refuseConfirms) {
				return new JSONObject().put("code", -1);
			}
			t.confirmed = true;
			return new JSONObject().put("code", 1);
		}
		return null;
	}

	private String addTrade(String item) {
		Trade t = new Trade();
		t.item = item;
		String id = "T" + (100001 + trades.size());
		trades.put(id, t);
		return id;
	}

	/** The card payment page: records a trade and sends the browser to the return URL. */
	private synchronized String cardPayment(Map<String, String> q) throws Exception {
		Member m = byUid(q.get("uid"));
		String no, tradeSeq = "";
		if (!hashOk(q, "h", "gameId", "otp", "aid", "uid", "t")) {
			no = "-1";
		} else if (m == null || !m.aid.equals(q.get("aid")) || !m.otp.equals(q.get("otp"))) {
			no = "-2";
		} else {
			no = "1";
			tradeSeq = addTrade(q.get("facExtra"));
		}
		return q.get("returnUrl") + "?ReturnMsgNo=" + no + "&TradeSeq=" + tradeSeq;
	}
}
