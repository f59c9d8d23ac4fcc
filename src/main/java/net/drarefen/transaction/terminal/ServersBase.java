/*
 * Keeps one process-wide handle on the native server and broker database stored as servers.dat,
 * plus a list of preferential labels kept in Settings. The constructor subscribes a listener for
 * message 45 that asks ApiService to reload white labels, then opens the native file with the
 * current labels. Depending on the result, it loads white labels locally and asks for them
 * remotely. addLabels merges labels into the stored list and saves it, which also pushes the list
 * into the native database through getInstance.
 */
package net.drarefen.transaction.terminal;

import android.content.Context;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.drarefen.mql5.ApiService;
import net.drarefen.tools.DeviceInfo;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.MetaTrader5;
import net.drarefen.transaction.types.BrokerRecord;
import net.drarefen.transaction.types.ServerLabelInfo;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;
import net.drarefen.whitelabel.WhiteLabel;
import net.drarefen.whitelabel.WhiteLabelsLoader;

public class ServersBase {
	private static ServersBase instance;
	private static final Object lock = new Object();
	/**
	 * Ignores its arguments; every message it receives starts a remote white-label load.
	 */
	private final MessageHandler listener = new MessageHandler() {
		@Override
		public void onMessage( final int msg, final int arg1, final Object obj ) {
			ApiService.loadWhiteLabels( true, false );
		}
	};

	private native int initialize( String path, List<String> preferential );
	private native void shutdown();
	public static native int total();
	public static native int totalDemo();
	public static native boolean getAll( List<ServerRecord> result );
	public static native ServerRecord find( String id );
	public static native ServerRecord get( byte[] id );
	public native byte[] getServerHash( String id );
	private native boolean brokerServers( String id, List<ServerRecord> result );

	public native final boolean filter( String search, List<ServerRecord> result, boolean preferential );
	public final native BrokerRecord getBroker( int index );
	public final native int totalBrokers();
	public final native ServerLabelInfo getLabelInfo( byte[] id );
	public final native void internalSetPreferential( List<String> preferential );
	public final native boolean removeIcon( String icon );
	private native void filterBrokers( String term, String otherTerm );

	private ServersBase( Context context ) {
		initServers( context );
	}
	
	public static ServersBase getInstance() {
		return ServersBase.getInstance( MetaTrader5.getContext() );
	}
	
	public static ServersBase getInstance( Context context ) {
		synchronized( lock ) {
			if( null == instance )
				instance = new ServersBase( context );

			return instance;
		}
	}

	/**
	 * Adds labels to preferential list
	 * @param array Labels to add
	 */
	public static void addLabels( final String[] array ) {
		if( null == array )
			return;

		// Null when white labels are disabled or nothing is stored, in which case the new labels
		// are saved as a fresh list.
		List<String> labels = getPreferentialLabels();
		if( null == labels )
			labels = new ArrayList<>();
		// Walks the array from last to first and appends only missing labels, so stored [A] plus
		// [B, C, A] becomes [A, C, B].
		for( int i = 0; i < array.length; ++i )
			addLabelIfAbsent( labels, array[array.length - i - 1] );

		savePreferential( labels );
	}

	/**
	 * Same merge as the array form, applied to a list.
	 */
	public static void addLabels( final List<String> labels ) {
		if( null == labels )
			return;

		List<String> preferential = getPreferentialLabels();
		if( null == preferential )
			preferential = new ArrayList<>();
		for( int i = 0; i < labels.size(); ++i )
			addLabelIfAbsent( preferential, labels.get( labels.size() - i - 1 ) );

		savePreferential( preferential );
	}

	public static void release() {
		synchronized( lock ) {
			if( null != instance ) {
				instance.shutdown( );
			}
			instance = null;
		}
	}

	/**
	 * A null broker returns false without calling native code; servers are matched by the broker's
	 * company.
	 */
	public final boolean containsBrokerServers( final BrokerRecord brokerRecord, final List<ServerRecord> list ) {
		return ( null != brokerRecord ) && brokerServers( brokerRecord.company, list );
	}

	public final void setFilter( final String filter ) {
		// null clears the filter by sending two empty terms.
		if( null == filter ) {
			filterBrokers( "", "" );
			return;
		}

		final String filterFirst = filter;
		// The second term drops hyphens, then every character other than letters, digits,
		// underscore and space, collapses space runs and trims, so "Alpha-Beta  (Demo)" becomes
		// "AlphaBeta Demo". Without flags, \w matches only ASCII word characters, so other letters
		// are removed too.
		final String filterSecond = filter.replace( "-", "" ).replaceAll( "[^\\w ]", "" ).replaceAll( "[ ]{2,}", " " ).trim( );
		filterBrokers( filterFirst, filterSecond );
	}

