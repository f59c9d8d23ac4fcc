package net.drarefen.transaction.terminal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import net.drarefen.finteza.Finteza;
import net.drarefen.mql5.ApiService;
import net.drarefen.network.AdvertisingCookies;
import net.drarefen.tools.Checks;
import net.drarefen.tools.Connectivity;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Keep;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.MetaTrader5;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.ui.Publisher;

/**
 * Base of the terminal layer that joins the Java-side current account to the native network
 * transport. Account switching and shutdown both hold _mLock, so they never interleave.
 */
public abstract class TerminalNetwork extends TerminalNative {

    /**
     * Values returned by networkGetConnectionType. Wi-Fi is checked first, so a Wi-Fi link always
     * reports 4 whatever the cellular radio is.
     */
    public static final int NETWORK_TYPE_UNKNOWN = 0;
    public static final int NETWORK_TYPE_2G = 1;
    public static final int NETWORK_TYPE_3G = 2;
    public static final int NETWORK_TYPE_4G = 3;
    public static final int NETWORK_TYPE_WIFI = 4;

    /**
     * Values reported by networkConnectionStatus. They rise with each stage, so a later stage
     * always has a larger number.
     */
    public static final int STATUS_DISCONNECTED = 0;    // запроса на инициализацию соединения не было (аттрибута login)
    public static final int STATUS_CONNECTING = 1;      // выполняется инициализация соединения (аттрибуты login, host, port, srvKey)
    public static final int STATUS_CONNECTED = 2;       // успешно соединились с сервером (соединения установлено, но не авторизированы (аттрибуты login, host, port))
    public static final int STATUS_AUTHORIZED = 3;      // успешно авторизировались на сервере (аттрибуты login, host, port, ping – пинг сервера)
    public static final int STATUS_SYNCHRONIZED = 4;    // успешно синхронизировались (последние котировки уже обработаны) (аттрибуты login, host, port, ping)

    public static final int CONTEXT_OTP_ENTERED = 0x02; // Введен пароль подтверждения

    /**
     * Static, so the native transport is initialized only by the first instance built in the
     * process. Later instances skip it.
     */
    private static boolean _mWasInit = false;            // Признак проведения инициализации
    private ReentrantLock _mLock = new ReentrantLock();  // Блокировка вызовов

    /**
     * Starts true, so the first connect passes device availability to native code before
     * connecting. networkShutdown sets it back to true.
     */
    private boolean _mIsShutdown = true;                  // Признак того, что коннект отключился
    /**
     * 0 means no current account. It is set before networkSetAccount is tried, so it holds the new
     * login even when that call returns false.
     */
    private long _mCurrentAccount = 0;                    // Текущий логин аккаунта

    /**
     * Конструктор
     */
    public TerminalNetwork() {
        // Проверка состояния инициализации
        if (!_mWasInit) {
            // Вызов функции инициализации сетевого транспорта
            networkInitialize();

            // Включение признака инициализации
            _mWasInit = true;
        }
    }

    /**
     * Событие смены текущего аккаунта
     *
     * @param login  Логин
     */
    @Keep
    private static void networkSetSrvlast(long login) {
        // Not called from Java here. The same decimal login string goes to both sinks under the
        // key "srvlast".
        Finteza.setVariable("srvlast", String.valueOf(login));
        AdvertisingCookies.putExtra("srvlast", String.valueOf(login));
    }


    /**
     * Вызов коннекта от текущего аккаунта
     *
     * @return  true - успешная попытка, false  - нет
     */
    public final boolean networkConnect() {
        // The cast selects the String overload with no proxy configuration.
        return networkConnect((String) null);
    }

    /**
     * Подключить коннект от текущего аккаунта
     *
     * @param isProgressDlg  true - использовать диалог, false - нет
     * @return  true - успешная попытка, false  - нет
     */
    public final native boolean networkConnect(boolean isProgressDlg);

    /**
     * Подключить коннект от текущего аккаунта
     *
     * @param proxyConfig  Конфигурация прокси
     * @return  true - успешная попытка, false  - нет
     */
    public final native boolean networkConnect(String proxyConfig);

    /**
     * Получение идентификатора связи
     *
     * @return  Идентификатор
     */
    public native String networkLinkId();

    /**
     * Отключение коннекта
     */
    public final native void networkDisconnect();

    /**
     * Получение логина текущего аккаунта
     *
     * @return   Логин аккаунта
     */
    public long networkAccountLogin() {
        return _mCurrentAccount;
    }

    /**
     * Получение имени Access Point
     *
     * @return  Имя текущей точки доступа
     */
    public final native String networkAccessPointName();

    /**
     * Получение имени текущего аккаунта
     *
     * @return  Имя аккаунта
     */
    public final native String networkAccountName();

    /**
     * Получение имени сервера
     *
     * @return  Имя текущего сервера
     */
    public final native String networkServerName();

    /**
     * Получение хеша сервера
     *
     * @return  Хеш текущего сервера
     */
    public final native byte[] networkServerHash();

