package net.drarefen.transaction.trade;

import android.view.View;

import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.trade.RiskWarningDisclaimerDialog;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Connects an account for the first time and expects the risk warning dialog, whose OK button is
 * disabled until the accept box is ticked. Confirming marks the risk accepted on the terminal and
 * closes the dialog.
 */
public class RiskWarningTest extends TradeTestBase {

	@Test
	public void riskWarningShownOnAnAccountsFirstConnectionIsAcceptedOnlyAfterTheTick() {
		activity = startApp();
		Terminal.current().connect(LOGIN, ServersBase.getInstance().getServerHash(SERVER), PASSWORD, null, true);
		waitFor("risk warning", () -> added(activity, RiskWarningDisclaimerDialog.class) != null);
		View warning = added(activity, RiskWarningDisclaimerDialog.class).getView();
		assertFalse(warning.findViewById(R.id.button_ok).isEnabled());
		warning.findViewById(R.id.accept_check).performClick();
		warning.findViewById(R.id.button_ok).performClick();
		idle();
		assertTrue(Terminal.current().isRiskAccepted());
		waitFor("closed", () -> added(activity, RiskWarningDisclaimerDialog.class) == null);
	}
}
