/*
 * Runs the main in-call screen of a phone call. It picks the call to show, binds the layout's
 * views, and redraws the name, time, state buttons and video areas whenever the call or its video
 * changes. In onCreateView the shown call is the VoIP engine's active call or, when the hosting
 * CallScreenActivity needs no engine, a locally built callback connection set to DIALING. Later
 * refreshes go through updateViews, reached from onResume, updateIncallUI and the video-control
 * listener, while timer ticks posted to mHandler rewrite only the time text. Clicks are routed by
 * onClick to answer, reject, hang up, voicemail or message deflection. showVideoFull and
 * hideVideoFull animate between the normal layout and the full video layout, and mVideoViewIsFull
 * records which one is shown.
 */
package quatezo.android.voip;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientServiceDeprecated;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.AddressBookLdap;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.util.Utilities;
import quatezo.android.voip.CallConnection.CallDir;
import quatezo.android.voip.CallConnection.CallType;
import quatezo.android.voip.CallConnection.State;
import quatezo.android.voip.VideoControl.ChangeListener;
import quatezo.android.voip.VoipPalEng.CallInfo3rdParty;

/**
 * Implements View.OnClickListener so that one onClick method handles the answer, reject, end,
 * keypad and deflection controls by view id.
 */
public class CallScreenMainFragment extends Fragment implements View.OnClickListener {

	public static final String LOG_TAG = "CallScreenMainFragment";

	private TextView ContactNameOrNumber;
	private TextView ContactNameOrNumber2;
	private TextView contactNameOrNumberVideo;
	private TextView contactDisplay;
	/**
	 * answer and answerVideoButton start the call without or with video; reject, endCall and the
	 * keypad end button all lead to internalHangup.
	 */
	private ImageButton answer, answerVideoButton, reject, endCall;
	/**
	 * Both textures are handed to VideoControl, which renders the local camera into the preview
	 * and the received video into the remote one.
	 */
	private TextureView mPreviewTexture, mRemoteTexture;
	/**
	 * mRemoteLayout wraps the remote texture and is the view moved and resized between the contact
	 * picture position and full screen; mVideoFullLayout is the overlay whose background fades
	 * between transparent and black.
	 */
	private View mRemoteLayout, mVideoFullLayout;
	private View mRemoteLayout2;
	/**
	 * Stays null when the server lacks the VIDEO feature; setPreviewRotation, videoOnAnimation and
	 * videoOffAnimation return early in that case.
	 */
	private View mPreviewLayout = null;
	private ImageView contactPictureView;
	private ImageView contactPictureViewVideo;
	/**
	 * The big and small placeholders swap: the big one goes with the large contact picture, the
	 * small one is used after the picture shrinks or while several calls exist.
	 */
	private View contactPicturePlaceholder;
	private View contactPicturePlaceholderSmall;
	private View contactPicturePlaceholderBig;
	private ImageButton mCameraSwitchButton;
	private View mRootView;

	private TextView CallTime;
	private TextView VoicemailText;
	private TextView MessageText;
	private ImageButton messageRejectButton;
	private ImageButton voicemailRejectButton;
	private View voicemailRejectLayout, messageRejectLayout;
	/**
	 * mVideoPayloadText is only looked up when VIDEO is available, and is only written when
	 * mVideoControl exists.
	 */
	private TextView mCallModeText, mConferenceText, mVideoPayloadText;
	private TextView CallTypeView;
	private TextView mText1_3rdParty, mText2_3rdParty, mDtmfDigits;
	private ImageButton mKeypadEndButton, mKeypadHideButton;

	/**
	 * Created only when video is available; it runs the task that hides the camera switch button
	 * 3000 ms after the view is created.
	 */
	private Handler mHandlerVideo = null;
	/**
	 * Duration in ms of the video on/off transitions and of the picture shrink in onResume; the
	 * outgoing-call picture animation uses four times this, 1000 ms.
	 */
	private static final int VIDEO_ANIMATION_DURATION = 250;
	/**
	 * True while the full video layout is shown; showVideoFull and hideVideoFull return early when
	 * it already holds the requested state, so each transition starts only once.
	 */
	private boolean mVideoViewIsFull;
	/**
	 * Non-null from showCallActionFragment until hideCallActionFragment, and that non-null value
	 * is what marks the action fragment as added.
	 */
	private CallScreenActionFragment mCallScreenActionFragment;

	/**
	 * Child indices of the inCallPanel ViewFlipper: answer/reject row, end button, and the
	 * keypad's end/hide row.
	 */
	private static final int FLIPPER_ANSWER_REJECT = 0;
	private static final int FLIPPER_END = 1;
	private static final int FLIPPER_KEYPAD_END = 2;

	// Remember for which calls the picture transition was already done to make
	// it appear only once
	private HashSet<String> mAlreadyAnimated;

	/**
	 * Assigned only when the activity requires the VoIP engine; in callback mode it stays null.
	 */
	private VoipEngine mVoipEngine;
	/**
	 * Locally built connection shown when no engine carries the call (callback or callthrough);
	 * updateViews and onClick use it in place of the engine's active call.
	 */
	private CallConnection mCallbackCall;
	/**
	 * Call type taken when the view is created; it decides the VoIP-only deflection options and
	 * whether the CSTA call type image is shown.
	 */
	private CallType mCallType;
	private CallScreenActivity mCallScreenActivity;
	private VideoControl mVideoControl;

	/**
	 * mHideButtonsRunnable fades out the camera switch button and then sets itself to null.
	 */
	private Runnable mPeriodicRunnable, mHideButtonsRunnable;

	// height/width ratio of the remote video
	float mRatioRemote = 0.75f;

