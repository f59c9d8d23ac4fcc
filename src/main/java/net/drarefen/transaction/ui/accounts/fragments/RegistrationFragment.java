/*
 * Runs a multi-page account flow for a chosen broker. The user searches and picks a broker from a
 * live list, then either logs in to one of its servers or registers a demo or real (preliminary)
 * account, and finally sees the allocated login and passwords. Pages sit in one StackedWidget with
 * indexes 0 to 6. On tablets the same fragment instance moves between pages; on phones each step
 * opens a new fragment whose Bundle arguments carry the page, broker, server, group, demo flag and
 * hedge flag. Form input is checked by validateForm against a bit mask and then copied into
 * Settings and the RegistrationManager singleton, whose request methods the buttons call
 * afterwards. Publisher messages subscribed in onAttach feed groups, broker list updates and
 * allocation results back into the pages.
 */
package net.drarefen.transaction.ui.accounts.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

import net.drarefen.common.ui.MaterialCheckedView;
import net.drarefen.common.ui.MetaTraderSpinner.HintAdapter;
import net.drarefen.common.ui.RobotoTextView;
import net.drarefen.common.ui.StackedWidget;
import net.drarefen.common.ui.TextInput;
import net.drarefen.mql5.ApiService;
import net.drarefen.tools.BitmapLoader;
import net.drarefen.tools.Journal;
import net.drarefen.tools.LocaleUtils;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.RegistrationManager;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.ErrorMessages;
import net.drarefen.transaction.types.BrokerRecord;
import net.drarefen.transaction.types.DemoResultRecord;
import net.drarefen.transaction.types.ServerLabelInfo;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.transaction.types.VerifyInfo;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.accounts.controls.AccountTypeButton;
import net.drarefen.transaction.ui.accounts.controls.AgreementsList;
import net.drarefen.transaction.ui.accounts.controls.BrokerServerView;
import net.drarefen.transaction.ui.accounts.controls.DepositAmountAdapter;
import net.drarefen.transaction.ui.accounts.controls.ValueField;
import net.drarefen.transaction.ui.chat.AttachmentIntents;
import net.drarefen.transaction.ui.common.ActionDialog;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;
import net.drarefen.transaction.ui.widgets.DateTimePicker;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

/**
 * Broker selection, login and account registration screen
 */
