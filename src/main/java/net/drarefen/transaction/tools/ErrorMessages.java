/*
 * Turns numeric error codes into Android string resource IDs. A static table is filled once when
 * the class loads, and getErrorStringId is the only lookup.
 */
package net.drarefen.transaction.tools;

import java.util.HashMap;

import net.drarefen.transaction.R;

public class ErrorMessages
{
   /**
    * Keys are error codes and values are string resource IDs. The map is written only in the
    * static block below and is only read after that.
    */
   private static final HashMap<Integer, Integer> errorStringIds = new HashMap<>();

   static
   {
      errorStringIds.put(2, R.string.request_common_error);
      errorStringIds.put(3, R.string.request_invalid);
      errorStringIds.put(4, R.string.ret_err_data);
      errorStringIds.put(7, R.string.ret_err_network);

      errorStringIds.put(10, R.string.request_no_connection);
      errorStringIds.put(12, R.string.ret_err_noservice);
      errorStringIds.put(16, R.string.ret_err_cancel);

      errorStringIds.put(1001, R.string.ret_auth_account_invalid);
      errorStringIds.put(1002, R.string.ret_auth_account_disabled);
      errorStringIds.put(1003, R.string.ret_auth_advanced);
      errorStringIds.put(1004, R.string.ret_auth_certificate);
      errorStringIds.put(1005, R.string.ret_auth_certificate_bad);
      errorStringIds.put(1006, R.string.invalid_certificate);
      errorStringIds.put(1018, R.string.ret_auth_server_busy);

      errorStringIds.put(1020, R.string.ret_auth_account_unknown);
      errorStringIds.put(1025, R.string.ret_auth_demo_disabled);
      errorStringIds.put(1027, R.string.ret_auth_otp_invalid);
      errorStringIds.put(1028, R.string.ret_auth_otp_need_secret);
   }

   public static int getErrorStringId(int error)
   {
      // A code with no entry gives null from the map, which becomes 0. Android never uses 0 as a
      // valid resource ID, so callers can test for 0 before resolving any text.
      Integer result = errorStringIds.get(error);
      return (result != null ? result.intValue() : 0);
   }
}
