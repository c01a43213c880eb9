/*
 * Drives the JavaFX client end to end against a HighScoreServer on a free local port, after
 * seeding two accounts and four scores. The numbered tests run in order on one shared stage, each
 * starting where the last one left off: sign-in, browsing, a game, sign-out. The unnumbered ones,
 * which JUnit runs after them, check the image listing and a second launch in its own JVM.
 */
package caki;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.http.impl.bootstrap.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import server.HighScoreServer;

/** The program's windows as a user goes through them: sign in, browse, play, sign out. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientGUITest {

	private static HttpServer server;
	private static Stage stage;

	@BeforeAll
	static void startProgram() throws Exception {
		server = HighScoreServer.start(0);
		String host = "http://localhost:" + server.getLocalPort() + "/";
		// Set before any screen exists, so every client that authentication builds aims at this
		// server rather than the default host.
		System.setProperty("caki.host", host);
		GVGAIHighScoreClient other = new GVGAIHighScoreClient("other@test", "pw", host);
		other.setNickname("Other");
		GVGAIHighScoreClient me = new GVGAIHighScoreClient("me@test", "pw", host);
		me.setNickname("Me");
		// The chain short-circuits, so the first failing call stops the rest; each account must be
		// signed in before HighScoreServer accepts its scores.
		assertTrue(other.signup() && other.signin() && me.signup() && me.signin());
		assertTrue(other.sendScore("aliens", 0, 100, 30.0, true, "") && other.sendScore("aliens", 1, 100, 5.0, false, ""));
		// Scores by level: aliens 0 holds Other 30.0 and Me 10.0, aliens 1 holds Other 5.0, and
		// boulderdash 0 holds Me 12.0. The browse test reads these back.
		assertTrue(me.sendScore("aliens", 0, 200, 10.0, false, "") && me.sendScore("boulderdash", 0, 50, 12.0, true, ""));
		Platform.startup(() -> {});
		fx(() -> {
			stage = new Stage();
			new ClientGUI().start(stage);
			return null;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		fx(() -> {
			stage.close();
			return null;
		});
		server.stop();
	}

	/**
	 * Runs the callable on the FX application thread, where nodes must be touched, and waits up to
	 * 20 seconds for its result. A failure inside the callable comes back wrapped in
	 * ExecutionException.
	 */
	private static <T> T fx(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	/**
	 * Looks up by node id in the stage's current scene, so after a scene change the same id finds
	 * the new screen's node.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Node> T node(String id) {
		return (T) stage.getScene().lookup("#" + id);
	}

	/**
	 * Firing runs the button's handler synchronously on the FX thread, so the title read next
	 * already shows whether the scene changed.
	 */
	private static String signIn(String password) throws Exception {
		return fx(() -> {
			((TextField) node("tfEmail")).setText("me@test");
			((TextField) node("pfPassword")).setText(password);
			((Button) node("btnSignIn")).fire();
			return stage.getTitle();
		});
	}

	@Test
	@Order(1)
	void signInOpensTheMainScreen() throws Exception {
		assertEquals("GVGAI Games(Login or Play as Guest)", signIn("wrong"));
		assertTrue(fx(() -> ((Label) node("lbMessage")).getText()).contains("Invalid login credentials"));
		assertEquals("Play GVGAI Games", signIn("pw"));
		assertEquals("Logged in as Me", fx(() -> ((Label) node("lbStatus")).getText()));
	}

	@Test
	@Order(2)
	void browseShowsTheChosenGameAndLevelWithOwnRowsGreen() throws Exception {
		assertEquals("Other 30.0, Me 10.0", fx(() -> browse("aliens", 0)));
		assertEquals("-fx-background-color: limegreen;", fx(() -> {
			// CSS and layout must run first, since the table creates its row cells during layout;
			// without them the lookup finds no rows.
			stage.getScene().getRoot().applyCss();
			stage.getScene().getRoot().layout();
			for (Node row : stage.getScene().getRoot().lookupAll(".table-row-cell")) {
				TVScore score = (TVScore) ((TableRow<?>) row).getItem();
				if (score != null && score.getNickname().equals("Me")) return row.getStyle();
			}
			return "";
		}));
		// Each selection reloads the rows: aliens level 1 holds only Other's 5.0, and bait, with
		// no scores, joins to an empty string.
		assertEquals("Other 5.0", fx(() -> browse("aliens", 1)));
		assertEquals("", fx(() -> browse("bait", 1)));
		assertEquals("Me 12.0", fx(() -> browse("boulderdash", 0)));
	}

	@SuppressWarnings("unchecked")
	private static String browse(String game, int level) {
		((ListView<String>) node("games")).getSelectionModel().select(game);
		((ComboBox<String>) node("levelcb")).getSelectionModel().select(level);
		return ((TableView<TVScore>) node("highscores")).getItems().stream()
				.map(s -> s.getNickname() + " " + s.getScore()).collect(Collectors.joining(", "));
	}

	@Test
	@Order(3)
	@SuppressWarnings("unchecked")
	void startGameSendsTheScoreAndRefreshesTheTable() throws Exception {
		assertTrue(fx(() -> {
			((Button) node("btnStartGame")).fire();
			// All three must already be disabled right after fire returns.
			return node("borderPane").isDisabled() && node("btnStartGame").isDisabled() && node("btnSignOut").isDisabled();
		}));
		// Polls up to 100 times at 100 ms, about 10 seconds, until the start button is enabled
		// again.
		for (int i = 0; i < 100 && fx(() -> node("btnStartGame").isDisabled()); i++) {
			Thread.sleep(100);
		}
		String status = fx(() -> ((Label) node("lbStatus")).getText());
		assertTrue(status.matches("Score succesfully sent.Game:boulderdash level:1 score:[0-9.]+ tick:\\d+"), status);
		// Boulderdash showed one row, Me 12.0, before the game, so a count of 2 means the sent
		// score appeared in the table.
		assertEquals(2, (int) fx(() -> ((TableView<TVScore>) node("highscores")).getItems().size()));
		assertFalse(fx(() -> node("borderPane").isDisabled()));
	}

	@Test
	@Order(4)
	void signOutReturnsToTheLoginScreen() throws Exception {
		fx(() -> {
			((Button) node("btnSignOut")).fire();
			return null;
		});
		assertEquals("GVGAI Games(Login or Play as Guest)", fx(stage::getTitle));
		assertFalse(authentication.getClient().authenticated);
		assertEquals("Play GVGAI Games", signIn("pw"));
	}

	@Test
	void printContentsListsTheBundledFolder() {
		String listed = GVGAIHighScoreClientTest.console(() -> ClientGUI.printContents("images"));
		assertEquals(92, listed.lines().count());
		assertTrue(listed.contains("aliens.png"));
	}

	@Test
	void secondStartPrintsOnlyOneInstanceAndExits() throws Exception {
		// This port stays held while the second JVM runs, and the launched ClientGUI must print
		// the one-instance message and exit with status 0.
		try (ServerSocket first = new ServerSocket(57684, 10, InetAddress.getLocalHost())) {
			String classPath = System.getProperty("java.class.path");
			String javafx = Arrays.stream(classPath.split(File.pathSeparator)).filter(p -> p.contains("javafx"))
					.collect(Collectors.joining(File.pathSeparator));
			// The JavaFX entries of this class path become the module path. redirectErrorStream
			// merges stderr into the output read below, and waitFor gives up after 60 seconds,
			// returning false.
			Process second = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"--module-path", javafx, "--add-modules", "javafx.graphics", "-cp", classPath, "caki.ClientGUI")
					.redirectErrorStream(true).start();
			assertTrue(second.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, second.exitValue());
			assertTrue(new String(second.getInputStream().readAllBytes()).contains("Only one instance of this program can be run!"));
		}
	}
}
