/*
 * Drives the in-call screen for a conference call: it shows the remote video or an audio
 * placeholder, the local camera preview, a grid of participants and an overlay of call controls
 * that hides itself. onCreateView takes the active call from VoipEngine, wires every button and
 * registers a Data listener whose callbacks hop to the UI thread to refresh the grid and the
 * views. updateConferenceViews is the shared refresh step, called from that listener, onResume and
 * configuration changes. The flags for hold, speaker and cropped mode live in this fragment and
 * are flipped by the overflow menu and video button. onResume starts a one-second call-time loop
 * that onPause stops.
 */
package quatezo.android.voip;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Permissions;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.ConferenceParticipant;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.meetings.ParticipantsRecyclerViewAdapter;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.util.SliderUtilities;
import quatezo.android.util.Utilities;

/**
 * Video conferences including audio only confs
 * Video is shown in a single TextureView. The TextureView size is set so it fills the screen with black borders or cropped (toggle)
 * <p/>
 * preview view contains a textureView where our local camera can be seen.
 *- to allow to switch between cameras, the preview view is flipped around also.
 * - preview view is positioned to a corner from the menu
 * - positioning is reseted if no menu overlay is shown
 * Menu overlay is shown when gridview is clicked. It will be hidden automatically after X seconds of no user input.
 */
public class CallScreenConfFragment extends Fragment {
    /**
     * Used both as the log tag and as the key under which the Data listener is added in
     * onCreateView and removed in onDestroy, so the two must stay equal.
     */
    public static final String LOG_TAG = CallScreenConfFragment.class.getSimpleName();

	private TextView mCallTime;
	private ImageButton mParticipantsButton;
	private ImageButton mChatButton;
	private View mChatBadge;
	private TextView mContactName;
	/**
	 * Active call captured once in onCreateView; the timer, configuration change and adapter setup
	 * read it without a null check, so an active call must exist when the view is created.
	 */
	private CallConnection mCall;
	/**
	 * Local hold state: flipped by the overflow menu, passed to the activity's hold call and shown
	 * through mHoldView.
	 */
	private boolean mCallHold;
    /**
     * Flipped after each display-mode menu tap and used to pick that menu item's icon and title.
     */
    private boolean mCroppedMode;
	/**
	 * Tracks the audio route last sent to the activity's device selector; both the overflow menu
	 * and the video button change it, and it selects the device item's title.
	 */
	private boolean mIsSpeakerOn;
	private List<Contact> mContactList;
	private View mAudioView;
	private TextureView mRemoteVideo;
	private View mPreviewView;
    private TextureView mPreviewTexture;
	private View mHoldView;
	private View mInfoLayout;
	private View mTopOverlayLayout;
	private View mBottomOverlayLayout;
	/**
	 * Drives the call-time loop; onPause clears all of its callbacks, which stops that loop.
	 */
	private Handler mHandler;
	private ContactsRecyclerViewAdapter mContactAdapter;
	private ParticipantsRecyclerViewAdapter mAdapter;
	private RecyclerView mRecyclerView;
    private Conference mConference;

    /**
     * Built lazily on the first tap of the more button and reused afterwards, so item icons and
     * titles set later persist between openings.
     */
    private PopupMenu mPopupMenu;
    /**
     * Shows the popup with icons forced on; hideButtons checks whether it is showing so the
     * overlay does not vanish under an open menu.
     */
    private MenuPopupHelper mMenuHelper;
    private CallScreenParticipantsFragment mParticipantsFragment; // null, if not visible

	/**
	 * Set to the most recently created view's fragment in onCreateView; null until then.
	 */
	private static CallScreenConfFragment instance;

