/*
 * Runs multi-user chat room operations off the UI thread through a bound XMPPService: join, open,
 * leave, create, delete, invitation handling, room info, and ban or unban. The mode is an integer
 * fixed at construction, and it selects a branch in each of the three callbacks. doInBackground
 * reads positional params whose meaning depends on the mode, calls the service or the database,
 * and returns a Chatroom, a Boolean, a failure-code String, or null. onProgressUpdate shows a
 * mode-specific progress dialog. onPostExecute checks the result's type to start activities, show
 * toasts, or run the success and fail runnables, then dismisses the dialog kept in the shared
 * progressDialog field.
 */
package com.syvotec.linx.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.syvotec.linx.R;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.ui.ChatroomActivity2;
import com.syvotec.linx.ui.ChatroomInfoActivity;
import com.syvotec.linx.ui.ChatroomListActivity;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.xmpp.XmppMuc;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;

/**
 * Use this asynctask to perform any MUC operation
 *
 */
public class MucAsyncTask extends AsyncTask<Object, Object, Object> {

  /**
   * Mode codes. A value not listed here matches no case in any switch, so the task shows nothing
   * and returns null.
   */
  public static final int MODE_JOIN = 0;
  public static final int MODE_LEAVE = 1;
  public static final int MODE_CREATE_ROOM = 2;
  public static final int MODE_DELETE_ROOM = 3;
  public static final int MODE_DELETE_ROOM_INVITATION = 4;
  /**
   * send group-chat invitations to buddies
   */
  public static final int MODE_GROUPCHAT_INVITATION = 5;
  public static final int MODE_OPEN_ROOM = 6;
  public static final int MODE_GET_ROOM_INFO = 7;
  public static final int MODE_BAN_USER = 8;
  public static final int MODE_UNBAN_USER = 9;
  public static final int MODE_KICK_USER = 10;

  /**
   * Both constructors overwrite this default with the caller's mode.
   */
  private int mode = MODE_JOIN;

  private XMPPService mBoundService;
  private Context mContext;
  /**
   * Created in onPreExecute for create mode or in onProgressUpdate for most other modes, and
   * dismissed at the end of onPostExecute. Assigning a new dialog replaces the reference to any
   * dialog already showing.
   */
  private ProgressDialog progressDialog;
  /**
   * Read only by the open-room progress message as the room label; the shorter constructor leaves
   * it null.
   */
  private String preExecuteStr;
  /**
   * Run on the UI thread by onPostExecute after a true leave, delete or admin result, or when
   * opening returns null while a username exists and the device is connected.
   */
  private Runnable postSuccessRunnable;
  /**
   * Run when an admin action returns false, or when opening returns null and no username is
   * available.
   */
  private Runnable postFailRunnable;

  /**
   * Short form for callers that need no label or runnables; both runnables stay null, so
   * onPostExecute skips them.
   */
  public MucAsyncTask(Context mContext, int mode, XMPPService mBoundService) {
    this.mContext = mContext;
    this.mBoundService = mBoundService;
    this.mode = mode;
  }

  public MucAsyncTask(Context context, int mode, XMPPService mBoundService, String preExecuteStr,
                      Runnable postSuccessRunnable, Runnable postFailRunnable) {
    mContext = context;
    this.mBoundService = mBoundService;
    this.mode = mode;
    this.preExecuteStr = preExecuteStr;
    this.postSuccessRunnable = postSuccessRunnable;
    this.postFailRunnable = postFailRunnable;
  }

  @Override
  protected void onPreExecute() {
    // Only create mode shows a dialog before the work starts, because its branch publishes no
    // progress; every other mode opens its dialog from onProgressUpdate.
    switch (mode) {
      case MODE_CREATE_ROOM:
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Creating room...");
        progressDialog.show();
        break;
    }
    super.onPreExecute();
  }

