/*
 * A screen that drives the OAuth2 singleton by hand. Five buttons start the browser login,
 * exchange the stored authorization code, verify, refresh or clear the tokens, and after each one
 * updateStatus redraws the code, both tokens and the expiry in one TextView. The authorization
 * code comes from the "authCode" extra of the current intent, and onNewIntent replaces that
 * intent.
 */
package quatezo.android.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import quatezo.android.app.ServerInfo;
import quatezo.android.app.necxtcom.R;

/***********************************************************************************************************************
 *
 * @brief this activity is used to test the OAuth2 functionality
 *
 ***********************************************************************************************************************
 */

public class AuthTestActivity extends AppCompatActivity
{
	/**
	 * Rebuilt in full by every updateStatus call.
	 */
	private       String   status  = "n/a";
	/**
	 * Keeps the last code seen, because an intent without the extra leaves the earlier value in
	 * place. It stays empty until a code arrives.
	 */
	private		  String authCode = "";

    private       OAuth2 authManager = OAuth2.getInstance();
	private       TextView statusView;

	/**
	 * Lets the anonymous click listeners pass the activity as a Context, since inside them `this`
	 * is the listener.
	 */
	private final AppCompatActivity instance = this;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.auth_test_activity);

		// button states - login
		this.findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
              ServerInfo.setServerHostname("auth.example");
			  // browserLogin returns as soon as the Custom Tab is launched, before any login has
			  // finished.
			  authManager.browserLogin(instance,"100@sip.example");
			}
		});

        this.findViewById(R.id.access_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // requestToken sends the code verifier made by the last browserLogin on this same
                // OAuth2 instance, so the start button must be used first.
                authManager.requestToken(authCode, new OAuth2.OAuth2Response() {

                    public void onComplete(boolean result) {
                        updateStatus();
                    }

                });
            }
        });

		this.findViewById(R.id.verify_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result flag is ignored, and the status is redrawn whether or not the call
				// succeeded.
				authManager.verifyToken(new OAuth2.OAuth2Response() {

					public void onComplete(boolean result) {
						updateStatus();
					}

				});
			}
		});

		this.findViewById(R.id.refresh_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				authManager.refreshToken(new OAuth2.OAuth2Response() {

					public void onComplete(boolean result) {
						updateStatus();
					}

				});
			}
		});

		this.findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// logout runs synchronously, so the status can be redrawn right away. It changes
				// nothing when no refresh token is held.
				authManager.logout();
				updateStatus();
			}
		});

		// The first draw shows whatever tokens the singleton loaded from stored user info.
		this.updateStatus();
	}


	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent(intent);
		// setIntent is needed because getIntent would otherwise still return the launching intent,
		// and updateStatus would miss the code carried by the new one.
		this.setIntent(intent);

		this.updateStatus();
	}

	private void updateStatus() {
		Bundle extras = this.getIntent().getExtras();
		if ( extras != null ) {
			String code = extras.getString("authCode");
			if (code != null) authCode = code;
		}

		String accessToken    = authManager.accessToken;
		String refreshToken   = this.authManager.refreshToken;



		String accessTokenShort = accessToken;
		// A 500-character token is shown as its first 30 and last 30 characters joined by "...",
		// which is 63 characters. Tokens of 100 characters or fewer are shown whole.
		if (accessToken.length()>100) {
			accessTokenShort = accessToken.substring(0,30) + "..." + accessToken.substring(accessToken.length()-30);
		}
		String refreshTokenShort = refreshToken;
		if (refreshToken.length()>100) {
			refreshTokenShort = refreshToken.substring(0,30) + "..." + refreshToken.substring(refreshToken.length()-30);
		}

		SimpleDateFormat simpledateformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
		// expires is treated as seconds and multiplied by 1000, because Date takes milliseconds.
		Date date = new Date(this.authManager.expires * 1000);

		String expires = simpledateformat.format(date);

		this.status = "authCode=" + authCode + "\n\n" +
				" accessToken=" + accessTokenShort + "\nexpires " + expires + "\n\n" +
				" refreshToken=" + refreshTokenShort + "\n\n";
		this.statusView = this.findViewById(R.id.status);
		this.statusView.setText( this.status );
	}


}
