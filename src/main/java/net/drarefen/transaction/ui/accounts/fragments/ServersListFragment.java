/*
 * Lets the user pick a server from a filterable list and then passes the fragment's arguments
 * bundle on to the next account screen. The list shows serversAdapter. Filter edits are debounced
 * for 600 ms through handler and SearchRunnable, which starts a ServersLoadTask; that task fills
 * pendingAdapter off the main thread and swaps the two adapters on success, so the visible list is
 * not cleared while a search runs. Messages 44 and 1026, received between onStart and onStop,
 * refresh the visible adapter. selectServer writes the chosen server into the arguments and, by
 * device type, navigation keys and account type, opens a dialog, hands off to MainActivity or
 * shows a fragment.
 */
package net.drarefen.transaction.ui.accounts.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.accounts.ServersAdapter;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

public class ServersListFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * The positive button has no listener, so it only closes the alert.
     */
    public static class BrokerDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.cant_find_brocker);
            builder.setMessage(R.string.ask_brocker_for_support);
            builder.setPositiveButton("Ok", null);
            builder.setCancelable(true);
            return builder.create();
        }
    }

    /**
     * Runs fillAdapter for the query in the background and makes the result visible by swapping
     * adapters, but only if the task succeeded and the view still exists.
     */
    private class ServersLoadTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // With no query there is nothing to fill, and returning false skips the swap.
            if (params == null || params.length == 0) return false;

            try {
                fillAdapter(pendingAdapter, params[0]);
            } catch (WindowManager.BadTokenException ignored) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The autoboxed false from doInBackground is the cached Boolean.FALSE, so this
            // identity test matches a failed run.
            if (aBoolean == Boolean.FALSE) return;

            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) return;
            try {
                View view = getView();
                if (view == null) return;

                ListView serversView = (ListView) view.findViewById(R.id.servers);
                if (serversView == null) return;

                // the freshly filled adapter becomes the visible one
                final ServersAdapter temp = pendingAdapter;
                // The adapter that was visible becomes the next pending one, and the next search
                // clears it before filling.
                pendingAdapter = serversAdapter;
                serversAdapter = temp;
                serversView.setAdapter(serversAdapter);
            } catch (WindowManager.BadTokenException ignored) { }
        }
    }

    /**
     * Replaced by the "account_type" argument in onCreateView and onStart, with 0 as the default
     * there.
     */
    private int accountType = 1;
    private ServersAdapter serversAdapter;
    private ServersAdapter pendingAdapter;

    private final MessageHandler publisherListener = new MessageHandler() {
        @Override public void onMessage(int messageType, int messageID, Object data) {
            // Only the visible adapter is refreshed; the pending one gets new content on the next
            // search.
            serversAdapter.notifyDataSetChanged();
        }
    };
    private final TextWatcher filterWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            final String query = s.toString();
            // Cancelling an unfinished task means AsyncTask runs onCancelled instead of
            // onPostExecute, so a stale result is never swapped in.
            if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                searchTask.cancel(true);
                searchTask = null;
            }

            // debounce the search while the user is typing
            handler.removeCallbacks(searchRunnable);
            // One runnable is reused, and removing it before reposting means only the last query
            // runs. For example, typing "ab" then "abc" 300 ms later runs only "abc", 600 ms after
            // the last keystroke.
            searchRunnable.query = query;
            handler.postDelayed(searchRunnable, 600);
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };


    private final Handler handler = new Handler();
    private final SearchRunnable searchRunnable = new SearchRunnable();
    private ServersLoadTask searchTask = null;

    /**
     * Posted on the main-thread handler, so the task is created and started there, as AsyncTask
     * needs.
     */
    private class SearchRunnable implements Runnable {
        public String query;

        @Override
        public void run() {
            try {
                searchTask = new ServersLoadTask();
                searchTask.execute(query);
            } catch (WindowManager.BadTokenException ignored) {
            }
        }
    }

    /**
     * Clears the adapter first, so a failed filter leaves it empty. A null query is passed on
     * untrimmed, and only non-null records are added.
     */
    private void fillAdapter(ArrayAdapter<ServerRecord> adapter, String query) {
        if (adapter == null) return;

        adapter.clear();

        if (query != null) query = query.trim();
        final ArrayList<ServerRecord> servers = new ArrayList<ServerRecord>(10);
        // The last flag is true only for account type 1.
        final boolean result = ServersBase.getInstance().filter(query, servers, accountType == 1);

        if (result) {
            for (ServerRecord server : servers) {
                if (server != null) adapter.add(server);
            }
        }
    }

    /**
     * Changes the fragment's own arguments bundle in place and hands it on. The account type is
     * read and stored back unchanged, and the server is stored under two keys.
     */
    public void selectServer(ServerRecord server) {
        final Bundle args = getArguments();
        if (args == null) return;

        final int nextFragment = args.getInt("account_type", 0);

        args.putParcelable("Bind.server", server);
        args.putParcelable("label", server);
        args.putInt("account_type", nextFragment);

        final Activity activity = getActivity();
        // On tablets, types 1 and 2 open the account parameter dialog, any other type opens login,
        // and this dialog then closes.
        if (DeviceUtils.isTablet()) {
            BaseDialogFragment dialog;
            switch (accountType) {
                case 2: dialog = new AccountParamsFragment(); break;
                case 1: dialog = new AccountParamsFragment(); break;
                case 0:
                default: dialog = new LoginFragment(); break;
            }

            dialog.setArguments(args);
            dialog.show(getFragmentManager(), null);
            dismiss();
        } else {
            MainScreen screen = null;
            // A missing, empty or unknown screen name leaves screen null, so the choice falls
            // through to the account-type switch.
            final String nextFragmentName = args.getString("next.fragment", "");
            try {
                screen = MainScreen.valueOf(nextFragmentName);
            } catch (IllegalArgumentException ignored) {
            }

            // Move method 0 hands the arguments to handleTransaction and 1 to openFragment; any
            // other value, including the default -1, falls through.
            final int moveMethod = args.getInt("move.method", -1);
            final BaseDialogFragment fragment;
            if (screen != null) {
                if (moveMethod == 0) {
                    ((MainActivity) activity).handleTransaction(screen, args);
                    return;
                }

                if (moveMethod == 1) {
                    ((MainActivity) activity).openFragment(screen, args);
                    return;
                }
            }

            // Unlike the tablet branch, an account type outside 0–2 navigates nowhere.
            switch (accountType) {
                case 1: fragment = new AccountParamsFragment(); break;
                case 2: fragment = new AccountParamsFragment(); break;
                case 0: fragment = new LoginFragment(); break;
                default: return;
            }

            ((MainActivity) activity).showFragment(fragment, args);
        }
    }

	@Override
    protected void closeDialog() {
        dismiss();
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
            case R.id.ask_brocker_button:
                new BrokerDialogFragment().show(getFragmentManager(), "broker_dialog");
                break;
            case R.id.back_button:
                navigateBack();
                break;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
		if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
		// The account type is read before the adapters exist, so the first fill in onViewCreated
		// already uses it.
		accountType = getArguments().getInt("account_type", 0);

		// Two adapters let a search fill one while the other stays on screen.
		serversAdapter = new ServersAdapter(getActivity());
        pendingAdapter = new ServersAdapter(getActivity());

        return (DeviceUtils.isTablet()) ?
                inflater.inflate(R.layout.fragment_servers_wide, container, false)
            :   inflater.inflate(R.layout.fragment_servers, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ServerRecord server;
        try {
            // A position that is no longer in the adapter, for example after an adapter swap, is
            // ignored.
            server = (ServerRecord) serversAdapter.getItem(position);
            selectServer(server);
        } catch (IndexOutOfBoundsException ignored) {

        }
    }

	@Override
	public void onStart() {
		super.onStart();
        refreshToolbar();
        // Reread on every start, so the title matches the current arguments: 1 is demo, 2 is real,
        // anything else is login.
        accountType = getArguments().getInt("account_type", 0);
        switch (accountType) {
        case 1:
            setTitle(R.string.open_demo_account_title);
            break;
        case 2:
            setTitle(R.string.open_real_account_title);
            break;
        case 0:
        default:
            setTitle(R.string.login_with_existing_account_short_title);
            break;
        }

        setSubtitle(R.string.choose_server);
        // Paired with the unsubscribes in onStop, so the list updates only while the fragment is
        // started.
        Publisher.subscribe((short) 44, publisherListener);
        Publisher.subscribe((short) 1026, publisherListener);
    }
	@Override
	public void onStop() {
		super.onStop();
        Publisher.unsubscribe((short) 44, publisherListener);
        Publisher.unsubscribe((short) 1026, publisherListener);
    }
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
        // The first fill is unfiltered and runs on the main thread before the list is attached.
        fillAdapter(serversAdapter, null);
		ListView serversView;
		serversView = (ListView) view.findViewById(R.id.servers);
		if (serversView != null) {
            serversView.setAdapter(serversAdapter);

            serversView.setOnItemClickListener(this);
        }
		EditText filterText = (EditText) view.findViewById(R.id.filter);
		if (filterText != null) {
			filterText.addTextChangedListener(filterWatcher);
		}

		final View askBroker = view.findViewById(R.id.ask_brocker_button);
		if (askBroker != null) {
            askBroker.setOnClickListener(this);
        }

        final View backButton = view.findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
	}

    @Override
    public String getScreenName() {
        return "servers_list";
    }
}
