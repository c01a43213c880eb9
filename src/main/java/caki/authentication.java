/*
 * Backs the login screen's buttons. Each button reads the form fields, builds a high-score client
 * from the email and password, and calls one client action. It then either moves to the main scene
 * or shows the client's message. Only sign-in and guest play keep their client in the shared
 * static field; sign-up and the two reset actions use a throwaway one.
 */
package caki;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

/** Controller of the login screen, authentication.fxml; holds the signed-in client. */
public class authentication {

	@FXML
	private TextField tfEmail;
	@FXML
	private PasswordField pfPassword;
	@FXML
	private TextField tfNickname;
	@FXML
	private TextField tfToken;
	@FXML
	private PasswordField pfConfirmation;
	@FXML
	private Label lbMessage;
	/**
	 * Static so any caller can reach it through getClient. It stays null until signIn or guest
	 * runs, and after a failed attempt it still holds that unauthenticated client.
	 */
	private static GVGAIHighScoreClient client;

	public static GVGAIHighScoreClient getClient() {
		return client;
	}

	/** The server's address comes from the system property caki.host, else the client's default. */
	private GVGAIHighScoreClient newClient() {
		String host = System.getProperty("caki.host");
		if (host == null) return new GVGAIHighScoreClient(tfEmail.getText(), pfPassword.getText());
		return new GVGAIHighScoreClient(tfEmail.getText(), pfPassword.getText(), host);
	}

	@FXML
	public void signIn() {
		client = newClient();
		if (client.signin()) ClientGUI.changeScene();
		else lbMessage.setText(client.getErrorMessage());
	}

	@FXML
	public void signUp() {
		GVGAIHighScoreClient c = newClient();
		c.setNickname(tfNickname.getText());
		lbMessage.setText(c.signup() ? "Signed up, you can sign in now." : c.getErrorMessage());
	}

	@FXML
	public void guest() {
		client = newClient();
		// The && skips signin when guest fails; either way the label shows the message of
		// whichever step failed.
		if (client.guest() && client.signin()) ClientGUI.changeScene();
		else lbMessage.setText(client.getErrorMessage());
	}

	@FXML
	public void sendResetLink() {
		GVGAIHighScoreClient c = newClient();
		c.sendResetLink();
		lbMessage.setText(c.getErrorMessage());
	}

	@FXML
	public void resetPassword() {
		GVGAIHighScoreClient c = newClient();
		c.resetPassword(tfToken.getText(), pfPassword.getText(), pfConfirmation.getText());
		lbMessage.setText(c.getErrorMessage());
	}
}
