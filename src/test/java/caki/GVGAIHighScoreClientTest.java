/*
 * Exercises GVGAIHighScoreClient directly against one HighScoreServer shared by every test, so
 * each test signs up its own email. console captures printed output; it is used here to read the
 * reset token and also by ClientGUITest.
 */
package caki;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.impl.bootstrap.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import server.HighScoreServer;
import tracks.ArcadeMachine;

/** The login screen's actions, through the client as caki.authentication calls it, against the server stand-in. */
class GVGAIHighScoreClientTest {

	private static HttpServer server;
	private static String host;

	@BeforeAll
	static void startServer() throws IOException {
		server = HighScoreServer.start(0);
		host = "http://localhost:" + server.getLocalPort() + "/";
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private static GVGAIHighScoreClient signedUp(String email, String password) {
		GVGAIHighScoreClient client = new GVGAIHighScoreClient(email, password, host);
		client.setNickname("Ann");
		assertTrue(client.signup());
		return client;
	}

	/** Runs the action and returns what it printed. */
	static String console(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Autoflush puts each println into the buffer at once, and the finally restores the real
		// stream even when the action throws, as a failed assertion does.
		System.setOut(new PrintStream(console, true));
		try {
			action.run();
		}
		finally {
			System.setOut(out);
		}
		return console.toString();
	}

	@Test
	void signUpThenSignIn() {
		GVGAIHighScoreClient client = signedUp("ann@test", "secret");
		// A second sign-up with the same email gets the server's 422 already-been-taken message.
		assertFalse(client.signup());
		assertTrue(client.getErrorMessage().contains("already been taken"));
		assertTrue(client.signin());
		assertTrue(client.authenticated);
		assertEquals("Ann", client.getNickname());
	}

	@Test
	void guestSignsInWithWhatItGot() {
		// The credentials are empty, so the sign-in below works only if guest() stored the account
		// HighScoreServer made, whose password is the generated name.
		GVGAIHighScoreClient client = new GVGAIHighScoreClient("", "", host);
		assertTrue(client.guest());
		assertTrue(client.signin());
		assertFalse(client.getNickname().isEmpty());
	}

	@Test
	void resetLinkThenResetPassword() {
		signedUp("bob@test", "old");
		GVGAIHighScoreClient client = new GVGAIHighScoreClient("bob@test", "", host);
		// HighScoreServer prints "Reset password token for bob@test: " followed by the token, so
		// the group captures the token.
		Matcher token = Pattern.compile("bob@test: (\\S+)").matcher(console(() -> assertTrue(client.sendResetLink())));
		assertTrue(token.find());
		// A mismatched confirmation fails but leaves the token unused, so the same token still
		// works on the next call; a successful reset removes it.
		assertFalse(client.resetPassword(token.group(1), "new", "other"));
		assertTrue(client.getErrorMessage().contains("doesn't match"));
		assertTrue(client.resetPassword(token.group(1), "new", "new"));
		assertEquals("Password of bob@test has been changed!", client.getErrorMessage());
		assertTrue(new GVGAIHighScoreClient("bob@test", "new", host).signin());
	}

	@Test
	void replayDecodesAndUnzipsToTheFile(@TempDir Path dir) throws IOException {
		Path replay = dir.resolve("replay.rpl");
		// Seed 7 makes the replay file the same on every run.
		ArcadeMachine.playOneGame("game.txt", "game_lvl0.txt", replay.toString(), 7);
		byte[] zipped = Base64.getDecoder().decode(ReplayZipperEncoder.process(replay.toString()));
		// Decoding and then gunzipping must give back the file's exact bytes.
		assertArrayEquals(Files.readAllBytes(replay), new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes());
	}
}
