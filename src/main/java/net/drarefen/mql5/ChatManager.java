/*
 * Provides one shared chat object for the whole process. It is created lazily, owns one
 * SocketChatEngine and passes most calls straight to it. It also keeps an in-memory avatar cache,
 * backed by PNG files in the device cache directory, and a list of the user's own messages that
 * are still pending. Avatars go through loadAvatar, which checks the memory cache, then the disk
 * file, then asks the engine to download. saveAvatar and cacheImage fill that cache. Each shared
 * list is guarded by synchronizing on the list itself, and the single instance by a static lock.
 */
package net.drarefen.mql5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import net.drarefen.transaction.R;
import net.drarefen.network.AdvertisingCookies;
import net.drarefen.network.HttpClient;
import net.drarefen.tools.AttachmentFile;
import net.drarefen.tools.BitmapLoader;
import net.drarefen.tools.CryptUtil;
import net.drarefen.tools.DeviceInfo;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.terminal.TerminalNative;
import net.drarefen.transaction.terminal.TerminalNetwork;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatMessage;
import net.drarefen.transaction.types.ChatUser;
import net.drarefen.transaction.types.PushMessage;
import net.drarefen.ui.Publisher;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager
{

  /**
   * Receives the result of checkPushPermission. The result may arrive on the caller's thread or on
   * the chat thread.
   */
  public static interface PushCallback
  {
    /**
     * allowed is true only when the push's dialog exists, has writer permission and is not the
     * system user.
     */
    public abstract void onPushChecked(PushMessage message, boolean allowed);
  }


  public static class UserProfile implements Serializable
  {
    public final String fullName;

    public final String email;

    public final String phone;

    public final String geoCountry;

    /**
     * full_name and email are required, and getString throws JSONException when either is absent.
     * login is read the same way, so a missing login also fails construction, even though its
     * value is not stored. geo_country and phone become null when absent.
     */
    public UserProfile(JSONObject userInfo) throws JSONException
    {
      userInfo.getString("login");
      this.fullName = userInfo.getString("full_name");
      this.email = userInfo.getString("email");
      this.geoCountry = getOptionalString(userInfo, "geo_country");
      getOptionalString(userInfo, "geo_city");
      this.phone = getOptionalString(userInfo, "phone");
    }

    /**
     * Turns a missing key into null instead of an exception, so a profile can be built from
     * partial JSON.
     */
    private static String getOptionalString(JSONObject json, String key)
    {
      try
      {
        return json.getString(key);
      }
      catch(JSONException e)
      {
        return null;
      }
    }
  }


  /**
   * An avatar cache entry. Lookups match it either by key, which is the avatar's relative name, or
   * by its hash bytes, so an entry found by one of them also serves callers that know only the
   * other.
   */
  private static class CachedImage
  {
    Bitmap bitmap;
    String key;
    byte[] hash;
    /**
     * A new entry starts false. cacheImage copies this flag onto an existing entry when it
     * replaces that entry's bitmap.
     */
    boolean loaded;

    CachedImage()
    {
      loaded = false;
    }
  }


  public static class ImageAttachment
  {
    public long attachmentId;

    public int status;

    public boolean ready;


    public Bitmap fullImage;

    public Bitmap thumbnail;

    public int progress;


    public ImageAttachment()
    {
      progress = 0;
    }


    /**
     * Prefers the smaller thumbnail. It falls back to the full image, and returns null when
     * neither is set.
     */
    public Bitmap getPreview()
    {
      if(thumbnail != null)
        return thumbnail;
      return fullImage;
    }
  }

  static class FileInfo
  {
    public String path;

    public String mimeType;

    public int offset;

    public int type;

    public long sizeBytes;

    public FileInfo()
    {
      offset = 0;
      sizeBytes = 0;
    }
  }

  /**
   * Base class for the engine that does the chat work. It holds the application context, the
   * advertising cookies and the signature token that setupInContext produces.
   */
  public static abstract class ChatEngine
  {
    private String tokenValue = null;
    private Context appContext = null;
    private AdvertisingCookies advertisingCookies;

    protected ChatEngine(Context appContext)
    {
      this.appContext = appContext;
    }

    protected final Context context()
    {
      return appContext;
    }

    protected final AdvertisingCookies cookies()
    {
      return advertisingCookies;
    }

    /**
     * Returns false and changes nothing when the context is null. Otherwise it stores the context,
     * obtains cookies from the previous ones, and computes a fresh signature. Setup counts as
     * successful only when that signature is non-empty.
     */
    boolean setupInContext(Context appContext)
    {
      if (appContext == null)
      {
        return false;
      } else
      {
        this.appContext = appContext;
        // Passes the previous cookies, so the result is derived from the earlier cookie object.
        this.advertisingCookies = AdvertisingCookies.obtain(this.advertisingCookies, appContext);
        this.tokenValue = HttpClient.computeSignature();
        if (!TextUtils.isEmpty(this.tokenValue))
        {
          return true;
        } else
        {
          return false;
        }
      }
    }

    protected String token()
    {
      return tokenValue;
    }

    // @formatter:off

    public void setMqid(String mqid) { setupInContext(appContext); }
    /**
     * The operations below are supplied by the concrete engine. ChatManager's public methods are
     * mostly thin forwards to them.
     */
    abstract void shutdown();
    abstract ChatDialog    dialog(int pos);
    abstract ChatDialog    dialogById(long id);
    abstract String        dialogSubTitle(long id);
    abstract int           dialogsCount();

    abstract ChatUser dialogUser(long id, int pos, int[] info);
    abstract int  dialogUsersCount(long id);
    abstract void downloadAvatar(String name, byte[] hash, long id);
    abstract boolean downloadFile(long id, int fileType, AttachmentFile file);
    abstract void filter(String query);
    abstract long filteredCount();

    abstract ChatMessage filteredGet(long pos);
    abstract int         fileState(long id);
    abstract long        messagesCount();
    abstract long        messagesCount(long dialog_id);
    abstract ChatMessage messagesGet(long dialogId, int pos);
    abstract ChatUser    userById(long id);
    abstract String      userName(long id);

    abstract void runInChatThread(Runnable r);

    abstract ImageAttachment miniature(long message_id,byte[] avatar_hash);
    abstract ImageAttachment imageAttachment(Activity context,ChatMessage message);

    abstract long[] nativeMkViewIndex(boolean filtered);
    abstract boolean  waitForLoading(int timeoutMs);
    abstract boolean  dialogMute(long dialog_id, boolean mute);
    abstract void     dialogSyncUsers(long dialog_id);
    abstract boolean  searchFriends(String query, int pageNo);
    abstract boolean  friendsGet(int pageNo, int pageSize);
    abstract boolean  searchChannels(String query, int pageNo);
    abstract ChatUser currentUserRecord();
    abstract long     currentUserId();

    abstract boolean logout();
    abstract boolean sync();
    abstract long    unreadTotal();
    abstract boolean cancelFile(long file_id);
    abstract boolean subscribeToChannel(ChatDialog channel);
    abstract boolean previewChannel(ChatDialog channel);
    abstract boolean isAvatarInUpload(long file_id);
    abstract boolean isChatLoaded(long dialog_id);
    abstract void    setAvatar(long file_id, byte[] data);
    abstract boolean login(String login, String password);
    abstract boolean register(String login, String password);
    abstract int     loginState(String login);
    abstract boolean dialogMarkAsReaded(long id);
    abstract boolean postMessage(ChatDialog dialog,String message);
    abstract boolean postFile(ChatDialog dialog, FileInputStream stream, String fileName, String mimeType, int length);
    abstract void setupChat(Resources res);
    abstract void setCurrentDialog(long chat_id);
    abstract boolean deleteMessage(ChatDialog dialog,long msg_id);
    abstract boolean deleteDialog(long dialog_id);
    abstract boolean deleteDialogUser(long dialog_id,long user_id);
    abstract boolean loadMessageList(ChatDialog dialog);
    abstract boolean loadMessageHistory(ChatDialog dialog);
    abstract void onStart();
    abstract void onStop();
    abstract void onImage();
    abstract void reconnect();
    abstract boolean authFacebook(String facebookId, String token, String email);
    abstract boolean registerFacebook(String facebookId, String displayName, String email);
    abstract int     lastReaded(long dialog_id);
    abstract void    shrinkImagesCache(int bytes);
    abstract void    saveCaches();
    abstract boolean chatClose(long dialog_id);
    abstract boolean chatReopen(long dialog_id);
    abstract ChatDialog openPrivateDialog(ChatUser user);
    abstract boolean    invite(ChatDialog dialog, ChatUser user);
    abstract boolean    accessSet(ChatDialog dialog, ChatUser user, int consumePermission);
    abstract boolean createGroupChat(String title, boolean priv,boolean writePermission,boolean consumePermission, long[] users,byte[] avatar);
    abstract boolean chatUpdate(long dialog_id, String title, boolean priv,boolean write_permission, String salt, String verifier, String modulo);
    abstract boolean listFriends(String query);

    // @formatter:on

  }

  /**
   * Comes from DeviceInfo.cachePath() and falls back to an empty string when that returns null.
   * Avatar file paths are built by appending to it.
   */
  private final String cacheDir;
  /**
   * Lookups scan this list linearly. Every access synchronizes on the list, and loadAvatar and
   * saveAvatar hold that monitor while calling cacheImage; Java monitors are reentrant, so the
   * nested lock works.
   */
  private final List<CachedImage> imageCache;
  private final ChatEngine engine;
  /**
   * Holds only messages with mineInt == 1. Compound reads and removals synchronize on the Vector
   * to get a consistent snapshot.
   */
  private final Vector<ChatMessage> pendingMessages;
  /**
   * The single instance. getInstance creates it and release clears it, both under lock.
   */
  private static ChatManager instance;
  private static final Object lock;
  private static final byte cryptKey[] = "CRYPT_KEY_PLACEHOLDER".getBytes();

  static
  {
    instance = null;
    lock = new Object();
  }

  /**
   * Runs only from getInstance, while lock is held. The context is passed straight to the engine
   * and may be null when the first caller is getDefault.
   */
  private ChatManager(Context context)
  {
    imageCache = new ArrayList();
    pendingMessages = new Vector();
    StringBuilder sb = DeviceInfo.cachePath();
    if (sb != null)
    {
      cacheDir = sb.toString();
    } else
    {
      cacheDir = "";
    }
    engine = new SocketChatEngine(context);

  }

  /**
   * Shuts the engine down before dropping the instance, so the next getInstance call builds a new
   * manager with a new engine.
   */
  public static void release()
  {
    synchronized (lock)
    {
      if (instance != null)
      {
        instance.engine.shutdown();
      }
      instance = null;
    }
  }

  /**
   * Passes a null context. If no instance exists yet, one is created with a null context.
   */
  public static ChatManager getDefault()
  {
    return getInstance(null);
  }

  public static ChatManager getInstance(Context context)
  {
    synchronized (lock)
    {
      if (instance == null)
        instance = new ChatManager(context);
      return instance;
    }
  }

  /**
   * text and both keys must be non-empty, otherwise the result is null. The UTF bytes of all
   * three, plus the class key, go to CryptUtil.encryptWithKeys.
   */
  public static String encryptTriple(String text, String key1, String key2)
  {
    if (TextUtils.isEmpty(text))
      return null;
    if (TextUtils.isEmpty(key1))
      return null;
    if (TextUtils.isEmpty(key2))
      return null;
    return CryptUtil.encryptWithKeys(text.getBytes(), key1.getBytes(), key2.getBytes(), cryptKey);
  }

  /**
   * Returns null unless text and both keys are non-empty. The value comes from
   * CryptUtil.encryptWithKey applied to the text bytes, key1 and the class key.
   */
  public static String encryptPair(String text, String key1, String key2)
  {
    if (TextUtils.isEmpty(text))
      return null;
    if (TextUtils.isEmpty(key1))
      return null;
    if (TextUtils.isEmpty(key2))
      return null;
    return CryptUtil.encryptWithKey(text.getBytes(), key1.getBytes(), cryptKey);
  }

  /**
   * The code point lies above U+FFFF, so Character.toChars builds a two-char surrogate pair; a
   * single char cast could not hold it. A null Resources yields null.
   */
  public static String chatFileLabel(Resources res)
  {
    if (res == null)
      return null;
    return new String(Character.toChars(0x01F4C1)) + " " + res.getString(R.string.chat_file);
  }

  public static String chatImageLabel(Resources res)
  {
    if (res == null)
      return null;
    return new String(Character.toChars(0x01F4F7)) + " " + res.getString(R.string.chat_image);
  }

  public static String chatVideoLabel(Resources res)
  {
    if (res == null)
      return null;
    return new String(Character.toChars(0x01F3A5)) + " " + res.getString(R.string.chat_video);
  }

  /**
   * The lookup runs under the cache lock. A matching entry that is not flagged loaded is returned
   * at once. A loaded match is only remembered in result. When loadOnly is false the method then
   * returns null. Otherwise it tries the disk file named after the last path segment of name. When
   * the file decodes, the bitmap is cached and returned. In every other case the engine is asked
   * to download, and whatever result holds at that point is returned.
   */
  private Bitmap loadAvatar(long id, String name, byte hash[], boolean loadOnly)
  {
    if (TextUtils.isEmpty(name) && hash == null)
      return null;
    Bitmap result = null;
    synchronized (imageCache)
    {
      for (int idx = 0; idx < imageCache.size(); idx++)
      {
        CachedImage item = imageCache.get(idx);
        // Either identifier can match: a non-empty name equal to the entry key, or a non-null hash
        // equal to the entry hash byte for byte.
        if (item != null && ((!TextUtils.isEmpty(name) && TextUtils.equals(item.key, name)) || (hash != null && Arrays.equals(hash, item.hash))))
        {
          if (!item.loaded)
            return item.bitmap;
          // entries flagged as loaded are refreshed below
          result = item.bitmap;
          break;
        }
      }

      if (!loadOnly)
        return null;
      if (!TextUtils.isEmpty(name))
      {
        // lastIndexOf keeps the slash in the substring. For example, name "avatars/ab12.png" with
        // cacheDir "/cache" gives "/cache/ab12.png". With no slash, the whole name is appended.
        int dot = name.lastIndexOf('/');
        if (dot == -1)
        {
          dot = 0;
        }

        File file = new File(cacheDir + name.substring(dot, name.length()));
        if (file.exists())
        {
          // If the file exists but fails to decode, result becomes null, which replaces any bitmap
          // remembered from a loaded cache entry.
          result = BitmapFactory.decodeFile(file.getPath());
        }
        if (result != null)
        {
          CachedImage item = new CachedImage();
          item.bitmap = result;
          item.key = name;
          item.hash = hash;
          cacheImage(item);
          return result;
        }
      }
    }

    // Runs outside the cache lock. It is reached when name is empty, the file is missing or
    // decoding failed, so the engine is asked to fetch the avatar while the caller gets the cached
    // bitmap or null.
    engine.downloadAvatar(name, hash, id);
    return result;
  }

  /**
   * Decodes in two passes. The first reads only the bounds, and non-positive dimensions mean the
   * image could not be read, so null is returned. The second decodes with a sample size that keeps
   * each side roughly under twice 8192.
   */
  public static Bitmap decodeScaledBitmap(Context context, Uri uri)
  {
    if (context == null || uri == null)
      return null;
    android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapLoader.decode(uri, context, options);
    if (options.outWidth <= 0 || options.outHeight <= 0)
    {
      return null;
    } else
    {
      options.inSampleSize = calculateSampleSize(options, 8192, 8192);
      options.inJustDecodeBounds = false;
      return BitmapLoader.decode(uri, context, options);
    }
  }

  /**
   * Halves both sides and adds one to the sample size until both are below twice the limit. For
   * example, 20000x10000 with limit 8192 fails the first check (20000 >= 16384), halves to
   * 10000x5000, and returns 2. If a side reaches 0, the loop stops and returns the current count.
   */
  private static int calculateSampleSize(android.graphics.BitmapFactory.Options options, int maxWidth, int maxHeight)
  {
    int sampleSize = 1;
    int outWidth = options.outWidth;
    int outHeight = options.outHeight;
    do
    {
      if (outHeight < maxHeight * 2 && outWidth < maxWidth * 2)
        return sampleSize;
      outWidth /= 2;
      outHeight /= 2;
      if (outWidth == 0 || outHeight == 0)
        break;
      sampleSize++;
    } while(true);
    return sampleSize;
  }

  /**
   * Builds a 51-byte salt by parsing the 102-character hex literal two digits at a time. It hashes
   * input plus salt with SHA-256 and hex-encodes that digest as 64 lowercase characters. It then
   * hashes that hex text again and returns the second digest as 64 lowercase hex characters. A
   * null input throws NullPointerException. Null is returned only if SHA-256 is unavailable.
   */
  public static String doubleSha256Hex(String in)
  {
    final byte salt[] = new byte[51];

    int pos = 0;
    int i = 0;
    while(i < 102)
    {
      // Combines the high nibble from character i with the low nibble from character i+1 to form
      // one salt byte.
      int j = (Character.digit("4164766572746973696e6735637265656e7361766572357570706f7274734578706572696d656e74616c4d656469615031616e".charAt(i), 16) << 4) | Character.digit("4164766572746973696e6735637265656e7361766572357570706f7274734578706572696d656e74616c4d656469615031616e".charAt(i + 1), 16);
      i += 2;
      salt[pos++] = (byte) (j & 0xff);

    }

    try
    {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(in.getBytes());
      md.update(salt);
      byte secondSha[] = md.digest();
      StringBuilder sb = new StringBuilder();
      byte abyte1[] = secondSha;
      int k = abyte1.length;
      for (int l = 0; l < k; l++)
      {
        byte b = abyte1[l];
        sb.append(String.format("%02x", Integer.valueOf(b & 0xff)));
      }

      md = MessageDigest.getInstance("SHA-256");
      md.update(sb.toString().getBytes());
      secondSha = md.digest();
      sb.setLength(0);
      abyte1 = secondSha;
      k = abyte1.length;
      for (i = 0; i < k; i++)
      {
        byte b = abyte1[i];
        sb.append(String.format("%02x", Integer.valueOf(b & 0xff)));

      }

      return sb.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      return null;
    }
  }

  /**
   * Returns the lowercase hex SHA-256 of text, key and the class key, fed in that order. A null
   * text or key throws NullPointerException.
   */
  public static String sha256WithKey(String text, String key)
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(text.getBytes());
      md.update(key.getBytes());
      md.update(cryptKey);
      byte shaBytes[] = md.digest();
      StringBuilder sb = new StringBuilder();
      byte shaByte[] = shaBytes;
      int j = shaByte.length;
      for (int k = 0; k < j; k++)
      {
        byte b = shaByte[k];
        // Masking with 0xff stops negative bytes from sign-extending, so each byte prints as
        // exactly two hex digits.
        sb.append(String.format("%02x", Integer.valueOf(b & 0xff)));

      }

      return sb.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      return null;
    }
  }

  public ChatUser getDialogUser(long chan_id, int pos, int extra[])
  {
    return engine.dialogUser(chan_id, pos, extra);
  }

  public boolean searchChannels2(String query, int pageNo)
  {
    return engine.searchChannels(query, pageNo);
  }

  public int getDialogUsersCount(long chan_id)
  {
    return engine.dialogUsersCount(chan_id);
  }

  public boolean searchFriends2(String query, int pageNo)
  {
    return engine.searchFriends(query, pageNo);
  }

  public int getDialogsCount()
  {
    return engine.dialogsCount();
  }

  /**
   * A null bitmap is forwarded as null data. If PNG compression fails, the engine is not called at
   * all.
   */
  public void setAvatar2(long file_id, Bitmap avatar)
  {
    if (avatar == null)
    {
      engine.setAvatar(file_id, null);
    } else
    {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      if (avatar.compress(android.graphics.Bitmap.CompressFormat.PNG, 80, os))
      {
        byte bytes[] = os.toByteArray();
        engine.setAvatar(file_id, bytes);
      }
    }
  }

  /**
   * When the caller already holds a complete file of the requested type, the engine is skipped.
   * The file is published directly and the method reports success.
   */
  public boolean downloadFile2(long itemId, int fileType, AttachmentFile file)
  {
    if (file != null && file.isComplete() && file.getType() == fileType)
    {
      Publisher.publish(1020, 17, 0, file);
      return true;
    } else
    {
      return engine.downloadFile(itemId, fileType, file);
    }
  }

  public void setCurrentDialog2(long lastDialogId)
  {
    engine.setCurrentDialog(lastDialogId);
  }

  /**
   * Valid values are 0 to 2, and the default is 1. isDownloadAllowed reads this policy.
   */
  public int getDownloadPolicy()
  {
    return Settings.getInt("Chat.DownloadPolicy", 1);
  }

  /**
   * Clamps the value into 0 to 2 before storing it. For example, 5 is stored as 2 and -3 as 0.
   */
  public void setDownloadPolicy(int policy)
  {
    if (policy < 0)
      policy = 0;
    Settings.putInt("Chat.DownloadPolicy", policy <= 2 ? policy : 2);
  }

  public int getFileState(long messageId)
  {
    return engine.fileState(messageId);
  }

  public void setMqid2(String mqid)
  {
    engine.setMqid(mqid);
  }

  public void filter2(String chatFilter)
  {
    engine.filter(chatFilter);
  }

  public void setupChat2(Resources resources)
  {
    engine.setupChat(resources);
  }

  public final long getFilteredCount()
  {
    return engine.filteredCount();
  }

  /**
   * First waits up to 2000 ms for the engine to load. With a logged-in user id, the check runs
   * immediately on the caller's thread. Otherwise it is queued on the chat thread. There, a login
   * state of 2 returns without ever invoking the callback, so callers must not rely on always
   * receiving one.
   */
  public void checkPushPermission(final PushMessage message, final PushCallback callback)
  {
    engine.waitForLoading(2000);
    if (engine.currentUserId() != 0)
    {
      ChatDialog dialog = engine.dialogById(message.chatId);
      callback.onPushChecked(message, dialog != null && dialog.hasPermissionWriter() && !dialog.isMql5SystemUser());
    } else
    {
      engine.runInChatThread(new Runnable()
      {

        @Override
        public void run()
        {
          if (getLoginState() == 2)
            return;
          ChatDialog dialog = engine.dialogById(message.chatId);
          callback.onPushChecked(message, dialog != null && dialog.hasPermissionWriter() && !dialog.isMql5SystemUser());
        }
      });
    }
  }

  public final ChatMessage getFilteredMessage(long filteredMessageIdx)
  {
    return engine.filteredGet(filteredMessageIdx);
  }

  /**
   * A request is sent only for a dialog whose permissions equal 0, and only while a current user
   * record exists. Otherwise the method returns false without contacting the engine.
   */
  public boolean subscribeToChannel2(ChatDialog channel)
  {
    ChatUser cuser = getCurrentUserCopy();
    if (channel == null || channel.permissions != 0 || cuser == null)
      return false;
    else
      return engine.subscribeToChannel(channel);
  }

  public boolean friendsGet2(int pageNo, int pageSize)
  {
    return engine.friendsGet(pageNo, pageSize);
  }

  public boolean sync2()
  {
    return engine.sync();
  }

  /**
   * Passes the dialog id, so the engine can tie a download to the dialog. The dialog needs either
   * a name or a hash to be looked up.
   */
  public Bitmap getDialogAvatar(ChatDialog dialog, boolean loadOnly)
  {
    if (dialog == null || (TextUtils.isEmpty(dialog.avatar) && dialog.avatarHash == null))
      return null;
    else
      return loadAvatar(dialog.id, dialog.avatar, dialog.avatarHash, loadOnly);
  }

  /**
   * User avatars are keyed by name only. Id 0 and a null hash mean the cache cannot match them by
   * hash.
   */
  public Bitmap getUserAvatar(ChatUser user, boolean loadOnly)
  {
    if (user == null || TextUtils.isEmpty(user.avatar))
      return null;
    else
      return loadAvatar(0, user.avatar, null, loadOnly);
  }

  public long getUnreadTotal()
  {
    return engine.unreadTotal();
  }

  public ChatUser getUserById(long id)
  {
    return engine.userById(id);
  }

  /**
   * Resizes the caller's list to the pending count and copies the references under the lock. A
   * longer list is truncated, and the messages themselves are shared, not cloned.
   */
  public void copyPendingMessages(Vector<ChatMessage> list)
  {
    synchronized (pendingMessages)
    {
      list.setSize(pendingMessages.size());
      for (int i = 0; i < list.size(); i++)
        list.set(i, pendingMessages.get(i));

    }
  }

  /**
   * Non-image messages and null messages return null before reaching the engine.
   */
  public ImageAttachment getImageAttachment(Activity context, ChatMessage message)
  {
    if (message == null || !message.isImage())
      return null;
    else
      return engine.imageAttachment(context, message);
  }

  /**
   * Only an Activity context is accepted. Any other context, including null, yields null.
   */
  public ImageAttachment getAttachment(Context context, ChatMessage msg)
  {
    if (context instanceof Activity)
      return getImageAttachment((Activity) context, msg);
    else
      return null;
  }

  public boolean invite2(ChatDialog chatDialog, ChatUser chatAuthor)
  {
    return engine.invite(chatDialog, chatAuthor);
  }

  public boolean isAvatarInUpload2(long itemId)
  {
    return engine.isAvatarInUpload(itemId);
  }

  public boolean isChatLoaded2(long lastViewChatId)
  {
    return engine.isChatLoaded(lastViewChatId);
  }

  public final int getLastReaded(long lastViewChatId)
  {
    return engine.lastReaded(lastViewChatId);
  }

  public boolean setAccess(ChatDialog dialog, ChatUser chuser, int uid)
  {
    return engine.accessSet(dialog, chuser, uid);
  }

  public boolean listFriends2(String query)
  {
    return engine.listFriends(query);
  }

  /**
   * Replaces the bitmap and loaded flag of the first entry whose hash or key matches. That entry
   * keeps its existing key and hash. If nothing matches, the item is appended, so one avatar known
   * by both name and hash occupies a single slot.
   */
  public void cacheImage(CachedImage item)
  {
    synchronized (imageCache)
    {
      for (int i = 0; i < imageCache.size(); i++)
      {
        CachedImage ci_item = imageCache.get(i);
        if (ci_item != null && ((ci_item.hash != null && Arrays.equals(ci_item.hash, item.hash)) || (!TextUtils.isEmpty(ci_item.key) && ci_item.key.equals(item.key))))
        {
          ci_item.bitmap = item.bitmap;
          ci_item.loaded = item.loaded;
          return;
        }
      }

      imageCache.add(item);
    }
  }

  public boolean loadMessageHistory2(ChatDialog sel)
  {
    return engine.loadMessageHistory(sel);
  }

  /**
   * An empty relativeUrl caches the bitmap in memory only, keyed by hash. Otherwise the bitmap is
   * cached and, when non-null, written as PNG to the path loadAvatar reads. Any exception, for
   * example an I/O failure, returns false; by then the memory cache has already been updated.
   */
  public boolean saveAvatar(String relativeUrl, byte avatarHash[], Bitmap avatar)
  {
    String buffer = cacheDir;
    if (TextUtils.isEmpty(relativeUrl))
    {
      synchronized (imageCache)
      {
        CachedImage item = new CachedImage();
        item.bitmap = avatar;
        item.key = relativeUrl;
        item.hash = avatarHash;
        cacheImage(item);
        return true;
      }

    }
    try
    {
      int slash = relativeUrl.lastIndexOf('/');
      if (slash == -1)
      {
        slash = 0;
      }

      buffer += relativeUrl.substring(slash, relativeUrl.length());
      synchronized (imageCache)
      {
        CachedImage item = new CachedImage();
        item.bitmap = avatar;
        item.key = relativeUrl;
        item.hash = avatarHash;
        cacheImage(item);
        if (!TextUtils.isEmpty(relativeUrl) && avatar != null)
        {
          FileOutputStream fos = new FileOutputStream(buffer);
          // PNG is lossless, so Android ignores the quality value of 100 here.
          avatar.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
          fos.close();
        }
        return true;
      }

    }
    catch (Exception e)
    {
      return false;
    }
  }

  public boolean loadMessageList2(ChatDialog sel)
  {
    return engine.loadMessageList(sel);
  }

  public boolean authFacebook2(String facebookId, String accessToken, String username)
  {
    return engine.authFacebook(facebookId, accessToken, username);
  }

  public boolean login2(String username, String passwordHash)
  {
    return engine.login(username, passwordHash);
  }

  /**
   * When no user record exists, the current login is null and that null is passed to the engine.
   */
  public final int getLoginState()
  {
    return engine.loginState(getCurrentLogin());
  }

  public final boolean logout2()
  {
    return engine.logout();
  }

  /**
   * Policy 1 allows downloads only when the terminal reports connection type 4. Policy 2 always
   * allows them, and policy 0 never does.
   */
  public boolean isDownloadAllowed()
  {
    switch (getDownloadPolicy())
    {
      case 1:
        return TerminalNetwork.networkGetConnectionType() == 4;

      case 2:
        return true;
    }
    return false;
  }

  public long[] getViewIndex(boolean filtred)
  {
    return engine.nativeMkViewIndex(filtred);
  }

  public boolean cancelFile2(long itemId)
  {
    return engine.cancelFile(itemId);
  }

  public final long getMessagesCount(long chatID)
  {
    return engine.messagesCount(chatID);
  }

  public boolean chatClose2(long id)
  {
    return engine.chatClose(id);
  }

  public final ChatMessage getMessage(long chatID, int idx)
  {
    return engine.messagesGet(chatID, idx);
  }

  public boolean chatReopen2(long dialog_id)
  {
    return engine.chatReopen(dialog_id);
  }

  /**
   * Only the user's own messages (mineInt == 1) can be in the list. The first entry with the same
   * id is removed, and an unknown id leaves the list unchanged.
   */
  public void removePendingMessage(ChatMessage itemMessage)
  {
    if (itemMessage == null || itemMessage.mineInt != 1)
      return;
    synchronized (pendingMessages)
    {
      for (int i = 0; i < pendingMessages.size(); i++)
        if (pendingMessages.get(i).id == itemMessage.id)
        {
          pendingMessages.remove(i);
          break;
        }

    }
  }

  public boolean chatUpdate2(long dialog_id, String title, boolean priv, boolean writePermission, String salt, String verifier, String modulo)
  {
    return engine.chatUpdate(dialog_id, title, priv, writePermission, salt, verifier, modulo);
  }

  /**
   * Other messages are ignored, matching the filter in removePendingMessage. The engine is
   * notified after the lock is released.
   */
  public void addPendingMessage(ChatMessage message)
  {
    if (message == null || message.mineInt != 1)
      return;
    synchronized (pendingMessages)
    {
      pendingMessages.add(message);
    }
    engine.onImage();
  }

  public void clearImageCache()
  {
    synchronized (imageCache)
    {
      imageCache.clear();
    }
  }

  public void onStart2()
  {
    engine.onStart();
  }

  /**
   * If PNG compression fails, the buffer stays null and the group is created without an avatar.
   */
  public boolean createGroupChat2(String chatTitle, boolean priv,boolean write_permission,boolean accessAll, long users[], Bitmap avatar)
  {
    byte avBuf[] = null;
    if (avatar != null)
    {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      if (avatar.compress(android.graphics.Bitmap.CompressFormat.PNG, 80, os))
      {
        avBuf = os.toByteArray();
      }
    }
    return engine.createGroupChat(chatTitle, priv, write_permission,accessAll, users, avBuf);
  }

  /**
   * The image cache is shrunk only after the engine has stopped; passing 0 as the byte limit is
   * what the engine receives here.
   */
  public void onStop2()
  {
    engine.onStop();
    engine.shrinkImagesCache(0);
  }

  public final String getCurrentLogin()
  {
    ChatUser user = engine.currentUserRecord();
    if (user == null)
      return null;
    else
      return user.login;
  }

  public ChatDialog openPrivateDialog2(ChatUser user)
  {
    return engine.openPrivateDialog(user);
  }

  public final long getCurrentUserId()
  {
    return engine.currentUserId();
  }

  /**
   * Returns a new ChatUser built from id, login, name and avatar, so changes to it do not touch
   * the engine's own record.
   */
  public final ChatUser getCurrentUserCopy()
  {
    ChatUser user = engine.currentUserRecord();
    if (user == null)
      return null;
    else
      return new ChatUser(user.id, user.login, user.name, user.avatar);
  }

  /**
   * Only the stream is checked here. A missing size, reported as a non-positive value, is rejected
   * in postFile2.
   */
  public boolean postFileFromUri(ChatDialog dialog, Uri uri, Context context)
  {
    if (dialog == null || uri == null || context == null)
      return false;
    FileInputStream stream = BitmapLoader.openStream(uri, context);
    String name = BitmapLoader.getFileName(uri, context);
    long length = BitmapLoader.getFileSize(uri, context);
    String mimeType = BitmapLoader.getMimeType(uri, context);
    if (stream != null)
      return postFile2(dialog, stream, name, mimeType, length);
    else
      return false;
  }

  public boolean deleteDialog2(ChatDialog dialog)
  {
    if (dialog == null)
      return false;
    else
      return engine.deleteDialog(dialog.id);
  }

  /**
   * The send is tracked before validation. The length must fit a positive int because the engine
   * takes an int: 0, negative values and sizes of Integer.MAX_VALUE or more return false.
   */
  public boolean postFile2(ChatDialog dialog, FileInputStream stream, String fname, String mimeType, long length)
  {
    ApiService.trackChatSend();
    if (length <= 0 || length >= Integer.MAX_VALUE)
      return false;
    else
      return engine.postFile(dialog, stream, fname, mimeType, (int) length);
  }

  public boolean postMessage2(ChatDialog dialog,String message)
  {
    ApiService.trackChatSend();
    return engine.postMessage(dialog, message);
  }

  public boolean deleteDialogUser2(ChatDialog dialog,ChatUser chatUser)
  {
    if(dialog == null || chatUser == null)
      return false;
    else
      return engine.deleteDialogUser(dialog.id, chatUser.id);
  }

  public boolean deleteMessage2(ChatDialog dialog, long msgId)
  {
    return engine.deleteMessage(dialog, msgId);
  }

  /**
   * Uses the same precondition as subscribeToChannel2: permissions must equal 0 and a current user
   * record must exist.
   */
  public boolean previewChannel2(ChatDialog channel)
  {
    ChatUser cuser = getCurrentUserCopy();
    if (channel == null || channel.permissions != 0 || cuser == null)
      return false;
    else
      return engine.previewChannel(channel);
  }

  public ChatDialog getDialog(int pos)
  {
    return engine.dialog(pos);
  }

  public void reconnect2()
  {
    engine.reconnect();
  }

  public ChatDialog getDialogById(long dialogId)
  {
    return engine.dialogById(dialogId);
  }

  public boolean register2(String login, String passwordHash)
  {
    return engine.register(login, passwordHash);
  }

  /**
   * A null dialog counts as success, because there is nothing to mark.
   */
  public boolean markDialogAsRead(ChatDialog dialog)
  {
    if (dialog == null)
      return true;
    else
      return engine.dialogMarkAsReaded(dialog.id);
  }

  public boolean registerFacebook2(String facebookId, String accessToken, String username)
  {
    return engine.registerFacebook(facebookId, accessToken, username);
  }

  /**
   * A null dialog is treated as success, the same way as in markDialogAsRead.
   */
  public boolean muteDialog(ChatDialog dialog, boolean mute)
  {
    if (dialog == null)
      return true;
    else
      return engine.dialogMute(dialog.id, mute);
  }

  public String getDialogSubTitle(long dialogId)
  {
    return engine.dialogSubTitle(dialogId);
  }

  public void runInChatThread2(Runnable runnable)
  {
    engine.runInChatThread(runnable);
  }

  public void syncDialogUsers(long dialogId)
  {
    engine.dialogSyncUsers(dialogId);
  }

  /**
   * The engine saves only when the terminal's native library reports it is loaded; otherwise this
   * call does nothing.
   */
  public void saveCaches2()
  {
    if (TerminalNative.isLibraryLoaded())
      engine.saveCaches();
  }

}
