/*
 * Maps each screen of the app to the fragment that shows it, the container view it goes into and
 * whether its transaction joins the back stack. Each constant lazily builds and caches one
 * fragment: getFragment returns that cache unless forced, and createFragment builds a new instance
 * through a switch over the constant, then attaches an action bar host chosen by device type and
 * container. Tablets split screens across the main, right and bottom containers, while phones put
 * every screen into the main content view. The tablet check runs once, when the enum class is
 * first initialized, so its result is fixed for the process.
 */
package net.drarefen.transaction.tools;

import android.app.Fragment;

import net.drarefen.common.ui.ActionBarHost;
import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.about.AboutFragment;
import net.drarefen.transaction.ui.accounts.fragments.AccountsFragment;
import net.drarefen.transaction.ui.accounts.fragments.CertificatesFragment;
import net.drarefen.transaction.ui.accounts.fragments.KeysFragment;
import net.drarefen.transaction.ui.accounts.fragments.MigrationFragment;
import net.drarefen.transaction.ui.books.BooksFragment;
import net.drarefen.transaction.ui.charts.ChartWindowsFragment;
import net.drarefen.transaction.ui.charts.ChartsFragment;
import net.drarefen.transaction.ui.charts.SelectedChartSettingsFragment;
import net.drarefen.transaction.ui.chat.ChatCreateFragment;
import net.drarefen.transaction.ui.chat.ChatCropDialog;
import net.drarefen.transaction.ui.chat.ChatDialogsFragment;
import net.drarefen.transaction.ui.chat.ChatFragment;
import net.drarefen.transaction.ui.chat.ChatGroupConstructor;
import net.drarefen.transaction.ui.chat.ChatLoginDialog;
import net.drarefen.transaction.ui.chat.ChatPropertiesFragment;
import net.drarefen.transaction.ui.chat.ChatSearchFragment;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.transaction.ui.history.HistoryFragment;
import net.drarefen.transaction.ui.indicators.IndicatorLevelsFragment;
import net.drarefen.transaction.ui.indicators.IndicatorParamsFragment;
import net.drarefen.transaction.ui.indicators.IndicatorsFragment;
import net.drarefen.transaction.ui.journal.JournalFragment;
import net.drarefen.transaction.ui.mail.MailFragment;
import net.drarefen.transaction.ui.mail.MailListFragment;
import net.drarefen.transaction.ui.mail.SendMailFragment;
import net.drarefen.transaction.ui.news.fragments.NewsCategoriesFragment;
import net.drarefen.transaction.ui.news.fragments.NewsFragment;
import net.drarefen.transaction.ui.news.fragments.NewsListFragment;
import net.drarefen.transaction.ui.notification.fragments.PushCategoriesFragment;
import net.drarefen.transaction.ui.notification.fragments.PushMessagesFragment;
import net.drarefen.transaction.ui.objects.ObjectAddFragment;
import net.drarefen.transaction.ui.objects.ObjectInfoFragment;
import net.drarefen.transaction.ui.objects.ObjectLevelsFragment;
import net.drarefen.transaction.ui.objects.ObjectsFragment;
import net.drarefen.transaction.ui.otp.OTPBindFragment;
import net.drarefen.transaction.ui.otp.OTPFragment;
import net.drarefen.transaction.ui.otp.OTPPassword;
import net.drarefen.transaction.ui.selected.SelectedEditFragment;
import net.drarefen.transaction.ui.selected.SelectedFragment;
import net.drarefen.transaction.ui.settings.SettingsFragment;
import net.drarefen.transaction.ui.symbols.MarketStatsFragment;
import net.drarefen.transaction.ui.symbols.SymbolInfoFragment;
import net.drarefen.transaction.ui.symbols.SymbolsFoldersFragment;
import net.drarefen.transaction.ui.symbols.SymbolsFragment;
import net.drarefen.transaction.ui.trade.OneClickDisclaimerDialog;
import net.drarefen.transaction.ui.trade.OrderCloseByFragment;
import net.drarefen.transaction.ui.trade.OrderFragment;
import net.drarefen.transaction.ui.trade.RiskWarningDisclaimerDialog;
import net.drarefen.transaction.ui.trade.TradeFragment;
import net.drarefen.transaction.ui.trade.dialogs.OrderSendFragment;

import unnamed.BottomActionBarHost;
import unnamed.DeviceUtils;
import unnamed.MainActionBarHost;
import unnamed.RightActionBarHost;

public enum MainScreen {

