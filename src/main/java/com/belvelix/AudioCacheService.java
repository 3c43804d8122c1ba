/*
 * Keeps a map of audio download entries keyed by source URI and delegates the AudioCacheStore
 * calls to it. Downloads, cache-file saves and loads, and deletions run elsewhere: FileDownloader,
 * AudioCacheSaver and AudioCacheLoader are started with intents, and a DeleteTask runs for
 * deletions. Their replies come back as broadcasts to three inner receivers that onCreate
 * registers. Those receivers update the map and rebroadcast AudioCache events. The loadedFile,
 * savingFile, loadingFile and pendingFile fields order the jobs so the current map is saved before
 * another file is loaded. A listener on the map turns every status change into a STATUS_CHANGE
 * broadcast and also forwards it to the external listener.
 */
package com.belvelix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * Name of the cache file whose contents are now in the map; empty means nothing has been
	 * loaded yet, so queueLoad can load at once without saving first.
	 */
	private String loadedFile = "";
	/**
	 * File of the save in flight; AudioCacheSaverReceiver only acts on replies whose FILENAME
	 * equals it, and startSave will not start a second save of the same file while it is set.
	 */
	private String savingFile;
	private boolean saving;
	/**
	 * File of the load in flight; replies from the loader for any other file are ignored, so a
	 * newer startLoad call makes the reply to an older one have no effect.
	 */
	private String loadingFile;
	private boolean loading;
	/**
	 * Load requested by queueLoad that must wait until the save of loadedFile ends; the saver
	 * receiver starts it on SAVED, CANCELLED or ERROR alike.
	 */
	private String pendingFile = "";
	private Listener listener;
	/**
	 * Starts as an empty map, is replaced by the map the loader broadcasts, and is set to null in
	 * onDestroy, after which every delegating method returns its neutral default.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Like the other delegators below, falls back to an empty item, empty string, false or NONE
	 * when cache is null, so callers still bound after onDestroy get no exception.
	 */
	@Override
	public final CacheItem getItem(final String key) {
		return (cache != null) ? cache.getItem(key) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirectory() {
		return (cache != null) ? cache.getCacheDirectory() : "";
	}
	
	@Override
	public final void setListener(final AudioCacheStore.Listener newListener) {
		listener = newListener;
	}
	
	@Override
	public final void setPriority(final String key, final int priority) {
		if (cache != null) {
			cache.setPriority(key, priority);
		}
	}
	
	@Override
	public final void setStatusWithPriority(final String key, final int priority, final CacheItem.Status status) {
		if (cache != null) {
			cache.setStatusWithPriority(key, priority, status);
		}
	}
	
	@Override
	public final void setStatus(final String key, final CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}
	
	@Override
	public final void setFilePath(final String key, final String filePath) {
		if (cache != null) {
			cache.setFilePath(key, filePath);
		}
	}
	
	@Override
	public final void setDownloaded(final String key, final boolean downloadComplete) {
		if (cache != null) {
			cache.setDownloaded(key, downloadComplete);
		}
	}
	
	/**
	 * Returns true when a download was started or the file was found already cached. It returns
	 * false for a null or empty key, when cache is null, or when caching is turned off by
	 * CachePreferences. For example, with a key that is cached and whose target file exists and no
	 * overwrite, the status becomes READY and ALREADY_IN_CACHE is sent. Otherwise the status
	 * becomes QUEUED and FileDownloader is started.
	 */
	public final boolean requestDownload(final String key, final boolean overwrite, final boolean autoPlay) {
		if (cache != null) {
			if (key == null || key.length() <= 0) {
				return false;
			}
			final String file;
			// The file variable is only assigned when the first two tests are false, but the else
			// branch runs only when all three tests were evaluated, so file is always set there.
			if (overwrite || !cache.isCached(key) || !(new File(file = cache.getTargetPath(key))).exists()) {
				if (CachePreferences.isCacheEnabled()) {
					cache.setStatus(key, CacheItem.Status.QUEUED);
					
					// The cache directory is created before the path is generated, so the
					// downloader can write into it.
					new File(cache.getCacheDirectory()).mkdirs();
					final String fileName = cache.generateFilePath(key);
					// The new path is stored before getTargetPath is read for the intent, so
					// TO_PATH names the freshly generated file.
					cache.setFilePath(key, fileName);
					
					final Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.belvelix.extra.FROM_URI", key);
					intent.putExtra("com.belvelix.extra.TO_PATH", cache.getTargetPath(key));
					intent.putExtra("com.belvelix.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.belvelix.extra.AUTOPLAY", autoPlay);
					intent.putExtra("com.belvelix.extra.OVERWRITE", false);
					
					// The downloader receives text/html as a type to reject, so an HTML error page
					// served for an audio URI is not stored as audio.
					final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.belvelix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					
					startService(intent);
					return true;
				}
			} else {
				cache.setStatus(key, CacheItem.Status.READY);
				
				final Intent intent = new Intent();
				intent.setAction("com.belvelix.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.belvelix.extra.FROM_URI", key);
				intent.putExtra("com.belvelix.extra.TO_PATH", file);
				intent.putExtra("com.belvelix.extra.AUTOPLAY", autoPlay);
				sendBroadcast(intent);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sends an ERROR broadcast with an empty FILE extra, for failures that are not tied to one
	 * entry.
	 */
	final void broadcastError() {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.belvelix.AudioCache.broadcast.ERROR");
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra("com.belvelix.extra.FILE", "");
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Sends the status as its enum name string, so receivers must map it back with Status.valueOf.
	 */
	final void broadcastStatus(final String key, final CacheItem.Status status) {
		final Intent intent = new Intent();
		intent.setAction("com.belvelix.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.belvelix.extra.STATUS", status.name());
		intent.putExtra("com.belvelix.extra.FILE", key);
		sendBroadcast(intent);
	}
	
	@Override
	public final boolean hasItem(final String key) {
		return (cache != null) ? cache.hasItem(key) : false;
	}
	
	@Override
	public final boolean isCached(final String key) {
		return (cache != null) ? cache.isCached(key) : false;
	}
	
	@Override
	public final CacheItem.Status getStatus(final String key) {
		return (cache != null) ? cache.getStatus(key) : CacheItem.Status.NONE;
	}
	
	@Override
	public final String getTargetPath(final String key) {
		return (cache != null) ? cache.getTargetPath(key) : "";
	}
	
	@Override
	public final String getFileName(final String key) {
		return (cache != null) ? cache.getFileName(key) : "";
	}
	
	@Override
	public final String generateFilePath(final String key) {
		return (cache != null) ? cache.generateFilePath(key) : "";
	}
	
	/**
	 * Does nothing for an empty name, a null cache, or a save of the same file already in flight.
	 * The cast requires cache to be an AudioCacheMap, which holds for every value this class
	 * assigns.
	 */
	private void startSave(final String cacheFile) {
		if (cacheFile != null && cacheFile.length() > 0 && cache != null && !cacheFile.equals(savingFile)) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.belvelix.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.belvelix.extra.FILENAME", cacheFile);
			saving = true;
			savingFile = cacheFile;
			startService(intent);
		}
	}
	
	/**
	 * Clears pendingFile when it names this file, so the saver receiver will not start the same
	 * load a second time.
	 */
	final void startLoad(final String cacheFile) {
		if (cacheFile != null && cacheFile.length() > 0 && cache != null && !cacheFile.equals(loadingFile)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.belvelix.extra.FILENAME", cacheFile);
			loading = true;
			loadingFile = cacheFile;
			startService(intent);
			if (cacheFile.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}
	
	/**
	 * cacheFile must be non-null. For example, with loadedFile "a.dat", queueLoad("b.dat") sets
	 * pendingFile to "b.dat" and saves "a.dat", and the saver receiver then loads "b.dat".
	 * queueLoad("a.dat") only clears any pending load.
	 */
	public final void queueLoad(final String cacheFile) {
		if (cacheFile.length() > 0) {
			if (loadedFile != null && loadedFile.length() != 0) {
				// Save the current cache first; the pending file is loaded once saving ends
				if (!cacheFile.equals(loadedFile)) {
					pendingFile = cacheFile;
					startSave(loadedFile);
				} else {
					pendingFile = "";
				}
			} else {
				startLoad(cacheFile);
			}
		}
	}
	
	/**
	 * Only an entry in DOWNLOADING sends CANCEL to FileDownloader; other statuses, QUEUED
	 * included, are left as they are. The status changes to CANCELLED later, when the downloader
	 * broadcasts CANCELLED.
	 */
	public final void cancelDownload(final String key) {
		if (cache != null) {
			if (key == null || key.length() <= 0) {
				return;
			}
			
			final CacheItem.Status status = cache.getStatus(key);
			if (status != CacheItem.Status.QUEUED) {
				if (status == CacheItem.Status.DOWNLOADING) {
					final Intent intent = new Intent("com.belvelix.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.belvelix.extra.FROM_URI", key);
					this.startService(intent);
				}
			}
		}
	}
	
	/**
	 * Returns true once the delete is handled or started, before the file is actually gone. The
	 * result comes later, through the DELETED or ERROR broadcast. It returns false when the key is
	 * empty, caching is off, or the entry is not cached.
	 */
	public final boolean deleteCachedFile(final String key) {
		if (cache != null && key != null && key.length() > 0 && CachePreferences.isCacheEnabled() && cache.isCached(key)) {
			final String path = cache.getTargetPath(key);
			if (path != null && path.length() > 0) {
				if ((new File(path)).exists()) {
					// The DeleteTask runs the delete asynchronously; the callback captures key and
					// path, so it reports the entry that was asked for even if the map changes
					// meanwhile.
					new DeleteTask(new DeleteTask.DeleteCallback() {
						@Override
						public final void onDeleteFinished(final boolean success) {
							if (success) {
								cache.setDownloaded(key, false);
								cache.setStatus(key, CacheItem.Status.READY);
								final Intent intent = new Intent();
								intent.setAction("com.belvelix.AudioCache.broadcast.DELETED");
								intent.addCategory("android.intent.category.DEFAULT");
								intent.putExtra("com.belvelix.extra.FROM_URI", key);
								intent.putExtra("com.belvelix.extra.TO_PATH", path);
								sendBroadcast(intent);
							} else {
								// The message is built from a string resource with the path filled
								// in, so receivers can show it directly.
								final String errorMessage = getString(R.string.unable_to_delete_file, path);
								final Intent intent = new Intent();
								intent.setAction("com.belvelix.AudioCache.broadcast.ERROR");
								intent.addCategory("android.intent.category.DEFAULT");
								intent.putExtra("com.belvelix.extra.ERROR_MESSAGE", errorMessage);
								intent.putExtra("com.belvelix.extra.FILE", key);
								sendBroadcast(intent);
							}
						}
					}).execute(new String[] { path });
				} else {
					// The file is already gone, so the entry is reset at once without a DELETED
					// broadcast; the status change still goes out through the map's listener.
					cache.setDownloaded(key, false);
					cache.setStatus(key, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Unlike the other broadcasts, this one carries the cache file name in FILENAME rather than a
	 * URI.
	 */
	final void broadcastCancelled(final String key) {
		final Intent intent = new Intent();
		intent.setAction("com.belvelix.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.belvelix.extra.FILENAME", key);
		sendBroadcast(intent);
	}
	
	/**
	 * Turns FileDownloader broadcasts into status updates and AudioCache broadcasts. Replies are
	 * skipped for keys the map does not hold, which includes keys from a map replaced by a later
	 * load.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(final Context ctx, final Intent data) {
	        final String action = data.getAction();
	        if ("com.belvelix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	            final String key = data.getStringExtra("com.belvelix.extra.FROM_URI");
	            if (key != null && key.length() > 0 && AudioCacheService.this.cache.hasItem(key)) {
	                final String path = data.getStringExtra("com.belvelix.extra.TO_PATH");
	                AudioCacheService.this.cache.setStatus(key, CacheItem.Status.DOWNLOADING);
	                final Intent intent = new Intent();
	                intent.setAction("com.belvelix.AudioCache.broadcast.DOWNLOADING");
	                intent.addCategory("android.intent.category.DEFAULT");
	                intent.putExtra("com.belvelix.extra.FROM_URI", key);
	                intent.putExtra("com.belvelix.extra.TO_PATH", path);
	                AudioCacheService.this.sendBroadcast(intent);
	            }
	        }
	        // This check is a separate if, not an else of the DOWNLOADING test; the two actions
	        // are different, so at most one branch runs.
	        if ("com.belvelix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	            final String key = data.getStringExtra("com.belvelix.extra.FROM_URI");
	            if (key != null && key.length() > 0 && AudioCacheService.this.cache.hasItem(key)) {
	                final String path = data.getStringExtra("com.belvelix.extra.TO_PATH");
	                // The entry is marked downloaded before its status changes, so a listener
	                // reacting to DOWNLOADED sees isCached already true.
	                AudioCacheService.this.cache.setDownloaded(key, true);
	                AudioCacheService.this.cache.setStatus(key, CacheItem.Status.DOWNLOADED);
	                // AUTOPLAY travels through the downloader unchanged, from requestDownload to
	                // the final DOWNLOADED broadcast.
	                final boolean autoPlay = data.getBooleanExtra("com.belvelix.extra.AUTOPLAY", false);
	                final Intent intent = new Intent();
	                intent.setAction("com.belvelix.AudioCache.broadcast.DOWNLOADED");
	                intent.addCategory("android.intent.category.DEFAULT");
	                intent.putExtra("com.belvelix.extra.FROM_URI", key);
	                intent.putExtra("com.belvelix.extra.TO_PATH", path);
	                intent.putExtra("com.belvelix.extra.AUTOPLAY", autoPlay);
	                AudioCacheService.this.sendBroadcast(intent);
	            }
	        }
	        else if ("com.belvelix.FileDownloader.broadcast.CANCELLED".equals(action)) {
	            final String key = data.getStringExtra("com.belvelix.extra.FROM_URI");
	            if (key != null && key.length() > 0 && AudioCacheService.this.cache.hasItem(key)) {
	                AudioCacheService.this.cache.setStatus(key, CacheItem.Status.CANCELLED);
	            }
	        }
	        else if ("com.belvelix.FileDownloader.broadcast.ERROR".equals(action)) {
	            final String key = data.getStringExtra("com.belvelix.extra.FROM_URI");
	            if (key != null && key.length() > 0 && AudioCacheService.this.cache.hasItem(key)) {
	                AudioCacheService.this.cache.setStatus(key, CacheItem.Status.ERROR);
	                final String errorMessage = data.getStringExtra("com.belvelix.extra.ERROR_MESSAGE");
	                // A downloader error with a message is passed on with the key; one without a
	                // message becomes the generic broadcastError with an empty FILE.
	                if (errorMessage != null && errorMessage.length() > 0) {
	                    final Intent intent = new Intent();
	                    intent.setAction("com.belvelix.AudioCache.broadcast.ERROR");
	                    intent.addCategory("android.intent.category.DEFAULT");
	                    intent.putExtra("com.belvelix.extra.ERROR_MESSAGE", errorMessage);
	                    intent.putExtra("com.belvelix.extra.FILE", key);
	                    AudioCacheService.this.sendBroadcast(intent);
	                }
	                else {
	                    AudioCacheService.this.broadcastError();
	                }
	            }
	        }
	    }
	}

	/**
	 * Installs the map loaded by AudioCacheLoader and ends the load. Each outcome clears loading
	 * and loadingFile, so a later startLoad of the same file is not blocked.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(final Context context, final Intent data) {
	        final String action = data.getAction();
	        if ("com.belvelix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	            final String cacheFile = data.getStringExtra("com.belvelix.extra.FILENAME");
	            if (cacheFile != null && cacheFile.equals(AudioCacheService.this.loadingFile)) {
	                AudioCacheService.this.loadedFile = cacheFile;
	                // The loaded map replaces the current one, which has no listener from here on.
	                AudioCacheService.this.cache = (AudioCacheMap) data.getParcelableExtra("com.belvelix.extra.AUDIO_CACHE");
	                if (cacheFile.equals(AudioCacheService.this.pendingFile)) {
	                    AudioCacheService.this.pendingFile = "";
	                }
	                // The replacement map has none of this service's listeners, so the same
	                // wrapper used in onCreate is attached again; without it, status changes would
	                // stop reaching broadcasts and the external listener.
	                AudioCacheService.this.cache.setListener(new AudioCacheStore.Listener() {
			            @Override
			            public final void onStatusChanged(final String key, final CacheItem.Status status) {
			                broadcastStatus(key, status);
			                if (listener != null) {
			                    listener.onStatusChanged(key, status);
			                }
			            }
	                });
	                final Intent intent = new Intent();
	                intent.setAction("com.belvelix.AudioCache.broadcast.LOADED");
	                intent.addCategory("android.intent.category.DEFAULT");
	                intent.putExtra("com.belvelix.extra.FILENAME", cacheFile);
	                AudioCacheService.this.sendBroadcast(intent);
	                AudioCacheService.this.loading = false;
	                AudioCacheService.this.loadingFile = "";
	            }
	        }
	        else if ("com.belvelix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	            final String cacheFile = data.getStringExtra("com.belvelix.extra.FILENAME");
	            if (cacheFile != null && cacheFile.equals(AudioCacheService.this.loadingFile)) {
	                AudioCacheService.this.broadcastCancelled(cacheFile);
	                AudioCacheService.this.loading = false;
	                AudioCacheService.this.loadingFile = "";
	            }
	        }
	        else if ("com.belvelix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	            final String cacheFile = data.getStringExtra("com.belvelix.extra.FILENAME");
	            if (cacheFile != null && cacheFile.equals(AudioCacheService.this.loadingFile)) {
	                AudioCacheService.this.broadcastError();
	                AudioCacheService.this.loading = false;
	                AudioCacheService.this.loadingFile = "";
	            }
	        }
	    }
	}

	/**
	 * Ends a save, then starts any load queued by queueLoad. The pending load runs whether the
	 * save succeeded, was cancelled or failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(final Context context, final Intent data) {
	        final String action = data.getAction();
	        if ("com.belvelix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	            final String cacheFile = data.getStringExtra("com.belvelix.extra.FILENAME");
	            if (cacheFile != null && cacheFile.equals(AudioCacheService.this.savingFile)) {
	                final Intent intent = new Intent();
	                intent.setAction("com.belvelix.AudioCache.broadcast.SAVED");
	                intent.addCategory("android.intent.category.DEFAULT");
	                intent.putExtra("com.belvelix.extra.FILENAME", cacheFile);
	                AudioCacheService.this.sendBroadcast(intent);
	                AudioCacheService.this.saving = false;
	                // savingFile is reset before startLoad, so the save guard no longer holds the
	                // finished file.
	                AudioCacheService.this.savingFile = "";
	                if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
	                    AudioCacheService.this.startLoad(AudioCacheService.this.pendingFile);
	                    AudioCacheService.this.pendingFile = "";
	                }
	            }
	        }
	        else if ("com.belvelix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	            final String cacheFile = data.getStringExtra("com.belvelix.extra.FILENAME");
	            if (cacheFile != null && cacheFile.equals(AudioCacheService.this.savingFile)) {
	                AudioCacheService.this.broadcastCancelled(cacheFile);
	                AudioCacheService.this.saving = false;
	                AudioCacheService.this.savingFile = "";
	                if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
	                    AudioCacheService.this.startLoad(AudioCacheService.this.pendingFile);
	                    AudioCacheService.this.pendingFile = "";
	                }
	            }
	        }
	        else {
	            if ("com.belvelix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	                final String cacheFile = data.getStringExtra("com.belvelix.extra.FILENAME");
	                if (cacheFile != null && cacheFile.equals(AudioCacheService.this.savingFile)) {
	                    AudioCacheService.this.broadcastError();
	                    AudioCacheService.this.saving = false;
	                    AudioCacheService.this.savingFile = "";
	                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
	                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFile);
	                        AudioCacheService.this.pendingFile = "";
	                    }
	                }
	            }
	        }
	    }
	}
	
	@Override
	public IBinder onBind(final Intent i) {
		// Returns a binder that hands out this service instance, so bound clients call its public
		// methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		// The map can be null or the shared EMPTY instance; both are replaced, so the service
		// never writes into a shared map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		cache.setListener(new Listener() {
			@Override
			public final void onStatusChanged(final String key, final CacheItem.Status status) {
				broadcastStatus(key, status);
				if (listener != null) {
					listener.onStatusChanged(key, status);
				}
			}
		});
		
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.belvelix.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.belvelix.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.belvelix.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.belvelix.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			// The receiver was just constructed and cannot be null here; registration follows
			// directly.
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.belvelix.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.belvelix.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.belvelix.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Flags are reset only when the receiver is registered fresh, so replies from
				// earlier saves are not matched.
				saving = false;
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.belvelix.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.belvelix.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.belvelix.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	/**
	 * From Android 13 (TIRAMISU) a runtime receiver must say whether it is exported;
	 * RECEIVER_NOT_EXPORTED limits these three receivers to broadcasts from this app.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no reply from the worker services can touch the map
		// while it is being dropped.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// The save is started before cache is set to null, because startSave does nothing when
		// cache is null. It is not blocked by savingFile, which was just reset. No reply will be
		// handled, because the saver receiver is already unregistered.
		startSave(loadedFile);
		
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		// START does nothing beyond the onCreate setup that the start itself causes; SET_ITEM is
		// likewise ignored.
		if (!action.equals("com.belvelix.AudioCache.action.START")) {
			if (action.equals("com.belvelix.AudioCache.action.SAVE_CACHE")) {
				String cacheFile = intent.getStringExtra("com.belvelix.extra.FILENAME");
				if (cacheFile == null || cacheFile.length() == 0) {
					// A missing or empty FILENAME falls back to the default cache file name, so
					// SAVE_CACHE and LOAD_CACHE without extras use the same file.
					cacheFile = "com.belvelix_cache.dat";
				}
				startSave(cacheFile);
			} else if (action.equals("com.belvelix.AudioCache.action.LOAD_CACHE")) {
				String cacheFile = intent.getStringExtra("com.belvelix.extra.FILENAME");
				if (cacheFile == null || cacheFile.length() == 0) {
					cacheFile = "com.belvelix_cache.dat";
				}
				startLoad(cacheFile);
			} else if (!action.equals("com.belvelix.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.belvelix.AudioCache.action.DOWNLOAD")) {
					final String fromUri = intent.getStringExtra("com.belvelix.extra.FROM_URI");
					requestDownload(fromUri,
							intent.getBooleanExtra("com.belvelix.extra.OVERWRITE", false),
							intent.getBooleanExtra("com.belvelix.extra.AUTOPLAY", false));
				} else if (action.equals("com.belvelix.AudioCache.action.DELETE")) {
					String fromUri = intent.getStringExtra("com.belvelix.extra.FROM_URI");
					deleteCachedFile(fromUri);
				}
			}
		}
		// START_NOT_STICKY keeps the system from restarting the service with a null intent after
		// it is killed, unless start requests are still pending.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(final Intent i) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
}
