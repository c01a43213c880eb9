/*
 * Runs the JavaFX window and acts as controller for its screens: main claims a fixed local port so
 * only one copy runs, start shows the login screen, and changeScene or changeToLogin swap the
 * scene on the one shared stage. When the game screen loads, initialize fills the game list, level
 * box and score table, using the shared client from authentication.getClient() for scores and the
 * nickname. Picking a game or level sets the game and level fields and redraws the table from the
 * scores map. startGame plays a match on a worker thread, sends the result through the client,
 * then hands a refresh back to the FX thread.
 */
package caki;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.json.JSONArray;

import tracks.ArcadeMachine;

public class ClientGUI extends Application implements Initializable{

	@FXML
	private ListView games;
	@FXML
	private ImageView gameImage;
	@FXML
	private ComboBox levelcb;
	@FXML
	private Label tfNickname;
	@FXML
	Button btnStartGame;
	@FXML
	Button btnSignOut;
	@FXML
	BorderPane borderPane;
	@FXML
	Label lbStatus;
	@FXML
	private TableView<TVScore> highscores;
	@FXML
	private TableColumn<TVScore, String> nicknameColumn;
	@FXML
	private TableColumn<TVScore, Integer> tickColumn;
	@FXML
	private TableColumn<TVScore, Double> scoreColumn;
	/**
	 * Static so the static changeScene can reach the window that start received.
	 */
	private static Stage stage;
	/**
	 * Joins resource path parts; a forward slash works both for class-path lookups and for files.
	 */
	private String separator = "/";
	private Random random = new Random();
	/**
	 * Selected game name; set by the list listener and read by setHighScores and startGame.
	 */
	private String game;
	/**
	 * Zero-based level index from the combo box, so "Level 1" is 0; it goes into level file names
	 * and the submitted score as is.
	 */
	private int level;
	/**
	 * Maps game name to level index to that level's rows; rebuilt from scratch by processScores
	 * and left null when the server returns no rows.
	 */
	private Map<String, Map<Integer, List<TVScore>>> scores;
	/**
	 * Written by the game thread in startGame and read by the runnable it later posts to the FX
	 * thread.
	 */
	private String statusMessage = "";
	private static final int PORT = 57684;
	/**
	 * Held for the whole process so the port stays bound while this copy runs.
	 */
	private static ServerSocket socket;

	public static void main(String[] args) {
		try {
			// Binding the fixed port is the single-instance check: a second copy fails to bind,
			// gets an IOException and exits before any window opens.
			socket = new ServerSocket(PORT, 10, InetAddress.getLocalHost());
		}
		catch (UnknownHostException e) {
		}
		catch (IOException e) {
			System.out.println("Only one instance of this program can be run! Please close other application and then start a new one!");
			System.exit(0);
		}
		launch(args);
	}

	@Override
	public void start(Stage stage) throws Exception {
		ClientGUI.stage = stage;
		Parent login = FXMLLoader.load(ClientGUI.class.getResource("authentication.fxml"));
		Scene loginScene = new Scene(login);
		stage.setTitle("GVGAI Games(Login or Play as Guest)");
		stage.setScene(loginScene);
		stage.setResizable(false);
		stage.show();
	}

	@SuppressWarnings("unchecked")
	public void processScores(JSONArray scr) {
		// Cleared first so old rows never survive a refresh; an empty array leaves scores null,
		// which setHighScores treats as no scores.
		scores = null;
		for (Object o : scr.toList()) {
			HashMap<String, Object> ob = (HashMap<String, Object>) o;
			String game = ob.get("name").toString();
			int level = (int) ob.get("level");
			if (scores == null) scores = new HashMap<>();
			if (scores.get(game) == null) scores.put(game, new HashMap<>());
			// Observable lists are stored so setHighScores can hand them straight to the table.
			if (scores.get(game).get(level) == null) scores.get(game).put(level, FXCollections.observableArrayList());
			scores.get(game).get(level).add(new TVScore(ob.get("nickname").toString(), (int) ob.get("tick"), (double) ob.get("score"),(int) ob.get("user_id")));
		}
	}