	/**
	 * The constructor used sets both properties: CHART(true, R.id.content_right) joins the back
	 * stack and goes to the right pane on tablets, MAIL_VIEW(R.id.content_right) goes there
	 * without joining the back stack, ACCOUNTS_LIST(true) joins it in the main content, and BOOKS,
	 * with no arguments, does neither.
	 */
	ACCOUNTS_LIST(true), QUOTES(true), CHART(true, R.id.content_right), TRADE(true, R.id.content_bottom), HISTORY(true, R.id.content_bottom), SETTINGS(true), JOURNAL(true, R.id.content_bottom), ABOUT(true),
	BOOKS, ORDERS, ORDER_CLOSE_BY, ORDER_SEND,
	MAIL_LIST(true), MAIL_VIEW(R.id.content_right), MAIL_WRITE(R.id.content_right),
	NEWS_LIST(true), NEWS_CATEGORIES, NEWS_MESSAGE(R.id.content_right),
	PUSH_CATEGORY(true), PUSH_MESSAGES(R.id.content_right),
	CHAT_SEARCH(R.id.content_right), CHAT_DIALOGS(true), CHAT(R.id.content_right), CHAT_CREATE(R.id.content_right), CHAT_NEW_GROUP(R.id.content_right), CHAT_LOGIN, CHAT_PROPERTIES(R.id.content_right), CHAT_CROP(R.id.content_right),
	CHART_WINDOWS, INDICATORS_LIST, INDICATOR_PARAMS, INDICATOR_LEVELS, OBJECT_ADD, OBJECTS_LIST, OBJECT_INFO, OBJECT_LEVELS, CHART_SETTINGS,
	SELECTED_EDIT, SELECTED_ADD_FOLDERS, SELECTED_ADD_ITEMS, SELECTED_SEARCH, SYMBOL_INFO, MARKET_STATS, LOGIN_MIGRATION, CERTIFICATE_KEY, CERTIFICATE_LIST, RISK_WARNING, ONE_CLICK_TRADING, OTP_PASSWORD, OTP_BIND, OTP_MAIN, TRADAYS_APP, TRADERS_COMMUNITY, TRADING_APPS;

	/**
	 * Last fragment built for this constant, null until the first createFragment; as each constant
	 * is a single instance, this cache is shared by every caller and replaced on each build.
	 */
	private Fragment fragment;

	/**
	 * Container view the fragment is placed in; it is only ever R.id.content, R.id.content_right
	 * or R.id.content_bottom, and on phones always R.id.content.
	 */
	public final int containerId;
	/**
	 * True only for constants declared with a true flag; the int-only and no-argument constructors
	 * leave it false.
	 */
	private final boolean addToBackStack;

	/**
	 * Screens that always use the main content container, on tablets as well as phones.
	 */
	MainScreen(boolean addToBackStack) {
		this.addToBackStack = addToBackStack;
		this.containerId = R.id.content;
	}

	/**
	 * The requested pane applies only on tablets, and phones fall back to R.id.content, so TRADE
	 * lands in content_bottom on a tablet but in content on a phone.
	 */
	MainScreen(boolean addToBackStack, int containerId) {
		this.addToBackStack = addToBackStack;
		this.containerId = DeviceUtils.isTablet() ? containerId : R.id.content;
	}

	/**
	 * Same tablet-only pane choice as above, without joining the back stack.
	 */
	MainScreen(int containerId) {
		this.addToBackStack = false;
		this.containerId = DeviceUtils.isTablet() ? containerId : R.id.content;
	}

	/**
	 * Default: main content container, not added to the back stack.
	 */
	MainScreen() {
		this.addToBackStack = false;
		this.containerId = R.id.content;
	}

	/**
	 * Returns the cached fragment when one exists and force is false; otherwise it builds a fresh
	 * one, which also replaces the cache, so a forced call discards the previous instance for
	 * later non-forced calls.
	 */
	public Fragment getFragment(boolean force) {
		if (fragment != null && !force) {
			return fragment;
		} else {
			return createFragment();
		}
	}

	public boolean isAddToBackStack() {
		return addToBackStack;
	}

