/*
 * Keeps one process-wide handle on the native accounts store and forwards account, password,
 * one-time-password, demo allocation and lead calls to native methods. The first getInstance call
 * builds it under a shared lock. The constructor opens the native store files under the device
 * storage path, then replays the stored MetaQuotes id into native code. release shuts the native
 * side down and clears the handle, so the next getInstance opens the files again.
 */
package net.drarefen.transaction.terminal;

import android.content.Context;
import android.text.TextUtils;

import java.nio.Buffer;
import java.util.List;

import net.drarefen.finteza.Finteza;
import net.drarefen.mql5.ApiService;
import net.drarefen.network.AdvertisingCookies;
import net.drarefen.tools.DeviceInfo;
import net.drarefen.tools.Journal;
import net.drarefen.transaction.MetaTrader5;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.types.DemoResultRecord;
import net.drarefen.transaction.types.VerifyInfo;

public class AccountsBase {
	private static AccountsBase instance;
	/**
	 * Guards instance in both getInstance and release, so creation and shutdown never interleave.
	 */
	private static final Object lock = new Object();
	
	private native boolean initialize( String path );
	private static native void accountsMQID( long clientID );
	private native void shutdown();
	native boolean accountsOTPInitialize( String path );

	/**
	 * The MetaQuotes id read from "GCM.Uid" is written back and pushed into native code, so the
	 * native id matches the stored one after every initialization.
	 */
	private AccountsBase( Context context ) {
		initStorage( context );
		AccountsBase.setMetaQuotesId( net.drarefen.tools.Settings.getString( "GCM.Uid", null ) );
	}
	
	public static AccountsBase getInstance() {
		return AccountsBase.getInstance( MetaTrader5.getContext() );
	}
	
	/**
	 * The context matters only when no instance exists yet; later calls return the existing object
	 * whatever context they pass.
	 */
	public static AccountsBase getInstance( Context context ) {
		synchronized( lock ) {
			if( null == instance )
				instance = new AccountsBase( context );

			return instance;
		}
	}
	
	public static String getMetaQuotesId() {
		return net.drarefen.tools.Settings.getString( "GCM.Uid", null );
	}

	/**
	 * Login of the current account as text, or null when there is no current account.
	 */
	public static String getCurrentLogin() {
		final AccountRecord account = getInstance().accountCurrent();
		return null == account ? null : String.valueOf( account.login );
	}

	/**
	 * Each path comes from a fresh getStoragePath call because append changes the builder it is
	 * called on; reusing sb would yield a path ending in accounts.datdata.dat. Because of the &&,
	 * the one-time-password file is not opened when the accounts file fails.
	 */
	private boolean initStorage( final Context context ) {
		StringBuilder sb = DeviceInfo.getStoragePath( context );
		if( sb == null )
			return false;
		boolean result = initialize( sb.append( "accounts.dat" ).toString() );

		sb = DeviceInfo.getStoragePath( context );
		if( sb == null )
			return false;
		result = result && accountsOTPInitialize( sb.append( "data.dat" ).toString() );

		return result;
	}
	
	/**
	 * The text id is stored and handed to Finteza.setVariable and AdvertisingCookies.putExtra
	 * before any parsing, so those steps happen even when parsing later fails.
	 */
	public static void setMetaQuotesId( final String mqid ) {
		try {
			net.drarefen.tools.Settings.putString( "GCM.Uid", mqid );
			Finteza.setVariable( "mqid", mqid );
			AdvertisingCookies.putExtra( "mqid", mqid );
			// The id is read as hexadecimal, so "1A2B" becomes 6699, and null or empty gives 0.
			// Long.parseLong is signed, so non-hex text or a value above 7FFFFFFFFFFFFFFF throws,
			// and the native id stays as it was.
			final long id;
			if( TextUtils.isEmpty( mqid ) )
				// if MQID is empty, set it as 0 (zero)
				id = 0;
			else
				id = Long.parseLong( mqid, 16 );

			accountsMQID( id );
		}
		catch( final NumberFormatException | UnsatisfiedLinkError e ) {
			Journal.add( "Accounts", "Can't process MetaQuotesID value: '%1$s'", mqid );
		}
	}
	
	/**
	 * With no instance this only leaves the field null; afterwards getInstance builds a new one.
	 */
	public static void release() {
		synchronized( lock ) {
			if( null != instance )
				instance.shutdown();

			instance = null;
		}
	}

