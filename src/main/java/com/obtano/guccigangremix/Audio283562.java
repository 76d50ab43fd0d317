/*
 * Lets the user browse one audio playlist in a RecyclerView and control playback through a bound
 * AudioService. It sends the service start intents and mirrors the service's state back into the
 * controls through local broadcasts. The playlist is either built at once from resource arrays or
 * obtained asynchronously from Audio283562_PlaylistManager, which loads a saved JSON copy or
 * expands the list and answers with broadcasts. onStart binds the player and cache services and
 * registers four receivers; onStop saves the playlist and releases all of them, so the two must
 * stay paired. Row context menus cover track info, sharing, ringtone, notification and alarm
 * sounds, and cache download, playback and deletion. Ringtone requests pass through the
 * write-settings and storage permission flows, and pendingRingtoneType and pendingItemIndex carry
 * the request across those asynchronous steps.
 */
package com.obtano.guccigangremix;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This Activity plays audio files and streams from a playlist.
 */
public class Audio283562 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean debugMode = true;

	/**
	 * Returns a tag that can be used for analytics
     *
     * @return a tag that can be used for analytics
     */
	private static String logPlayerEvent() {
		// The literal is fixed, so the result is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Trace hooks; each always returns a fixed value.
	private static boolean isPlaybackTraceEnabled() {
		return true;
	}

	private static boolean isSeekTraceEnabled() {
		return false;
	}

	private static boolean isNowPlayingTraceEnabled() {
		return true;
	}

	/**
	 * playerConnection passes this false value to setResumeEnabled when it hands a playlist to the
	 * service.
	 */
	private static boolean isResumeEnabled() {
		return false;
	}

	/**
	 * Shared by the seek bar listener, the POSITION_CHANGED broadcast and progressUpdater, so all
	 * three show positions in the same TimeFormatter format.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

    /**
     * This method returns a message indicating that the user is either listening
     * to a known track, a known audio stream or some track or audio stream
     * that the app doesn't know much about
     *
     * @param item the track being listened to
     * @return A short string describing the user's "Now Playing" activity
     */
	private String getListeningToText (AudioItem item) {
		// detail stays empty when item is null or has neither a title nor a uri, and the result is
		// then the listening_to string formatted with an empty argument.
		String detail = "";
		if (item != null) {
			String name = item.title;

			if (name != null && name.length() > 0) {
				final String txArtist = item.artist;
				final String txAlbum = item.album;
				final String txYear = item.year;

				final boolean hasArtist = txArtist != null && txArtist.length() > 0;
				final boolean hasAlbum = txAlbum != null && txAlbum.length() > 0;
				final boolean hasYear = txYear != null && txYear.length() > 0;

				// The parentheses list only the parts that are present, separated by ", ". For
				// example, title "Song" with artist "A", no album and year "1999" gives "Song (A,
				// 1999)", and title "Song" with only an album "B" gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					String text = name + " (";

					if (hasArtist) {
						text += txArtist;
						if (hasAlbum) {
							text += ", " + txAlbum;
						}
						if (hasYear) {
							text += ", " + txYear;
						}
					} else if (hasAlbum) {
						text += txAlbum;
						if (hasYear) {
							text += ", " + txYear;
						}
					} else if (hasYear) {
						text += txYear;
					}

					name = text + ")";
				}
				if (item.isLinkShareable()) {
					detail = (name.length() > 0 ? name + " " : name) + item.uri;
				} else {
					detail = name;
				}
			} else { // No name
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
					detail = item.uri;
				}
			}
		}
		// The detail is substituted into the listening_to resource, so callers always get the full
		// sentence and never the bare detail.
		return getString(R.string.listening_to, detail);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio283562_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * @return True if the parent activity is reachable, false if not
	 */
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the fixed key "material".
		return reachabilityChecker.isReachable(this, "material");
	}

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

	/**
	 * @return True if the activity has a toolbar, False if no toolbar
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Resumes a pending ringtone request once the user returns from the system
	 * "modify system settings" screen.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Only the result of the system settings screen opened by requestSettingsPermission is
		// handled here. resultCode is ignored and the permission is checked again directly. When
		// it was granted and a ringtone request is still pending, the flow moves on to the storage
		// permission step. When it was not granted, the pending request is dropped so that a later
		// result cannot apply to it.
		if (requestCode == REQUEST_CODE_ALLOW_SYSTEM_SETTINGS_MODIFICATION) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick (View view) {
		if (view != null) {
			// Every branch that talks to the service first checks audioService, because the
			// service is bound asynchronously in onStart and a click before onServiceConnected
			// must do nothing.
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
                        // The playlist is handed over before the PLAY intent so the service plays
                        // this list. The track index extra falls back to 0 when there is no
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
						final Intent intent = new Intent(audioService.getPlayAction(), null,
								Audio283562.this, audioService.getClass());
						intent.putExtra("com.obtano.guccigangremix.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.obtano.guccigangremix.extra.PLAYER_TYPE", 0);
						startService(intent);

						logPlayerEvent();
						getActivityTitleForAnalytics();
                    }
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						final Intent intent = new Intent(audioService.getPauseAction(), null,
								Audio283562.this, audioService.getClass());
						startService(intent);
                    }
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						final Intent intent = new Intent(audioService.getStopAction(), null,
								Audio283562.this, audioService.getClass());
						startService(intent);
                    }
					break;
				}
				case R.id.prev: {
					// When the service is playing this playlist, previous is sent to the service.
					// Otherwise only the local cursor moves and the rows are redrawn to show the
					// new current item, without starting playback.
					if (isPlayingPlaylist()) {
						final Intent intent = new Intent(audioService.getPreviousAction(), null,
								Audio283562.this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
                        playlist.previous();

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
                        }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
					break;
				}
				case R.id.next: {
					// Same split as prev: the service skips when it is playing this playlist,
					// otherwise the playlist advances locally with MANUAL and the rows are
					// redrawn.
					if (isPlayingPlaylist()) {
						final Intent intent = new Intent(audioService.getNextAction(), null,
								Audio283562.this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
                        }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
					break;
				}
				case R.id.indicator_shuffle: {
                    // Toggles between the two modes; any mode other than SEQUENTIAL switches to
                    // SEQUENTIAL.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
					break;
				}
				case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
					// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
					// naming the new mode.
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
							break;
                        }
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
							break;
                        }
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
							break;
                        }
                    }
					break;
				}
            }
        }
    }

    /**
     * Context menu group ids. onCreateItemContextMenu puts the row position into each item id, and
     * onContextItemSelected uses the group id to choose the action, so every value here must be
     * distinct.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_PRECACHE = 11;
    private static final int MENU_GROUP_PRECACHE_ONLY = 12;
    private static final int MENU_GROUP_PRECACHE_ITEM_NOW = 13;
    private static final int MENU_GROUP_PLAY_CACHED = 14;
    private static final int MENU_GROUP_PLAY_CACHED_ALSO = 15;
    private static final int MENU_GROUP_PAUSE_CACHED = 16;
    private static final int MENU_GROUP_STOP_CACHED = 17;
    private static final int MENU_GROUP_RESTART_CACHED = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;

	/**
	 * The three storage request codes double as the value of pendingRingtoneType and are mapped to
	 * RingtoneManager types in requestStoragePermission and onRequestPermissionsResult. The
	 * settings code only identifies the settings screen result in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_STORAGE_FOR_RINGTONE_MANAGER = 1;
	private static final int REQUEST_CODE_WRITE_STORAGE_FOR_NOTIFICATION_MANAGER = 2;
	private static final int REQUEST_CODE_WRITE_STORAGE_FOR_ALARM_MANAGER = 3;
    private static final int REQUEST_CODE_ALLOW_SYSTEM_SETTINGS_MODIFICATION = 50;

	/**
	 * -1 in either field means no ringtone request is pending. Both are always set together and
	 * cleared together, because the permission dialogs and the system screens answer
	 * asynchronously.
	 */
	private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

	/**
	 * Records the request, then either acts at once when storage permission is already granted or
	 * asks for it. When the rationale is due, the dialog asks first; otherwise the system request
	 * is sent directly. Both routes end in onRequestPermissionsResult. For example, a ringtone
	 * request for row 3 with the permission already granted calls setAsRingtone(3, TYPE_RINGTONE)
	 * and clears the pending fields.
	 */
	private void requestStoragePermission (int requestCode, int itemIndex) {
		pendingRingtoneType = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick (DialogInterface dialog, int which) {
								// The positive button sends the stored pendingRingtoneType as the
								// request code, so the result can be routed to the same type. Any
								// other way out of the dialog drops the pending request.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
										break;
                                    }
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio283562.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
										break;
                                    }
									default: {
										pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
										break;
                                    }
                                }
                            }
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel (DialogInterface dialog) {
								pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
						});
			} else {
				// No explanation needed, we can request the permission.
				// The request code is reported back in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		} else {
			// Permission has already been granted
			switch (requestCode) {
				// requestCode selects the RingtoneManager type. A code outside the three cases
				// sets nothing but still clears the pending fields below.
				case REQUEST_CODE_WRITE_STORAGE_FOR_RINGTONE_MANAGER: {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
                }
				case REQUEST_CODE_WRITE_STORAGE_FOR_NOTIFICATION_MANAGER: {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
                }
				case REQUEST_CODE_WRITE_STORAGE_FOR_ALARM_MANAGER: {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
                }
            }

			pendingRingtoneType = -1;
            pendingItemIndex = -1;
		}
	}

	/**
	 * Shows a permission explanation with the given listeners.
     *
	 * @param message        The explanation shown to the user
	 * @param listener       Listener for the dialog buttons
	 * @param cancelListener Listener for cancelling the dialog
	 */
	private void showPermissionDialog (String message,
	                                   DialogInterface.OnClickListener listener,
									   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Callback for the result from requesting permissions.
	 *
	 * @param requestCode  The request code passed in requestPermissions
	 * @param permissions  The requested permissions
	 * @param grantResults The grant results for the corresponding permissions
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode,
											String[] permissions,
											int[] grantResults) {
		// The row comes from pendingItemIndex because a permission result carries only the request
		// code. Each case acts only when the first grant result is PERMISSION_GRANTED.
		switch (requestCode) {
			case REQUEST_CODE_WRITE_STORAGE_FOR_RINGTONE_MANAGER: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
            }

			case REQUEST_CODE_WRITE_STORAGE_FOR_NOTIFICATION_MANAGER: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
            }

			case REQUEST_CODE_WRITE_STORAGE_FOR_ALARM_MANAGER: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
            }

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Clearing runs after every branch, so a pending request never outlives a single
		// permission result.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

    /**
     * Asks the user to allow this app to modify system settings, then sends them
     * to the system screen for it.
     */
    private void requestSettingsPermission (int requestCode, int itemIndex) {
        // The request is recorded before the dialog so that onActivityResult can resume it after
        // the system screen closes.
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the manage-write-settings screen for this
                                // application's own entry.
                                intent.setData(Uri.parse("package:com.obtano.guccigangremix"));
                                // The result comes back to onActivityResult under
                                // REQUEST_CODE_ALLOW_SYSTEM_SETTINGS_MODIFICATION.
                                startActivityForResult(intent, REQUEST_CODE_ALLOW_SYSTEM_SETTINGS_MODIFICATION);
								break;
                            }

                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

	/**
	 * Tests whether the app may change system settings, needed for changing the device ringtone
	 *
	 * @return true = has permission, false = does not yet have permission
     */
	private boolean canWriteSettings () {
		// Settings.System.canWrite exists only from API 23, and earlier versions need no runtime
		// grant, so they report true.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
        } else {
			return true;
        }
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept in a field because onStart registers the receivers with it and onStop unregisters
		// them.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio283562_activity_title);

        // Fills the stub with the music controls layout. NO_ID keeps the root id given in that
        // layout, which onToolbarSwatchReady looks up as R.id.music_controls.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
            final View inflatedView = stub.inflate();
            if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

        // Play and pause are kept in fields because setPlayPauseVisible swaps their visibility
        // later. The other buttons only need their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
			playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
        }

        final ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
			previousButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
			nextButton.setOnClickListener(this);
        }

        final ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
			stopButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because setHasFixedSize is called without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Loaded once and later used as the name shared when no track is known.
		if (defaultNameRes == -1) {
			defaultNameRes = ResourceUtils.getNameResId(this);
        }

        boolean restoringTrackInfo;
        // The keys mirror onSaveInstanceState. restoringTrackInfo is true when the track info
        // dialog was open or a metadata fetch was in progress, and it changes the maximum age
        // passed to loadPlaylistFromFile below.
        if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text also writes it into the title view right away.
            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

        final Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track should start automatically. refreshList or onServiceConnected
			// consumes a valid index once both the playlist and the service exist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

		// Three paths. With no playlist held by the manager, an expandable list is loaded from its
		// saved file asynchronously and arrives by the PLAYLIST_LOADED broadcast, while a plain
		// list is built at once from the resource arrays. With a playlist already held by the
		// manager, that list is reused.
		if (Audio283562_PlaylistManager.getCurrentPlaylist() == null) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio283562_track_types, R.array.Audio283562_track_files);
			if (playlistExpandable) { // Expand playlist in background, and save
				// Refresh the saved playlist once it is a day old
				needRefreshAction = true;
				// 24L * 3600L * 1000L is 86,400,000 ms, one day. It applies when no track info
				// dialog is being restored; otherwise 0 is passed.
				loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ? 24L * 3600L * 1000L : 0L);
			} else {
				final Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio283562/playlist_769847_702461_283562";
				final Playlist.Builder resourceBuilder = builder.loadResources(this,
						R.array.Audio283562_track_files, R.array.Audio283562_track_titles,
						R.array.Audio283562_track_descriptions, R.array.Audio283562_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start the expandable flag is computed again; after recreation the
				// value restored from the bundle is kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio283562_track_types, R.array.Audio283562_track_files);
			}

			if (Audio283562_PlaylistManager.isLoadingOrExpanding(this)) {
				// A load or expansion started by an earlier instance is still running, so its
				// spinner is shown again.
				showRefreshSpinner();
			}
			// A new instance (rotation, reopening the screen) shows the list the manager holds.
			playlist = Audio283562_PlaylistManager.getCurrentPlaylist();
			refreshList();
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the icon color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
		final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick (DialogInterface dialog, int which) {
								// Clearing showingTrackInfo keeps onCreate and onSaveInstanceState
								// from treating the dialog as open after it is closed.
								showingTrackInfo = false;
                            }
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel (DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				trackInfoDialog = dialog;
				break;
            }

            case DIALOG_GETTING_METADATA: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog also cancels the fetch and drops the pending
				// item, so a late result cannot open the track info dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_METADATA);
						}
					}
				});
				dialog = progressDialog;
				break;
            }
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
        }

		return dialog;
	}

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;

	final static int DIALOG_GETTING_METADATA = 3;

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is always shown as a toolbar action with its
		// icon; otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
        }

		// The refresh item exists only for expandable playlists. Its reference is kept for the
		// spinner, and a spinner requested before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshSpinner();
            }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout);
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled so that its callbacks do not act on a destroyed activity.
        // The service binding itself is released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
		switch (item.getItemId()) {
			// This item only shows a toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position and playback state are stored before the playlist is rebuilt
                // by expandPlaylist.
                savePlaybackState();

                expandPlaylist();

				logPlayerEvent();
				getActivityTitleForAnalytics();

                handled = true;
                break;
            }

			case R.id.repeat_mode_all: {
				// Each repeat item is handled only when a playlist exists; otherwise the base
				// class gets the event.
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
                    break;
                }
				handled = false;
                break;
            }
			case R.id.repeat_mode_off: {
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
                    break;
                }
				handled = false;
                break;
            }
			case R.id.repeat_mode_single: {
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
                    break;
                }
				handled = false;
                break;
            }

			case R.id.share: {
				String sharedText = "";

				// The service's now-playing text is preferred while it is prepared, except when it
				// equals the no_track placeholder. A shareable current item adds its uri after a
				// space, for example listening_to("X") followed by " " and the uri.
				if (audioService != null && audioService.isPrepared()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						sharedText = getString(R.string.listening_to, title);
                    }

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isLinkShareable()) {
						if (sharedText.length() > 0) {
							sharedText += " ";
                        }
						sharedText += currentItem.uri;
					}
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharedText = getListeningToText(playlist.getCurrentItem());
                }

				// If there is no track being played back
				if (sharedText.length() == 0) {
					sharedText = getString(R.string.listening_to, ResourceUtils.getName(this, defaultNameRes));
                }

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(shareIntent);
				handled = true;
                break;
            }

			case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled is False since we want to set the selected state of the radio buttons
				handled = false;
                break;
            }
			case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled is False since we want to set the selected state of the radio buttons
				handled = false;
                break;
            }

			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null,
							Audio283562.this, audioService.getClass());
					startService(intent);
                }
				handled = true;
                break;
            }

			default: {
				handled = false;
				break;
			}
        }
        // Unhandled items, including both shuffle items, go on to the base class.
        if (!handled) {
			return super.onOptionsItemSelected(item);
        }
        return true;
    }

	/**
	 * trackInfoTask is the metadata fetch in progress and pendingTrackItem is the item it is for;
	 * pendingTrackItem is saved so a fetch can resume after recreation. lastBadHtml holds the
	 * stream uri whose status page failed, so isTrackChanged skips fetching it again. volatile
	 * makes its writes visible to other threads.
	 */
	MetadataTask trackInfoTask;
    AudioItem pendingTrackItem;
	volatile String lastBadHtml;

	/**
	 * Content of the track info dialog. Saved in the bundle, so the dialog shows the same values
	 * after recreation.
	 */
	boolean showingTrackInfo;
    private View trackInfoView;
    private Dialog trackInfoDialog;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    @Override
    protected void onPause() {
		super.onPause();

		// The scroll position and player state are stored every time the screen leaves the
		// foreground.
		savePlaybackState();

        // Reset here; onRetainCustomNonConfigurationInstance sets it again.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog (final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each section's heading, divider and text are shown only when their field is
			// non-empty, so one missing field hides its whole block.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title falls back to the track_has_no_title text instead of
					// hiding the row.
					final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
					if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {headingView.setVisibility(View.GONE);}
					if (lineView != null) {lineView.setVisibility(View.GONE);}
					if (textView != null) {textView.setVisibility(View.GONE);}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
					if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {headingView.setVisibility(View.GONE);}
					if (lineView != null) {lineView.setVisibility(View.GONE);}
					if (textView != null) {textView.setVisibility(View.GONE);}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
					if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {headingView.setVisibility(View.GONE);}
					if (lineView != null) {lineView.setVisibility(View.GONE);}
					if (textView != null) {textView.setVisibility(View.GONE);}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
					if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {headingView.setVisibility(View.GONE);}
					if (lineView != null) {lineView.setVisibility(View.GONE);}
					if (textView != null) {textView.setVisibility(View.GONE);}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {headingView.setVisibility(View.VISIBLE);}
					if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll to previous position, if possible
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Deferred with post so the scroll runs after the current pass, once
							// the description text is in place.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {headingView.setVisibility(View.GONE);}
					if (lineView != null) {lineView.setVisibility(View.GONE);}
					if (textView != null) {textView.setVisibility(View.GONE);}
				}
			}
		} else if (id == DIALOG_GETTING_METADATA) {
			// Chooses the fetch by item type. A live stream fetches its status page unless its uri
			// last failed, in which case the dialog opens with empty metadata. An asset is opened
			// from the app's assets. Anything else is read from its uri.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.mediaType.isLiveStream()) {
					if (isTrackChanged(item.uri)) {
						pendingTrackItem = item;
						final MetadataCallback callbackHandler = new MetadataCallback() {
							@Override
							public void metadataComplete (AudioItem pendingItem, ShoutcastMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void metadataFailed (int resultCode, AudioItem pendingItem) {
								// A bad status page or response code is not fetched again.
								if (resultCode == MetadataTask.RESULT_BAD_HTML || resultCode == MetadataTask.RESULT_BAD_RESPONSE_CODE) {lastBadHtml = item.uri;}
								pendingTrackItem = null;
								trackInfoTask = null;
								removeDialog(DIALOG_GETTING_METADATA);
							}
						};
						final MetadataFetchTask task = new MetadataFetchTask(callbackHandler);
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, ShoutcastMetadata.empty());
					return;
				}

				pendingTrackItem = item;
				final StandardMetadataCallback callbackHandler = new StandardMetadataCallback() {
					@Override
					public void metadataComplete(AudioItem pendingItem, String title, String artist, String album, String year) {
						pendingTrackItem = null;
						trackInfoTask = null;
						removeDialog(DIALOG_GETTING_METADATA);
						trackInfoTitle = title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;                // Force scroll to top
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}

					@Override
					public void metadataFailed(int resultCode, AudioItem pendingItem) {
						pendingTrackItem = null;
						trackInfoTask = null;
						removeDialog(DIALOG_GETTING_METADATA);
					}
				};
				// An asset path is prefixed with the playlist folder when one is set. For example,
				// folder "music" and uri "a.mp3" give "music/a.mp3".
				if (item.isAsset()) {
					final AssetMetadataTask task = new AssetMetadataTask(callbackHandler);
					this.trackInfoTask = task;
					try {
						String path = item.uri;
						final String folderName = playlist.folder;
						if (folderName != null && !"".equals(folderName)) {
							path = folderName + "/" + path;
						}
						task.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_METADATA);
									Toast.makeText(Audio283562.this, "Unable to get file metadata", Toast.LENGTH_SHORT).show();
								}
							});
						}
						return;
					}
				}
				final LocalMetadataTask task = new LocalMetadataTask(callbackHandler);
				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}
			// Reached when no pending item exists, such as a progress dialog restored after its
			// fetch had already ended. Only a generic toast is shown.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(Audio283562.this,
								"An unexpected error occurred", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the app's repeat and shuffle options menu items depending on current state
        MenuItem item;
        SubMenu subitem;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subitem = item.getSubMenu();
            if (subitem != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final MenuItem checkedItem = subitem.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subitem = item.getSubMenu();
            if (subitem != null) {
                final int id;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    // Any other repeat mode falls through to the OFF item.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem checkedItem = subitem.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

		// Only expandable playlists are refreshed. EXPANDED status triggers a new expansion. SAVED
		// status reloads the saved copy, accepting files up to one day old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio283562_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(24L * 3600L * 1000L);
			}
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	/**
	 * Set True while the activity is retained for a configuration change (e.g., screen rotation)
	 */
	private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as being kept for a configuration change; onPause clears the flag
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		// Saving the pending item lets onCreate treat the track info as still being fetched.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

        // Save Track Information
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view so that a reopened dialog returns to
		// the same place.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

    @Override
	protected void onStart() {
		super.onStart();

		// Read on every start, so a stream type preference changed while the screen was stopped
		// takes effect.
		streamType = PodcastPreferences.getStreamType(this);

		// serviceBindRequested prevents a second bindService call while the first connection is
		// still on its way. onStop resets both flags.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;

			Intent intent = new Intent("com.obtano.guccigangremix.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.obtano.guccigangremix.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the player service and unbound in onStop.
		if (!this.cacheServiceBound) {
			// The return value of bindService is stored, so a failed bind leaves the flag false
			// and the next onStart tries again.
			this.cacheServiceBound = this.bindService(new Intent("com.obtano.guccigangremix.AudioCache.action.START", null, this,
					AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so each start registers it exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.obtano.guccigangremix.broadcast.STATE_CHANGED");
			filter.addAction("com.obtano.guccigangremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obtano.guccigangremix.broadcast.POSITION_CHANGED");
			filter.addAction("com.obtano.guccigangremix.broadcast.TRACK_CHANGED");
			filter.addAction("com.obtano.guccigangremix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio283562.AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// The local broadcast receiver for ring-tone setting feedback
		if (setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.obtano.guccigangremix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obtano.guccigangremix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio283562.SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// The local broadcast receiver for playlist manager feedback
		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.obtano.guccigangremix.Audio283562.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obtano.guccigangremix.Audio283562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obtano.guccigangremix.Audio283562.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obtano.guccigangremix.Audio283562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obtano.guccigangremix.Audio283562.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio283562.PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// The local broadcast receiver for audio cache feedback
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.obtano.guccigangremix.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.obtano.guccigangremix.AudioCache.broadcast.SAVED");
			filter.addAction("com.obtano.guccigangremix.AudioCache.broadcast.LOADED");
			filter.addAction("com.obtano.guccigangremix.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.obtano.guccigangremix.AudioCache.broadcast.ERROR");
			filter.addAction("com.obtano.guccigangremix.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.obtano.guccigangremix.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.obtano.guccigangremix.AudioCache.broadcast.DELETED");
			filter.addAction("com.obtano.guccigangremix.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new Audio283562.AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Brings the controls in line with a service that is already connected; otherwise
		// onServiceConnected does this later.
		this.updateControls();
	}

    @Override
    protected void onStop() {
		super.onStop();

        // Saves an expandable playlist unless the manager already reports it SAVED.
        if (playlistExpandable && Audio283562_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED) {
            savePlaylist();
        }
        // Stopping the sync task keeps it from working on a cache service that is unbound just
        // below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset, so onStart binds again. A bind still waiting for its
        // connection, or one whose service disconnected, is released too.
        if (this.serviceBound || this.serviceBindRequested) {
            // The player connection is released when it is bound or only requested, so neither
            // state survives onStop.
            this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
			this.audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

		// Dropping these views makes progressUpdater stop rescheduling, because it needs seekBar,
		// and makes setTrackTitle look the title view up again.
		trackTitleView = null;
		seekBar = null;
		this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// -1 means no swatch color. Otherwise the music controls take the toolbar color, and icons
		// and text take the title color.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			final LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleColor);
    }

	/**
	 * Reports true when no TelephonyManager is available or the device has a phone type other than
	 * PHONE_TYPE_NONE. It gates the ringtone menu entry and setAsRingtone for ringtones.
	 */
	private boolean isPhoneIdle () {
		boolean result = false;
		final TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
	}

	@Override
	public void onItemClicked (int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		logPlayerEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the context menu for a playlist row
	 */
	@Override
	public void onCreateItemContextMenu (ContextMenu contextMenu, int position) {
		// Every entry uses the row position as its item id and the action as its group.
		// onContextItemSelected relies on this to find both the row and the action.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneIdle()) {
				contextMenu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// The cache entries, for cacheable items that are not live streams: download while
			// the item is not cached, play / pause / stop / restart / delete once it is.
			if (item != null && item.isCacheable() && !item.mediaType.isLiveStream()) {
				if (audioCacheService == null || !audioCacheService.isInCache(item.uri)) {
					contextMenu.add(MENU_GROUP_PRECACHE, position, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(MENU_GROUP_PRECACHE_ONLY, position, 0, R.string.audio_context_menu_download);
					// "Download now" appears only when the cache service lists the item as QUEUED.
					if (audioCacheService != null && audioCacheService.getItem(item.uri).status == CacheItem.Status.QUEUED) {
						contextMenu.add(MENU_GROUP_PRECACHE_ITEM_NOW, position, 0, R.string.audio_context_menu_download_now);
					}
				} else {
					contextMenu.add(MENU_GROUP_PLAY_CACHED, position, 0, R.string.audio_context_menu_play_cached);
					// Pause and stop appear only when the service plays this playlist and the row
					// is its current item.
					if (audioService != null && playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						contextMenu.add(MENU_GROUP_PAUSE_CACHED, position, 0, R.string.audio_context_menu_pause);
						contextMenu.add(MENU_GROUP_STOP_CACHED, position, 0, R.string.audio_context_menu_stop);
					}
					contextMenu.add(MENU_GROUP_RESTART_CACHED, position, 0, R.string.audio_context_menu_restart);
					contextMenu.add(MENU_GROUP_DELETE_CACHED, position, 0, R.string.audio_context_menu_delete_cached);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		// The position of the item clicked
		final int itemIndex = item.getItemId();

		if (itemIndex != -1) {
			final int groupId = item.getGroupId();
			// Track info is handled in the else branch at the end. All other groups go through the
			// labelled switch. break menuGroups skips the analytics calls and leads to the final
			// return true, while a plain break in the inner switch leads to those calls first.
			if (groupId != MENU_GROUP_TRACK_INFO) {
				menuGroups:
				switch (groupId) {
					case MENU_GROUP_SET_RINGTONE: {
						if (ringtoneEnabled) {
							// A ringtone needs write-settings access before storage permission.
							// Without it, the settings route runs first and onActivityResult
							// resumes with the storage step.
							if (canWriteSettings()) {
								requestStoragePermission(REQUEST_CODE_WRITE_STORAGE_FOR_RINGTONE_MANAGER, itemIndex);
							} else {
								requestSettingsPermission(REQUEST_CODE_WRITE_STORAGE_FOR_RINGTONE_MANAGER, itemIndex);
							}
							return true;
						}
						break;
					}
					case MENU_GROUP_SET_NOTIFICATION: {
						if (notificationEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(REQUEST_CODE_WRITE_STORAGE_FOR_NOTIFICATION_MANAGER, itemIndex);
							} else {
								requestSettingsPermission(REQUEST_CODE_WRITE_STORAGE_FOR_NOTIFICATION_MANAGER, itemIndex);
							}
							return true;
						}
						break;
					}
					case MENU_GROUP_SET_ALARM: {
						if (alarmEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(REQUEST_CODE_WRITE_STORAGE_FOR_ALARM_MANAGER, itemIndex);
							} else {
								requestSettingsPermission(REQUEST_CODE_WRITE_STORAGE_FOR_ALARM_MANAGER, itemIndex);
							}
							return true;
						}
						break;
					}
					case MENU_GROUP_SHARE: {
						if (shareEnabled) {
							Intent shareIntent = null;
							if (playlist != null) {
								final AudioItem audioItem = playlist.getItem(itemIndex);
								if (audioItem != null) {
									final String title = getListeningToText(audioItem);
									// Empty text falls back to the app's default name.
									final String sharedText = title.length() == 0 ?
											getString(R.string.listening_to,
													ResourceUtils.getName(this, defaultNameRes)) : title;
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
								} else {
									Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null) {
								startActivity(shareIntent);
								return true;
							}
						}
						break;
					}
					default: {
						switch (groupId) {
							case MENU_GROUP_PRECACHE: {
								if (playlist != null) {
									final AudioItem audioItem = playlist.getItem(itemIndex);
									if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
										// A fresh IdGenerator code for each PendingIntent keeps
										// intents for different rows from being treated as the
										// same one. The wrapped PLAY intent carries the row,
										// playlist id, manager prefix, title and a load intent,
										// and the cache service fires it when the download
										// finishes.
										int requestCode = IdGenerator.next();
										String title = audioItem.title;
										Intent intent = new Intent("com.obtano.guccigangremix.audio.action.PLAY",
												null, this, AudioService.class);
										intent.putExtra("com.obtano.guccigangremix.extra.TRACK_INDEX", itemIndex);
										intent.putExtra("com.obtano.guccigangremix.extra.PLAYER_TYPE", 0);
										if (playlist != null) {
											intent.putExtra("com.obtano.guccigangremix.extra.PLAYLIST_ID", playlist.id);
										}
										intent.putExtra("com.obtano.guccigangremix.extra.PLAYLIST_MANAGER_PREFIX",
												Audio283562_PlaylistManager.getPrefix());
										if (title != null && !title.isEmpty()) {
											intent.putExtra("com.obtano.guccigangremix.extra.TITLE", title);
										}
										Intent loadIntent = Audio283562_PlaylistManager.createLoadIntent(this,
												"Audio283562_playlist.json");
										intent.putExtra("com.obtano.guccigangremix.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

										PendingIntent pendingIntent = PendingIntent.getService(this,
												requestCode, intent, 0);
										if (pendingIntent != null) {
											// A bound cache service starts the download directly.
											// Otherwise a DOWNLOAD action with AUTOPLAY true is
											// sent to start it.
											if (this.audioCacheService != null) {
												this.audioCacheService.startDownload(audioItem.uri,
														false, true, pendingIntent);
												break;
											}
											Intent serviceIntent = new Intent("com.obtano.guccigangremix.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											serviceIntent.putExtra("com.obtano.guccigangremix.extra.FROM_URI", audioItem.uri);
											serviceIntent.putExtra("com.obtano.guccigangremix.extra.AUTOPLAY", true);
											serviceIntent.putExtra("com.obtano.guccigangremix.extra.AUTOPLAY_INTENT",
													pendingIntent);
											startService(serviceIntent);
											break;
										}
										// Shown only when getService returned null; the menu event
										// still counts as handled.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break menuGroups;
							}

							case MENU_GROUP_PRECACHE_ONLY: {
								if (playlist != null) {
									final AudioItem audioItem = playlist.getItem(itemIndex);
									if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
										// Download without playback, either through the bound
										// service or by a DOWNLOAD action with AUTOPLAY false.
										if (this.audioCacheService != null) {
											this.audioCacheService.download(audioItem.uri);
											return true;
										}
										Intent intent = new Intent("com.obtano.guccigangremix.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.obtano.guccigangremix.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.obtano.guccigangremix.extra.AUTOPLAY", false);
										startService(intent);
										return true;
									}
								}
								break menuGroups;
							}

							case MENU_GROUP_PRECACHE_ITEM_NOW: {
								// Needs the bound cache service; otherwise nothing happens and the
								// event is still handled.
								if (playlist != null && this.audioCacheService != null) {
									final AudioItem audioItem = playlist.getItem(itemIndex);
									if (audioItem != null) {
										this.audioCacheService.download(audioItem.uri);
										return true;
									}
								}
								break menuGroups;
							}

							case MENU_GROUP_PLAY_CACHED:
							case MENU_GROUP_PLAY_CACHED_ALSO: {
								// Both play groups start the row the same way a tap does.
								playTrack(itemIndex);
								break;
							}

							case MENU_GROUP_PAUSE_CACHED: {
								// The conditions used when the menu was built are checked again,
								// because playback may have changed before the item was chosen.
								if (this.audioService != null && playlist != null
										&& this.playlist.hasSameItems(this.audioService.getPlaylist())
										&& this.playlist.isCurrentIndex(itemIndex)) {
									this.audioService.playerType = 0;
									this.audioService.setResumeEnabled(false);

									final Intent intent = new Intent(
											this.audioService.getPauseAction(), null,
											this, this.audioService.getClass());
									startService(intent);
									return true;
								}
								break menuGroups;
							}

							case MENU_GROUP_STOP_CACHED: {
								if (this.audioService != null && playlist != null
										&& this.playlist.hasSameItems(this.audioService.getPlaylist())
										&& this.playlist.isCurrentIndex(itemIndex)) {
									this.audioService.playerType = 0;
									this.audioService.setResumeEnabled(false);

									final Intent intent = new Intent(
											this.audioService.getStopAction(), null,
											this, this.audioService.getClass());
									startService(intent);
									return true;
								}
								break menuGroups;
							}

							case MENU_GROUP_RESTART_CACHED: {
								// For the service's current track, playback seeks to 0 and the
								// cached progress is reset. For any other row, only the cached
								// progress is reset, which needs the cache service. The rows are
								// then redrawn.
								if (audioService != null && playlist != null) {
									boolean restarted = false;
									if (playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
										audioService.playerType = 0;
										audioService.setResumeEnabled(false);
										audioService.seekTo(0);
										if (audioCacheService != null) {
											audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
										}
										restarted = true;
									} else if (audioCacheService != null) {
										audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
										restarted = true;
									}
									if (restarted) {
										final RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break menuGroups;
							}

							case MENU_GROUP_DELETE_CACHED: {
								if (playlist != null) {
									final AudioItem audioItem = playlist.getItem(itemIndex);
									if (audioItem != null) {
										// Deletion goes through the bound service when possible,
										// otherwise through a DELETE action.
										if (this.audioCacheService != null) {
											this.audioCacheService.deleteItem(audioItem.uri);
											return true;
										}
										Intent intent = new Intent("com.obtano.guccigangremix.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.obtano.guccigangremix.extra.FROM_URI",
												audioItem.uri);
										startService(intent);
										return true;
									}
								}
								break menuGroups;
							}

							// Unknown groups go to the base class, which also skips the analytics
							// calls.
							default:
								return super.onContextItemSelected(item);
						}
						logPlayerEvent();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			} else if (playlist != null) {
				// Only stores the item and opens the progress dialog; onPrepareDialog for
				// DIALOG_GETTING_METADATA starts the fetch.
				final AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_METADATA);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void applyToolbarTheme(int color) {
		// -1 takes the icon color from the toolbar theme, and any other value is used as given.
		// The dimmed color is derived from it. Shuffle and repeat start dimmed, while the other
		// controls get the full color.
		if (color == -1) {
			final int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.iconColor = ThemeUtils.getIconColor(
						ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			this.iconColor = color;
		}

		this.iconDimColor = this.iconColor;

		final int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.iconDimColor = ThemeUtils.getDimmedIconColor(
					ThemeUtils.getThemedContext(this, themeId), this.iconColor);
		}

        final ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleTextView = findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(iconColor);
        }

        final TextView timeCurrentTextView = findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(iconColor);
        }

        final ImageView previousImageView = findViewById(R.id.prev);
        if (previousImageView != null) {
            previousImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(iconDimColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(iconDimColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotalTextView = findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(iconColor);
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It restores
     * the scroll index stored by savePlaybackState, then handles automatic playback.
     */
    private void refreshList () {
        if (recyclerView == null) {
			return;
		}

        if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio283562));
        } else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

        final SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
			final int firstVisiblePosition = p.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
            }
		}

		// Without both a playlist and a service, autoPlayTrack stays set for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// && binds tighter than ||, so a track starts when the service is stopped, or when
				// it is paused on another playlist. For example, AutoPlayTrack 2 with a stopped
				// service calls playTrack(2).
				final boolean isAudioItemBeingPlayed =
						playlist.hasSameItems(audioService.getPlaylist());
				final boolean shouldReplayTrack = audioService.isStopped()
						|| audioService.isPaused() &&
							!isAudioItemBeingPlayed;
				if (shouldReplayTrack) {
					playTrack(autoPlayTrack);
                }
				autoPlayTrack = -1;
			} else {
				// The early return leaves autoPlayPending as it is.
				if (!autoPlayPending) {
					return;
				}
				final boolean isAudioItemBeingPlayed =
						playlist.hasSameItems(audioService.getPlaylist());
				final boolean shouldReplayTrack = audioService.isStopped()
						|| audioService.isPaused() &&
								!isAudioItemBeingPlayed;
				if (shouldReplayTrack) {
					playTrack(0);
                }
            }
			autoPlayPending = false;
		}
	}

    /**
     * Mirrors the title view text. It is saved in the bundle and compared with the no_track
     * placeholder to decide when the title is refreshed.
     */
    String statusText;

	/**
	 * @return Stored shuffle state, default Playlist.ShuffleMode.SEQUENTIAL
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// valueOf returns a constant or throws IllegalArgumentException for a stored string that
		// names no constant. Only a null preferences object leads to the playlist, then service,
		// then SEQUENTIAL fallback.
		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			final String storedMode = prefs.getString(
					Audio283562.KEY_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
		}
		return shuffleMode;
    }

	/**
	 * @return Stored repeat state, default Playlist.RepeatMode.OFF
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup as getShuffleMode: a stored name that is not a constant throws, and the
		// fallback chain applies only when getPrefs returns null.
		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					Audio283562.KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
            } else {
				repeatMode = Playlist.RepeatMode.OFF;
            }
		}
		return repeatMode;
	}

	/**
	 * The shuffle and repeat modes live in this named file. The list index and player state use
	 * getPreferences, a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.obtano.guccigangremix.AudioActivity", MODE_PRIVATE);
    }

	/**
	 * Handles the process of setting the shuffle mode for the current and stored shuffle mode
	 *
	 * @param shuffleMode Mode to use when setting the shuffler
	 * @param message     Message to show to the user, or null to show no message
	 */
	private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String message) {
		// Switching to SHUFFLE reorders the activity's playlist at once and redraws the rows. The
		// service's playlist is shuffled as well, unless isSameAs reports it as the list already
		// shuffled above.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				if (recyclerView != null && recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameAs(playlist))) {
				servicePlaylist.shuffle();
            }
		}
		updateShuffleIndicator(shuffleMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio283562.KEY_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value immediately
				// afterwards.
				editor.commit();
            }
		}

		if (message != null && message.length() > 0) {
			showToast(message);
        }
    }

	/**
	 * Handles the process of setting the repeat mode for the current and stored repeat mode
	 *
	 * @param repeatMode Mode to use when setting the repeatability
	 * @param message     Message to show to the user, or null to show no message
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode, String message) {
		// The service takes the mode through its setter while the activity's playlist takes it as
		// a field, so both agree before the indicator and the stored value change.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio283562.KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
            }
		}

		if (message != null && message.length() > 0) {
			showToast(message);
        }
    }

	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	private Toast toast = null;

	/**
	 * One Toast instance is reused, so quick repeated taps replace the message instead of queueing
	 * new toasts.
	 */
	private void showToast (String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

			if (toast != null) {
				toast.setText(message);
				toast.show();
            }
		}
	}

	/**
	 * Appropriately sets the appearance of the shuffle indicator
	 *
	 * @param shuffleMode Playlist.ShuffleMode to base shuffle indicator appearance on
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SEQUENTIAL and unknown modes show the dimmed shuffle icon; SHUFFLE shows it in the
			// full icon color.
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(iconDimColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
			}
		}
	}

	/**
	 * Appropriately sets the appearance of the repeat indicator
	 *
	 * @param repeatMode Playlist.RepeatMode to base repeat indicator appearance on
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// OFF shows the dimmed repeat icon, ALL_TRACKS the repeat icon in full color, and
			// ONE_TRACK the repeat-one icon in full color.
			switch (repeatMode) {
				default:
				case OFF:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconDimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The playlist is placed in the manager before the SAVE request is sent, with the same file
	 * name that loadPlaylistFromFile and expandPlaylist use.
	 */
	private void savePlaylist () {
		final Intent intent = new Intent(
				"com.obtano.guccigangremix.Audio283562.PlaylistManager.action.SAVE", null, this,
				Audio283562_PlaylistManager.class);
		intent.putExtra("com.obtano.guccigangremix.PlaylistManager.extra.FILENAME",
				"Audio283562_playlist.json");
		Audio283562_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the list position and the playback state of the playlist.
	 */
	private void savePlaybackState () {
		// Stores the first fully visible row, with -1 (none visible) stored as 0. The player state
		// name and current index are stored only when a playlist exists.
		if (layoutManager != null) {
            int firstVisibleItemIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == -1) {
				firstVisibleItemIndex = 0;
			}

			final SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null) {
				final SharedPreferences.Editor editor = p.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

					editor.commit();
                }
			}
        }
    }

	/**
	 * @return A boolean indicating whether the selected playlist is being played back
	 */
	private boolean isPlayingPlaylist() {
		// Gates most controls and the AudioServiceReceiver: the activity reacts to the service
		// only while it plays a list with the same items.
		return audioService != null && playlist != null &&
				playlist.hasSameItems(audioService.getPlaylist());
	}

    /**
     * Before the menu exists, the flag defers the spinner to onCreateOptionsMenu; the flag is also
     * saved across recreation.
     */
    private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
			// The menu item is not created yet; start the spinner once it is
			startProgressWhenActionReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
		startProgressWhenActionReady = false;
    }

	/**
	 * The seek bar is looked up again on each call because onStop nulls it.
	 */
	private void updateControls() {
		this.seekBar = this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
					// The bar's maximum is the service duration, so progress and position share
					// one unit.
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only when none is shown yet or it is the
					// no_track placeholder, so an error text set by the receiver stays.
					if (this.trackTitleView == null || this.statusText == null ||
							this.statusText.equals(
									this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					final int currentPosition = this.audioService.getCurrentPosition();
					final String currentText;
					// A position of -1 means none is known, and the bar and label show 0 and
					// "0:00".
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						currentText = TimeFormatter.format(currentPosition);
					} else {
						this.seekBar.setProgress(0);
						currentText = "0:00";
                    }
					this.setCurrentTime(currentText);

					final int trackDuration = this.audioService.getDuration();
					final String timeText = (trackDuration != -1)
							? TimeFormatter.format(trackDuration)
							: "0:00";
					this.setTotalTime(timeText);

					if (this.audioService.isPlaying()) {
						// Starts the once-per-second progressUpdater loop while the track is
						// playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
                }

				this.seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
					                              int position, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing. The time
                        // label follows the drag in every case.
                        if (fromUser && Audio283562.this.audioService != null) {
                            if (Audio283562.this.isPlayingPlaylist()) {
								Audio283562.this.audioService.seekTo(position);
                            }
                            Audio283562.this.setCurrentTime(formatTime(position));
                        }
                    }

					@Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				this.setPlayPauseVisible(
						this.audioService.isPlaying());

            } else {
				// Without a matching service, the controls return to the empty "no track" state
				// and the rows are redrawn to clear any playing mark.
				this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
				this.setPlayPauseVisible(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.hideTrackTitle();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
			}
		}
	}

	/**
	 * Stops blinking and leaves the current time visible
	 */
	private void hideTrackTitle () {
		// Stops the pause blink and leaves the current time visible, since the blink may have left
		// it hidden.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Looks the seek bar up again when onStop has dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True from the moment bindService is called until onStop, so a second bind is not requested
	 * while the connection is on its way.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * A boolean that indicates whether we have a service connection
	 */
	private boolean serviceBound = false;

	/**
	 * Requests playback of the first track once both the playlist and the service exist.
	 */
	private boolean autoPlayPending;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Playlists whose resources need expanding go through the playlist manager, and only these are
	 * saved and refreshed.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks the PlaylistManager to load the saved playlist, unless it is older than the given age
	 */
	private void loadPlaylistFromFile (long maxAgeMillis) {
		// The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
		// expandPlaylist.
		final Intent intent = new Intent(
				"com.obtano.guccigangremix.Audio283562.PlaylistManager.action.LOAD", null, this,
				Audio283562_PlaylistManager.class);
		intent.putExtra("com.obtano.guccigangremix.PlaylistManager.extra.FILENAME",
				"Audio283562_playlist.json");
		intent.putExtra("com.obtano.guccigangremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * An empty playlist with the current modes is placed in the manager before EXPAND is sent with
	 * the resource array ids. The manager saves the result, PLAYLIST_EXPANDED or ERROR hides the
	 * spinner, and the application context is used as the intent's context.
	 */
	private void expandPlaylist () {
		final Intent intent = new Intent(
				"com.obtano.guccigangremix.Audio283562.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio283562_PlaylistManager.class);
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio283562/playlist_769847_702461_283562";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio283562_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.obtano.guccigangremix.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio283562_track_files);
		intent.putExtra("com.obtano.guccigangremix.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio283562_track_titles);
		intent.putExtra("com.obtano.guccigangremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio283562_track_descriptions);
		intent.putExtra("com.obtano.guccigangremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio283562_track_types);
		intent.putExtra("com.obtano.guccigangremix.PlaylistManager.extra.FILENAME",
				"Audio283562_playlist.json");
		intent.putExtra("com.obtano.guccigangremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshSpinner();
	}

	private MenuItem refreshMenuItem;

	private boolean startProgressWhenActionReady;

	/**
	 * The view is looked up lazily and cached for later calls.
	 */
	private void setCurrentTime(String timeText) {
		if (this.currentTimeView == null) {
			this.currentTimeView = findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (this.totalTimeView == null) {
			this.totalTimeView = findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeText);
		}
	}

	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Sets the track title text
	 *
	 * @param title set for the track title view.
	 */
	private void setTrackTitle(String title) {
		// statusText is updated even when the title view is missing, so the saved state stays in
		// step.
		statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private TextView trackTitleView;

	private AudioServiceReceiver audioServiceReceiver;

	private SeekBar seekBar;

	/**
	 * Share and context menu switches; each starts true and no method here changes them.
	 */
	private boolean shareMenuEnabled = true;

	private int toolbarColor;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Every use checks it for null because
	 * binding is asynchronous.
	 */
	private AudioService audioService;

	private boolean shareEnabled = true;

	/**
     * Receives the local broadcasts of the audio, ringtone and playlist services
     */
	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private CacheSyncTask cacheSyncTask;

	private CacheItem cacheItemHolder;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * The playlist used at the moment
	 */
	private Playlist playlist;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			// Called after bindService in onStart succeeds. The cache files are set up, then a new
			// sync task replaces any earlier one so only one task writes cache states.
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) iBinder).reference.get();
			cacheServiceBound = true;
            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.prefetch("Audio283562_cache.dat");
            // The cache states are brought in line with the playlist once the service is there.
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio283562.this;
            cacheSyncTask.execute();
            isResumeEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag and the holder are cleared; audioCacheService is cleared in onStop.
			cacheServiceBound = false;
			cacheItemHolder = null;
			isResumeEnabled();
		}
    };

	/**
	 * False when the service is unbound or the name is empty. Otherwise it checks the file on disk
	 * at the path the service gives.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads everything through this
		 * reference.
		 */
		Audio283562 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			// A pinned item stays pinned only while the network is unmetered and its file exists.
			// A DOWNLOADED item becomes pinned under those conditions and otherwise drops to NONE.
			// With the player bound, QUEUED items download when automatic download is on, and
			// stale PLAYING or STREAMING states become STOPPED. For example, a pinned item on a
			// metered network is unpinned and changed becomes true.
			final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
				final boolean unmetered = NetworkUtils.isUnmetered();
                final boolean automaticDownload = NetworkUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
	                final boolean matchingAudioItem = activity.playlist.hasSameItems(activity.audioService.getPlaylist());
					// When the service plays another playlist, every row is compared with
					// AudioItem.empty() instead of the service's current item.
					final AudioItem audioItem = matchingAudioItem
							? activity.audioService.getCurrentItem() : AudioItem.empty();
	                final int count = activity.playlist.size();
	                for (int index = 0; index < count && !isCancelled(); index++) {
						final AudioItem item = activity.playlist.getItem(index);
		                if (item != null) {
							final String uri = item.uri;
	                        final boolean matchesMetadataItem = item.matches(audioItem);
							if (activity.audioCacheService.isPresent(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(unmetered && activity.isCachedFilePresent(cacheItem.cacheFile))) {
										activity.audioCacheService.setPinned(uri, false);
										changed = true;
	                                }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (unmetered && activity.isCachedFilePresent(cacheItem.cacheFile)) {
										activity.audioCacheService.setPinned(uri, true);
                                    } else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
									changed = true;
	                            }
	                            final CacheItem.Status state = cacheItem.status;
                                if (automaticDownload && state == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.mediaType.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
	                                }
	                            } else if ((state == CacheItem.Status.PLAYING ||
											state == CacheItem.Status.STREAMING)
										&& (!matchingAudioItem || !matchesMetadataItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
	                            }
	                        }
							// The service's current row takes the player's state. When the player
							// is neither playing nor paused, that row is left as it is.
							if (matchingAudioItem && matchesMetadataItem) {
								final CacheItem.Status playerState;
								if (activity.audioService.isPlaying()) {
									playerState = activity.audioService.isStreaming()
											? CacheItem.Status.STREAMING
											: CacheItem.Status.PLAYING;
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playerState = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, playerState);
								changed = true;
							}
						}
	                }
				} else {
	                // Without the player only pinning is brought in line. Rows that need no change
	                // skip the changed flag through continue.
	                final int count = activity.playlist.size();
	                for (int index = 0; index < count && !isCancelled(); index++) {
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.isPresent(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (unmetered && activity.isCachedFilePresent(cacheItem.cacheFile)) {
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (unmetered && activity.isCachedFilePresent(cacheItem.cacheFile)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
                }
            }
            return changed;
        }

		@Override
		protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object changed) {
			// The rows are redrawn only when the task was not cancelled and at least one cache
			// state changed; changed is the autoboxed flag from doInBackground.
			if (!isCancelled() && ((Boolean) changed) && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	            if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
			}
        }
	}

	private int displayRotation = -1;

	// Blinks the current time while playback is paused
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// blinkOn starts false, so the first tick hides the time and the next one shows it
			// again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Whether the current time is shown again on the next blink
	 */
	private boolean blinkOn = false;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Created with the main thread's looper, since the activity is constructed there. Metadata
	 * callbacks post dialog and toast work through it.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * String resource of the name shared when no track is known; -1 indicates need to load it
	 */
	int defaultNameRes = -1;

	/**
	 * Initial icon colors, replaced by applyToolbarTheme during onCreate.
	 */
	private int iconColor = 0xDFFFFFFF;

	private int iconDimColor = 0xDFFFFFFF;

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.obtano.guccigangremix.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.obtano.guccigangremix.extra.STATE");
				// valueOf throws when the STATE extra is missing or names no AudioService.State
				// constant.
				AudioService.State playerState = AudioService.State.valueOf(stateName);
                    switch (playerState) {
                        // Preparing shows the pause button and resets position and time; Stopped
                        // shows play; Playing refreshes all controls; Paused shows play and starts
                        // the time blinking.
                        case Preparing:
							if (audioService != null) {
								Audio283562.this.setTrackTitle(audioService.getNowPlayingText());
							}

							setPlayPauseVisible(true);

							Audio283562.this.hideTrackTitle();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							Audio283562.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
							Audio283562.this.resetSeekBar();

							setPlayPauseVisible(false);

							Audio283562.this.hideTrackTitle();
							// Only clear the track title if it is not already clear
							if (Audio283562.this.statusText != null &&
									!Audio283562.this.statusText.equals(
											Audio283562.this.getString(R.string.no_track))) {
								Audio283562.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
							isPlaybackTraceEnabled();
							Audio283562.this.updateControls();

							setPlayPauseVisible(true);

							Audio283562.this.hideTrackTitle();
							break;
                        case Paused:
                            setPlayPauseVisible(false);
                            Audio283562.this.startBlinking();
                            break;
                        default:
                            break;
                    }

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
			} else if ("com.obtano.guccigangremix.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.obtano.guccigangremix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					Audio283562.this.setCurrentTime(formatTime(newPosition));
				} else {
					isSeekTraceEnabled();
				}
			} else if ("com.obtano.guccigangremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTraceEnabled();
				String nowPlayingText = intent.getStringExtra("com.obtano.guccigangremix.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. While the service is stopped,
				// any other text is replaced by an empty title unless the placeholder is already
				// shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.State.Stopped
						&& statusText != null && !statusText.equals(
											getString(R.string.no_track))) {
						nowPlayingText = "";
                    }
				Audio283562.this.setTrackTitle(nowPlayingText);
			} else if (!"com.obtano.guccigangremix.broadcast.TRACK_CHANGED".equals(action)
					&& "com.obtano.guccigangremix.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.obtano.guccigangremix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
					Audio283562.this.setTrackTitle(errorMessage);
                }
			}
		}
	}

    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			// Runs after bindService in onStart or playTrack. A service list with the same items
			// replaces the activity's so that the rows show the service's current index. An empty
			// service list is given the activity's playlist instead. Automatic playback requested
			// before the connection starts here.
			audioService = (AudioService) ((AudioServiceBinder) iBinder).reference.get();
			serviceBound = true;

			Audio283562.this.updateControls();
			isSeekTraceEnabled();

			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				Audio283562.this.startBlinking();
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.hasSameItems(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setResumeEnabled(isResumeEnabled());
						isResumeEnabled();

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setResumeEnabled(isResumeEnabled());
				}
				isResumeEnabled();

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);     // Start playing the first item in the playlist
					autoPlayPending = false;
				}
			}

			Audio283562.this.updateModeIndicators();
        }

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; onStop still unbinds because serviceBindRequested stays
			// true.
			serviceBound = false;
        }
    };

	/**
	 * The row is taken from the adapter, so nothing plays when the adapter or the service is
	 * missing. trackTitleView is reset so the next update looks the view up again. Without a bound
	 * service, the same PLAY intent is used to bind, and updateControls waits for
	 * onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
        }

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setResumeEnabled(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio283562.this, audioService.getClass());
			intent.putExtra("com.obtano.guccigangremix.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			this.trackTitleView = null;

			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent,
						this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
            }
			this.updateControls();
        }
    }

	private void setPlayPauseVisible (boolean visible) {
		// visible true means playing: the pause button shows and play hides. This holds only while
		// the service plays this playlist; otherwise play is shown.
		if (visible && isPlayingPlaylist()) {
			visible = true;
		} else {
			visible = false;
		}

		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (visible) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (visible) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Reschedules itself every 1000 ms while the service plays. The loop stops when playback stops
	 * or onStop drops the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						Audio283562.this.setCurrentTime(formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						Audio283562.this.setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isSeekTraceEnabled();
            }
        }
    };

	/**
	 * Moves the playback state of the service's playlist over to the given playlist
	 * and hands that playlist to the service.
	 */
	private void transferPlaybackState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.sync();
				if (!oldPlaylist.isEqualTo(playlist)) {
					// Only transfer playback state if the playlists are equivalent
					if (!oldPlaylist.hasSameItems(newPlaylist)) {
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a playlist, even when no
				// index moved.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// updateService is decided against the playlist held before the swap, so the service
			// keeps a different list it was already playing.
			if ("com.obtano.guccigangremix.Audio283562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameItems(playlist))) {
					updateService = false;
				}

				// Modes come from preferences, so the loaded copy cannot override the user's last
				// choice.
				final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio283562_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					transferPlaybackState(playlist);
					refreshList();
					updateModeIndicators();

					// Save a copy for faster loading next time
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					isPlaybackTraceEnabled();
					updateControls();
					isSeekTraceEnabled();

					if (audioService != null && Audio283562.this.isPlayingPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						Audio283562.this.startBlinking();
					}
					isResumeEnabled();
				}
			} else if ("com.obtano.guccigangremix.Audio283562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved copy of the playlist could not be loaded; do a fresh playlist expansion.
				expandPlaylist();
			} else if ("com.obtano.guccigangremix.Audio283562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameItems(playlist))) {
					updateService = false;
				}

				final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio283562_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					transferPlaybackState(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					isResumeEnabled();
				}
				hideRefreshSpinner();    // Hide refresh icon, now that the list has been fetched
			} else if ("com.obtano.guccigangremix.Audio283562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("com.obtano.guccigangremix.Audio283562.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.obtano.guccigangremix.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							// These errors are non-fatal, so ignore
							break;
						// Only a failed expansion ends the spinner. Save and load errors leave the
						// state unchanged.
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.obtano.guccigangremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.obtano.guccigangremix.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private boolean alarmEnabled = true;
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;

	private StreamType streamType = StreamType.STREAM;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			isResumeEnabled();
		}
	}

	@Override
	protected void onUserLeaveHint () {
	}

    /**
     * Called from the shoutcast metadata callback. The state is cleared first, and the dialog work
     * is posted to the main handler so it runs on the main thread.
     */
    void showTrackInfo (final AudioItem pendingAudioItem, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove progress dialog
                    removeDialog(DIALOG_GETTING_METADATA);

                    // Show metadata
                    setShoutcastTrackInfo(pendingAudioItem, metadata);
                    trackInfoScrollY = 0;  // Force scroll to top
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

	/**
	 * Blanks the fields the track info dialog shows.
	 */
	void clearTrackInfo () {
		// Sets every dialog field to empty text rather than null.
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/**
	 * Fills the track info dialog's views from the trackInfo* fields, as onPrepareDialog does
	 * when the dialog is shown. Nothing happens before the dialog has been created.
	 */
	void bindTrackInfoViews () {
		// Fills the views only when the dialog already exists; onPrepareDialog does the work.
		if (trackInfoDialog != null) {
			onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
		}
	}

	/**
	 * The track info dialog opens scrolled to the top.
	 */
	void resetTrackInfoViews () {
		trackInfoScrollY = 0;
	}

	private void setShoutcastTrackInfo (AudioItem item, ShoutcastMetadata metadata) {
		String shoutcastText;
		// Metadata is compared by reference with ShoutcastMetadata.empty(). A non-empty song title
		// is placed two line breaks below the item title. The status line reads online for a
		// non-zero streamStatus and offline otherwise, followed by listener counts and bitrate.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			final String newLine = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newLine + newLine + metadata.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLine)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLine)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Stream info has no artist, album or year, so those sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isTrackChanged (String uri) {
		// False for a null uri or the uri whose status page last failed, so that stream is not
		// fetched again.
		return uri != null && !uri.equals(lastBadHtml);
    }

	/**
	 * -1 means no automatic start; refreshList and onServiceConnected reset it after use.
	 */
	private int autoPlayTrack = -1;

    private void setAsRingtone (int index, int type) {
		// Requires mounted external storage and a valid row. Live streams are refused for every
		// type. A ringtone also needs isPhoneIdle, while notification and alarm sounds do not. The
		// work itself is handed to SetRingtoneService with the item, the playlist folder and the
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index)
						? playlist.getItem(index) : null;
				if (item != null) {
					if (item.mediaType.isLiveStream()) {
						final String typeName = getRingtoneTypeName(type);
						final String message = getString(
								R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneIdle() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(
									this, SetRingtoneService.class);
							intent.putExtra("com.obtano.guccigangremix.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.obtano.guccigangremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.obtano.guccigangremix.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
                        } else {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
				} else {
					Toast.makeText(
							this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String typeName = getRingtoneTypeName(type);
			final String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager constants; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resourceId = -1;

		switch (type) {
			case RingtoneManager.TYPE_ALARM: {
				resourceId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				resourceId = R.string.ringtone;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(resourceId);
    }
}
