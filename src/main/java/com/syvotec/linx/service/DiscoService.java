/*
 * Runs XMPP service discovery over the shared authenticated connection to keep the local chatroom
 * catalogue in step with the server, handling one of three requests per intent. A room listing
 * saves every room under each stored group of a category, broadcasts start, per-room progress and
 * a completed or incomplete result, then deletes stored rooms of that category whose JIDs were not
 * found. A category refresh stores the conference service's nodes and sub-nodes as groups and
 * deletes groups not found. A rejoin request rejoins rooms recorded as joined. A start carrying
 * the stop extra sets a static flag that the room loops poll so a listing in progress can end
 * early.
 */
package com.syvotec.linx.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Group;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppMuc;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;

public class DiscoService extends IntentService {

	/**
	 * A start intent with true under this key sets shouldStop; a running room listing then breaks
	 * out and reports incomplete.
	 */
	public final static String KEY_EXTRA_STOP = "stop";
	/**
	 * Broadcasting this action calls stopSelf with the latest start id.
	 */
	public static final String ACTION_DISCO_STOP_SERVICE = "com.syvotec.linx.action.DISCO.ACTION_CHATROOM_STOP_SERVICE";
	public static final String KEY_DISCO_SERVICE_BROADCAST_CHATROOM_GRP_NAME = "chatroom_grp_name";
	public static final String TAG = "disco1";
	private XmppManager xmppManager;
	private XMPPTCPConnection mConnection;
	private XmppMuc mXmppMuc;
	private BroadcastReceiver stopSelfReceiver;
	/**
	 * Static; written on the main thread in onStartCommand and read on the worker thread while
	 * rooms are listed. Every start resets it to false unless it carries the stop extra, so a
	 * later ordinary start also cancels a pending stop.
	 */
	private static boolean shouldStop = false;
	/**
	 * stopSelf(startId) only stops the service if no newer start has arrived since this id was
	 * recorded.
	 */
	private int startId = 0;
	/**
	 * Static, so it persists across service instances; filled during a category refresh and read
	 * by getRooms to mark ownership. While null only the My Chat Rooms rule sets the owner flag.
	 */
	public static ArrayList<String> ownedRooms;
	
	/**
	 * Collects quoted room JIDs across all groups in one parenthesised list, e.g. ('a@x','b@x'),
	 * for the NOT IN clause of the stale-room delete.
	 */
	StringBuilder discoRoomExclusions;
	
	/**
	 * Set when any group's room query fails, which blocks the stale-room delete so rooms are not
	 * removed on a partial result.
	 */
	private boolean roomDiscoFailed;
	
	
	public DiscoService() {
		super("DiscoService");
		Logger.d(TAG, "DiscoService Instantiate");
	}