	/**
	 * Shows the rows for the current game and level, e.g. game "zelda" and level 2 read
	 * scores.get("zelda").get(2); any missing step gives an empty table rather than the previous
	 * one.
	 */
	public void setHighScores() {
		boolean hasScores = false;
		if (scores != null && scores.get(game) != null && scores.get(game).get(level) != null) {
			highscores.setItems((ObservableList<TVScore>) scores.get(game).get(level));
			hasScores = true;
		}
		if (!hasScores) highscores.setItems(FXCollections.observableArrayList());
	}

	public static void changeScene() {
		Parent root = null;
		try {
			root = FXMLLoader.load(ClientGUI.class.getResource("ClientGUI2.fxml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		Scene scene = new Scene(root);
		stage.setTitle("Play GVGAI Games");
		stage.setScene(scene);
	}

	public void changeToLogin() {
		Parent root = null;
		try {
			root = FXMLLoader.load(ClientGUI.class.getResource("authentication.fxml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		Scene scene = new Scene(root);
		stage.setTitle("GVGAI Games(Login or Play as Guest)");
		stage.setResizable(false);
		stage.setScene(scene);
		// Clears the shared client's flag once the login scene is shown again.
		authentication.getClient().authenticated = false;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Called by FXMLLoader after the @FXML fields are injected; scores are fetched once here
		// and again after each game.
		if (authentication.getClient().getScores()) processScores(authentication.getClient().getScoreArray());
		nicknameColumn.setCellValueFactory(new PropertyValueFactory<>("nickname"));
		tickColumn.setCellValueFactory(new PropertyValueFactory<>("tick"));
		scoreColumn.setCellValueFactory(new PropertyValueFactory<>("score"));
		// Rows are reused while scrolling, so each update resets the style; only rows whose user
		// id equals the signed-in user's id are painted green.
		highscores.setRowFactory(tv -> new TableRow<TVScore>() {
			@Override
			public void updateItem(TVScore score, boolean empty) {
				super.updateItem(score, empty);

				if (score == null) {
					setStyle("");
				}
				else if (score.getUserId() == authentication.getClient().getUserId()){
					setStyle("-fx-background-color: limegreen;");
				}
				else {
					setStyle("");
				}
			}
		});
		// Each name is used to build images/<name>.png and examples/gridphysics/<name>.txt, so it
		// must match those file names exactly.
		List<String> values = Arrays.asList("aliens","angelsdemons","assemblyline","avoidgeorge","bait","beltmanager","blacksmoke","boloadventures","bomber","bomberman","boulderchase","boulderdash","brainman","butterflies","cakybaky","camelRace","catapults","chainreaction","chase","chipschallenge","clusters","colourescape","chopper","cookmepasta","cops","crossfire","defem","defender","digdug","dungeon","eighthpassenger","eggomania","enemycitadel","escape","factorymanager","firecaster","fireman","firestorms","freeway","frogs","garbagecollector","gymkhana","hungrybirds","iceandfire","ikaruga","infection","intersection","islands","jaws","killBillVol1","labyrinth","labyrinthdual","lasers","lasers2","lemmings","missilecommand","modality","overload","pacman","painter","pokemon","plants","plaqueattack","portals","racebet","racebet2","realportals","realsokoban","rivers","roadfighter","roguelike","run","seaquest","sheriff","shipwreck","sokoban","solarfox","superman","surround","survivezombies","tercio","thecitadel","thesnowman","waitforbreakfast","watergame","waves","whackamole","wildgunman","witnessprotection","wrapsokoban","zelda","zenpuzzle");
		games.setItems(FXCollections.observableList(values));
		List<String> levels = Arrays.asList("Level 1", "Level 2", "Level 3", "Level 4", "Level 5");
		levelcb.setItems(FXCollections.observableList(levels));
		// Registered before selectFirst so the first selection fires it and sets level to 0.
		levelcb.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
			level = (Integer) newValue;
			setHighScores();
		});
		levelcb.getSelectionModel().selectFirst();
		// Registered before selectFirst so the first game, "aliens", loads images/aliens.png and
		// fills the table at start.
		games.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			String path = "";
			game = newValue.toString();
			path = "images" + separator + newValue + ".png";
			Image i = null;
			try {
				// Any failure loading the image is printed and the previously shown image stays.
				i = new Image(readFile(path));
				gameImage.setImage(i);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			if (i != null && i.isError()) System.out.println(i.isError());
			setHighScores();
		});
		games.getSelectionModel().selectFirst();
		tfNickname.setText(authentication.getClient().getNickname());
		lbStatus.setText("Logged in as "+authentication.getClient().getNickname());
	}

	/**
	 * Prints the resource entries under path, from the jar's entry list when running from a jar
	 * file, otherwise from the matching directory on the class path.
	 */
	public static void printContents(String path) {
		// The code source is a jar file when packaged and a classes directory otherwise, which
		// isFile tells apart.
		File jarFile = new File(ClientGUI.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		if (jarFile.isFile()) { 
			try {
				JarFile jar = new JarFile(jarFile);
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					String name = entries.nextElement().getName();
					// The trailing slash keeps a path such as "images" from also matching entries
					// under "images2/".
					if (name.startsWith(path + "/")) { System.out.println(name); }
				}
				jar.close();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		} 
		else {
			URL url = ClientGUI.class.getResource("/" + path);
			if (url != null) {
				try {
					File apps = new File(url.toURI());
					for (File app : apps.listFiles()) {
						System.out.println(app);
					}
				} 
				catch (URISyntaxException e) {

				}
			}
		}
	}

	/**
	 * The URL of this class's own .class resource starts with "jar:" only when it was loaded from
	 * inside a jar.
	 */
	public static boolean runningAsJar() {
		String className = ClientGUI.class.getName().replace('.', '/');
		String classJar =  ClientGUI.class.getResource("/" + className + ".class").toString();
		return classJar.startsWith("jar:");
	}

	/**
	 * Tries the class path first, then the file system relative to the working directory; returns
	 * null, after printing the error, when both fail.
	 */
	public static InputStream readFile(String path) {
		if (runningAsJar()) {
			// Inside a jar the leading slash makes the lookup start at the class-path root;
			// without it getResourceAsStream resolves relative to the caki package.
			path = "/" + path;
		}
		InputStream is = ClientGUI.class.getResourceAsStream(path);
		if (is == null) {
			try {
				File f = new File(path);
				is = new FileInputStream(f);
			}
			catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		return is;
	}

	public void startGame() {
		// Posted to the FX thread once the game and upload finish; it shows the status, waits half
		// a second, refetches scores and only then re-enables the controls.
		Runnable r = new Runnable() {
			public void run() {
				lbStatus.setText(statusMessage);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (authentication.getClient().getScores()) processScores(authentication.getClient().getScoreArray());
				setHighScores();
				btnStartGame.setDisable(false);
				btnSignOut.setDisable(false);
				borderPane.setDisable(false);
			}
		};
		// Disabled so a second game cannot start while one runs; only the runnable r re-enables
		// them.
		btnStartGame.setDisable(true);
		btnSignOut.setDisable(true);
		borderPane.setDisable(true);
		// For game "zelda" and level 0 this gives examples/gridphysics/zelda.txt and
		// examples/gridphysics/zelda_lvl0.txt.
		String gamepath = "examples" + separator + "gridphysics" + separator + game + ".txt";
		String levelpath = "examples" + separator + "gridphysics" + separator + game + "_lvl" + level + ".txt";
		// The game writes this replay into the working directory and it is read back below as
		// ./replay.rpl.
		String replay = "replay.rpl";
		Thread t = new Thread(new Runnable() {
			public void run() {
				// As used below, result[0] equal to 1.0 means a win, result[1] is the score and
				// result[2] the tick count; each game gets a fresh random seed.
				double[] result=ArcadeMachine.playOneGame(gamepath, levelpath, replay, random.nextInt());
				GVGAIHighScoreClient client = authentication.getClient();
				String rpl = null;
				try {
					rpl = ReplayZipperEncoder.process("./" + replay);
					boolean success = client.sendScore(game, level, (int) result[2], result[1], result[0]==1.0, rpl);
					if (!success) {
						statusMessage = "Error sending score: " + client.getErrorMessage();
						System.out.println(client.getErrorMessage());
					}
					else {
						// Level is shown one-based here, though sent zero-based.
						statusMessage="Score succesfully sent." + "Game:" + game + " level:" + (level + 1) + " score:" + result[1] + " tick:" + (int)result[2];
					}
				} catch (IOException e) {
					e.printStackTrace();
					statusMessage = "Error reading replay: " + e.getMessage();
				}
				// Always posted, whatever the outcome, so the controls are never left disabled.
				Platform.runLater(r);
			}
		});
		lbStatus.setText("Starting game: " + game);
		t.start(); 
	}
}
