/*
 * Records shortcut add and remove notices in the private "shortcutinfo" preferences and forwards
 * each one to a handler as a numbered message. onReceive acts only on the package's ".SHORTCUT"
 * action. Opcodes 1 and 2 adjust the stored app shortcut count and rebuild the semicolon-separated
 * priority list, opcodes 3 and 4 only raise the changed flag, and opcodes 5 and 6 only post a
 * message. The Context from the latest broadcast is kept in a field, so
 * uninstallGameCenterShortcut and checkShortcutState depend on onReceive having run first.
 */
package com.galtenor.kxqp.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

public class GameCenterReceiver extends BroadcastReceiver {
    private final String tag = "GameCenterReceiver";

    /**
     * Created in the constructor with this receiver. onReceive posts it empty messages with codes
     * 0 to 4.
     */
    private Handler handler;

    private int retryCount = 0;
    private  int errorCount;
    public GameCenterReceiver() {
        handler = new GameCenterReceiverHandler(this);
        errorCount =0;
    }


    /**
     * Depends on the context field, which is set only by onReceive. A launcher that honours this
     * broadcast finds the shortcut by the name and intent given here, so both must match what was
     * used when it was added.
     */
    public void uninstallGameCenterShortcut() {
        Intent shortcutIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        // The name and the intent that GameCenterActivity.addShortcut installed the shortcut with.
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, GameCenterActivity.shortcutTarget(context));
        context.sendBroadcast(shortcutIntent);

