/*
 * A singleton client for an OAuth2 authorization-code login with PKCE against the auth server at
 * host. checkHost asks the pre-auth-check endpoint whether OAuth2 is enabled and stores the answer
 * in ServerInfo. browserLogin creates a code verifier and challenge and opens the authorization
 * page in a Custom Tab, and requestToken later trades the returned code and that verifier for
 * tokens. Each successful token response is saved to UserInfo and arms a Handler timer that
 * refreshes shortly before expiry; onPause cancels this timer and onResume re-arms it. host must
 * be set, by setHost or checkHost, before any request, because every URL is built from it.
 */
package quatezo.android.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.service.PalServiceListener;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2
{

    private static final String LOG_TAG = OAuth2.class.getSimpleName();



    private static final String CLIENTID     = "YOUR_CLIENT_ID";

    private static final String TOKEN_PATH = "/c5oidc/oauth/token";
    private static final String CHECK_PATH = "/c5oidc/oauth/pre-auth-check";
    private static final String INTROSPECT_PATH   = "/c5oidc/oauth/introspect";
    private static final String LOGOUT_PATH = "/c5oidc/oauth/logout";

    /**
     * Both browserLogin and requestToken add "/" and the OEM name to this, so both requests carry
     * the same redirect URI.
     */
    private static final String REDIRECT_URL = "mcapp://localhost/oauth/auth-code-callback";


    /**
     * A UUID with its four hyphens removed, which is 32 hex characters. It is made once per
     * singleton and sent as the state parameter of every browser login.
     */
    public String state;
    /**
     * Only browserLogin sets this and only requestToken reads it, so the code exchange must follow
     * a browserLogin on this same instance.
     */
    private String codeVerifier;
    private String codeChallenge;

    public String accessToken = "";
    public String refreshToken;
    public String host = "";
    /**
     * Set to 0 in the constructor. onResume works from UserInfo's access-token expiry in
     * milliseconds instead.
     */
    public Long   expires;

    private static OAuth2         instance = null;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that first calls
     * getInstance, and refresh timers run on that thread.
     */
    private        Handler        refreshHandler   = new Handler();

    /**
     * onComplete gets true only when a token response was parsed and stored. It runs on the main
     * thread from onPostExecute, or directly in the caller's thread when a guard fails.
     */
    public interface OAuth2Response {
        public void onComplete(boolean value);
    }

    public interface OAUth2CheckHostResponse {
        public void onSuccess(boolean value);
    }



  /**
   * Loads the tokens persisted in UserInfo, so a restarted app keeps its session without a new
   * login.
   */
  private OAuth2()
  {
          this.state = UUID.randomUUID().toString().replace("-","");
          this.accessToken  = UserInfo.getAccessToken();
          this.refreshToken = UserInfo.getRefreshToken();
          this.expires      = 0L;
          this.host         = "";
  }


  public static OAuth2 getInstance()
  {
      if( instance == null )
      {
        instance = new OAuth2();
      }

    return instance;
  }

  /**
   * Runs the blocking overload below on a background thread and hands its result to the listener
   * on the main thread.
   */
  public void checkHost(final String host, final String username, final OAUth2CheckHostResponse listener)
  {
      new AsyncTask<Void, Void, Boolean>(){
          @Override protected Boolean doInBackground(Void... params){
              return OAuth2.this.checkHost(host, username);
          }
          @Override protected void onPostExecute(Boolean oauthEnabled) {
              listener.onSuccess(oauthEnabled);
          }
      }.execute();
  }

  /**
   * This is a blocking network call, so it must run off the main thread. It also sets host, which
   * every later request uses.
   */
  public boolean checkHost(String host, String username)
  {
      ClientLog.i(LOG_TAG, "checkHost host=" + host + " user=" + username );
      this.setHost(host);
      // Starts from the stored flag. If the response lacks "oauthEnabled", the old value survives.
      // If that key is present but "error" is missing, the new value has already been assigned
      // when the exception is caught.
      boolean hasOAuth2 = ServerInfo.hasOAuth2();
      // An empty username sends the bare path; otherwise the name is URL-encoded into a user query
      // parameter.
      JSONObject response = sendRequest(CHECK_PATH + (username.isEmpty() ? "" : ("?user=" + Uri.encode(username))), "", false);

      // A null response covers connection failures, non-2xx status and non-JSON bodies, and each
      // of them records OAuth2 as disabled.
      if (response == null) {
          ClientLog.i(LOG_TAG, "checkHost: OAuth2 unavailable");
          ServerInfo.setHasOAuth2(false);
          return false;
      }

      try {
          hasOAuth2 = response.getBoolean("oauthEnabled");
          String error = response.getString("error");
          String errorDescription = response.getString("errorDescription");
      } catch (JSONException e) {
          ClientLog.w(LOG_TAG, "checkHost exception: " + e.getMessage());
      }
      ServerInfo.setHasOAuth2(hasOAuth2);
      if (UserInfo.getRefreshToken().isEmpty()) {
          UserInfo.setRefreshToken("invalid");  // remember that there is no refresh token
      }
      ClientLog.i(LOG_TAG, "checkHost enabled=" + ServerInfo.hasOAuth2());

      return hasOAuth2;
  }


  public void setHost(String host)
  {
    this.host = host;
  }

  public void setRefreshToken(String token)
  {
    this.refreshToken = token;
  }


  public void browserLogin(Context context, String username)
  {
      ClientLog.i(LOG_TAG, "browserLogin user=" + username );




      // 64 random bytes encode to 86 base64url characters without padding, which is within the 43
      // to 128 characters PKCE allows for a verifier.
      SecureRandom sr = new SecureRandom();
      byte[] code = new byte[64];
      sr.nextBytes(code);
      this.codeVerifier = Base64.encodeToString(code, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

      try {
          // The S256 challenge is the base64url form of the SHA-256 of the verifier's ASCII bytes,
          // and the 32-byte digest becomes 43 characters.
          byte[] bytes = codeVerifier.getBytes("US-ASCII");
          MessageDigest md = MessageDigest.getInstance("SHA-256");
          md.update(bytes, 0, bytes.length);
          byte[] digest = md.digest();
          this.codeChallenge = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
          ClientLog.e(LOG_TAG, "challenge exception " + e.getMessage());
          // fall back to a fixed verifier/challenge pair
          codeVerifier = "HhOpC7QRgDNYpQAp5QdZYh-pcNwxFnKXhnEFXpexNRE";
          codeChallenge = "sijfXSDYKoPLY570hGP0jNFtrIOShyLYWY_e1l6KFlU";
      }

      // The redirect URI goes in unencoded with the OEM suffix, and requestToken sends the
      // identical string.
      String url = "https://" + host + "/c5oidc/oauth/authorization-code?" +
          "client_id=" + CLIENTID +
          "&response_type=code&" +
          "scope=openid%20offline_access&" +
          "redirect_uri=" + REDIRECT_URL + "/" + AppUtility.getOEM() + "&" +
          "state=" + state + "&" +
          "code_challenge_method=S256&" +
          "code_challenge=" + codeChallenge;
          if (username != null) {
              url += "&user=" + Uri.encode(username);
          }
          // kc_locale carries the device language code, for example "de" under a German default
          // locale.
          String lang = Locale.getDefault().getLanguage();
          url += "&kc_locale=" + lang;

          ClientLog.i(LOG_TAG, "browserLogin url=" + url);

      CustomTabColorSchemeParams defaultColors = (new CustomTabColorSchemeParams.Builder()).build();
      CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setInitialActivityHeightPx(300).setDefaultColorSchemeParams(defaultColors).build();


      // NO_HISTORY keeps the tab out of the back stack once the user leaves it.
      customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

      // This method does not wait for the login to finish and receives no authorization code
      // itself.
      customTabsIntent.launchUrl(context, Uri.parse(url));
  }



  public void requestToken(final String authCode, final OAuth2Response listener)
  {
      ClientLog.i(LOG_TAG, "requestToken");



      new AsyncTask<Void, Void, Boolean>(){
          @Override protected Boolean doInBackground(Void... params){
              // The form body is built by plain concatenation, so values are sent unencoded.
              String request = "grant_type=authorization_code" +
                      "&code=" + authCode +
                      "&client_id=" + CLIENTID +
                      "&code_verifier=" + codeVerifier +
                      "&redirect_uri=" + REDIRECT_URL + "/" + AppUtility.getOEM();
              JSONObject json = sendRequest(TOKEN_PATH, request, true);

              if (json == null) {
                  ClientLog.w(LOG_TAG, "requestToken no success");
                  return false;
              }
              try {
                  accessToken = json.getString("access_token");
                  refreshToken = json.getString("refresh_token");
                  // expires_in is in seconds. A value of 300 stores now + 300000 ms and arms the
                  // timer to fire after 290 s.
                  int expires_in = json.getInt("expires_in");
                  UserInfo.setAccessToken(accessToken);
                  UserInfo.setAccessTokenExpires(System.currentTimeMillis() + expires_in*1000L);
                  UserInfo.setRefreshToken(refreshToken);
                  UserInfo.makePersistant();
                  setRefreshTimer(expires_in);
              } catch (JSONException e) {
                  ClientLog.w(LOG_TAG, "requestToken json " + e.getMessage());
                  try {
                      String error = json.getString("error");
                  } catch (JSONException jsonException) {
                      ClientLog.e(LOG_TAG, "no error value " + e.getMessage());
                  }
                  return false;
              }

              // now notify PAL that we are logged in
              if (MobileClientApp.getAppStateMachine().isAttachedQuick()) {
                  MobileClientApp.sPalService.palReattach(new PalServiceListener());
              }

              return true;
          }
          @Override protected void onPostExecute(Boolean result) {
              listener.onComplete(result);
          }
      }.execute();
  }

    /**
     * Verification is done via refresh. This could not be true and the verify still succeed
     * @param listener listener gets true if there is a possibly valid token
     */

    public void verifyToken(final OAuth2Response listener)
    {
        // Uses the same refresh_token grant, storage and timer as refreshToken. Only the guard
        // differs: it requires a non-empty access token rather than a refresh token.
        ClientLog.i(LOG_TAG, "verifyToken");
        if (accessToken.isEmpty()) {
            ClientLog.w(LOG_TAG, "verifyToken: no accessToken");
            // Here the listener runs synchronously on the caller's thread, not from an AsyncTask.
            listener.onComplete(false);
            return;
        }

        new AsyncTask<Void, Void, Boolean>(){
            @Override protected Boolean doInBackground(Void... params){
                String request = "grant_type=refresh_token" +
                        "&client_id=" + CLIENTID +
                        "&refresh_token=" + refreshToken;
                JSONObject json = sendRequest(TOKEN_PATH, request, true);

                if (json == null) {
                    ClientLog.w(LOG_TAG, "verifyToken no success");
                    return false;
                }
                int expires_in;
                try {
                    // Keys are read in order. If a later key is missing, the fields assigned
                    // before it keep their new values, while UserInfo stays unchanged.
                    accessToken = json.getString("access_token");
                    refreshToken = json.getString("refresh_token");
                    expires_in = json.getInt("expires_in");
                } catch (JSONException e) {
                    ClientLog.i(LOG_TAG, "refreshToken json " + e.getMessage());
                    try {
                        String error = json.getString("error");
                    } catch (JSONException jsonException) {
                        ClientLog.e(LOG_TAG, "no error value " + e.getMessage());
                    }
                    // remember that token verification failed
                    UserInfo.setRefreshToken("invalid");
                    return false;
                }
                // UPDATE local storage info
                UserInfo.setAccessToken(accessToken);
                UserInfo.setAccessTokenExpires(System.currentTimeMillis() + expires_in*1000);
                UserInfo.setRefreshToken(refreshToken);
                UserInfo.makePersistant();
                setRefreshTimer(expires_in);
                return true;
            }

            @Override protected void onPostExecute(Boolean result) {
                listener.onComplete(result);
            }
        }.execute();
    }


  /**
   * Called by the refresh timer, by onResume and directly. Each success re-arms the timer, so
   * refreshes chain until a request fails.
   */
  public void refreshToken(final OAuth2Response listener)
  {
      ClientLog.i(LOG_TAG, "refreshToken");
      if (refreshToken.isEmpty()) {
          ClientLog.w(LOG_TAG, "refreshToken: no refreshToken");
          listener.onComplete(false);
          return;
      }

    new AsyncTask<Void, Void, Boolean>(){
        @Override protected Boolean doInBackground(Void... params){
            String request = "grant_type=refresh_token" +
                    "&client_id=" + CLIENTID +
                    "&refresh_token=" + refreshToken;
            JSONObject json = sendRequest(TOKEN_PATH, request, true);

            if (json == null) {
                ClientLog.w(LOG_TAG, "refreshToken no success");
                return false;
            }
            int expires_in;
            try {
                accessToken = json.getString("access_token");
                refreshToken = json.getString("refresh_token");
                expires_in = json.getInt("expires_in");
            } catch (JSONException e) {
                ClientLog.i(LOG_TAG, "refreshToken json " + e.getMessage());
                try {
                    String error = json.getString("error");
                } catch (JSONException jsonException) {
                    ClientLog.e(LOG_TAG, "no error value " + e.getMessage());
                }
                // remember that token verification failed
                UserInfo.setRefreshToken("invalid");
                return false;
            }
            // UPDATE local storage info
            UserInfo.setAccessToken(accessToken);
            UserInfo.setAccessTokenExpires(System.currentTimeMillis() + expires_in*1000);
            UserInfo.setRefreshToken(refreshToken);
            UserInfo.makePersistant();
            setRefreshTimer(expires_in);

            return true;
        }

        @Override protected void onPostExecute(Boolean result) {
            listener.onComplete(result);
        }
    }.execute();
  }

  /**
   * Clears tokens in memory and in UserInfo only; no request goes to the server.
   */
  public void logout()
  {
      ClientLog.i(LOG_TAG, "logout");
      if (refreshToken.isEmpty()) {
          ClientLog.i(LOG_TAG, "logout: no token to revoke");
          return;
      }
      accessToken = "";
      refreshToken = "";
      UserInfo.setAccessToken("");
      UserInfo.setAccessTokenExpires(0);
      UserInfo.setRefreshToken("");
      UserInfo.makePersistant();
  }

    public void onResume() {
        // Acts only when PAL requests may be sent, OAuth2 is enabled and an access token is
        // stored.
        if (AppUtility.canSendPalRequests() && ServerInfo.hasOAuth2() && !UserInfo.getAccessToken().isEmpty()) {
            long now = System.currentTimeMillis();
            long millisec = UserInfo.getAccessTokenExpires() - now;
            // With 10 s or less left, including an already expired token, it refreshes now.
            // Otherwise it re-arms the timer with the remaining time; for example, 125000 ms
            // becomes setRefreshTimer(125), which fires after 115 s.
            if (millisec <= 10000) {
                ClientLog.i(LOG_TAG, "onResume: token expired. ms=" + millisec);
                OAuth2.getInstance().refreshToken(new OAuth2Response() {
                    @Override public void onComplete(boolean result) {
                        // Called whether or not the refresh succeeded.
                        MobileClientApp.sPalService.palSetOAuthToken(new PalServiceListener());
                    }
                });
            } else {
                ClientLog.i(LOG_TAG, "onResume: token valid ms=" + millisec);
                setRefreshTimer((int) (millisec/1000));
            }
        }
    }

    public void onPause() {
        // Cancels any pending refresh so none fires while paused, and onResume re-arms it from the
        // stored expiry.
        if (ServerInfo.hasOAuth2()) {
            cancelRefreshTimer();
        }
    }

  /**
   * Sends a request to the auth server, as POST if postData is set, otherwise as GET
   * @param request
   * @param params
   * @return the parsed JSON response, or null on error, e.g. timeout
   */
  private JSONObject sendRequest(final String request, final String params, boolean postData)
  {
    // Builds the URL from the current host. A null URL means it was malformed.
    URL url = getAuthServerUrl(request);
    if (url == null) {
        ClientLog.e(LOG_TAG, "sendRequest: no auth url for " + request);
        return null;
    }

    String result = "";
    try {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Only the POST path enables output and sets a form content type. Without postData the
        // connection stays a GET, and params is used only for logging.
        if (postData) {
            try {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } catch (ProtocolException e) {
                ClientLog.e(LOG_TAG, "sendRequest exception " + e.getMessage());
                return null;
            }
        }
        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
        // The read timeout is 10 s and the connect timeout 15 s. Either timeout throws an
        // IOException, and the method returns null.
        urlConnection.setReadTimeout(10000 /* milliseconds */ );
        urlConnection.setConnectTimeout(15000 /* milliseconds */ );
        urlConnection.connect();
        if (postData) {
            DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
            printout.writeBytes(params);
            printout.flush();
            printout.close();
        }

        int httpResult = urlConnection.getResponseCode();
        ClientLog.i(LOG_TAG, "sendRequest POST " + url.toString());
        // Masks the values of code, code_verifier and refresh_token, so
        // "grant_type=refresh_token&refresh_token=abc" is logged as
        // "grant_type=refresh_token&refresh_token=***". The grant_type value is not matched,
        // because "&" follows it rather than "=".
        ClientLog.i(LOG_TAG, "sendRequest params " + params.replaceAll("(code|code_verifier|refresh_token)=[^&]*", "$1=***"));
        ClientLog.i(LOG_TAG, "sendRequest response HTTP " + httpResult);
        // Only 2xx bodies are read; any other status returns null without reading the error
        // stream.
        if(httpResult >= 200 && httpResult < 300){

            BufferedReader br = new BufferedReader(new InputStreamReader(
                    new BufferedInputStream(urlConnection.getInputStream())));
            String line;
            while ((line = br.readLine()) != null) {
                result += line;
            }
        } else {
            ClientLog.w(LOG_TAG, "sendRequest: error response " + httpResult);
            return null;
        }
    } catch (IOException e) {
        ClientLog.e(LOG_TAG, "sendRequest IOException " + e.getMessage());
        return null;
    }

    try {
        JSONObject json = new JSONObject(result);
        ClientLog.i(LOG_TAG, anonymizedJsonString(json));
        return json;
    } catch (JSONException e) {
        ClientLog.w(LOG_TAG, "sendRequest json exception " + e.getMessage());
        ClientLog.w(LOG_TAG, "response=" + result);
    }

    return null;
  }



    //*****************************************************************************
    /**
     * Setup the refresh timer that refreshes the OAuth2 token shortly before it expires.
     * @param refreshIn in seconds
     */
    private void setRefreshTimer(int refreshIn)
    {
        // Drops every pending callback first, so at most one refresh timer is outstanding.
        refreshHandler.removeCallbacksAndMessages(null);
        Runnable task = new Runnable()
        {
            public void run()
            {
                ClientLog.i(LOG_TAG, "token refresh timer");
                // A successful refresh calls setRefreshTimer again, and palSetOAuthToken is called
                // whatever the outcome.
                refreshToken(new OAuth2Response() {
                    @Override public void onComplete(boolean result) {
                        MobileClientApp.sPalService.palSetOAuthToken(new PalServiceListener());
                    }
                });
            }
        };
        // Fires 10 s before expiry but never sooner than 2 s, so 300 gives 290 s and 5 gives 2 s.
        int delay = refreshIn - 10;
        if (delay < 2) delay = 2;
        ClientLog.i(LOG_TAG, "setRefreshTimer delay=" + delay);
        refreshHandler.postDelayed(task, delay*1000L );
    }


    //*****************************************************************************
    private void cancelRefreshTimer()
    {
        ClientLog.i(LOG_TAG, "cancelRefreshTimer");
        refreshHandler.removeCallbacksAndMessages(null);
    }

    private String anonymizedJsonString(JSONObject json) {
        String text;
        try {
            // Indented output writes "key": "value" with a space after the colon, and the pattern
            // below relies on that space.
            text = json.toString(2);
        } catch (JSONException e) {
            text = json.toString();
        }
        // shorten _token values to their first and last 3 characters
        if (!AppUtility.isUC1000()) {
            // Keeps the first and last three characters of values whose key ends in _token, so
            // "access_token": "abcdef123xyz" is logged as "abc...xyz". This step is skipped when
            // isUC1000 is true.
            text = text.replaceAll("(_token\": \"\\S\\S\\S)\\S*(\\S\\S\\S)\"", "$1...$2\"");
        }
        return text;
    }

  private URL getAuthServerUrl(String authRequest){
    URL url = null;
    try {
        // host must already be set; otherwise the URL has no server part.
        url = new URL("https://" + host + authRequest);
    } catch (MalformedURLException e) {
        ClientLog.e(LOG_TAG, "getAuthServerUrl failed. " + e.getMessage());
    }
    return url;
  }

  /**
   * Returns true at once, without any request and without touching host or ServerInfo, unlike the
   * two-argument overload.
   */
  public boolean checkHost(String host)
  {
      return true;
  }

}