	@Override
	public void onCreate() {
		Logger.d(TAG, "DiscoService OnCreate");
		stopSelfReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				Logger.d(TAG, "Received Broadcast!!");
				stopSelf(startId);
			}
		};
		
		// Registered for the service's lifetime and unregistered in onDestroy.
		registerReceiver(stopSelfReceiver, new IntentFilter(ACTION_DISCO_STOP_SERVICE));
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (stopSelfReceiver != null) {
			unregisterReceiver(stopSelfReceiver);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		shouldStop = false;
		if (intent != null && intent.getExtras() != null) {
			Boolean stop = intent.getExtras().getBoolean(KEY_EXTRA_STOP);
			if (stop != null && stop) {
				shouldStop = true;
			}
		}
		Logger.d(TAG,"Should Stop: " + shouldStop);
		this.startId = startId;
		// IntentService queues the intent and handles intents one at a time on its worker thread,
		// so this flag can change while an earlier intent is still being processed.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		try {
			Logger.f(TAG, "Disco Handle Intent: (intent != null) ? " + (intent != null));
			
			xmppManager = XmppManager.getInstance(this);
			
			// Nothing is done unless the shared XmppManager reports an authenticated session.
			if (xmppManager != null && xmppManager.isAuthenticated()) {
				
				mConnection = xmppManager.getXmppTCPConnection();
				mXmppMuc = XmppMuc.getInstance(this);
				
				if (mConnection != null && intent != null) {
					// One branch runs per intent, in this order: a non-empty get_rooms group name
					// wins over get_categories, which wins over rejoin_active_rooms.
					String group = intent.getExtras().getString("get_rooms");
					boolean getCategories = intent.getExtras().getBoolean("get_categories", false);
					boolean rejoinActiveRooms = intent.getExtras().getBoolean("rejoin_active_rooms", false);
					Logger.f(TAG, "Disco - get rooms (group != null) ? " + (group != null) +" getCategories: "+getCategories);
		
					if (!TextUtils.isEmpty(group)) {
						
						Logger.f(TAG,group);
						
						Intent bStartIntent = new Intent("com.syvotec.linx.action.XMPP.ACTION_DISCO_SERVICE_STARTED");
						bStartIntent.putExtra(KEY_DISCO_SERVICE_BROADCAST_CHATROOM_GRP_NAME, group);
						sendBroadcast(bStartIntent);
						
						ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(mConnection);
						
						ArrayList<Group> groups = DatabaseUtils.getGroups(group);
						
						Logger.d("diisco","Grp Name: "+group);
						// Starts as "(" so a length above 1 means at least one room has already
						// been added.
						discoRoomExclusions = new StringBuilder("(");
						roomDiscoFailed = false;
						if (groups != null) {
							
							for (Group g : groups) {
								if (shouldStop) {
									break;
								}
								String discoRooms = getRooms(discoManager,g).toString();
								// A comma goes in only between two non-empty pieces; if the first
								// group gives 'a','b' and the second gives nothing, no trailing
								// comma is added.
								if (discoRoomExclusions.length() > 1 && discoRooms.length() > 0) {
									discoRoomExclusions.append(",");
								}
								discoRoomExclusions.append(discoRooms);
							}
							// If groups exist but no rooms are found the list reads "()", which
							// skips the delete below.
							discoRoomExclusions.append(")");
						}
						
						// A stop during the loop sends the incomplete broadcast instead and never
						// deletes, since the JID list would be partial.
						if (!shouldStop) {
							Intent bIntent = new Intent("com.syvotec.linx.action.XMPP.ACTION_DISCO_SERVICE_COMPLETED");
							bIntent.putExtra(KEY_DISCO_SERVICE_BROADCAST_CHATROOM_GRP_NAME, group);
							sendBroadcast(bIntent);
							
							
							// Removes only this category's stored rooms whose JIDs were not found,
							// e.g. JID NOT IN ('a@x') AND CATEGORY = 'Sports'. Quotes in the
							// category are doubled for SQL.
							if(!roomDiscoFailed && !discoRoomExclusions.toString().equals("()")){
								StringBuilder discoroom_exclusion = new StringBuilder();
								discoroom_exclusion.append("JID NOT IN ").append(discoRoomExclusions.toString());
								discoroom_exclusion.append(" AND CATEGORY = '").append(group.replace("'", "''")).append("'");
								Logger.f("diisco","Room Exclusions: "+discoroom_exclusion.toString());
								DatabaseUtils.deleteAllChatrooms(discoroom_exclusion);
							}
						} else {
							
							Intent bIntent = new Intent("com.syvotec.linx.action.XMPP.ACTION_DISCO_SERVICE_INCOMPLETE");
							bIntent.putExtra(KEY_DISCO_SERVICE_BROADCAST_CHATROOM_GRP_NAME, group);
							sendBroadcast(bIntent);
						}
					} else if (getCategories) {
						Logger.f(TAG, "Disco - get categories");
						initServiceDiscovery();
					} else if (rejoinActiveRooms) {
						Logger.f("rejoin", "Disco - rejoinActiveRooms ");
						rejoinActiveRooms();
					}
				}
			}
		} catch (Exception e) {
			Logger.e("Exception", e);
		}
	}
	
	/**
	 * For each server item, takes the first identity whose category is conference, stores that
	 * item's JID under the muc preference, and saves each of its nodes with parent "default", plus
	 * their sub-nodes, as groups. Groups whose nodes were not found are then deleted. An
	 * XMPPException skips only that item; any other exception ends the whole walk.
	 */
	public void initServiceDiscovery() {
		try {			
			Logger.f(TAG, "mConnection @ disco ? " + (mConnection != null) + " <service name> " + mConnection.getServiceName());
			ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(mConnection);
			
			DiscoverItems disItems = discoManager.discoverItems(mConnection.getServiceName());
			
			Logger.f(TAG, mConnection.getServiceName() + " DiscoverItems: "
					+ disItems.toXML() + " \n<getFeaturesList> "
					+ discoManager.getFeatures().toString());

			DiscoverInfo discoInfo = null;

			Logger.f(TAG, "Disco Items: " + disItems.getItems().size());
			
			for (DiscoverItems.Item item : disItems.getItems()) {
				try {
					discoInfo = discoManager.discoverInfo(item.getEntityID());
					Logger.f(TAG, "DiscoverInfo: <getEntityID> "
							+ item.getEntityID() + " <getName> "
							+ item.getName() + " <getNode> " + item.getNode()
							+ " <getAction> " + item.getAction() + " <INFO> "
							+ discoInfo.toXML());

					for (DiscoverInfo.Identity identity : discoInfo.getIdentities()) {

						if (identity != null
								&& identity.getCategory().equals("conference")) {
							Logger.f(TAG, "Disco: MUC <getEntityID "
									+ item.getEntityID() + " <getName> "
									+ item.getName());

							CoreApplication.putPrefsValue(
									"muc",
									item.getEntityID());

							DiscoverItems muc = discoManager
									.discoverItems(item.getEntityID());

							Logger.f(TAG, "Disco: MUCItems " + muc
									+ " MucItemsItems: " + muc.getItems());

							if (muc != null && muc.getItems() != null) {

								// Refreshed here so a later room listing can mark rooms this
								// account owns.
								ownedRooms = DatabaseUtils.getOwnedRooms();
								
								// Opened here and closed after every item is processed; each node
								// is added as an SQL literal.
								StringBuilder exclusionGroupsCategories = new StringBuilder("NODE NOT IN (");
								boolean isFirstNode = true;
								for (DiscoverItems.Item mucItem : muc.getItems()) {
									Logger.f(TAG, "GROUP <getEntityID "
											+ mucItem.getEntityID()
											+ " <getName> " + mucItem.getName()
											+ " <node>" + mucItem.getNode());

									String categoryName = mucItem.getName();
									String categoryParentName = "default";
									String categoryNode = mucItem.getNode();

									if (categoryNode != null) {
										ContentValues values = new ContentValues();
										values.put("NAME", categoryName);
										values.put("PARENT", categoryParentName);
										values.put("NODE", categoryNode);
										
										// for deleting nodes (group) that
										// doesn't exist in the catalogue.
										if (exclusionGroupsCategories.indexOf(sqlLiteral(categoryNode)) == -1) {
											
											// The indexOf check keeps a node from being listed
											// twice; the first node added gets no leading comma.
											if (isFirstNode) {
												isFirstNode = false;
											} else {
												exclusionGroupsCategories.append(",");
											}
											// drop a trailing ')' before appending the next node
											char lastStr = exclusionGroupsCategories.charAt(exclusionGroupsCategories.length() - 1);
											if (lastStr == ')') {
												exclusionGroupsCategories.deleteCharAt(exclusionGroupsCategories.length() - 1);
											}
											exclusionGroupsCategories.append(sqlLiteral(categoryNode));
										}
										
										DatabaseUtils.addOrUpdateRoomGroup(CoreApplication.getContext().getContentResolver(),values);
										// Sub-nodes join the same exclusion list, so they are kept
										// by the delete as well.
										getSubCategories(discoManager, mucItem, exclusionGroupsCategories);
									}
								}
								// Closes the list, e.g. NODE NOT IN ('n1','n1a','n2'); with no
								// nodes it reads NODE NOT IN ().
								exclusionGroupsCategories.append(")");
								DatabaseUtils.deleteChatroomGroupData(exclusionGroupsCategories);
								// Records when the category catalogue was last refreshed.
								XmppMuc.saveRefreshRoomsTime(System.currentTimeMillis());
							}
							// Only the first conference identity of an item is handled.
							break;
						}
					}

				} catch (XMPPException e) {
					Logger.e("discoverInfo: ", e);

				}
			}
			// Runs after all items have been walked, even when some items failed.
			DatabaseUtils.deleteGroupChatNotInActiveRooms();
		} catch (Exception e) {
			Logger.e("ServiceDiscoveryManager: ", e);
		}
	}
	
	
	/**
	 * Lists the items under the given node and saves each one as a group whose parent is that
	 * node. The local names are crossed, but NAME still gets the item name and NODE the item node.
	 * Items without a node are skipped.
	 */
	public void getSubCategories(ServiceDiscoveryManager discoManager,DiscoverItems.Item mucItem,StringBuilder exclusionGroupsCategories) {
		try{
			DiscoverItems subDiscoverItems = discoManager.discoverItems(mucItem.getEntityID(),mucItem.getNode());
			String categoryParentName = mucItem.getNode();
			if (subDiscoverItems.getItems().size() > 0) {
				for (DiscoverItems.Item categoryMuc : subDiscoverItems.getItems()) {

					String categoryName = categoryMuc.getNode();
					String categoryJid = categoryMuc.getEntityID();
					String categoryNode = categoryMuc.getName();

					if (categoryName != null) {
						
						Logger.f(TAG,"CATEGORY <getEntityID> " + categoryJid + " <getName> "+ categoryNode + " <node>" + categoryName);
						
						ContentValues values = new ContentValues();
						values.put("NAME", categoryNode);
						values.put("PARENT", categoryParentName);
						values.put("NODE", categoryName);

						// for deleting nodes (group) that doesn't exist in the catalogue.
						if (exclusionGroupsCategories.indexOf(sqlLiteral(categoryName)) == -1) {
							// The comma always comes first because the parent node was added to
							// the list before this call.
							exclusionGroupsCategories.append(",");
							exclusionGroupsCategories.append(sqlLiteral(categoryName));
							
						}
							
						DatabaseUtils.addOrUpdateRoomGroup(CoreApplication.getContext().getContentResolver(),values);
					}
				}
			} 
		}catch (XMPPException e) {
			Logger.e("XMPPException ",e);
		}catch (SmackException.NoResponseException e) {
			// A timeout or lost connection goes to the shared XMPP exception handler; groups
			// already saved stay saved.
			XmppManager.executeExceptionHandler(XmppManager.XmppManagerMode.GET_SUB_CATEGORIES,e);
			
		}catch (SmackException.NotConnectedException e) {
			XmppManager.executeExceptionHandler(XmppManager.XmppManagerMode.GET_SUB_CATEGORIES,e);
		}
	}
	
	/**
	 * Running count of room items across this service instance, sent with each partial broadcast;
	 * it is not reset between intents.
	 */
	int id = 0;
	
	/**
	 * Lists the items under the group's node on the MUC server. Each room is saved with its
	 * occupant count and owner flag and announced by a progress broadcast, and the method returns
	 * all item JIDs quoted and joined by commas. XMPP or Smack errors set roomDiscoFailed and
	 * return what was gathered so far.
	 */
	public StringBuilder getRooms(ServiceDiscoveryManager discoManager,Group g) {
		StringBuilder discoRooms = new StringBuilder();
		
		try {
			
			DiscoverItems discoverItems = discoManager.discoverItems(JidUtils.getMucServer(), g.node);
			
			String categoryParentName = g.name;
			String categoryNode = g.node;
			
			if (discoverItems != null && discoverItems.getItems().size() > 0) {
				
				for (DiscoverItems.Item item : discoverItems.getItems()) {
					
					id++;
					
					
					if (shouldStop) {
						break;
					}
					
					String roomCategory = item.getNode();
					String roomJid = item.getEntityID();
					String roomName = item.getName();

					Logger.f(TAG, "GET ROOM <getEntityID> "+ roomJid + " <getName> "+ roomName + " <roomParent>" + categoryParentName);
					
					// Items with a node are sub-categories, not rooms, and are not saved, but
					// their JIDs are still added to the returned list.
					if (roomCategory == null && categoryParentName != null) {

						ContentValues values = new ContentValues();
						
						values.put("JID", roomJid);
						values.put("ROOMNAME", roomName);
						values.put("CATEGORY", categoryParentName);
						values.put("NODE", categoryNode);
							
						Chatroom room = new Chatroom();
						room.jid = roomJid;
						room.roomName = roomName;
						room.group = g;
						
						
						// Rooms in the group named My Chat Rooms are always marked owner;
						// elsewhere ownership comes from ownedRooms.
						if (categoryParentName.equals("My Chat Rooms")) {
							values.put("ISOWNER", 1);
						}else {
							
							
							if (ownedRooms != null) {
								
								Logger.f(TAG, "OWNED ownedRooms.contains "+room.jid+" ? " + ownedRooms.contains(room.jid));
								
								if (ownedRooms.contains(room.jid)) {
									values.put("ISOWNER", 1);
								}
							}
						}
						
						// One more network query per room to fetch its occupant count.
						int occupants = mXmppMuc.getRoomInfo(roomJid);
						values.put("OCCUPANTS", occupants);	
						
						Logger.f(TAG, "CHATROOM: ");
						Logger.logContentValue(TAG, values);
						
						
						DatabaseUtils.addOrUpdateChatRoom(CoreApplication.getContext().getContentResolver(),roomJid,categoryNode,values);
						
						Logger.d("broadcast","Sending Broadcast id: "+id);
						Intent intent = new Intent("com.syvotec.linx.action.XMPP.ACTION_CHATROOM_PARTIAL");
						intent.putExtra("id", id);
						sendBroadcast(intent);
						
					}
					// A comma goes before every entry except the first, since any quoted entry is
					// at least two characters long.
					if (discoRooms.length() > 1) {
						discoRooms.append(",");
					}
					discoRooms.append(sqlLiteral(roomJid));
				}
			}

		} catch (XMPPException e) {
			roomDiscoFailed = true;
			Logger.e("XMPPException ",e);
		}catch (SmackException.NoResponseException e) {
			roomDiscoFailed = true;
			XmppManager.executeExceptionHandler(XmppManager.XmppManagerMode.GET_SUB_CATEGORIES,e);
			
		}catch (SmackException.NotConnectedException e) {
			roomDiscoFailed = true;
			XmppManager.executeExceptionHandler(XmppManager.XmppManagerMode.GET_SUB_CATEGORIES,e);
		}
		
		return discoRooms;
	}
	
	//Auto Rejoin Active Rooms
	private void rejoinActiveRooms() {
		 // Returns without action if no joined-room list is returned or XmppMuc is unavailable.
		 // Rooms without a JID are skipped, and an exception ends the remaining rejoins.
		 try {
			 //check if was previously joined to any rooms
			 ArrayList<Chatroom> prevJoinedRooms = DatabaseUtils.getJoinedRooms();
			 if (prevJoinedRooms == null || mXmppMuc == null) {
				 return;
			 }
			 
			 Logger.f("disco1","prevJoinedRooms: "+prevJoinedRooms.size());

			 for (Chatroom prevJoinedRoom : prevJoinedRooms) {
				 if (prevJoinedRoom == null || TextUtils.isEmpty(prevJoinedRoom.jid)) {
					 continue;
				 }
				 Logger.f("rejoin","rejoining... "+prevJoinedRoom.jid);

				 //rejoin the room
				 mXmppMuc.rejoinRoom(prevJoinedRoom);
			 }
		 } catch(Exception e) {
			 e.printStackTrace();
		 }
	 }

	/**
	 * Makes an SQL string literal by doubling inner quotes, e.g. it's becomes 'it''s'; null
	 * becomes 'null' through String.valueOf.
	 */
	private static String sqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
}
