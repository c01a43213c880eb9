/*
 * Stand-in for the high-score web server that caki.GVGAIHighScoreClient talks to, which can't be had here.
 * Accounts, sign-in tokens and scores are kept in memory; it sends no mail, so a password reset token is
 * printed on its console. It runs on Apache HttpCore's server, which unirest brings: the JDK's server
 * rewrites header names to "Access-token", a name the client does not read.
 * Start: java -cp "target/caki.jar:target/lib/*" server.HighScoreServer PORT
 */
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HighScoreServer implements HttpRequestHandler {

	private static class Account {
		String email, password, nickname, token, client;
		int id;
	}

	private record Score(String game, int level, String nickname, int tick, double score, int userId) {
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Account> resetTokens = new HashMap<>();
	private final List<Score> scores = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		System.out.println("High-score server stand-in on http://localhost:" + start(Integer.parseInt(args[0])).getLocalPort() + "/");
	}

	/** Starts a server on localhost; port 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getLoopbackAddress())
				.setListenerPort(port).setSocketConfig(SocketConfig.custom().setSoReuseAddress(true).build()).registerHandler("*", new HighScoreServer()).create();
		server.start();
		return server;
	}

	@Override
	public synchronized void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		URI uri = URI.create(request.getRequestLine().getUri());
		List<NameValuePair> pairs = new ArrayList<>(URLEncodedUtils.parse(uri, "UTF-8"));
		String body = "";
		if (request instanceof HttpEntityEnclosingRequest) {
			body = EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), StandardCharsets.UTF_8);
			if (!body.startsWith("{")) pairs.addAll(URLEncodedUtils.parse(body, StandardCharsets.UTF_8));
		}
		Map<String, String> p = new HashMap<>();
		for (NameValuePair pair : pairs) p.put(pair.getName(), pair.getValue());
		Account a = accounts.get(p.get("email"));
		int status = 200;
		String out;
		switch (request.getRequestLine().getMethod() + " " + uri.getPath()) {
		case "POST /auth":
			if (isBlank(p.get("email")) || isBlank(p.get("password"))) {
				status = 422;
				out = "{\"errors\":{\"full_messages\":[\"Email and password can't be blank\"]}}";
			}
			else if (a != null) {
				status = 422;
				out = "{\"errors\":{\"full_messages\":[\"Email has already been taken\"]}}";
			}
			else out = data(newAccount(p.get("email"), p.get("password"), p.get("nickname")));
			break;
		case "POST /auth/sign_in":
			if (a == null || !a.password.equals(p.get("password"))) {
				status = 401;
				out = "{\"errors\":[\"Invalid login credentials. Please try again.\"]}";
				break;
			}
			a.token = UUID.randomUUID().toString();
			a.client = UUID.randomUUID().toString();
			response.addHeader("access-token", a.token);
			response.addHeader("client", a.client);
			response.addHeader("expiry", String.valueOf(System.currentTimeMillis() / 1000 + 14 * 24 * 3600));
			response.addHeader("uid", a.email);
			out = data(a);
			break;
		case "POST /guest":
			String name = "guest" + UUID.randomUUID().toString().substring(0, 8);
			a = newAccount(name + "@guest.local", name, name);
			out = "{\"guest\":{\"email\":" + JSONObject.quote(a.email) + ",\"name\":" + JSONObject.quote(name)
					+ ",\"nickname\":" + JSONObject.quote(a.nickname) + "}}";
			break;
		case "GET /scores":
			scores.sort(Comparator.comparingDouble(Score::score).reversed());
			StringJoiner rows = new StringJoiner(",", "[", "]");
			for (Score s : scores) {
				rows.add(String.format(Locale.ROOT, "{\"name\":%s,\"level\":%d,\"nickname\":%s,\"tick\":%d,\"score\":%s,\"user_id\":%d}",
						JSONObject.quote(s.game()), s.level(), JSONObject.quote(s.nickname()), s.tick(), Double.toString(s.score()), s.userId()));
			}
			out = rows.toString();
			break;
		case "POST /scores":
			a = accounts.get(header(request, "uid"));
			if (a == null || a.token == null || !a.token.equals(header(request, "access-token")) || !a.client.equals(header(request, "client"))) {
				status = 401;
				out = "{\"errors\":[\"You need to sign in or sign up before continuing.\"]}";
				break;
			}
			JSONObject json = new JSONObject(body), score = json.getJSONObject("score");
			scores.add(new Score(json.getString("game"), score.getInt("level"), a.nickname, score.getInt("tick"), score.getDouble("score"), a.id));
			out = "{\"success\":true}";
			break;
		case "POST /auth/password":
			if (a == null) {
				status = 404;
				out = "{\"success\":false,\"errors\":[\"Unable to find a user with that email.\"]}";
				break;
			}
			String token = UUID.randomUUID().toString();
			resetTokens.put(token, a);
			System.out.println("Reset password token for " + a.email + ": " + token);
			out = "{\"success\":true,\"message\":\"A reset token has been made; this server prints it instead of mailing it.\"}";
			break;
		case "PUT /auth/password/edit":
			a = resetTokens.get(p.get("reset_password_token"));
			if (a == null) {
				status = 404;
				out = "{\"exception\":\"Unknown reset password token\"}";
			}
			else if (!p.get("password").equals(p.get("password_confirmation"))) {
				out = "{\"success\":false,\"error\":\"Password confirmation doesn't match Password\"}";
			}
			else {
				a.password = p.get("password");
				resetTokens.remove(p.get("reset_password_token"));
				out = "{\"success\":true,\"uid\":" + JSONObject.quote(a.email) + "}";
			}
			break;
		default:
			status = 404;
			out = "{\"errors\":[\"Not found\"]}";
		}
		response.setStatusCode(status);
		response.setEntity(new StringEntity(out, ContentType.APPLICATION_JSON));
	}

	private Account newAccount(String email, String password, String nickname) {
		Account a = new Account();
		a.email = email;
		a.password = password;
		a.nickname = nickname;
		a.id = accounts.size() + 1;
		accounts.put(email, a);
		return a;
	}

	private static String data(Account a) {
		return "{\"data\":{\"id\":" + a.id + ",\"email\":" + JSONObject.quote(a.email) + ",\"nickname\":" + JSONObject.quote(a.nickname) + "}}";
	}

	private static String header(HttpRequest request, String name) {
		Header h = request.getFirstHeader(name);
		return h == null ? null : h.getValue();
	}

	private static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}
}