@SuppressLint("ParcelCreator")
public class RegistrationFragment extends BaseDialogFragment implements SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener, Button.OnClickListener, Spinner.OnItemSelectedListener,
        DateTimePicker.OnDateTimeSetListener {
    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\._%\\-\\+]{1,256}"
                    + "@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
    /**
     * Groups of the last loaded server, split by isHedge(). These vectors are static, so every
     * instance of this fragment shares them, including the new instances each phone page opens.
     * onGroupsLoaded refills them, and refreshGroupSpinner shows one or the other according to
     * hedgingEnabled.
     */
    private static final Vector<ServerLabelInfo.Group> HEDGE_GROUPS = new Vector<ServerLabelInfo.Group>();
    private static final Vector<ServerLabelInfo.Group> NON_HEDGE_GROUPS = new Vector<ServerLabelInfo.Group>();
    /**
     * Server the registration targets. It is set from arguments, by registerDemo or registerReal
     * on tablets, or by the register-server spinner, and its hash keys the group, leverage and
     * currency lookups.
     */
    private ServerRecord server;
    private BrokerRecord broker;
    private BaseAdapter brokerAdapter;
    private StackedWidget pages;
    /**
     * Index of the page shown in pages, -1 until showPage runs. 0 is the broker list, 1 the
     * broker's login and account-type page, 2 the account parameters, 3 to 5 the real-account
     * personal pages, and 6 the allocation result.
     */
    private int pageIndex = -1;
    private Spinner groupSpinner;
    private Spinner registerServerSpinner;
    private Spinner serverSpinner;
    private HintAdapter<ServerLabelInfo.Group> groupAdapter;
    private TextInput loginInput;
    private TextInput passwordInput;
    private AccountTypeButton demoTypeButton;
    private AccountTypeButton realTypeButton;
    private MaterialCheckedView savePasswordCheck;
    private MaterialCheckedView hedgeCheckbox;
    /**
     * True shows HEDGE_GROUPS in the group spinner and false shows NON_HEDGE_GROUPS.
     * refreshGroupSpinner also writes this value back to the hedge checkbox.
     */
    private boolean hedgingEnabled = true;
    private View backButton;
    private TextView topBarTitle;
    private BrokerServerView serverInfo;
    /**
     * True while the flow registers a demo account, false for a real (preliminary) one. It decides
     * which buttons, agreements, fields and servers are shown, and it is passed to the next phone
     * page as "is_demo".
     */
    boolean demoAccount = false;

    /**
     * Group picked in the group spinner, null until one is chosen for the current broker.
     * onGroupSelected compares against it by identity to skip repeated selections.
     */
    private ServerLabelInfo.Group group;
    private TextInput firstName;
    private TextInput lastName;
    private TextInput middleName;
    TextInput phone;
    TextInput email;
    private Spinner genderSpinner;
    private ValueField birthDate;
    private ValueField language;
    private View personalDataHint;
    private ValueField countryField;
    private ValueField retName;
    private ValueField retLastName;
    private BrokerServerView retBrokerInfo;
    View allocDemoButton;
    View allocNextButton;
    private View detailPreliminaryButton;
    private View allocPreliminaryButton;
    private View allocPreliminaryFullButton;
    private StackedWidget accountDetailsPages;
    private View subPageAccountParams;
    private View requiredDocuments;
    private MaterialCheckedView passportCheck;
    private MaterialCheckedView addressProofCheck;
    private ValueField nationality;
    private Spinner employmentSpinner;
    private Spinner industrySpinner;
    private Spinner educationSpinner;
    private TextInput taxId;
    private Spinner wealthSourceSpinner;
    private View experiencePreliminaryButton;
    private TextInput annualIncome;
    private TextInput netWorth;
    private TextInput annualDeposit;
    private Spinner forexSpinner;
    private Spinner cfdSpinner;
    private Spinner futuresSpinner;
    private Spinner stocksSpinner;
    private ValueField retLeverage;
    private ValueField retDeposit;
    private ValueField retLogin;
    private ValueField retPassword;
    private ValueField retInvestorPassword;
    /**
     * Result-page views that updateResultPanel switches between progress, error and success
     * states.
     */
    private View progressRow;
    private TextView errorRow;
    private View copyButton;
    private View readyButton;
    private View cancelButton;
    private TextView connectionStatus;
    /**
     * Login, password and investor-password rows, which updateResultPanel hides together until a
     * demoResult exists.
     */
    private List<View> retFields;
    private Spinner depositSpinner;
    private Spinner leverageSpinner;
    /**
     * Deposit adapter reused for the deposit spinner; selectDeposit reloads its amounts from the
     * group each time.
     */
    private DepositAmountAdapter formController;
    private AgreementsList demoAgreements;
    private AgreementsList preliminaryAgreements;
    /**
     * Currency that findDefaultGroup uses to pick a group when no group name is known yet.
     */
    private String defaultCurrency;
    private TextInput city;
    private TextInput zip;
    private TextInput state;
    private TextInput address;
    private AgreementsList fullAgreements;
    private View webSiteFallback;
    private View preliminaryLoader;
    /**
     * Confirmation views that onGroupSelected shows or hides according to what the selected group
     * needs confirmed.
     */
    RobotoTextView confirmationHint;
    RobotoTextView confirmationSentHint;
    View confirmationBlock;
    /**
     * Copied from the current group by updateAllocationButtons. When true, the demo and Next
     * buttons call submitAccountRequest instead of allocating or moving on.
     */
    private boolean confirmationRequired;
    /**
     * Inflated layout kept for the fragment's lifetime, so onCreateView hands back the same view
     * tree, with its entered values, when asked again.
     */
    View contentView;

    /**
     * Last allocation result code read from RegistrationManager. 0 means no error; any other value
     * makes updateResultPanel show an error text.
     */
    private int allocationError = 0;

    /**
     * Allocated account holding the login and the master and investor passwords. It stays null
     * until allocation succeeds, and setting it switches the result page from progress to details.
     */
    private DemoResultRecord demoResult;


    /**
     * Parses the whole number typed into a financial field and returns -1 for empty, null or
     * non-numeric text. For example "5000" gives 5000, while "5k" gives -1, which validateForm
     * then rejects as not positive.
     */
    private long parseLongOrNegative(final String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException | NullPointerException e) {
            return -1L;
        }
    }

    /**
     * Restores the four trading-experience spinners from the values saved in RegistrationManager.
     * Does nothing while the fragment is not attached to an activity.
     */
    private void fillExperienceSpinners() {
        RegistrationManager manager = RegistrationManager.getInstance();
        Context context = getActivity();
        if (context == null)
            return;
        setupExperienceSpinner(forexSpinner, "Forex", manager.getForexExperience());
        setupExperienceSpinner(cfdSpinner, "CFD", manager.getCfdExperience());
        setupExperienceSpinner(futuresSpinner, "Futures", manager.getFuturesExperience());
        setupExperienceSpinner(stocksSpinner, "Stocks", manager.getStocksExperience());
    }

    /**
     * Returns 0 for an acceptable name, or the string id of the first problem found. The problems
     * checked are: empty or shorter than two characters, a character that is not a letter, hyphen,
     * apostrophe or space, or three equal characters in a row inside a word that a space follows.
     */
    private int validateName(final String nameText) {
        // Check length
        int error = validateLength(nameText, 2, R.string.name_required, R.string.name_to_short);
        if (error != 0)
            return error;
        // Check symbols
        for (int i = 0, n = nameText.length(); i < n; i++) {
            // Example: "Anne-Marie O'Neil" passes this loop, while "Ann3" returns name_incorrect
            // at '3'.
            char ch = nameText.charAt(i);
            if (ch == '-' || ch == '\'' || ch == ' ')
                continue;
            if (Character.isLetter(ch))
                continue;
            return R.string.name_incorrect;
        }
        // Check repeat symbols
        for (int i = 0; ; ) {
            // The scan goes word by word up to each space. i starts two characters into the word,
            // so ch and the two characters before it form a three-character window. "Jooo Li" is
            // rejected because "ooo" lies in the word before the space. After each word i jumps
            // past the space, and the loop ends when no further space is found.
            int pos = nameText.indexOf(' ', i);
            if (pos == -1)
                break;
            i += 2;
            for (; i < pos; i++) {
                char ch = nameText.charAt(i);
                char first = nameText.charAt(i - 2);
                char second = nameText.charAt(i - 1);
                if (first == ch && second == ch)
                    return R.string.name_incorrect;
            }
            i = pos + 1;
        }
        return 0;
    }

    /**
     * Fills one experience spinner with a placeholder at position 0 followed by three experience
     * levels, then selects the saved position. Every change re-runs updateAllocationEnabled, which
     * requires each experience spinner to be past position 0.
     */
    private void setupExperienceSpinner(final Spinner spinner, final String title, int value) {
        final Context context = getActivity();
        if (context == null || spinner == null)
            return;
        HintAdapter<String> adapter = new HintAdapter<String>(context, R.layout.record_register_spinner, R.id.param_title);
        adapter.setDropDownViewResource(R.layout.record_dropdown);
        adapter.setHint(title);
        adapter.add(context.getString(R.string.param_select));
        adapter.add(context.getString(R.string.experience_1year));
        adapter.add(context.getString(R.string.experience_3year));
        adapter.add(context.getString(R.string.experience_large));
        spinner.setAdapter(adapter);
        spinner.setSelection(value);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateAllocationEnabled();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateAllocationEnabled();
            }
        });
    }

    /**
     * Accepts 11 to 32 characters: a leading '+' or digit, then digits only. "+4915112345678"
     * passes, "12345" returns phone_to_short, and "+49 151 123" passes the length check but fails
     * on the space. Returns 0 or a string id.
     */
    private int validatePhone(final String phoneText) {
        if (TextUtils.isEmpty(phoneText)) {
            return R.string.phone_required;
        }
        if (phoneText.length() < 11 || phoneText.length() > 32) {
            return R.string.phone_to_short;
        }
        if (phoneText.charAt(0) != '+' && !Character.isDigit(phoneText.charAt(0))) {
            return R.string.incorrect_phone_number;
        }
        for (int i = 1; i < phoneText.length(); i++) {
            if (!Character.isDigit(phoneText.charAt(i))) {
                return R.string.incorrect_phone_number;
            }
        }
        return 0;
    }

    /**
     * Restores the wealth-source spinner and the three amount fields from RegistrationManager.
     * Amounts of 0 or less are left as empty text rather than written as numbers.
     */
    private void fillFinancialFields() {
        RegistrationManager manager = RegistrationManager.getInstance();
        Context context = getActivity();
        if (context == null)
            return;
        if (wealthSourceSpinner != null) {
            HintAdapter<String> adapter = new HintAdapter<String>(context,
                    R.layout.record_register_spinner, R.id.param_title);
            adapter.setDropDownViewResource(R.layout.record_dropdown);
            adapter.setHintResource(R.string.source_of_wealth);
            adapter.add(context.getString(R.string.param_select));
            adapter.add(context.getString(R.string.source_of_wealth_employment));
            adapter.add(context.getString(R.string.source_of_wealth_savings));
            adapter.add(context.getString(R.string.source_of_wealth_gifts));
            adapter.add(context.getString(R.string.param_other));
            wealthSourceSpinner.setAdapter(adapter);
            wealthSourceSpinner.setSelection(manager.getIncomeSource());
            wealthSourceSpinner.setOnItemSelectedListener(spinnerSelectionListener);
        }
        if (annualIncome != null) {
            long value = manager.getAnnualIncome();
            if (value > 0) {
                annualIncome.setText(String.valueOf(value));
            } else {
                annualIncome.setText(null);
            }
        }
        if (netWorth != null) {
            long value = manager.getNetWorth();
            if (value > 0) {
                netWorth.setText(String.valueOf(value));
            } else {
                netWorth.setText(null);
            }
        }
        if (annualDeposit != null) {
            long value = manager.getAnnualDeposit();
            if (value > 0) {
                annualDeposit.setText(String.valueOf(value));
            } else {
                annualDeposit.setText(null);
            }
        }
    }

    /**
     * Validates the form sections chosen by mask and, when save is true, copies those sections
     * into Settings and RegistrationManager. All values are read first and every check runs before
     * any save, so a failed check returns false with nothing stored. The failing field shows its
     * message, if any, and takes focus. Callers combine bits per page; for example openAllocPage
     * passes 0x01|0x02 and allocateDemo passes 0x01|0x10.
     */
    private boolean validateForm(int mask, boolean save) {
        String firstNameText = firstName.getText().toString();
        String middleNameText = middleName.getText().toString();
        String lastNameText = lastName.getText().toString();
        int genderIndex = genderSpinner.getSelectedItemPosition();
        String emailText = email.getText().toString();
        String phoneText = phone.getText().toString();
        String cityText = city.getText().toString();
        String zipText = zip.getText().toString();
        String stateText = state.getText().toString();
        String addressText = address.getText().toString();
        // These casts rely on the spinners holding Leverage and Integer items, as
        // updateLeverageSpinner and selectDeposit set them up.
        Leverage leverageItem = (Leverage) leverageSpinner.getSelectedItem();
        Integer depositItem = (Integer) depositSpinner.getSelectedItem();
        String taxIdText = taxId.getText().toString();
        int employment = employmentSpinner.getSelectedItemPosition();
        int industry = industrySpinner.getSelectedItemPosition();
        int education = educationSpinner.getSelectedItemPosition();
        int wealth = wealthSourceSpinner.getSelectedItemPosition();
        // Empty or unparsable amounts become -1 here, and the 0x20 checks below reject them.
        long annualIncome_ = parseLongOrNegative(annualIncome.getText().toString());
        long netWorth_ = parseLongOrNegative(netWorth.getText().toString());
        long annualDeposit_ = parseLongOrNegative(annualDeposit.getText().toString());
        int forexExperience = forexSpinner.getSelectedItemPosition();
        int cfdExperience = cfdSpinner.getSelectedItemPosition();
        int futuresExperience = futuresSpinner.getSelectedItemPosition();
        int stocksExperience = stocksSpinner.getSelectedItemPosition();
        ServerLabelInfo.Group group = (ServerLabelInfo.Group) groupSpinner.getSelectedItem();
        int error;
        // 0x10: account parameters
        if ((mask & 0x10) != 0) {
            // This check fails without a toast or focus change. Leverage is required only for demo
            // accounts, the only ones whose leverage spinner is shown.
            if (group == null || (leverageItem == null && demoAccount)) {
                return false;
            }
        }
        // 0x01: names, phone and e-mail
        if ((mask & 0x01) != 0) {
            error = validateName(firstNameText);
            if (error != 0) {
                showErrorAndFocus(firstName, error);
                return false;
            }
            error = validateName(lastNameText);
            if (error != 0) {
                showErrorAndFocus(lastName, error);
                return false;
            }
            error = validatePhone(phoneText);
            if (error != 0) {
                showErrorAndFocus(phone, error);
                return false;
            }
            error = validateEmail(emailText);
            if (error != 0) {
                showErrorAndFocus(email, error);
                return false;
            }
        }
        // 0x02: age
        if ((mask & 0x02) != 0) {
            // The birth date must not be later than the same instant 18 years ago in UTC; a later
            // date means the user is under 18.
            if (eighteenYearsAgoMillis() < birthDateMillis) {
                showErrorAndFocus(birthDate, R.string.at_least_18_years);
                return false;
            }
        }
        // 0x08: address
        if ((mask & 0x08) != 0) {
            error = validateLength(cityText, 2, R.string.city_required_or_short, R.string.city_required_or_short);
            if (error != 0) {
                showErrorAndFocus(city, error);
                return false;
            }
            error = validateLength(addressText, 6, R.string.address_required_or_short, R.string.address_required_or_short);
            if (error != 0) {
                showErrorAndFocus(address, error);
                return false;
            }
        }
        // 0x04: documents
        if ((mask & 0x04) != 0) {
            // Documents are required when no group is selected or when the group demands them.
            // Both photos must already have arrived through onActivityResult.
            if (group == null || group.requireDocuments()) {
                if (addressProofPhoto == null) {
                    showErrorAndFocus(addressProofCheck, R.string.documents_required);
                    return false;
                }
                if (passportPhoto == null) {
                    showErrorAndFocus(passportCheck, R.string.documents_required);
                    return false;
                }
            }
        }
        // 0x20: financial information
        if ((mask & 0x20) != 0) {
            if (annualIncome_ <= 0) {
                // Passing 0 as the text id moves focus to the field without a toast.
                showErrorAndFocus(annualIncome, 0);
                return false;
            }
            if (netWorth_ <= 0) {
                showErrorAndFocus(netWorth, 0);
                return false;
            }
            if (annualDeposit_ <= 0) {
                showErrorAndFocus(annualDeposit, 0);
                return false;
            }
        }
        // Validation-only callers stop here, and nothing below runs unless save is true.
        if (!save) {
            return true;
        }
        RegistrationManager manager = RegistrationManager.getInstance();
        // Birth date and language are saved with the 0x01 section, because 0x02 has no save block
        // of its own.
        if ((mask & 0x01) != 0) {
            Settings.putString("name", firstNameText);
            Settings.putString("last_name", lastNameText);
            Settings.putString("middle_name", middleNameText);
            Settings.putInt("gender", genderIndex);
            Settings.putString("email", emailText);
            Settings.putString("phone", phoneText);
            Settings.putLong("birth_date", birthDateMillis);
            Settings.putString("language", languageName);
            manager.setFirstName(firstNameText);
            manager.setLastName(lastNameText);
            manager.setMiddleName(middleNameText);
            manager.setGender(genderIndex);
            manager.setEmail(emailText);
            manager.setPhone(phoneText);
            manager.setBirthDate(birthDateMillis);
            manager.setLanguage(languageName);
        }
        if ((mask & 0x08) != 0) {
            Settings.putString("city", cityText);
            Settings.putString("address", addressText);
            Settings.putString("state_name", stateText);
            Settings.putString("zip", zipText);
            Settings.putString("country", countryName);
            manager.setCity(cityText);
            manager.setZip(zipText);
            manager.setStateName(stateText);
            manager.setAddress(addressText);
            manager.setCountryName(countryName);
        }
        if ((mask & 0x04) != 0) {
            // The document bitmaps go only to RegistrationManager, not to Settings.
            manager.setPersonPhoto(passportPhoto);
            manager.setAddressPhoto(addressProofPhoto);
        }
        if ((mask & 0x20) != 0) {
            Settings.putString("tax_id", taxIdText);
            Settings.putInt("employment", employment);
            Settings.putInt("industry", industry);
            Settings.putInt("education", education);
            Settings.putInt("income_source", wealth);
            Settings.putLong("annual_income", annualIncome_);
            Settings.putLong("net_worth", netWorth_);
            Settings.putLong("annual_deposit", annualDeposit_);
            manager.setTaxId(taxIdText);
            manager.setEmployment(employment);
            manager.setIndustry(industry);
            manager.setEducation(education);
            manager.setIncomeSource(wealth);
            manager.setAnnualIncome(annualIncome_);
            manager.setNetWorth(netWorth_);
            manager.setAnnualDeposit(annualDeposit_);
        }
        // 0x40: trading experience
        if ((mask & 0x40) != 0) {
            // There is no 0x40 check above. updateAllocationEnabled already keeps the button that
            // uses this bit disabled until every experience spinner has a choice.
            Settings.putInt("forex_experience", forexExperience);
            Settings.putInt("cfd_experience", cfdExperience);
            Settings.putInt("futures_experience", futuresExperience);
            Settings.putInt("stocks_experience", stocksExperience);
            manager.setForexExperience(forexExperience);
            manager.setCfdExperience(cfdExperience);
            manager.setFuturesExperience(futuresExperience);
            manager.setStocksExperience(stocksExperience);
        }
        if ((mask & 0x10) != 0) {
            // Real accounts get deposit 0 and use the group name "preliminary" when no group is
            // selected. Demo accounts store the group, leverage and deposit, each only when it is
            // present.
            if (!demoAccount) {
                if (group != null) {
                    manager.setSelectedGroup(group.name);
                } else {
                    manager.setSelectedGroup("preliminary");
                }
                manager.setDeposit(0);
            } else {
                if (group != null)
                    manager.setSelectedGroup(group.name);
                if (leverageItem != null)
                    manager.setLeverage(leverageItem.value);
                if (depositItem != null)
                    manager.setDeposit(depositItem);
            }
        }
        return true;
    }

    /**
     * Shows languageName, filling it first from RegistrationManager and then from the English
     * display name of the default locale's language.
     */
    private void updateLanguageField() {
        if (language == null)
            return;
        if (TextUtils.isEmpty(languageName)) {
            languageName = RegistrationManager.getInstance().getLanguage();
            if (TextUtils.isEmpty(languageName)) {
                Locale locale = LocaleUtils.getDefaultLocale();
                languageName = LocaleUtils.getDisplayName(new Locale(locale.getLanguage()), Locale.ENGLISH);
            }
        }
        language.setText(languageName);
    }

    /**
     * Decodes an image in two passes. The first pass reads only the size into opts; the second
     * decodes with the sample size from calculateInSampleSize for a 1755 by 1755 limit. Returns
     * null for a null uri or when no positive size was read.
     */
    private Bitmap decodeSampledBitmap(Uri uri) {
        if (uri == null)
            return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Calculate inSampleSize
        opts.inJustDecodeBounds = true;
        BitmapLoader.decode(uri, getActivity(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0)
            return null;
        opts.inSampleSize = calculateInSampleSize(opts, 1755, 1755);
        // Decode bitmap with inSampleSize set
        opts.inJustDecodeBounds = false;
        Bitmap bmp = BitmapLoader.decode(uri, getActivity(), opts);
        return bmp;
    }

    /**
     * Halves both sides until they fit within reqWidth by reqHeight, adding 1 to the sample size
     * per halving. Example: 4000x3000 against 1755 halves to 2000x1500 (size 2), then to 1000x750
     * (size 3), and returns 3. If a side would reach 0, the current size is returned early.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        while (height > reqHeight || width > reqWidth) {
            height /= 2;
            width /= 2;
            if (height == 0 || width == 0)
                return inSampleSize;
            inSampleSize++;
        }
        return inSampleSize;
    }

    /**
     * Fills nationalityName from RegistrationManager or, if that is empty, from the default
     * locale's English country name passed through Terminal.getStatus, then shows it.
     */
    private void updateNationalityField() {
        if (nationality == null)
            return;
        if (TextUtils.isEmpty(nationalityName)) {
            nationalityName = RegistrationManager.getInstance().getNationality();
            if (TextUtils.isEmpty(nationalityName)) {
                nationalityName = LocaleUtils.getDefaultLocale().getDisplayCountry(Locale.ENGLISH);
                nationalityName = Terminal.getStatus(nationalityName);
            }
        }
        nationality.setText(nationalityName);
    }

    /**
     * Keeps the groups open to a country. A group passes when the country has no code, when the
     * group lists no countries, or when its countries string contains the code. With code "DE", a
     * group listing "AT,DE" or nothing is kept and one listing "FR,IT" is dropped. The test is a
     * substring match on the countries text.
     */
    private LinkedList<ServerLabelInfo.Group> filterGroupsByCountry(Vector<ServerLabelInfo.Group> source, String country) {
        LinkedList<ServerLabelInfo.Group> result = new LinkedList<ServerLabelInfo.Group>();
        String countryCode = LocaleUtils.getCountryCode(country);
        for (ServerLabelInfo.Group group : source) {
            if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(group.countries)
                    || group.countries.contains(countryCode)) {
                result.add(group);
            }
        }
        return result;
    }


    /**
     * Birth date in epoch milliseconds, -1 until onViewCreated loads it from Settings or
     * updateBirthDateField fills it from RegistrationManager or the 18-year default.
     */
    private long birthDateMillis = -1;
    private String languageName = null;
    private String countryName = null;
    private String nationalityName = null;

    /**
     * View id (R.id.passport or R.id.address_proof) of the document the pending photo request is
     * for; onActivityResult reads it.
     */
    private int documentTarget = 0;
    /**
     * File the camera was asked to write to; it is decoded when the camera request returns.
     */
    private File cameraPhotoFile = null;
    private Bitmap passportPhoto = null;
    private Bitmap addressProofPhoto = null;
    /**
     * Flags of the selected group. Bit 1 marks full registration, which shows the detail button
     * instead of the direct preliminary button.
     */
    private int groupFlags = 0;

    /**
     * Adapter over the broker list held by ServersBase. The count is cached on each
     * notifyDataSetChanged while items are fetched live by position, so the list must be refreshed
     * whenever ServersBase's contents or filter change.
     */
    static class BrokerListAdapter extends BaseAdapter {
        private int brokerCount = 0;
        private Context context;

        public BrokerListAdapter(Context context) {
            this.context = context;
            // Initializes brokerCount; without this call the list would report no items until the
            // first refresh.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return brokerCount;
        }

        @Override
        public Object getItem(int position) {
            return ServersBase.getInstance().getBroker(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BrokerRecord broker = (BrokerRecord) getItem(position);
            BrokerItemView itemView = null;
            // Reuses a recycled row when it is a BrokerItemView, otherwise creates a new one.
            if (convertView instanceof BrokerItemView) {
                itemView = (BrokerItemView) convertView;
            } else {
                itemView = new BrokerItemView(context);
            }
            itemView.bindBroker(broker);
            return itemView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Captured here so that getCount stays stable between refreshes.
            brokerCount = ServersBase.getInstance().totalBrokers();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Dialog telling the user to ask their broker for support; its OK button only closes it.
     */
    public static class BrokerSupportDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.cant_find_brocker);
            builder.setMessage(R.string.ask_brocker_for_support);
            builder.setPositiveButton("Ok", null);
            builder.setCancelable(true);
            return builder.create();
        }
    }

    /**
     * Broker row showing the company, server name and icon. While attached to a window it listens
     * on Publisher code 1026 and, on each message, fills itself again from the same broker record.
     */
    static class BrokerItemView extends FrameLayout implements MessageHandler {
        private ImageView icon;
        private TextView nameView;
        private TextView subtitleView;
        private BrokerRecord broker;

        public BrokerItemView(Context context) {
            super(context);
            inflate(context, R.layout.record_broker, this);
            icon = (ImageView) findViewById(R.id.icon);
            nameView = (TextView) findViewById(R.id.name);
            subtitleView = (TextView) findViewById(R.id.subtitle);
        }

        public void bindBroker(BrokerRecord broker) {
            // The broker is stored even when null, so later messages rebind the same value; with
            // null nothing is drawn.
            this.broker = broker;
            if (broker == null)
                return;
            if (nameView != null)
                nameView.setText(broker.company);
            if (subtitleView != null) {
                subtitleView.setText(this.broker.serverName);
            }
            ApiService.loadIcon(icon, broker.icon, false);
        }

        // implementation of MessageHandler.onMessage()
        @Override
        public void onMessage(int code, int param, Object data) {
            bindBroker(this.broker);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Subscribing on attach and unsubscribing on detach means removed rows stop receiving
            // messages.
            Publisher.subscribe((short) 1026, this);
        }

        @Override
        protected void onDetachedFromWindow() {
            Publisher.unsubscribe((short) 1026, this);
            super.onDetachedFromWindow();
        }
    }

    /**
     * Refreshes the broker list adapter on Publisher code 44, which onAttach subscribes.
     */
    private final MessageHandler brokerListListener = new MessageHandler() {
        @Override
        public void onMessage(int code, int param, Object data) {
            if (brokerAdapter != null)
                brokerAdapter.notifyDataSetChanged();
        }
    };
    /**
     * On code 1028, reloads the server's groups. Until a result is held, it also polls
     * RegistrationManager for the last result code and the allocated account, and either one opens
     * the result page. Once demoResult is set it is no longer polled.
     */
    private final MessageHandler terminalUpdateListener = new MessageHandler() {
        @Override
        public void onMessage(int code, int param, Object data) {
            refreshServerGroups();
            if (demoResult == null) {
                RegistrationManager manager = RegistrationManager.getInstance();
                allocationError = manager.getLastResult();
                demoResult = manager.getAllocationResult();
                if (demoResult != null || allocationError != 0)
                    updateResultPanel();
            }
        }
    };
    /**
     * On code 48, shows the real-account button when the message code is non-zero. It also hides
     * the loader that showServersForBroker displayed while server information was requested.
     */
    private final MessageHandler accountTypeListener = new MessageHandler() {
        @Override
        public void onMessage(int code, int param, Object data) {
            if (realTypeButton != null)
                realTypeButton.setVisibility(code != 0 ? View.VISIBLE : View.GONE);
            if (preliminaryLoader != null) {
                preliminaryLoader.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Agreement rows carry their link in the view tag; only String tags open a link.
     */
    private final View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof String)
                openLink((String) tag);
        }
    };
    /**
     * Re-evaluates the allocation buttons whenever an agreement check changes.
     */
    private final View.OnClickListener agreementCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateAllocationButtons();
        }
    };
    /**
     * Shared by the employment, industry, education and wealth spinners. It keeps the industry
     * spinner's enabled state in line with employment and updates the experience-page Next button.
     */
    private final AdapterView.OnItemSelectedListener spinnerSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updateIndustrySpinner();
            updateExperienceNextState();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            updateIndustrySpinner();
            updateExperienceNextState();
        }
    };
    /**
     * Set once ApiService.refreshWhiteLabels accepts a refresh request; after that, keystrokes
     * only filter.
     */
    private boolean brokerSyncRequested = false;
    /**
     * VerifyHandler created lazily by submitAccountRequest and reused, so one handler object is
     * subscribed.
     */
    private MessageHandler accountCreatedListener = null;
    /**
     * Created on first use by showBirthDatePicker and reused afterwards.
     */
    private DateTimePicker datePicker = null;
    VerifyInfo verifyInfo = null;

    /**
     * Group name used for requests: the spinner's group, or "preliminary" when none is selected.
     */
    private String selectedGroupName() {
        ServerLabelInfo.Group group = (ServerLabelInfo.Group) groupSpinner.getSelectedItem();
        return group != null ? group.name : "preliminary";
    }

    /**
     * Entry point that opens the flow on page 0, as a dialog on tablets and as a full fragment
     * through the activity on phones.
     */
    public static void openFor(MainActivity activity) {
        if (activity == null)
            return;
        Bundle bundle = new Bundle();
        bundle.putInt("page", 0);
        RegistrationFragment fragment = new RegistrationFragment();
        if (DeviceUtils.isTablet()) {
            fragment.setArguments(bundle);
            fragment.show(activity.getFragmentManager(), null);
        } else {
            activity.showFragment(fragment, bundle);
        }
    }

    final void showView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    final void hideView(View view) {
        if (view != null)
            view.setVisibility(View.GONE);
    }

    /**
     * Switches to page 6 and fills it from RegistrationManager and demoResult. Without a selected
     * server or a current terminal it returns right after the page and menu change. Otherwise: no
     * result and no error shows the progress row; a result shows the details and the Ready button;
     * an error shows its message with Cancel.
     */
    private void updateResultPanel() {
        showPage(6);
        refreshOptionsMenu();
        RegistrationManager manager = RegistrationManager.getInstance();
        String groupName = manager.getSelectedGroup();
        int leverage = manager.getLeverage();
        int deposit = manager.getDeposit();
        ServerRecord server = manager.getSelectedServer();
        Terminal terminal = Terminal.current();
        if (server == null || terminal == null)
            return;
        retBrokerInfo.setBroker(server);
        retName.setText(manager.getFirstName());
        retLastName.setText(manager.getLastName());
        // For example, group "demo" with leverage 100 shows "demo (1:100)", and an empty group
        // name shows "(1:100)".
        if (TextUtils.isEmpty(groupName)) {
            retLeverage.setText("(1:" + String.valueOf(leverage) + ")");
        } else {
            retLeverage.setText(groupName + " (1:" + String.valueOf(leverage) + ")");
        }
        retDeposit.setText(String.valueOf(deposit));
        if (demoResult != null) {
            retLogin.setText(String.valueOf(demoResult.login));
            retPassword.setText(demoResult.masterPassword);
            retInvestorPassword.setText(demoResult.investorPassword);
        }
        for (int i = 0, n = retFields.size(); i < n; i++) {
            View field = retFields.get(i);
            if (field != null) {
                field.setVisibility(demoResult == null ? View.GONE : View.VISIBLE);
            }
        }
        if (connectionStatus != null) {
            if (demoAccount) {
                connectionStatus.setText(R.string.allocating_demo_account);
            } else {
                connectionStatus.setText(R.string.allocating_real_account);
            }

        }
        if (progressRow != null) {
            progressRow.setVisibility(demoResult == null && allocationError == 0 ? View.VISIBLE : View.GONE);
        }
        if (errorRow != null) {
            errorRow.setVisibility(demoResult == null && allocationError == 0 ? View.GONE : View.VISIBLE);
            // With no error the row holds the success text, which is visible only once demoResult
            // exists.
            if (allocationError == 0) {
                errorRow.setText(R.string.alloc_demo_ok);
            } else if (allocationError == 1031) {
                // invalid verification
                int textId = demoAccount ? R.string.invalid_verify_demo : R.string.invalid_verify_preliminary;
                errorRow.setText(textId);
            } else {
                // Maps the code to a message. The demo-disabled text is swapped for its
                // real-account version when registering real, and codes without a text (id 0) fall
                // back to a generic failure for the account type.
                int textId = ErrorMessages.getErrorStringId(allocationError);
                boolean notSet = textId == R.string.ret_auth_demo_disabled;
                if (notSet) {
                    textId = demoAccount ? R.string.ret_auth_demo_disabled : R.string.ret_auth_real_disabled;
                }
                notSet = textId == 0;
                if (notSet) {
                    textId = demoAccount ? R.string.cant_alloc_demo : R.string.cant_alloc_preliminary;
                }
                errorRow.setText(textId);
            }
        }
        if (readyButton != null) {
            readyButton.setVisibility(demoResult == null ? View.GONE : View.VISIBLE);
        }
        if (cancelButton != null) {
            cancelButton.setVisibility(demoResult != null ? View.GONE : View.VISIBLE);
        }
        if (copyButton != null) {
            // The copy button appears only on tablets with a result; on other devices, copying is
            // offered through the menu item from onCreateMenu.
            copyButton.setVisibility(!DeviceUtils.isTablet() || demoResult == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sets the heading for pageIndex: tablets write to the fragment's own top bar, phones to the
     * activity title. Page 1 shows the broker's company name.
     */
    private void updateTitle() {
        switch (pageIndex) {
            case 0:
                setTopBarTitle(R.string.choose_broker);
                break;
            case 1:
                if (broker != null) {
                    if (DeviceUtils.isTablet()) {
                        if (topBarTitle != null)
                            topBarTitle.setText(broker.company);
                        return;
                    }
                    setTitle(broker.company);
                }
                break;
            case 2:
                if (demoAccount) {
                    setTopBarTitle(R.string.open_demo_account_title);
                } else {
                    setTopBarTitle(R.string.open_real_account_title);
                }
                break;
            case 3:
            case 4:
            case 5:
                setTopBarTitle(R.string.open_real_account_title);
                setSubtitle(R.string.personal_info);
                break;
            case 6:
                if (demoAccount) {
                    setTopBarTitle(R.string.open_demo_account_title);
                } else {
                    setTopBarTitle(R.string.open_real_account_title);
                }
                break;
        }
        setSubtitle(null);
    }

    // implementation of AdapterView.OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Takes the item from the list's own adapter, so the clicked position maps to the broker
        // shown under the current filter.
        BrokerRecord broker = (BrokerRecord) adapterView.getAdapter().getItem(position);
        onBrokerChosen(broker);
    }

    /**
     * Tablets show the broker's servers and page 1 in place. Phones open a new fragment whose
     * arguments carry page 1 and the broker.
     */
    private void onBrokerChosen(BrokerRecord broker) {
        if (DeviceUtils.isTablet()) {
            showServersForBroker(broker);
            showPage(1);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("page", 1);
            bundle.putParcelable("broker", broker);
            MetaTraderBaseActivity activity = getMetaTraderActivity();
            if (activity != null)
                activity.showFragment(new RegistrationFragment(), bundle);

        }
    }

    /**
     * Reads the login, password and server, shows a toast when the login or password is empty, and
     * connects. A login that is not a number makes Long.valueOf throw, and the catch ends the call
     * without a message.
     */
    private void login() {
        Terminal terminal = Terminal.current();
        if (loginInput == null || passwordInput == null || serverSpinner == null || terminal == null)
            return;
        try {
            String loginText = loginInput.getText().toString();
            String password = passwordInput.getText().toString();
            ServerRecord server = (ServerRecord) serverSpinner.getSelectedItem();
            if (TextUtils.isEmpty(loginText)) {
                Toast.makeText(getActivity(), R.string.login_required, Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(getActivity(), R.string.password_required, Toast.LENGTH_SHORT).show();
                return;
            }
            connectAccount(server, Long.valueOf(loginText), password, savePasswordCheck.isChecked());
        } catch (NullPointerException | NumberFormatException err) {
            // Wrong login id
        }
    }

    private void showErrorAndFocus(View field, int textId) {
        if (textId != 0) {
            Toast.makeText(getActivity(), textId, Toast.LENGTH_SHORT).show();
        }
        field.requestFocus();
    }

    /**
     * Starts networkConnect on a separate thread so it does not run on the UI thread, then closes
     * the dialog or steps back at once without waiting for the outcome. Returns false when the
     * inputs, terminal or server are missing.
     */
    private boolean connectAccount(ServerRecord server, final long login, final String password, final boolean savePassword) {
        final Terminal terminal = Terminal.current();
        if (loginInput == null || passwordInput == null || serverSpinner == null || terminal == null)
            return false;
        if (server == null)
            return false;
        // The terminal identifies the server by this hash.
        final byte[] hash = server.hash;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                terminal.networkConnect(login, hash, password, null, savePassword, null);
            }
        });
        thread.setName("Connect thread");
        thread.start();
        if (getDialog() != null) {
            dismiss();
        } else {
            navigateBack();
        }
        return true;
    }

    /**
     * Leverage spinner item whose toString is the label; for example value 100 shows as "1:100".
     */
    private static class Leverage {
        public final int value;

        public Leverage(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "1:" + value;
        }
    }

    /**
     * On tablets, reloads the broker's server list and shows the page in place. On phones, packs
     * the current state into arguments for a new fragment, which onViewCreated reads back under
     * the same keys.
     */
    private void goToPage(int page) {
        if (DeviceUtils.isTablet()) {
            loadServersForBroker(broker);
            showPage(page);
        } else {
            Bundle bundle = new Bundle();

            bundle.putInt("page", page);
            bundle.putBoolean("is_demo", demoAccount);
            bundle.putParcelable("broker", broker);
            bundle.putParcelable("server", server);
            bundle.putParcelable("group", group);
            bundle.putBoolean("hedge", hedgeCheckbox.isChecked());
            MetaTraderBaseActivity activity = getMetaTraderActivity();
            if (activity != null)
                activity.showFragment(new RegistrationFragment(), bundle);
        }
    }

    /**
     * The current time minus 18 calendar years in UTC. It serves both as the age limit in
     * validateForm and as the default birth date.
     */
    private static long eighteenYearsAgoMillis() {
        long currentTimeMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(currentTimeMillis);
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 18);
        return calendar.getTimeInMillis();
    }

    /**
     * Starts a demo registration for the current broker. It needs at least one server and one with
     * demo enabled; it passes the whole server list to RegistrationManager and opens page 2 for
     * the first demo server.
     */
    private void registerDemo() {
        if (broker == null)
            return;
        ServersBase brokers = ServersBase.getInstance();
        List<ServerRecord> servers = new ArrayList<ServerRecord>();
        boolean hasServer = brokers.containsBrokerServers(broker, servers);
        boolean isEmpty = servers.size() == 0;
        if (!hasServer || isEmpty)
            return;
        ServerRecord selected = findDemoServer(servers);
        if (selected == null)
            return;
        RegistrationManager.getInstance().startDemoAllocation(servers);
        if (DeviceUtils.isTablet()) {
            this.server = selected;
            this.demoAccount = true;
            loadServersForBroker(broker);
            showPage(2);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("page", 2);
            bundle.putBoolean("is_demo", true);
            bundle.putParcelable("broker", broker);
            bundle.putParcelable("server", selected);
            MetaTraderBaseActivity activity = getMetaTraderActivity();
            if (activity != null)
                activity.showFragment(new RegistrationFragment(), bundle);

        }
    }

    /**
     * Returns the first server, in list order, with demoEnable set, or null when none has it.
     */
    private ServerRecord findDemoServer(List<ServerRecord> servers) {
        ServerRecord selectedServer = null;
        for (ServerRecord server : servers) {
            if (server.demoEnable) {
                selectedServer = server;
                break;
            }
        }
        return selectedServer;
    }

    /**
     * Cancels the pending allocation. Phones go back one screen; tablets restart the same account
     * type on page 2 through registerDemo or registerReal.
     */
    private void onCancel() {
        RegistrationManager.getInstance().cancelAllocation();
        if (!DeviceUtils.isTablet()) {
            navigateBack();
            return;
        }
        if (demoAccount) {
            registerDemo();
        } else {
            registerReal();
        }
    }

    /**
     * Works like registerDemo for real accounts. It prefers the first server without demo enabled
     * and falls back to the list's first server when every server has demo enabled.
     */
    private void registerReal() {
        if (broker == null)
            return;
        List<ServerRecord> servers = new ArrayList<ServerRecord>();
        boolean hasServer = ServersBase.getInstance().containsBrokerServers(broker, servers);
        boolean isEmpty = servers.size() == 0;
        if (!hasServer || isEmpty)
            return;
        ServerRecord selected = servers.get(0);
        for (int i = 0; i < servers.size(); i++) {
            ServerRecord server = servers.get(i);
            if (!server.demoEnable) {
                selected = server;
                break;
            }
        }
        if (selected == null)
            return;

        RegistrationManager.getInstance().startRealAllocation(servers);
        if (DeviceUtils.isTablet()) {
            this.server = selected;
            this.demoAccount = false;
            loadServersForBroker(broker);
            showPage(2);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("page", 2);
            bundle.putBoolean("is_demo", false);
            bundle.putParcelable("broker", broker);
            bundle.putParcelable("server", selected);
            MetaTraderBaseActivity activity = getMetaTraderActivity();
            if (activity != null)
                activity.showFragment(new RegistrationFragment(), bundle);

        }
    }

    /**
     * Needs a result. The whole registration is closed before connecting with the new login and
     * master password, with the password saved.
     */
    private void onReady() {
        Terminal terminal = Terminal.current();
        RegistrationManager manager = RegistrationManager.getInstance();
        ServerRecord server = manager.getSelectedServer();
        // A selected server is assumed whenever demoResult exists, since its hash is read below
        // without a check.
        if (terminal == null || demoResult == null)
            return;
        if (DeviceUtils.isTablet()) {
            dismiss();
        } else if (getMainActivity() != null) {
            getMainActivity().showRoot(); // back to the screen the registration was opened from
        }
        terminal.connect(demoResult.login, server.hash, demoResult.masterPassword, null, true);
        // The registration state is kept while it is SEND_REGISTRATION_MAIL; any other state is
        // reset after connecting.
        if (manager.getState() != RegistrationManager.RegistrationState.SEND_REGISTRATION_MAIL) {
            manager.reset();
        }
    }

    /**
     * Validates and saves the financial section (0x20) before moving to experience page 5.
     */
    private void openExperiencePage() {
        if (broker == null)
            return;
        if (!validateForm(0x20, true))
            return;
        goToPage(5);
    }

    /**
     * Validates and saves documents, address and account parameters (0x04|0x08|0x10) before moving
     * to page 4.
     */
    private void openDetailPage() {
        if (broker == null)
            return;
        if (!validateForm(0x04 | 0x08 | 0x10, true))
            return;
        goToPage(4);
    }

    /**
     * Validates and saves names, contacts and age (0x01|0x02), switches to real-account mode and
     * opens page 3.
     */
    final void openAllocPage() {
        if (broker == null)
            return;
        if (!validateForm(0x01 | 0x02, true))
            return;
        demoAccount = false;
        goToPage(3);
    }

    /**
     * Enables the full-registration button only when the full agreements are accepted and every
     * experience spinner has left its placeholder at position 0. A view that is missing is skipped
     * rather than blocking the button.
     */
    private void updateAllocationEnabled() {
        if (allocPreliminaryFullButton == null)
            return;
        boolean result = true;
        if (fullAgreements != null)
            result &= fullAgreements.isAccepted();
        if (forexSpinner != null) {
            result &= forexSpinner.getSelectedItemPosition() > 0;
        }
        if (cfdSpinner != null) {
            result &= cfdSpinner.getSelectedItemPosition() > 0;
        }
        if (futuresSpinner != null) {
            result &= futuresSpinner.getSelectedItemPosition() > 0;
        }
        if (stocksSpinner != null) {
            result &= stocksSpinner.getSelectedItemPosition() > 0;
        }
        allocPreliminaryFullButton.setEnabled(result);
    }

    /**
     * Shows either the detail button (full registration, flag 1) or the direct preliminary button,
     * and enables the latter when the preliminary agreements are accepted. The demo button needs a
     * group and accepted demo agreements, and its label changes when the group needs confirmation.
     */
    private void updateAllocationButtons() {
        if (allocDemoButton == null || demoAgreements == null || preliminaryAgreements == null)
            return;
        if (detailPreliminaryButton != null && allocPreliminaryButton != null) {
            // flag 1: full registration
            if ((groupFlags & 1) != 0) {
                detailPreliminaryButton.setVisibility(View.VISIBLE);
                allocPreliminaryButton.setVisibility(View.GONE);
            } else {
                detailPreliminaryButton.setVisibility(View.GONE);
                allocPreliminaryButton.setVisibility(View.VISIBLE);
            }
            allocPreliminaryButton.setEnabled(preliminaryAgreements.isAccepted());
        }
        if (group == null) {
            allocDemoButton.setEnabled(false);
        } else {
            boolean result = demoAgreements.isAccepted();
            allocDemoButton.setEnabled(result);
            confirmationRequired = group.isConfirmationGroup();
            if (confirmationRequired) {
                ((Button) allocDemoButton).setText("Далее");
            } else {
                ((Button) allocDemoButton).setText(R.string.register);
            }
        }
        updateAllocationEnabled();
    }

    /**
     * Enables the experience-page Next button once employment, education and wealth source are all
     * past their placeholder; industry is not required.
     */
    private void updateExperienceNextState() {
        if (experiencePreliminaryButton == null) {
            return;
        }
        if (employmentSpinner.getSelectedItemPosition() != 0
                && educationSpinner.getSelectedItemPosition() != 0
                && wealthSourceSpinner.getSelectedItemPosition() != 0) {
            experiencePreliminaryButton.setEnabled(true);
        } else {
            experiencePreliminaryButton.setEnabled(false);
        }
    }

    /**
     * Creates the date picker once; later openings preset it to birthDateMillis. The chosen date
     * comes back through onDateTimeSet.
     */
    private void showBirthDatePicker() {
        Activity context = getActivity();
        if (context == null)
            return;
        if (datePicker == null) {
            datePicker = DateTimePicker.create(context);
            if (datePicker == null)
                return;
            datePicker.setTimeVisible(false);
            datePicker.setCallback(this);
            datePicker.setTitle(R.string.birth_date);
        } else {
            datePicker.setPendingTime(birthDateMillis);
        }
        datePicker.show();
    }

    private void openWebSite() {
        if (server == null || TextUtils.isEmpty(server.website))
            return;
        String url = server.website;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + server.website;
        }
        openUrlWithUtm(url, true);
    }

    /**
     * Copies the server, company, login and both passwords to the clipboard as CRLF-separated
     * lines, using this fragment's server and demoResult.
     */
    private void copyAccountInfo() {
        Activity context = getActivity();
        if (demoResult == null || server == null || context == null)
            return;
        String server = this.server.name;
        String company = this.server.company;
        long login = this.demoResult.login;
        String password = this.demoResult.masterPassword;
        String investor = this.demoResult.investorPassword;
        NumberFormatter.copyToClipboard(getActivity(),
                "Server: " + server + "\r\n"
                        + "Company: " + company + "\r\n"
                        + "Login: " + login + "\r\n"
                        + "Password: " + password + "\r\n"
                        + "Investor: " + investor + "\r\n");
        Toast toast = Toast.makeText(getActivity(), R.string.account_info_was_copied, Toast.LENGTH_LONG);
        if (toast != null)
            toast.show();
    }

    /**
     * Splits the server's groups into the hedge and non-hedge lists, shows the account-parameter
     * sub-page and rebuilds the group spinner. The hedge checkbox is shown only when both kinds
     * exist. Hedging stays on only if it was checked and hedge groups exist, so a server with only
     * non-hedge groups shows those. Null or empty input changes nothing.
     */
    private void onGroupsLoaded(ServerLabelInfo.Group[] groups) {
        if (groups == null || groups.length == 0) {
            return;
        }
        if (allocNextButton != null) {
            allocNextButton.setEnabled(true);
        }
        HEDGE_GROUPS.clear();
        NON_HEDGE_GROUPS.clear();
        for (int i = 0; i < groups.length; i++) {
            ServerLabelInfo.Group group = groups[i];
            if (group == null)
                continue;
            if (group.isHedge()) {
                HEDGE_GROUPS.add(group);
            } else {
                NON_HEDGE_GROUPS.add(group);
            }
        }
        if (accountDetailsPages != null)
            accountDetailsPages.setCurrentPage(1);
        if (allocDemoButton != null && demoAgreements != null) {
            allocDemoButton.setEnabled(demoAgreements.isAccepted() && group != null);
        }
        if (subPageAccountParams != null) {
            showView(subPageAccountParams);
        }
        hedgeCheckbox.setVisibility((HEDGE_GROUPS.size() > 0 && NON_HEDGE_GROUPS.size() > 0) ? View.VISIBLE : View.GONE);
        boolean checked = hedgeCheckbox.isChecked() && HEDGE_GROUPS.size() > 0;
        setHedging(checked);
    }

    /**
     * Shows the error sub-page (index 2) of the account details and hides the demo button; used
     * when a demo server returns no groups.
     */
    private void showErrorPage() {
        if (accountDetailsPages != null)
            accountDetailsPages.setCurrentPage(2);
        if (allocDemoButton != null) {
            hideView(allocDemoButton);
        }
    }

    /**
     * Rebuilds the group list from the hedge or non-hedge vector, filtered by the stored country,
     * then selects a default group. The adapter is created once and attached only when the spinner
     * does not already hold it, so refreshes keep the same adapter.
     */
    private void refreshGroupSpinner() {
        if (groupAdapter == null) {
            groupAdapter = new HintAdapter<ServerLabelInfo.Group>(getActivity(), R.layout.record_register_spinner, R.id.param_title);
        }
        groupAdapter.setDropDownViewResource(R.layout.record_dropdown);
        groupAdapter.setHintResource(R.string.account_type);
        groupAdapter.clear();
        Vector<ServerLabelInfo.Group> source = hedgingEnabled ? HEDGE_GROUPS : NON_HEDGE_GROUPS;
        RegistrationManager registration = RegistrationManager.getInstance();
        final String accountCountry = registration.getCountryCode();
        List<ServerLabelInfo.Group> filtered = filterGroupsByCountry(source, accountCountry);
        groupAdapter.addAll(filtered);
        groupAdapter.notifyDataSetChanged();
        if (hedgeCheckbox != null && groupSpinner != null) {
            if (groupSpinner.getAdapter() != groupAdapter)
                groupSpinner.setAdapter(groupAdapter);
            hedgeCheckbox.setChecked(hedgingEnabled);
            // onGroupSelected ignores the group already selected, so a refresh that finds the
            // current group changes nothing.
            onGroupSelected(findDefaultGroup());
        }
    }

    private void setHedging(boolean enabled) {
        hedgingEnabled = enabled;
        refreshGroupSpinner();
    }

    private void openLink(String url) {
        // The URL is localized against the listed language codes before it is opened through
        // openUrlWithUtm.
        url = LocaleUtils.localizeUrl(url, "en|ru|es|pt|zh|ar|cs|fr|it|de|el|id|jp|pl|tr");
        openUrlWithUtm(url, true);
    }

    /**
     * Steps one page back. Returns false on page 0 or before any page is shown, so the caller
     * leaves the screen instead.
     */
    private boolean showPreviousPage() {
        if (pageIndex > 0) {
            showPage(pageIndex - 1);
            return true;
        }
        return false;
    }

    /**
     * Runs instead of allocation when the group needs confirmation. It stores the server, group,
     * first name, e-mail and phone in RegistrationManager, subscribes the verify handler to
     * Publisher code 49 unless it is already subscribed, and asks for verification info. If that
     * request cannot be started, the handler is unsubscribed again.
     */
    private void submitAccountRequest() {
        RegistrationManager manager = RegistrationManager.getInstance();
        manager.setSelectedServer(server);
        manager.setSelectedGroup(selectedGroupName());
        manager.setFirstName(firstName.getText().toString());
        manager.setEmail(email.getText().toString());
        manager.setPhone(phone.getText().toString());
        verifyInfo = null;
        if (accountCreatedListener == null)
            accountCreatedListener = new VerifyHandler(this, manager);
        if (!Publisher.hasHandler((short) 49, accountCreatedListener))
            Publisher.subscribe((short) 49, accountCreatedListener);
        if (!manager.requestVerifyInfo()) {
            Publisher.unsubscribe((short) 49, accountCreatedListener);
            verifyInfo = null;
        }
    }

    /**
     * Sets the currency in the deposit adapter and also writes it straight into the currency label
     * of the spinner's selected view.
     */
    private void setDepositCurrency(String currency) {
        formController.setCurrency(currency);
        if (depositSpinner == null)
            return;
        View view = depositSpinner.getSelectedView();
        if (view == null)
            return;
        TextView currencyView = (TextView) view.findViewById(R.id.deposit_currency);
        if (currencyView != null)
            currencyView.setText(currency);
    }

    /**
     * Gender is asked only for real accounts. The positions are unknown, male and female, and the
     * saved index is selected.
     */
    private void setupGenderSpinner() {
        if (demoAccount) {
            genderSpinner.setVisibility(View.GONE);
            return;
        }
        Context context = getActivity();
        if (context == null)
            return;
        HintAdapter<String> adapter = new HintAdapter<String>(context, R.layout.record_register_spinner, R.id.param_title);
        adapter.setDropDownViewResource(R.layout.record_dropdown);
        adapter.setHintResource(R.string.gender);
        adapter.add(context.getString(R.string.gender_unknown));
        adapter.add(context.getString(R.string.gender_male));
        adapter.add(context.getString(R.string.gender_female));
        genderSpinner.setAdapter(adapter);
        genderSpinner.setSelection(RegistrationManager.getInstance().getGender());
        genderSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Called when the register-server spinner changes; shows the server and reloads the groups for
     * it.
     */
    private void onServerSelected(ServerRecord server) {
        if (serverInfo != null)
            serverInfo.setBroker(server);
        this.server = server;
        refreshServerGroups();
    }

    /**
     * Rebuilt by updateLeverageSpinner on each server or group change.
     */
    private HintAdapter<Leverage> leverageAdapter;

    /**
     * Applies a new group. It hides the confirmation block and sent hint, shows the matching
     * confirmation hint, then sets the currency, agreements, leverage and deposit choices and the
     * documents block, and finally makes the spinner show the group. Null and the group already
     * held are ignored, which also ends the cycle when setSelection below calls back through
     * onItemSelected.
     */
    private void onGroupSelected(ServerLabelInfo.Group record) {
        if (record == null || record == group)
            return;
        group = record;
        hideView(confirmationBlock);
        hideView(confirmationSentHint);
        if (record.isConfirmationGroup()) {
            showView(confirmationHint);
            // Phone-only hint when e-mail needs no confirmation, e-mail-only hint when phone needs
            // none, otherwise the combined hint.
            int textId = !record.needConfirmEmail() ? R.string.confirmation_hint_phone : !record.needConfirmPhone() ? R.string.confirmation_hint_email : R.string.confirmation_hint;
            confirmationHint.setText(textId);
        } else {
            hideView(confirmationHint);
        }
        setDepositCurrency(record.currency);
        setupAgreements(record.agreements, record.flags);
        updateLeverageSpinner();
        updateDepositSpinner();
        if (record.requireDocuments()) {
            requiredDocuments.setVisibility(View.VISIBLE);
        } else {
            requiredDocuments.setVisibility(View.GONE);
        }
        if (groupAdapter == null || groupSpinner == null)
            return;
        // Fix default value
        for (int i = 0; i < groupAdapter.getCount(); i++) {
            // Matches by identity first. A group restored from arguments can be a separate object,
            // so the next loop matches by name and display name.
            if (group == groupAdapter.getItem(i) && groupSpinner.getSelectedItemPosition() != i) {
                groupSpinner.setSelection(i);
                return;
            }
        }
        // By name
        for (int i = 0; i < groupAdapter.getCount(); i++) {
            if (TextUtils.equals(group.name, groupAdapter.getItem(i).name)
                    && TextUtils.equals(group.displayName, groupAdapter.getItem(i).displayName)
                    && groupSpinner.getSelectedItemPosition() != i) {
                groupSpinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Reloads the groups for the current server. Demo groups come from RegistrationManager by
     * server hash: null leaves everything as is, and an empty array shows the error page. Real
     * accounts use all preliminary groups. Called on start, on server change and on each terminal
     * update message.
     */
    private void refreshServerGroups() {
        if (server == null)
            return;
        RegistrationManager registration = RegistrationManager.getInstance();
        if (demoAccount) {
            ServerLabelInfo.Group[] groups = registration.getGroups(server.hash, demoAccount);
            if (groups != null) {
                if (groups.length == 0) {
                    showErrorPage();
                } else {
                    onGroupsLoaded(groups);
                }
            }
            updateLeverageSpinner();
            updateDepositSpinner();
            refreshCurrencyFromGroup();
        } else {
            ServerLabelInfo.Group[] groups = registration.getAllPreliminaryGroups(server);
            onGroupsLoaded(groups);

        }
    }

    /**
     * Keeps the deposit that is currently selected, or the saved one when nothing is selected,
     * across the rebuild of the amount list.
     */
    private void updateDepositSpinner() {
        RegistrationManager manager = RegistrationManager.getInstance();
        Object item = depositSpinner.getSelectedItem();
        int value;
        if (item instanceof Integer) {
            value = (Integer) item;
        } else {
            value = manager.getDeposit();
        }
        selectDeposit(value);
    }

    /**
     * Rebuilds the deposit choices. A group with a positive default deposit offers only that
     * amount; otherwise the adapter's standard amounts are restored. The value is selected only if
     * it is in the new list, so a saved 3000 against a group default of 10000 leaves the spinner
     * where setAdapter puts it.
     */
    private void selectDeposit(int value) {
        if (depositSpinner == null)
            return;
        int defaultDeposit = 0;
        if (group != null && group.defaultDeposit > 0)
            defaultDeposit = group.defaultDeposit;
        if (defaultDeposit > 0) {
            formController.setSingleAmount(defaultDeposit);
        } else {
            formController.resetAmounts();
        }
        depositSpinner.setAdapter(formController);
        for (int i = 0, n = formController.getCount(); i < n; i++) {
            int amount = (Integer) formController.getItem(i);
            if (amount == value) {
                depositSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Leverage choices come from the server's label info. They are replaced by the group's default
     * leverage when that is positive, or by the group's own list when it is non-empty. Example:
     * server values 50, 100 and 500 with a group default of 100 offer only "1:100". The saved
     * leverage is selected when it is present.
     */
    private void updateLeverageSpinner() {
        if (server == null) {
            return;
        }
        ServerLabelInfo info = ServersBase.getInstance().getLabelInfo(server.hash);
        leverageAdapter = new HintAdapter<Leverage>(getActivity(), R.layout.record_register_spinner, R.id.param_title);
        leverageAdapter.setDropDownViewResource(R.layout.record_dropdown);
        leverageAdapter.setHintResource(R.string.leverage);
        int[] values = info == null ? new int[0] : info.leverages;
        if (group != null) {
            if (group.defaultLeverage > 0) {
                values = new int[]{group.defaultLeverage};
            } else {
                if (group.leverages != null && group.leverages.length > 0) {
                    values = group.leverages;
                }
            }
        }
        for (int i = 0; i < values.length; i++) {
            leverageAdapter.add(new Leverage(values[i]));
        }
        leverageSpinner.setAdapter(leverageAdapter);
        int leverage = RegistrationManager.getInstance().getLeverage();
        for (int i = 0; i < leverageAdapter.getCount(); i++) {
            int value = leverageAdapter.getItem(i).value;
            if (value == leverage) {
                leverageSpinner.setSelection(i);
            }
        }
    }

    /**
     * Central page switch. It records the index, shows the back button only on the result page,
     * refreshes the title and menu, resets RegistrationManager when returning to the broker list,
     * and on page 2 shows the demo button or the Next button according to the account type.
     */
    private void showPage(int index) {
        pageIndex = index;
        pages.setCurrentPage(index);
        if (pageIndex == 6)
            showBackButton(true);
        else
            showBackButton(false);
        updateTitle();
        refreshOptionsMenu();
        if (index == 0) {
            RegistrationManager.getInstance().reset();
        }
        if (index == 2) {
            if (demoAccount) {
                showView(allocDemoButton);
                hideView(allocNextButton);
            } else {
                hideView(allocDemoButton);
                showView(allocNextButton);
            }
        }

    }

    /**
     * Attaches the adapter (even when null) and selects the entry whose name equals the current
     * server's name, so the spinner shows the server that came from arguments or was chosen
     * earlier.
     */
    private void selectServer(Spinner serverSpinner, HintAdapter<ServerRecord> adapter) {
        serverSpinner.setAdapter(adapter);
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            ServerRecord server = adapter.getItem(i);
            if (server == null)
                continue;
            if (this.server == null)
                continue;
            if (TextUtils.equals(server.name, this.server.name)) {
                serverSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Fills the register-server spinner with the broker's servers, limited to demo-enabled ones
     * for demo accounts. It then loads the personal fields from RegistrationManager and shows or
     * hides the real-only fields. serverInfo ends up showing the last server added.
     */
    private void loadServersForBroker(BrokerRecord broker) {
        if (broker == null)
            return;
        HintAdapter<ServerRecord> selectServerAdapter = new HintAdapter<ServerRecord>(getActivity(), R.layout.record_register_spinner, R.id.param_title);
        ArrayList<ServerRecord> records = new ArrayList<ServerRecord>();
        ServersBase bases = ServersBase.getInstance();
        if (!bases.containsBrokerServers(broker, records)) {
            return;
        }
        for (int position = 0; position < records.size(); position++) {
            ServerRecord record = records.get(position);
            if (record.demoEnable || !demoAccount) {
                if (serverInfo != null) {
                    serverInfo.setBroker(record);
                }
                selectServerAdapter.add(record);
            }
        }
        selectServerAdapter.setDropDownViewResource(R.layout.record_dropdown);
        selectServerAdapter.setHintResource(R.string.server);
        selectServer(registerServerSpinner, selectServerAdapter);
        // Setup personal params
        RegistrationManager manager = RegistrationManager.getInstance();

        if (firstName != null) {
            firstName.setText(manager.getFirstName());
        }
        if (lastName != null) {
            lastName.setText(manager.getLastName());
        }
        if (middleName != null) {
            middleName.setText(manager.getMiddleName());
            middleName.setVisibility(demoAccount ? View.GONE : View.VISIBLE);
        }
        if (city != null) {
            city.setText(manager.getCity());
        }
        if (zip != null) {
            zip.setText(manager.getZip());
        }
        if (state != null) {
            state.setText(manager.getStateName());
        }
        if (address != null) {
            address.setText(manager.getAddress());
        }
        if (taxId != null) {
            taxId.setText(manager.getTaxId());
        }

        // Birth date, language and the personal-data hint belong to real registrations only.
        if (demoAccount) {
            birthDate.setVisibility(View.GONE);
            language.setVisibility(View.GONE);
            personalDataHint.setVisibility(View.GONE);
        } else {
            birthDate.setVisibility(View.VISIBLE);
            language.setVisibility(View.VISIBLE);
            personalDataHint.setVisibility(View.VISIBLE);
        }
        // Phone and e-mail fall back to device values when nothing is saved.
        setPhoneField(manager.getPhone());
        String login = manager.getEmail();
        setLoginAccount(login);
        setupGenderSpinner();
        updateBirthDateField();
        updateLanguageField();
        updateCountryFields();
        updateNationalityField();
        updateAccountTypeUi();
    }


    /**
     * Demo accounts choose a server, leverage and deposit. Real accounts choose a country instead,
     * and the country filters the groups.
     */
    private void updateAccountTypeUi() {
        if (demoAccount) {
            showView(registerServerSpinner);
            hideView(countryField);
            showView(leverageSpinner);
            showView(depositSpinner);
            updateLeverageSpinner();
            refreshCurrencyFromGroup();
            RegistrationManager manager = RegistrationManager.getInstance();
            int deposit = manager.getDeposit();
            selectDeposit(deposit);
        } else {
            hideView(registerServerSpinner);
            showView(countryField);
            hideView(leverageSpinner);
            hideView(depositSpinner);
        }
    }

    /**
     * Fills the e-mail field from the saved value or, when that is empty, from the name of the
     * first AccountManager account of the given type. Nothing is written when neither exists. The
     * underline background is used only for real accounts.
     */
    private void setLoginAccount(String value) {
        if (email == null)
            return;
        if (demoAccount) {
            email.setBackgroundResource(0);
        } else {
            email.setBackgroundResource(R.drawable.underline_gray);
        }
        if (TextUtils.isEmpty(value)) {
            Account[] account = AccountManager.get(getActivity()).getAccountsByType("com.google");
            if (account.length == 0)
                return;
            value = account[0].name;
        }
        email.setText(value);
    }

    /**
     * Uses the saved phone or RegistrationManager.getPhoneNumber, and leaves the field unchanged
     * when both are empty.
     */
    private void setPhoneField(String value) {
        if (TextUtils.isEmpty(value)) {
            value = RegistrationManager.getPhoneNumber(getActivity(), "");
            if (TextUtils.isEmpty(value))
                return;
        }
        phone.setText(value);
    }

    /**
     * Industry applies only for employment positions above 1, that is past the placeholder and
     * "unemployment". Otherwise the spinner is disabled and reset to its first entry.
     */
    private void updateIndustrySpinner() {
        if (employmentSpinner.getSelectedItemPosition() > 1) {
            industrySpinner.setEnabled(true);
        } else {
            industrySpinner.setEnabled(false);
            if (industrySpinner.getSelectedItemPosition() != 0)
                industrySpinner.setSelection(0);
        }
    }

    /**
     * Stores the group flags and fills one agreements list. Full-registration real groups (flag 1)
     * get the full agreements; otherwise the demo or preliminary list is used by account type.
     * Button states are refreshed afterwards.
     */
    private void setupAgreements(ServerLabelInfo.Agreement[] agreements, int flags) {
        groupFlags = flags;
        // flag 1: full registration
        if ((flags & 1) != 0 && !demoAccount) {
            preliminaryAgreements.setVisibility(View.GONE);
            demoAgreements.setVisibility(View.GONE);
            fullAgreements.setupAgreementsFull(agreements);
        } else {
            demoAgreements.setVisibility(demoAccount ? View.VISIBLE : View.GONE);
            preliminaryAgreements.setVisibility(!demoAccount ? View.VISIBLE : View.GONE);
            if (demoAccount) {
                demoAgreements.setupAgreements(agreements);
            } else {
                preliminaryAgreements.setupAgreements(agreements);
            }
        }
        updateAllocationButtons();
    }

    /**
     * Allocates a real (preliminary) account once the agreements are accepted and the masked
     * sections pass. The deposit is forced to 0 and a missing group sends the name "preliminary".
     * The result page opens only when requestAllocation returns true.
     */
    private void allocatePreliminary(int mask) {
        if (demoAccount)
            return;
        if (!preliminaryAgreements.isAccepted())
            return;
        if (!validateForm(mask, true))
            return;
        RegistrationManager registration = RegistrationManager.getInstance();
        if (!registration.setSelectedServer(server))
            return;
        ServerLabelInfo.Group group = (ServerLabelInfo.Group) groupSpinner.getSelectedItem();
        String groupName = group != null ? group.name : "preliminary";
        registration.setSelectedGroup(groupName);
        registration.setDeposit(0);
        if (registration.requestAllocation())
            updateResultPanel();
    }

    /**
     * When birthDateMillis is unset (0 or less), fills it from RegistrationManager and then from
     * the 18-years-ago default, and shows it formatted.
     */
    private void updateBirthDateField() {
        if (birthDate == null)
            return;
        if (birthDateMillis <= 0) {
            birthDateMillis = RegistrationManager.getInstance().getBirthDate();
            if (birthDateMillis <= 0) {
                birthDateMillis = eighteenYearsAgoMillis();
            }
        }
        String formatted = NumberFormatter.formatDate(birthDateMillis);
        birthDate.setText(formatted);
    }


    /**
     * Allocates a demo account after the demo agreements are accepted and the names, contacts and
     * account parameters pass. Group, leverage and deposit must all be selected, and the result
     * page opens when requestAllocation returns true.
     */
    final void allocateDemo() {
        if (!demoAccount)
            return;
        if (!demoAgreements.isAccepted())
            return;
        int formMask = 0x01 | 0x10;
        if (!validateForm(formMask, true))
            return;
        RegistrationManager registration = RegistrationManager.getInstance();
        if (!registration.setSelectedServer(server))
            return;
        ServerLabelInfo.Group group = (ServerLabelInfo.Group) groupSpinner.getSelectedItem();
        Leverage leverage = (Leverage) leverageSpinner.getSelectedItem();
        Integer deposit = (Integer) depositSpinner.getSelectedItem();
        if (group == null || leverage == null || deposit == null)
            return;
        registration.setSelectedGroup(group.name);
        registration.setLeverage(leverage.value);
        registration.setDeposit(deposit);
        if (registration.requestAllocation())
            updateResultPanel();
    }

    /**
     * Prepares page 1 for a broker. It fills the login server spinner with every server and shows
     * the demo button if any server allows demo. It clears the group and hides the real button
     * behind a loader until the account-type message arrives, then asks RegistrationManager to
     * update these servers. A broker with no servers changes nothing.
     */
    private void showServersForBroker(BrokerRecord broker) {
        if (broker == null)
            return;
        List<ServerRecord> records = new ArrayList<ServerRecord>();
        ServersBase bases = ServersBase.getInstance();
        if (!bases.containsBrokerServers(broker, records) || records.size() == 0) {
            return;
        }
        HintAdapter<ServerRecord> selectServerAdapter = new HintAdapter<ServerRecord>(getActivity(), R.layout.record_register_spinner, R.id.param_title);
        selectServerAdapter.setDropDownViewResource(R.layout.record_dropdown);
        selectServerAdapter.setHintResource(R.string.server);
        for (int i = 0; i < records.size(); i++) {
            selectServerAdapter.add(records.get(i));
        }
        selectServer(serverSpinner, selectServerAdapter);
        boolean hasDemoAccount = false;
        for (int i = 0; i < records.size(); i++) {
            ServerRecord server = records.get(i);
            hasDemoAccount |= server.demoEnable;
        }
        if (demoTypeButton != null) {
            demoTypeButton.setVisibility(hasDemoAccount ? View.VISIBLE : View.GONE);
        }
        this.broker = broker;
        if (accountDetailsPages != null)
            accountDetailsPages.setCurrentPage(0);
        if (allocDemoButton != null)
            allocDemoButton.setEnabled(false);
        group = null;
        if (realTypeButton != null) {
            realTypeButton.setVisibility(View.GONE);
        }
        if (preliminaryLoader != null) {
            preliminaryLoader.setVisibility(View.VISIBLE);
        }
        RegistrationManager.getInstance().updateServers(records);
    }

    /**
     * Picks the group to preselect: by the current or saved group name, or by defaultCurrency when
     * no name is known. Failing both it returns the first group, and null when the list is empty.
     */
    private ServerLabelInfo.Group findDefaultGroup() {
        if (groupAdapter == null)
            return null;
        RegistrationManager manager = RegistrationManager.getInstance();
        String groupName = group == null ? manager.getSelectedGroup() : group.name;
        if (groupName == null) {
            // Select by currency
            for (int i = 0; i < groupAdapter.getCount(); i++) {
                if (TextUtils.equals(defaultCurrency, groupAdapter.getItem(i).currency)) {
                    return groupAdapter.getItem(i);
                }
            }
        } else {
            // Find group by name
            for (int i = 0; i < groupAdapter.getCount(); i++) {
                if (TextUtils.equals(groupName, groupAdapter.getItem(i).name)) {
                    return groupAdapter.getItem(i);
                }
            }
        }
        if (groupAdapter.getCount() > 0) {
            return groupAdapter.getItem(0);
        }
        return null;
    }


    private int validateEmail(String email) {
        if (TextUtils.isEmpty(email))
            return R.string.email_required;
        if (email.length() < 8 || !EMAIL_PATTERN.matcher(email).matches())
            return R.string.incorrect_email_address;
        return 0;
    }

    /**
     * Uses the currency of the server's first group for the deposit field, whichever group is
     * selected.
     */
    private void refreshCurrencyFromGroup() {
        if (server == null)
            return;
        ServersBase servers = ServersBase.getInstance();
        ServerLabelInfo labelInfo = servers.getLabelInfo(server.hash);
        ServerLabelInfo.Group[] groups = labelInfo == null ? null : labelInfo.groups;
        if (groups != null && groups.length > 0) {
            setDepositCurrency(groups[0].currency);
        }
    }

    /**
     * Returns emptyText for null or empty input, shortText when it is shorter than minValue, and 0
     * otherwise.
     */
    private int validateLength(String value, int minValue, int emptyText, int shortText) {
        if (TextUtils.isEmpty(value))
            return emptyText;
        if (value.length() < minValue)
            return shortText;
        return 0;
    }

    /**
     * Builds the employment, industry and education spinners and restores their saved positions
     * from RegistrationManager. Position 0 is a placeholder ("select", or "none" for industry)
     * that the Next-button checks treat as unanswered.
     */
    private void setupSpinners() {
        RegistrationManager manager = RegistrationManager.getInstance();
        Context context = getActivity();
        if (context == null)
            return;
        if (employmentSpinner != null) {
            HintAdapter<String> adapter = new HintAdapter<String>(context,
                    R.layout.record_register_spinner, R.id.param_title);
            adapter.setDropDownViewResource(R.layout.record_dropdown);
            adapter.setHintResource(R.string.employment);
            adapter.add(context.getString(R.string.param_select));
            adapter.add(context.getString(R.string.employment_unemployment));
            adapter.add(context.getString(R.string.employment_employment));
            adapter.add(context.getString(R.string.employment_business));
            adapter.add(context.getString(R.string.employment_retired));
            adapter.add(context.getString(R.string.employment_student));
            employmentSpinner.setAdapter(adapter);
            employmentSpinner.setSelection(manager.getEmployment());
            employmentSpinner.setOnItemSelectedListener(spinnerSelectionListener);
        }
        if (industrySpinner != null) {
            HintAdapter<String> adapter = new HintAdapter<String>(context,
                    R.layout.record_register_spinner, R.id.param_title);
            adapter.setDropDownViewResource(R.layout.record_dropdown);
            adapter.setHintResource(R.string.employment_industry);
            adapter.add(context.getString(R.string.param_none));
            adapter.add(context.getString(R.string.employment_industry_agri));
            adapter.add(context.getString(R.string.employment_industry_arch));
            adapter.add(context.getString(R.string.employment_industry_tech));
            adapter.add(context.getString(R.string.employment_industry_manage));
            adapter.add(context.getString(R.string.employment_industry_education));
            adapter.add(context.getString(R.string.employment_industry_gov));
            adapter.add(context.getString(R.string.employment_industry_health));
            adapter.add(context.getString(R.string.employment_industry_tourism));
            adapter.add(context.getString(R.string.employment_industry_it));
            adapter.add(context.getString(R.string.employment_industry_security));
            adapter.add(context.getString(R.string.employment_industry_manufacturing));
            adapter.add(context.getString(R.string.employment_industry_marketing));
            adapter.add(context.getString(R.string.employment_industry_science));
            adapter.add(context.getString(R.string.employment_industry_engineering));
            adapter.add(context.getString(R.string.employment_industry_logistic));
            adapter.add(context.getString(R.string.param_other));
            industrySpinner.setAdapter(adapter);
            industrySpinner.setSelection(manager.getIndustry());
            industrySpinner.setOnItemSelectedListener(spinnerSelectionListener);
        }
        if (educationSpinner != null) {
            HintAdapter<String> adapter = new HintAdapter<String>(context,
                    R.layout.record_register_spinner, R.id.param_title);
            adapter.setDropDownViewResource(R.layout.record_dropdown);
            adapter.setHintResource(R.string.education_level);
            adapter.add(context.getString(R.string.param_select));
            adapter.add(context.getString(R.string.param_none));
            adapter.add(context.getString(R.string.education_high));
            adapter.add(context.getString(R.string.education_bachelor));
            adapter.add(context.getString(R.string.education_master));
            adapter.add(context.getString(R.string.education_phd));
            educationSpinner.setAdapter(adapter);
            educationSpinner.setSelection(manager.getEducation());
            educationSpinner.setOnItemSelectedListener(spinnerSelectionListener);
        }
    }


    @Override
    public String getScreenName() {
        return "account_register";
    }

    @Override
    protected void closeDialog() {

    }

    @Override
    public void onDateTimeSet(long time) {
        // Non-positive times from the picker are ignored.
        if (time <= 0)
            return;
        this.birthDateMillis = time;
        updateBirthDateField();
    }

    /**
     * Tablets get a platform AlertDialog and phones the app's ActionDialog; both offer camera or
     * file.
     */
    public void showPhotoPicker(int target) {
        if (DeviceUtils.isTablet()) {
            showPhotoPickerAlertDialog(target);
        } else {
            showPhotoPickerDialog(target);
        }
    }

    /**
     * Remembers target for onActivityResult. The camera choice keeps the file it returns, and the
     * two view ids serve as request codes.
     */
    public void showPhotoPickerDialog(final int target) {
        Activity context = getActivity();
        Resources r = context == null ? null : context.getResources();
        if (r == null)
            return;
        ActionDialog dialog = new ActionDialog(context);
        CharSequence[] actions = new CharSequence[2];
        actions[0] = r.getString(R.string.document_from_camera);
        actions[1] = r.getString(R.string.document_from_file);
        dialog.setTitle(r.getString(R.string.document_from_title));
        dialog.setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        // Send intent to camera activity
                        cameraPhotoFile = AttachmentIntents.captureImage(RegistrationFragment.this, R.id.account_title);
                        break;
                    case 1:
                        // Send intent to file manager
                        AttachmentIntents.openDocumentPicker(RegistrationFragment.this, R.id.account_request_photo);
                        break;
                }
            }
        });
        this.documentTarget = target;
        dialog.show(this.getActivity());
    }

    /**
     * Same choices and request codes as showPhotoPickerDialog, built with AlertDialog.Builder.
     */
    public void showPhotoPickerAlertDialog(final int target) {
        Activity context = getActivity();
        Resources r = context == null ? null : context.getResources();
        if (r == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        CharSequence[] actions = new CharSequence[2];
        actions[0] = r.getString(R.string.document_from_camera);
        actions[1] = r.getString(R.string.document_from_file);
        builder.setTitle(r.getString(R.string.document_from_title));
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        // Send intent to camera activity
                        cameraPhotoFile = AttachmentIntents.captureImage(RegistrationFragment.this, R.id.account_title);
                        break;
                    case 1:
                        // Send intent to file manager
                        AttachmentIntents.openDocumentPicker(RegistrationFragment.this, R.id.account_request_photo);
                        break;
                }
            }
        });
        this.documentTarget = target;
        builder.show();
    }


    /**
     * On the result page, adds an always-shown copy action, enabled only once an account has been
     * allocated.
     */
    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
        Context context = getActivity();
        if (context == null)
            return;
        if (pageIndex == 6) {
            MenuItem copyItem = menu.add(0, R.id.menu_copy, 0, R.string.copy_to_clipboard);
            copyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            copyItem.setIcon(loadDrawable(R.drawable.ic_copy));
            copyItem.setEnabled(demoResult != null);
        }
    }

    /**
     * Turns a returned photo into a sampled bitmap: the camera request reads cameraPhotoFile and
     * the picker request reads the returned uri. The bitmap is stored for the document named by
     * documentTarget, and the two checks show which photos are present. A result other than
     * RESULT_OK changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Bitmap bitmap = null;
        if (requestCode == R.id.account_title) {
            if (cameraPhotoFile == null) {
                Journal.add("Accounts", "take photo internal error");
            } else {
                bitmap = decodeSampledBitmap(Uri.fromFile(cameraPhotoFile));
            }
        }
        if (requestCode == R.id.account_request_photo && data != null) {
            Uri uri = data.getData();
            Journal.debug("%1$s", "Attach uri: " + (uri == null ? "(empty)" : uri.toString()));
            bitmap = decodeSampledBitmap(uri);
        }
        if (documentTarget == R.id.passport && bitmap != null) {
            passportPhoto = bitmap;
        }
        if (documentTarget == R.id.address_proof && bitmap != null) {
            addressProofPhoto = bitmap;
        }
        if (passportCheck != null) {
            passportCheck.setChecked(passportPhoto != null);
        }
        if (addressProofCheck != null) {
            addressProofCheck.setChecked(addressProofPhoto != null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // These subscriptions are paired with the unsubscriptions in onDetach.
        Publisher.subscribe((short) 44, brokerListListener);
        Publisher.subscribe((short) 1028, terminalUpdateListener);
        Publisher.subscribe((short) 48, accountTypeListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Publisher.unsubscribe((short) 44, brokerListListener);
        Publisher.unsubscribe((short) 1028, terminalUpdateListener);
        Publisher.unsubscribe((short) 48, accountTypeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the kept view when one exists. For dialogs, the title is removed and the window
        // made transparent before inflating.
        if (contentView != null)
            return contentView;
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        contentView = inflater.inflate(R.layout.fragment_account_register, container, false);
        return contentView;
    }

    /**
     * Tablets draw titles in the layout's own top bar, phones in the activity title.
     */
    protected void setTopBarTitle(int textId) {
        if (DeviceUtils.isTablet()) {
            if (topBarTitle != null)
                topBarTitle.setText(getString(textId));
            return;
        }
        setTitle(textId);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        // Every button and clickable field of the layout is dispatched here by view id.
        switch (view.getId()) {
            case R.id.back_button:
                // On the result page the back button does nothing; elsewhere it steps back a page,
                // or leaves the screen when there is none.
                if (pageIndex != 6 && !showPreviousPage())
                    navigateBack();
                break;
            case R.id.ask_brocker_button:
                BrokerSupportDialog dialog = new BrokerSupportDialog();
                dialog.show(getFragmentManager(), "broker_dialog");
                break;
            case R.id.experience_preliminary:
                openExperiencePage();
                break;
            case R.id.register_demo:
                registerDemo();
                break;
            case R.id.register_real:
                registerReal();
                break;
            case R.id.download_windows:
                openMetaTraderDownload();
                break;
            case R.id.login_button:
                login();
                break;
            case R.id.alloc_demo:
                // Groups that need confirmation send the verification request first instead of
                // allocating.
                if (confirmationRequired) {
                    submitAccountRequest();
                    return;
                }
                allocateDemo();
                break;
            case R.id.alloc_preliminary:
                // The direct preliminary button checks five sections at once. The full flow has
                // already checked them page by page, so its final button saves only experience
                // (0x40).
                allocatePreliminary(0x01 | 0x02 | 0x04 | 0x08 | 0x10);
                break;
            case R.id.alloc_preliminary_full:
                allocatePreliminary(0x40);
                break;
            case R.id.detail_preliminary:
                openDetailPage();
                break;
            case R.id.alloc_next:
                if (confirmationRequired) {
                    submitAccountRequest();
                    return;
                }
                openAllocPage();
                break;
            case R.id.birth_date:
                showBirthDatePicker();
                break;
            case R.id.ready_button:
                onReady();
                break;
            case R.id.cancel_button:
                onCancel();
                break;
            case R.id.copy_button:
                copyAccountInfo();
                break;
            case R.id.web_site_fallback:
                openWebSite();
                break;
            case R.id.passport:
                showPhotoPicker(R.id.passport);
                break;
            case R.id.address_proof:
                showPhotoPicker(R.id.address_proof);
                break;
            case R.id.nationality:
                showNationalityDialog();
                break;
            case R.id.country:
                showCountryDialog();
                break;
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.is_hedge: {
                if (hedgeCheckbox != null) {
                    // The new state is the inverse of the current check, and refreshGroupSpinner
                    // writes it back to the checkbox.
                    boolean enabled = !hedgeCheckbox.isChecked();
                    setHedging(enabled);
                }
            }
            break;
        }
    }

    private void openMetaTraderDownload() {
        openUrl("https://www.metatrader5.com");
    }

    /**
     * Lists the supported locales by English name and preselects the one matching languageName, or
     * the first. A choice updates languageName and the field.
     */
    private void showLanguageDialog() {
        Activity context = getActivity();
        CharSequence languages[] = new CharSequence[LocaleUtils.SUPPORTED_LOCALES.length];
        int selection = 0;
        for (int i = 0; i < LocaleUtils.SUPPORTED_LOCALES.length; i++) {
            languages[i] = LocaleUtils.getDisplayName(LocaleUtils.SUPPORTED_LOCALES[i], Locale.ENGLISH);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        for (int i = 0; i < LocaleUtils.SUPPORTED_LOCALES.length; i++) {
            String name = LocaleUtils.getDisplayName(LocaleUtils.SUPPORTED_LOCALES[i], Locale.ENGLISH);
            if (TextUtils.equals(languageName, name)) {
                selection = i;
            }
        }
        builder.setSingleChoiceItems(languages, selection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Locale locale = LocaleUtils.SUPPORTED_LOCALES[which];
                languageName = LocaleUtils.getDisplayName(locale, Locale.ENGLISH);
                updateLanguageField();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Lists every country and preselects countryName. A choice updates countryName, and
     * updateCountryFields then refilters the groups.
     */
    private void showCountryDialog() {
        Activity context = getActivity();
        final LocaleUtils.CountryInfo countries[] = LocaleUtils.getCountries();
        CharSequence displayNames[] = new String[countries.length];
        int selection = 0;
        for (int i = 0; i < countries.length; i++) {
            displayNames[i] = countries[i].name;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        for (int i = 0; i < countries.length; i++) {
            if (TextUtils.equals(countryName, countries[i].name)) {
                selection = i;
            }
        }
        builder.setSingleChoiceItems(displayNames, selection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LocaleUtils.CountryInfo info = countries[which];
                countryName = info.name;
                updateCountryFields();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Uses the same country list as the country dialog but updates only the nationality field.
     */
    private void showNationalityDialog() {
        Activity context = getActivity();
        final LocaleUtils.CountryInfo countries[] = LocaleUtils.getCountries();
        CharSequence displayNames[] = new String[countries.length];
        int selection = 0;
        for (int i = 0; i < countries.length; i++) {
            displayNames[i] = countries[i].name;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        for (int i = 0; i < countries.length; i++) {
            if (TextUtils.equals(nationalityName, countries[i].name)) {
                selection = i;
            }
        }
        builder.setSingleChoiceItems(displayNames, selection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LocaleUtils.CountryInfo info = countries[which];
                nationalityName = info.name;
                updateNationalityField();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Resolves countryName from the stored value or the locale's English country name, and stores
     * it when RegistrationManager had none. It then rebuilds the group spinner so groups are
     * filtered by country, and shows the name.
     */
    private void updateCountryFields() {
        if (countryField == null)
            return;
        String defaultCountryName = RegistrationManager.getInstance().getCountryCode();
        if (TextUtils.isEmpty(countryName) && !TextUtils.isEmpty(defaultCountryName))
            countryName = defaultCountryName;
        if (TextUtils.isEmpty(countryName)) {
            countryName = LocaleUtils.getDefaultLocale().getDisplayCountry(Locale.ENGLISH);
            countryName = Terminal.getStatus(countryName);
        }
        boolean updateStored = !TextUtils.isEmpty(countryName) && TextUtils.isEmpty(defaultCountryName);
        if (updateStored) {
            RegistrationManager.getInstance().setCountryName(countryName);
        }
        refreshGroupSpinner();
        countryField.setText(countryName);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Nothing happens until onViewCreated has bound serverInfo. After that, the
        // register-server spinner changes the server and the group spinner changes the group.
        if (serverInfo == null)
            return;
        int identifier = parent.getId();
        if (identifier == R.id.server_register) {
            onServerSelected((ServerRecord) parent.getItemAtPosition(position));
        } else if (identifier == R.id.group) {
            if (groupAdapter != null) {
                onGroupSelected((ServerLabelInfo.Group) groupAdapter.getItem(position));
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_copy) {
            copyAccountInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The first keystroke asks for a white-label refresh. The flag is set only when the
        // request is accepted, so the request is repeated on later keystrokes until then.
        if (!brokerSyncRequested) {
            brokerSyncRequested = ApiService.refreshWhiteLabels(300000L);
        }
        ServersBase.getInstance().setFilter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        ServersBase.getInstance().setFilter(query);
        return true;
    }

    @Override
    public void onStart() {
        // Each time the fragment starts, the back button and title are restored and the groups
        // reloaded.
        super.onStart();
        if (pageIndex == 6)
            showBackButton(true);
        else
            showBackButton(false);
        updateTitle();
        refreshServerGroups();
        setBackground(R.drawable.accounts_background, R.color.nav_bar_background);
    }


    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // Binds the views, restores state from arguments and wires the listeners. With arguments
        // the order matters: the server and demo flag are set first, the hedge setting rebuilds
        // the group list, the broker's servers and saved group are applied, the register-server
        // list is loaded, and finally the page is shown.
        View topBar = rootView.findViewById(R.id.top_bar);
        View askBrockerButton = rootView.findViewById(R.id.ask_brocker_button);
        ListView brokersList = (ListView) rootView.findViewById(R.id.brokers);
        SearchView filter = (SearchView) rootView.findViewById(R.id.filter);
        View loginButton = rootView.findViewById(R.id.login_button);
        View downloadWindowsButton = rootView.findViewById(R.id.download_windows);
        defaultCurrency = RegistrationManager.getDefaultCurrency();

        pages = (StackedWidget) rootView.findViewById(R.id.pages);
        backButton = rootView.findViewById(R.id.back_button);
        topBarTitle = (TextView) rootView.findViewById(R.id.top_bar_title);
        serverSpinner = (Spinner) rootView.findViewById(R.id.server);
        registerServerSpinner = (Spinner) rootView.findViewById(R.id.server_register);
        serverInfo = (BrokerServerView) rootView.findViewById(R.id.server_info);
        loginInput = (TextInput) rootView.findViewById(R.id.login);
        passwordInput = (TextInput) rootView.findViewById(R.id.password);
        savePasswordCheck = (MaterialCheckedView) rootView.findViewById(R.id.save_password);

        demoTypeButton = (AccountTypeButton) rootView.findViewById(R.id.register_demo);
        realTypeButton = (AccountTypeButton) rootView.findViewById(R.id.register_real);
        firstName = (TextInput) rootView.findViewById(R.id.first_name);
        lastName = (TextInput) rootView.findViewById(R.id.last_name);
        middleName = (TextInput) rootView.findViewById(R.id.middle_name);
        phone = (TextInput) rootView.findViewById(R.id.phone);
        email = (TextInput) rootView.findViewById(R.id.email);
        genderSpinner = (Spinner) rootView.findViewById(R.id.gender);
        birthDate = (ValueField) rootView.findViewById(R.id.birth_date);
        countryField = (ValueField) rootView.findViewById(R.id.country);
        language = (ValueField) rootView.findViewById(R.id.language);
        personalDataHint = rootView.findViewById(R.id.personal_data_hint);

        hedgeCheckbox = (MaterialCheckedView) rootView.findViewById(R.id.is_hedge);
        groupSpinner = (Spinner) rootView.findViewById(R.id.group);
        leverageSpinner = (Spinner) rootView.findViewById(R.id.leverage);
        depositSpinner = (Spinner) rootView.findViewById(R.id.deposit);

        accountDetailsPages = (StackedWidget) rootView.findViewById(R.id.account_details);
        requiredDocuments = rootView.findViewById(R.id.required_documents);
        passportCheck = (MaterialCheckedView) rootView.findViewById(R.id.passport);
        addressProofCheck = (MaterialCheckedView) rootView.findViewById(R.id.address_proof);
        subPageAccountParams = rootView.findViewById(R.id.sub_page_account_params);


        city = (TextInput) rootView.findViewById(R.id.city);
        zip = (TextInput) rootView.findViewById(R.id.zip);
        state = (TextInput) rootView.findViewById(R.id.state);
        address = (TextInput) rootView.findViewById(R.id.address);
        allocDemoButton = rootView.findViewById(R.id.alloc_demo);
        allocNextButton = rootView.findViewById(R.id.alloc_next);
        allocPreliminaryButton = rootView.findViewById(R.id.alloc_preliminary);
        allocPreliminaryFullButton = rootView.findViewById(R.id.alloc_preliminary_full);
        detailPreliminaryButton = rootView.findViewById(R.id.detail_preliminary);
        preliminaryAgreements = (AgreementsList) rootView.findViewById(R.id.agreements_preliminary);
        demoAgreements = (AgreementsList) rootView.findViewById(R.id.agreements_demo);
        nationality = (ValueField) rootView.findViewById(R.id.nationality);
        employmentSpinner = (Spinner) rootView.findViewById(R.id.employment_status);
        industrySpinner = (Spinner) rootView.findViewById(R.id.employment_industry);
        educationSpinner = (Spinner) rootView.findViewById(R.id.education_level);
        taxId = (TextInput) rootView.findViewById(R.id.tax_id);
        wealthSourceSpinner = (Spinner) rootView.findViewById(R.id.source_of_wealth);
        experiencePreliminaryButton = rootView.findViewById(R.id.experience_preliminary);
        annualIncome = (TextInput) rootView.findViewById(R.id.annual_income);
        netWorth = (TextInput) rootView.findViewById(R.id.net_worth);
        annualDeposit = (TextInput) rootView.findViewById(R.id.annual_deposit);
        forexSpinner = (Spinner) rootView.findViewById(R.id.forex_experience);
        cfdSpinner = (Spinner) rootView.findViewById(R.id.cfd_experience);
        futuresSpinner = (Spinner) rootView.findViewById(R.id.futures_experience);
        stocksSpinner = (Spinner) rootView.findViewById(R.id.stocks_experience);
        fullAgreements = (AgreementsList) rootView.findViewById(R.id.agreements_preliminary_full);
        webSiteFallback = rootView.findViewById(R.id.web_site_fallback);
        preliminaryLoader = rootView.findViewById(R.id.preliminary_loader);
        confirmationHint = (RobotoTextView) rootView.findViewById(R.id.confirmation_hint);
        confirmationSentHint = (RobotoTextView) rootView.findViewById(R.id.confirmation_sent_hint);
        confirmationBlock = rootView.findViewById(R.id.confirmation_block);
        retBrokerInfo = (BrokerServerView) rootView.findViewById(R.id.ret_server_info);
        retName = (ValueField) rootView.findViewById(R.id.ret_name);
        retLastName = (ValueField) rootView.findViewById(R.id.ret_last_name);
        retLeverage = (ValueField) rootView.findViewById(R.id.ret_leverage);
        retDeposit = (ValueField) rootView.findViewById(R.id.ret_deposit);
        retLogin = (ValueField) rootView.findViewById(R.id.ret_login);
        retPassword = (ValueField) rootView.findViewById(R.id.ret_password);
        retInvestorPassword = (ValueField) rootView.findViewById(R.id.ret_investor_password);
        progressRow = rootView.findViewById(R.id.progress_row);
        errorRow = (TextView) rootView.findViewById(R.id.error_row);
        copyButton = rootView.findViewById(R.id.copy_button);
        readyButton = rootView.findViewById(R.id.ready_button);
        cancelButton = rootView.findViewById(R.id.cancel_button);
        connectionStatus = (TextView) rootView.findViewById(R.id.connection_status);

        retFields = new ArrayList<View>();
        retFields.add(retLogin);
        retFields.add(retPassword);
        retFields.add(retInvestorPassword);

        brokerAdapter = new BrokerListAdapter(getActivity());
        formController = new DepositAmountAdapter(rootView.getContext());

        // On phones the activity's bar replaces the fragment's own top bar.
        if (!DeviceUtils.isTablet() && topBar != null) {
            topBar.setVisibility(View.GONE);
        }

        // Set adapter
        if (brokersList != null)
            brokersList.setAdapter(brokerAdapter);

        // Load settings
        birthDateMillis = Settings.getLong("birth_date", birthDateMillis);


        // Setup state from arguments
        Bundle args = getArguments();
        if (args != null) {
            // A passed search query is applied both to the search view and to ServersBase, then
            // the list is refreshed.
            if (filter != null) {
                String search = args.getString("search");
                filter.setQuery(search, false);
                ServersBase.getInstance().setFilter(search);
                brokerAdapter.notifyDataSetChanged();
            }
            ServerRecord server = (ServerRecord) args.getParcelable("server");
            this.server = server;
            demoAccount = args.getBoolean("is_demo");
            refreshGroupSpinner();
            // Hedging defaults to true when the argument is missing.
            setHedging(args.getBoolean("hedge", true));
            showServersForBroker((BrokerRecord) args.getParcelable("broker"));
            onGroupSelected((ServerLabelInfo.Group) args.getParcelable("group"));
            loadServersForBroker((BrokerRecord) args.getParcelable("broker"));
            showPage(args.getInt("page"));
        }
        if (demoTypeButton != null)
            demoTypeButton.showDemoAccount();
        if (realTypeButton != null)
            realTypeButton.showRealAccount();
        if (firstName != null) {
            // Right-hand hints show the minimum lengths that validateForm checks: 2 for names and
            // city, 6 for the address.
            firstName.setRightHint(getString(R.string.text_length_hint, 2));
        }
        if (lastName != null) {
            lastName.setRightHint(getString(R.string.text_length_hint, 2));
        }
        if (city != null) {
            city.setRightHint(getString(R.string.text_length_hint, 2));
            // Length filters cap city at 32, zip at 16, state at 32, address at 48 and tax id at
            // 63 characters.
            city.setMaxLengthFilter(32);
        }
        if (zip != null) {
            zip.setMaxLengthFilter(16);
        }
        if (state != null) {
            state.setMaxLengthFilter(32);
        }
        if (address != null) {
            address.setRightHint(getString(R.string.text_length_hint, 6));
            address.setMaxLengthFilter(48);
        }
        if (taxId != null) {
            taxId.setMaxLengthFilter(63);
        }
        // Spinners and financial fields are filled before updateAllocationButtons, so its checks
        // read the restored selections.
        setupSpinners();
        fillFinancialFields();
        fillExperienceSpinners();
        updateAllocationButtons();
        if (brokersList != null)
            brokersList.setOnItemClickListener(this);
        if (filter != null)
            filter.setOnQueryTextListener(this);
        if (backButton != null)
            backButton.setOnClickListener(this);
        if (askBrockerButton != null) {
            askBrockerButton.setOnClickListener(this);
        }
        if (experiencePreliminaryButton != null) {
            experiencePreliminaryButton.setOnClickListener(this);
        }
        if (demoTypeButton != null)
            demoTypeButton.setOnClickListener(this);
        if (realTypeButton != null)
            realTypeButton.setOnClickListener(this);
        if (downloadWindowsButton != null) {
            downloadWindowsButton.setOnClickListener(this);
        }
        if (loginButton != null)
            loginButton.setOnClickListener(this);
        if (allocDemoButton != null)
            allocDemoButton.setOnClickListener(this);
        if (allocNextButton != null)
            allocNextButton.setOnClickListener(this);

        if (allocPreliminaryButton != null) {
            allocPreliminaryButton.setOnClickListener(this);
        }
        if (detailPreliminaryButton != null) {
            detailPreliminaryButton.setOnClickListener(this);
        }
        if (registerServerSpinner != null) {
            registerServerSpinner.setOnItemSelectedListener(this);
        }

        if (groupSpinner != null) {
            groupSpinner.setOnItemSelectedListener(this);
        }
        if (hedgeCheckbox != null) {
            hedgeCheckbox.setOnClickListener(this);
        }
        if (readyButton != null) {
            readyButton.setOnClickListener(this);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
        if (copyButton != null) {
            copyButton.setOnClickListener(this);
        }
        if (birthDate != null) {
            birthDate.setOnClickListener(this);
        }
        if (countryField != null) {
            countryField.setOnClickListener(this);
        }
        if (language != null) {
            language.setOnClickListener(this);
        }
        if (passportCheck != null) {
            passportCheck.setOnClickListener(this);
        }
        if (addressProofCheck != null) {
            addressProofCheck.setOnClickListener(this);
        }
        if (webSiteFallback != null) {
            webSiteFallback.setOnClickListener(this);
        }
        if (preliminaryAgreements != null) {
            // Agreement lists send link clicks to openLink and check changes to the button update.
            preliminaryAgreements.setOnClickListener(linkClickListener);
            preliminaryAgreements.setOnChecked(agreementCheckListener);
        }
        if (demoAgreements != null) {
            demoAgreements.setOnClickListener(linkClickListener);
            demoAgreements.setOnChecked(agreementCheckListener);
        }
        if (fullAgreements != null) {
            fullAgreements.setOnClickListener(linkClickListener);
            fullAgreements.setOnChecked(agreementCheckListener);
        }
        if (allocPreliminaryFullButton != null) {
            allocPreliminaryFullButton.setOnClickListener(this);
        }
        if (nationality != null) {
            nationality.setOnClickListener(this);
        }
        if (groupSpinner != null) {
            groupSpinner.setOnItemSelectedListener(this);
        }
    }
}