    /**
     * Получение статуса состояния коннекта
     *
     * @return  Статус соединения с сервером
     */
    public final native int networkConnectionStatus();

    /**
     * Получение текущего идентификатора сервера
     *
     * @return  Идентификатор сервера
     */
    public static native String networkSrvid();

    /**
     * Выключить терминал
     */
    public void networkShutdown() {

        // Same lock as the account-connect path, so a shutdown cannot run halfway through an
        // account switch.
        _mLock.lock();

        // The native link is dropped before the local bases are shut down. Both flags are reset
        // last, still inside the lock.
        try {
            // Принудительное отключение коннекта
            networkDisconnect();

            // Выключение базы счетов
            this.shutdownBases();

            // Включение признака закрытия коннекта
            _mIsShutdown = true;

            // Сброс логина текущего аккаунта
            _mCurrentAccount = 0;

        } finally {
            _mLock.unlock();
        }
    }

    /**
     * Удалить аккаунт
     *
     * @param login  Логин
     * @param hash   Хеш сервера
     * @return true - успешное выполнение, false - нет
     */
    public boolean accountsDelete(long login, byte[] hash) {

        // Если удаляется текущий аккаунт, то отключаемся от сервера
        if (login == _mCurrentAccount) {
            // Order: shut down, clear the native account with login 0 and null credentials, then
            // call r0/q0 with nulls. These mirror the values set on connect. The record itself is
            // removed last.
            networkShutdown();
            networkSetAccount(0L, null, null, null, false);
            Finteza.r0(null);
            Finteza.setCompany(null, null);
        }

        // Runs whether or not the deleted account was the current one.
        return AccountsBase.getInstance().deleteAccount(login, hash);
    }

    /**
     * Подключить аккаунт к серверу
     *
     * @param login        Логин
     * @param hash         Хеш сервера
     * @param password     Пароль аккаунта
     * @param certPassword Пароль сертификата
     * @param doSavePassword Сохранять новый пароль только после успешной авторизации
     * @return true - успешное выполнение, false - нет
     */
    public boolean networkConnect(long login, byte[] hash, String password, String certPassword, boolean doSavePassword) {

        // Same as the full overload with no proxy.
        return networkConnect(login, hash, password, certPassword, doSavePassword, null);
    }

    /**
     * Подключить аккаунт к серверу
     *
     * @param login        Логин
     * @param hash         Хеш сервера
     * @param password     Пароль аккаунта
     * @param certPassword Пароль сертификата
     * @param doSavePassword Сохранять новый пароль только после успешной авторизации
     * @param proxy        Конфигурация прокси сервера
     * @return true - успешное выполнение, false - нет
     */
    public boolean networkConnect(long login, byte[] hash, String password, String certPassword, boolean doSavePassword, String proxy) {

        ServerRecord pServer;
        AccountRecord account;

        // Runs before the lock is taken.
        Checks.verify();

        // Указатель на таблицу счетов
        AccountsBase base = AccountsBase.getInstance();

        // Блокировка обрабатываемой сессии
        _mLock.lock();

        // Everything below holds _mLock. Every return, including the early false ones, releases it
        // in finally.
        try {
            // Попытка получить аккаунт из таблицы аккаунтов
            account = base.accountsGet(login, hash);

            // Проверка получения аккаунта
            if (account != null) {
                Journal.add("Accounts", "account exist: " + login + ", server: " + account.server);
            } else {
                // Добавить счет в таблицу счетов
                base.accountsAdd(hash, "", login, (doSavePassword ? password : null));
                // Уведомление об изменении списка аккаунтов
                ApiService.trackAccountAdd();
                // Попытка получения аккаунта, после его добавления
                account = base.accountsGet(login, hash);
                // A new record gets an empty second field, and the password is stored only when
                // doSavePassword is set. It is re-read after adding; a null re-read makes the
                // method return false below. The hash is logged as a list of byte values, e.g. [1,
                // -2, 3].
                Journal.add("Accounts", "account not exist: " + login + ", server: " + Arrays.toString(hash));
            }

            // Получение сервера из списка серверов
            pServer = ServersBase.get(hash);

            // Проверка получения сервера из списка серверов
            if (pServer == null) {
                // Both lookups are logged before either null is rejected, so the journal shows
                // which one failed.
                Journal.add("Accounts", "server for" + Arrays.toString(hash) + " is null");
            } else {
                Journal.add("Accounts", "server exist " + pServer.name);
            }

            // Проверка полученных аккаунта и сервера
            if (account == null || pServer == null)
                return false;

            // Если пароль не был сохранен, а пользователь ничего не ввел в окне авторизации,
            // то уведомить UI-слой приложения об ошибке.
            if (!account.hasPassword && (TextUtils.isEmpty(password) || (account.hasCertificate && TextUtils.isEmpty(certPassword)))) {
                // Публикация события отсутствия введенного пароля
                Publisher.publish(1001, 1, (int) account.login, hash);
                // Nothing has changed yet, so the current account and the native connection stay
                // as they were. The (int) cast truncates the login for the event: login 5000000000
                // is published as 705032704.
                return false;
            }

            // Установить идентификатор текущего аккаунта
            _mCurrentAccount = account.login;

            // Выключение локальных объектов
            shutdownBases();

            // Установка нового аккаунта для использования МТ5, если установка не удалось
            if (!networkSetAccount(login, password, certPassword, hash, doSavePassword)) {
                // By here _mCurrentAccount already holds the new login and the previous bases are
                // shut. A false return leaves no bases restored and no connection attempted.
                return false;
            }

            // Информация сервера в аналитику
            Finteza.r0(pServer.name);
            Finteza.setCompany(pServer.company, pServer.website);
            // networkSrvid is read only after networkSetAccount succeeded, so it belongs to the
            // new account. It is fetched separately for each sink.
            Finteza.setVariable("srvid", networkSrvid());
            // The server name is URI-encoded for both sinks, e.g. "Demo Server" becomes
            // "Demo%20Server".
            Finteza.setVariable("server", Uri.encode(pServer.name));
            AdvertisingCookies.putExtra("srvid", networkSrvid());
            AdvertisingCookies.putExtra("server", Uri.encode(pServer.name));

            // Получение партнерской ссылки и метки
            String campaign = Settings.getString("Preferential.UtmCampaign", null);
            // Both default to null, and a null reaches setCampaign and setLeadSource unchanged.
            String source = Settings.getString("Preferential.UtmSource", null);

            // Проверка состояния активности Finteza
            if (Finteza.L())
                base.setLeadAffiliate(Finteza.w());

            // Установка значения поля кампании
            base.setCampaign(campaign);

            // Установка значения поля источник трафика
            base.setLeadSource(source);

            // Снятие отметки первого запуска
            Settings.setBoolean("Registration.FirstRun", false);

            // Восстановление локальных объектов
            this.restoreBases(account);

            // Публикация соответствующего события
            Publisher.publish(2);

            // Если процесс подготовки коннекта не удался
            if (!prepareConnection())
                return false;

            // Проверка признака состояния целостности коннекта
            if (_mIsShutdown) {
                // Установка флага готовности к коннекту
                networkSetAvailable(Connectivity.isConnected());
                // Установка признака целостности соединения
                _mIsShutdown = false;
            }

            // The proxy string goes to the native String overload; null means no proxy.
            return networkConnect(proxy);

        } finally {
            // Освобождение заблокированного ресурса
            _mLock.unlock();
        }
    }