	/**
	 * Linear search with TextUtils.equals, which also matches two nulls; existing order is kept
	 * and a new label goes at the end.
	 */
	private static void addLabelIfAbsent( final List<String> labels, final String label ) {
		// look through the list for to find
		for( final String value : labels )
			if( TextUtils.equals( value, label ) )
				return;
		// value not found in list, inserting
		labels.add( label );
	}

	/**
	 * The loader is released in finally, also when load throws.
	 */
	private void loadWhiteLabels( final Context context ) {
		WhiteLabelsLoader loader = null;

		try {
			loader = new WhiteLabelsLoader( true, false );
			loader.load( context );
		}
		finally {
			if( null != loader )
				loader.release();
		}
	}

	private boolean initServers( Context context ) {
		// Subscribing comes first so that the publish of 45 below already reaches listener.
		Publisher.subscribe( (short) 45, listener );

		// Without a storage path the native file is not opened, but the listener stays subscribed.
		final StringBuilder sb = DeviceInfo.getStoragePath( context );
		if( sb == null )
			return false;

		// On -1, white labels are loaded locally, message 45 starts the remote load through
		// listener, and false is returned. On 1, both loads are started directly. Any other value
		// needs no load.
		final int result = initialize( sb.append( "servers.dat" ).toString(), getPreferentialLabels() );
		if( result == -1 ) {
			loadWhiteLabels( context );
			Publisher.publish( 45 );
			return false;
		}

		if( result == 1 ) {
			loadWhiteLabels( context );
			ApiService.loadWhiteLabels( true, false );
		}

		return true;
	}
	/**
	 * Returns preferential labels
	 * @return List of preferential labels
	 */
	@SuppressWarnings( "unchecked" )
	public static List<String> getPreferentialLabels() {
		// Returns null when white labels are off, when nothing is stored, or when the stored value
		// is not a non-empty list. Otherwise it returns a new ArrayList of just the String
		// entries, which the caller may change.
		if( !WhiteLabel.isEnabled() )
			return null;

		List<String> result = null;
		final Object value = Settings.getObject( "Preferential.Labels" );
		try {
			if( value instanceof List<?> && ((List<?>) value).size() > 0 ) {
				List<?> list = (List<?>) value;
				result = new ArrayList<>( list.size() );
				for( Object obj : list ) {
					if( obj instanceof String ) {
						result.add( (String) obj );
					}
				}
			}
		}
		catch( final ClassCastException e ) {
			// nothing to do
		}

		return result;
	}

	private static void savePreferential( final List<String> labels ) {
		String campaign = Settings.getString( "Preferential.UtmCampaign", null );
		String favList = "";
		// Labels are joined with commas only for the journal entry, which also names the stored
		// UTM campaign when there is one.
		for( String label : labels ) {
			if( TextUtils.isEmpty( favList ) )
				favList = label;
			else
				favList = favList + "," + label;
		}
		if( !TextUtils.isEmpty( favList ) && !TextUtils.isEmpty( campaign ) ) {
			Journal.add( "Favorites", "%1$s by '%2$s'", favList, campaign );
		}
		else if( !TextUtils.isEmpty( favList ) ) {
			Journal.add( "Favorites", "%1$s", favList );
		}

		// Only LinkedList and ArrayList can be stored; any other list type throws
		// InvalidParameterException after the journal entry but before the settings are written.
		// Both addLabels forms pass an ArrayList.
		if( labels instanceof LinkedList< ? > )
			Settings.putObject( "Preferential.Labels", (LinkedList< ? >) labels );
		else if( labels instanceof ArrayList< ? > )
			Settings.putObject( "Preferential.Labels", (ArrayList< ? >) labels );
		else
			// unknown/bad type of labels list!
			throw new InvalidParameterException( "bad format of an labeled list" );
		// After the Loaded flag is set, getInstance pushes the list into native code, creating the
		// instance and opening servers.dat if none exists yet.
		Settings.setBoolean( "Preferential.Loaded", true );
		// updating favorites labels at already file loaded
		getInstance().internalSetPreferential( labels );
	}
}
