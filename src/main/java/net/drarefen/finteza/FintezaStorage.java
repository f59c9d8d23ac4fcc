package net.drarefen.finteza;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.UrlQuerySanitizer;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Объект хранилища данных трекинга
 */
public class FintezaStorage {
    /**
     * Every load and put checks this for null: loads then return their default, puts return false
     * without writing.
     */
    private SharedPreferences prefs = null;

    public FintezaStorage(Context context, Finteza.CompatMode cm) {
        context = context.getApplicationContext();
        prefs = context.getSharedPreferences("finteza", Context.MODE_PRIVATE);

        // The import runs on every construction in MT5_PORT mode, but values already stored here
        // win, so repeated imports never overwrite them.
        if (cm == Finteza.CompatMode.MT5_PORT)
            importMt5Referral(context);
    }

    /**
     * Reads a public field by reflection. Returns the default when the object is null, the field
     * is missing or inaccessible, or its value is not a String, null included.
     */
    private static String readStringField(Object referral, String field_name, String default_value) {
        if (null == referral)
            return default_value;

        Class referral_class = referral.getClass();
        Field code_field = null;
        try {
            code_field = referral_class.getField(field_name);

            Object ref_val = code_field.get(referral);
            if (ref_val instanceof String)
                return (String) ref_val;

        } catch (NoSuchFieldException e) {
            // do nothing
        } catch (IllegalAccessException e) {
            // do nothing
        }

        return default_value;
    }

    /**
     * Copies referral data from the "mt5" preferences into this store. Each key keeps its current
     * value when present, and the imported value is only the fallback. Without a readable referral
     * object, install and click fall back to 0, campaignId to Long.MIN_VALUE and utm to null.
     */
    private void importMt5Referral(Context context) {
        SharedPreferences mt5_prefs = context.getSharedPreferences("mt5", Context.MODE_PRIVATE);

        boolean has_google_referral = mt5_prefs.getBoolean("MQAPI.First.Shipped", false);
        Object mt5_referral = readSerializedObject(mt5_prefs, "Referral");
        long mt5_install_time = readLongField(mt5_referral, "referrerInstallTime", 0L);
        long mt5_click_time = readLongField(mt5_referral, "referrerClickTime", 0L);
        // Long.MIN_VALUE, not 0, is the absent value for the campaign id.
        long mt5_campain_id = readLongField(mt5_referral, "campaignId", Long.MIN_VALUE);
        String utm = readStringField(mt5_referral, "query", null);

        // An existing key is rewritten with its own value, so only missing keys take the mt5
        // value.
        putBoolean("MQAPI.First.Shipped", loadBoolean("MQAPI.First.Shipped", has_google_referral));
        putLong("UTM.install", loadLong("UTM.install", mt5_install_time));
        putLong("UTM.click", loadLong("UTM.click", mt5_click_time));
        putLong("UTM.campaignId", loadLong("UTM.campaignId", mt5_campain_id));

        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        // Unregistered parameters must be allowed, or the sanitizer drops the utm_* names during
        // parsing.
        sanitizer.setAllowUnregisteredParamaters(true);
        // A null utm is parsed as an empty query, so the parameter list is empty and all three
        // values stay null.
        sanitizer.parseQuery(null == utm ? "" : utm);
        List<UrlQuerySanitizer.ParameterValuePair> pvpairs = sanitizer.getParameterList();

        String utm_campaign = null;
        String utm_source = null;
        String utm_affiliate_site = null;

        int i = 0;
        // When a parameter repeats, the last one wins: "utm_source=a&utm_source=b" gives "b".
        while (i < pvpairs.size()) {
            UrlQuerySanitizer.ParameterValuePair pair = pvpairs.get(i);

            if (TextUtils.equals("utm_campaign", pair.mParameter))
                utm_campaign = pair.mValue;

            if (TextUtils.equals("utm_source", pair.mParameter))
                utm_source = pair.mValue;

            if (TextUtils.equals("utm_affiliate_site", pair.mParameter))
                utm_affiliate_site = pair.mValue;

            i += 1;
        }

        // When neither this store nor the import has a value, null is written, which
        // SharedPreferences treats as removing the key.
        putString("UTM.raw", getStringPref("UTM.raw", utm));
        putString("UTM.source", getStringPref("UTM.source", utm_source));
        putString("UTM.campaign", getStringPref("UTM.campaign", utm_campaign));
        putString("UTM.affiliateSite", getStringPref("UTM.affiliateSite", utm_affiliate_site));
    }

    private boolean loadBoolean(String key, boolean def) {
        if (null == prefs)
            return def;

        return prefs.getBoolean(key, def);
    }