    /**
     * Установка нового аккаунта для использования МТ5
     *
     * @param login          Логин
     * @param password       Пароль аккаунта
     * @param certPassword   Пароль сертификата
     * @param hash           Хеш имени сервера
     * @param doSavePassword Сохранять новый пароль только после успешной авторизации
     * @return true-успешная установка аккаунта, false-нет
     */
    public native boolean networkSetAccount(long login, String password, String certPassword, byte[] hash, boolean doSavePassword);

    /**
     * Проинициализировать сетевой транспорт
     */
    private native void networkInitialize();

    /**
     * Выключить внутренние объекты
     */
    private native void networkInnerShutdown();

    /**
     * Включить признак доступности устройства
     *
     * @param availible true - готов к работе, иначе - нет
     */
    public static native void networkSetAvailable(boolean availible);

    /**
     * Получение типа текущих подключений
     *
     * @return Установленный тип подключения
     */
    public static int networkGetConnectionType() {

        // Получение контекста приложения
        Context context = MetaTrader5.getContext();

        // Проверка получения контекст
        if (context == null)
            return NETWORK_TYPE_UNKNOWN;

        // Получение системного сервиса коннективити
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Получение системного сервиса телефония
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Получение информации об активном подключении
        NetworkInfo networkInfo = (connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null);

        // Проверка получения информации и ее соединения
        if (networkInfo != null && networkInfo.isConnected()) {

            // Проверка получения типа сети
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                return NETWORK_TYPE_WIFI;

            // Получение типа текущей телефонной сети
            int networkType = (telephonyManager != null ? telephonyManager.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN);

            // Анализ текущего сетевого состояния
            switch (networkType) {
                // Mobile radio types map to a generation. Any type not listed here falls through
                // to UNKNOWN.
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NETWORK_TYPE_2G;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return NETWORK_TYPE_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return NETWORK_TYPE_4G;
            }
        }

        // Reached when there is no context, no connected active network, or an unlisted mobile
        // type.
        return NETWORK_TYPE_UNKNOWN;
    }

    /**
     * Обработчик подготовки коннекта
     */
    protected boolean prepareConnection() {
        // Default hook always succeeds. An override returning false stops networkConnect after the
        // bases have been restored.
        return true;
    }

    /**
     * Обработчик выключения объектов
     */
    protected void shutdownBases() {
    }

    /**
     * Обработчки восстановления локальных объектов
     *
     * @param account Текущий аккаунт
     * @return true - успешное выполнение, false - нет
     */
    protected boolean restoreBases(AccountRecord account) {
        // networkConnect ignores this return value.
        return true;
    }
}
