/*
 * Talks to a JSON score server over HTTP with Unirest: signing up or in, getting a guest account,
 * fetching all scores, sending a score and resetting a password. Each call appends a path to host
 * and returns true only on HTTP 200, plus a success flag for the password calls; otherwise it
 * leaves a text in errorMessage for getErrorMessage. signin and sendScore copy the session headers
 * access-token, client, expiry and uid into fields that sendScore sends back, so a successful
 * signin must come before sendScore. signin fills nickname and userId, and getScores fills
 * scoreArray.
 */
package caki;

import com.mashape.unirest.http.Headers;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

public class GVGAIHighScoreClient
{
    
    private String username;
    private String password;
    private String nickname;
    private int userId;
    private String access_token;
    /**
     * These three and access_token are null until a response carries the matching header.
     */
    private String client;
    private String expiry;
    private String uid;
    /**
     * Endpoint paths are appended directly, so the base must end with a slash.
     */
    private String host = "https://203.0.113.10/";
    /**
     * Set only by signin and cleared from outside by ClientGUI.changeToLogin.
     */
    public boolean authenticated;
    private JSONArray scoreArray;
    private String errorMessage;
    
    public int getUserId() {
        return userId;
    }

    public JSONArray getScoreArray() {
        return scoreArray;
    }

    public GVGAIHighScoreClient(String username, String password)
    {
        this.username = username;
        this.password = password;
        this.authenticated = false;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * The given host replaces the default and must also end with a slash.
     */
    public GVGAIHighScoreClient(String username, String password, String host)
    {
        this(username,password);
        this.host = host;
    }
    
    public void printHeaders()
    {
        System.out.println("access-token:"+access_token);
        System.out.println("client:"+client);
        System.out.println("expiry:"+expiry);
        System.out.println("uid:"+uid);
    }
    
    /**
     * The email goes as a query parameter and the password and nickname as form fields; nickname
     * comes from setNickname, so call that first. On failure the message is the
     * errors.full_messages value of the body.
     */
    public boolean signup()
    {
        String url = host+"auth";
       
        boolean success = false;
        try
        {
            HttpResponse<JsonNode> node = Unirest.post(url).queryString("email",username).field("password", password).field("nickname", nickname).asJson();
            if (node.getStatus() == 200) {
                success = true;
            }
            else {
            	errorMessage = ((JSONObject) node.getBody().getObject().get("errors")).get("full_messages").toString();
            }
        }
        catch(UnirestException e)
        {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }
        return success;
    }
    
    /**
     * Each value is replaced only when its header is present, else the old one is kept; the first
     * value of the header is used. Lower-case names are read first, then capitalized ones, so a
     * capitalized header wins if both appear.
     */
    public void updateVariables(Headers h)
    {
        access_token = h.get("access-token")!=null?h.get("access-token").get(0).toString():access_token; 
        client = h.get("client")!=null?h.get("client").get(0).toString():client; 
        expiry = h.get("expiry")!=null?h.get("expiry").get(0).toString():expiry; 
        uid = h.get("uid")!=null?h.get("uid").get(0).toString():uid; 
        
        access_token = h.get("Access-Token")!=null?h.get("Access-Token").get(0).toString():access_token; 
        client = h.get("Client")!=null?h.get("Client").get(0).toString():client; 
        expiry = h.get("Expiry")!=null?h.get("Expiry").get(0).toString():expiry; 
        uid = h.get("Uid")!=null?h.get("Uid").get(0).toString():uid; 
    }
    
  
    /**
     * On 200 the session headers, nickname and numeric id are taken from the response;
     * authenticated always mirrors the result, so a failed attempt also clears it.
     */
    public boolean signin()
    {
        String url = host+"auth/sign_in";
        
        boolean success = false;
        try
        {
            HttpResponse<JsonNode> node = Unirest.post(url).queryString("email",username).field("password", password).asJson();
            if (node.getStatus() == 200) {
                success = true;
                updateVariables(node.getHeaders());
                nickname = ((JSONObject) node.getBody().getObject().get("data")).get("nickname").toString();
                userId = (int) ((JSONObject) node.getBody().getObject().get("data")).get("id");
            }
            else {
                errorMessage = node.getBody().getObject().get("errors").toString();
            }
        }
        catch(UnirestException e)
        {
            errorMessage = e.getMessage();
        }
        authenticated = success;
        return success;
    }
    
    /**
     * Returns the MD5 digest as 32 lower-case hex digits, or an empty string if MD5 is
     * unavailable.
     */
    public String makeHash(String text)
    {
        String r = "";
        try
        {
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] array = m.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
              // OR with 0x100 forces three hex digits and substring(1,3) keeps the low two,
              // keeping the leading zero: byte 0x0a gives "10a", then "0a".
              sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
           }
            r = sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        
        return r;
    }
    
  
    public boolean sendScore(String game,int level,int tick,double score, boolean won,String replay)
    {
        // Joins game, level, tick and score truncated to int with dots plus the fixed suffix, e.g.
        // "zelda.0.500.12" and the suffix, before hashing.
        String hash = game+"."+level+"."+tick+"."+(int)score +".SALT_PLACEHOLDER";
        hash = makeHash(hash);
        boolean success = false;
        String url = host+"scores";
        JSONObject json = new JSONObject();
        JSONObject scr = new JSONObject();
        scr.put("level", level);
        scr.put("tick", tick);
        scr.put("score", score);
        scr.put("won", won);
        scr.put("replay", replay);
        // Body shape: a score object with level, tick, score, won and replay, plus platform, game
        // and hash at top level.
        json.put("score", scr);
        json.put("platform","GVGAI");
        json.put("game",game);
        json.put("hash",hash);
         
        try
        {
            HttpResponse<JsonNode> node = Unirest.post(url).header("Content-Type", "application/json")
                    .header("access-token",access_token)
                    .header("client",client)
                    .header("expiry",expiry)
                    .header("uid",uid)
                    .body(json.toString()).asJson();
            // Headers are refreshed on every response, failed ones included, so the next request
            // carries the latest token.
            updateVariables(node.getHeaders());
            if (node.getStatus() == 200) {
                success = true;
            }
            else if (node.getBody().getObject().has("errors")){
            	errorMessage = ((JSONArray) node.getBody().getObject().get("errors")).get(0).toString();
            }
            
            else {
            	errorMessage = node.getBody().getObject().get("error").toString();
            }
            
        }
        catch(UnirestException e)
        {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }
        return success;
    }
    
