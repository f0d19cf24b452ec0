/*
 * Stores signed-in accounts in one private SharedPreferences file, each as AES-encrypted JSON
 * under its own username key, beside a string set of known usernames and the username of the
 * present account. Writes go through the synchronized updateAccount, which saves or removes one
 * entry, writes the set back and, when asked, moves the present pointer. Reads decrypt and parse
 * entries into SelvalixAccount values and drop any that fail. Login code saves the server's reply
 * here and reads it back as the current account.
 */
package com.selvalix.accounts.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selvalix.accounts.common.AesCipher;
import com.selvalix.accounts.common.XLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps accounts in the private preferences file "selvalix.com". Each username key holds its
 * AES-encrypted JSON, "account_map" holds the set of usernames and "account_present" holds the
 * current one.
 */
public class AccountStore {

    /**
     * Decodes every stored account, then returns the first whose username equals the argument, or
     * null; a null argument or an entry that fails to decode never matches.
     */
    public static SelvalixAccount findAccount(final Context context, String username) {
        List<SelvalixAccount> accounts = getAccounts(context);
        for (SelvalixAccount selvalixAccount : accounts) {
            if (selvalixAccount.username.equals(username)) {
                return selvalixAccount;
            }
        }
        return null;
    }

    /**
     * Returns null, after logging the raw text, unless the JSON parses and has a non-empty
     * username and token. Missing text fields become empty strings, sex becomes -1 and obb becomes
     * 0. The large avatar is read from the key avatar_larger.
     */
    private static SelvalixAccount parseAccount(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            String username = json.optString("username");
            String token = json.optString("token");//token
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(token)) {
                XLog.e("parse account error : " + resp);
                return null;
            }
            String nickname = json.optString("nickname");//nickname
            String avatar = json.optString("avatar");//avatar
            String avatar_large = json.optString("avatar_larger");//avatar_large
            int sex = json.optInt("sex", -1);//sex
            int obb = json.optInt("obb", 0);//obb
            return new SelvalixAccount(username, nickname, token, avatar,avatar_large, sex, obb);
        } catch (JSONException e) {
            XLog.e("parse account error : " + resp);
            return null;
        }
    }

    /**
     * Gives an empty set when the key was never written, so callers can iterate and add without a
     * null check.
     */
    private static Set<String> getAccountSet(SharedPreferences accountSP) {
        Set<String> accountSet = accountSP.getStringSet("account_map", null);
        if (accountSet == null) {
            accountSet = new HashSet<>();
        }
        return accountSet;
    }
    /**
     * Removes the present account's entry and set membership and clears the present pointer; does
     * nothing when no current account decodes.
     */
    public static void logOut(final Context context) {
        SelvalixAccount account = getCurrentAccount(context);
        if (account != null) {
            updateAccount(context, account.username, null, 2, true);
        }
    }

    public static void saveAccount(final Context context, final String username, final String data) {
        updateAccount(context, username, data, 1, true);
    }

    // operation: 1 = save, 2 = log out, 9 = clear all
    private synchronized static void updateAccount(final Context context, final String username, final String data, int operation, boolean useNow) {
        // Synchronized on the class, so concurrent saves, log-outs and token updates cannot
        // interleave their read of the set with its write-back.
        final SharedPreferences accountSP = getPrefs(context);
        final SharedPreferences.Editor editor = accountSP.edit();
        // Clearing wipes every key, including the set and the present pointer, and skips the set
        // write-back below.
        if (operation == 9) {
            editor.clear();
            editor.commit();
        } else {
            final Set<String> accountSet = getAccountSet(accountSP);
            if (operation == 1) {
                // A null payload writes nothing here, though the unchanged set is still written
                // back at the end.
                if (data != null) {
                    try {
                        accountSet.add(username);
                        editor.putString(username, AesCipher.encrypt(data));
                        editor.commit();
                        // updateToken passes false, so refreshing a stored account does not switch
                        // the present one.
                        if (useNow) {
                            setPresentAccount(accountSP, username);
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (operation == 2) {
                // Only a username already in the set is removed; for any other name nothing
                // changes.
                if (accountSet.size() > 0 && accountSet.contains(username)) {
                    accountSet.remove(username);
                    editor.remove(username);
                    editor.commit();
                    if (useNow) {
                        // Putting null removes the key, so getCurrentAccount then returns null.
                        setPresentAccount(accountSP, null);
                    }
                }
            }
            saveAccountSet(accountSP, accountSet);
        }
    }

    private static void setPresentAccount(SharedPreferences accountSP, String username) {
        final SharedPreferences.Editor editor = accountSP.edit();
        editor.putString("account_present", username);
        editor.commit();
    }

    private static void saveAccountSet(SharedPreferences accountSP, Set<String> set) {
        final SharedPreferences.Editor editor = accountSP.edit();
        if (set == null) {
            set = new HashSet<>();
        }
        editor.putStringSet("account_map", set);
        editor.commit();
    }

    private static String getPresentUsername(SharedPreferences accountSP) {
        return accountSP.getString("account_present", null);
    }


    /**
     * Decoding errors are caught per entry, so one bad entry is dropped without losing the rest;
     * the order follows the set's iteration, which is unspecified.
     */
    public static List<SelvalixAccount> getAccounts(final Context context) {
        List<SelvalixAccount> accounts = new ArrayList<>();
        final SharedPreferences accountSP = getPrefs(context);
        for (String username : getAccountSet(accountSP)) {
            final String data = accountSP.getString(username, null);
            SelvalixAccount account = null;
            try {
                account = parseAccount(AesCipher.decrypt(data));
            } catch (Exception e) {
            }
            if (account != null) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * Only writes username as the present account; the set and the stored JSON are left as they
     * are.
     */
    public static void removeAccount(final Context context, final String username) {
        setPresentAccount(getPrefs(context), username);
    }

    /**
     * Replaces the token inside the decrypted JSON and saves it under the same username; an
     * unknown name, an unreadable entry or malformed JSON leaves the store unchanged.
     */
    public static void updateToken(final Context context, String username, String token) {
        String data = getAccountJson(context, username);
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject accountObj = new JSONObject(data);
                accountObj.put("token", token);
                updateAccount(context, username, accountObj.toString(), 1, false);
            } catch (JSONException e) {
            }
        }
    }

    public static SelvalixAccount getCurrentAccount(final Context context) {
        SelvalixAccount account = null;
        final SharedPreferences accountSP = getPrefs(context);
        String username = getPresentUsername(accountSP);
        if (!TextUtils.isEmpty(username)) {
            final String data = accountSP.getString(username, null);
            if (!TextUtils.isEmpty(data)) {
                try {
                    account = parseAccount(AesCipher.decrypt(data));
                } catch (Exception e) {
                }
            }
        }
        return account;
    }

    /**
     * Reads an entry only when its name is in account_map; returns null otherwise or when
     * decryption throws.
     */
    private static String getAccountJson(final Context context, String username) {
        final SharedPreferences accountSP = getPrefs(context);
        for (String name : getAccountSet(accountSP)) {
            if (name.equals(username)) {
                final String data = accountSP.getString(username, null);
                String v = null;
                try {
                    v = AesCipher.decrypt(data);
                } catch (Exception e) {
                }
                return v;
            }
        }
        return null;
    }

    private static SharedPreferences getPrefs(final Context context) {
        final SharedPreferences accountSP = context.getSharedPreferences("selvalix.com", Context.MODE_PRIVATE);
        for (String account : getAccountSet(accountSP)) {
            XLog.d("account = " + account);
        }
        return accountSP;
    }
}
