/*
 * Immutable chat participant with display helpers. displayText prefers the name over the login,
 * and twoLettersTitle builds initials from the name only. generateAvatar hashes a seed with MD5 to
 * pick a stable color pair from a fixed table.
 */
package net.drarefen.transaction.types;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.drarefen.tools.Keep;

@Keep
public class ChatUser {
    public static final int CHAT_USER_ROLE_NONE = 0;
    public static final int CHAT_USER_ROLE_INVITED = 1;
    /**
     * Role values are unions of the permission bits below: 3 is write plus moderate, and 7 adds
     * admin.
     */
    public static final int CHAT_USER_ROLE_MODERATOR = 3;
    public static final int CHAT_USER_ROLE_ADMIN = 7;

    public static final int CHAT_PERMISSION_FLAG_WRITE = 1;
    public static final int CHAT_PERMISSION_FLAG_MODERATE = 2;
    public static final int CHAT_PERMISSION_FLAG_ADMIN = 4;

    public final long id;
    public final String login;
    public final String name;
    public final String avatar;

    @Keep
    public ChatUser(final long id, final String login, final String name, final String avatar) {
        this.id = id;
        this.login = login;
        this.name = name;
        this.avatar = avatar;
    }

    private static final int[][] _sColors = {
            {-1273801, -408524},
            {-1484027, -876526},
            {-2337945, -1931937},
            {-5046179, -690570},
            {-7229909, -4203431},
            {-14578382, -9714854},
            {-13397558, -10702107},
            {-9921808, -6959621},
            {-14458202, -10314018},
            {-8308572, -4881715},
            {-10323290, -6771762},
    };

    private static String addChar(final String fullText, final String result, final int pos) {
        if (pos < fullText.length()) {
            final char sym = fullText.charAt(pos);
            if (Character.isHighSurrogate(sym) && (pos + 1) < fullText.length()) {
                return result + fullText.substring(pos, pos + 2);
            }
            return result + sym;
        }
        return result;
    }

    /**
     * Created on first use and reused; generateAvatarId resets it before each hash.
     */
    private static MessageDigest _sDigest;
    public static int[] generateAvatar(final String seed) {
        return _sColors[generateAvatarId(seed) % _sColors.length];
    }

    /**
     * The first digest byte is shifted from -128..127 to 0..255, then reduced modulo the table
     * size: byte 5 gives 133 % 11 = 1. A null seed or a failed digest gives index 0. getBytes uses
     * the platform default charset, so the index for a non-ASCII seed depends on that charset.
     */
    private static int generateAvatarId(final String seed) {
        if (seed == null) return 0;
        try {
            if ( _sDigest == null ) _sDigest = MessageDigest.getInstance("MD5");
            _sDigest.reset();
            _sDigest.update(seed.getBytes());
            final byte[] d = _sDigest.digest();
            if ( d != null && d.length > 0 ) return (d[0]+128) % _sColors.length;
        } catch (NoSuchAlgorithmException | NullPointerException ignored) { }
        return 0;
    }

    public String displayText() {
        if ( !TextUtils.isEmpty(name) ) return name;
        return login;
    }

    @Override
    public String toString() {
        return displayText();
    }

    /**
     * Same rule as ChatDialog.twoLettersTitle, but an empty name gives "??" even when login is
     * set.
     */
    public String twoLettersTitle() {
        String result = "??";
        if (!TextUtils.isEmpty(name)) {
            result = "";
            result = addChar(name, result, 0);
            final int nextPos = name.indexOf(' ');
            if (nextPos > 0) {
                result = addChar(name, result, nextPos + 1);
            }
        }
        return result;
    }
}
