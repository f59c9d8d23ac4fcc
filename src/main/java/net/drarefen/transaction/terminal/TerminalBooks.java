/*
 * Adds native book calls to TerminalMail: setting a book from an acl string, reading drawable rows
 * and points for a position, clearing, and shutting the book base down.
 */
package net.drarefen.transaction.terminal;

import android.content.Context;

import net.drarefen.transaction.types.RowBook;

public class TerminalBooks extends TerminalMail {
	public TerminalBooks( Context context ) {
		super( context );
	}
	protected native void booksBaseShutdown();
	public native RowBook[] booksGetDrawableData( long position, int levels );
	public native double booksGetPoints( long position );
	public native boolean booksSet( String acl );
	public native void booksClear( );
}