        Log.d(tag,"uninstallGameCenterShortcut");
    }

    public void checkShortcutState(boolean checkAll) {
        SharedPreferences infoPref = context.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = infoPref.edit();
        int changed = infoPref.getInt("pref_key_shortcut_changed", 0);
        int installed = infoPref.getInt("pref_key_shortcut_installed", 0);
    }
    /**
     * Overwritten on every broadcast and read by the two methods above. It stays null until the
     * first onReceive call.
     */
    Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Any other action is ignored, so nothing is written and no message is posted.
        if (intent.getAction().equals(context.getPackageName() + ".SHORTCUT")) {
            // A missing extra gives 0, which falls to the default case and does nothing.
            int opcode = intent.getIntExtra("shortcut_operate_code", 0);
            String game_id = intent.getStringExtra("game_id");
            if (game_id != null) {
                // Keeps digits only, so "g12-3" becomes "123". An id with no digits becomes "" and
                // is then treated like a missing id: only the count and the changed flag are
                // updated.
                game_id = game_id.replaceAll("[^0-9]", "");
            }
            SharedPreferences prefs = context.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE);
            // The count is adjusted even when the game id is missing.
            int app_count = prefs.getInt("pref_key_app_shortcut_count", 0);
            SharedPreferences.Editor editor = prefs.edit();
            // priority list entries look like "gameId:order:value", joined by ';'
            switch (opcode) {
                // Adds game_id at the front of the priority list with order 0, drops any older
                // entry for it, and renumbers the others from 1 in their old order.
                case 1:
                    app_count++;
                    if (game_id != null && game_id.length() > 0) {
                        String str = prefs.getString("pref_key_shortcut_game_list_priority", null);
                        // With no stored list this single slot holds only the new entry, giving
                        // "5:0:1" for game 5.
                        String[] updateApps = new String[1];
                        if (str != null && str.length() > 0) {
                            String[] apps = str.split(";");                    
                            if (apps != null) {
                                // One slot per old entry plus slot 0. Slots left unfilled stay
                                // null and are skipped when the list is joined.
                                updateApps = new String[apps.length + 1];
                                // slot 0 is reserved for the newly added game
                                int order = 1;                       
                                // Selection pass: each run picks the remaining entry with the
                                // lowest stored order, writes it with the next new order and
                                // blanks it in apps so later passes skip it.
                                for (int i = 1; i < apps.length + 1; i++) {
                                    String temp = null;
                                    int priority_min = 999;
                                    int pos = -1;
                                    for (int j = 0; j < apps.length; j++) {
                                        if (apps[j].length() > 0) {
                                            String[] item = apps[j].split(":");
                                            if (item != null && item.length == 3) {
                                                // An old entry for the same game is blanked and the
                                                // pass ends. Entries after it wait for a later pass,
                                                // and there is always a spare pass because the loop
                                                // runs apps.length times.
                                                if (item[0].equals(game_id)) {
                                                    apps[j] = "";
                                                    break;
                                                } else {
                                                    // The middle field must parse as an int. Only orders
                                                    // below 999 can be picked, so entries with order 999
                                                    // or more are dropped from the rebuilt list.
                                                    if (Integer.parseInt(item[1]) < priority_min) {
                                                        temp = item[0] + ":" + order + ":" + item[2];
                                                        priority_min = Integer.parseInt(item[1]);
                                                        pos = j;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (temp != null && temp.length() > 0) {
                                        updateApps[order++] = temp;
                                        if (pos >= 0) {
                                            apps[pos] = "";
                                        }
                                    }
                                }
                            }                   
                        }
                        // Example: stored "7:0:1;9:1:1" plus game 5 gives "5:0:1;7:1:1;9:2:1".
                        // Adding 7 again gives "7:0:1;9:1:1", because its old entry is blanked.
                        updateApps[0] = game_id + ":" + 0 + ":" + 1;

                        str = "";
                        // Joins the non-empty slots with ';', so no separator is left at either
                        // end or doubled.
                        for (int i = 0; i < updateApps.length; i++) {
                            if (updateApps[i] != null && updateApps[i].length() > 0) {
                                if (str.length() > 0) {
                                    str += ";";                            
                                }
                                str += updateApps[i];
                            }
                        }
                        editor.putString("pref_key_shortcut_game_list_priority", str);
                        Log.d(tag, "opcode=" + opcode + ", updateApps = " + str);
                    }
                    editor.putInt("pref_key_app_shortcut_count", app_count);

                    editor.putInt("pref_key_shortcut_changed", 1);
                    // commit writes synchronously, so the stored values are in place before the
                    // handler message is posted.
                    editor.commit();

                    // Removing any pending message with this code first means repeated broadcasts
                    // leave at most one queued.
                    handler.removeMessages(0);
                    handler.sendEmptyMessage(0);
                    break;
                // Removes game_id from the priority list and renumbers the rest from 0. Example:
                // "5:0:1;7:1:1;9:2:1" without 7 gives "5:0:1;9:1:1".
                case 2:
                    app_count--;
                    if (game_id != null && game_id.length() > 0) {
                        String str = prefs.getString("pref_key_shortcut_game_list_priority", null);
                        // If there is no stored list, the single slot stays null and the saved
                        // list becomes "".
                        String[] updateApps = new String[1];
                        if (str != null && str.length() > 0) {
                            String[] apps = str.split(";");
                            if (apps != null) {
                                updateApps = new String[apps.length + 1];
                                // Unlike case 1, no slot is reserved, so numbering starts at 0.
                                int order = 0;
                                for (int i = 0; i < apps.length; i++) {
                                    String temp = null;
                                    int priority_min = 999;
                                    int pos = -1;
                                    for (int j = 0; j < apps.length; j++) {
                                        if (apps[j].length() > 0) {
                                            String[] item = apps[j].split(":");
                                            if (item != null && item.length == 3) {
                                                if (item[0].equals(game_id)) {
                                                    apps[j] = "";
                                                    break;
                                                } else {
                                                    if (Integer.parseInt(item[1]) < priority_min) {
                                                        temp = item[0] + ":" + order + ":" + item[2];
                                                        priority_min = Integer.parseInt(item[1]);
                                                        pos = j;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (temp != null && temp.length() > 0) {
                                        updateApps[order++] = temp;
                                        if (pos >= 0) {
                                            apps[pos] = "";
                                        }
                                    }
                                }
                            }                   
                        }

                        str = "";
                        for (int i = 0; i < updateApps.length; i++) {
                            if (updateApps[i] != null && updateApps[i].length() > 0) {
                                if (str.length() > 0) {
                                    str += ";";                       
                                }
                                str += updateApps[i];
                            }
                        }
                        editor.putString("pref_key_shortcut_game_list_priority", str);
                        Log.d(tag, "opcode=" + opcode + ", updateApps = " + str);
                    }
                    editor.putInt("pref_key_app_shortcut_count", app_count);
                    editor.putInt("pref_key_shortcut_changed", 1);
                    editor.commit();

                    handler.removeMessages(0);
                    handler.sendEmptyMessage(0);
                    break;
                // Cases 3 and 4 store the changed flag before posting. Cases 5 and 6 only post a
                // message.
                case 3:
                    editor.putInt("pref_key_shortcut_changed", 1);
                    editor.commit();
                    handler.removeMessages(1);
                    handler.sendEmptyMessage(1);
                    break;
                case 4:
                    editor.putInt("pref_key_shortcut_changed", 1);
                    editor.commit();
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(2);
                    break;                  
                case 5:
                    handler.removeMessages(3);
                    handler.sendEmptyMessage(3);
                    break;
                case 6:
                    handler.removeMessages(4);
                    handler.sendEmptyMessage(4);
                    break;
                default:
                    break;                  
            }
        }
    }
}