    private int loadInt(String key, int def) {
        if (null == prefs)
            return def;

        return prefs.getInt(key, def);
    }

    private long loadLong(String key, long def) {
        if (null == prefs)
            return def;

        return prefs.getLong(key, def);
    }

    /**
     * Decodes a Base64 string with flags 0 and deserializes one object. A missing key, an
     * unreadable stream or an unknown stored class all give null.
     */
    private static Object readSerializedObject(SharedPreferences mt5_prefs, String field_name) {
        try {
            String key_char_buffer = mt5_prefs.getString(field_name, null);
            byte[] bytes = Base64.decode(key_char_buffer, 0);
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(bytes));

            Object stored_object = ois.readObject();
            ois.close();

            return stored_object;

        } catch (NullPointerException e) {
            // missing value
        } catch (IOException e) {
            // unreadable value
        } catch (ClassNotFoundException e) {
            // unknown stored class
        }

        return null;
    }

    /**
     * Field.getLong also widens int, short, byte and char fields. A missing or inaccessible field
     * gives the default.
     */
    private static long readLongField(Object referral, String next_refresh, long default_value) {
        if (null == referral)
            return default_value;

        Class buffer_class = referral.getClass();
        Field code_field = null;
        try {
            code_field = buffer_class.getField(next_refresh);
            return code_field.getLong(referral);

        } catch (NoSuchFieldException e) {
            // do nothing
        } catch (IllegalAccessException e) {
            // do nothing
        }

        return default_value;
    }

    public void setAdvId(String advId) {
        putString("advId", advId);
    }

    /**
     * Отмечает, что данные об установке приложения отправлены
     * @return true, если данные записаны
     */
    public boolean markAffiliateInstallFinished() {
        // The key strings are stored as written. Changing their spelling loses flags that were
        // saved earlier.
        return putBoolean("AffiliateInstallFinishSended", true);
    }

    /**
     * Отмечает, что приложение установлено
     * @return true, если информация записана
     */
    public boolean markFirstShipped() {
        // Shares its key with importMt5Referral, so an imported true already counts as shipped.
        return putBoolean("MQAPI.First.Shipped", true);
    }

    /**
     * Отмечает, что Google информация присутствует
     * @return true, если данные записаны
     */
    public boolean markGoogleReferrer() {
        return putBoolean("UTM.hasGoogleReferrer", true);
    }

    /**
     * Отмечает, что проверка реферера из гугл плэя произошла
     * @return true, если данные записаны
     */
    public boolean markInstallReferrerChecked() {
        return putBoolean("HasInstallRefererChecked", true);
    }

    /**
     * Установка метки, что было получение 'метки' с сервера
     * @return true, если данные записаны
     */
    public boolean markLabelsChecked() {
        return putBoolean("HasLabelsChecked", true);
    }

    /**
     * Запись уникального идентификатора и признака его подтверждения
     * @param uniq Идентификатор
     * @param uniqConfirmed Признак подтверждения
     */
    public void saveUniqId(String uniq, boolean uniqConfirmed) {
        putString("fz_uniq", uniq);
        // Each put commits on its own, so the id and its confirmation flag are not written in one
        // transaction.
        putBoolean("fz_uniq_confirmed", uniqConfirmed);
    }

    /**
     * Запись сырых данных трекинга
     * @param utm Сырые данные трекинга
     * @return true, если данные записаны
     */
    public boolean saveRawUtm(String utm) {
        return putString("UTM.raw", utm);
    }

    /**
     * Запись рекламных данных и времени
     * @param source Источник
     * @param campaign Кампания
     * @param affiliateSite Аффилейт кампании
     * @param click Время клика
     * @param install Время установки/обновления
     * @param code Код
     * @return true, если данные записаны
     */
    public boolean saveUtmData(String source, String campaign, String affiliateSite, long click, long install, int code) {
        // The non-short-circuit &= writes all six fields even after a failed commit. The result is
        // true only if every commit succeeded.
        boolean result = true;
        result &= putString("UTM.source", source);
        result &= putString("UTM.campaign", campaign);
        result &= putString("UTM.affiliateSite", affiliateSite);
        result &= putLong("UTM.click", click);
        result &= putLong("UTM.install", install);
        result &= putInt("Referrer.code", code);
        return result;
    }

    /**
     * Получение версии формата хранения данных трекинга
     * @return Версия формата хранения
     */
    public int getUtmStorageVersion() {
        // 0 when no storage version has been written yet.
        return loadInt("UTM.storage", 0);
    }

    /**
     * Получение рекламного идентификатора
     * @return Рекламный идентификатор
     */
    public String getAdvId() {
        return getStringPref("advId", null);
    }

    /**
     * Получение сырых данных трекинга
     * @return Сырые данные трекинга
     */
    public String getRawUtm() {
        return getStringPref("UTM.raw", null);
    }

    /**
     * Получение строкового значения с преференции по ключу
     * @param key  Ключ
     * @param default_value Значение по умолчанию
     * @return Строковое значение с преференции по ключу
     */
    public String getStringPref(String key, String default_value) {
        if (null == prefs)
            return default_value;

        return prefs.getString(key, default_value);
    }

    /**
     * Получение уникального идентификатора
     * @return Уникальный идентификатор
     */
    public String getUniqId() {
        return getStringPref("fz_uniq", null);
    }

    /**
     * Получение идентификатора аффилейта
     * @return Идентификатор аффилейта
     */
    public String getAffiliateSite() {
        return getStringPref("UTM.affiliateSite", null);
    }

    /**
     * Получение названия рекламной кампании
     * @return Название рекламной кампании
     */
    public String getCampaign() {
        return getStringPref("UTM.campaign", null);
    }

    /**
     * Получение времени клика по рекламе
     * @return Время клика по рекламе
     */
    public long getClickTime() {
        return loadLong("UTM.click", 0L);
    }

    /**
     * Получение времени установки/обновления приложения
     * @return Время установки/обновления приложения
     */
    public long getInstallTime() {
        return loadLong("UTM.install", 0L);
    }

    /**
     * Получение источника с которого пришел пользователь
     * @return Источник с которого пришел пользователь
     */
    public String getSource() {
        return getStringPref("UTM.source", null);
    }

    /**
     * Проверка на факт наличия сведений о реферралке Google
     * @return Наличие сведений о реферралке Google
     */
    public boolean hasGoogleReferrer() {
        return loadBoolean("UTM.hasGoogleReferrer", false);
    }

    /**
     * Проверка на наличие уникального идентификатора
     * @return Наличие уникального идентификатора
     */
    public boolean hasUniqId() {
        // Only null counts as absent. An empty id counts as present, unlike the affiliate site
        // check.
        return null != getStringPref("fz_uniq", null);
    }

    /**
     * Проверка на наличие идентификатора аффилейта
     * @return Наличие идентификатора аффилейта
     */
    public boolean hasAffiliateSite() {
        String fz_affiliate_site = getStringPref("UTM.affiliateSite", null);
        // Null and empty both count as absent.
        return !TextUtils.isEmpty(fz_affiliate_site);
    }

    /**
     * Получение состояния отправки сведений об установке
     * @return Состояние отправки сведений об установке
     */
    public boolean isAffiliateInstallFinishSent() {
        return loadBoolean("AffiliateInstallFinishSended", false);
    }

    /**
     * Получение статуса об установке (переустановке) приложения
     * @return Статус об установке (переустановке) приложения
     */
    public boolean isFirstShipped() {
        return loadBoolean("MQAPI.First.Shipped", false);
    }

    /**
     * Получение состояние известия о проверке в Google Play
     * @return Состояние известия о проверке в Google Play
     */
    public boolean isInstallReferrerChecked() {
        return loadBoolean("HasInstallRefererChecked", false);
    }

    /**
     * Получение состояние известия о получения метки
     * @return Состояние известия о получения метки
     */
    public boolean isLabelsChecked() {
        return loadBoolean("HasLabelsChecked", false);
    }

    /**
     * Получение состояния проверки уникального идентификатора
     * @return Состояние проверки уникального идентификатора
     */
    public boolean isUniqConfirmed() {
        return loadBoolean("fz_uniq_confirmed", false);
    }

    /**
     * Сохранение значения в хранилище по ключу
     * @param key Ключ
     * @param value Значение
     * @return true, если данные записаны
     */
    public boolean putBoolean(String key, boolean value) {
        if (null == prefs)
            return false;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);

        // commit() writes synchronously and reports success. Each put is a separate write.
        return editor.commit();
    }

    /**
     * Сохранение значения в хранилище по ключу
     * @param key Ключ
     * @param value Значение
     * @return true, если данные записаны
     */
    public boolean putInt(String key, int value) {
        if (null == prefs)
            return false;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);

        return editor.commit();
    }

    /**
     * Сохранение значения в хранилище по ключу
     * @param key Ключ
     * @param value Значение
     * @return true, если данные записаны
     */
    public boolean putLong(String key, long value) {
        if (null == prefs)
            return false;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);

        return editor.commit();
    }

    /**
     * Сохранение значения в хранилище по ключу
     * @param key Ключ
     * @param value Значение
     * @return true, если данные записаны
     */
    public boolean putString(String key, String value) {
        if (null == prefs)
            return false;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);

        return editor.commit();
    }
}