	/**
	 * Builds the screen once. It chooses the shown call, inflates and binds views, resolves the
	 * contact, wires the video views when the server offers VIDEO, and registers a data listener
	 * under LOG_TAG. Returns null when the engine has no active call, and onResume then skips its
	 * work because mRootView stays null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ClientLog.d(LOG_TAG, "onCreateView");

		mCallScreenActionFragment = null;
		// A fresh set for each created view, so the outgoing-call picture animation can play again
		// after the view is recreated.
		mAlreadyAnimated = new HashSet<String>();

		// Video control is set up only when the server announces VIDEO; elsewhere a null
		// mVideoControl tells the fragment that video is not in use.
		if (ServerInfo.isServerFeatureAvailable("VIDEO")) {	
				mVideoControl = VideoControl.getInstance();
				// The listener is keyed by LOG_TAG, and onDestroy removes it with the same key.
				mVideoControl.addChangeListener(LOG_TAG, new LocalVideoControlChangeListener());
		}		

		CallConnection displayCall;

		mCallScreenActivity = CallScreenActivity.getCallScreenInstance();
		// mRequiresVoipEngine decides the fragment's mode for its whole life: an engine-backed
		// call or the locally built callback call.
		if (mCallScreenActivity.mRequiresVoipEngine) {
			mVoipEngine = VoipEngine.getInstance();
			mVoipEngine.setBtStatus(true);
			displayCall = mVoipEngine.getActiveCall();
			if (displayCall == null) {
				ClientLog.e(LOG_TAG, "onCreate(): displayCall reference = NULL");
				return null;
			}
			// The call's timer posts its ticks to mHandler, which refreshes the time text.
			displayCall.setTimerHandler(mHandler);
		} else {
			// The callback connection gets CID "callback", is OUTGOING and DIALING, and starts
			// with the dialled number as its name; the contact lookup below may replace that name.
			mCallbackCall = new CallConnection();
			mCallbackCall.mCallType = CallType.CALLBACK;
			mCallbackCall.setCallDir(CallDir.OUTGOING);
			mCallbackCall.setCallState(State.DIALING);
			mCallbackCall.CID = "callback";
			mCallbackCall.mContactNumber = mCallScreenActivity.mContactNumber;
			// use the number as the name if there's no known contact
			mCallbackCall.mContactName = mCallScreenActivity.mContactNumber;
			displayCall = mCallbackCall;
		}

		// Inflate the layout for this fragment
		mRootView = inflater.inflate(R.layout.callscreen_mainfragment, container, false);

		ClientLog.d(LOG_TAG, "onCreate: 9....");

		// initInCallScreen needs mRootView inflated, because every view is looked up from it;
		// changeTheme then colours those bound views.
		initInCallScreen(displayCall);
		changeTheme();

		// A known contact supplies the display name. Otherwise the number stays as the name and an
		// LDAP query is started, and its result arrives in onAddressBookLdapChange below.
		Contact contact = Data.getAddressBook().getContactByNumber(displayCall.mContactNumber);
		if (contact != null) {
			// A picture refresh is queued only for non-local contacts whose stored picture is out
			// of date, and only while a network is available.
			if (!contact.isLocal() && contact.hasPicture() && !contact.isPictureUpToDate()
					&& UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)) {
				Data.getContactImageStore().queueImageRequest(contact.bookId);
			}
			displayCall.mContactName = contact.getFullName();
		} else {
			// if the contact was not found, use the number as a fallback and
			// send an LDAP query
			Data.getAddressBook().getAddressBookLdap().queryNumber(displayCall.mContactNumber);
		}
		// Stored even when null, so displayContactPicture falls back to the default profile image.
		displayCall.mContact = contact;

		mConferenceText = mRootView.findViewById(R.id.conferenceData);
		if (ServerInfo.isServerFeatureAvailable("VIDEO")) {
			mVideoPayloadText = mRootView.findViewById(R.id.videoPayload);
			// use a 9:16 preview for HD video qualities
			mPreviewLayout = mRootView.findViewById(R.id.previewVideoLayout);
			ViewGroup.LayoutParams params = mPreviewLayout.getLayoutParams();
			ClientLog.e(LOG_TAG, "MAWI: height=" + params.height + " width=" + params.width);
			String videoQuality = UserInfo.getVideoQuality();
			// For 720p or 1080p quality the height becomes 1.77 times the width; for example, a 90
			// px wide preview gets a height of 159 px (90 * 1.77 = 159.3, rounded).
			if(videoQuality.contains("720") || videoQuality.contains("1080")) {
				params.height = Math.round(1.77f * params.width);
			}
			mPreviewLayout.setLayoutParams(params);

			mPreviewTexture = mRootView.findViewById(R.id.previewVideo);
			// VideoControl renders into these textures; the remote one is set with a null second
			// argument.
			mVideoControl.setPreviewTexture(mPreviewTexture);		

			mRemoteTexture = mRootView.findViewById(R.id.remoteVideo);
			mVideoControl.setRemoteTexture(mRemoteTexture, null);
			// Tapping the remote video toggles between the full video layout and the normal
			// layout; the listener captures displayCall, the call shown when the view was created.
			mRemoteTexture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mVideoViewIsFull)
						hideVideoFull();
					else
						showVideoFull(displayCall);
				}
			});
			
			mRemoteLayout = mRootView.findViewById(R.id.remoteVideoLayout);
			mVideoFullLayout = mRootView.findViewById(R.id.videoFullLayout);
			// Same toggle on the overlay, which is clickable only while the video layout is shown
			// (see videoOnAnimation and videoOffAnimation).
			mVideoFullLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mVideoViewIsFull)
						hideVideoFull();
					else
						showVideoFull(displayCall);
				}
			});

			mCameraSwitchButton = mRootView.findViewById(R.id.switchCamera);
			// The switch button starts hidden and only flashes: a 400 ms fade in followed by a
			// 1200 ms fade out.
			mCameraSwitchButton.setVisibility(View.GONE);
			// On deskphones the preview gets no tap handler, so the camera cannot be switched
			// there.
			if (!AppUtility.isDeskphone()) {
				// A tap on the preview shows the button, flips between the front and back camera,
				// and hides the button again one second later.
				mPreviewTexture.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showCameraButton();
						ClientLog.i(LOG_TAG, "camera button clicked");
						if (mVideoControl.isFrontCameraUsed())
							mVideoControl.useBackCamera();
						else
							mVideoControl.useFrontCamera();
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								hideCameraButton();
							}
						}, 1000);
					}
				});
			}

			mHandlerVideo = new Handler();

			// Shows the camera button briefly after creation; the posted runnable hides it after
			// 3000 ms.
			showCameraButton();
			mHideButtonsRunnable = new Runnable() { 
				@Override
				public void run() {
					hideCameraButton();
					mHideButtonsRunnable = null;
				}
			};
			mHandlerVideo.postDelayed(mHideButtonsRunnable, 3000);
		}

		// Enable network availability propagation in VoIP call mode
		if (DialerUtility.isVoIPCallModeActive()) {
			// Network availability is propagated only while the dialer is in VoIP call mode.
			NetworkAvailability.startPropagate();
			ClientLog.d(LOG_TAG, "onCreate startPropagate()");
		}

		// Pads the root layout so that its content clears the status bar and navigation bar.
		Utilities.addStatusBarPaddingIfRequired(mRootView.findViewById(R.id.incallscreenlayout));
		Utilities.addNavigationBarPadding(mRootView.findViewById(R.id.incallscreenlayout));

		// Registered under LOG_TAG; onDestroy removes it with the same key.
		Data.addListener(LOG_TAG, new GenericDataListener() {
			@Override
			public void onConferenceChange(Conference conference) {
				ClientLog.d(LOG_TAG, "onConferenceChange");

				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
						
						}
					});
				}
			}

			@Override
			public void onAddressBookLdapChange(AddressBookLdap addressBook) {
				ClientLog.d(LOG_TAG, "onAddressBoolLdapChange: size=" + addressBook.getContactList().size());
				// Reacts only when the LDAP result is non-empty, the fragment is attached and an
				// engine is in use. The active call's number is looked up in the result and, on a
				// match, the contact and its name are stored on the call and the name views are
				// refreshed on the UI thread.
				if (addressBook.getContactList().size() > 0 && getActivity() != null
						&& mCallScreenActivity.mRequiresVoipEngine) {
					final CallConnection call = mVoipEngine.getActiveCall();
					ClientLog.i(LOG_TAG, "found active call " + call);
					if (call == null)
						return;

					ClientLog.i(LOG_TAG, "call from " + call.mContactNumber);
					Contact contact = addressBook.getContactByNumber(call.mContactNumber);
					if (contact != null) {
						ClientLog.i(LOG_TAG, "found LDAP contact " + contact.getFullName());
						call.mContact = contact;
						call.mContactName = contact.getFullName();
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ClientLog.d(LOG_TAG, "onAddressBookLdapChange: updateViews");
								setContactNameOrNumber(call);
							}
						});
					}
				}
			}
		});

		return mRootView;
	}

	/**
	 * Skips all work when onCreateView returned no view. Otherwise it refreshes the views, shrinks
	 * and fades in the contact picture over 250 ms, and passes the current display rotation to the
	 * video control.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ClientLog.d(LOG_TAG, "onResume");
		if (mRootView == null)
			return;
		updateViews();
		scaleContactPicture(contactPictureView, VIDEO_ANIMATION_DURATION, true);
		setDisplayRotation();
	}

	@Override
	public void onPause() {
		super.onPause();
		ClientLog.d(LOG_TAG, "onPause");
	}

	/**
	 * Stops the preview and removes the video and data listeners registered in onCreateView, using
	 * LOG_TAG as the key in both registries.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		ClientLog.d(LOG_TAG, "onDestroy");

		if (mVideoControl != null) {
			mVideoControl.removeChangeListener(LOG_TAG);
			mVideoControl.stopPreview();
			mVideoControl = null;
		}
		Data.removeListener(LOG_TAG);
	}

	/**
	 * Records the overlay size before the change, then re-applies the display rotation on later
	 * layout passes once the overlay really has a new size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		final int oldHeight = mVideoFullLayout.getHeight();
		final int oldWidth = mVideoFullLayout.getWidth();

		ClientLog.i(LOG_TAG, "setDisplayRotation: onConfigurationChange " + oldWidth + "x" + oldHeight);
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			// count limits how long the listener lives: it decrements on each qualifying layout
			// (3, 2, 1, 0), and on the fourth one the listener removes itself, still calling
			// setDisplayRotation that last time.
			int count = 3;

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				ClientLog.i(LOG_TAG, "setDisplayRotation: onGlobalLayout");
				// A layout qualifies only when both width and height differ from the old values;
				// for example, 1080x1920 turning into 1920x1080 qualifies, while a repeated
				// 1080x1920 layout does not.
				if (mVideoFullLayout.getHeight() != oldHeight && mVideoFullLayout.getWidth() != oldWidth) {
					if (count-- == 0) {
						ClientLog.i(LOG_TAG, "setDisplayRotation: onGlobalLayout canceling listener");
						mVideoFullLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					setDisplayRotation();
				}
			}
		});
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Passes the window's display rotation to VideoControl. In full video mode it also swaps the
	 * preview to the current orientation and re-lays the remote video without animation. Does
	 * nothing when detached or without video.
	 */
	@SuppressWarnings("deprecation")
	private void setDisplayRotation() {
		if (getActivity() == null || mVideoControl == null)
			return;
		int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
		mVideoControl.updateDisplayRotation(rotation);
		if (mVideoViewIsFull) {
			// Landscape is judged from the root view's current width compared with its height.
			setPreviewRotation(mRootView.getWidth() > mRootView.getHeight());
			videoOnAnimation(0);
		}
		updateConferenceViews();
	}
	
	/**
	 * Swaps the preview's width and height when their orientation disagrees with isLandscape; for
	 * example, 90x159 with isLandscape true becomes 159x90. When they already agree nothing
	 * changes, so repeated calls leave the size alone.
	 */
	private void setPreviewRotation(boolean isLandscape) {
		if (mPreviewLayout == null) {
			ClientLog.w(LOG_TAG, "setPreviewRotation called without preview layout");
			return;
		}
		ViewGroup.LayoutParams params = mPreviewLayout.getLayoutParams();
		int width = params.width;
		int height = params.height;
		if ((width > height) != isLandscape) {
			ClientLog.i(LOG_TAG, "setDisplayRotation: portrait/landscape change for preview. landscape=" + isLandscape);
			params.width = height;
			params.height = width;
			mPreviewLayout.setLayoutParams(params);
			mPreviewLayout.requestLayout();
		}
	}

	/**
	 * Acquires the CPU wake lock only when the app runs without a foreground service, binds the
	 * views and click listeners, and shows the voicemail and message deflection frames only for
	 * VoIP calls with the needed capabilities.
	 */
	private void initInCallScreen(CallConnection displayCall) {

		ClientLog.d(LOG_TAG, "initInCallScreen()...");
		if (!AppUtility.useForegroundService()) {
			MobileClientServiceDeprecated.getCpuWakeLock().acquire();
		}

		// setViewsById must run before setButtonClickListner and the listener setup below, since
		// both use the bound fields.
		setViewsById();				
		setButtonClickListner(displayCall);

		mCallType = displayCall.mCallType;

		mKeypadEndButton.setOnClickListener(this);
		mKeypadHideButton.setOnClickListener(this);

		// changeTheme, which onCreateView calls right after this method, sets these two icons
		// again from the theme, so its choice is the one that is displayed.
		if (UserInfo.getTheme() == 1) {
			voicemailRejectButton.setImageResource(R.drawable.vm_record_inactive);
			messageRejectButton.setImageResource(R.drawable.im_inactive);
		} else {
			voicemailRejectButton.setImageResource(R.drawable.vm_record);
			messageRejectButton.setImageResource(R.drawable.im);
		}

		// Voicemail deflection needs the VOICEMAIL_CFUTARGET server feature and a VoIP call.
		if (ServerInfo.isServerFeatureAvailable("VOICEMAIL_CFUTARGET") && mCallType == CallType.VOIP) {
			voicemailRejectLayout.setOnClickListener(this);
			voicemailRejectLayout.setVisibility(View.VISIBLE);
		} else {
			voicemailRejectLayout.setVisibility(View.GONE);
		}

		// Message deflection needs an available SIM slot and a VoIP call, and is not offered on
		// deskphones.
		if (ModuleManager.getModuleManager().getAppInterface().getSimSlotAvailability() && mCallType == CallType.VOIP
				&& !AppUtility.isDeskphone()) {
			messageRejectLayout.setOnClickListener(this);
			messageRejectLayout.setVisibility(View.VISIBLE);
			messageRejectLayout.setEnabled(true);

		} else {
			messageRejectLayout.setVisibility(View.GONE);
		}

		setROBOTOfont();

		ClientLog.d(LOG_TAG, "initInCallScreen: done");
	}
	