	public final native boolean accountsAdd( byte[] server, String owner, long login, String password );
	private native boolean internalDeleteAccount( long login, byte[] server ) ;
	public final native int accountsTotal();
	public final native AccountRecord accountsGet( long login, byte[] server );
	public final native boolean accountsGet( List<AccountRecord> accounts );
	public native boolean accountsConnect( String id );
	public final native AccountRecord accountCurrent();
	public final native boolean accountsLoadGroups( List<net.drarefen.transaction.types.ServerRecord> list, int timeout );
	public final native boolean accountsLoadGroups( byte[] id );
	public final native void accountsLoadGroupsCancel();
	public final native VerifyInfo accountsGetVerifyInfo();
	public final native int accountsCallForVerifyInfo( byte[] id, String firstname, String lastname, String middlename, String email, String phone, int language, int timezone, int birthDay, int birthMonth, String country, String state, String zipcode, String city, String address, byte[] idDocument, String idName );
	public final native int accountsAllocate( byte[] id, String firstname, String lastname, String middlename, String email, String phone, int language, int timezone, int birthDay, int birthMonth, String country, String state, String zipcode, String city, String address, byte[] idDocument, String idName, long balance, long leverage );
	public final native boolean accountsChangePassword( int type, String oldstring, String newstring );
	public final native DemoResultRecord accountsAllocationResult();
	public final native void accountsAllocationCancel();
	public final native boolean accountsDeletePassword();

	public final native boolean sendRegistrationMail( String url, long result, byte[] id, byte[] regid );
	public final native byte[] accountsGetVerifyHash( long login, char[] password );

	public native int accountsMinPassword();
	public native int accountsOTPGet();
	public native boolean accountsOTPCheck( char[] code );
	public native boolean accountsOTPIsSet();
	public native void accountsOTPBindCancel();
	public native boolean accountsOTPPassword( char[] oldpassword, char[] newpassword );
	public native boolean accountsOTPBind( boolean bind, long login, String code, String secret, byte[] server );

	public final native boolean accountsMigration( final Buffer buffer, final String password );

	public boolean deleteAccount( final long login, final byte[] server ) {
		// The native record is removed first. If that fails, nothing else runs.
		if( false == internalDeleteAccount( login, server ) )
			return false;

		// An unknown server also yields false, so false means either the native delete failed or
		// no cache cleanup was started.
		final net.drarefen.transaction.types.ServerRecord accountServer = ServersBase.get( server );
		if( null == accountServer )
			return false;

		// run account cleaning
		final Thread clearWorker = new Thread( new Runnable() {
			@Override
			public void run() {
				Terminal.clearAccountCache( accountServer.name, accountServer.hash, login );
			}
		});
		clearWorker.setName( "Clean" );
		clearWorker.start();

		ApiService.trackAccountDelete();

		return true;
	}

	/**
	 * Cuts the value to its first 31 characters before the native call, so a 40-character campaign
	 * loses its last 9; null passes through unchanged.
	 */
	public boolean setCampaign( final String campaign ) {
		final String value;
		if( ( null != campaign ) && ( campaign.length() > 31 ) )
			value = campaign.substring( 0, 31 );
		else
			value = campaign;

		return accountsSetCampaign( value );
	}

	private native boolean accountsSetCampaign( String value );

	/**
	 * Same truncation as setCampaign, with a 63-character limit.
	 */
	public boolean setLeadAffiliate( final String affiliate ) {
		final String value;
		if( ( null != affiliate ) && ( affiliate.length() > 63 ) )
			value = affiliate.substring( 0, 63 );
		else
			value = affiliate;

		return accountsSetLeadAffiliate( value );
	}

	private native boolean accountsSetLeadAffiliate( String value );
	public native boolean accountsSetLeadCookieId( long cookieId );

	/**
	 * Same truncation as setCampaign, with a 31-character limit.
	 */
	public boolean setLeadSource( final String leadsource ) {
		final String value;
		if( ( null != leadsource ) && ( leadsource.length() > 31 ) )
			value = leadsource.substring( 0, 31 );
		else
			value = leadsource;

		return accountsSetLeadsource( value );
	}

	private native boolean accountsSetLeadsource( String value );
}