    /**
     * Asks the server for a guest account and keeps its email and name in username and password,
     * the fields signin sends; it sets no session headers and leaves authenticated alone.
     */
    public boolean guest() {
    	String url = host+"guest";
        boolean success = false;
        try
        {
            HttpResponse<JsonNode> response = Unirest.post(url).asJson();
            if (response.getStatus() == 200) {
                success = true;
                JSONObject guest = (JSONObject) response.getBody().getObject().get("guest");
                username = guest.getString("email");
                password = guest.getString("name");
                nickname = guest.getString("nickname");
            }
            else {
            	errorMessage = response.getBody().toString();
            }
        }
        catch(UnirestException e)
        {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }
        return success;
    }
    
    /**
     * Sent without session headers; the body must be a top-level JSON array, and on failure
     * scoreArray keeps its previous value.
     */
    public boolean getScores() {
    	boolean success = false;
    	String url = host+"scores";
    	try {
 			HttpResponse<JsonNode> response = Unirest.get(url).asJson();
 			
 			if (response.getStatus() == 200) {
 				success = true;
 				scoreArray = response.getBody().getArray();
 			}
 			else {
 				errorMessage = response.getBody().toString();
 			}
 		} catch (UnirestException e) {
 			e.printStackTrace();
 			errorMessage = e.getMessage();
 		}
    	
    	return success;
    }
    
    /**
     * Uses username as the email; on success errorMessage holds the server's message, so
     * getErrorMessage also carries the confirmation text.
     */
    public boolean sendResetLink() {
    	boolean success = false;
    	String url = host+"auth/password";
    	HttpResponse<JsonNode> node;
		try {
			node = Unirest.post(url).
				field("email", username).
				field("redirect_url","none").asJson();
			
			JSONObject body = node.getBody().getObject();
			if (node.getStatus() == 200 && (Boolean) body.get("success")) {
				success = true;
				errorMessage = body.get("message").toString();
			}
			else {
				errorMessage = body.get("errors").toString();
			}
		} catch (UnirestException e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
		}
		
		return success;
    }
    
    /**
     * Three outcomes: 200 with success true, 200 without it, which reads "error", and any other
     * status, which reads "exception" from the body.
     */
    public boolean resetPassword(String token, String password, String password_confirmation) {
    	boolean success = false;
    	String url = host+"auth/password/edit";
    	HttpResponse<JsonNode> node;
		try {
			node = Unirest.put(url).
				field("reset_password_token", token).
				field("password", password).
				field("password_confirmation", password_confirmation)
				.asJson();
			JSONObject body = node.getBody().getObject();
			
			if (node.getStatus() == 200 && (Boolean) body.get("success")) {
				success = true;
				errorMessage = "Password of " + body.get("uid").toString() + " has been changed!";
			}
			else if (node.getStatus() == 200){
				errorMessage = body.get("error").toString();
			}
			else {
				errorMessage = body.get("exception").toString();
			}
		} catch (UnirestException e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
		}
		
		return success;
    }

	public String getErrorMessage() {
		return errorMessage;
	}
    

}
