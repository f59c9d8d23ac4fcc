/*
 * Runs the terminal's account-registration flow through one shared instance. It holds the
 * applicant's profile and KYC answers, loads the account groups of candidate servers through
 * AccountsBase, and sends the allocation request. The work is asynchronous and driven by messages:
 * the constructor subscribes four listeners to Publisher, and every state change republishes
 * message 1028 so that views can refresh. Manual flows begin with startDemoAllocation or
 * startRealAllocation and then requestAllocation. Fast allocation begins with startFastAllocation
 * and works through a stack of pending servers; for each one it loads the groups, picks a group
 * automatically and requests an account, until one succeeds or the stack is empty. Group lists are
 * cached per 16-byte server hash together with a version that is sent back with the request, and
 * reset returns everything to IDLE with profile fields reloaded from Settings.
 */
package net.drarefen.transaction.terminal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.drarefen.finteza.Finteza;
import net.drarefen.mql5.ApiService;
import net.drarefen.tools.Checks;
import net.drarefen.tools.Journal;
import net.drarefen.tools.LocaleUtils;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.types.DemoResultRecord;
import net.drarefen.transaction.types.ServerLabelInfo;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;
import net.drarefen.whitelabel.WhiteLabel;

//+------------------------------------------------------------------+
//| Класс посылающий запрос на создание демо-счета                   |
//+------------------------------------------------------------------+
public class RegistrationManager
  {
   // RegistrationState
   public enum RegistrationState
     {
      /**
       * IDLE is the resting state. Apart from the field initializer, state is only ever written by
       * changeState. allocate and callVerifyInfo accept only DEMO_REGISTRATION, REAL_REGISTRATION,
       * AUTO_REGISTRATION and AUTO_ALLOC_ON_SERVER, and requestAllocation accepts only the first
       * two.
       */
      IDLE,
      /**
       * Set by startFastAllocation. While the state is FAST_ALLOC, each message 44 calls
       * tryFastAllocation again with best set to false.
       */
      FAST_ALLOC,
      DEMO_REGISTRATION,
      REAL_REGISTRATION,
      /**
       * Set by tryNextServer each time a pending server is popped. It tells the groups-loaded
       * listener to pick a group and send the request automatically, and it tells the
       * allocation-result listener to leave the state alone.
       */
      AUTO_REGISTRATION,
      ALLOC_ON_SERVER,
      /**
       * Entered through requestAllocation for real registration. After a successful result the
       * allocation-result listener moves on to SEND_REGISTRATION_MAIL when the server asked for
       * verification, and to IDLE otherwise.
       */
      AllOC_PRELIMINARY,
      /**
       * Set by allocate once an automatic request for the popped server has been accepted. Its
       * result message either ends the flow or pops the next pending server.
       */
      AUTO_ALLOC_ON_SERVER,
      SEND_REGISTRATION_MAIL
     }

   //--- public callbacks
   public interface DoneCallback
     {
      /**
       * Called at most once per startFastAllocation, right after the first server's automatic
       * registration has begun; tryFastAllocation drops the stored callback afterwards.
       */
      void onDone();
     }

   //--- public fields
   public static final String[]  SUPPORTED_CURRENCIES= { "EUR", "CHF", "JPY", "GBP" };

   //--- private types
   private interface GroupFilter
     {
      /**
       * True when a group qualifies for automatic selection. findGroupNameByHash tries four such
       * filters in a fixed priority order.
       */
      boolean matches(ServerLabelInfo.Group group);
     }
   //--- ServersGroupsEntry
   private static class ServerGroupsEntry
     {
      /**
       * Cache key compared by content with Arrays.equals. findOrCreateEntry copies the server hash
       * to exactly 16 bytes, padding with zeros or truncating.
       */
      public byte[]               hash;
      /**
       * Groups whose isPreliminary is false. storeGroups always assigns a filtered array here, so
       * a cached entry never holds null in this field.
       */
      public ServerLabelInfo.Group[]   confirmedGroups;
      /**
       * Groups whose isPreliminary is true. getAllPreliminaryGroups joins these lists across all
       * cached servers.
       */
      public ServerLabelInfo.Group[]   preliminaryGroups;
      /**
       * Version number carried by the groups-loaded message. getGroupsVersion returns it, and
       * allocate sends it back with the request.
       */
      public int                  version;
      ServerGroupsEntry()
        {
         confirmedGroups=null;
         preliminaryGroups=null;
         version=0;
        }
     }
   //--- private static vars
   private static RegistrationManager instance=null;
   /**
    * Guards lazy creation in getInstance, so that the constructor and its four subscriptions run
    * only once.
    */
   private static final Object                        instanceLock=new Object();
   /**
    * Used by storeGroups when a loaded group array is null, so the later length check and
    * filtering work on an empty array.
    */
   private static final ServerLabelInfo.Group[]            EMPTY_GROUPS={};
   //--- private fields
   private RegistrationState                           state=RegistrationState.IDLE;
   private String                                      firstName;
   private String                                      lastName;
   private String                                      middleName;
   private String                                      language;
   private String                                      countryCode;
   private String                                      phone;
   private String                                      email;
   /**
    * Passed unchanged to accountsAllocate together with trackingSecondaryId. Only setTrackingIds
    * sets the pair, and reset does not clear it.
    */
   private long                                        trackingId;
   private long                                        trackingSecondaryId;
   // Список доступных серверов
   private ServerRecord[]                              servers;
   // Список серверов, дожидающихся обработки
   private final ArrayList<ServerRecord>               pendingServers=new ArrayList<>(1);
   /**
    * Target of the next allocation. It is replaced by selectServer, tryNextServer and
    * setSelectedServer, and allocate requires it to be non-null with a 16-byte hash and a
    * non-empty company.
    */
   private ServerRecord                                selectedServer=null;
   // Группы пользователя уровня сервера
   private Vector<ServerGroupsEntry>                   groupCache=new Vector<>();
   /**
    * Number of group loads still awaited. loadServers sets it to the list size, selectServer with
    * save false sets it to 1, storeGroups decrements it and publishes message 48 at zero, and
    * resetGroups sets it to zero.
    */
   private int                                         pendingLoads=0;
   // Адресная информация
   private String                                      zip;
   private String                                      stateName;
   /**
    * 0 by default, and still written as GN=0 into the profile, because appendLongParam drops only
    * negative values.
    */
   private int                                         gender=0;
   /**
    * Starts at 1; selectServer replaces it with the first entry of the server's label leverages
    * when there are any. A negative value makes allocate refuse.
    */
   private int                                         leverage=1;
   private int                                         deposit=0;
   /**
    * Must be non-empty for allocate. selectServer clears it when label info exists, and it is then
    * filled by the user or, in automatic mode, by findGroupNameByHash.
    */
   private String                                      selectedGroup;
   /**
    * Used by the two currency filters to prefer groups in this currency. initDefaults replaces it
    * with getDefaultCurrency, which may be empty, and the filters then match only groups whose
    * currency string is equal to it.
    */
   private String                                      currency="USD";
   /**
    * Built by allocate only for a real registration that needs verification; sendRegistrationMail2
    * sends it and always clears it.
    */
   private String                                      mailHtml=null;
   /**
    * JPEG bytes made by setPersonPhoto. They go into the photo payload of non-demo requests and
    * into the registration mail.
    */
   private byte[]                                      personPhoto=null;
   private byte[]                                      addressPhoto=null;
   private String                                      city=null;
   private String                                      address=null;
   private String                                      countryName=null;
   private String                                      nationality=null;
   // Информация для KYC
   private String                                      taxId=null;
   /**
    * Unix time in milliseconds. buildProfileString converts it to 100-nanosecond ticks for the BD
    * field.
    */
   private long                                        birthDate=0;
   /**
    * This field and the choice fields that follow are 1-based, with 0 meaning unset;
    * buildProfileString subtracts 1 and omits the resulting -1.
    */
   private int                                         employment=0;
   private int                                         industry=0;
   private int                                         incomeSource=0;
   private int                                         education=0;
   private long                                        annualIncome=0;
   private long                                        netWorth=0;
   private long                                        annualDeposit=0;
   private int                                         forexExperience=0;
   private int                                         cfdExperience=0;
   private int                                         futuresExperience=0;
   private int                                         stocksExperience=0;
   /**
    * True once accountsAllocate has accepted a request. It blocks a second request until the
    * allocation-result listener or reset clears it.
    */
   private boolean                                     allocated=false;
   /**
    * Set by allocate when accountsAllocate returned 2. It decides whether a successful preliminary
    * allocation goes on to send the registration mail.
    */
   private boolean                                     verificationRequired=true;
   /**
    * Code from the last allocation-result message. It goes back to 0 on reset, on cancelAllocation
    * and after each newly accepted request.
    */
   private int                                         lastResult=0;
   /**
    * Read from AccountsBase only when the result code is 0. sendRegistrationMail2 uses its login,
    * and getAllocationResult exposes it.
    */
   private DemoResultRecord                            allocationResult=null;
   //--- fast allocation done callback
   private DoneCallback                                pendingCallback=null;
   //--- fast allocation
   private final MessageHandler                        fastAllocListener=new MessageHandler()
   {
   @Override
   public void onMessage(int msgId,int index,Object data)
     {
      // Reacts only while fast allocation is pending. Passing false means that a second answer of
      // "labels not ready" goes ahead with the servers available, instead of requesting the labels
      // yet again.
      if((state==RegistrationState.FAST_ALLOC))
         tryFastAllocation(false);
     }
   };
   //--- groups loaded
   private final MessageHandler                        groupsLoadedListener=new MessageHandler()
   {
   //+------------------------------------------------------------------+
   //| Находит или создаёт запись в групповом кэше для отмеченного сервера
   //+------------------------------------------------------------------+
   private ServerGroupsEntry findOrCreateEntry(Vector<ServerGroupsEntry> cache,byte[] server)
     {
      ServerGroupsEntry entry;
      // Linear search by hash content, so two distinct arrays holding the same bytes find the same
      // entry.
      for(int i=0;i<cache.size();i++)
        {
         entry=cache.get(i);
         if(Arrays.equals(entry.hash,server))
            return entry;
        }
      // No entry for this hash yet, so an empty one is appended; storeGroups fills both lists and
      // the version right after.
      entry = new ServerGroupsEntry();
      entry.hash = Arrays.copyOf(server,16);
      cache.add(entry);
      return entry;
     }
   //+------------------------------------------------------------------+
   //| Получает хеш сервера по индексу в массиве серверов
   //+------------------------------------------------------------------+
   private byte[] serverHashFrom(ServerRecord[] servers,int serverIndexOrHash)
     {
      // Если индекс находится в рамки массива серверов, возвращаем его как хеш
      if(servers==null)
         return null;
      // The index must lie within the current servers array. A null array or an index outside it
      // yields null, and storeGroups then returns without touching the cache or pendingLoads.
      if(serverIndexOrHash < 0 || serverIndexOrHash >= servers.length)
         return null;
      return servers[serverIndexOrHash].hash;
     }
   //+------------------------------------------------------------------+
   //| Сохраняет полученные группы для конкретного сервера
   //+------------------------------------------------------------------+
   private void storeGroups(byte[] server,ServerLabelInfo.Group[] groups,int version)
     {
      // Nothing is cached for an unknown server, and the outstanding-load count is left unchanged.
      if(server==null)
         return;
      ServerGroupsEntry entry;
      if(groups==null)
         groups=EMPTY_GROUPS;
      if(groups.length==0)
        {
         // An empty result falls back to the groups in the server's label info from ServersBase,
         // so a server that reported no groups can still offer its label groups.
         ServerLabelInfo labelInfo=ServersBase.getInstance().getLabelInfo(server);
         if(labelInfo!=null && labelInfo.groups!=null)
            groups=labelInfo.groups;
        }
      entry=findOrCreateEntry(groupCache,server);
      // Both lists come from one source, split by the preliminary flag; storing the same server
      // again overwrites its earlier lists and version.
      entry.confirmedGroups=filterGroups(groups,true);
      entry.preliminaryGroups=filterGroups(groups,false);
      entry.version=version;
      // Each stored result counts down the outstanding loads. For example, loadServers with three
      // servers sets the count to 3, and only the third storeGroups call publishes message 48.
      pendingLoads--;
      if(pendingLoads==0)
        {
         // The first argument is 1 when any cached server has preliminary groups and 0 otherwise;
         // updateServers publishes the same flag for an unchanged server list.
         Publisher.publish(48,hasPreliminaryGroups() ? 1 : 0,0);
        }
     }

   //---
   @Override
   public void onMessage(int serverIndex,int version,Object data)
     {
      // The message index is a position in servers and is turned back into a hash. Data that is
      // not a group array is not stored, but the automatic-registration check below still runs.
      if(data instanceof ServerLabelInfo.Group[])
         storeGroups(serverHashFrom(servers,serverIndex),(ServerLabelInfo.Group[])data,version);
      if((state==RegistrationState.AUTO_REGISTRATION))
        {
         // In automatic mode the group is chosen without user input from the selected server's
         // confirmed groups. If none fits, selectedGroup stays null and allocate refuses.
         selectedGroup=findGroupNameByHash(selectedServer.hash);
         // When allocate refuses, the next pending server is popped; its group load brings control
         // back to this listener with a new selectedServer.
         if(!allocate(RegistrationState.AUTO_ALLOC_ON_SERVER))
            tryNextServer();
        }
      // Sent after every group message so that views refresh even when the state has not changed.
      Publisher.publish(1028);
     }
   };
   //+------------------------------------------------------------------+
   private String findGroupNameByHash(byte[] groupHash)
     {
      String          name;
      ServerGroupsEntry serversGroupEntry;
      ServerLabelInfo.Group[] groups;
      int             i,g;
      GroupFilter     filters[];
      // A cache that has no entry for the hash, or whose matching entry yields no group, returns
      // null.
      if(groupCache==null)
         return(null);
      for(i=0;i<groupCache.size();i++)
        {
         serversGroupEntry=groupCache.get(i);
         if(Arrays.equals(serversGroupEntry.hash,groupHash))
           {
            // Priority order: a hedging group in the chosen currency, then any hedging group, then
            // a non-hedging group in the currency, then any non-hedging group; each filter
            // excludes confirmation groups. Example with currency USD and groups [A non-hedging
            // USD, B hedging EUR]: the first filter finds nothing, the second finds B, so B is
            // returned.
            filters=new GroupFilter[] { hedgeCurrencyGroupFilter,hedgeGroupFilter, currencyGroupFilter,groupFilter };
            for(g=0; g<filters.length; g++)
              {
               groups=serversGroupEntry.confirmedGroups;
               name=findFirstGroupName(groups,filters[g]);
               if(name!=null)
                  return(name);
              }
           }
        }
      return(null);
     }
   //+------------------------------------------------------------------+
   //| Allocation result listener                                       |
   //+------------------------------------------------------------------+
   private final MessageHandler                        allocationResultListener=new MessageHandler()
   {
   @Override
   public void onMessage(int result,int param,Object data)
     {
      boolean          success;
      success=false;
      // A result message ends the outstanding request, so allocated is cleared whatever the
      // outcome and allocate may be called again.
      allocated=false;
      lastResult=result;
      // Получаем данные авторизация
      allocationResult=result==0 ? AccountsBase.getInstance().accountsAllocationResult() : null;
      //--- check result
      success=result==0 && allocationResult!=null && allocationResult.login>0;
      // On failure the preliminary flow goes straight to IDLE. Other flows first try the next
      // pending server and go IDLE only when the stack is empty; because of short-circuit
      // evaluation, tryNextServer runs only outside the preliminary state.
      if(!success && (state==RegistrationState.AllOC_PRELIMINARY || !tryNextServer()))
         changeState(RegistrationState.IDLE);
      //--- fill Finteza company
      if(success)
        {
         if(selectedServer!=null)
            Finteza.setCompany(selectedServer.company,selectedServer.website);
         // A successful preliminary allocation reports a different tracking event from demo and
         // automatic allocations.
         if(state!=RegistrationState.AllOC_PRELIMINARY)
           {
            ApiService.trackAccountDemo();
           }
         else
           {
            ApiService.trackAccountPreliminary();
           }
        }
      //--- change state
      if(state==RegistrationState.AUTO_REGISTRATION)
         return;
      // Final state: a non-preliminary flow ends in IDLE; a preliminary flow goes to
      // SEND_REGISTRATION_MAIL when verification was required and to IDLE otherwise. A failed
      // preliminary flow is already IDLE and falls into the first branch.
      if(state!=RegistrationState.AllOC_PRELIMINARY)
         changeState(RegistrationState.IDLE);
      else if(verificationRequired)
         changeState(RegistrationState.SEND_REGISTRATION_MAIL);
      else
         changeState(RegistrationState.IDLE);
     }
   };

   // mail sent listener
   private final MessageHandler                        mailSentListener = new MessageHandler()
   {
   @Override
   public void onMessage(int msgId,int index,Object data)
     {
      // Only message id 4 on this topic, and only while waiting to send the mail, triggers
      // sending; every other message is ignored.
      if( msgId==4 && state==RegistrationState.SEND_REGISTRATION_MAIL)
         sendRegistrationMail2();
     }
   };
   // групповой фильтр по используемой валюте
   GroupFilter currencyGroupFilter = new GroupFilter()
     {
      public boolean matches(ServerLabelInfo.Group group)
        {
         // Non-hedging, non-confirmation group whose currency equals the current currency field;
         // the field is read at call time, so later changes to currency take effect.
         return group != null && group.name!=null && !group.isHedge()
                && TextUtils.equals(group.currency, currency) && !group.isConfirmationGroup();
        }
     };
   GroupFilter groupFilter = new GroupFilter()
     {
      public boolean matches(ServerLabelInfo.Group group)
        {
         // Fallback used last: any named non-hedging group that is not a confirmation group,
         // whatever its currency.
         return group != null && group.name!=null && !group.isHedge() && !group.isConfirmationGroup();
        }
     };
   GroupFilter hedgeCurrencyGroupFilter = new GroupFilter()
     {
      public boolean matches(ServerLabelInfo.Group group)
        {
         // Highest priority: a named hedging group in the current currency that is not a
         // confirmation group.
         return group != null && group.name!=null && group.isHedge()
                && TextUtils.equals(group.currency,currency) && !group.isConfirmationGroup();
        }
     };
   GroupFilter hedgeGroupFilter = new GroupFilter()
     {
      public boolean matches(ServerLabelInfo.Group group)
        {
         // Second priority: any named hedging group that is not a confirmation group.
         return group != null && group.name!=null && group.isHedge() && !group.isConfirmationGroup();
        }
     };
   //--- private constructor
   private RegistrationManager()
     {
      // reset runs before subscribing, so the initial profile and IDLE state come from Settings;
      // reset itself already publishes message 1028.
      reset();
      //--- subscribe to notifications
      Publisher.subscribe((short)44,fastAllocListener);
      Publisher.subscribe((short)46,groupsLoadedListener);
      Publisher.subscribe((short)22,allocationResultListener);
      Publisher.subscribe((short)1,mailSentListener);
     }

   //+------------------------------------------------------------------+
   //| Finds account name in device                                     |
   //+------------------------------------------------------------------+
   public static String getGoogleAccountName(Context context,String defaultName)
     {
      Account defaultEmail = null;
      String  accountName = null;
      //--- check context
      if(context!=null)
        {
         //--- check account
         AccountManager acctManager = AccountManager.get(context);
         if(acctManager!=null)
           {
            //--- get acounts
            Account[] accounts = acctManager.getAccountsByType("com.google");
            // Only accounts of the platform's Google account type are considered; a null context,
            // a missing AccountManager or no accounts at all yields defaultName.
            if(accounts!=null && accounts.length>0)
              {
               //--- search valid account
               for(Account account: accounts)
                 {
                  // The first account with a non-empty name wins, and later accounts are not
                  // examined.
                  if(account.name!=null && !account.name.isEmpty())
                    {
                     defaultEmail = account;
                     accountName = account.name;
                     break;
                    }
                 }
               //--- set it
               if(defaultEmail!=null)
                 {
                  accountName = defaultEmail.name;
                 }
              }
           }
        }
      //--- default
      if(accountName==null)
         return(defaultName);
      //--- exit
      return(accountName);
     }
   
   /**
    * Replaces the server list whose groups are being loaded. The count is set before loading
    * starts so that each group message arriving through storeGroups can decrement it.
    */
   private void loadServers(List<ServerRecord> servers)
     {
      // Устанавливаем количество подключений
      pendingLoads=servers.size();      
      // Buffer server list
      this.servers = new ServerRecord[servers.size()];
      // The cache is cleared so that entries from a previous list cannot answer lookups for the
      // new one.
      groupCache.clear();
      for(int i=0;i<servers.size();i++)
        {
         this.servers[i] = servers.get(i);
        }
      // Start loading groups of all servers
      AccountsBase.getInstance().accountsLoadGroups(servers,3);
     }
   //+------------------------------------------------------------------+
   //| Gets phone number of device                                      |
   //+------------------------------------------------------------------+
   public static String getPhoneNumber(Context context,String defaultNumber)
     {
      // Starts empty, so a failing lookup falls through to the default.
      String phoneNumber  = "";
      TelephonyManager systemService;
      //--- check context
      systemService = null;
      if(context!=null)
        {
         //--- get system service
         systemService = (TelephonyManager)context.getSystemService("phone");
        }
      //--- check result
      if(systemService!=null)
        {
         //--- query phone number (exception safe operation)
         try
           {
            // getLine1Number can throw, for example a SecurityException when the phone permission
            // is missing. Catching Throwable turns any failure into the default number.
            phoneNumber=systemService.getLine1Number();
           }
         catch(Throwable e) { }
         //--- check number
         if(!TextUtils.isEmpty(phoneNumber))
            return(phoneNumber);
        }
      //--- default
      return(defaultNumber);
     }
   //+------------------------------------------------------------------+
   //| Reset groups information                                         |
   //+------------------------------------------------------------------+
   private void resetGroups()
     {
      //--- clear all
      AccountsBase.getInstance().accountsLoadGroupsCancel();
      // After the platform load is cancelled the cache is emptied, and servers becomes null so
      // that serverHashFrom yields null and a group message arriving later is not stored.
      groupCache.clear();
      servers=null;
      pendingLoads=0;
     }
   /**
    * Concatenates one chunk per non-null photo in the layout of writePhotoChunk. With both photos
    * null the result is an empty array, an IOException yields null, and allocate passes either
    * value on.
    */
   private byte[] buildPhotoPayload()
     {
      ByteArrayOutputStream payloadBuffer = new ByteArrayOutputStream();
      DataOutputStream      payloadStream = new DataOutputStream(payloadBuffer);
      //--- write person and address photos
      try
        {
         // The person chunk comes first and the address chunk second; each carries a file name
         // made from the first and last name.
         writePhotoChunk(payloadStream, (byte)0x5B, firstName + " " + lastName + ".Person.jpg", personPhoto);
         writePhotoChunk(payloadStream, (byte)0x5C, firstName + " " + lastName + ".Address.jpg", addressPhoto);
        }
      catch(IOException e)
        {
         return(null);
        }
      //--- return current bytes
      return payloadBuffer.toByteArray();
     }
   //+------------------------------------------------------------------+
   //| load saved data                                                  |
   //+------------------------------------------------------------------+
   private void loadSettings(boolean clear)
     {
      //--- load from settings
      firstName=Settings.getString("name",clear ? null : firstName);
      // Together with firstName above, each field is reloaded from Settings. With clear set to
      // true the fallback is null or 0, so unsaved fields are wiped; with false the current value
      // is the fallback, so only stored keys override it. currency, countryCode, nationality,
      // leverage, deposit and selectedGroup are not touched.
      middleName=Settings.getString("middle_name", clear ? null : middleName);
      lastName=Settings.getString("last_name",clear ? null : lastName);
      language=Settings.getString("language",clear ? null : language);
      gender=Settings.getInt("gender",clear ? 0 : gender);
      phone=Settings.getString("phone",clear ? null : phone);
      email=Settings.getString("email",clear ? null : email);
      zip=Settings.getString("zip",clear ? null : zip);
      stateName=Settings.getString("state_name",clear ? null : stateName);
      //---
      birthDate=Settings.getLong("birth_date",clear ? 0L : birthDate);
      city=Settings.getString("city",clear ? null : city);
      address=Settings.getString("address",clear ? null : address);
      countryName=Settings.getString("country",clear ? null : countryName);
      taxId=Settings.getString("tax_id",clear ? null : taxId);
      //---
      employment=Settings.getInt("employment",clear ? 0 : employment);
      industry=Settings.getInt("industry",clear ? 0 : industry);
      education=Settings.getInt("education",clear ? 0 : education);
      incomeSource=Settings.getInt("income_source",clear ? 0 : incomeSource);
      annualIncome=Settings.getLong("annual_income",clear ? 0L : annualIncome);
      netWorth=Settings.getLong("net_worth",clear ? 0L : netWorth);
      annualDeposit=Settings.getLong("annual_deposit",clear ? 0L : annualDeposit);
      forexExperience=Settings.getInt("forex_experience", clear ? 0 : forexExperience);
      cfdExperience=Settings.getInt("cfd_experience",clear ? 0 : cfdExperience);
      futuresExperience=Settings.getInt("futures_experience",clear ? 0 : futuresExperience);
      stocksExperience=Settings.getInt("stocks_experience",clear ? 0 : stocksExperience);
     }
   //+------------------------------------------------------------------+
   //| Finds server group by server and confirmed                       |
   //+------------------------------------------------------------------+
   private ServerLabelInfo.Group findGroup(byte[] serverHash,String groupName,boolean confirmed)
     {
      // Looks in the cache entry whose hash equals serverHash, in either its confirmed or its
      // preliminary list, for the first group whose name equals groupName. TextUtils.equals makes
      // a null groupName match only a group with a null name.
      ServerLabelInfo.Group  grp;
      ServerLabelInfo.Group[] groups;
      //--- disabled
      if(groupCache==null || serverHash==null)
         return(null);
      //--- enum servers to find the group
      for(int i=0;i<groupCache.size();i++)
        {
         ServerGroupsEntry serversGroupEntry=groupCache.get(i);
         //--- check entry
         if(serversGroupEntry==null || !Arrays.equals(serversGroupEntry.hash,serverHash))
            continue;
         // The confirmed flag picks which of the two filtered lists is searched; allocate asks for
         // the preliminary list when checking documents for real registration.
         groups=confirmed ? serversGroupEntry.confirmedGroups : serversGroupEntry.preliminaryGroups;
         if(groups==null)
            continue;
         //--- find group in list
         for(int j=0;j<groups.length;j++)
           {
            //--- check name
            if(groups[j]==null || !TextUtils.equals(groups[j].name,groupName))
               continue;
            // The first group with an equal name is returned, even if a later cache entry also
            // holds a group with that name.
            return groups[j];
           }
        }
      //--- return chosen group
      return(null);
     }
   // Пытаемся получить следующий сервер из списка
   private boolean tryNextServer()
     {
      // Если нужных серверов для авторизации нет
      if(pendingServers.size()==0)
         return(false);
      // fill next pending server
      selectedServer=pendingServers.get(pendingServers.size()-1);
      // Servers are popped from the end, so the stack works last in, first out. Example:
      // tryFastAllocation builds [D, B, A] from demo server D and partner list [A, B], and the
      // servers are tried as A, then B, then D.
      pendingServers.remove(pendingServers.size()-1);

      // Try to allocate on server - load saved registration settings
      loadSettings(false);
      //--- Do allocation
      changeState(RegistrationState.AUTO_REGISTRATION);
      // With save false, only this server's groups are reloaded; the groups-loaded listener then
      // picks a group and calls allocate.
      selectServer(selectedServer,false);
      return(true);
     }
   //+------------------------------------------------------------------+
   private String findFirstGroupName(ServerLabelInfo.Group[] groups,GroupFilter filter)
     {
      // Returns the name of the first group, in array order, that the filter accepts, or null when
      // none does; the array must not be null.
      for(ServerLabelInfo.Group group:groups)
        {
         if(filter.matches(group))
            return(group.name);
        }
      return(null);
     }
   // Sending registration mail
   private void sendRegistrationMail2()
     {
      // Guards against a mail message that arrives after the state has moved on.
      if(state != RegistrationState.SEND_REGISTRATION_MAIL)
         return;
      // send registration mail
      if(allocationResult != null && !TextUtils.isEmpty(mailHtml))
        {
         AccountsBase accountsBase = AccountsBase.getInstance();
         accountsBase.sendRegistrationMail(mailHtml,allocationResult.login,personPhoto,addressPhoto);
        }
      // clean up resources
      mailHtml = null;
      // The HTML is dropped and the state returns to IDLE even when nothing was sent because the
      // result or the HTML was missing.
      changeState(RegistrationState.IDLE);
     }
   //+------------------------------------------------------------------+
   //| Joins two parts of name with separator                           |
   //+------------------------------------------------------------------+
   private String joinName(String first,String separator,String last)
     {
      // Example: ("Ann", " ", null) gives "Ann", and ("Ann", " ", "Lee") gives "Ann Lee".
      if(last==null)
         return(first);
      return(first + separator + last);
     }
   //+------------------------------------------------------------------+
   //| Returns supported currency of current locale or empty string     |
   //+------------------------------------------------------------------+
   public static String getDefaultCurrency()
     {
      String currency;
      try
        {
         // Example: a locale with country FR gives "EUR", which is returned; one with country US
         // gives "USD", which is not in the list, so "" is returned. Currency.getInstance throws
         // IllegalArgumentException for a locale without a supported country and can return null
         // for a country without a currency, which ends in the NullPointerException catch.
         currency=Currency.getInstance(LocaleUtils.getLocale()).getCurrencyCode();
         for(int i=0; i<SUPPORTED_CURRENCIES.length; i++)
            if(TextUtils.equals(currency,SUPPORTED_CURRENCIES[i]))
               return(currency);
        }
      catch(IllegalArgumentException e) { }
      catch(NullPointerException e) { }
//---
      return("");
     }
   //--- public methods
   //+------------------------------------------------------------------+
   //| Returns singleton instance
   //+------------------------------------------------------------------+
   public static RegistrationManager getInstance()
     {
      // Concurrent first callers are serialized, so all of them receive the same instance.
      synchronized(instanceLock)
        {
         if(instance==null)
            instance = new RegistrationManager();
         return(instance);
        }
     }
   //+------------------------------------------------------------------+
   //| Changes current state to specified one                           |
   //+------------------------------------------------------------------+
   private void changeState(RegistrationState newState)
     {
      // The state is assigned before message 1028 is published, so listeners of that message read
      // the new value.
      Checks.verify();
      //--- move to a new state
      state=newState;
      //--- send change notification
      Publisher.publish(1028);
     }
   //+------------------------------------------------------------------+
   //| Returns formatted device information                             |
   //+------------------------------------------------------------------+
   private String buildDeviceInfo(int limit)
     {
      // Format: "Android <release>, <brand> <device> (<display>)", built from the Build fields.
      StringBuilder info = new StringBuilder();
      //---
      info.append("Android ")
      .append(Build.VERSION.RELEASE).append(", ")
      .append(Build.BRAND)
      .append(" ").append(Build.DEVICE)
      .append(" ").append("(")
      .append(Build.DISPLAY).append(")");
      // StringBuilder.setLength makes the result exactly limit characters: longer text is cut and
      // shorter text is padded with NUL characters. allocate and callVerifyInfo pass 62.
      info.setLength(limit);
      //---
      return(info.toString());
     }
   //+------------------------------------------------------------------+
   //| Selects server from the list of servers                          |
   //+------------------------------------------------------------------+
   private void selectServer(ServerRecord server,boolean save)
     {
      // Выбираем нужное подключение
      ServerLabelInfo labelInfo;
      // The server is selected even when no label info is found; in that case deposit, leverage
      // and selectedGroup keep their values.
      selectedServer=server;
      labelInfo=ServersBase.getInstance().getLabelInfo(server.hash);
      // Сохраняем информацию о подключение
      if(labelInfo != null)
        {
         // The label's deposit and first leverage become the request defaults, and the group name
         // is cleared because it belonged to the previous server.
         deposit=labelInfo.deposit;
         if(labelInfo.leverages!=null && labelInfo.leverages.length>0)
            leverage=labelInfo.leverages[0];
         selectedGroup=null;
        }
      // Загружаем список групп сервера
      if(!save)
        {
         // Clear server groups
         groupCache.clear();
         // With save false the server list shrinks to this single server, so index 0 in the
         // groups-loaded message maps back to its hash, and exactly one load is awaited.
         servers=new ServerRecord[1];
         servers[0]=server;
         pendingLoads=1;
         AccountsBase.getInstance().accountsLoadGroups(server.hash);
        }
     }
   //+------------------------------------------------------------------+
   //| Filters groups by preliminary flag                               |
   //+------------------------------------------------------------------+
   private static ServerLabelInfo.Group[] filterGroups(ServerLabelInfo.Group[] source,boolean confirmed)
     {
      //--- copy matching groups
      LinkedList<ServerLabelInfo.Group> dst=new LinkedList<>();
      // A group is kept when isPreliminary differs from confirmed. Example: for [P preliminary, C
      // not preliminary], confirmed true gives [C] and false gives [P]; null entries are always
      // dropped.
      for(ServerLabelInfo.Group aSource:source)
        {
         if(aSource==null || aSource.isPreliminary()==confirmed)
            continue;
         dst.add(aSource);
        }
      //--- convert to an array
      return dst.toArray(new ServerLabelInfo.Group[0]);
     }
   //+------------------------------------------------------------------+
   //| Tries start fast allocation                                      |
   //+------------------------------------------------------------------+
   private boolean tryFastAllocation(boolean best)
     {
      ArrayList<ServerRecord> demoServers;
      ArrayList<ServerRecord> checked;
      // Если приложение не является white label
      if(!WhiteLabel.isWhiteLabel())
        {
         // starts next startup step
         ApiService.getInstance().dispatchStartupStep();
         // Outside white-label builds, fast allocation is not attempted: the startup sequence
         // moves on and false is returned with the state unchanged.
         return(false);
        }
      // Получаем список наилучших серверов для регистрации
      ServersBase serversBase;
      serversBase=ServersBase.getInstance();
      //--- handle best demo server
      demoServers=new ArrayList<>(1);
      // Proceeds only when the fixed demo label filter returns exactly one non-null server;
      // otherwise it returns false and leaves the state and pending stack as they were.
      if(serversBase.filter("MetaQuotes-Demo",demoServers,true) && demoServers.size()==1 && demoServers.get(0)!=null)
        {
         // Если выбрали подходящий сервер
         pendingServers.clear();
         // The demo server is pushed first, so it sits at the bottom of the stack and is tried
         // only after every partner server.
         pendingServers.add(demoServers.get(0));
         //--- handle other partner demos
         checked=new ArrayList<>();
         // Если список партнеров
         if(ServersBase.getPreferentialLabels()!=null)
           {
            // Добавляем наилучший сервер с партнером для демо
            if(serversBase.filter(null,checked,true) && !checked.isEmpty())
              {
               // Other partner demos add copy to pending servers in reverse order
               for(int i=checked.size()-1;i>=0;i--)
                  if(checked.get(i)!=null)
                     pendingServers.add(checked.get(i));
              }
            // Partner demos are not yet ready - return to this task later
            else if(best)
              {
               // Partner labels are not ready and this is the first attempt. The last-update time
               // is reset to 0 and the labels are reloaded, and fast allocation waits for message
               // 44, which calls back with best set to false.
               Journal.debug("Favorites: waiting for labels");
               // Try to load new white labels ======
               Settings.putLong("WhiteLabels.LastUpdate", 0L);
               ApiService.loadWhiteLabels(true, true);
               return(false);
              }
           }
         // Старт авторизации
         if(!tryNextServer())
           {
            // Cancel all current processes and leave all pending servers
            Journal.debug("Favorites: waiting for labels - still no valid servers, give up");
            // If no server could be started, the whole session is reset to IDLE with an empty
            // stack.
            reset();
            return(false);
           }
         // Allocation started - notify callback once
         if(pendingCallback!=null)
           {
            // Notified once, as soon as the first automatic attempt has begun, not when an account
            // has been allocated.
            pendingCallback.onDone();
            pendingCallback=null;
           }
         return(true);
        }
      return(false);
     }
   // Заполнение профиля значениями по умолчанию
   private void initDefaults(Context context)
     {
      // These defaults satisfy the non-empty checks in allocate for name, email and phone;
      // tryNextServer then lets saved Settings values override them.
      firstName="MetaTrader 5 Android Demo";
      email=getGoogleAccountName(context,"autologin@company.com");
      phone=getPhoneNumber(context," - ");
      currency=getDefaultCurrency();
     }
   //+------------------------------------------------------------------+
   //| Builds user profile                                              |
   //+------------------------------------------------------------------+
   private String buildProfileString()
     {
      // The birth date becomes 100-nanosecond ticks from an epoch lying 11644473600 seconds before
      // the Unix epoch; the variable holds seconds until it is multiplied by 10000000. Example:
      // birthDate 86400000 gives 86400 + 11644473600 = 11644560000 seconds, then
      // 116445600000000000 ticks. birthDate 0 still yields a positive value, so BD is always
      // written.
      long           time100nsFrom1601;
      long           zeroBasedEmployment;
      long           zeroBasedIndustry;
      long           zeroBasedEducation;
      long           zeroBasedIncome;
      long           zreoBasedExamples[];
      StringBuilder  profile;
      // milliseconds to seconds since 1601
      time100nsFrom1601 = (this.birthDate / 1000) + 11644473600L;
      // seconds to 100-nanosecond intervals
      time100nsFrom1601 *= 10000000;
      // The profile is a '|'-separated list of NAME=value pairs; empty strings and negative
      // numbers are left out, so the order of the calls fixes the order of the pairs.
      profile = new StringBuilder();
      //--- make all fields
      appendStringParam(profile,"FN",   this.firstName);
      appendStringParam(profile,"SN",   this.lastName);
      appendStringParam(profile,"MN",   this.middleName);
      appendStringParam(profile,"LN",   this.language);
      appendStringParam(profile,"CT",   this.countryCode);
      appendStringParam(profile,"TX",   this.taxId);
      appendLongParam(profile,"GN",     this.gender);
      appendLongParam(profile,"BD",     time100nsFrom1601);
      //--- make other
      zeroBasedEmployment = this.employment - 1;
      appendLongParam(profile,"EM",zeroBasedEmployment);
      zeroBasedIndustry = this.industry - 1;
      appendLongParam(profile,"IN",zeroBasedIndustry);
      zeroBasedEducation = this.education - 1;
      appendLongParam(profile,"ED",zeroBasedEducation);
      zeroBasedIncome = this.incomeSource - 1;
      appendLongParam(profile, "WE", zeroBasedIncome);
      appendLongParam(profile, "AI", this.annualIncome);
      appendLongParam(profile, "NW", this.netWorth);
      appendLongParam(profile, "AD", this.annualDeposit);
      //--- make experience
      zreoBasedExamples     = new long[] { this.forexExperience, this.cfdExperience, this.futuresExperience, this.stocksExperience };
      // The same 1-based to 0-based shift applies to the four experience answers, so an unanswered
      // one is omitted from the profile.
      zreoBasedExamples[0] -= 1;
      zreoBasedExamples[1] -= 1;
      zreoBasedExamples[2] -= 1;
      zreoBasedExamples[3] -= 1;
      appendLongParam(profile,"EXX",zreoBasedExamples[0]);
      appendLongParam(profile,"EXC",zreoBasedExamples[1]);
      appendLongParam(profile,"EXF",zreoBasedExamples[2]);
      appendLongParam(profile,"EXS",zreoBasedExamples[3]);
      //--- return the string
      return(profile.toString());
     }
   //+------------------------------------------------------------------+
   //| Checks whether any server has preliminary groups                 |
   //+------------------------------------------------------------------+
   private boolean hasPreliminaryGroups()
     {
      ServerGroupsEntry serversGroupEntry;
      // True as soon as any cached server has a non-empty preliminary list; this is the flag sent
      // with message 48.
      for(int i=0;i<groupCache.size();i++)
        {
         serversGroupEntry=groupCache.get(i);
         // If have valid groups
         if(serversGroupEntry!=null && serversGroupEntry.preliminaryGroups!=null && serversGroupEntry.preliminaryGroups.length>0)
            return(true);
        }
      return(false);
     }
   //+------------------------------------------------------------------+
   //| Makes key-value pair                                             |
   //+------------------------------------------------------------------+
   private void appendLongParam(StringBuilder profile,String name,long value)
     {
      // Negative values are skipped; the separator is added only when something is already
      // written. Example: with "FN=Ann" already present, appending GN with 1 gives "FN=Ann|GN=1".
      if(value<0)
         return;
      //---
      if(profile.length()!=0)
         profile.append('|');
      //---
      profile.append(name);
      profile.append('=');
      profile.append(value);
     }
   //+------------------------------------------------------------------+
   //| Sends account allocation request                                 |
   //+------------------------------------------------------------------+
   private boolean allocate(RegistrationState newState)
     {
      // Sends the allocation request and, only if AccountsBase accepts it, moves to newState.
      // Every refusal returns false and leaves the state unchanged, so callers such as the
      // groups-loaded listener can fall back to the next server.
      AccountsBase        accountsBase;
      int                 result;
      String              fullName;
      String              device;
      String              campaign;
      String              leadSource;
      String              profile;
      String              countryName;
      byte[]              photo;
      int                 groupsVersion;
      //--- check state
      if((state != RegistrationState.DEMO_REGISTRATION)  && (state != RegistrationState.REAL_REGISTRATION) &&
            (state != RegistrationState.AUTO_REGISTRATION) && (state != RegistrationState.AUTO_ALLOC_ON_SERVER) || (allocated))
         return(false);
      //--- check parameters
      accountsBase=AccountsBase.getInstance();
      // Required: a selected server with a 16-byte hash and a non-empty company, non-negative
      // leverage and deposit, and non-empty first name, email, phone and group.
      if((selectedServer == null) || (selectedServer.hash.length != 0x10) || (leverage < 0) || (deposit < 0) || (TextUtils.isEmpty(firstName)) || (TextUtils.isEmpty(email)) ||
            (TextUtils.isEmpty(phone) || (TextUtils.isEmpty(selectedGroup))  || (TextUtils.isEmpty(selectedServer.company))))
         return(false);
      //--- KYC check
      if(state==RegistrationState.REAL_REGISTRATION)
        {
         // For real registration the chosen group is looked up among the server's preliminary
         // groups. Both photos are required only when the group is found and requires documents; a
         // group that is not found does not block the request.
         ServerLabelInfo.Group group=findGroup(selectedServer.hash,selectedGroup,false);
         if(group!=null && group.requireDocuments())
            if(addressPhoto==null || personPhoto==null)
               return(false);
        }
      //--- construct parameters
      fullName=joinName(this.firstName," ",this.lastName);
      // The device description is limited to 62 characters by buildDeviceInfo.
      device=buildDeviceInfo(62);
      //--- campaign and lead source
      campaign=Settings.getString("Preferential.UtmCampaign",null);
      leadSource=Settings.getString("Preferential.UtmSource",null);
      // Campaign and lead source from Settings are set on AccountsBase before the request, and may
      // be null.
      accountsBase.setCampaign(campaign);
      accountsBase.setLeadSource(leadSource);
      profile=buildProfileString();
      photo=null;
      //--- buffer photo
      if(state!=RegistrationState.DEMO_REGISTRATION)
         photo = buildPhotoPayload();
      countryName=this.countryName;
      // With no country name set, the locale's English country name is passed through
      // Terminal.getStatus and sent only if LocaleUtils accepts it as a country; otherwise an
      // empty string is sent.
      if(TextUtils.isEmpty(countryName))
        {
         countryName=LocaleUtils.getLocale().getDisplayCountry(Locale.ENGLISH);
         countryName=Terminal.getStatus(countryName);
         if(!LocaleUtils.isValidCountry(countryName))
            countryName="";
        }
      //--- allocate account
      Journal.debug("start account allocation");
      // A server without cached groups sends version 0.
      groupsVersion=getGroupsVersion(selectedServer.hash);
      result=accountsBase.accountsAllocate(
                                   selectedServer.hash,
                                   device,
                                   fullName,
                                   phone,
                                   email,
                                   selectedGroup,
                                   leverage,
                                   deposit,
                                   LocaleUtils.getUtcOffset(),
                                   groupsVersion,
                                   countryName,
                                   stateName,
                                   zip,
                                   city,
                                   address,
                                   photo,
                                   profile,
                                   trackingId,
                                   trackingSecondaryId);
      // A positive result means the request was accepted and a result message on topic 22 is
      // awaited; 0 or less means nothing was sent.
      allocated=(result > 0);
      if(!allocated)
         return(false);
      // The previous result is cleared so that readers do not see it while the new request is
      // pending.
      allocationResult=null;
      lastResult=0;
      //--- not verified - so prepare email
      verificationRequired = (result==2);
      if(verificationRequired && (state == RegistrationState.REAL_REGISTRATION)) // SEND_REGISTRATION_MAIL
        {
         mailHtml=null;
         mailHtml="<HTML><BODY><PRE style=\\\"white-space:pre-wrap;\\\">Name: "+TextUtils.htmlEncode(fullName)+"\r\nPhone: "+TextUtils.htmlEncode(phone)+"\r\nEmail: "+TextUtils.htmlEncode(email)+"</PRE></HTML></BODY>";
        }
      //--- all good, change state
      changeState(newState);
      // Returns true only after the state has moved to newState.
      return(true);
     }
   //+------------------------------------------------------------------+
   //| Makes key-value pair                                             |
   //+------------------------------------------------------------------+
   private void appendStringParam(StringBuilder groupsString, String name, String value)
     {
      // A null or empty value is skipped entirely, and '|' is added only between pairs.
      if(TextUtils.isEmpty(value))
         return;

      if(groupsString.length() != 0)
         groupsString.append('|');

      groupsString.append(name);
      groupsString.append('=');
      groupsString.append(value);
     }

   /**
    * Checks the same state and fields as allocate, without the document check, and sends the same
    * data to accountsCallForVerifyInfo without the tracking ids. It neither sets allocated nor
    * changes the state.
    */
   private boolean callVerifyInfo()
   {
         RegistrationState   newState;
     String              countryName;
     AccountsBase        accountsBase;
     int                 result;
     String              fullName;
     String              device;
     String              campaign;
     String              leadSource;
     String              profile;
     byte[]              photo;

         // The current state is read once into newState and is not changed by this method.
         newState = state;
         //--- check state
         if((newState != RegistrationState.DEMO_REGISTRATION)  && (newState != RegistrationState.REAL_REGISTRATION) &&
                 (newState != RegistrationState.AUTO_REGISTRATION) && (newState != RegistrationState.AUTO_ALLOC_ON_SERVER) || (allocated))
             return false;
         //--- check parameters
         accountsBase = AccountsBase.getInstance();
         if((selectedServer == null) || (selectedServer.hash.length != 0x10) || (leverage < 0) || (deposit < 0) || (TextUtils.isEmpty(firstName)) || (TextUtils.isEmpty(email)) ||
                 (TextUtils.isEmpty(phone) || (TextUtils.isEmpty(selectedGroup))  || (TextUtils.isEmpty(selectedServer.company))))
             return false;
         //--- construct parameters
         fullName = joinName(this.firstName," ",this.lastName);
         device = buildDeviceInfo(62);
         //--- campaign and lead source
         campaign = Settings.getString("Preferential.UtmCampaign",null);
         leadSource = Settings.getString("Preferential.UtmSource",null);
         accountsBase.setCampaign(campaign);
         accountsBase.setLeadSource(leadSource);
         profile = buildProfileString();
         photo = null;
         //--- buffer photo
         if (newState != RegistrationState.DEMO_REGISTRATION)
             photo = buildPhotoPayload();
         // Prepare request
         countryName = this.countryName;
         if (TextUtils.isEmpty(countryName))
         {
             countryName = LocaleUtils.getLocale().getDisplayCountry(Locale.ENGLISH);
             countryName = Terminal.getStatus(countryName);
             if (!LocaleUtils.isValidCountry(countryName))
                 countryName = "";
         }
         //--- request verify info
         Journal.debug("start account allocation");
         result = accountsBase.accountsCallForVerifyInfo(
                 selectedServer.hash,
                 device,
                 fullName,
                 phone,
                 email,
                 selectedGroup,
                 leverage,
                 deposit,
                 LocaleUtils.getUtcOffset(),
                 getGroupsVersion(selectedServer.hash),
                 countryName,
                 stateName,
                 zip,
                 city,
                 address,
                 photo,
                 profile
         );
         // A non-zero result counts as sent and clears the previous allocation result; a result of
         // 0 returns false and leaves the fields untouched.
         if (result != 0)
         {
             allocationResult=null;
             lastResult=0;
             return(true);
         }
       else
         return(false);
    }

   /**
    * Chunk layout: one id byte, a 4-byte little-endian length equal to 520 plus the data size, a
    * 520-byte name field, then the data. A null buffer or stream writes nothing. Example: 1000
    * data bytes give length 1520 = 0x05F0, written as F0 05 00 00.
    */
   private void writePhotoChunk(DataOutputStream stream, byte chunkId, String name, byte[] buffer) throws IOException
     {
      int  chunkSize;
      byte fixedLengthNameBuffer[];
      //--- check parameters
      if(buffer==null || stream==null)
         return;
      //--- fill chunk data
      chunkSize=520;
      // The name is encoded as UTF-16LE and then padded with zeros or cut to 520 bytes, which
      // holds 260 UTF-16 units.
      fixedLengthNameBuffer=Arrays.copyOf(name.getBytes(StandardCharsets.UTF_16LE),chunkSize);
      //--- make chunk
      stream.writeByte(chunkId);
      // Each of these writes keeps one byte of the total, least significant first.
      stream.write((chunkSize + (buffer.length)) >>> 0x00 & 0xFF);
      stream.write((chunkSize + (buffer.length)) >>> 0x08 & 0xFF);
      stream.write((chunkSize + (buffer.length)) >>> 0x10 & 0xFF);
      stream.write((chunkSize + (buffer.length)) >>> 0x18 & 0xFF);
      stream.write(fixedLengthNameBuffer);
      stream.write(buffer);
     }

   /**
    * @return true if states are the same (servers are identical)
    */
   private boolean isSameServers(List<ServerRecord> servers) {
      // Comparison is by position and hash, so [A, B] against [B, A] returns false and causes a
      // reload.
      if ((this.servers == null) || (servers == null) || (this.servers.length != servers.size()))
         return(false);
      for(int n = 0; n < this.servers.length; n++)
        if (!Arrays.equals(this.servers[n].hash,servers.get(n).hash))
          return(false);
      return(true);
    }

   //+------------------------------------------------------------------+
   // Start demo allocation
   public boolean startDemoAllocation(List<ServerRecord> servers)
     {
      // An empty or null list returns false without changing anything; a session in any other busy
      // state is reset first.
      if(servers==null || servers.size()==0)
         return(false);
      //--- check and reset old session
      if((state!=RegistrationState.IDLE) && (state!=RegistrationState.DEMO_REGISTRATION) && (state!=RegistrationState.FAST_ALLOC))
         reset();
      //---
      changeState(RegistrationState.DEMO_REGISTRATION);
      //---
      selectServer(servers.get(0),true);
      pendingServers.clear();
      // The first server is selected with save true, so no load for it alone is started; groups
      // are loaded for the whole list only when it differs from the cached one.
      if(!isSameServers(servers)) loadServers(servers);
      return(true);
     }
   //+------------------------------------------------------------------+
   //| Sets real allocation servers list                                |
   //| returns true if state changed                                    |
   //+------------------------------------------------------------------+
   public boolean startRealAllocation(List<ServerRecord> servers)
     {
      // Same as startDemoAllocation but enters REAL_REGISTRATION; the pending stack is cleared
      // after the group check rather than before it.
      if(servers==null || servers.size()==0)
         return(false);
      //--- check and reset old session
      if((state!=RegistrationState.IDLE) && (state!=RegistrationState.REAL_REGISTRATION) && (state!=RegistrationState.FAST_ALLOC))
         reset();
      //---
      changeState(RegistrationState.REAL_REGISTRATION);
      //---
      selectServer(servers.get(0),true);
      if(!isSameServers(servers)) loadServers(servers);
      pendingServers.clear();
      return(true);
     }
   //+------------------------------------------------------------------+
   //| Cancels current account allocation                               |
   //| returns true if allocation request was cancelled                 |
   //+------------------------------------------------------------------+
   public boolean cancelAllocation()
     {
      //---
      if((state != RegistrationState.ALLOC_ON_SERVER)  && (state != RegistrationState.AllOC_PRELIMINARY))
         return(false);
      //--- cleanup last result - сброс результата авторизации
      lastResult=0;
      // Cancellation applies only while an allocation state is active; the last result is cleared
      // even when no request was outstanding.
      allocationResult=null;
      //--- checks
      if(!allocated)
         return(false);
      //--- cancel request
      AccountsBase.getInstance().accountsAllocationCancel();
      // The platform request is cancelled before reset, which also cancels group loading and
      // returns to IDLE.
      reset();
      //---
      return(true);
     }
   //+------------------------------------------------------------------+
   //| Resets current session                                           |
   //+------------------------------------------------------------------+
   public void reset()
     {
      //--- cleanup fields
      allocated=false;
      // Clears the pending stack, the group cache and the allocation outcome, reloads the profile
      // from Settings with clear set, then goes to IDLE.
      pendingServers.clear();
      resetGroups();
      loadSettings(true);
      allocationResult=null;
      lastResult=0;
      //--- remove all spaces
      if(phone!=null)
         phone=phone.replace(" ","");
      //---
      changeState(RegistrationState.IDLE);
     }
   //+------------------------------------------------------------------+
   //| Updates servers after groups update                              |
   //+------------------------------------------------------------------+
   public boolean updateServers(List<ServerRecord> servers)
     {
      //---
      if(servers==null || servers.size()==0)
         return(false);
      // Загружаем группы, если список серверов изменился
      if(!isSameServers(servers)) loadServers(servers);
      //---
      else
  	      if(hasPreliminaryGroups())
         {
         // The list is unchanged, so no load is started and message 48 is sent now: 1 when any
         // preliminary group is cached, otherwise 0, but only once no loads are outstanding. When
         // loads are outstanding or a new list is loading, storeGroups sends it when the count
         // reaches zero.
         Publisher.publish(48,1,0);
         }
      else if(pendingLoads==0)
	        Publisher.publish(48,0,0);
      //---
      return(true);
     }
   /**
    * Read by views after each message 1028.
    */
   public RegistrationState getState() { return state; }
   //+------------------------------------------------------------------+
   //| Returns all preliminary groups for specified servers             |
   //+------------------------------------------------------------------+
   public ServerLabelInfo.Group[] getAllPreliminaryGroups(ServerRecord server)
     {
      // Joins the preliminary groups of every cached server in cache order. Example: entries with
      // 2 and 3 groups give an array of 5, with the second entry's groups at positions 2 to 4. A
      // null server returns null.
      ServerLabelInfo.Group[]  groups;
      ServerGroupsEntry  serversGroupEntry;
      int             total=0;
      int             offset=0;
      //---
      if(server==null)
         return(null);
      //---
      for(int i=0;i<groupCache.size();i++)
        {
         serversGroupEntry=groupCache.get(i);
         // Any entry without a preliminary list makes the whole result null.
         if(serversGroupEntry.preliminaryGroups==null)
            return(null);
         total+=serversGroupEntry.preliminaryGroups.length;
        }
      //---
      groups=new ServerLabelInfo.Group[total];
      //---
      for(int i=0;i<groupCache.size();i++)
        {
         serversGroupEntry=groupCache.get(i);
         // copy to preliminary groups array
         for(int g=0; g<serversGroupEntry.preliminaryGroups.length; g++)
            groups[offset+g]=serversGroupEntry.preliminaryGroups[g];
         offset+=serversGroupEntry.preliminaryGroups.length;
        }
      //---
      return(groups);
     }
   //+------------------------------------------------------------------+
   //| Returns groups by server guid                                    |
   //+------------------------------------------------------------------+
   public ServerLabelInfo.Group[] getGroups(byte[] serverHash,boolean confirmed)
     {
      //---
      for(int i=0;i<groupCache.size();i++)
        {
         // Returns the cached confirmed or preliminary list for the hash, or null while that
         // server's groups have not been stored.
         ServerGroupsEntry serversGroupEntry=groupCache.get(i);
         // If server groups are loaded
         if(Arrays.equals(serverHash,serversGroupEntry.hash))
            return confirmed ? serversGroupEntry.confirmedGroups : serversGroupEntry.preliminaryGroups;
        }
      //---
      return(null);
     }
   //+------------------------------------------------------------------+
   //| Returns group version                                            |
   //+------------------------------------------------------------------+
   public int getGroupsVersion(byte[] serverHash)
     {
      //---
      ServerGroupsEntry serversGroupEntry;
      // A server without a cache entry reports version 0, which allocate then sends.
      for(int i=0;i<groupCache.size();i++)
        {
         serversGroupEntry=groupCache.get(i);
         // If server groups are loaded
         if(Arrays.equals(serverHash,serversGroupEntry.hash))
            return(serversGroupEntry.version);
        }
      //---
      return(0);
     }
   //+------------------------------------------------------------------+
   //| Sets new first name                                              |
   //+------------------------------------------------------------------+
   public void setFirstName(String name)
     {
      firstName=name;
     }
   //+------------------------------------------------------------------+
   //| Gets current first name                                          |
   //+------------------------------------------------------------------+
   public String getFirstName()
     {
      return(firstName);
     }
   //+------------------------------------------------------------------+
   //| Sets new value middle_name                                       |
   //+------------------------------------------------------------------+
   public void setMiddleName(String middleName)
     {
      this.middleName=middleName;
     }
   //+------------------------------------------------------------------+
   //| Gets current middle_name                                         |
   //+------------------------------------------------------------------+
   public String getMiddleName()
     {
      return(middleName);
     }
   //+------------------------------------------------------------------+
   //| Sets new last name                                               |
   //+------------------------------------------------------------------+
   public void setLastName(String name)
     {
      lastName=name;
     }
   //+------------------------------------------------------------------+
   //| Gets current last name                                           |
   //+------------------------------------------------------------------+
   public String getLastName()
     {
      return(lastName);
     }
   //+------------------------------------------------------------------+
   //| Sets new language                                                |
   //+------------------------------------------------------------------+
   public void setLanguage(String language)
     {
      this.language=language;
     }
   //+------------------------------------------------------------------+
   //| Gets current language                                            |
   //+------------------------------------------------------------------+
   public String getLanguage()
     {
      return(language);
     }
   //+------------------------------------------------------------------+
   //| Sets new country name                                            |
   //+------------------------------------------------------------------+
   public void setCountryName(String country)
     {
      this.countryName=country;
     }
   //+------------------------------------------------------------------+
   //| Gets current country (the name set by setCountryName)            |
   //+------------------------------------------------------------------+
   public String getCountryCode()
     {
      return(countryName);
     }
   //+------------------------------------------------------------------+
   //| Sets ZIP code                                                    |
   //+------------------------------------------------------------------+
   public void setZip(String zip)
     {
      this.zip=zip;
     }
   //+------------------------------------------------------------------+
   //| Gets ZIP code                                                    |
   //+------------------------------------------------------------------+
   public String getZip()
     {
      return(zip);
     }
   //+------------------------------------------------------------------+
   //| Sets state name                                                  |
   //+------------------------------------------------------------------+
   public void setStateName(String stateName)
     {
      this.stateName=stateName;
     }
   //+------------------------------------------------------------------+
   //| Gets state name                                                  |
   //+------------------------------------------------------------------+
   public String getStateName()
     {
      return(stateName);
     }
   //+------------------------------------------------------------------+
   //| Sets city                                                        |
   //+------------------------------------------------------------------+
   public void setCity(String city)
     {
      this.city=city;
     }
   //+------------------------------------------------------------------+
   //| Gets city                                                        |
   //+------------------------------------------------------------------+
   public String getCity()
     {
      return(city);
     }
   //+------------------------------------------------------------------+
   //| Sets address                                                     |
   //+------------------------------------------------------------------+
   public void setAddress(String address)
     {
      this.address=address;
     }
   //+------------------------------------------------------------------+
   //| Gets address                                                     |
   //+------------------------------------------------------------------+
   public String getAddress()
     {
      return(address);
     }
   //+------------------------------------------------------------------+
   //| Sets person photo                                                |
   //+------------------------------------------------------------------+
   public void setPersonPhoto(Bitmap person)
     {
      //--- encode photo
      if(person!=null)
        {
         // Encoded as JPEG at quality 80; a null bitmap clears the stored photo.
         ByteArrayOutputStream pictureStream=new ByteArrayOutputStream();
         // compress the picture
         person.compress(Bitmap.CompressFormat.JPEG,80,pictureStream);
         // then copy the buffer
         personPhoto=pictureStream.toByteArray();
        }
      else
        {
         personPhoto=null;
        }
     }
   //+------------------------------------------------------------------+
   //| Sets address photo                                               |
   //+------------------------------------------------------------------+
   public void setAddressPhoto(Bitmap address)
     {
      //--- encode photo
      if(address != null)
        {
         // Same encoding as the person photo; a null bitmap clears the stored photo.
         ByteArrayOutputStream pictureStream=new ByteArrayOutputStream();
         // compress the picture
         address.compress(Bitmap.CompressFormat.JPEG,80,pictureStream);
         // then copy the buffer
         addressPhoto=pictureStream.toByteArray();
        }
      else
        {
         addressPhoto=null;
        }
     }
   //+------------------------------------------------------------------+
   //| Gets current country name                                        |
   //+------------------------------------------------------------------+
   public String getCountryName()
     {
      return(countryName);
     }
   //+------------------------------------------------------------------+
   //| Gets current nationality                                         |
   //+------------------------------------------------------------------+
   public String getNationality()
     {
      return(nationality);
     }
   //+------------------------------------------------------------------+
   //| Sets new gender                                                  |
   //+------------------------------------------------------------------+
   public void setGender(int value)
     {
      this.gender=value;
     }
   //+------------------------------------------------------------------+
   //| Gets current gender                                              |
   //+------------------------------------------------------------------+
   public int getGender()
     {
      return(gender);
     }
   //+------------------------------------------------------------------+
   //| Sets new working sphere                                          |
   //+------------------------------------------------------------------+
   public void setIndustry(int value)
     {
      this.industry=value;
     }
   //+------------------------------------------------------------------+
   //| Gets current working sphere                                      |
   //+------------------------------------------------------------------+
   public int getIndustry()
     {
      return(industry);
     }
   //+------------------------------------------------------------------+
   //| Sets new source of income                                        |
   //+------------------------------------------------------------------+
   public void setIncomeSource(int value)
     {
      this.incomeSource=value;
     }
   //+------------------------------------------------------------------+
   //| Gets current source of income                                    |
   //+------------------------------------------------------------------+
   public int getIncomeSource()
     {
      return(incomeSource);
     }
   //+------------------------------------------------------------------+
   //| Sets new education                                               |
   //+------------------------------------------------------------------+
   public void setEducation(int value)
     {
      this.education = value;
     }
   //+------------------------------------------------------------------+
   //| Gets current education                                          |
   //+------------------------------------------------------------------+
   public int getEducation()
     {
      return(education);
     }
   //+------------------------------------------------------------------+
   //| Sets new estimated annual income                                 |
   //+------------------------------------------------------------------+
   public void setAnnualIncome(long value)
     {
      this.annualIncome = value;
     }
   //+------------------------------------------------------------------+
   //| Gets estimated annual income                                     |
   //+------------------------------------------------------------------+
   public long getAnnualIncome()
     {
      return(annualIncome);
     }
   //+------------------------------------------------------------------+
   //| Sets new employment                                              |
   //+------------------------------------------------------------------+
   public void setEmployment(int value)
     {
      this.employment=value;
     }
   //+------------------------------------------------------------------+
   //| Gets current employment                                          |
   //+------------------------------------------------------------------+
   public int getEmployment()
     {
      return(employment);
     }
   //+------------------------------------------------------------------+
   //| Sets new net worth                                               |
   //+------------------------------------------------------------------+
   public void setNetWorth(long value)
     {
      this.netWorth=value;
     }
   //+------------------------------------------------------------------+
   //| Gets current net worth                                           |
   //+------------------------------------------------------------------+
   public long getNetWorth()
     {
      return(netWorth);
     }
   //+------------------------------------------------------------------+
   //| Sets new annual deposit                                          |
   //+------------------------------------------------------------------+
   public void setAnnualDeposit(long value)
     {
      this.annualDeposit=value;
     }
   //+------------------------------------------------------------------+
   //| Gets annual deposit                                              |
   //+------------------------------------------------------------------+
   public long getAnnualDeposit()
     {
      return(annualDeposit);
     }
   //+------------------------------------------------------------------+
   //| Sets new taxId                                                   |
   //+------------------------------------------------------------------+
   public void setTaxId(String taxId)
     {
      this.taxId=taxId;
     }
   //+------------------------------------------------------------------+
   //| Gets taxId                                                       |
   //+------------------------------------------------------------------+
   public String getTaxId()
     {
      return(taxId);
     }
   //+------------------------------------------------------------------+
   //| Sets new forex experience                                        |
   //+------------------------------------------------------------------+
   public void setForexExperience(int value)
     {
      this.forexExperience=value;
     }
   //+------------------------------------------------------------------+
   //| Gets forex experience                                            |
   //+------------------------------------------------------------------+
   public int getForexExperience()
     {
      return(forexExperience);
     }
   //+------------------------------------------------------------------+
   //| Sets new cfd experience                                          |
   //+------------------------------------------------------------------+
   public void setCfdExperience(int value)
     {
      this.cfdExperience=value;
     }
   //+------------------------------------------------------------------+
   //| Gets experience in CFD                                           |
   //+------------------------------------------------------------------+
   public int getCfdExperience()
     {
      return(cfdExperience);
     }
   //+------------------------------------------------------------------+
   //| Sets new futures experience                                      |
   //+------------------------------------------------------------------+
   public void setFuturesExperience(int value)
     {
      this.futuresExperience=value;
     }
   //+------------------------------------------------------------------+
   //| Gets experience in futures                                       |
   //+------------------------------------------------------------------+
   public int getFuturesExperience()
     {
      return(futuresExperience);
     }
   //+------------------------------------------------------------------+
   //| Sets new stocks experience                                       |
   //+------------------------------------------------------------------+
   public void setStocksExperience(int value)
     {
      this.stocksExperience=value;
     }
   //+------------------------------------------------------------------+
   //| Gets experience with stocks                                      |
   //+------------------------------------------------------------------+
   public int getStocksExperience()
     {
      return(stocksExperience);
     }
   //+------------------------------------------------------------------+
   //| Sets new birthday (UNIX time in milliseconds)                    |
   //+------------------------------------------------------------------+
   public void setBirthDate(long date)
     {
      // Milliseconds since the Unix epoch; buildProfileString converts the value for the BD field.
      birthDate=date;
     }
   //+------------------------------------------------------------------+
   //| Gets current birthday (UNIX time in milliseconds)                |
   //+------------------------------------------------------------------+
   public long getBirthDate()
     {
      return(birthDate);
     }
   //+------------------------------------------------------------------+
   //| Sets phone number                                                |
   //+------------------------------------------------------------------+
   public void setPhone(String phone)
     {
      this.phone=phone;
     }
   //+------------------------------------------------------------------+
   //| Gets phone number                                                |
   //+------------------------------------------------------------------+
   public String getPhone()
     {
      return(phone);
     }
   //+------------------------------------------------------------------+
   //| Sets email                                                       |
   //+------------------------------------------------------------------+
   public void setEmail(String email)
     {
      this.email=email;
     }
   //+------------------------------------------------------------------+
   //| Gets email                                                       |
   //+------------------------------------------------------------------+
   public String getEmail()
     {
      return(email);
     }
   //+------------------------------------------------------------------+
   //| Sets new selected group                                          |
   //+------------------------------------------------------------------+
   public void setSelectedGroup(String groupName)
     {
      // allocate refuses while this is null or empty.
      selectedGroup=groupName;
     }
   //+------------------------------------------------------------------+
   //| Gets selected group                                              |
   //+------------------------------------------------------------------+
   public String getSelectedGroup()
     {
      return(selectedGroup);
     }
   //+------------------------------------------------------------------+
   //| Sets leverage                                                    |
   //+------------------------------------------------------------------+
   public void setLeverage(int leverage)
     {
      // A negative leverage makes allocate and callVerifyInfo refuse.
      this.leverage=leverage;
     }
   //+------------------------------------------------------------------+
   //| Gets leverage                                                    |
   //+------------------------------------------------------------------+
   public int getLeverage()
     {
      return(leverage);
     }
   //+------------------------------------------------------------------+
   //| Sets deposit                                                     |
   //+------------------------------------------------------------------+
   public void setDeposit(int deposit)
     {
      // A negative deposit makes allocate and callVerifyInfo refuse.
      this.deposit=deposit;
     }
   //+------------------------------------------------------------------+
   //| Gets deposit                                                     |
   //+------------------------------------------------------------------+
   public int getDeposit()
     {
      return(deposit);
     }
   //+------------------------------------------------------------------+
   //| Sets tracking IDs                                                |
   //+------------------------------------------------------------------+
   public void setTrackingIds(long trackingId,long trackingSecondaryId)
     {
      // Sent only with accountsAllocate and kept across reset.
      this.trackingId=trackingId;
      this.trackingSecondaryId=trackingSecondaryId;
     }
   //+------------------------------------------------------------------+
   //| Gets allocation result                                           |
   //+------------------------------------------------------------------+
   public int getLastResult()
     {
      return(lastResult);
     }
   //+------------------------------------------------------------------+
   //| Gets demo allocation result                                      |
   //+------------------------------------------------------------------+
   public DemoResultRecord getAllocationResult()
     {
      return(allocationResult);
     }
   //+------------------------------------------------------------------+
   //| Selects server if it is in the current servers list              |
   //+------------------------------------------------------------------+
   public boolean setSelectedServer(ServerRecord server)
     {
      //---
      if(server==null)
         return false;
      //---
      for(int i=0; i<servers.length; i++)
         if(Arrays.equals(servers[i].hash,server.hash))
           {
            // Requires a loaded server list. Membership is checked by hash, and the passed object,
            // not the matching list entry, becomes selected.
            selectedServer=server;
            return(true);
           }
      //---
      return(false);
     }
   //+------------------------------------------------------------------+
   //| Gets selected server                                             |
   //+------------------------------------------------------------------+
   public ServerRecord getSelectedServer()
     {
      return(selectedServer);
     }
   /**
    * Real registration sends the request with AllOC_PRELIMINARY as the next state; demo
    * registration uses ALLOC_ON_SERVER. A pending request blocks another.
    */
   public boolean requestAllocation()
     {
      //--- check state
      if((state!=RegistrationState.DEMO_REGISTRATION) && (state!=RegistrationState.REAL_REGISTRATION))
         return(false);
      //--- checks
      if(allocated)
         return(false);
      //--- do request
      if(state==RegistrationState.REAL_REGISTRATION)
         return allocate(RegistrationState.AllOC_PRELIMINARY);
      else
         return allocate(RegistrationState.ALLOC_ON_SERVER);
     }
   //+------------------------------------------------------------------+
   //| Requests verify info                                             |
   //| returns true if verify info request was sent                     |
   //+------------------------------------------------------------------+
   public boolean requestVerifyInfo()
   {
        //--- check state
        if ((state != RegistrationState.DEMO_REGISTRATION)  && (state != RegistrationState.REAL_REGISTRATION))
        {
          return (false);
        }
        // Only the two manual registration states may ask for verify info; callVerifyInfo repeats
        // this check together with the field checks.
        return(callVerifyInfo());

   }
   //+------------------------------------------------------------------+
   //| Starts fast demo allocation                                      |
   //+------------------------------------------------------------------+
   public boolean startFastAllocation(DoneCallback doneCallback,Context context)
     {
      //--- check state
      if((state != RegistrationState.IDLE) && (state != RegistrationState.DEMO_REGISTRATION))
         return(false);
      //--- change state
      changeState(RegistrationState.FAST_ALLOC);
      //--- initialize defaults
      initDefaults(context);
      //--- store callback
      pendingCallback=doneCallback;
      //--- try start first allocation
      return(tryFastAllocation(true));
     }
  }
