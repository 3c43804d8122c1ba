/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on its
 * worker thread, while cancel requests are caught on the main thread in onStartCommand. Each step
 * records a PlaylistStatus both in a field and in a private preferences file, so other components
 * can poll progress through the static readStatus helpers without binding to the service. Results
 * go out as broadcasts. A loaded or expanded playlist is kept in a static field that
 * getCurrentPlaylist exposes. EXPAND works on whatever that field holds, so a LOAD or a
 * setCurrentPlaylist call must come before it.
 */
package com.belvelix;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio225254_PlaylistManager
extends IntentService
{
	/**
	 * These fields are volatile because onStartCommand, on the main thread, marks the loader or
	 * expander cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL intent. Once it is true, every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * It is static, so the playlist outlives this service instance, which IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	public Radio225254_PlaylistManager()
	{
		super( "Radio225254_PlaylistManager" );
		this.status = PlaylistStatus.UNKNOWN;
	}
	

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * Returns the stored playlist only when the loader finishes and the file is young enough.
	 * Otherwise it returns null and leaves the reason in status. A cancelled or failed loader sets
	 * no status here, so status stays at the caller's LOADING. Example: with the default max age
	 * of 86400000 ms, a file modified 90000000 ms before now has age 90000000, which is over the
	 * limit, so status becomes STALE and read is never called. A lastModified later than now gives
	 * a negative age and is also STALE.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
	{
		Playlist playlist = null;
		
		this.store = new Playlist.PlaylistLoader();
		
		if ( this.store != null )
		{
			try
			{
				// Captured before load, so the age is measured from the moment the request
				// started.
				long now = System.currentTimeMillis();
				
				this.store.load( this, filename );
				if ( this.store.isCancelled() || this.store.hasFailed() )
				{
				}
				else
				{
					// A non-positive max age accepts the stored playlist regardless of its age
					long age = now - this.store.lastModified;
					if ( maxAgeMilliSecs > 0 && ( age < 0 || age > maxAgeMilliSecs ) )
					{
						this.setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = this.store.read( this );
						this.setStatus( PlaylistStatus.FRESH );
					}
				}
			}
			catch ( FileNotFoundException fnfe )
			{
				this.setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return ( playlist );
	}
	
	/**
	 * Returns the status last persisted by setStatus, or UNKNOWN when none has been written.
	 * valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( "com.belvelix.Radio225254.PlaylistManager", ContextWrapper.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( "STATUS" ) )
			status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		return ( status );
	}
	
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves only when the playlist is non-null and the filename is non-empty. Any other input, or
	 * an IOException from save, falls through to ERROR_SAVING plus an error broadcast. Success
	 * returns early with SAVED and a PLAYLIST_SAVED broadcast that carries the filename.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist != null && filename != null && ! "".equals( filename ) )
		{
			this.setStatus( PlaylistStatus.SAVING );
			
			this.store = new Playlist.PlaylistLoader( playlist );
			if ( this.store == null )
				return;
			
			try
			{
				this.store.save( this, filename );
				this.setStatus( PlaylistStatus.SAVED );
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( "com.belvelix.Radio225254.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( "com.belvelix.PlaylistManager.extra.FILENAME", filename );
				sendBroadcast( broadcastIntent );
				return;
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
			}
		}
		
		this.setStatus( PlaylistStatus.ERROR_SAVING );
		this.broadcastError( filename, null );
	}
	
	/**
	 * Updates the field and the preferences file together, so in-process checks and readStatus
	 * callers agree. commit writes synchronously on the calling thread, which here is usually the
	 * worker thread.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences( "com.belvelix.Radio225254.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is read from the status field, so every caller sets the final status before
	 * calling this.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.belvelix.Radio225254.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.belvelix.PlaylistManager.extra.STATUS", this.status.name() );
		if ( filename != null )
			broadcastIntent.putExtra( "com.belvelix.PlaylistManager.extra.FILENAME", filename );
		if ( playlistId != null )
			broadcastIntent.putExtra( "com.belvelix.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		sendBroadcast( broadcastIntent );
	}
	
	static boolean isExpanding( ContextWrapper context )
	{
		return ( readStatus( context ) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * EXPANDING counts here because an expand with SAVE_AFTER_EXPANDING goes straight on to a
	 * save.
	 */
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * The loader is marked cancelled only when no save is under way, so a save that is writing is
	 * not flagged. A running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		if ( this.status != PlaylistStatus.SAVING )
		{
			if ( this.store != null && ( this.store.isRunning() || this.store.isPending() ) )
				this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ( this.expander != null && ( this.expander.isRunning() || this.expander.isPending() ) )
			this.expander.cancel();
		
		super.onDestroy();
	}
	


	/**
	 * Dispatches on the action string. LOAD, EXPAND and SAVE each set an in-progress status first,
	 * then a final status, and then broadcast a result or an error. CANCEL does nothing here.
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		Resources res;
		
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( "com.belvelix.Radio225254.PlaylistManager.action.LOAD".equals( action ) )
			{
				this.setStatus( PlaylistStatus.LOADING );
				
				String filename = intent.getStringExtra( "com.belvelix.PlaylistManager.extra.FILENAME" );
				// The default of 86400000 ms is 24 hours. A value of zero or less disables the age
				// check in loadPlaylist.
				long maxAgeMilliSecs = intent.getLongExtra( "com.belvelix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				
				if ( filename != null && ! "".equals( filename ) )
				{
					Playlist playlist = this.loadPlaylist( filename, maxAgeMilliSecs );
					
					// Cancellation is checked before the null test, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if ( this.cancelled || ( this.store != null && this.store.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) )
					{
						this.setStatus( PlaylistStatus.CANCELLED_LOADING );
						this.broadcastError( filename, null );
					}
					else if ( playlist == null )
					{
						// The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.belvelix.Radio225254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( "com.belvelix.PlaylistManager.extra.STATUS", this.status.name() );
						broadcastIntent.putExtra( "com.belvelix.PlaylistManager.extra.FILENAME", filename );
						sendBroadcast( broadcastIntent );
					}
					else
					{
						if ( playlist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.belvelix.Radio225254.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							// Assigned before the broadcast, so receivers that call
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra( "com.belvelix.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( broadcastIntent );
						}
					}
				}
				else
				{
					this.setStatus( PlaylistStatus.ERROR_LOADING );
					this.broadcastError( filename, null );
				}
			}
			else if ( "com.belvelix.Radio225254.PlaylistManager.action.EXPAND".equals( action ) )
			{
				this.setStatus( PlaylistStatus.EXPANDING );
				
				// A local copy, so a setCurrentPlaylist call during the expand cannot change the
				// source midway.
				Playlist source = currentPlaylist;
				Playlist expanded = null;
				
				if ( source != null )
				{
					String errorPlaylistId = source.id;
					
					// Each resource id defaults to 0 when its extra is absent.
					int filesArrayId = intent.getIntExtra( "com.belvelix.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesArrayId = intent.getIntExtra( "com.belvelix.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsArrayId = intent.getIntExtra( "com.belvelix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesArrayId = intent.getIntExtra( "com.belvelix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					String filename = intent.getStringExtra( "com.belvelix.PlaylistManager.extra.FILENAME" );
					// An empty filename turns saving off. A null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals( filename ) ? false : intent.getBooleanExtra( "com.belvelix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					
					if ( this.cancelled )
					{
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, source.id );
						return;
					}
					else
					{
						if ( source != null && ( res = this.getResources() ) != null )
						{
							this.expander = new Playlist.PlaylistExpander( source.id, source.name );
							// A CANCEL that arrives between the earlier check and construction
							// sets cancelled but finds no expander to cancel, so the flag is
							// checked again here.
							if ( this.cancelled ) this.expander.cancel();
							
							if ( this.expander != null )
							{
								String[] filenames = res.getStringArray( filesArrayId );
								String[] titles = res.getStringArray( titlesArrayId );
								String[] descriptions = res.getStringArray( descriptionsArrayId );
								String[] trackTypes = res.getStringArray( trackTypesArrayId );
								
								this.expander.description = source.description;
								this.expander.artwork = source.artwork;
								this.expander.author = source.author;
								this.expander.genre = source.genre;
								
								expanded = this.expander.expand( filenames, titles, descriptions, trackTypes ).build();
							}
						}
					}
					
					// A cancelled expander wins over any result it built, and the error carries
					// the source id captured earlier.
					if ( this.expander != null && this.expander.isCancelled() )
					{
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, errorPlaylistId );
					}
					else if ( expanded != null )
					{
						this.setStatus( PlaylistStatus.EXPANDED );
						if ( expanded != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.belvelix.Radio225254.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							currentPlaylist = expanded;
							
							broadcastIntent.putExtra( "com.belvelix.PlaylistManager.extra.PLAYLIST_ID", expanded.id );
							sendBroadcast( broadcastIntent );
						}
						// The save runs after the EXPANDED broadcast and overwrites status with
						// SAVING, then with SAVED or ERROR_SAVING.
						if ( saveAfterExpanding )
							this.savePlaylist( expanded, filename );
					}
					else
					{
						this.setStatus( PlaylistStatus.ERROR_EXPANDING );
						this.broadcastError( null, errorPlaylistId );
					}
				}
				else
				{
					this.setStatus( PlaylistStatus.ERROR_EXPANDING );
					this.broadcastError( null, null );
				}
			}
			else if ( "com.belvelix.Radio225254.PlaylistManager.action.SAVE".equals( action ) )
			{
				// Written here so pollers see SAVING as soon as the request starts, even when
				// savePlaylist rejects the input at once.
				this.setStatus( PlaylistStatus.SAVING );
				
				String filename = intent.getStringExtra( "com.belvelix.PlaylistManager.extra.FILENAME" );
				
				this.savePlaylist( currentPlaylist, filename );
			}
			else if ( "com.belvelix.Radio225254.PlaylistManager.action.CANCEL".equals( action ) )
			{
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			// Cancelling is handled here, before the intent is queued for onHandleIntent
			if ( "com.belvelix.Radio225254.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// The flag is set first, so work still running on the worker thread sees it at its
				// next check.
				this.cancelled = true;
				if ( this.store != null )
					this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if ( this.expander != null )
					this.expander.cancel();
				this.stopSelf();
			}
		}
		// super queues the intent, so CANCEL also reaches onHandleIntent, where it is ignored.
		return ( super.onStartCommand( intent, flags, startId ) );
	}
	

}