  @Override
  protected Object doInBackground(Object... params) {

    // Three result slots; the return statement prefers result, then mucAdminActionSuccess, then
    // chatroom.
    Chatroom chatroom = null;

    Boolean result = null;

    Boolean mucAdminActionSuccess = null;

    String roomJid;
    // With no params, a null service, a null params[0] or an unauthenticated service, every slot
    // stays null and the task returns null, which onPostExecute handles per mode.
    if (params != null && params.length > 0 && mBoundService != null) {
      String roomName;

      Logger.d("WHAT mode2: " + mode + " params[0]: " + params[0] + " isAuthenticated: " + mBoundService.isAuthenticated());

      if (params[0] != null && mBoundService.isAuthenticated()) {

        switch (mode) {
          /**
           * join and open rooms
           */
          case MucAsyncTask.MODE_OPEN_ROOM: //opening a room

            Logger.d("WHAT", "OPENING ROOM From LoadInBackground");

            // params[0] is the room JID. The empty publishProgress call opens the "Opening ..."
            // dialog, and the thread then pauses 250 ms.
            roomJid = (String) params[0];
            publishProgress();
            try {
              Thread.sleep(250);
            } catch (final InterruptedException e) {
              e.printStackTrace();
            }

            // A room counts as open only if it is in the local joinedRooms map and the service
            // reports the user joined on the server. A stale local entry is removed and chatroom
            // stays null, so onPostExecute takes its null fallback path.
            if (XmppMuc.joinedRooms != null && XmppMuc.joinedRooms.containsKey(roomJid)) {
              if (mBoundService.isCurrentUserJoinedToRoom(roomJid)) {
                Logger.d("room", "isJoined from LOCAL AND SERVER");
                chatroom = XmppMuc.joinedRooms.get(roomJid);
              } else {
                Logger.d("room", "isJoined from LOCAL ONLY BUT NOT ON SERVER");
                XmppMuc.joinedRooms.remove(roomJid);
              }
            }
            // The invitation is marked read whether or not the room turned out to be open.
            DatabaseUtils.markChatroomInvitationAsRead(roomJid);
            break;
          case MucAsyncTask.MODE_JOIN: //join

            // debug builds skip the limit on joined rooms
            if (!CoreApplication.DEBUGGABLE) {
              Logger.d("joined-count", "Count: " + XmppMuc.joinedRooms.size());
            }

            // Non-debug builds cap joined rooms at 10. With 9 entries the join goes ahead; with 10
            // the task returns the limit code, which onPostExecute turns into a toast.
            if (CoreApplication.DEBUGGABLE || XmppMuc.joinedRooms.size() < 10) {
              roomJid = (String) params[0];
              // Callers pass four params: room JID, nickname, node, category. A null nickname or
              // an empty JID breaks with chatroom null, so no dialog opens and onPostExecute does
              // nothing.
              if (params[1] == null || TextUtils.isEmpty(roomJid)) {
                break;
              }
              String nick = (String) params[1];
              String roomNode = (String) params[2];
              String roomCategory = (String) params[3];
              Logger.f("join", "join " + roomJid + "  == " + roomNode);
              Logger.f("join", "<roomJid> " + roomJid + " <nickname> " + nick + " <node> " + roomNode + " <category> " + roomCategory);
              // These two progress values build the "Joining X as Y..." message.
              publishProgress(JidUtils.getName(roomJid), nick);
              DatabaseUtils.markChatroomInvitationAsRead(roomJid);
              chatroom = mBoundService.joinRoom(roomJid, roomNode, roomCategory, nick);
            } else {
              return "active_room_max_limit_reached";
            }
            break;
          case MucAsyncTask.MODE_LEAVE: //leave
            roomJid = (String) params[0];
            roomName = JidUtils.getName(roomJid);

            publishProgress(roomName);

            // The Boolean from leaveRoom becomes the task result. The notification is cleared and
            // the LEAVE_ROOM broadcast is sent whatever that outcome is.
            result = mBoundService.leaveRoom(roomJid);

            mBoundService.clearNotification(roomJid);
            Logger.d("disco", "leave " + roomJid);
            mContext.sendBroadcast(new Intent("com.syvotec.linx.action.XMPP.LEAVE_ROOM"));
            break;
          case MucAsyncTask.MODE_CREATE_ROOM: //create

            Logger.d("WHAT", "CREATING ROOM...");

            // Room settings come from default shared preferences. The params supply only the
            // nickname, the optional invitee list and the optional icon.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean unlisted = prefs.getBoolean("chatroom_unlisted", false);
            String roomName3 = prefs.getString("chatroom_name", null);
            String roomDesc = prefs.getString("chatroom_desc", null);
            String roomLanguage = prefs.getString("chatroom_language", null);
            String roomCategory3 = prefs.getString("chatroom_category", null);
            String roomCategoryName = prefs.getString("chatroom_category_name", null);

            String nick2 = (String) params[0];
            ArrayList<Object> jids = null;
            if (params[1] != null) {
              jids = (ArrayList) params[1];
            }

            Logger.d("<unlisted> " + unlisted + " <chatroomname> " + roomName3 + " <jids> " + (jids != null) + " <nick> " + nick2 + " <node> " + roomCategory3 + " <nodeName> " + roomCategoryName);

            // A true "chatroom_unlisted" preference maps to isPublic 0; otherwise the room is
            // created with 1.
            int isPublic = 1;
            if (unlisted) {
              isPublic = 0;
            }

            chatroom = mBoundService.createRoom(roomName3, roomDesc, nick2, roomCategory3, roomCategoryName,
                roomLanguage, isPublic, jids, roomCategoryName);
            // params[3] may be a file path, which is decoded with BitmapFactory, or a ready
            // Bitmap. Any exception, including one from a null chatroom, is caught and logged, and
            // the icon is left unset.
            if (params.length > 3) {
              Logger.d("WHAT", "GETTING CHATROOM BITMAP..." + params[3]);
              try {
                if (params[3] != null && params[3] instanceof String) {
                  String iconBitmapFilePath = (String) params[3];
                  chatroom.icon = BitmapFactory.decodeFile(iconBitmapFilePath);
                  Logger.d("WHAT", "CHATROOM BITMAP GOTTEN..." + chatroom.icon);
                } else if (params[3] != null && params[3] instanceof Bitmap) {
                  chatroom.icon = (Bitmap) params[3];
                  Logger.d("WHAT", "CHATROOM BITMAP GOTTEN..." + chatroom.icon);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
              Logger.d("WHAT room created in loadinBackground...");
            }
            break;
          case MucAsyncTask.MODE_DELETE_ROOM: //delete
            roomJid = (String) params[0];
            roomName = JidUtils.getName(roomJid);

            publishProgress(roomName);

            // The Boolean from deleteRoom is the task result, handled in onPostExecute the same
            // way as a leave.
            result = mBoundService.deleteRoom(roomJid);
            mBoundService.clearNotification(roomJid);

            Logger.d("deleted " + roomJid + " ? " + result.booleanValue());
            break;
          /** invitations **/
          case MucAsyncTask.MODE_DELETE_ROOM_INVITATION: //delete room invitation
            // Declining an invitation only marks it read and clears its notification. The task
            // returns null, and onPostExecute has no branch for this mode.
            roomJid = (String) params[0];

            Logger.d("MODE_DELETE_ROOM_INVITATION: " + roomJid);
            DatabaseUtils.markChatroomInvitationAsRead(roomJid);

            mBoundService.clearNotification(roomJid);
            break;
          case MucAsyncTask.MODE_GROUPCHAT_INVITATION:

            // Params are the inviter's nickname, a list of buddy JIDs and the Chatroom.
            // Invitations go out only when the list is non-empty and the room's group has a
            // non-empty node and name; otherwise nothing is sent.
            String fromNick = (String) params[0];
            Logger.d("MODE_GROUPCHAT_INVITATION: <nick> " + fromNick + " <params.length> " + params.length);

            if (params.length > 2 && params[1] != null) {
              ArrayList<Object> buddyJids = (ArrayList) params[1];
              if (params[2] != null && params[2] instanceof Chatroom && buddyJids.size() > 0) {
                final Chatroom rmInvite = (Chatroom) params[2];

                if (rmInvite != null && rmInvite.group != null) {
                  Logger.d("chat-invite", "Grp: " + rmInvite.group + " GroupNode: " + rmInvite.group.node + " GroupName: " + rmInvite.group.name + " Jid: " + rmInvite.jid);
                }

                if (rmInvite.group != null && !TextUtils.isEmpty(rmInvite.group.node) && !TextUtils.isEmpty(rmInvite.group.name)) {
                  Logger.d("room invite <group.name> " + rmInvite.group.name + " <node> " + rmInvite.group.node + " <category> " + rmInvite.group.name);
                  mBoundService.inviteBuddiesToAGroupchat(buddyJids, fromNick, rmInvite.roomName, rmInvite.group.node, rmInvite.jid, rmInvite.group.name);
                }
              }
            }

            break;
          /**
           * chatroom information, bans, then kicks
           */
          case MucAsyncTask.MODE_GET_ROOM_INFO:
            // Room info is read from the local database. A null result leads to the error toast in
            // onPostExecute.
            String chatroomJid = (String) params[0];
            publishProgress();
            chatroom = DatabaseUtils.getChatroomInfo(chatroomJid);
            break;
          case MucAsyncTask.MODE_BAN_USER:
            // params[0] is an occupant's full room JID. Its resource part is the nickname shown in
            // the dialog, and the service's Boolean answer becomes the result after a 150 ms
            // pause.
            roomJid = (String) params[0];
            String nick = JidUtils.getResource(roomJid);
            publishProgress(nick);
            try {
              Thread.sleep(150);
            } catch (final InterruptedException e) {
              e.printStackTrace();
            }

            mucAdminActionSuccess = mBoundService.banOccupant(roomJid);
            break;
          case MucAsyncTask.MODE_UNBAN_USER:
            roomJid = (String) params[0];
            // Same flow as banning, but calls unbanOccupant.
            String nick2a = JidUtils.getResource(roomJid);
            publishProgress(nick2a);
            try {
              Thread.sleep(150);
            } catch (final InterruptedException e) {
              e.printStackTrace();
            }

            mucAdminActionSuccess = mBoundService.unbanOccupant(roomJid);
            break;
          case MucAsyncTask.MODE_KICK_USER:
            break;
        }
      }
    }
    // Precedence example: leave yields Boolean false, which is returned as false; join yields only
    // a Chatroom, so that Chatroom is returned.
    return (result != null) ? result : ((mucAdminActionSuccess != null) ? mucAdminActionSuccess : chatroom);
  }

  @Override
  protected void onProgressUpdate(Object... values) {
    // Runs on the UI thread. Each call for a matching mode creates and shows a new dialog.
    super.onProgressUpdate(values);
    try {
      Logger.d("<mode> " + mode + " <values> " + (values != null));
      String message;
      switch (mode) {
        case MucAsyncTask.MODE_JOIN:
          message = "Joining room...";
          // Falls back to the generic "Joining room..." text unless both the room name and the
          // nickname were published.
          if (values != null && values.length > 0) {
            Logger.d("" + values.length);
            if (values[0] != null && values[1] != null) {
              message = "Joining " + values[0].toString() + " as " + values[1].toString() + "...";
            }
          }
          Logger.d(message);
          progressDialog = new ProgressDialog(mContext);
          progressDialog.setMessage(message);
          progressDialog.show();
          break;
        case MucAsyncTask.MODE_LEAVE:
          message = "Leaving room...";
          if (values != null && values.length > 0) {
            Logger.d("" + values.length);
            if (values[0] != null) {
              message = "Leaving " + values[0].toString() + "...";
            }
          }
          Logger.d(message);
          progressDialog = new ProgressDialog(mContext);
          progressDialog.setMessage(message);
          progressDialog.show();
          break;
        case MucAsyncTask.MODE_DELETE_ROOM:
          message = "Deleting room...";
          if (values != null && values.length > 0) {
            Logger.d("" + values.length);
            if (values[0] != null) {
              message = "Deleting " + values[0].toString() + "...";
            }
          }
          Logger.d(message);
          progressDialog = new ProgressDialog(mContext);
          progressDialog.setMessage(message);
          progressDialog.show();
          break;
        case MucAsyncTask.MODE_OPEN_ROOM:
          progressDialog = new ProgressDialog(mContext);
          progressDialog.setMessage("Opening " + preExecuteStr + "...");
          progressDialog.show();
          break;
        case MucAsyncTask.MODE_GET_ROOM_INFO:
          message = "Getting Room Information...";
          Logger.d(message);
          progressDialog = new ProgressDialog(mContext);
          progressDialog.setMessage(message);
          progressDialog.show();
          break;
        case MucAsyncTask.MODE_BAN_USER:
          // Ban, unban and kick show a dialog only when a name is published; without one no dialog
          // appears.
          if (values != null && values.length > 0 && values[0] != null) {
            message = "Banning " + values[0].toString() + "...";
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(message);
            progressDialog.show();
          }
          break;
        case MucAsyncTask.MODE_UNBAN_USER:
          if (values != null && values.length > 0 && values[0] != null) {
            message = "Unbanning " + values[0].toString() + "...";
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(message);
            progressDialog.show();
          }
          break;
        case MucAsyncTask.MODE_KICK_USER:
          if (values != null && values.length > 0 && values[0] != null) {
            message = "Kicking " + values[0].toString() + "...";
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(message);
            progressDialog.show();
          }
          break;
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onPostExecute(Object result) {
    super.onPostExecute(result);
    Chatroom chatroom = null;
    Boolean leftRoom = null;
    Logger.d("chatroom != null ? " + (result != null) + " <mode> " + mode);
    Intent intent;
    Boolean success = false;

    switch (mode) {
      case MucAsyncTask.MODE_JOIN:
        // A joined Chatroom opens the chat screen with SINGLE_TOP. If the task was started from
        // ChatroomInfoActivity, that screen is finished.
        if (result != null && result instanceof Chatroom) {
          chatroom = (Chatroom) result;
          intent = new Intent(mContext, ChatroomActivity2.class);
          intent.putExtra("chatroom", chatroom.jid);
          intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          mContext.startActivity(intent);

          if (mContext instanceof ChatroomInfoActivity) {
            final ChatroomInfoActivity chatroomInfoActivity = (ChatroomInfoActivity) mContext;
            if (chatroomInfoActivity != null) {
              chatroomInfoActivity.finish();
            }
          }
        } else if (result != null && result instanceof String) {
          final String failJoinMsg = (String) result;
          String joinErrorMsg = "Error in joining a chatroom";
          // Only the limit code gets a specific message; any other string shows the generic join
          // error.
          switch (failJoinMsg) {
            case "active_room_max_limit_reached":
              joinErrorMsg = "You can only join up to 10 chatrooms at a time. Please leave some of your rooms and try again.";
              break;
          }

          CoreApplication.showCenteredToast(CoreApplication.getContext(), joinErrorMsg, Toast.LENGTH_SHORT);
        }
        break;
      case MucAsyncTask.MODE_LEAVE:
      case MucAsyncTask.MODE_DELETE_ROOM:
        // Leave and delete share this path. False shows a mode-specific toast, true runs the
        // success runnable, and a null result does nothing.
        if (result != null && result instanceof Boolean) {
          leftRoom = (Boolean) result;
          if (!leftRoom) {
            String message1 = "Failed to leave room.";
            if (mode == MucAsyncTask.MODE_DELETE_ROOM) {
              message1 = "Failed to delete room.";
            }

            CoreApplication.showCenteredToast(CoreApplication.getContext(), message1, Toast.LENGTH_SHORT);
          } else {
            if (postSuccessRunnable != null) {
              postSuccessRunnable.run();
            }
          }

        }
        break;
      case MucAsyncTask.MODE_CREATE_ROOM:
        if (result != null) {
          if (result instanceof Chatroom) {
            // After a room is created, DiscoService is started with a "get_rooms" request so the
            // room list is refreshed.
            Intent discoIntent = new Intent(mContext, DiscoService.class);
            discoIntent.putExtra("get_rooms", "My Chat Rooms");
            mContext.startService(discoIntent);

            chatroom = (Chatroom) result;
            if (!TextUtils.isEmpty(chatroom.jid)) {
              Logger.d("WHAT", "Opening newly-created Chatroom with jid: " + chatroom.jid);
              SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

              SharedPreferences.Editor editor = prefs.edit();
              // Only the stored name and description are removed; the language, category and
              // unlisted preferences remain for the next creation.
              editor.remove("chatroom_name");
              editor.remove("chatroom_desc");
              editor.commit();

              ((Activity) mContext).finish();
              intent = new Intent(mContext, ChatroomActivity2.class);
              intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              intent.putExtra("chatroom", chatroom.jid);
              mContext.startActivity(intent);
            }
          }

          // Shown for any non-null result, even one that is not a Chatroom.
          CoreApplication.showCenteredToast(mContext, "Room Created!", Toast.LENGTH_SHORT);
        }

        break;
      case MucAsyncTask.MODE_OPEN_ROOM:
        if (result != null) {
          try {
            if (result instanceof Chatroom) {
              Logger.d("WHAT", "OPENING CHATROOM From PostExecute");
              chatroom = (Chatroom) result;
              intent = new Intent(mContext, ChatroomActivity2.class);
              intent.putExtra("chatroom", chatroom.jid);
              intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              mContext.startActivity(intent);
              Logger.d("WHAT", "OPENING CHATROOM From PostExecute SHOULD START");

              if (mContext instanceof ChatroomInfoActivity) {
                final ChatroomInfoActivity chatroomInfoActivity = (ChatroomInfoActivity) mContext;
                if (chatroomInfoActivity != null) {
                  chatroomInfoActivity.finish();
                }
              }
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        } else {
          // A null open result means the room was not joined. With no username the fail runnable
          // runs; otherwise the success runnable runs only while connected, else a no-internet
          // toast is shown.
          Logger.d("WHAT", "OPENING ROOM but result is NULL");
          final String mJidBare = JidUtils.getUsername();
          if (TextUtils.isEmpty(mJidBare)) {
            if (postFailRunnable != null) {
              postFailRunnable.run();
            }
          } else if (postSuccessRunnable != null) {

            if (Connectivity.isConnected(mContext)) {
              postSuccessRunnable.run();
            } else {
              CoreApplication.showCenteredToast(mContext, mContext.getString(R.string.no_internet1), Toast.LENGTH_LONG);
            }
          }
        }
        break;
      case MucAsyncTask.MODE_GET_ROOM_INFO:

        if (result != null) {
          if (result instanceof Chatroom) {
            chatroom = (Chatroom) result;

            intent = new Intent(mContext, ChatroomInfoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The whole Chatroom goes into the "room" extra, with a boolean flag keyed by
            // ChatroomListActivity's simple name.
            intent.putExtra("room", chatroom);
            intent.putExtra(ChatroomListActivity.class.getSimpleName(), true);
            mContext.startActivity(intent);
          }
        } else {
          CoreApplication.showCenteredToast(mContext, "Error Getting Room Information", Toast.LENGTH_LONG);
        }
        break;
      case MucAsyncTask.MODE_BAN_USER:
      case MucAsyncTask.MODE_UNBAN_USER:
      case MucAsyncTask.MODE_KICK_USER:
        // For admin modes, true runs the success runnable and false runs the fail runnable; a null
        // result, such as from kick mode, runs neither.
        if (result != null && result instanceof Boolean) {
          success = (Boolean) result;
          if (success != null && success) {
            if (postSuccessRunnable != null) {
              postSuccessRunnable.run();
            }
          } else if (postFailRunnable != null) {
            postFailRunnable.run();
          }
        }
        break;
    }
    // Runs after every branch, so any activity has already been started when the dialog closes.
    dismissProgressDialog();
  }

  /**
   * Dismiss the progressdialog
   */
  private void dismissProgressDialog() {
    // dismiss can throw IllegalArgumentException when the dialog's window is no longer attached.
    // That case and any other failure are logged, not raised.
    try {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    } catch (final IllegalArgumentException e) {
      Logger.e("IllegalArgumentException: ", e);
    } catch (final Exception e) {
      Logger.e("Exception: ", e);
    }
  }

}