	public CallScreenConfFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {
        ClientLog.d(LOG_TAG, "onCreateView");

        // All state is reset here because a fragment instance can create its view more than once;
        // the popup and helper are rebuilt on the next more-button tap.
        mParticipantsFragment = null;
        mCallHold = false;
        mCroppedMode = false;
        mIsSpeakerOn = false;
        mPopupMenu = null;
        mMenuHelper = null;

        mHandler = new Handler();
        mCall = VoipEngine.getInstance().getActiveCall();
        mConference = mCall.getConference();
        if (mConference != null) {
            mConference.getParticipantByUserId(UserInfo.getUserId());
        }

		// The grid starts with 2 vertical columns; setGridSpanCount swaps in another layout
		// manager once the participant count or orientation is known.
		View view = inflater.inflate(R.layout.callscreen_conffragment, container, false);
		mRecyclerView = view.findViewById(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new GridLayoutManager(this.getContext(), 2, GridLayoutManager.VERTICAL, false));
		mContactName = view.findViewById(R.id.contactName);
		mCallTime = view.findViewById(R.id.callTime);
		mPreviewView = view.findViewById(R.id.previewVideoView);
		mHoldView = view.findViewById(R.id.holdView);

        mParticipantsButton = view.findViewById(R.id.participantsButton);
        mParticipantsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showParticipantsFragment();
            }
        });

        mChatButton = view.findViewById(R.id.chatButton);
        mChatBadge = view.findViewById(R.id.chatBadge);
        mChatButton.setVisibility(View.GONE);
        mChatBadge.setVisibility(View.GONE);
        // The chat button appears only when the server has meeting chats, offers the IM feature
        // and the call has a conference; otherwise it and the badge stay hidden.
        if (ServerInfo.hasMeetingChats() && ServerInfo.isServerFeatureAvailable("IM") && (mConference != null)) {
            ClientLog.d(LOG_TAG, "onCreateView: enable chat");
            mChatButton.setVisibility(View.VISIBLE);
            mChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the meeting has no chat yet, the server makes its room first; the chat
                    // opens once the room is known.
                    if (!mConference.getMeeting().hasChat()) {
                        // Runs in the listener thread of the service call; only on success is the
                        // room queried and the click replayed.
                        MobileClientApp.sPalService.palCreateConferenceChat(mConference, null, new PalServiceListener() {
                            @Override
                            public void onResponse(ResponseData response) {
                                if (response.isSuccess()) {
                                    MobileClientApp.getChatEngine().queryRoom(mConference.getMeeting().getJabberId(), null);
                                    // Replays this same click on the UI thread via post, so the
                                    // handler runs again and, if the meeting now reports a chat,
                                    // opens it.
                                    mChatButton.post(() -> mChatButton.performClick());
                                }
                            }
                        });
                    } else {
                        // The room is looked up by the meeting's jabber id; a meeting that claims
                        // a chat but has no local room gets an error toast instead.
                        Chat chat = Data.getChats().getByJabberId(mConference.getMeeting().getJabberId());
                        if (chat == null) {
                            ClientLog.e(LOG_TAG, "no chat room found for meeting with jabberId " + mConference.getMeeting().getJabberId());
                            Utilities.showToast(R.string.meeting_error_no_chat);
                        } else {
                            showChatFragment();
                        }
                    }
                }
            });
        }

		// Separate from mHandler, so onPause does not cancel it; the first auto-hide fires 5000 ms
		// after the view is created unless a tap on the info layout or hangup cancels it.
		final Handler buttonHideHandler = new Handler();
		buttonHideHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideButtons();
			}
		}, 5000); // delay 5 sec

		mInfoLayout = view.findViewById(R.id.infoLayout);
		// Raised above the video views so taps on it reach the click listener that toggles the
		// overlay.
		mInfoLayout.bringToFront();
		mInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a manual toggle the overlay stays as the user left it; no new auto-hide is
				// scheduled.
				buttonHideHandler.removeCallbacksAndMessages(null); // cancel hide operation
				if (mTopOverlayLayout.getVisibility() == View.VISIBLE) {
					hideButtons();
				} else {
					showButtons();
				}
			}
		});
		mTopOverlayLayout = view.findViewById(R.id.topOverlayLayout);
		mBottomOverlayLayout = view.findViewById(R.id.bottomOverlayLayout);

		// Published before the listeners are wired so other classes can reach this fragment
		// through getInstance.
		instance = this;
		final ImageButton moreButton = view.findViewById(R.id.moreButton);
		final ImageButton hangupButton = view.findViewById(R.id.hangupButton);
		final ImageButton muteButton = view.findViewById(R.id.muteButton);
		final ImageButton videoButton = view.findViewById(R.id.videoButton);

		moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CallConnection call = VoipEngine.getInstance().getActiveCall();
                // The call has ended: the screen is closing.
                if (call == null) {
                    return;
                }

                // First tap inflates the menu and creates the helper; later taps reuse both and
                // only refresh whether the display-mode item is visible.
                if (mPopupMenu == null) {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), R.style.MyPopupOtherStyle);

                    mPopupMenu = new PopupMenu(wrapper, moreButton, Gravity.CENTER, 0, R.style.MyPopupOtherStyle);

                    mPopupMenu.getMenuInflater().inflate(R.menu.callscreen_overflowmenu, mPopupMenu.getMenu());
                    MenuItem item = mPopupMenu.getMenu().findItem(R.id.menu_toggle_display);
                    // The display-mode toggle is offered only while the call receives video, since
                    // it resizes mRemoteVideo.
                    item.setVisible(call.isReceivingVideo);

                    mMenuHelper = new MenuPopupHelper(getContext(), (MenuBuilder)mPopupMenu.getMenu(), moreButton, false, 0, R.style.MyPopupOtherStyle);
                    mMenuHelper.setForceShowIcon(true);
                    mMenuHelper.show();
                } else {
                    MenuItem item = mPopupMenu.getMenu().findItem(R.id.menu_toggle_display);
                    item.setVisible(call.isReceivingVideo);
                    mMenuHelper.show();
                }

                // The listener is set again on every tap; it replaces the previous one and acts on
                // the fragment fields, so the result is the same each time.
                mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
                        ClientLog.i(LOG_TAG, "menu clicked " + item.getTitle());

                        if (item.getItemId() == R.id.menu_toggle_display) {
                            VideoControl videoControl = VideoControl.getInstance();
                            // VideoControl flips its own mode, then the remote texture is resized
                            // under that mode.
                            videoControl.toggleCroppedMode();
                            videoControl.refreshTextureViewSize(mRemoteVideo);

                            // set custom icon and text. Icon must be set with additional call
                            mPopupMenu.getMenu().findItem(R.id.menu_toggle_display).setIcon(mCroppedMode ? R.drawable.ic_menu_fullscreen_off : R.drawable.ic_menu_fullscreen);
                            // Icon and title are picked from mCroppedMode before it is flipped on
                            // the next line, so the order of these three statements matters.
                            mPopupMenu.getMenu().findItem(R.id.menu_toggle_display).setTitle(mCroppedMode ? R.string.meetings_overflowMenu_displayModeFit : R.string.meetings_overflowMenu_displayModeCropped);
                            mCroppedMode = !mCroppedMode;
                        } else if (item.getItemId() == R.id.menu_hold_call) {
                            mCallHold = !mCallHold;
                            // The new hold value goes to the activity; mHoldView follows it on the
                            // next updateConferenceViews.
                            CallScreenActivity.getCallScreenInstance().internalHold(mCallHold);

						    // set custom icon and text. Icon must be set with additional call
						    mPopupMenu.getMenu().findItem(R.id.menu_hold_call).setIcon(mCallHold ? R.drawable.ic_menu_resume : R.drawable.ic_menu_hold);
						    mPopupMenu.getMenu().findItem(R.id.menu_hold_call).setTitle(mCallHold ? R.string.dialer_menu_resume : R.string.dialer_menu_hold);
                        } else if (item.getItemId() == R.id.menu_toggle_device) {
                            mIsSpeakerOn = !mIsSpeakerOn;
                            // true selects the speaker, false the earpiece, matching the title
                            // chosen just below.
                            CallScreenActivity.getCallScreenInstance().internalDeviceSelector(mIsSpeakerOn);

                            // text changes instead of icons
                            mPopupMenu.getMenu().findItem(R.id.menu_toggle_device).setTitle(mIsSpeakerOn ? R.string.meetings_overflowMenu_deviceSelectorSpeaker : R.string.meetings_overflowMenu_deviceSelectorEarpiece);
                        } else if (item.getItemId() == R.id.menu_set_microphone) {
                            SliderUtilities.showSlider(getActivity());
                        }
						return true;
					}
				});
			}
		});

		hangupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClientLog.i(LOG_TAG, "hangup button clicked");
				// Marks the button as pressed and cancels the pending auto-hide so the ending
				// state stays visible while the activity hangs up.
				hangupButton.setSelected(true);
				buttonHideHandler.removeCallbacksAndMessages(null); // cancel hide operation

				mCallTime.setText(R.string.call_state_ending);
				CallScreenActivity.getCallScreenInstance().internalHangup();
			}
		});

		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClientLog.i(LOG_TAG, "mute button clicked");

				CallConnection call = VoipEngine.getInstance().getActiveCall();
				if (call == null) {
					ClientLog.e(LOG_TAG, "mute clicked without call");
					return;
				}

				// Mute state is owned by the call; the button reflects whatever state the call
				// reports after toggling.
				call.setMuteUnMute();
				muteButton.setSelected(call.isMute());
			}
		});

		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClientLog.i(LOG_TAG, "video button clicked");

				CallConnection call = VoipEngine.getInstance().getActiveCall();
				if (call == null) {
					ClientLog.e(LOG_TAG, "video clicked without call");
					return;
				}

				final VideoControl videoControl = VideoControl.getInstance();
				// Starting video waits on the camera permission; stopping is immediate and needs
				// none.
				if (!videoControl.isSendingVideo()) {
					// find permissions, and if granted, show video
					Permissions.requestCamera(getActivity(), new Permissions.ResultListener() {
						@Override
						public void onPermissionGranted(String[] permissions) {
							// user granted permission, switch to speaker
							ClientLog.i(LOG_TAG, "camera permission granted");
							ClientLog.i(LOG_TAG, "start sending video, set audio to speaker");
							// Order: select the front camera, start the local preview, then start
							// sending, and only then fade the preview view in.
							videoControl.useFrontCamera();
							videoControl.startPreview();
							videoControl.startSendingVideo();
							Utilities.setVisibilityWithAlphaAnimation(mPreviewView, true);
							videoButton.setSelected(true);

							// set audio to speaker when video is sent, but only if not already set (speaker button)
							if (!mIsSpeakerOn) {
								mIsSpeakerOn = true;
								// Speaker is turned on only when it is off, so an earlier manual
								// speaker choice is not sent again.
								CallScreenActivity.getCallScreenInstance().internalDeviceSelector(mIsSpeakerOn);
							}
						}
					});
				} else {
					ClientLog.i(LOG_TAG, "stop sending video, set audio to earpiece");
					// Stopping runs in reverse order: stop sending first, then the preview.
					videoControl.stopSendingVideo();
					videoControl.stopPreview();
					Utilities.setVisibilityWithAlphaAnimation(mPreviewView, false);
					videoButton.setSelected(false);

					// set audio to earpiece when video is stopped, but only if not already set (speaker button)
					if (mIsSpeakerOn) {
						mIsSpeakerOn = false;
						CallScreenActivity.getCallScreenInstance().internalDeviceSelector(mIsSpeakerOn);
					}
				}

                // Keeps the device item's title in step with mIsSpeakerOn; when the menu was never
                // opened it is built later with its default title.
                if (mPopupMenu != null) {
                    // set custom text for speaker button
                    mPopupMenu.getMenu().findItem(R.id.menu_toggle_device).setTitle(mIsSpeakerOn ? R.string.meetings_overflowMenu_deviceSelectorSpeaker : R.string.meetings_overflowMenu_deviceSelectorEarpiece);
                }
			}
		});

		mRemoteVideo = view.findViewById(R.id.remoteVideo);
		mAudioView = view.findViewById(R.id.audioView);

		// Each callback may run off the UI thread, so all view work is posted through
		// runOnUiThread and skipped when the fragment has no activity.
		Data.addListener(LOG_TAG, new GenericDataListener() {
			@Override
			public void onConferenceChange(final Conference conference) {
				ClientLog.d(LOG_TAG, "onConferenceChange");

				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The span count is recomputed from the connected participant count
							// before the refresh, so joins and leaves can change the grid shape.
							setGridSpanCount(conference.getConnectedParticipantList().size(), getActivity().getResources().getConfiguration().orientation);
							updateConferenceViews();
						}
					});
				}
			}

			/**
			 * catch audioLevel change notifications from conference here, so we can mute/unmute a participant without
			 * a complete conference / contact list notify.
			 */
			@Override
			public void onConferenceParticipantChange(final Conference conference, final String participantId) {
				ClientLog.d(LOG_TAG, "onConferenceChange");

				if (getActivity() != null && mAdapter != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// find participant in contact list and refresh adapter entry
							List<ConferenceParticipant> participantList = mAdapter.getConference().getConnectedParticipantList();
							for (int i = 0; i < participantList.size(); i++) {
								if (participantList.get(i).getParticipantId().equals(participantId)) {
									mAdapter.notifyItemChanged(i);
								}
							}
						}
					});
				}
			}

			/**
			 * catch chat changes for conference chat (chat badge)
			 */
			@Override
			public void onChatChange(Chat chat) {
				ClientLog.d(LOG_TAG, "onChatChange");

				// Only changes to the chat whose jabber id equals this meeting's id refresh the
				// views, which updates the unread badge.
				if (mConference != null && chat.getJabberId().equals(mConference.getMeeting().getJabberId())) {
					ClientLog.i(LOG_TAG, "msg count=" + chat.getUnreadMessageCount());

					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateConferenceViews();
							}
						});
					}
				}
			}
		});

        // switch camera button, only shown for a short time if someone toggles the camera
        final View switchCameraButton = view.findViewById(R.id.switchCameraButton);
        // Hidden at start; a preview tap fades it in and it fades out again after 1000 ms.
        switchCameraButton.setVisibility(View.GONE);

        // switch camera on click
        mPreviewTexture = view.findViewById(R.id.previewVideoTexture);
        mPreviewTexture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.setVisibilityWithAlphaAnimation(switchCameraButton, true);

                ClientLog.i(LOG_TAG, "camera button clicked");
                VideoControl videoControl = VideoControl.getInstance();
                // Each preview tap switches to the other camera.
                if (videoControl.isFrontCameraUsed()) {
                    videoControl.useBackCamera();
                } else {
                    videoControl.useFrontCamera();
                }

                // flip preview view to show mirrored camera image (not always mirrored, depends on camera/platform)
                Utilities.animateFlipHorizontally(mPreviewView);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utilities.setVisibilityWithAlphaAnimation(switchCameraButton, false);
                    }
                }, 1000); // delayed 1 sec
            }
        });

        // assign self view
        VideoControl.getInstance().setPreviewTexture(mPreviewTexture);

		// The adapter reads participants from the call's conference, which updateConferenceViews
		// and the listener refresh through notify calls.
		mAdapter = new ParticipantsRecyclerViewAdapter(mCall.getConference(), mRecyclerView, false, true); // no phone num, no more
		mRecyclerView.setAdapter(mAdapter);

		return view;
	}

	/**
	 * find callscreenfragment from other class
	 */
	static public CallScreenConfFragment getInstance() {
		// Returns the fragment whose view was created most recently, or null before any view
		// exists.
		return instance;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the grid for the new orientation; the same active call from onCreateView is
		// assumed.
		setGridSpanCount(mCall.getConference().getConnectedParticipantList().size(), newConfig.orientation);
		this.updateConferenceViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		ClientLog.d(LOG_TAG, "onResume");
		updateConferenceViews();

		// Updates the call time once right away, then the Runnable re-posts itself every 1000 ms;
		// only a CONNECTED call shows its time, other states leave the text as is.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCall.mcallState == CallConnection.State.CONNECTED) {
					mCallTime.setText(mCall.getTime());
				}

				mHandler.postDelayed(this, 1000);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		ClientLog.d(LOG_TAG, "onPause");
		// Clears every pending callback of mHandler, which ends the call-time loop until the next
		// onResume.
		mHandler.removeCallbacksAndMessages(null);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.d(LOG_TAG, "onDestroy");
        // Removes the listener under the same key it was added with, so no callbacks reach this
        // fragment after destruction.
        Data.removeListener(LOG_TAG);
    }

	/**
	 * orientation may be a Configuration orientation or a rotation in degrees
	 */
	public void setGridSpanCount(int listSize, int orientation) {
		// Portrait covers ORIENTATION_PORTRAIT or 0/180 degrees; the grid scrolls vertically with
		// 1 column under 3 participants, 2 under 9, else 3. For example, 5 participants give 2
		// columns.
		if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == 0 || orientation == 180) {
			if (listSize < 3) {
				mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(), 1, GridLayoutManager.VERTICAL, false));
            } else if (listSize < 9) {
				mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(), 2, GridLayoutManager.VERTICAL, false));
			} else {
				mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(), 3, GridLayoutManager.VERTICAL, false));
			}
		}

		// Landscape covers ORIENTATION_LANDSCAPE or 90/270 degrees; the grid scrolls horizontally
		// with 1 row under 7 participants, 2 under 13, else 3. For example, 8 give 2 rows; other
		// values leave the current layout manager in place.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == 90 || orientation == 270) {
			if (listSize < 7) {
				mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(), 1, GridLayoutManager.HORIZONTAL, false));
            } else if (listSize < 13) {
				mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(), 2, GridLayoutManager.HORIZONTAL, false));
			} else {
				mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(), 3, GridLayoutManager.HORIZONTAL, false));
			}
		}

	}

	public void updateConferenceViews() {
		// Listener callbacks and timers can arrive after the fragment is detached; views and
		// resources are not touched then.
		if (!isAdded()) {
			ClientLog.w(LOG_TAG, "updateConferenceViews: not added");
			return;
		}

		CallConnection call = VoipEngine.getInstance().getActiveCall();
		if (call == null) {
			ClientLog.v(LOG_TAG, "Call does not exit or null...");
			return;
		}

		if (call.isConference()) {
			Conference conference = call.getConference();
			mContactName.setText(conference.getMeeting().getName());
			// Rebinds the whole participant grid; per-participant changes go through
			// notifyItemChanged in the listener instead.
			mAdapter.notifyDataSetChanged();
		}

		VideoControl videoControl = VideoControl.getInstance();

		// main video
		if (call.isReceivingVideo) {
			mRemoteVideo.setVisibility(View.VISIBLE);
			mAudioView.setVisibility(View.GONE);
			// Each refresh re-binds the remote TextureView to VideoControl while video is
			// received; otherwise only the audio placeholder is shown.
			videoControl.setRemoteTexture(mRemoteVideo, null);
		} else {
			mRemoteVideo.setVisibility(View.GONE);
			mAudioView.setVisibility(View.VISIBLE);
		}

		// preview video (self view)
		if (videoControl.isSendingVideo() && (getActivity() != null)) {
            // The preview is resized only while sending and while attached to an activity.
            videoControl.refreshPreviewTextureViewSize(mPreviewTexture);
		}

		mPreviewView.setVisibility(videoControl.isSendingVideo() ? View.VISIBLE : View.GONE);
		mHoldView.setVisibility(mCallHold ? View.VISIBLE : View.GONE);

        // check if there are unretrieved messages for this meeting chat room
        boolean hasNewMessages = false;
        if ((mConference != null)) {
            String jabberId = mConference.getMeeting().getJabberId();
            // An absent or empty jabber id means the meeting has no chat room, so no badge is
            // shown.
            boolean hasChat = (jabberId != null) && !jabberId.isEmpty();
            if (hasChat) { // get number of messages
                Chat chat = Data.getChats().getByJabberId(jabberId);
                if ((chat != null) && (chat.getUnreadMessageCount() > 0)) {
                    hasNewMessages = true;
                }
            }
        }
        mChatBadge.setVisibility(hasNewMessages ? View.VISIBLE : View.GONE);
        // Unread chat messages bring the overlay back if it was hidden, so the badge is visible.
        if (hasNewMessages && !isButtonsVisible()) { // show buttons on chat messages when nothing anymore shown
            showButtons();
        }
	}

	public void showButtons() {
		Utilities.setVisibilityWithAlphaAnimation(mTopOverlayLayout, true);
		Utilities.setVisibilityWithAlphaAnimation(mBottomOverlayLayout, true);
		// The preview moves back to offset (0, 0) when the overlay appears; hideButtons moves it
		// to (0, -60).
		Utilities.animateByXY(mPreviewView, 0, 0);
	}

	private void hideButtons() {
		// in case the overflow menu is visible, do not remove the buttons
		if (mMenuHelper != null && mMenuHelper.isShowing()) {
			return;
		}

		Utilities.setVisibilityWithAlphaAnimation(mTopOverlayLayout, false);
		Utilities.setVisibilityWithAlphaAnimation(mBottomOverlayLayout, false);
		Utilities.animateByXY(mPreviewView, 0, -60);
	}

    private boolean isButtonsVisible() {
        // The top overlay stands for both overlays, since showButtons and hideButtons change them
        // together.
        return mTopOverlayLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * show participants fragment
     */
    private void showParticipantsFragment() {
        ClientLog.i(LOG_TAG, "showParticipantsFragment");

        // A new fragment is created on each call; the field keeps the latest one for
        // hideParticipantsFragment.
        mParticipantsFragment = new CallScreenParticipantsFragment();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Added over R.id.fragment with tag "conf" and put on the back stack, so the back key
        // removes it with the slide-out animation.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_left)
                .add(R.id.fragment, mParticipantsFragment, "conf")
                .addToBackStack(null)   // allow back key
                .commit();
    }

    /**
     * remove dialog
     */
    private void hideParticipantsFragment() {
        ClientLog.i(LOG_TAG, "hideParticipantsFragment");
        // Returns without a transaction when no participants fragment is tracked.
        if (mParticipantsFragment == null) {
            ClientLog.i(LOG_TAG, "hideParticipantsFragment: not visible");
            return;
        }

        // if this is visible, remove it
        getActivity().getSupportFragmentManager().beginTransaction().remove(mParticipantsFragment).commit();
        mParticipantsFragment = null;
    }

    /**
     * show chat
     */
    private void showChatFragment() {
        ClientLog.i(LOG_TAG, "showChatFragment");

        CallScreenChatFragment chatFragment = new CallScreenChatFragment();
        Bundle bundle = new Bundle();
        // Without a conference nothing is shown; otherwise the chat fragment gets the meeting's
        // jabber id under "argJabberId".
        if (mConference != null) {
            bundle.putString("argJabberId", mConference.getMeeting().getJabberId());
            chatFragment.setArguments(bundle);

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // Added with tag "chat" and put on the back stack, sliding in from the right and out
            // to the right on back.
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                    .add(R.id.fragment, chatFragment, "chat")
                    .addToBackStack(null)   // allow back key
                    .commit();
        }
    }
}