	/**
	 * Builds the fragment for this constant, stores it in the cache and wires its action bar host
	 * before returning it.
	 */
	private Fragment createFragment() {
		// TRADAYS_APP, TRADERS_COMMUNITY and TRADING_APPS have no case, so for them nothing new is
		// built and the previously cached fragment is returned, or null if there is none.
		switch (this) {
			case ACCOUNTS_LIST:
				fragment = new AccountsFragment();
				break;
			case CERTIFICATE_KEY:
				fragment = new KeysFragment();
				break;
			case CERTIFICATE_LIST:
				fragment = new CertificatesFragment();
				break;
			case LOGIN_MIGRATION:
				fragment = new MigrationFragment();
				break;
			case QUOTES:
				fragment = new SelectedFragment();
				break;
			case CHART:
				fragment = new ChartsFragment();
				break;
			case TRADE:
				fragment = new TradeFragment();
				break;
			case HISTORY:
				fragment = new HistoryFragment();
				break;
			case ABOUT:
				fragment = new AboutFragment();
				break;
			case SETTINGS:
				fragment = new SettingsFragment();
				break;
			case MAIL_LIST:
				fragment = new MailListFragment();
				break;
			case MAIL_VIEW:
				fragment = new MailFragment();
				break;
			case MAIL_WRITE:
				fragment = new SendMailFragment();
				break;
			case NEWS_LIST:
				fragment = new NewsListFragment();
				break;
			case NEWS_CATEGORIES:
				fragment = new NewsCategoriesFragment();
				break;
			case NEWS_MESSAGE:
				fragment = new NewsFragment();
				break;
			case JOURNAL:
				fragment = new JournalFragment();
				break;
			case PUSH_CATEGORY:
				fragment = new PushCategoriesFragment();
				break;
			case PUSH_MESSAGES:
				fragment = new PushMessagesFragment();
				break;
			case CHAT_SEARCH:
				fragment = new ChatSearchFragment();
				break;
			case CHAT_DIALOGS:
				fragment = new ChatDialogsFragment();
				break;
			case CHAT:
				fragment = new ChatFragment();
				break;
			case CHAT_CREATE:
				fragment = new ChatCreateFragment();
				break;
			case CHAT_LOGIN:
				fragment = new ChatLoginDialog();
				break;
			case CHAT_PROPERTIES:
				fragment = new ChatPropertiesFragment();
				break;
			case CHAT_CROP:
				fragment = new ChatCropDialog();
				break;
			case CHAT_NEW_GROUP:
				fragment = new ChatGroupConstructor();
				break;
			case CHART_WINDOWS:
				fragment = new ChartWindowsFragment();
				break;
			case INDICATORS_LIST:
				fragment = new IndicatorsFragment();
				break;
			case INDICATOR_PARAMS:
				fragment = new IndicatorParamsFragment();
				break;
			case INDICATOR_LEVELS:
				fragment = new IndicatorLevelsFragment();
				break;
			case OBJECT_ADD:
				fragment = new ObjectAddFragment();
				break;
			case OBJECTS_LIST:
				fragment = new ObjectsFragment();
				break;
			case OBJECT_INFO:
				fragment = new ObjectInfoFragment();
				break;
			case OBJECT_LEVELS:
				fragment = new ObjectLevelsFragment();
				break;
			case CHART_SETTINGS:
				fragment = new SelectedChartSettingsFragment();
				break;
			case SELECTED_EDIT:
				fragment = new SelectedEditFragment();
				break;
			case SELECTED_ADD_FOLDERS:
				fragment = new SymbolsFoldersFragment();
				break;
			case SELECTED_ADD_ITEMS:
				fragment = new SymbolsFragment();
				break;
			// Shares the fragment type with SELECTED_ADD_ITEMS, but each constant caches its own
			// instance.
			case SELECTED_SEARCH:
				fragment = new SymbolsFragment();
				break;
			case SYMBOL_INFO:
				fragment = new SymbolInfoFragment();
				break;
			case MARKET_STATS:
				fragment = new MarketStatsFragment();
				break;
			case BOOKS:
				fragment = new BooksFragment();
				break;
			case ORDERS:
				fragment = new OrderFragment();
				break;
			case ORDER_CLOSE_BY:
				fragment = new OrderCloseByFragment();
				break;
			case ORDER_SEND:
				fragment = new OrderSendFragment();
				break;
			case RISK_WARNING:
				fragment = new RiskWarningDisclaimerDialog();
				break;
			case ONE_CLICK_TRADING:
				fragment = new OneClickDisclaimerDialog();
				break;
			case OTP_PASSWORD:
				fragment = new OTPPassword();
				break;
			case OTP_MAIN:
				fragment = new OTPFragment();
				break;
			case OTP_BIND:
				fragment = new OTPBindFragment();
				break;
		}
		// Only BaseFragment subclasses receive a host here, chosen so the action bar matches the
		// container the fragment is shown in.
		if (fragment instanceof BaseFragment) {
			ActionBarHost actionBarHost = null;
			if (!DeviceUtils.isTablet()) {
				actionBarHost = new MainActionBarHost(fragment);
			} else {
				// Every container id set by the constructors is one of these three cases, so a
				// tablet always gets a host; for example, CHAT on a tablet maps to content_right
				// and gets a RightActionBarHost.
				switch (containerId) {
					case R.id.content:
						actionBarHost = new MainActionBarHost(fragment);
						break;
					case R.id.content_bottom:
						actionBarHost = new BottomActionBarHost(fragment);
						break;
					case R.id.content_right:
						actionBarHost = new RightActionBarHost(fragment);
						break;
				}
			}
			((BaseFragment) fragment).setActionBarHost(actionBarHost);
		}
		// Dialog fragments get the main action bar host on phones only; on tablets none is set
		// here.
		if (!DeviceUtils.isTablet() && fragment instanceof BaseDialogFragment) {
			((BaseDialogFragment) fragment).setActionBarHost(new MainActionBarHost(fragment));
		}
		return fragment;
	}
}
