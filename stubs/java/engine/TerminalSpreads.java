// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the stand-in has no spreads.
package engine;

import net.drarefen.transaction.types.*;
import java.util.List;

public final class TerminalSpreads {

	public static boolean spreadsLoad(Object self, String userFolder) {
		return true;
	}

	public static void spreadsBaseShutdown(Object self, boolean delete) {
	}

	public static boolean spreadsFind(Object self, long id, List<SpreadsInfo> array) {
		return true;
	}
}