	private void setROBOTOfont() {
	}

	/**
	 * Resolves every view field from mRootView, so it must run after inflation. mVideoFullLayout
	 * is bound here as well as in the VIDEO branch, so onConfigurationChanged can read it even
	 * without video.
	 */
	private void setViewsById() {

		ContactNameOrNumber = mRootView.findViewById(R.id.ContactNameOrNumber);
		ContactNameOrNumber2 = mRootView.findViewById(R.id.ContactNameOrNumber2);
		contactNameOrNumberVideo = mRootView.findViewById(R.id.ContactNameOrNumberVideo);
		contactDisplay = mRootView.findViewById(R.id.contactDisplay);

		contactPictureView = mRootView.findViewById(R.id.contactPictureView);
		contactPictureViewVideo = mRootView.findViewById(R.id.contactPictureViewVideo);
		contactPicturePlaceholder = mRootView.findViewById(R.id.contactPicturePlaceholder);
		contactPicturePlaceholderSmall = mRootView.findViewById(R.id.contactPicturePlaceholderSmall);
		contactPicturePlaceholderBig = mRootView.findViewById(R.id.contactPicturePlaceholderBig);

		answer = mRootView.findViewById(R.id.answerButton);
		answerVideoButton = mRootView.findViewById(R.id.answerVideoButton);
		reject = mRootView.findViewById(R.id.rejectButton);
		endCall = mRootView.findViewById(R.id.endButton);	
		VoicemailText = mRootView.findViewById(R.id.VoicemailText);
		MessageText = mRootView.findViewById(R.id.MessageText);
		voicemailRejectLayout = mRootView.findViewById(R.id.VoicemailFrame);	
		messageRejectLayout = mRootView.findViewById(R.id.MessageFrame);	
		messageRejectButton = mRootView.findViewById(R.id.Message);
		voicemailRejectButton = mRootView.findViewById(R.id.Voicemial);
		mVideoFullLayout = mRootView.findViewById(R.id.videoFullLayout);
		
		CallTime = mRootView.findViewById(R.id.callTime);
		mCallModeText = mRootView.findViewById(R.id.callModeText);
		CallTypeView = mRootView.findViewById(R.id.callType);
		mText1_3rdParty = mRootView.findViewById(R.id.text1_3rdparty);
		mText2_3rdParty = mRootView.findViewById(R.id.text2_3rdparty);
		mDtmfDigits = mRootView.findViewById(R.id.dtmfReceived);
		mKeypadEndButton = mRootView.findViewById(R.id.keypadEnd);	
		mKeypadHideButton = mRootView.findViewById(R.id.keypadHide);		
	}

