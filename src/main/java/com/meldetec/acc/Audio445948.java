/*
 * Hosts a scrollable playlist of audio tracks with play, pause, seek, previous, next, shuffle and
 * repeat controls that drive a bound AudioService. onStart binds the audio and cache services and
 * registers four local broadcast receivers, and onStop undoes each of these. The receivers keep
 * the seek bar, time labels, title and list rows in step with the player, the playlist manager and
 * the cache. The playlist is either built directly from array resources or loaded and expanded by
 * Audio445948_PlaylistManager, then handed to the service through syncServicePlaylist or
 * playTrack. A long press on a row opens a context menu whose group ids select track info,
 * ringtone, notification or alarm sounds (each behind write-settings and storage permission
 * steps), sharing, cache downloads and player actions. Shuffle and repeat choices persist in a
 * named preferences file, and the list position and player state in the activity's own
 * preferences.
 */
package com.meldetec.acc;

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
import android.content.res.AssetFileDescriptor;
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
import android.text.format.DateUtils;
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

public class Audio445948 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultGo = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
	 * can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker defaultChecker = new AndromoActivity.ParentChecker();

	/**
	 * Mirrors the audio service's local broadcasts in the control strip and list rows. Every
	 * action returns early unless the service's playlist matches this screen's, so playback of
	 * some other list never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If nothing is playing, nothing to do here
			if (!isPlayingPlaylist()) { return; }

			if ("com.meldetec.acc.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.meldetec.acc.extra.STATE");
				intent.getIntExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for a name that is not an
				// AudioService.State, and NullPointerException when the STATE extra is missing.
				AudioService.State curState = AudioService.State.valueOf(state);
				switch (curState)
				{
					// A new track is loading: show its title from the service, show the pause
					// button, stop any blinking and put the bar and time back to zero until the
					// first POSITION_CHANGED arrives.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetTicker();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						// seekBar can be null here because onStop clears it, so the view is looked
						// up again before it is reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTicker();

						// The title is blanked only when it shows something other than the
						// no_track text, so that message stays visible after a stop.
						if (statusText != null &&
						    !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					// updateControls re-reads duration and position and posts progressRunnable,
					// which keeps the bar moving once a second while the service plays.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						resetTicker();
						break;

					// Only the paused state starts the ticker, whose runnable toggles the
					// current-time view; resetTicker ends the blinking on the next Preparing,
					// Stopped or Playing state.
					case Paused:
						updatePlayPauseButtons(false);

						if (ticker != null)
						{
							ticker.start();
						}

						break;

					default:
						break;

				} // End main switch()

				// Rows are rebound after each state change so they reflect the service's new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.meldetec.acc.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The extra defaults to 0 when absent; it uses the same units as the bar's
					// maximum, which updateControls sets from getDuration.
					int position = intent.getIntExtra("com.meldetec.acc.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.meldetec.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.meldetec.acc.extra.NOW_PLAYING_TEXT");

				// A non-empty text is blanked while the service is stopped and the title shows
				// something other than no_track, matching the Stopped case above; an empty or
				// missing text becomes no_track.
				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
					    statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.meldetec.acc.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.meldetec.acc.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.meldetec.acc.extra.ERROR_MESSAGE");
				// An error message from the service replaces the track title; a broadcast without
				// one leaves the title unchanged.
				if (errorMessage != null) { setTrackTitle(errorMessage); }
			}
		}
	}

	/**
	 * Any cache broadcast registered in onStart (loaded, downloading, downloaded, deleted, error)
	 * starts a fresh CacheSyncTask bound to this activity.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each change of the cache lines the rows up with it again; a sync still running is
			// replaced.
			if (cacheSyncTask != null) { cacheSyncTask.cancel(true); }
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio445948.this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.meldetec.acc.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.meldetec.acc.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces this screen's
	 * playlist and is synced to the service, a load that found nothing triggers an expansion from
	 * resources, and an expansion error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.meldetec.acc.Audio445948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The audio service only gets the new playlist if it has none
				// or is already playing the same playlist
				boolean playNewList = false;

				if (audioService != null)
				{
					Playlist curPlaylist = audioService.getPlaylist();

					if (curPlaylist == null || curPlaylist.matches(playlist))
					{
						playNewList = true;
					}
				}

				// The modes are read before the playlist field is replaced, because the fallback
				// inside getRepeatMode and getShuffleMode reads the current playlist field.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio445948_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The field already holds the new list, so syncServicePlaylist either keeps
					// the service's object in place or passes the new list over with the service's
					// current track and player state carried across.
					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list, now carrying the user's shuffle and repeat modes, is
					// written back through the manager.
					savePlaylist();

					// playNewList was decided against the old playlist, before the field was
					// replaced; it is only true when audioService is non-null, so the calls inside
					// are reached with a bound service.
					if (playNewList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					// If audio service is still paused, restart the ticker so that
					// the "time" view works
					if (audioService != null && isPlayingPlaylist() &&
					    audioService.getState() == AudioService.State.Paused)
					{
						if (ticker != null) { ticker.start(); }
					}
				}
			}
			else if ("com.meldetec.acc.Audio445948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist came back, so the tracks are rebuilt from resources through
				// the manager, whose result returns to this receiver.
				expandPlaylist();
			}
			else if ("com.meldetec.acc.Audio445948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The audio service only gets the new playlist if it has none
				// or is already playing the same playlist
				boolean playNewList = false;

				if (audioService != null)
				{
					Playlist curPlaylist = audioService.getPlaylist();

					if (curPlaylist == null || curPlaylist.matches(playlist))
					{
						playNewList = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio445948_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Unlike the loaded case there is no savePlaylist here, because expandPlaylist
					// already asks the manager to save after expanding.
					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playNewList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner started by expandPlaylist is hidden whether or not a playlist came
				// back.
				hideRefreshAction();
			}
			else if ("com.meldetec.acc.Audio445948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.meldetec.acc.Audio445948.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String strStatus = intent.getStringExtra("com.meldetec.acc.PlaylistManager.extra.STATUS");
				if (strStatus != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expansion failure needs handling: it ends the refresh spinner
						// that expandPlaylist started.
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist track's cache record with the files on disk and with the player,
	 * off the UI thread, and reports whether any record changed so onPostExecute can redraw the
	 * rows. cancel(true) from the cache receiver or onStop makes the loop stop before the next
	 * track.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute(); every read in doInBackground and onPostExecute goes
		 * through it.
		 */
		Audio445948 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned, so the rows are not redrawn.
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean keepCached = CachePolicy.keepCached();
				boolean autoDownload = CachePolicy.autoDownload();

				if (activity.audioService != null)
				{
					// When the service plays another list, current becomes AudioItem.empty(); the
					// currentItem flag is acted on below only together with samePlaylist.
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numItems = activity.playlist.size();

					for (int i = 0; i < numItems; i++)
					{
						if (isCancelled()) { break; }

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) { continue; }
						String url = item.url;
						boolean currentItem = item.isSameTrack(current);

						// Only URLs for which the cache service reports hasItem are
						// reconciled; other tracks are left alone.
						if (activity.cacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);

							// An in-cache record stays flagged only while keeping is enabled and
							// its file exists. Example: keepCached false and file present gives
							// setInCache(url, false) and changed true.
							if (cacheItem.inCache)
							{
								if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.cacheService.setInCache(url, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.cacheService.setInCache(url, true);
								}
								else
								{
									activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}

							CacheItem.CacheStatus status = cacheItem.status;

							// Queued tracks start downloading only with auto download on, and only
							// when downloadable and not a live stream; a PLAYING or STREAMING
							// record that is no longer the service's current track is set to
							// STOPPED.
							if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.startDownload(item.url);
								}
							}
							else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
							{
								if (!samePlaylist || !currentItem)
								{
									activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
						}

						// This runs even for URLs without a cache record: the current track's
						// status follows the player, STREAMING or PLAYING while playing, PAUSED
						// while paused, and untouched when stopped.
						if (samePlaylist && currentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
								}
								else
								{
									activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems; i++)
					{
						if (isCancelled()) { break; }

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) { continue; }
						String url = item.url;

						if (activity.cacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);

							if (cacheItem.inCache)
							{
								if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.cacheService.setInCache(url, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.cacheService.setInCache(url, true);
								}
								else
								{
									activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object resultObject)
		{
			Boolean result = (Boolean)resultObject;

			// Rows are redrawn only when the task ran to completion and changed at least one
			// record.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stores the bound AudioService and brings the controls and the service's playlist into line
	 * with this screen when the connection arrives.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The checks that follow allow audioService to be null after this assignment.
			audioService = (AudioService)( (ServiceBinder)binder ).serviceReference.get();
			serviceBound = true;

			updateControls();

			// If audio service is still paused, restart the ticker so that
			// the "time" view works
			if (audioService != null && isPlayingPlaylist() &&
			    audioService.getState() == AudioService.State.Paused)
			{
				if (ticker != null) { ticker.start(); }
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by this one without autoplay; a
				// matching one is adopted instead, so the activity and adapter share the service's
				// object and its current index.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(audioPlaylist))
				{
					playlist = audioPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(audioPlaylist);
					}
				}

				// autoPlayTrack comes from the launching intent's AutoPlayTrack extra; it is
				// consumed once here and also cancels a pending playFirstOnResume.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnResume = false;
				}
				else if (playFirstOnResume)
				{
					playTrack(0);
					playFirstOnResume = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its last value until onDestroy clears it.
			serviceBound = false;
		}
	};

	// Blinks the current time while playback is paused
	private Blinker ticker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run flips tickerVisible, so successive runs alternate the current-time view
			// between visible and invisible; resetTicker makes it visible again.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(tickerVisible ? View.VISIBLE : View.INVISIBLE);
				tickerVisible = !tickerVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();

				// getCurrentPosition returns -1 when there is no position; the bar then gets -1,
				// which ProgressBar clamps to 0, and the label shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// Rescheduling only while playing makes the loop end by itself on pause or stop;
				// updateControls starts it again.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * -1 means not yet resolved; onCreate fills it from AppColors, and the share fallback passes
	 * it to AppColors.getName.
	 */
	int defaultColor = -1;

	/**
	 * Builds the listening_to text for a track: the title followed by whichever of artist, album
	 * and year are non-empty, comma separated in parentheses, plus the URL when the item has a
	 * link; with no title the URL alone is used. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)". The content always passes through R.string.listening_to, even
	 * when empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String content = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append the available details in parentheses
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";

					if (hasArtist)
					{
						details += artist;
						if (hasAlbum) { details += ", " + album; }
						if (hasYear) { details += ", " + year; }
					}
					else if (hasAlbum)
					{
						details += album;
						if (hasYear) { details += ", " + year; }
					}
					else if (hasYear)
					{
						details += year;
					}

					title = details + ")";
				}

				// With a link the URL follows the title after a single space.
				content = item.hasLink() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			}
			else if (item.url != null && item.url.length() > 0)
			{
				content = item.url;
			}
		}

		return getString(R.string.listening_to, content);
	}

	// When we need permission to write to storage and the request is pending,
	// this records the attempt
	private int pendingRequestType = -1;
	/**
	 * Track index waiting on a permission step; -1 in both pending fields means no request is
	 * outstanding.
	 */
	private int pendingRequestTrack = -1;

	/**
	 * Makes sure WRITE_EXTERNAL_STORAGE is held before setting a track as ringtone (1),
	 * notification (2) or alarm (3) sound. With the permission already granted it acts at once and
	 * clears the pending fields; otherwise it leaves them set and either shows a rationale dialog
	 * or requests directly, and onRequestPermissionsResult finishes the job using the type as
	 * request code.
	 */
	private void requestStoragePermissionAndSet(int type, int track)
	{
		pendingRequestType = type;
		pendingRequestTrack = track;

		// Request permission if necessary
		if (ContextCompat.checkSelfPermission(Audio445948.this,
		                                      Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		    PackageManager.PERMISSION_GRANTED)
		{
			// See if rationale should be shown
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio445948.this,
			                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; after the user sees the
				// explanation, try again to request the permission
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code carries the type so onRequestPermissionsResult
								// can map it back; the track index is read from
								// pendingRequestTrack there.
								ActivityCompat.requestPermissions(Audio445948.this,
								                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                                  pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining the rationale forgets the pending request, so no later
								// result can act on it.
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);

				return;
			}
			else
			{
				// No explanation needed, we can request the permission; the
				// result arrives in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(Audio445948.this,
				                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                  type);
				return;
			}
		}

		// Permission is already granted: types 1 and 2 map to TYPE_RINGTONE and TYPE_NOTIFICATION,
		// and any other type does nothing.
		switch (type)
		{
			case 1:
				setAsRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				// Menu type 3 (alarm) becomes RingtoneManager.TYPE_ALARM.
				setAsRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Used when the app may not write system settings: records the request, asks for confirmation,
	 * then opens the system's write-settings screen with request code 50; onActivityResult
	 * continues to the storage step on return.
	 */
	private void requestWriteSettingsAndSet(int type, int track)
	{
		pendingRequestType = type;
		pendingRequestTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings screen directly on this app's entry.
						intent.setData(Uri.parse("package:com.meldetec.acc"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingRequestTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one click listener, which tells them apart by its which argument;
		// dismissing with back or an outside touch reaches cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The screen's playlist; the service may hold this very object or a matching one, and
	 * isPlayingPlaylist compares them with matches.
	 */
	private Playlist playlist;

	private boolean retainingInstance;
	/**
	 * serviceBindRequested covers the gap between bindService and onServiceConnected so onStart
	 * does not bind twice; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Phase of the paused-time blink, flipped by the ticker's runnable.
	 */
	private boolean tickerVisible = false;
	private SeekBar seekBar;
	private AudioServiceReceiver audioReceiver;
	private TextView trackTitleView;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private int toolbarColor;
	private String statusText;
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * A single Toast is kept so showToast replaces the previous message's text.
	 */
	private Toast toast = null;

	/**
	 * Tint colors for the control strip; applyColors replaces both from the theme or from the
	 * toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * refreshItem is the toolbar refresh item while refreshNeeded holds; progressPending remembers
	 * a spinner requested before the menu existed, and onCreateOptionsMenu applies it.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	/**
	 * True when the track resources must be expanded by the playlist manager; saved and restored
	 * across recreation.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;

	/**
	 * Gate the context menu entries and their handlers; shareActionEnabled decides whether the
	 * toolbar share item is kept.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted to it
	 * can touch views.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	// If >= 0, then play the indicated track as soon as the service is bound
	// and the track is somewhere on the playlist
	private int autoPlayTrack = -1;
	// If true, then play the first track on the playlist (if any)
	private boolean playFirstOnResume;

	/**
	 * Shuffle and repeat modes live in this named file; savePlaybackState and refreshTrackList use
	 * getPreferences, which is a separate per-activity file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.meldetec.acc.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF, so whenever preferences are available the fallback chain
	 * below is not reached. valueOf throws if the stored name is no longer a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String strMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(strMode);
		}

		if (repeatMode == null)
		{
			repeatMode = playlist != null ? playlist.repeatMode :
			             audioService != null ? audioService.getRepeatMode() :
			             Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default name and the same exception on
	 * an unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String strMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(strMode);
		}

		if (shuffleMode == null)
		{
			shuffleMode = playlist != null ? playlist.shuffleMode :
			              audioService != null ? audioService.getShuffleMode() :
			              Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Records the first fully visible row, or 0 when none is, for refreshTrackList to scroll back
	 * to, plus the playlist's player state and current index. commit() writes synchronously, so
	 * the values are stored before onPause returns.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			SharedPreferences prefs;
			SharedPreferences.Editor editor;

			int curPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (curPosition == RecyclerView.NO_POSITION) { curPosition = 0; }
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", curPosition);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and its playlist matches this screen's; many control
	 * updates depend on it so that playback of another list is not shown here.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * On connect the service is pointed at the shared cache file, then this screen's own cache
	 * file is merged into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)( (ServiceBinder)binder ).serviceReference.get();
			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio445948_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	/**
	 * True only for a non-empty file name whose path from getCachedPath exists; false while the
	 * cache service is unbound.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 &&
		       new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Before Android 6.0 writing system settings needed no runtime grant, so true is returned
	 * there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE returns false.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Replaces the refresh item with the refresh_progress layout; if the menu does not exist yet,
	 * progressPending stays true so onCreateOptionsMenu can apply it later.
	 */
	private void showRefreshAction()
	{
		progressPending = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		}
	}

	/**
	 * Clears the spinner if the item exists and drops any spinner still waiting for the menu.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}

		progressPending = false;
	}

	/**
	 * Looks up the seek bar again and fills the control strip from the service: an enabled bar
	 * with duration, position, title and time labels when this playlist is playing, otherwise a
	 * disabled bar at zero with no_track. Called from onStart, the service connection, Playing
	 * broadcasts, playlist loads and playTrack, it also restarts progressRunnable while the
	 * service plays.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when none is shown or it shows
					// no_track, so an error or other status text set earlier is kept.
					if (trackTitleView == null
					    || statusText == null
					    || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					// A duration of -1 is shown as 0:00.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call; only drags by the user seek the service,
				// and only while this playlist is the one playing, though the time label follows
				// the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				resetTicker();
				// Rows are rebound against the idle state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The intent carries only the file name; the playlist itself reaches the manager through
		// setCurrentPlaylist, set before the service is started.
		Intent intent = new Intent("com.meldetec.acc.Audio445948.PlaylistManager.action.SAVE", null, this, Audio445948_PlaylistManager.class);
		intent.putExtra("com.meldetec.acc.PlaylistManager.extra.FILENAME", "Audio445948_playlist.json");
		Audio445948_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinking and leaves the time view visible, so a stop during an invisible phase
	 * does not hide it; nothing happens before currentTimeView has been looked up.
	 */
	void resetTicker()
	{
		if (ticker != null && currentTimeView != null)
		{
			ticker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the given playlist to the audio service, keeping the current track if it's still in it
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist curPlaylist = audioService.getPlaylist();

			if (curPlaylist != null)
			{
				Playlist.beginSync();

				// When the service already holds this screen's playlist object its index is left
				// alone; a service list that does not match the new one is left untouched, as the
				// early return skips setPlaylist.
				if (!curPlaylist.isIdentical(playlist))
				{
					if (!curPlaylist.matches(newPlaylist))
					{
						return;
					}

					// The service's index is kept only when the item at it is the track actually
					// playing; otherwise the playing item is searched in the new list, first as an
					// item and then by URL. Example: index 2 in the service but that track sits at
					// index 5 in the new list gives curTrack 5.
					int curTrack = curPlaylist.getCurrentIndex();

					if (curTrack == -1 ||
					    !AudioItem.isSameTrack(curPlaylist.getItem(curTrack), audioService.getCurrentItem()))
					{
						AudioItem nowPlaying = audioService.getCurrentItem();

						if (nowPlaying != null)
						{
							curTrack = newPlaylist.indexOf(nowPlaying);
							if (curTrack == -1)
							{
								// Try matching on the source filename
								curTrack = newPlaylist.indexOf(nowPlaying.url);
							}
						}
						else
						{
							curTrack = -1;
						}
					}

					// A track not found (-1) leaves the new playlist's own index unchanged.
					if (newPlaylist.isValidIndex(curTrack))
					{
						newPlaylist.setCurrentIndex(curTrack);
					}
				}

				// The new list takes the service's player state so it reports what the service is
				// doing.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) { return; }

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id names the action and its item id carries the row position, which
		// onContextItemSelected reads back. Track info is offered only for a readable item, and
		// the ringtone entry additionally requires a phone.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled)
			{
				// Ringtones are only offered on devices that have a phone
				if (isPhoneCapable())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// Cache and player items (groups 11 to 19), by the track's flags, its cache status
			// and the player's state
			if (item != null)
			{
				// Without a bound cache service, CacheItem.empty() supplies the status, progress
				// and in-cache values used below.
				CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.url) : CacheItem.empty();
				boolean downloading = cacheItem.status == CacheItem.CacheStatus.QUEUED ||
				                      cacheItem.status == CacheItem.CacheStatus.DOWNLOADING;
				// current means this list is playing and the row is its current index; active
				// further requires that the service is not stopped.
				boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position);
				boolean active = current && !audioService.isStopped();

				if (item.isDownloadable() && !item.type.isLiveStream() && !cacheItem.inCache && !downloading)
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (downloading)
				{
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				// Resume replaces Play for the paused current track; Play is offered in every
				// other case except the current track while playing, which gets Pause instead.
				if (current && audioService.isPaused())
				{
					menu.add(15, position, 0, R.string.audio_context_menu_resume);
				}
				else if (!(current && audioService.isPlaying()))
				{
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				}
				if (current && audioService.isPlaying())
				{
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (active)
				{
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				// Rewind shows for the active track, or for any track whose cached progress is
				// above zero.
				if (active || cacheItem.progress > 0)
				{
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				if (cacheItem.inCache)
				{
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio445948_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return defaultChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Returning from the "modify system settings" screen
		if (requestCode == 50)
		{
			// Only a request still recorded continues; the storage step then either sets the sound
			// or asks for storage permission. Every request code is still passed to the base
			// class.
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingRequestTrack != -1)
				{
					requestStoragePermissionAndSet(pendingRequestType, pendingRequestTrack);
				}
			}
			else
			{
				// Permission could not be granted
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) { return; }

		// Dispatches the control strip buttons by view id. Pause and stop just send the service
		// its action; previous and next go through the service only when it plays this list,
		// otherwise they move this playlist's current index locally without starting playback.
		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService == null) { return; }

				// Play first hands this playlist to the service, so pressing play switches the
				// service to this screen's list at its current index, or 0 with no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.meldetec.acc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();

				break;
			}
			case R.id.pause:
			{
				if (audioService == null) { return; }

				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);

				break;
			}
			case R.id.stop:
			{
				if (audioService == null) { return; }

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);

				break;
			}
			case R.id.prev:
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				break;
			}
			case R.id.next:
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				break;
			}
			case R.id.indicator_shuffle:
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				break;
			}
			case R.id.indicator_repeat:
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
				// mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}

				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set in onCreateContextMenu; -1 goes to the base
		// class.
		int contextItemIndex = item.getItemId();
		if (contextItemIndex == -1) { return super.onContextItemSelected(item); }

		int id = item.getGroupId();
		// Groups 11 to 19 are the cache and player items onCreateContextMenu adds where they apply.
		switch (id)
		{
			case 6:
			{
				// Track info
				if (playlist != null)
				{
					// Stores the item and opens progress dialog 3; onPrepareDialog then starts the
					// fetch for pendingItem.
					AudioItem selectedItem = playlist.getItem(contextItemIndex);
					if (selectedItem != null)
					{
						pendingItem = selectedItem;
						showDialog(3);
					}
				}

				break;
			}
			case 1:
			{
				// Ringtone, notification and alarm follow one path: with write-settings already
				// allowed, go straight to the storage permission step; otherwise the
				// write-settings screen comes first and onActivityResult resumes from there.
				if (ringtoneMenuEnabled)
				{
					// Set up for callback from permission request
					if (canWriteSettings())
						requestStoragePermissionAndSet(1, contextItemIndex);
					else
						requestWriteSettingsAndSet(1, contextItemIndex);
				}

				break;
			}
			case 2:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionAndSet(2, contextItemIndex);
					else
						requestWriteSettingsAndSet(2, contextItemIndex);
				}

				break;
			}
			case 3:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionAndSet(3, contextItemIndex);
					else
						requestWriteSettingsAndSet(3, contextItemIndex);
				}

				break;
			}
			case 4:
			{
				if (shareMenuEnabled)
				{
					// Sends the track's listening_to text to an app handling ACTION_SEND for
					// text/plain.
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(contextItemIndex);
						if (selectedItem != null)
						{
							String content = buildNowPlayingText(selectedItem);
							if (content.length() == 0)
							{
								content = getString(R.string.listening_to, AppColors.getName(this, defaultColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, content);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			}
			case 11:
			{
				// Download, then play when done
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(contextItemIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Builds a PendingIntent that starts AudioService playing this row of this
						// playlist, with a pending load intent for the saved playlist file, and
						// gives it to the cache so playback begins after the download. Fresh
						// IdGenerator request codes keep each download's PendingIntents distinct
						// from earlier ones.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;

						Intent playIntent = new Intent("com.meldetec.acc.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.meldetec.acc.extra.TRACK_INDEX", contextItemIndex);
						playIntent.putExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.meldetec.acc.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.meldetec.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio445948_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.meldetec.acc.extra.TITLE", title);
						}

						Intent loadIntent = Audio445948_PlaylistManager.createLoadIntent(this, "Audio445948_playlist.json");
						playIntent.putExtra("com.meldetec.acc.extra.PLAYLIST_LOAD_INTENT",
						                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// With the cache service unbound, the same request goes to
						// AudioCacheService as a DOWNLOAD intent with the autoplay extras.
						if (cacheService != null)
						{
							cacheService.enqueueDownload(selectedItem.url, false, true, pendingPlayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.meldetec.acc.AudioCache.action.DOWNLOAD", null,
							                                   getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.meldetec.acc.extra.FROM_URI", selectedItem.url);
							downloadIntent.putExtra("com.meldetec.acc.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.meldetec.acc.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(downloadIntent);
						}

						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}

				break;
			}
			case 12:
			{
				// Download only
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(contextItemIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Download without autoplay, through the bound service or a DOWNLOAD
						// intent with AUTOPLAY false.
						if (cacheService != null)
						{
							cacheService.startDownload(selectedItem.url);
						}
						else
						{
							Intent downloadIntent = new Intent("com.meldetec.acc.AudioCache.action.DOWNLOAD", null,
							                                   getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.meldetec.acc.extra.FROM_URI", selectedItem.url);
							downloadIntent.putExtra("com.meldetec.acc.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}

				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(contextItemIndex);
					if (selectedItem != null)
					{
						cacheService.cancelDownload(selectedItem.url);
					}
				}

				break;
			}
			case 14:
			case 15:
			{
				// Play and Resume both go through playTrack, which sends the play action for this
				// index.
				playTrack(contextItemIndex);

				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pause and stop act only when the row is the current track of the list the
				// service plays; startPosition 0 and autoplay off are set before the action is
				// sent.
				if (audioService != null && playlist != null &&
				    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null &&
				    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}
			case 18:
			{
				// Rewind to the start of the track
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					// For the current track the player seeks to 0 and the cached progress is
					// cleared; for any other row only the cached progress is cleared, which needs
					// the cache service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUrl(contextItemIndex), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUrl(contextItemIndex), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			case 19:
			{
				// Delete the cached file
				if (playlist != null)
				{
					// Deletion goes through the bound cache service, or a DELETE intent to
					// AudioCacheService when unbound.
					AudioItem selectedItem = playlist.getItem(contextItemIndex);
					if (selectedItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(selectedItem.url);
						}
						else
						{
							Intent deleteIntent = new Intent("com.meldetec.acc.AudioCache.action.DELETE", null,
							                                 getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.meldetec.acc.extra.FROM_URI", selectedItem.url);
							startService(deleteIntent);
						}
					}
				}

				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private static String analyticsEventName()
	{
		// Lowercases the activity type and appends "_event", giving "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the control strip into its stub, wires the buttons and list, restores track
		// info and status text from the saved state, then obtains a playlist: loaded through the
		// manager when the resources are expandable, built directly from resources otherwise, or
		// left to a manager operation already running.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio445948_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own root id in place instead of giving it the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; -1 marks it as not yet set.
		if (defaultColor == -1) { defaultColor = AppColors.getDefaultColor(this); }

		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			// restoringTrackInfo is true when the info dialog was showing or a fetch was under way
			// (a saved pendingItem); it changes the age limit passed to loadPlaylist below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) { restoringTrackInfo = true; }

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// The control strip is already inflated here, so the restored status text reaches
				// the title view.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested; onServiceConnected or refreshTrackList consumes a
			// value of 0 or more.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnResume = false;

		// When the manager is idle the playlist is requested now; when it is already loading or
		// expanding, its broadcast delivers the playlist later and only the flags and spinner are
		// restored here.
		if (!Audio445948_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio445948_track_types, R.array.Audio445948_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Reuse a playlist up to a day old, unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Non-expandable resources are built synchronously with the saved shuffle and
				// repeat modes, using the same key and id as expandPlaylist.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio445948/playlist_871009_739462_445948";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
				                                                                            R.array.Audio445948_track_files,
				                                                                            R.array.Audio445948_track_titles,
				                                                                            R.array.Audio445948_track_descriptions,
				                                                                            R.array.Audio445948_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		}
		else
		{
			// On a fresh start the expandable flag is computed; after recreation the restored
			// value is kept.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio445948_track_types, R.array.Audio445948_track_files);
			}

			if (Audio445948_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyColors take the tint from the toolbar theme; onToolbarSwatchReady may
		// replace it later.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info in the inflated audio_track_info view, which updateTrackInfo
		// fills; dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch
		// and removes the dialog so it is rebuilt next time.
		switch (id)
		{
			case 2:
			{
				// Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so updateTrackInfo and onSaveInstanceState can reach its
				// views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
				       .setTitle(R.string.audio_context_menu_track_info)
				       .setView(trackInfoView)
				       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				       .setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				       .create();
			}
			case 3:
			{
				// Progress while fetching track info
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced onto the toolbar when enabled and removed otherwise; refresh is kept
		// only while refreshNeeded, and a spinner requested earlier is applied now that the item
		// exists.
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) { showRefreshAction(); }
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancel the track info task, if it's running
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// doSuperCall stays true for items not handled here, for the repeat items when there is no
		// playlist, and for both shuffle items.
		boolean doSuperCall = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				doSuperCall = false;

				break;
			}
			case R.id.refresh:
			{
				// The scroll position and current track are saved first, so refreshTrackList can
				// scroll back once the expanded list arrives.
				savePlaybackState();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();

				doSuperCall = false;

				break;
			}

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					doSuperCall = false;
				}

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					doSuperCall = false;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					doSuperCall = false;
				}

				break;

			case R.id.share:
			{
				String content = "";

				// Prefers the service's now-playing text plus the link URL, falls back to this
				// playlist's current item, then to listening_to with the name AppColors gives for
				// defaultColor.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						content = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasLink())
					{
						if (content.length() > 0) { content += " "; }
						content += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					content = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (content.length() == 0)
				{
					content = getString(R.string.listening_to, AppColors.getName(this, defaultColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(intent);

				doSuperCall = false;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				doSuperCall = false;
				break;
			}

			default:
				break;
		}

		if (doSuperCall)
		{
			// If we didn't find one of our options, let the base class handle it
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saved on every pause so the list position survives leaving the screen.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Runs each time a dialog is shown. Dialog 2 refills its views; dialog 3 starts a fetch
		// for pendingItem: a live stream's status page through HtmlFetchTask unless that URL last
		// failed, an asset's metadata through AssetInfoTask on its file descriptor, and any other
		// URL through CoverArtTask, with results coming back through the Audio445948_ helper
		// callbacks.
		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					updateTrackInfo();
				}

				break;
			}
			case 3:
			{
				final AudioItem item = pendingItem;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A URL recorded in lastBadHtml is not fetched again; the dialog shows the
						// item's own fields with TrackInfo.empty().
						if (isNewHtml(item.url))
						{
							// Retrieve the stream's status page
							pendingItem = item;
							HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio445948_TrackInfoListener(this, item));
							trackInfoTask = htmlTask;
							htmlTask.execute(new String[]{item.url});
							return;
						}

						showTrackInfo(item, TrackInfo.empty());
						return;
					}

					// Create a callback that dismisses the dialog and shows the track information
					pendingItem = item;
					MetadataCallback callback = new Audio445948_TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;

						try
						{
							String streamUri = item.url;
							String assetFolder = playlist.folder;

							// Assets are read from under playlist.folder when it is non-empty:
							// folder "music" and url "a.mp3" give "music/a.mp3".
							String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + streamUri : streamUri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened the fetch is dropped and
							// Audio445948_ShowTrackInfoTask is posted for this item instead.
							ex.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Audio445948_ShowTrackInfoTask(this, item));
							}
						}

						return;
					}

					CoverArtTask uriTask = new CoverArtTask(callback);
					trackInfoTask = uriTask;
					uriTask.execute(new String[]{item.url});
				}
				else
				{
					// If the dialog still exists, dismiss it
					if (handler != null)
					{
						handler.post(new Audio445948_UnableToGetInfoTask(this));
					}
				}

				break;
			}
		}
	}

	/**
	 * Fills dialog 2's views from the trackInfo fields. The helpers call it after setting the
	 * fields; before the dialog's first showing there is no view yet and onPrepareDialog fills it.
	 */
	void updateTrackInfo()
	{
		if (trackInfoView == null) { return; }

		TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (titleView != null)
		{
			// A missing or empty title shows the track_has_no_title text.
			titleView.setText( (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title) );
		}

		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		// Each of artist, album, year, stream status and description shows its heading, divider
		// and text only when non-empty; otherwise all three are set GONE.
		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
		{
			if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
			if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
			if (artistView != null)
			{
				artistView.setText(trackInfoArtist);
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
			if (artistLine != null) { artistLine.setVisibility(View.GONE); }
			if (artistView != null) { artistView.setVisibility(View.GONE); }
		}

		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		View albumLine = trackInfoView.findViewById(R.id.album_line);
		TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
		{
			if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
			if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
			if (albumView != null)
			{
				albumView.setText(trackInfoAlbum);
				albumView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
			if (albumLine != null) { albumLine.setVisibility(View.GONE); }
			if (albumView != null) { albumView.setVisibility(View.GONE); }
		}

		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		View yearLine = trackInfoView.findViewById(R.id.year_line);
		TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0)
		{
			if (yearHeading!= null) { yearHeading.setVisibility(View.VISIBLE); }
			if (yearLine!= null) { yearLine.setVisibility(View.VISIBLE); }
			if (yearView != null)
			{
				yearView.setText(trackInfoYear);
				yearView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
			if (yearLine != null) { yearLine.setVisibility(View.GONE); }
			if (yearView != null) { yearView.setVisibility(View.GONE); }
		}

		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
		{
			if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
			if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
			if (shoutcastView != null)
			{
				shoutcastView.setText(trackInfoShoutcast);
				shoutcastView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
			if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
			if (shoutcastView != null) { shoutcastView.setVisibility(View.GONE); }
		}

		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
		{
			if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
			if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
			if (descriptionView != null)
			{
				descriptionView.setText(trackInfoDescription);
				descriptionView.setVisibility(View.VISIBLE);

				// Restore the previous scroll position
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// Scrolling is posted so it runs after the new text is laid out;
					// trackInfoScrollY is restored from saved state or reset to 0 by
					// showTrackInfo.
					scrollView.post(new Runnable()
					{
						@Override
						public final void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
		else
		{
			if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
			if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
			if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the saved shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
				                                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the pending request type passed to requestPermissions. Types 1, 2
		// and 3 map to the RingtoneManager types, as in requestStoragePermissionAndSet.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, including those passed to the base class.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists the manager's last recorded status decides what happens on
		// return: EXPANDED runs the expansion again, SAVED reloads the file accepting a copy up to
		// a day old.
		if (playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus status = Audio445948_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Writes the keys onCreate reads back. The scroll offset is taken from the live dialog
		// only while it is showing; otherwise none is saved and onCreate reads 0.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playMode = PodcastPreferences.getPlayerType(this);

		// Binds the player once; serviceBindRequested guards against a second bind before the
		// connection arrives.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.meldetec.acc.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside the player; its connection selects this screen's
		// cache.
		if (!cacheBound)
		{
			// The return value of bindService becomes cacheBound at once, so a repeated onStart
			// does not bind again before the connection callback.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls the fields
		// after unregistering.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.meldetec.acc.broadcast.STATE_CHANGED");
			filter.addAction("com.meldetec.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.meldetec.acc.broadcast.POSITION_CHANGED");
			filter.addAction("com.meldetec.acc.broadcast.TRACK_CHANGED");
			filter.addAction("com.meldetec.acc.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.meldetec.acc.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meldetec.acc.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.meldetec.acc.Audio445948.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.meldetec.acc.Audio445948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.meldetec.acc.Audio445948.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.meldetec.acc.Audio445948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.meldetec.acc.Audio445948.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.meldetec.acc.AudioCache.broadcast.LOADED");
			filter.addAction("com.meldetec.acc.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.meldetec.acc.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.meldetec.acc.AudioCache.broadcast.DELETED");
			filter.addAction("com.meldetec.acc.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		updateControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves only when no save or expansion is running; an expansion already saves its result.
		if (playlistExpandable && !Audio445948_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in flight; both flags are reset so the next onStart
		// binds again.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Views are dropped so the next lookups after restart find them again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the controls' background as it was; a foreground of -1 makes
		// applyColors use the theme.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown and play hidden only when isPlaying is true and the service plays this
		// list; otherwise play is shown and pause hidden.
		boolean playing = (isPlaying && isPlayingPlaylist());

		// Play button
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing) { playButton.setVisibility(View.GONE); }
			else { playButton.setVisibility(View.VISIBLE); }
		}

		// Pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing) { pauseButton.setVisibility(View.VISIBLE); }
			else { pauseButton.setVisibility(View.GONE); }
		}
	}

	/**
	 * Text shown by dialog 2; saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * True while dialog 2 is meant to be on screen; cleared by its OK button or cancel.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; parcelled into the saved state so dialog 3 can start the
	 * fetch again after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Status page URL that last failed; volatile makes a write from any thread visible to
	 * isNewHtml.
	 */
	volatile String lastBadHtml;

	private boolean isNewHtml(String htmlUrl)
	{
		return (htmlUrl != null && !htmlUrl.equals(lastBadHtml));
	}

	private void fillTrackInfo(AudioItem item, TrackInfo info)
	{
		String shoutcast;

		// TrackInfo.empty() is compared by reference. For real info the title gains the stream
		// title after a blank line and the stream text lists status, listeners, peak, maximum and
		// bitrate, one per line; with no info only the item title is used. Artist, album and year
		// are cleared in both cases and the description comes from the item.
		if (info != null && info != TrackInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getStreamTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + info.getStreamTitle()) : item.title;
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
			            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
			            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
			            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
			            getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		// Can be reached from a fetch callback: the fetch fields are cleared at once and the
		// dialog swap is posted to the handler, which removes progress dialog 3 before showing
		// dialog 2 with the scroll reset.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					Audio445948.this.removeDialog(3);

					fillTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					Audio445948.this.showDialog(2);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// SHUFFLE tints the current drawable with activeColor; SEQUENTIAL and any other mode
			// restore the shuffle drawable tinted with inactiveColor.
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Sets the mode on this playlist and on the service's playlist, shuffling each when
		// turning shuffle on, then updates the indicator, saves the mode and toasts a non-empty
		// message.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist curPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (curPlaylist != null)
		{
			curPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is not shuffled again when hasSameContent reports it equal to
				// this screen's list; with no playlist here it is always shuffled.
				if (playlist != null ? !curPlaylist.hasSameContent(playlist) : true)
				{
					curPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			// ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and
			// differ only in tint.
			switch (repeatMode)
			{
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Service, playlist, indicator and preferences are updated in that order; the menu items
		// pass null so no toast is shown.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The toast is created with empty text once and reused, so each message replaces the
			// previous text.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Tints the music controls; -1 takes the color from the toolbar theme
	private void applyColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = color;
		}

		// The inactive tint starts equal to the active one and is replaced by the theme's
		// secondary color when a toolbar theme resolves.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}

		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(activeColor);
		}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
		{
			totalView.setTextColor(activeColor);
		}
	}

	private CacheSession pendingCacheTask;

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to load the saved playlist file; the age limit travels as
		// MAX_AGE_MILLISECS, and the result returns to PlaylistManagerReceiver.
		Intent intent = new Intent("com.meldetec.acc.Audio445948.PlaylistManager.action.LOAD", null, this, Audio445948_PlaylistManager.class);
		intent.putExtra("com.meldetec.acc.PlaylistManager.extra.FILENAME", "Audio445948_playlist.json");
		intent.putExtra("com.meldetec.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void setAsRingtoneOrSound(int track, int ringtoneType)
	{
		// Need to check the state of external storage
		String status = Environment.getExternalStorageState();
		// Checks storage, playlist, index, live stream and phone capability in that order, each
		// failure ending in a toast, then passes the item, playlist folder and type to
		// SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(status))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Can't set a ringtone if this is a Wi-Fi only device (no cell radio)
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The service copies the audio item to device storage and
					// sets it as the specified type
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.meldetec.acc.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.meldetec.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.meldetec.acc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time)
	{
		// The view is looked up once and then reused; nothing is shown until it is found.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String name)
	{
		// statusText is updated even when the view is not found, so the text still reaches
		// onSaveInstanceState and later comparisons.
		statusText = name;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(name);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other type throws.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	// Builds the playlist from the track resources and has the playlist manager expand and save it
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.meldetec.acc.Audio445948.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445948_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio445948/playlist_871009_739462_445948";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();

		// The manager takes the base playlist from setCurrentPlaylist and the track arrays from
		// the resource ids added below.
		Audio445948_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.meldetec.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445948_track_files);
		intent.putExtra("com.meldetec.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445948_track_titles);
		intent.putExtra("com.meldetec.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445948_track_descriptions);
		intent.putExtra("com.meldetec.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445948_track_types);
		intent.putExtra("com.meldetec.acc.PlaylistManager.extra.FILENAME", "Audio445948_playlist.json");
		intent.putExtra("com.meldetec.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show the refresh icon
		showRefreshAction();
	}

	void refreshTrackList()
	{
		// Creates the adapter on first use or gives it the current playlist, scrolls to the row
		// saved by savePlaybackState, then runs a pending autoplay once the service exists.
		// Playback starts only when the service is stopped, or paused on another list, so ongoing
		// playback is not interrupted; autoPlayTrack is consumed even when playback is skipped.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445948));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list position
		SharedPreferences prefs;
		prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int listRow = prefs.getInt("listIndex", 0);
			if (layoutManager != null) { layoutManager.scrollToPosition(listRow); }
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (playFirstOnResume)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			playFirstOnResume = false;
		}
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The index is set even when playback cannot start, so the list still marks the chosen
			// row.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;

		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.meldetec.acc.extra.TRACK_INDEX", position);
			startService(intent);

			// Forces the next setTrackTitle to look the title view up again.
			trackTitleView = null;

			// Without a live connection the play intent doubles as the bind intent, and
			// onServiceConnected refreshes the controls later.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateControls();
		}
	}

}