	/**
	 * Makes the fragment the click handler of the four main buttons, and makes a touch on the
	 * contact picture open the full video layout for the given call.
	 */
	private void setButtonClickListner(final CallConnection call) {
		endCall.setOnClickListener(this);
		answer.setOnClickListener(this); // answer
		answerVideoButton.setOnClickListener(this); // answer with video
		reject.setOnClickListener(this);

		contactPictureView.setClickable(true);
		contactPictureView.setFocusable(true);
		contactPictureView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ClientLog.e(LOG_TAG, "MAWI contact click");
				showVideoFull(call);
				// Returning false leaves the touch unconsumed. Because onTouch fires for every
				// touch event, showVideoFull is called repeatedly, but it returns early once the
				// layout is full.
				return false;
			}
		});
	}

	/**
	 * Return the number type with a lowercase first letter for embedding it
	 * in a sentence, unless the language is German or unknown
	 *
	 * @param number
	 *            the number type
	 * @return the number type to embed in the call state text
	 */
	private String getEmbeddedNumberTypeString(String number) {
		// Only the first two letters of the language code count; for example, "de" keeps "Mobile"
		// unchanged, while "en" turns it into "mobile".
		String lang = Locale.getDefault().getLanguage();

		// keep the number type unchanged if no language found or German
		if (lang == null || lang.length() < 2 || lang.substring(0, 2).equals("de"))
			return number;
		// Expects a non-empty number type; the caller in setCallTime passes one only after
		// checking that its length is above zero.
		return number.substring(0, 1).toLowerCase() + number.substring(1);
	}

	// hangup call
	void internalHangup(CallConnection displayCall) {

		// Ends the shown call. In callback mode it cancels the dialer's pending call and closes
		// the screen; without a call it only closes the screen. Otherwise it undoes mute, may
		// count a missed call, stops outgoing video, has the engine hang up by CID, and closes the
		// screen once VoipEngine reports no call present.
		ClientLog.d(LOG_TAG, "internalHangup()... displayCall=" + displayCall);
		if (displayCall != null)
			ClientLog.d(LOG_TAG, "internalHangup()... cid=" + displayCall.CID + " state=" + displayCall.mcallState
					+ " number=" + displayCall.mContactName);

		// Callback mode returns here, before any access to the engine.
		if ((mCallScreenActivity != null) && (mCallScreenActivity.mRequiresVoipEngine == false)) {
			mCallModeText.setText(R.string.dialer_call_cancelled);
			ModuleManager.getModuleManager().getDialerInterface().cancelCall();
			CallScreenActivity csa = CallScreenActivity.getCallScreenInstance();
			if (csa != null)
				csa.closeActivity();

			return;
		}

		if (displayCall == null) {
			ClientLog.e(LOG_TAG, "internalHangup: no displayCall");
			CallScreenActivity csa = CallScreenActivity.getCallScreenInstance();
			if (csa != null)
				csa.closeActivity();
			return;
		}

		// Before Hangup Disable the mute or unmute
		if (displayCall.isMute())
			displayCall.setMuteUnMute();

		ClientLog.i(LOG_TAG, "displayCall.getTime():" + displayCall.getTime());
		ClientLog.i(LOG_TAG, "displayCall.mcallState:" + displayCall.mcallState);

		// Counts as missed when the call is still RINGING, or was RINGING right before moving to
		// DISCONNECTED or DISCONNECTING; for example, RINGING to DISCONNECTING counts, while
		// CONNECTED to DISCONNECTING does not.
		if (displayCall.mcallState == State.RINGING
				|| ((displayCall.prevState == State.RINGING) && ((displayCall.mcallState == State.DISCONNECTED)
						|| (displayCall.mcallState == State.DISCONNECTING)))) {
			// this is a missed call if the call was ringing but not connected
			// note: only increment the missed call counter if the call was not
			// answered elsewhere
			ClientLog.d(LOG_TAG, "Missed call");
			if (displayCall != null && !displayCall.isAnsElsewhere)
				Data.getCallLogs().incrementLocalMissedCalls();
		}

		// Sending and preview are stopped before the hangup, and only when video was being sent.
		if (mVideoControl != null && mVideoControl.isSendingVideo()) {
			mVideoControl.stopSendingVideo();
			mVideoControl.stopPreview();
		}

		mVoipEngine.delayedQueryCallLogs();
		
		if (mVoipEngine != null)
			mVoipEngine.hungupCall(displayCall.CID);
		else
			ClientLog.e(LOG_TAG, "internalHangup: no voip engine");

		// isCallPresent is a static engine flag; while another call remains, the screen stays
		// open.
		if (!VoipEngine.isCallPresent) {
			ClientLog.d(LOG_TAG, "Closing the Incall Screen...");
			CallScreenActivity.getCallScreenInstance().closeActivity();
		}

	}

	// called when the video button is clicked
	public void videoButtonClicked(CallConnection call) {
		// Toggles outgoing video. When not sending, it shows the overlay, sizes the remote texture
		// from the root width and mRatioRemote, starts the preview and sending, and opens the full
		// video layout. When already sending, it stops both.
		ClientLog.i(LOG_TAG, "videoButtonClicked");
		
		if (mVideoControl == null) {
			ClientLog.e(LOG_TAG, "videoButtonClicked: no videoControl instance");
			return;
		}
		if (!mVideoControl.isSendingVideo()) {
			mVideoFullLayout.setVisibility(View.VISIBLE);

			int width = mRootView.getMeasuredWidth();
			// For example, a 1080 px wide root with a ratio of 0.75 gives a 1080x810 remote
			// texture.
			int height = Math.round(width * mRatioRemote);
			ViewGroup.LayoutParams params = mRemoteTexture.getLayoutParams();
			ClientLog.i(LOG_TAG, "videoButtonClicked: set remote " + width + "," + height + " - was " + params.width + "x"
					+ params.height);
			params.width = width;
			params.height = height;

			mVideoControl.startPreview();
			mVideoControl.startSendingVideo();			

			showVideoFull(call);
		} else {
			mVideoControl.stopSendingVideo();
			mVideoControl.stopPreview();
		}
	}

	/**
	 * Fix the layout so it is displayed in the correct state
	 */
	public void prepareVideoLayout() {
		// Makes the overlay visible while scaling the remote layout to zero, so it is present but
		// not seen until videoOnAnimation restores its scale to 1.
		ClientLog.d(LOG_TAG, "prepareVideoLayout");
		mVideoFullLayout.setVisibility(View.VISIBLE);
		mRemoteLayout.setScaleX(0);
		mRemoteLayout.setScaleY(0);
	}

	public void showVideoFull(CallConnection call) {
		// Switches to full video. It turns off the proximity setting of the ringer's audio
		// control, shows the preview only while VideoControl previews, and shows either the remote
		// view or, without received video, the name and picture overlay. It then aligns the
		// preview with the orientation and animates over 250 ms.
		ClientLog.i(LOG_TAG, "showVideoFull " + mVideoViewIsFull);
		if (mVideoViewIsFull)
			return;
		Ringer ringer = Ringer.mRinger;
		if (ringer != null) {
			AudioControl audioControl = Ringer.mRinger.getAudioControl();
			if (audioControl != null)
				audioControl.setProximity(false);
		}
		// Orientation follows the sensor while video is full; at the end of videoOffAnimation it
		// is set to NOSENSOR again, except on UC1000 devices and tablets.
		CallScreenActivity.getCallScreenInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		mVideoViewIsFull = true;
		count++;
		if (mVideoControl != null) {
			ClientLog.i(LOG_TAG, "isPreview=" + mVideoControl.isPreview());
			mPreviewLayout.setVisibility(mVideoControl.isPreview() ? View.VISIBLE : View.INVISIBLE);
			mRemoteLayout.setVisibility(View.GONE);
			mRemoteLayout.setVisibility(call.isReceivingVideo ? View.VISIBLE : View.GONE);
			contactNameOrNumberVideo.setVisibility(call.isReceivingVideo ? View.GONE : View.VISIBLE);
			contactPictureViewVideo.setVisibility(call.isReceivingVideo ? View.GONE : View.VISIBLE);
		}
		setPreviewRotation(mRootView.getWidth() > mRootView.getHeight());
		videoOnAnimation(VIDEO_ANIMATION_DURATION);
	}

	public int count = 1;

	/**
	 * Reverses showVideoFull: it turns proximity back on and animates back to the contact picture
	 * over 250 ms. Returns early when not in full video.
	 */
	public void hideVideoFull() {
		ClientLog.i(LOG_TAG, "hideVideoFull");
		if (!mVideoViewIsFull)
			return;

		mVideoViewIsFull = false;
		if (Ringer.mRinger != null)
			Ringer.mRinger.getAudioControl().setProximity(true);
		videoOffAnimation(VIDEO_ANIMATION_DURATION);
	}

	/**
	 * Shows the keypad's end/hide row and hides both deflection frames; stateConnected keeps this
	 * child selected on later updates, so the row stays until keypadHide is pressed.
	 */
	public void onKeypadOpened() {
		ClientLog.d(LOG_TAG, "onKeypadOpened");
		((ViewFlipper) mRootView.findViewById(R.id.inCallPanel)).setDisplayedChild(FLIPPER_KEYPAD_END);
		messageRejectLayout.setVisibility(View.GONE);
		voicemailRejectLayout.setVisibility(View.GONE);
	}

	// set contact name and number
	private void setContactNameOrNumber(CallConnection displayCall) {
		// Fills the name, subtitle and third-party texts for the shown call. A local conference
		// stacks both call names on the left with the time aligned right. Otherwise the subtitle
		// shows forward, queue or conference info, in that priority, and the contact picture is
		// refreshed.
		ClientLog.d(LOG_TAG, " setContactNameOrNumber...");
		ContactNameOrNumber.setText(displayCall.mContactName);
		contactNameOrNumberVideo.setText(displayCall.mContactName);

		if (displayCall.isInLocalConference) {

			// Change callTime -> Conference Time and position right align
			ImageView callTypeImage = mRootView.findViewById(R.id.callTypeImage);
			callTypeImage.setVisibility(View.GONE);

			LayoutParams rlTimeParam = (LayoutParams) CallTime.getLayoutParams();
			// addRule with 1 turns ALIGN_PARENT_RIGHT on and the else branch passes 0 to turn it
			// off, because rules stay on the reused LayoutParams between updates.
			rlTimeParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			CallTime.setLayoutParams(rlTimeParam);

			// Show the name at the top for Conference with margin Top
			LayoutParams rlParam1 = (LayoutParams) ContactNameOrNumber.getLayoutParams();
			ContactNameOrNumber.setGravity(Gravity.LEFT);
			rlParam1.setMargins(15, 19, 0, 0);
			ContactNameOrNumber.setLayoutParams(rlParam1);

			contactDisplay.setVisibility(View.GONE);

			// show the name of the other conference call as the second name
			LayoutParams rlParam2 = (LayoutParams) ContactNameOrNumber2.getLayoutParams();
			// The second name comes from the engine's conference partner for this CID.
			ContactNameOrNumber2.setText(mVoipEngine.getConfCall(displayCall.CID).mContactName);
			ContactNameOrNumber2.setVisibility(View.VISIBLE);
			CallTypeView.setVisibility(View.VISIBLE);
			rlParam2.setMargins(15, 8, 0, 0);
			ContactNameOrNumber2.setLayoutParams(rlParam2);

		} else {
			LayoutParams rlTimeParam = (LayoutParams) CallTime.getLayoutParams();
			rlTimeParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			CallTime.setLayoutParams(rlTimeParam);

			ContactNameOrNumber2.setVisibility(View.GONE);
			CallTypeView.setVisibility(View.GONE);
			// The first non-empty source wins; for example, a call with both forward and queue
			// info shows only "forwarded from" with the forward info.
			if (displayCall.getForwardInfo().length() > 0) {
				contactDisplay.setText("forwarded from " + displayCall.getForwardInfo());
				contactDisplay.setVisibility(View.VISIBLE);
			} else if (displayCall.getCallQueueInfo().length() > 0) {
				contactDisplay.setText("via call queue " + displayCall.getCallQueueInfo());
				contactDisplay.setVisibility(View.VISIBLE);
			} else if (displayCall.isConference()) {
				contactDisplay.setText("Conference call");
				contactDisplay.setVisibility(View.VISIBLE);
			} else {
				contactDisplay.setVisibility(View.GONE);
			}

			ContactNameOrNumber.setGravity(Gravity.CENTER_HORIZONTAL);
			displayContactPicture(displayCall);

			// A name equal to "anonymous" in any letter case is replaced by the localized
			// anonymous text, and the time line shows the unknown label.
			if (displayCall.mContactName.equalsIgnoreCase("anonymous")) {
				ContactNameOrNumber.setText(getString(R.string.calllog_anonymous));
				contactNameOrNumberVideo.setText(getString(R.string.calllog_anonymous));
				CallTime.setText(getString(R.string.calllog_unknown));
			}
		}
		// Null or empty info hides the matching text view.
		displayCallInfo3rdParty(mText1_3rdParty, displayCall.callInfo1);
		displayCallInfo3rdParty(mText2_3rdParty, displayCall.callInfo2);
		mDtmfDigits.setText(displayCall.dtmfDigitsReceived);

		// if the call type image is displayed, align name and time right of it
		ImageView callTypeImage = mRootView.findViewById(R.id.callTypeImage);
		ClientLog.d(LOG_TAG, " callTypeImage.getVisibility() =  " + callTypeImage.getVisibility());
		// displayContactPicture makes the type image visible for CSTA calls; whenever it is
		// visible, name and time are placed to its right and left-aligned.
		if (callTypeImage.getVisibility() == View.VISIBLE) {
			LayoutParams rlParam1 = (LayoutParams) ContactNameOrNumber.getLayoutParams();
			rlParam1.addRule(RelativeLayout.RIGHT_OF, R.id.callTypeImage);
			rlParam1.setMargins(15, 19, 0, 0);
			ContactNameOrNumber.setGravity(Gravity.LEFT);
			ContactNameOrNumber.setLayoutParams(rlParam1);

			LayoutParams rlTimeParam = (LayoutParams) CallTime.getLayoutParams();
			rlTimeParam.addRule(RelativeLayout.RIGHT_OF, R.id.callTypeImage);
			rlTimeParam.setMargins(15, 10, 6, 12);
			CallTime.setGravity(Gravity.LEFT);
			CallTime.setLayoutParams(rlTimeParam);
		}
	}

	/**
	 * Renders one third-party text with bold, italic and underline spans covering the whole
	 * string. A colour of -1 keeps the view's current colour; for example, text_color -1 with a
	 * black text_bgcolor changes only the background.
	 */
	private void displayCallInfo3rdParty(TextView tv, CallInfo3rdParty callInfo3rdParty) {

		if (callInfo3rdParty != null && callInfo3rdParty.text.length() > 0) {
			SpannableString spanString = new SpannableString(callInfo3rdParty.text);

			if (callInfo3rdParty.text_bold)
				spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanString.length(), 0);
			if (callInfo3rdParty.text_italic)
				spanString.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, spanString.length(), 0);
			if (callInfo3rdParty.text_underline)
				spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

			tv.setText(spanString);
			tv.setGravity(callInfo3rdParty.text_gravity);

			if (callInfo3rdParty.text_color != -1)
				tv.setTextColor(callInfo3rdParty.text_color);
			if (callInfo3rdParty.text_bgcolor != -1)
				tv.setBackgroundColor(callInfo3rdParty.text_bgcolor);

			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	// update the call time and state text
	private void setCallTime(CallConnection displayCall) {
		// Writes the time line: recording time in red, call time in the theme's grey, or
		// conference time. For dialing or ringing calls it adds the contact's number type. Returns
		// early when detached, since getString needs an attached fragment.
		ClientLog.d(LOG_TAG, " setCallTime...");
		if (getActivity() == null) {
			ClientLog.w(LOG_TAG, "setCallTime ignored (not attached to activity");
			return;
		}

		if (displayCall.isInLocalConference == false) {
			if (displayCall.isRecording()) {
				ClientLog.d(LOG_TAG, " recording.. color: RED");
				CallTime.setText(getString(R.string.call_recording) + " " + displayCall.getRecordingTime());
				CallTime.setTextColor(Color.RED);
			} else {
				CallTime.setText(displayCall.getTime());
				FragmentActivity context = getActivity();
				if (context != null) {
					if (UserInfo.getTheme() == 1)
						CallTime.setTextColor(ContextCompat.getColor(context, R.color.light_grey));
					else
						CallTime.setTextColor(ContextCompat.getColor(context, R.color.grey));
				}
				ClientLog.d(LOG_TAG, "NOT recording.. color: WHITE");
			}
		} else {
			CallTime.setText(displayCall.getConfTime());
			ImageView callTypeImage = mRootView.findViewById(R.id.callTypeImage);
			callTypeImage.setVisibility(View.GONE);
		}

		if (displayCall.isInLocalConference == false) {
			// While dialing, the number type is appended to the time text with the ellipsis; for
			// example, "Mobile" in English becomes the time text, a space, "mobile" and the
			// ellipsis string. While ringing, the number type replaces the time text.
			if (displayCall.mcallState == State.DIALING || displayCall.mcallState == State.RINGING) {
				// show the number type of a known contact
				Contact contact = Data.getAddressBook().getContactByNumber(displayCall.mContactNumber);
				String numberType = "";
				if (contact != null) {
					// For a conference call the contact's name is shown after "from" instead of a
					// number type.
					if (displayCall.isConference()) {
						numberType = "from " + contact.getFullName();
					} else {
						PhoneNumber phoneNumber = contact.getPhoneNumber(displayCall.mContactNumber);
						if (phoneNumber != null)
							numberType = phoneNumber.getLanguageString();
					}
					// Caches the looked-up contact on the call.
					displayCall.mContact = contact;
				}

				if (displayCall.mcallState == State.DIALING) {
					if (numberType.length() > 0)
						CallTime.setText(CallTime.getText().toString() + " " + getEmbeddedNumberTypeString(numberType)
								+ getString(R.string.call_state_ellipsis));
					else
						CallTime.setText(CallTime.getText().toString() + getString(R.string.call_state_ellipsis));
				} else if (numberType.length() > 0) {
					CallTime.setText(numberType);
				}
			}

			if (displayCall.mContactName.equalsIgnoreCase("anonymous")) {
				ContactNameOrNumber.setText(getString(R.string.calllog_anonymous));
				contactNameOrNumberVideo.setText(getString(R.string.calllog_anonymous));
				CallTime.setText(getString(R.string.calllog_unknown));
			}
		}
	}

	/**
	 * Called by the timer to update the call time
	 */
	public Handler mHandler = new Handler() {
		// Created at fragment construction with the no-argument Handler constructor, so messages
		// run on that thread's looper. what 10 only logs, 11 forwards the engine's Bluetooth state
		// to the action fragment, and any other value is a timer tick that rewrites the time for a
		// CONNECTED or HOLDING active call.
		public void handleMessage(Message msg) {
			if (msg.what == 10) {
				if (ModuleManager.getModuleManager().getDialerInterface() != null) {
					ClientLog.i(LOG_TAG, "Not triggering callLog refresh anymore");
				}
			} else if (msg.what == 11) {
				// bluetooth state changed
				if (mCallScreenActionFragment != null && mVoipEngine != null) {
					mCallScreenActionFragment.onBluetoothStateChanged(mVoipEngine.isbtOn());
				}

			} else {
				CallConnection displayCall = null;
				if (mVoipEngine != null) {
					displayCall = mVoipEngine.getActiveCall();
				}
				if (displayCall == null) {
					ClientLog.d(LOG_TAG, "handleMessage: Call is null...");
					return;
				}

				if (displayCall.mcallState != State.CONNECTED && displayCall.mcallState != State.HOLDING) {
					return;
				}

				// Ticks are applied when no foreground service is used, or otherwise only while
				// the screen is on.
				if (!AppUtility.useForegroundService() || MobileClientServiceDeprecated.isScreenOn()) {

					// CallTime is null until setViewsById has run, so ticks before that are
					// dropped.
					if (CallTime == null) {
						return;
					}
					if (displayCall.isInLocalConference == false) {

						if (displayCall.isRecording()) {
							CallTime.setText(getString(R.string.call_recording) + " " + displayCall.getRecordingTime());
						} else {
							CallTime.setText(displayCall.getTime());
						}
					} else {
						CallTime.setText(displayCall.getConfTime());
					}
				}
			}
		}
	};

	/**
	 * Display the updates on the views
	 */
	public void updateViews() {
		// Central refresh. It picks the shown call, toggles the conference fragment, refreshes
		// name and time, switches the button panel by call state, syncs the video views and
		// notifies the action fragment. In engine mode it returns without changes when no call is
		// active.
		ClientLog.d(LOG_TAG, "MAWI updateViews: Enter....");
		CallConnection displayCall;

		if (mCallScreenActivity.mRequiresVoipEngine) {
			displayCall = mVoipEngine.getActiveCall();
			if (displayCall == null) {
				ClientLog.d(LOG_TAG, "Call does not exit or null...");
				return;
			}
			ClientLog.i(LOG_TAG, "updateViews: cid=" + displayCall.CID + " state=" + displayCall.mcallState
					+ " number=" + displayCall.mContactNumber);

		} else {
			// callback or callthrough call without VoIP engine
			displayCall = mCallbackCall;
		}

		// show the conference fragment for conference calls with a session key
		mCallScreenActivity.showHideConferenceFragment(
				displayCall.isConference() && !displayCall.getConference().getSessionKey().isEmpty());

		// Name first, then time; setCallTime may overwrite the name views again for anonymous
		// callers.
		setContactNameOrNumber(displayCall);
		// Update the Time in the Call
		setCallTime(displayCall);

		// DIALING shows the end button and, in engine mode, adds the action fragment after 800 ms.
		// RINGING shows answer/reject and removes the fragment. CONNECTED and HOLDING add it at
		// once before switching the panel.
		if (displayCall.mcallState == State.DIALING) {
			stateDialing();
			if (mCallScreenActivity.mRequiresVoipEngine)
				showCallActionFragment(800);
		} else if (displayCall.mcallState == State.RINGING) {
			stateRinging();
			hideCallActionFragment();
		} else if (displayCall.mcallState == State.CONNECTED || displayCall.mcallState == State.HOLDING) {
			showCallActionFragment(0);
			stateConnected(displayCall);
		} else if (displayCall.mcallState == State.ANSWERING || displayCall.mcallState == State.DISCONNECTED
				|| displayCall.mcallState == State.DISCONNECTING) {
			// no view changes for these states
		}

		if (displayCall != null && mVideoControl != null) {
			// The payload and quality text is only filled on UC1000 devices.
			if (AppUtility.isUC1000() || AppUtility.isUC1000_Tablet())
				mVideoPayloadText.setText(displayCall.getVideoPayloadString() + " " + UserInfo.getVideoQuality());
		}
		
		if (mVideoControl != null) {
			ClientLog.e(LOG_TAG, "MAWI: updateView video rx=" + displayCall.isReceivingVideo);
			// The remote view follows whether video is received; in full video mode the name and
			// picture overlay take its place when nothing is received.
			mRemoteLayout.setVisibility(displayCall.isReceivingVideo ? View.VISIBLE : View.GONE);
			if (mVideoViewIsFull) {
				// display the contact picture if there is no video
				contactNameOrNumberVideo.setVisibility(displayCall.isReceivingVideo ? View.GONE : View.VISIBLE);
				contactPictureViewVideo.setVisibility(displayCall.isReceivingVideo ? View.GONE : View.VISIBLE);
			}
		}
		if (mCallScreenActionFragment != null)
			mCallScreenActionFragment.onCallStateChanged();

		updateConferenceViews();
	}
	
	/**
	 * Handle conferences
	 */
	public void updateConferenceViews() {
		// For a connected conference call with a session key, adds the conference fragment and
		// shows the meeting name in place of the contact name. Any connected conference call also
		// updates the conference fragment. Callback mode does nothing here.
		ClientLog.i(LOG_TAG, "updateConferenceViews");
		if (mCallScreenActivity.mRequiresVoipEngine) {
			CallConnection displayCall = mVoipEngine.getActiveCall();
			if (displayCall == null) {
				ClientLog.d(LOG_TAG, "Call does not exit or null...");
				return;
			}
			if (displayCall.isConference() && displayCall.isConnected()) {
				Conference conf = displayCall.getConference();
				if (conf != null && !conf.getSessionKey().isEmpty()) {		
					mCallScreenActivity.addConferenceFragment();
					
					if (AppUtility.isUC1000()) {
						// On UC1000 the conference text is pushed down by fifteen blank lines.
						mConferenceText.setText("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" + conf.getString());
					}
					ContactNameOrNumber.setText(conf.getMeeting().getName());
				}
				mCallScreenActivity.updateConfFragment();
			}
		}
	}

	// called when a video fragment is removed from the stack
	void onVideoFragmentRemoved() {
		ClientLog.i(LOG_TAG, "onVideoFragmentRemoved");

	}

	// Set the view depending on mcallState
	private void stateDialing() {
		// Hides the deflection frames and shows the end button. Without an engine, the mode text
		// says whether a callback or a callthrough was started, and when it is neither, the screen
		// is closed.
		ClientLog.d(LOG_TAG, "stateDialing: Enter....");

		voicemailRejectLayout.setVisibility(View.GONE);
		messageRejectLayout.setVisibility(View.GONE);

		((ViewFlipper) mRootView.findViewById(R.id.inCallPanel)).setDisplayedChild(FLIPPER_END);

		endCall.setEnabled(true);

		if (!mCallScreenActivity.mRequiresVoipEngine) {
			// no VoipEngine executing the call, but we have called the number
			// using callback or callthrough
			mCallModeText.setVisibility(View.VISIBLE);
			if (mCallScreenActivity.mIsCallback)
				mCallModeText.setText(R.string.callback_initiated);
			else if (mCallScreenActivity.mIsCallthrough)
				mCallModeText.setText(R.string.callthrough_initiated);
			else {
				CallTime.setText(R.string.call_end_status_ok);
				mCallScreenActivity.closeActivity();
				mCallModeText.setText(R.string.voip_module_not_registered_err_text);
			}
		}
	}

	// Set the view depending on mcallState
	private void stateRinging() {
		// Shows answer/reject, plus the answer-with-video button only when the call offers video
		// and the server has VIDEO. The deflection frames are first made visible for VoIP calls,
		// then re-checked against server feature, SIM slot and device type, so the later checks
		// decide what stays visible.
		ClientLog.d(LOG_TAG, "stateRinging: Enter....");
		CallConnection displayCall = mVoipEngine.getActiveCall();

		((ViewFlipper) mRootView.findViewById(R.id.inCallPanel)).setDisplayedChild(FLIPPER_ANSWER_REJECT);

		if (displayCall != null && displayCall.mCallType == CallType.VOIP) {
			messageRejectLayout.setVisibility(View.VISIBLE);
			voicemailRejectLayout.setVisibility(View.VISIBLE);
		}

		answer.setEnabled(true);
		// show the answer with video button if the call has video and the
		// server supports it
		boolean showAnswerVideoButton = false;
		if (displayCall != null && displayCall.hasVideo()) {
			if (ServerInfo.isServerFeatureAvailable("VIDEO")) {
				showAnswerVideoButton = true;
			}
		}
		answerVideoButton.setVisibility(showAnswerVideoButton ? View.VISIBLE : View.GONE);
		reject.setEnabled(true);

		// VoiceMail
		if (ServerInfo.isServerFeatureAvailable("VOICEMAIL_CFUTARGET") && displayCall != null
				&& displayCall.mCallType == CallType.VOIP) {
			voicemailRejectLayout.setOnClickListener(this);
			voicemailRejectLayout.setVisibility(View.VISIBLE);
		} else {
			voicemailRejectLayout.setVisibility(View.GONE);
		}

		// Message
		if (ModuleManager.getModuleManager().getAppInterface().getSimSlotAvailability() && displayCall != null
				&& displayCall.mCallType == CallType.VOIP && !AppUtility.isDeskphone()) {
			messageRejectLayout.setOnClickListener(this);
			messageRejectLayout.setVisibility(View.VISIBLE);
			messageRejectLayout.setEnabled(true);
		} else {
			messageRejectLayout.setVisibility(View.GONE);
		}
	}

	// Set the view depending on mcallState
	private void stateConnected(CallConnection displayCall) {
		// Hides the deflection frames and shows the end button unless the keypad row is up. For
		// VoIP calls it switches to the small placeholder, and for a single call with video it
		// adopts the received aspect ratio and may open full video.
		ClientLog.d(LOG_TAG, "stateConnected: Enter....");

		voicemailRejectLayout.setVisibility(View.GONE);
		messageRejectLayout.setVisibility(View.GONE);

		ViewFlipper flipper = mRootView.findViewById(R.id.inCallPanel);
		if (flipper.getDisplayedChild() != FLIPPER_KEYPAD_END)
			flipper.setDisplayedChild(FLIPPER_END);

		if (mCallType == CallType.VOIP) {

			ClientLog.i(LOG_TAG, "XXXXX: hasVideo=" + displayCall.hasVideo() + " video stream: id="
					+ displayCall.videoWindowId + "/" + displayCall.videoPerceivedState + " screen share: id="
					+ displayCall.screenShareWindowId + "/" + displayCall.screenSharePerceivedState);

			if (VoipEngine.hasMultipleCalls) {
				contactPictureView.setVisibility(View.GONE);
				contactPicturePlaceholderBig.setVisibility(View.GONE);
				contactPicturePlaceholderSmall.setVisibility(View.VISIBLE);
			} else {
				contactPicturePlaceholderBig.setVisibility(View.GONE);
				contactPicturePlaceholderSmall.setVisibility(View.VISIBLE);
				if (displayCall.hasVideo()) {

					ClientLog.i(LOG_TAG, "MAWI stateConnected: call has video");

					int width = displayCall.mVideoRxSize[0];
					int height = displayCall.mVideoRxSize[1];
					// A zero dimension means no frame size is known yet; the method stops before
					// the ratio would become infinite or undefined.
					if (width == 0 || height == 0)
						return;

					// mRatioRemote starts at 0.75; for example, a 1280x720 stream gives 720/1280 =
					// 0.5625. A changed ratio is stored and, in full mode, applied at once without
					// animation.
					float newRatio = ((float) height) / width;
					ClientLog.e(LOG_TAG, "MAWI: video " + width + "x" + height + " ratio=" + newRatio);

					if (newRatio != mRatioRemote) {
						// if size of incoming video changed, force relayout
						mRatioRemote = newRatio;
						if (mVideoViewIsFull) {
							videoOnAnimation(0);
						}
					}

					// Full video opens automatically only when not already full and not sending
					// video; since showVideoFull sets mVideoViewIsFull, later connected updates
					// skip this block.
					if (!mVideoViewIsFull && !VideoControl.getInstance().isSendingVideo()) {
						showVideoFull(displayCall);
						mVideoFullLayout.setVisibility(View.VISIBLE);
						videoOnAnimation(VIDEO_ANIMATION_DURATION);
					}
				}
			}
		}
	}

	/**
	 * Entry for outside state updates. In engine mode it closes the screen when no call remains
	 * and re-attaches the timer handler when the call lacks one, then refreshes through
	 * updateViews.
	 */
	protected void updateIncallUI() {
		ClientLog.d(LOG_TAG, "updateIncallUI");
		CallConnection displayCall;

		if (mCallScreenActivity.mRequiresVoipEngine) {
			displayCall = mVoipEngine.getActiveCall();
			if (displayCall == null) {
				ClientLog.d(LOG_TAG, "Call does not exit or null...");
				CallScreenActivity csa = CallScreenActivity.getCallScreenInstance();
				if (csa != null)
					csa.closeActivity();

				return;
			}
			ClientLog.i(LOG_TAG, "updateIncallUI: cid=" + displayCall.CID + " state=" + displayCall.mcallState
					+ " number=" + displayCall.mContactNumber);

			if (!displayCall.isCallHandlerAvaialable())
				displayCall.setTimerHandler(mHandler);
		}

		updateViews();
	}

	// answer call.
	boolean internalAnswerCall(boolean withVideo) {
		// Shrinks the contact picture over 600 ms without a fade, records on the call whether it
		// is answered with video, and has the engine answer by CID. Returns false only when no
		// call is active.
		ClientLog.d(LOG_TAG, "internalAnswerCall withVideo=" + withVideo);
		CallConnection displayCall = mVoipEngine.getActiveCall();
		if (displayCall == null) {
			ClientLog.d(LOG_TAG, "Call does not exit or null...");
			return false;
		}

		scaleContactPicture(contactPictureView, 600, false);

		displayCall.answeredWithVideo = withVideo;
		mVoipEngine.answerCall(displayCall.CID);

		ClientLog.d(LOG_TAG, "internalAnswerCall: Exit");
		return true;
	}

	/**
	 * Adds the action fragment at most once. The field is assigned at once, even for a delayed
	 * commit, so a second call within the delay returns early. commitAllowingStateLoss does not
	 * throw after the activity state was saved, and the delayed commit is skipped if the fragment
	 * is detached by then.
	 */
	private void showCallActionFragment(int delay) {
		ClientLog.d(LOG_TAG, "showCallActionFragment delay=" + delay);
		if (mCallScreenActionFragment != null) {
			ClientLog.e(LOG_TAG, "showCallActionFragment: already shown");
			return;
		}
		mCallScreenActionFragment = new CallScreenActionFragment();
		final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		if (delay == 0)
			fragmentManager.beginTransaction().replace(R.id.inCallActionFragment, mCallScreenActionFragment)
					.commitAllowingStateLoss();
		else {
			Runnable createFragmentTask = new Runnable() {
				public void run() {
					ClientLog.d(LOG_TAG, "delayed fragment commit");
					if (getActivity() != null) {
						fragmentManager.beginTransaction()
								.replace(R.id.inCallActionFragment, mCallScreenActionFragment)
								.commitAllowingStateLoss();
					}
				}
			};
			new Handler().postDelayed(createFragmentTask, delay);
		}
	}

	/**
	 * Removes the action fragment and clears the field, so showCallActionFragment can add a new
	 * one later.
	 */
	private void hideCallActionFragment() {
		ClientLog.d(LOG_TAG, "hideCallActionFragment");

		if (mCallScreenActionFragment != null) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(mCallScreenActionFragment).commit();
			mCallScreenActionFragment = null;
		}
	}

	/**
	 * Sends the active call to voicemail by CID; does nothing without an engine or an active call.
	 */
	private void onClickVoiceMail() {
		ClientLog.d(LOG_TAG, "onClickVoiceMail");
		if (mVoipEngine != null) {
			CallConnection activeCall = mVoipEngine.getActiveCall();
			if (activeCall == null)
				return;
			mVoipEngine.sendToVoiceMail(activeCall.CID);
			// disable the message option once the call was sent to voicemail
			messageRejectLayout.setEnabled(false);
		}
	}

	/**
	 * Lists the call's phone numbers in a single-choice dialog. Picking one opens the SMS composer
	 * addressed to that number and then hangs up the call. Any exception is logged and swallowed,
	 * leaving the call as it was.
	 */
	private void onClickMessage() {

		ClientLog.d(LOG_TAG, "onClickMessage");
		try {
			HashMap<String, String> phoneNumbers = new HashMap<String, String>();
			CallConnection displayCall = mVoipEngine.getActiveCall();
			if (displayCall!= null) {
				phoneNumbers.putAll(displayCall.getPhoneNumbers());
			}

			if (phoneNumbers.size() == 0) {
				Utilities.showToast(R.string.target_number_not_available);
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
			int index = 0;
			// Items follow the HashMap's key order, which is unspecified; null numbers become
			// empty entries.
			final CharSequence[] items = new CharSequence[phoneNumbers.keySet().size()];
			for (String target : phoneNumbers.keySet()) {
				String number = phoneNumbers.get(target);
				if (number != null) {
					items[index] = number;
				} else {
					items[index] = "";
				}
				ClientLog.d(LOG_TAG, "items[" + index + "]=" + items[index]);
				index++;
			}

			builder.setTitle(R.string.deflect_call_to_message_title);
			// -1 leaves no item checked at first; the listener captures displayCall, the call
			// active when the dialog opened.
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.setType("vnd.android-dir/mms-sms");
					sendIntent.putExtra("address", items[item]);
					startActivity(sendIntent);

					updateCallScreenOnHangup(MobileClientApp.getInstance().getString(R.string.call_state_ending));
					internalHangup(displayCall);
				}
			});

			ClientLog.v(LOG_TAG, "onClickMessage 4");
			AlertDialog deflectMessageDialog = builder.create();
			ClientLog.v(LOG_TAG, "onClickMessage 5");
			deflectMessageDialog.show();
			ClientLog.v(LOG_TAG, "onClickMessage 6");
		} catch (Exception e) {
			ClientLog.e(LOG_TAG, "onClickMessage() Exception : " + e.getMessage());
		}
	}

	// Implement View.OnClickListener callbacks
	@Override
	public void onClick(View v) {

		// Dispatches on the id of the clicked view.
		ClientLog.v(LOG_TAG, "onClick()...");
		switch (v.getId()) {
		case R.id.answerButton:
			internalAnswerCall(false);
			break;
		case R.id.answerVideoButton:
			// Answering with video also opens the video fragment for the active call.
			internalAnswerCall(true);
			CallScreenActivity.getCallScreenInstance().showVideoFragment(mVoipEngine.getActiveCall(),0);
			break;
		case R.id.VoicemailFrame:
			onClickVoiceMail();
			break;
		case R.id.MessageFrame:
			onClickMessage();
			break;
		case R.id.rejectButton:
			ClientLog.d(LOG_TAG, "reject End pressed");
		// There is no break after the reject log, so reject continues into this case and shares
		// the hangup path with the two end buttons.
		case R.id.keypadEnd:
		case R.id.endButton:
			if (v.getId() != R.id.rejectButton)
				ClientLog.d(LOG_TAG, "End pressed");

			// Reset the layout
			updateCallScreenOnHangup(MobileClientApp.getInstance().getString(R.string.call_state_ending));

			CallConnection displayCall = null;

			// With no active engine call the screen is closed here, and internalHangup then
			// receives null and closes it as well.
			if (mCallScreenActivity.mRequiresVoipEngine) {
				displayCall = mVoipEngine.getActiveCall();
				if (displayCall == null) {
					ClientLog.e(LOG_TAG, "No Call exist. Close InCall Screen");
					mCallScreenActivity.closeActivity();
				} else if (displayCall.hasVideo()) {
					// Clears the call's video flag before hanging up.
					displayCall.setHasVideo(false);
				}
			} else {
				displayCall = mCallbackCall;
			}
			internalHangup(displayCall);
			break;
		// Closes the keypad in the action fragment and returns the flipper to the plain end
		// button.
		case R.id.keypadHide:
			if (mCallScreenActionFragment != null)
				mCallScreenActionFragment.closeKeypad();
			((ViewFlipper) mRootView.findViewById(R.id.inCallPanel)).setDisplayedChild(FLIPPER_END);
			break;
		}
	}

	// on Hangup setting the CallScreen to initial mcallState
	protected void updateCallScreenOnHangup(final String callHangupText) {
		// Shows the hangup text on the time line in grey and restores the name/time layout for the
		// local-conference or the normal case, posting the work to the UI thread. Does nothing
		// when detached or in callback mode.
		if (getActivity() == null) {
			ClientLog.w(LOG_TAG, "updateCallScreenOnHangup without activity");
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				ClientLog.d(LOG_TAG, "updateCallScreenOnHangup....");

				if (mCallScreenActivity.mRequiresVoipEngine) {
					String callDisplay = callHangupText;
					// Only the ending text gets the ellipsis; any other hangup text is shown
					// unchanged.
					if (callHangupText.equals(getString(R.string.call_state_ending)))
						callDisplay += getString(R.string.call_state_ellipsis);
					CallTime.setText(callDisplay);

					FragmentActivity context = getActivity();
					int disabledTextColor = ContextCompat.getColor(context, R.color.grey);

					if (UserInfo.getTheme() == 1) {
						disabledTextColor = ContextCompat.getColor(context, R.color.light_grey);
					} else {
						disabledTextColor = ContextCompat.getColor(context, R.color.grey);
					}

					CallTime.setTextColor(disabledTextColor);

					CallConnection calldata = mVoipEngine.getActiveCall();

					if (calldata != null && calldata.isInLocalConference) {

						ImageView callTypeImage = mRootView.findViewById(R.id.callTypeImage);
						callTypeImage.setVisibility(View.GONE);

						LayoutParams rlTimeParam = (LayoutParams) CallTime.getLayoutParams();
						rlTimeParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
						CallTime.setLayoutParams(rlTimeParam);

						LayoutParams rlParam2 = (LayoutParams) ContactNameOrNumber2.getLayoutParams();
						ContactNameOrNumber2.setText(mVoipEngine.getConfCall(calldata.CID).mContactName);
						ContactNameOrNumber2.setVisibility(View.VISIBLE);
						rlParam2.setMargins(15, 8, 0, 0);
						ContactNameOrNumber2.setLayoutParams(rlParam2);

						LayoutParams rlParam1 = (LayoutParams) ContactNameOrNumber.getLayoutParams();
						ContactNameOrNumber.setGravity(Gravity.LEFT);
						rlParam1.setMargins(15, 19, 0, 0);
						ContactNameOrNumber.setLayoutParams(rlParam1);

						CallTypeView.setVisibility(View.VISIBLE);
					} else {
						LayoutParams rlTimeParam = (LayoutParams) CallTime.getLayoutParams();
						rlTimeParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
						CallTime.setLayoutParams(rlTimeParam);
						ContactNameOrNumber2.setVisibility(View.GONE);
						CallTypeView.setVisibility(View.GONE);
						ContactNameOrNumber.setGravity(Gravity.CENTER_HORIZONTAL);
					}

					// if call type is CSTA or the call type image is displayed,
					// align name and time right of the image
					ImageView callTypeImage = mRootView.findViewById(R.id.callTypeImage);
					// CSTA calls are aligned beside the type image even when the image is not
					// visible.
					if (mCallType == CallType.CSTA || callTypeImage.getVisibility() == View.VISIBLE) {
						LayoutParams rlParam1 = (LayoutParams) ContactNameOrNumber.getLayoutParams();
						rlParam1.addRule(RelativeLayout.RIGHT_OF, R.id.callTypeImage);
						rlParam1.setMargins(15, 19, 0, 0);
						ContactNameOrNumber.setGravity(Gravity.LEFT);
						ContactNameOrNumber.setLayoutParams(rlParam1);

						LayoutParams rlTimeParam = (LayoutParams) CallTime.getLayoutParams();
						rlTimeParam.addRule(RelativeLayout.RIGHT_OF, R.id.callTypeImage);
						rlTimeParam.setMargins(15, 10, 6, 12);
						CallTime.setGravity(Gravity.LEFT);
						CallTime.setLayoutParams(rlTimeParam);
					}
				}
			}
		});
	}

	/**
	 * Shows the call type image only for CSTA calls. For ringing, dialing or connected calls it
	 * shows the big picture, using the contact's bitmap or the default profile image for both the
	 * normal and the video picture. Outgoing calls not yet connected get a 1000 ms animation once
	 * per CID.
	 */
	private void displayContactPicture(CallConnection cc) {

		ClientLog.d(LOG_TAG, "displayContactPicture callstate=" + cc.mcallState);
		// if call type is CSTA then display the call type image
		ImageView callTypeImage = mRootView.findViewById(R.id.callTypeImage);
		callTypeImage.setVisibility(mCallType == CallType.CSTA ? View.VISIBLE : View.GONE);

		if (cc.mcallState == State.RINGING || cc.mcallState == State.DIALING || cc.mcallState == State.CONNECTED) {

			contactPictureView.setVisibility(View.VISIBLE);
			contactPicturePlaceholderBig.setVisibility(View.VISIBLE);
			contactPicturePlaceholderSmall.setVisibility(View.GONE);

			if (cc.mContact != null) {
				Bitmap bitmap = cc.mContact.getImageBitmap();
				if (bitmap != null) {
					contactPictureView.setImageBitmap(bitmap);
					contactPictureViewVideo.setImageBitmap(bitmap);
				} else {
					contactPictureView.setImageResource(R.drawable.user_profile_image);
					contactPictureViewVideo.setImageResource(R.drawable.user_profile_image);
				}
			} else {
				contactPictureView.setImageResource(R.drawable.user_profile_image);
				contactPictureViewVideo.setImageResource(R.drawable.user_profile_image);
			}

			// mAlreadyAnimated limits the animation to once per CID, and an empty CID never
			// animates.
			if (cc.CID.length() > 0 && cc.mcallState != State.CONNECTED && cc.mcallDir == CallDir.OUTGOING
					&& !mAlreadyAnimated.contains(cc.CID)) {
				mAlreadyAnimated.add(cc.CID);
				scaleContactPicture(contactPictureView, VIDEO_ANIMATION_DURATION * 4, true);
			}
		}
	}

	/**
	 * Shrinks the view to half size around its centre while moving it up. The translation goes
	 * from 30% to -30% of the view's own height, so a 200 px picture starts 60 px low and ends 60
	 * px high, and fillAfter keeps the end state. With animateAlpha it also fades from 0.2 to full
	 * opacity.
	 */
	private void scaleContactPicture(View v, int duration, boolean animateAlpha) {

		Animation scale = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		scale.setFillAfter(true);
		scale.setDuration(duration);

		Animation translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT,
				0f, Animation.RELATIVE_TO_SELF, 0.3f, Animation.RELATIVE_TO_SELF, -0.3f);
		translate.setDuration(duration);
		translate.setFillAfter(true);

		AnimationSet set = new AnimationSet(true);
		set.setFillEnabled(true);
		set.setFillAfter(true);
		set.addAnimation(scale);
		set.addAnimation(translate);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		if (animateAlpha) {
			AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1.0f);
			fadeIn.setDuration(duration);
			fadeIn.setFillAfter(true);
			set.addAnimation(fadeIn);
		}

		v.startAnimation(set);

		contactPicturePlaceholderBig.setVisibility(View.GONE);
		contactPicturePlaceholderSmall.setVisibility(View.VISIBLE);
	}

	/**
	 * Turn the layout into the video layout, animated over the given duration
	 * (not animated at all if duration is 0)
	 */
	private void videoOnAnimation(int duration) {
		// Returns early without video, since mPreviewLayout is then null.
		if (mPreviewLayout == null) {
			ClientLog.w(LOG_TAG, "videoOnAnimation without preview layout");
			return;
		}

		// show the remote view in full scale
		mRemoteLayout.setScaleX(1f);
		mRemoteLayout.setScaleY(1f);
		// The preview returns to full scale from the zero scale that videoOffAnimation leaves.
		mPreviewLayout.animate().scaleX(1f).scaleY(1f).setDuration(duration);

		// animate the border radius
		ObjectAnimator animation = ObjectAnimator.ofFloat(mRemoteLayout, "radius", 12f, 4f);
		// ObjectAnimator drives the "radius" property through a setRadius(float) on
		// mRemoteLayout's class, taking the corners from 12 down to 4.
		animation.setDuration(duration).start();

		// calculate the size of the remote render window
		int desiredRenderWidth = mRootView.getMeasuredWidth();
		// The render width starts as the root width, and is derived from the height when the
		// matching height would not fit. For example, a 1920x1080 root at 0.5625 keeps 1920 (1920
		// * 0.5625 = 1080), while at 0.75 it gets 1080 / 0.75 = 1440.
		if (Math.round(desiredRenderWidth * mRatioRemote) > mRootView.getMeasuredHeight()) {
			// calculate the width from the height in case the desired
			// height does not fit the screen height
			desiredRenderWidth = Math.round((float) mRootView.getMeasuredHeight() / mRatioRemote);
		}

		// calculate the new position of the remote rendering window
		float newX = 0;
		float newY = 0;
		// A narrower window is centred horizontally, for example (1920 - 1440) / 2 = 240;
		// otherwise it is centred vertically, for example a 1080x1920 root at 0.75 gives 960 - 405
		// = 555.
		if (desiredRenderWidth < mRootView.getMeasuredWidth()) {
			// can be centered horizontally
			newX = (mRootView.getMeasuredWidth() - desiredRenderWidth) / 2;
		} else {
			// center vertically
			newY = mRootView.getMeasuredHeight() / 2 - mRootView.getMeasuredWidth() * mRatioRemote / 2;
		}

		// The view property animation starts by itself on the next frame, so no start call is
		// needed.
		mRemoteLayout.animate().x(newX).y(newY).setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator());

		ClientLog.i(LOG_TAG, "videoOnAnimation: screen=" + mRootView.getMeasuredWidth() + "x"
				+ mRootView.getMeasuredHeight() + " video=" + desiredRenderWidth + "x"
				+ (desiredRenderWidth * mRatioRemote) + " new_pos=" + newX + "," + newY);

		// adjust the size of the render window
		ResizeWidthAnimation resizeVideoWidth = new ResizeWidthAnimation(mRemoteLayout, desiredRenderWidth,
				mRatioRemote);
		resizeVideoWidth.setDuration(duration);
		// With a duration, the end of the resize calls this method again with 0, so position and
		// size are recomputed from the layout as measured after the animation.
		if (duration > 0) {
			resizeVideoWidth.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					videoOnAnimation(0);
				}
			});
		}
		mRemoteLayout.startAnimation(resizeVideoWidth);

		// same for the video provided by the endpoint
		resizeVideoWidth = new ResizeWidthAnimation(mRemoteTexture, desiredRenderWidth, mRatioRemote);
		resizeVideoWidth.setDuration(duration);
		mRemoteTexture.startAnimation(resizeVideoWidth);

		// fade to black
		ObjectAnimator colorFade = ObjectAnimator.ofObject(mVideoFullLayout, "backgroundColor",
				new ArgbEvaluator(),
				Color.TRANSPARENT, Color.BLACK);
		colorFade.setDuration(duration).start();

		// same for background of the call screen
		colorFade = ObjectAnimator.ofObject(CallScreenActivity.getCallScreenInstance().getBackgroundView(), "backgroundColor",
				new ArgbEvaluator(), Color.WHITE, Color.BLACK);
		colorFade.setDuration(duration).start();

		// The overlay takes taps only in video mode, where its click listener calls hideVideoFull.
		mVideoFullLayout.setClickable(true);
		mVideoFullLayout.setFocusable(true);
	}

	/**
	 * Turn the layout into the standard telephony layout with the contact
	 * information
	 */
	private void videoOffAnimation(int duration) {
		// Shrinks the preview to zero, moves the remote view to the contact picture's y position
		// sized from an 86 dp base, fades both backgrounds back, and restores the corner radius.
		if (mPreviewLayout == null) {
			ClientLog.w(LOG_TAG, "videoOffAnimation without preview layout");
			return;
		}
		mPreviewLayout.animate().scaleX(0f).scaleY(0f).setDuration(duration);

		ClientLog.i(LOG_TAG, "videoOffAnim current remote=" + mRemoteTexture.getMeasuredWidth() + "x"
				+ mRemoteTexture.getMeasuredHeight() + "@" + mRemoteTexture.getX() + "," + mRemoteTexture.getY() + " "
				+ mRemoteTexture.getScaleX());

		// animate remote view to the contact picture
		float newWidth = Utilities.convertDpToPixel(86);
		// newHeight is 86 dp divided by the ratio, and is used as the target width. For example,
		// at 3 px per dp, 258 / 0.75 = 344, so the window ends at 344 px wide and 258 px high,
		// centred at (rootWidth - 344) / 2.
		float newHeight = newWidth / mRatioRemote;
		float newY = contactPictureView.getY();

		ClientLog.i(LOG_TAG, "videoOffAnimation: measured width_root=" + mRootView.getMeasuredWidth() + " width_pic="
				+ contactPictureView.getMeasuredWidth());

		ClientLog.i(LOG_TAG, "videoOffAnimation: animate to " + newHeight + "x" + newWidth + " @ "
				+ ((mRootView.getMeasuredWidth() - newHeight) / 2) + "," + newY);
		// The movement ends 100 ms before the other animations when the duration exceeds 100 ms,
		// for example 150 of 250 ms.
		mRemoteLayout.animate().x((mRootView.getMeasuredWidth() - newHeight) / 2).y(newY)
				.setDuration(duration > 100 ? duration - 100 : duration)
				.setInterpolator(new AccelerateDecelerateInterpolator());

		// fade from black
		ObjectAnimator colorFade = ObjectAnimator.ofObject(mVideoFullLayout, "backgroundColor",
				new ArgbEvaluator(), Color.BLACK, Color.TRANSPARENT);
		colorFade.setDuration(duration).start();

		// same for background of the call screen
		colorFade = ObjectAnimator.ofObject(CallScreenActivity.getCallScreenInstance().getBackgroundView(), "backgroundColor",
				new ArgbEvaluator(), Color.BLACK, Color.WHITE);
		colorFade.setDuration(duration).start();

		// reset border radius
		ObjectAnimator animation = ObjectAnimator.ofFloat(mRemoteLayout, "radius", 4f, 12f);
		animation.setDuration(duration).start();

		// adjust size of the remote rendering window
		ResizeWidthAnimation resizeVideoWidth = new ResizeWidthAnimation(mRemoteLayout, Math.round(newHeight),
				mRatioRemote);
		resizeVideoWidth.setDuration(duration);
		// With a duration, the end of the resize locks orientation again (except on UC1000 devices
		// and tablets) and re-runs the method with 0 to settle the final layout.
		if (duration != 0) {
			resizeVideoWidth.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (!AppUtility.isUC1000() && !AppUtility.isTablet())
						CallScreenActivity.getCallScreenInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					videoOffAnimation(0);
				}
			});
		}
		mRemoteLayout.startAnimation(resizeVideoWidth);

		// and the size of the render window of the endpoint's video
		resizeVideoWidth = new ResizeWidthAnimation(mRemoteTexture, Math.round(newHeight), mRatioRemote);
		resizeVideoWidth.setDuration(duration);
		mRemoteTexture.startAnimation(resizeVideoWidth);

		mVideoFullLayout.setClickable(false);
		mVideoFullLayout.setFocusable(false);
		// The name and picture overlay of the video layout are hidden at once, not animated.
		contactNameOrNumberVideo.setVisibility(View.GONE);
		contactPictureViewVideo.setVisibility(View.GONE);
	}

	/**
	 * Animates a view's layout width from its current width to a target, keeping height equal to
	 * width times ratio on each frame; for example, from 344 to 1440 at 0.75 the halfway frame is
	 * 892x669.
	 */
	public class ResizeWidthAnimation extends Animation {
		private int mWidth;
		private int mStartWidth;
		private View mView;
		private float mRatio;

		public ResizeWidthAnimation(View view, int width, float ratio) {
			mView = view;
			mWidth = width;
			mRatio = ratio;
			// The start width is read at construction, so the animation begins from the width the
			// view had when it was created.
			mStartWidth = view.getWidth();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			int newWidth = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
			mView.getLayoutParams().width = newWidth;
			mView.getLayoutParams().height = Math.round(newWidth * mRatio);
			// requestLayout on each frame makes the changed layout params take effect.
			mView.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		/**
		 * Reports that the view's bounds change, so the framework handles it as a size-changing
		 * animation.
		 */
		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	/**
	 * Colours the time, voicemail and message texts light grey for theme 1 and grey otherwise, and
	 * sets the deflection icons: the inactive set for theme 0, the normal set for any other theme.
	 * Needs an attached activity for ContextCompat.
	 */
	private void changeTheme() {
		ClientLog.d(LOG_TAG, "changeTheme: Enter....");

		FragmentActivity context = getActivity();

		// Call State
		int CallStateColor = ContextCompat.getColor(context, R.color.grey);

		if (UserInfo.getTheme() == 1) {
			CallStateColor = ContextCompat.getColor(context, R.color.light_grey);
		}

		CallTime.setTextColor(CallStateColor);
		VoicemailText.setTextColor(CallStateColor);
		MessageText.setTextColor(CallStateColor);
		if (UserInfo.getTheme() == 0) {
			voicemailRejectButton.setImageResource(R.drawable.vm_record_inactive);
			messageRejectButton.setImageResource(R.drawable.im_inactive);
		} else {
			voicemailRejectButton.setImageResource(R.drawable.vm_record);
			messageRejectButton.setImageResource(R.drawable.im);
		}
	}

	/**
	 * Not shown on deskphones, where the preview offers no camera switch.
	 */
	private void showCameraButton() {

		if (AppUtility.isDeskphone())
			return;
		fadeInView(mCameraSwitchButton, 400);
	}

	private void hideCameraButton() {
		fadeOutView(mCameraSwitchButton, 1200);
	}

	/**
	 * Makes the view visible, raises it above its siblings, and fades it in over ms milliseconds.
	 */
	private void fadeInView(final View v, int ms) {
		v.setVisibility(View.VISIBLE);
		v.bringToFront();
		AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
		fadeInAnimation.setDuration(ms);
		fadeInAnimation.setRepeatCount(0);
		v.startAnimation(fadeInAnimation);
	}

	/**
	 * Fades out over ms milliseconds and sets GONE only when the fade ends, so the view stays
	 * visible during the fade.
	 */
	private void fadeOutView(final View v, int ms) {
		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1f, 0f);
		fadeOutAnimation.setDuration(ms);
		fadeOutAnimation.setRepeatCount(0);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}
		});
		v.startAnimation(fadeOutAnimation);
	}

	/**
	 * Each VideoControl change triggers a full updateViews on the UI thread; changes are ignored
	 * once the fragment is detached.
	 */
	private class LocalVideoControlChangeListener extends ChangeListener {
		@Override
		void onChange() {
			if (getActivity() == null) return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					updateViews();
				}
			});
		}

	}

}
