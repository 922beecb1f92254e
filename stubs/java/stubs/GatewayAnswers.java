// Stands in for the messenger gateway, which can't be had: what it answers to each request kind the client sends.
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.GatewayData.Contact;
import stubs.GatewayData.Group;
import stubs.GatewayData.Item;
import stubs.GatewayData.Room;
import stubs.GatewayData.User;
import stubs.GatewayStub.Session;
import stubs.GatewayStub.SocketLink;
import unnamed.Field;
import unnamed.Packet;

/**
 * Answers one request packet with the packets the client's ProtocolThread.processResponses reads
 * for it, computed from the request, the data and who is signed in. Every reply carries the
 * request's id; pushes to other sessions carry id 0. Each request gets at least one reply that
 * processResponses takes as "answered" (kind 1, 0 or the kind's own list end), because the client
 * waits for one before it sends anything else. Called with the stub's lock held.
 */
final class GatewayAnswers
{
	/** Rooms on one page of the 700 list. */
	static final int ROOM_PAGE = 5;
	/** Presence byte of a contact who is not signed in (404 field 2, 402 field 13). */
	static final byte OFFLINE = 0;
	/** Presence byte of a network with no status (402's bytes after the other networks' names, as Entry reads 99). */
	static final byte NO_STATUS = 99;
	/** Presence byte of a user just signed in (until request 600 sets another). */
	static final byte ONLINE = 1;

	private final GatewayStub stub;
	private final GatewayData data;
	/** Sessions that have ended, by id: null after the user's own sign-out (300), else the reason a poll is told. */
	private final Map<String, String> ended = new LinkedHashMap<String, String>()
	{
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest)
		{
			return size() > 1000;
		}
	};

	GatewayAnswers(GatewayStub stub)
	{
		this.stub = stub;
		this.data = stub.data;
	}

	// ---------------------------------------------------------------- the two doors

	/** A packet read from a socket; the session is the one this stream carries (null before 200). */
	List<Packet> answer(SocketLink link, Session session, Packet request)
	{
		if (request.getKind() == 200)
		{
			if (link.session != null)
				endSession(link.session, null);
			Session fresh = stub.newSession();
			fresh.link = link;
			link.session = fresh;
			return login(fresh, request);
		}
		return handle(session, request, false);
	}

	/** A packet POSTed over HTTP to / (sessionId empty) or /sessionId. */
	List<Packet> answerHttp(String sessionId, Packet request)
	{
		if (request.getKind() == 200)
			return login(stub.newSession(), request);
		Session session = sessionId.length() == 0 ? null : stub.sessions.get(sessionId);
		if (session != null)
			session.lastSeen = System.currentTimeMillis();
		List<Packet> replies = handle(session, request, true);
		if (session == null || session.link != null)
			return replies;
		// What waited for this session goes first: the client stops reading a batch at the ack of a text message
		List<Packet> all = stub.drain(session);
		all.addAll(replies);
		return all;
	}

	/** A GET (or empty POST) to /sessionId: whatever is queued for the session. */
	List<Packet> poll(String sessionId)
	{
		Session session = stub.sessions.get(sessionId);
		if (session != null)
		{
			session.lastSeen = System.currentTimeMillis();
			return stub.drain(session);
		}
		List<Packet> replies = new ArrayList<Packet>();
		String reason = ended.get(sessionId);
		if (reason != null || (!ended.containsKey(sessionId) && sessionId.length() > 0 && !sessionId.equals("null")))
		{
			// A session that was signed out for the user (timed out, signed in elsewhere, gateway restarted)
			Packet lost = new Packet((short)301);
			lost.add(new Field((short)1, reason != null ? reason : "Your session has ended. Please sign in again."));
			replies.add(lost);
			ended.put(sessionId, null);
		}
		return replies;
	}

	// ---------------------------------------------------------------- sessions

	/** Signs a session out: it leaves its rooms and its watchers see it offline. */
	void signOut(Session session)
	{
		endSession(session, "Your session has ended. Please sign in again.");
	}

	private void endSession(Session session, String reasonForPoll)
	{
		stub.sessions.remove(session.id);
		ended.put(session.id, reasonForPoll);
		if (session.link != null && session.link.session == session)
			session.link.session = null;
		User user = session.user;
		session.user = null;
		if (user == null)
			return;
		for (Iterator<Room> rooms = data.rooms.values().iterator(); rooms.hasNext();)
		{
			Room room = rooms.next();
			String member = room.member(user.name);
			if (member != null)
			{
				room.members.remove(member);
				if (!room.listed && room.members.isEmpty())
					rooms.remove();
			}
		}
		presenceChanged(user, OFFLINE);
		stub.log(user.name + " signed out");
	}

	/** Tells every signed-in user who has this one as a contact its new presence (404). */
	private void presenceChanged(User user, byte presence)
	{
		for (Session watcher : new ArrayList<Session>(stub.sessions.values()))
		{
			if (watcher.user == null || watcher.user == user)
				continue;
			Contact contact = watcher.user.contactFor(user.name);
			if (contact != null)
				stub.deliver(watcher, presence(contact.id, presence));
		}
	}

	private byte presenceOf(Contact contact)
	{
		Session session = contact.user == null ? null : stub.sessionOf(data.user(contact.user));
		return session == null ? OFFLINE : session.presence;
	}

	// ---------------------------------------------------------------- every kind

	private List<Packet> handle(Session session, Packet request, boolean http)
	{
		short kind = request.getKind();
		switch (kind)
		{
		case 100:
			return register(request);
		case 904:
			return remind(request);
		case 2:
			// Keep-alive; a socket session's pushes were written already, an HTTP one's go first in answerHttp
			return list(ack(request));
		case 7:
		{
			// Ping: the connection test's answer (processResponses case 3)
			Packet pong = reply(request, 3);
			if (request.getInt((short)1) != null)
				pong.add(new Field((short)1, request.getInt((short)1).intValue()));
			return list(pong);
		}
		case 202:
			return checkHash(session, request);
		case 300:
			if (session != null)
			{
				endSession(session, null);
				stub.log("signed out by request 300");
			}
			// The socket stays open: the client signs in again on the same stream, and a closed one would
			// have its reader thread report the loss over and over while the 300 is still pending
			return list(ack(request));
		default:
			break;
		}
		if (session == null || session.user == null)
			return list(error(request, session == null && http ? "Your session has ended. Please sign in again."
					: "You are not signed in."));
		User user = session.user;
		switch (kind)
		{
		case 400:
			return contactList(user, request);
		case 405:
			return addContact(session, request);
		case 406:
			return removeContact(user, request);
		case 407:
			return editContact(user, request);
		case 408:
			return addGroup(user, request);
		case 409:
		case 410:
			return removeEntry(user, request);
		case 411:
			return moveContact(user, request);
		case 413:
			return acceptContact(user, request);
		case 414:
			user.pendingAdds.remove(found(user.pendingAdds, request.getString((short)1)));
			return list(ack(request));
		case 415:
		case 416:
			return blockList(user, request);
		case 417:
			return block(user, request);
		case 500:
			return message(session, request);
		case 504:
			return upload(user, request);
		case 600:
			return setPresence(session, request);
		case 700:
			return roomList(request);
		case 703:
			return createRoom(user, request);
		case 704:
		case 753:
			return leaveRoom(user, request);
		case 705:
			return data.room(request.getString((short)1)) != null ? list(ack(request))
					: list(error(request, "There is no chat room called " + request.getString((short)1) + "."));
		case 706:
			return kick(user, request);
		case 707:
		case 708:
		case 754:
		case 755:
			return participants(user, request);
		case 751:
			return joinRoom(user, request);
		case 752:
			return invite(user, request);
		case 204:
			return upgrade(user, request);
		case 205:
			return setUserId(user, request);
		case 206:
			return linkNetwork(user, request, true);
		case 207:
			return linkNetwork(user, request, false);
		case 800:
			return transfer(user, request);
		case 900:
			return note(user, request);
		case 905:
		case 906:
			return settings(user, request);
		case 907:
			return saveSettings(user, request);
		case 908:
			return changePassword(user, request);
		case 909:
		case 911:
			return items(request);
		case 910:
			return info(session, request);
		case 913:
			return lookUp(request);
		case 6:
			return form(request);
		default:
			// 1, 3, 302, 412, 901-903, 912, 914-916 and anything else: no meaning of its own here, acknowledged
			return list(ack(request));
		}
	}

	// ---------------------------------------------------------------- sign-in and account

	/** 200: a challenge and a session id (201); the password is checked on 202. */
	private List<Packet> login(Session session, Packet request)
	{
		session.requestedName = request.getString((short)5);
		session.challenge = stub.newChallenge();
		stub.log("200 from " + session.requestedName + ": session " + session.id);
		Packet challenge = reply(request, 201);
		challenge.add(new Field((short)1, session.challenge));
		challenge.add(new Field((short)2, session.id));
		return list(challenge);
	}

	/** 202: 203 when field 1 is (challenge + password.toLowerCase()).hashCode(), else kind 0. */
	private List<Packet> checkHash(Session session, Packet request)
	{
		if (session == null || session.challenge == null)
			return list(error(request, "Please sign in again."));
		String challenge = session.challenge;
		session.challenge = null;
		User user = data.user(session.requestedName);
		Integer hash = request.getInt((short)1);
		if (user == null || hash == null || hash.intValue() != (challenge + user.password.toLowerCase()).hashCode())
			return list(error(request, "Incorrect username or password."));

		Session earlier = stub.sessionOf(user);
		if (earlier != null && earlier != session)
		{
			String reason = user.name + " has signed in somewhere else.";
			SocketLink link = earlier.link;
			endSession(earlier, reason);
			if (link != null)
			{
				link.send(lost(reason));
				link.closeAfterSending();
			}
		}
		session.user = user;
		session.presence = ONLINE;
		user.signIns++;
		stub.log(user.name + " signed in (session " + session.id + ")");

		Packet welcome = reply(request, 203);
		welcome.add(new Field((short)1, user.userId != null ? user.userId : user.name));
		welcome.add(new Field((short)2, (byte)(user.premium ? 1 : 0)));
		welcome.add(new Field((short)6, user.networks[0]));
		welcome.add(new Field((short)7, user.networks[1]));
		welcome.add(new Field((short)8, user.networks[2]));
		welcome.add(new Field((short)17, user.networks[3]));
		welcome.add(new Field((short)11, "credits"));
		welcome.add(new Field((short)12, GatewayData.money(user.balanceCents) + " credits"));
		welcome.add(new Field((short)13, "Welcome, " + user.display + ". Your balance is " + GatewayData.money(user.balanceCents)
				+ " credits."));
		welcome.add(new Field((short)14, user.signIns));
		List<Packet> replies = list(welcome);
		presenceChanged(user, ONLINE);

		for (String adder : user.pendingAdds)
			replies.add(contactRequest(data.user(adder), adder));
		for (String[] popup : user.popups)
			replies.add(popup(popup[0], popup[1]));
		user.popups.clear();
		for (Item item : data.items)
			replies.add(item(item));
		return replies;
	}

	/** 100 (field 2 user name, 3 password, 4 e-mail or phone): a new user, in memory only. */
	private List<Packet> register(Packet request)
	{
		String name = trim(request.getString((short)2));
		String password = request.getString((short)3);
		if (name == null || !name.matches("[A-Za-z0-9._-]{2,32}"))
			return list(error(request, "Choose a user name of 2 to 32 letters, digits, '.', '_' or '-'."));
		if (password == null || password.length() == 0)
			return list(error(request, "Choose a password."));
		if (data.user(name) != null)
			return list(error(request, "The user name " + name + " is taken."));
		User user = data.addUser(name, password, name);
		data.addGroup(user, "Friends");
		stub.log("registered " + name);
		return list(ack(request, "Welcome, " + name + "! Your account is ready: sign in with your new password."));
	}

	/** 904 (field 2 a user name): a password reminder, to a user that exists. */
	private List<Packet> remind(Packet request)
	{
		String name = trim(request.getString((short)2));
		User user = data.user(name);
		if (user == null)
			return list(error(request, "There is no user called " + name + "."));
		return list(ack(request, "A reminder of " + user.name + "'s password is on its way."));
	}

	private List<Packet> upgrade(User user, Packet request)
	{
		boolean already = user.premium;
		user.premium = true;
		return list(ack(request, user.name + (already ? " is already a premium member." : " is now a premium member.")));
	}

	/** 205 (field 1): the user id that 203 field 1 (and the client's MainCanvas.userId) carries from now on. */
	private List<Packet> setUserId(User user, Packet request)
	{
		String id = trim(request.getString((short)1));
		if (id == null || id.length() == 0)
			return list(error(request, "Enter a user id."));
		for (User other : data.users.values())
			if (other != user && (id.equalsIgnoreCase(other.name) || id.equalsIgnoreCase(other.userId)))
				return list(error(request, "The id " + id + " is taken."));
		user.userId = id;
		return list(ack(request));
	}

	/** 206 (1 status, 2 network, 3 flag) links the network, 207 (1 network) unlinks it; a 207 with field 2 = 1 or 0 tells the client. */
	private List<Packet> linkNetwork(User user, Packet request, boolean link)
	{
		Byte network = request.getByte(link ? (short)2 : (short)1);
		int index = network == null ? -1 : user.networkIndex(network.byteValue());
		if (index < 0)
			return list(error(request, "No such network."));
		if (link || user.networks[index] == 2)
			user.networks[index] = (byte)(link ? 2 : 1);
		Packet linked = reply(request, 207);
		linked.add(new Field((short)1, network.byteValue()));
		linked.add(new Field((short)2, (byte)(link ? 1 : 0)));
		linked.add(new Field((short)3, (link ? "Signed in to " : "Signed out of ") + GatewayData.NETWORK_NAMES[index] + "."));
		return list(ack(request), linked);
	}

	/** 905/906: the account settings (906), the string fields a 907 saved. */
	private List<Packet> settings(User user, Packet request)
	{
		Packet settings = reply(request, 906);
		for (Map.Entry<Short, String> setting : user.settings.entrySet())
			settings.add(new Field(setting.getKey().shortValue(), setting.getValue()));
		return list(settings);
	}

	/**
	 * 907: the 906 packet sent back with its fields changed, which become the settings; 15/18/21/24
	 * name the MSN/Yahoo!/AIM/Google Talk accounts, and a network whose account is missing or empty is off.
	 */
	private List<Packet> saveSettings(User user, Packet request)
	{
		user.settings.clear();
		for (short key = 0; key < 1000; key++)
		{
			String value = request.getString(key);
			if (value != null)
				user.settings.put(Short.valueOf(key), value);
		}
		short[] keys = { 15, 21, 18, 24 };
		for (int i = 0; i < keys.length; i++)
		{
			String account = request.getString(keys[i]);
			if (account == null || account.length() == 0)
				user.networks[i] = 0;
			else if (user.networks[i] == 0)
				user.networks[i] = 1;
		}
		return list(ack(request));
	}

	/** 908 (1 old password, 2 new). */
	private List<Packet> changePassword(User user, Packet request)
	{
		String old = request.getString((short)1);
		String fresh = request.getString((short)2);
		if (old != null && !old.equalsIgnoreCase(user.password))
			return list(error(request, "Your old password is not right."));
		if (fresh == null || fresh.length() == 0)
			return list(error(request, "Enter a new password."));
		user.password = fresh;
		return list(ack(request));
	}

	/** 800 (1 to, 2 amount, 4 mode): credit transfer; mode 1 asks to confirm, any other sends it. */
	private List<Packet> transfer(User user, Packet request)
	{
		User to = data.user(trim(request.getString((short)1)));
		long cents = GatewayData.cents(request.getString((short)2));
		Byte mode = request.getByte((short)4);
		if (to == null)
			return list(error(request, "There is no user called " + request.getString((short)1) + "."));
		if (to == user)
			return list(error(request, "You can't send credit to yourself."));
		if (cents <= 0)
			return list(error(request, "Enter an amount such as 5 or 2.50."));
		if (cents > user.balanceCents)
			return list(error(request, "Your balance is only " + GatewayData.money(user.balanceCents) + " credits."));
		if (mode != null && mode.byteValue() == 1)
			return list(ack(request, "Send " + GatewayData.money(cents) + " credits to " + to.name + " (" + to.display
					+ ")? Your balance will be " + GatewayData.money(user.balanceCents - cents) + " credits."));
		user.balanceCents -= cents;
		to.balanceCents += cents;
		Session receiver = stub.sessionOf(to);
		String text = user.name + " sent you " + GatewayData.money(cents) + " credits.";
		if (receiver != null)
			stub.deliver(receiver, popup("Credit received", text));
		else
			to.popups.add(new String[] { "Credit received", text });
		return list(ack(request, "You sent " + GatewayData.money(cents) + " credits to " + to.name + ". Your balance is "
				+ GatewayData.money(user.balanceCents) + " credits."));
	}

	/** 504 (1 type, 2 bytes, 4 format): kept as the user's next upload. */
	private List<Packet> upload(User user, Packet request)
	{
		byte[] bytes = request.getBytes((short)2);
		if (bytes == null || bytes.length == 0)
			return list(error(request, "There is nothing to upload."));
		user.uploads++;
		return list(ack(request, "Saved upload " + user.uploads + ": " + bytes.length + " bytes (type " + request.getShort((short)1)
				+ ", format " + request.getShort((short)4) + ")."));
	}

	/** 910 (1 topic byte, 2 text): the text the client keeps in its text slot for that topic. */
	private List<Packet> info(Session session, Packet request)
	{
		User user = session.user;
		Byte topic = request.getByte((short)1);
		int number = topic == null ? 0 : topic.byteValue();
		String text;
		switch (number)
		{
		case 1:
			text = user.name + " (" + user.display + "): balance " + GatewayData.money(user.balanceCents) + " credits, "
					+ (user.premium ? "premium member" : "standard member") + ", " + user.contacts.size() + " contacts in "
					+ user.groups.size() + " groups, signed in " + user.signIns + " times.";
			break;
		case 2:
		{
			List<String> online = new ArrayList<String>();
			for (Contact contact : user.contacts)
				if (presenceOf(contact) != OFFLINE)
					online.add(contact.user);
			text = online.isEmpty() ? "None of your contacts is signed in." : "Signed in now: " + join(online, ", ") + ".";
			break;
		}
		case 3:
		{
			List<String> rooms = new ArrayList<String>();
			for (Room room : data.rooms.values())
				if (room.listed)
					rooms.add(room.name + " " + room.members.size() + "/" + room.capacity);
			text = rooms.isEmpty() ? "There are no chat rooms." : "Chat rooms: " + join(rooms, ", ") + ".";
			break;
		}
		case 4:
			text = user.blocked.isEmpty() ? "You have blocked nobody." : "Blocked: " + join(new ArrayList<String>(user.blocked), ", ") + ".";
			break;
		case 5:
			text = stub.signedInUsers().size() + " of " + data.users.size() + " users are signed in.";
			break;
		case 6:
			text = "Gateway time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ".";
			break;
		default:
			text = "Nothing is recorded on topic " + number + (request.getString((short)2) != null ? " (" + request.getString((short)2) + ")" : "") + ".";
			break;
		}
		return list(ack(request, text));
	}

	/** 909/911 (field 1 category, optional): the data file's items of that category as 911, then an ack. */
	private List<Packet> items(Packet request)
	{
		Integer category = request.getInt((short)1);
		List<Packet> replies = new ArrayList<Packet>();
		for (Item item : data.items)
			if (category == null || category.intValue() == item.category)
			{
				Packet packet = item(item);
				packet.setId(request.getId());
				replies.add(packet);
			}
		replies.add(ack(request));
		return replies;
	}

	/** 913 (field 1 a user name): 914 with the name, display name, presence and a small picture; kind 0 if none. */
	private List<Packet> lookUp(Packet request)
	{
		User found = data.user(trim(request.getString((short)1)));
		if (found == null)
			return list(error(request, "There is no user called " + request.getString((short)1) + "."));
		Session session = stub.sessionOf(found);
		Packet profile = reply(request, 914);
		profile.add(new Field((short)1, found.name));
		profile.add(new Field((short)2, found.display));
		profile.add(new Field((short)3, session == null ? "offline" : "online"));
		profile.add(new Field((short)4, picture(found.name)));
		return list(profile);
	}

	/** 6 (field 1 the form's number): 6 with the form's prompt, as the client's case 6 names forms 1, 2, 4 and 5. */
	private List<Packet> form(Packet request)
	{
		Integer number = request.getInt((short)1);
		int listed = 0;
		for (Room room : data.rooms.values())
			if (room.listed)
				listed++;
		String text;
		switch (number == null ? 0 : number.intValue())
		{
		case 1:
			text = "Part of the name of a chat room (" + listed + " rooms):";
			break;
		case 2:
			text = "Name of the new chat room (the " + (listed + 1) + "th):";
			break;
		case 4:
			text = "Number or user name to call:";
			break;
		case 5:
			text = "Choose a user name of 2 to 32 letters, digits, '.', '_' or '-' that none of the " + data.users.size()
					+ " users has, and a password.";
			break;
		default:
			return list(error(request, "There is no form " + number + "."));
		}
		Packet form = reply(request, 6);
		form.add(new Field((short)1, text));
		return list(form);
	}

	// ---------------------------------------------------------------- contacts

	/** 400: 401 a group, 402 a contact, 404 a contact's presence, then 403. */
	private List<Packet> contactList(User user, Packet request)
	{
		List<Packet> replies = new ArrayList<Packet>();
		for (Group group : user.groups)
			replies.add(group(request, group));
		for (Contact contact : user.contacts)
			replies.add(contact(request, contact, presenceOf(contact)));
		for (Contact contact : user.contacts)
		{
			Packet presence = presence(contact.id, presenceOf(contact));
			presence.setId(request.getId());
			replies.add(presence);
		}
		replies.add(reply(request, 403));
		return replies;
	}

	/** 405 (2 group, 3 user name (or 12), 8 display name, 14/16/18/22 other networks): 402 and 404. */
	private List<Packet> addContact(Session session, Packet request)
	{
		User user = session.user;
		String name = userName(request);
		Map<Short, String> networks = networkNames(request);
		if ((name == null || name.length() == 0) && networks.isEmpty())
			return list(error(request, "Enter the user name of the contact."));
		User known = null;
		if (name != null && name.length() > 0)
		{
			known = data.user(name);
			if (known == null)
				return list(error(request, "There is no user called " + name + "."));
			if (known == user)
				return list(error(request, "You can't add yourself."));
			if (user.contactFor(known.name) != null)
				return list(error(request, known.name + " is already in your contact list."));
		}
		Contact contact = data.addContact(user, groupFor(user, request.getInt((short)2)), known == null ? null : known.name,
				trim(request.getString((short)8)));
		if (contact.display == null)
			contact.display = networks.values().iterator().next();
		contact.networkNames.putAll(networks);
		if (known != null && known.contactFor(user.name) == null)
		{
			// The added user is asked whether to add this one back (412 now or at the next sign-in)
			known.pendingAdds.add(user.name);
			Session theirs = stub.sessionOf(known);
			if (theirs != null)
				stub.deliver(theirs, contactRequest(user, user.name));
		}
		return contactAndPresence(request, contact);
	}

	/** 407 (1 contact id, 2 group, 3 user name (or 12), 8 display name, networks): the changed contact as 402 and 404. */
	private List<Packet> editContact(User user, Packet request)
	{
		Integer id = request.getInt((short)1);
		Contact contact = id == null ? null : user.contact(id.intValue());
		if (contact == null)
			return list(error(request, "That contact is not in your list."));
		String name = userName(request);
		if (name != null && name.length() > 0)
		{
			User known = data.user(name);
			if (known == null)
				return list(error(request, "There is no user called " + name + "."));
			Contact other = user.contactFor(known.name);
			if (other != null && other != contact)
				return list(error(request, known.name + " is already in your contact list."));
			contact.user = known.name;
		}
		Integer group = request.getInt((short)2);
		if (group != null && user.group(group.intValue()) != null)
			contact.groupId = group.intValue();
		String display = trim(request.getString((short)8));
		if (display != null && display.length() > 0)
			contact.display = display;
		contact.networkNames.putAll(networkNames(request));
		return contactAndPresence(request, contact);
	}

	/** 406 (field 1 contact id). */
	private List<Packet> removeContact(User user, Packet request)
	{
		Integer id = request.getInt((short)1);
		Contact contact = id == null ? null : user.contact(id.intValue());
		if (contact == null)
			return list(error(request, "That contact is not in your list."));
		user.contacts.remove(contact);
		return list(ack(request));
	}

	/** 408 (field 2 a group name): the new group as 401. */
	private List<Packet> addGroup(User user, Packet request)
	{
		String name = trim(request.getString((short)2));
		if (name == null)
			name = trim(request.getString((short)1));
		if (name == null || name.length() == 0)
			return list(error(request, "Enter a name for the group."));
		if (user.group(name) != null)
			return list(error(request, "You already have a group called " + name + "."));
		return list(group(request, data.addGroup(user, name)));
	}

	/** 409 (field 1 an id) and 410 (1 id, 2 name): removes that group (when empty) or contact. */
	private List<Packet> removeEntry(User user, Packet request)
	{
		Integer id = request.getInt((short)1);
		String name = trim(request.getString((short)2));
		Contact contact = id == null ? null : user.contact(id.intValue());
		if (contact == null && name != null)
			for (Contact each : user.contacts)
				if (name.equalsIgnoreCase(each.user))
					contact = each;
		if (contact != null)
		{
			user.contacts.remove(contact);
			return list(ack(request));
		}
		Group group = id == null ? null : user.group(id.intValue());
		if (group == null && name != null)
			group = user.group(name);
		if (group == null)
			return list(error(request, "There is no such contact or group in your list."));
		for (Contact each : user.contacts)
			if (each.groupId == group.id)
				return list(error(request, "Move or remove the contacts in " + group.name + " first."));
		user.groups.remove(group);
		return list(ack(request));
	}

	/** 411 (1 contact id, 2 group id). */
	private List<Packet> moveContact(User user, Packet request)
	{
		Integer id = request.getInt((short)1);
		Integer groupId = request.getInt((short)2);
		Contact contact = id == null ? null : user.contact(id.intValue());
		if (contact == null)
			return list(error(request, "That contact is not in your list."));
		Group group = groupId == null ? null : user.group(groupId.intValue());
		if (group == null)
			return list(error(request, "There is no such group in your list."));
		contact.groupId = group.id;
		return list(ack(request));
	}

	/** 413 (1 user name, 2 flag, 3 group id, 4 flag): accepts a 412 request; the contact as 402 and 404. */
	private List<Packet> acceptContact(User user, Packet request)
	{
		String name = trim(request.getString((short)1));
		User known = data.user(name);
		user.pendingAdds.remove(found(user.pendingAdds, name));
		if (known == null)
			return list(error(request, "There is no user called " + name + "."));
		if (known == user)
			return list(error(request, "You can't add yourself."));
		Contact contact = user.contactFor(known.name);
		if (contact == null)
			contact = data.addContact(user, groupFor(user, request.getInt((short)3)), known.name, null);
		return contactAndPresence(request, contact);
	}

	/** 415/416: the block list as 416 field 2, each name followed by ';'. */
	private List<Packet> blockList(User user, Packet request)
	{
		StringBuilder names = new StringBuilder();
		for (String name : user.blocked)
			names.append(name).append(';');
		Packet list = reply(request, 416);
		list.add(new Field((short)2, names.toString()));
		return list(list);
	}

	/** 417 (1 user name, 2 byte: 2 block, 1 unblock). */
	private List<Packet> block(User user, Packet request)
	{
		User other = data.user(trim(request.getString((short)1)));
		Byte setting = request.getByte((short)2);
		if (other == null)
			return list(error(request, "There is no user called " + request.getString((short)1) + "."));
		if (other == user)
			return list(error(request, "You can't block yourself."));
		String already = found(user.blocked, other.name);
		if (setting != null && setting.byteValue() == 2)
		{
			if (already == null)
				user.blocked.add(other.name);
		}
		else if (already != null)
		{
			user.blocked.remove(already);
		}
		return list(ack(request));
	}

	private Group groupFor(User user, Integer groupId)
	{
		Group group = groupId == null ? null : user.group(groupId.intValue());
		if (group == null && !user.groups.isEmpty())
			group = user.groups.get(0);
		if (group == null)
			group = data.addGroup(user, "Friends");
		return group;
	}

	private List<Packet> contactAndPresence(Packet request, Contact contact)
	{
		Packet presence = presence(contact.id, presenceOf(contact));
		presence.setId(request.getId());
		return list(contact(request, contact, presenceOf(contact)), presence);
	}

	/** The contact's user name on this messenger: field 3, else field 12 (the messenger's own network slot). */
	private static String userName(Packet request)
	{
		String name = trim(request.getString((short)3));
		if (name == null || name.length() == 0)
			name = trim(request.getString((short)12));
		return name;
	}

	private static Map<Short, String> networkNames(Packet request)
	{
		Map<Short, String> names = new LinkedHashMap<Short, String>();
		for (short key : GatewayData.NETWORK_NAME_FIELDS)
		{
			String name = trim(request.getString(key));
			if (name != null && name.length() > 0)
				names.put(Short.valueOf(key), name);
		}
		return names;
	}

	// ---------------------------------------------------------------- messages

	/**
	 * 500 (1 type, 2 sender, 3 destination type, 4 destination, 5 chat id, 6 content type, 8 text or
	 * bytes): pushed on as 500 to the signed-in recipient, or to every other member of the room
	 * (destination type 2 or 3), and acknowledged (1) to the sender; kind 0 when it can't be.
	 */
	private List<Packet> message(Session session, Packet request)
	{
		User sender = session.user;
		Byte type = request.getByte((short)1);
		Byte destinationType = request.getByte((short)3);
		String destination = trim(request.getString((short)4));
		if (type == null || destination == null || destination.length() == 0)
			return list(error(request, "The message has no destination."));
		if (type.byteValue() == 2)
			return list(error(request, "SMS can't be sent to " + destination + ": this gateway reaches no phone network."));
		if (type.byteValue() == 9)
		{
			User to = resolve(destination, sender);
			if (to != null)
			{
				String text = "Mail from " + sender.name + ": " + text(request);
				Session theirs = stub.sessionOf(to);
				if (theirs != null)
					stub.deliver(theirs, popup("Mail", text));
				else
					to.popups.add(new String[] { "Mail", text });
				return list(ack(request, "Your email to " + to.name + " has been delivered."));
			}
			if (destination.indexOf('@') > 0)
				return list(ack(request, "Your email to " + destination + " has been accepted."));
			return list(error(request, destination + " is neither an email address nor a user."));
		}
		int kindOfDestination = destinationType == null ? 1 : destinationType.byteValue();
		if (kindOfDestination == 2 || kindOfDestination == 3)
		{
			Room room = data.room(destination);
			if (room == null)
				return list(error(request, "There is no chat room called " + destination + "."));
			return toRoom(request, sender, room, kindOfDestination);
		}
		User to = resolve(destination, sender);
		if (to == null)
		{
			// A chat tab of a room sends with destination type 1 and the room's name
			Room room = data.room(destination);
			if (room != null && room.member(sender.name) != null)
				return toRoom(request, sender, room, room.listed ? 3 : 2);
			return list(error(request, "There is no user called " + destination + "."));
		}
		if (found(to.blocked, sender.name) != null)
			return list(error(request, to.name + " is not accepting your messages."));
		Session theirs = stub.sessionOf(to);
		if (theirs == null)
			return list(error(request, to.name + " is offline."));
		stub.deliver(theirs, forward(request, sender, kindOfDestination, to.name));
		return list(ack(request));
	}

	/** A message to every other signed-in member of the room (500 with the room as field 4). */
	private List<Packet> toRoom(Packet request, User sender, Room room, int destinationType)
	{
		if (room.member(sender.name) == null)
			return list(error(request, "You are not in " + room.name + "."));
		for (String member : new ArrayList<String>(room.members))
		{
			User to = data.user(member);
			Session theirs = stub.sessionOf(to);
			if (to != sender && theirs != null && found(to.blocked, sender.name) == null)
				stub.deliver(theirs, forward(request, sender, destinationType, room.name));
		}
		return list(ack(request));
	}

	private static Packet forward(Packet request, User sender, int destinationType, String destination)
	{
		Packet message = new Packet((short)500);
		message.add(new Field((short)1, request.getByte((short)1).byteValue()));
		message.add(new Field((short)2, sender.name));
		message.add(new Field((short)3, (byte)destinationType));
		message.add(new Field((short)4, destination));
		Short contentType = request.getShort((short)6);
		message.add(new Field((short)6, contentType != null ? contentType.shortValue() : (short)1));
		byte[] body = request.getBytes((short)8);
		message.add(new Field((short)8, body != null ? body : new byte[0]));
		return message;
	}

	/** 900 (1 to, 2 text): a note shown to the user as a popup (916), now or at the next sign-in. */
	private List<Packet> note(User user, Packet request)
	{
		User to = resolve(trim(request.getString((short)1)), user);
		String text = request.getString((short)2);
		if (to == null)
			return list(error(request, "There is no user called " + request.getString((short)1) + "."));
		if (text == null || text.trim().length() == 0)
			return list(error(request, "The note is empty."));
		if (found(to.blocked, user.name) != null)
			return list(error(request, to.name + " is not accepting your notes."));
		Session theirs = stub.sessionOf(to);
		if (theirs != null)
		{
			stub.deliver(theirs, popup("Note from " + user.name, text));
			return list(ack(request, "Your note to " + to.name + " has been delivered."));
		}
		to.popups.add(new String[] { "Note from " + user.name, text });
		return list(ack(request, to.name + " is offline: your note will be shown at the next sign-in."));
	}

	private List<Packet> setPresence(Session session, Packet request)
	{
		Byte presence = request.getByte((short)1);
		if (presence == null)
			return list(error(request, "No status was given."));
		session.presence = presence.byteValue();
		presenceChanged(session.user, session.presence);
		return list(ack(request));
	}

	/** A user by name, or by the display name of one of the sender's contacts. */
	private User resolve(String name, User from)
	{
		User user = data.user(name);
		if (user != null || name == null)
			return user;
		for (Contact contact : from.contacts)
			if (name.equalsIgnoreCase(contact.display) && contact.user != null)
				return data.user(contact.user);
		return null;
	}

	// ---------------------------------------------------------------- rooms

	/** 700 (1 name part, 2 page, 3 filter): 701 a room (1 name, 2 description, 3 capacity, 4 members), then 702 (1 pages). */
	private List<Packet> roomList(Packet request)
	{
		String name = trim(request.getString((short)1));
		String filter = trim(request.getString((short)3));
		List<Room> matching = new ArrayList<Room>();
		for (Room room : data.rooms.values())
			if (room.listed && contains(room.name, name) && contains(room.name, filter))
				matching.add(room);
		int pages = Math.max(1, (matching.size() + ROOM_PAGE - 1) / ROOM_PAGE);
		List<Room> shown = matching;
		if (filter == null)
		{
			Byte asked = request.getByte((short)2);
			int page = Math.min(pages, Math.max(1, asked == null ? 1 : asked.byteValue()));
			shown = matching.subList((page - 1) * ROOM_PAGE, Math.min(matching.size(), page * ROOM_PAGE));
		}
		else
		{
			pages = 1;
		}
		List<Packet> replies = new ArrayList<Packet>();
		for (Room room : shown)
		{
			Packet entry = reply(request, 701);
			entry.add(new Field((short)1, room.name));
			entry.add(new Field((short)2, room.description));
			entry.add(new Field((short)3, room.capacity));
			entry.add(new Field((short)4, room.members.size()));
			replies.add(entry);
		}
		Packet end = reply(request, 702);
		end.add(new Field((short)1, (byte)Math.min(pages, 127)));
		replies.add(end);
		return replies;
	}

	/** 751 (1 room name, 2 text): 750 with the room's name once the user is in it. */
	private List<Packet> joinRoom(User user, Packet request)
	{
		Room room = data.room(request.getString((short)1));
		if (room == null)
			return list(error(request, "There is no chat room called " + request.getString((short)1) + "."));
		if (room.member(user.name) == null)
		{
			if (room.members.size() >= room.capacity)
				return list(error(request, room.name + " is full (" + room.members.size() + "/" + room.capacity + ")."));
			room.members.add(user.name);
		}
		Packet joined = reply(request, 750);
		joined.add(new Field((short)1, room.name));
		return list(joined);
	}

	/** 703 (1 name, 2 description): a new listed room whose admin is its maker. */
	private List<Packet> createRoom(User user, Packet request)
	{
		String name = trim(request.getString((short)1));
		if (name == null || name.length() == 0 || name.indexOf(';') >= 0)
			return list(error(request, "Enter a name for the chat room."));
		if (data.room(name) != null)
			return list(error(request, "A chat room called " + name + " already exists."));
		String description = request.getString((short)2);
		Room room = data.addRoom(name, 25, description != null ? description : "Made by " + user.name);
		room.admins.add(user.name);
		return list(ack(request));
	}

	/** 704/753 (1 room name). */
	private List<Packet> leaveRoom(User user, Packet request)
	{
		Room room = data.room(request.getString((short)1));
		if (room != null && room.member(user.name) != null)
		{
			room.members.remove(room.member(user.name));
			if (!room.listed && room.members.isEmpty())
				data.rooms.remove(room.name.toLowerCase());
		}
		return list(ack(request));
	}

	/** 706 (a room and a user, in fields 1 and 2 either way round): an admin removes the user from the room. */
	private List<Packet> kick(User user, Packet request)
	{
		String first = trim(request.getString((short)1));
		String second = trim(request.getString((short)2));
		Room room = data.room(second);
		String target = first;
		if (room == null)
		{
			room = data.room(first);
			target = second;
		}
		if (room == null)
			return list(error(request, "There is no such chat room."));
		if (!room.isAdmin(user.name))
			return list(error(request, "Only an admin of " + room.name + " can do that."));
		String member = room.member(target);
		if (member == null)
			return list(error(request, target + " is not in " + room.name + "."));
		room.members.remove(member);
		Session theirs = stub.sessionOf(data.user(member));
		if (theirs != null)
			stub.deliver(theirs, popup(room.name, user.name + " removed you from " + room.name + "."));
		return list(ack(request));
	}

	/** 707/754 (1 room name): 708/755 with 1 the room, 2 its members and 3 its admins, each name followed by ';'. */
	private List<Packet> participants(User user, Packet request)
	{
		Room room = data.room(request.getString((short)1));
		if (room == null && request.getString((short)1) == null)
			for (Room each : data.rooms.values())
				if (each.member(user.name) != null)
					room = each;
		if (room == null)
			return list(error(request, "There is no chat room called " + request.getString((short)1) + "."));
		StringBuilder members = new StringBuilder();
		for (String member : room.members)
			members.append(member).append(';');
		StringBuilder admins = new StringBuilder();
		for (String admin : room.admins)
			admins.append(admin).append(';');
		short kind = request.getKind();
		Packet list = reply(request, kind == 707 || kind == 708 ? 708 : 755);
		list.add(new Field((short)1, room.name));
		list.add(new Field((short)2, members.toString()));
		list.add(new Field((short)3, admins.toString()));
		return list(list);
	}

	/**
	 * 752 (1 user, 2 chat name): invites the user into a group chat, the named room the inviter is
	 * in or a new private one; 750 (1 chat, 2 the other party) opens it on both sides.
	 */
	private List<Packet> invite(User user, Packet request)
	{
		User to = resolve(trim(request.getString((short)1)), user);
		if (to == null)
			return list(error(request, "There is no user called " + request.getString((short)1) + "."));
		if (to == user)
			return list(error(request, "You can't invite yourself."));
		Session theirs = stub.sessionOf(to);
		if (theirs == null)
			return list(error(request, to.name + " is offline."));
		if (found(to.blocked, user.name) != null)
			return list(error(request, to.name + " is not accepting your invitations."));
		String name = trim(request.getString((short)2));
		if (name == null || name.length() == 0 || name.indexOf(';') >= 0)
			name = user.name + "'s chat";
		Room room = data.room(name);
		List<Packet> replies = new ArrayList<Packet>();
		if (room == null)
		{
			room = data.addRoom(name, 10, "Group chat of " + user.name);
			room.listed = false;
			room.admins.add(user.name);
			room.members.add(user.name);
			Packet opened = new Packet((short)750);
			opened.add(new Field((short)1, room.name));
			opened.add(new Field((short)2, to.name));
			replies.add(opened);
		}
		else if (room.member(user.name) == null)
		{
			return list(error(request, "You are not in " + room.name + "."));
		}
		if (room.member(to.name) == null)
		{
			if (room.members.size() >= room.capacity)
				return list(error(request, room.name + " is full (" + room.members.size() + "/" + room.capacity + ")."));
			room.members.add(to.name);
		}
		Packet invitation = new Packet((short)750);
		invitation.add(new Field((short)1, room.name));
		invitation.add(new Field((short)2, user.name));
		stub.deliver(theirs, invitation);
		replies.add(ack(request));
		return replies;
	}

	// ---------------------------------------------------------------- packets

	private static Packet reply(Packet request, int kind)
	{
		Packet packet = new Packet((short)kind);
		packet.setId(request.getId());
		return packet;
	}

	private static Packet ack(Packet request)
	{
		return reply(request, 1);
	}

	private static Packet ack(Packet request, String text)
	{
		Packet packet = reply(request, 1);
		packet.add(new Field((short)1, text));
		return packet;
	}

	private static Packet error(Packet request, String reason)
	{
		Packet packet = reply(request, 0);
		packet.add(new Field((short)2, reason));
		return packet;
	}

	private static Packet lost(String reason)
	{
		Packet packet = new Packet((short)301);
		packet.add(new Field((short)1, reason));
		return packet;
	}

	private static Packet presence(int contactId, byte presence)
	{
		Packet packet = new Packet((short)404);
		packet.add(new Field((short)1, contactId));
		packet.add(new Field((short)2, presence));
		return packet;
	}

	private static Packet group(Packet request, Group group)
	{
		Packet packet = reply(request, 401);
		packet.add(new Field((short)1, group.id));
		packet.add(new Field((short)2, group.name));
		return packet;
	}

	/**
	 * 402: 1 contact id, 2 group id, 3 user name (Entry.name), 8 display name, 12/13 the name and
	 * presence on this messenger (the slot whose presence 404 field 2 updates and the list shows),
	 * then each other network's name (14, 16, 18, 22) with byte 99, no status.
	 */
	private static Packet contact(Packet request, Contact contact, byte presence)
	{
		Packet packet = reply(request, 402);
		packet.add(new Field((short)1, contact.id));
		packet.add(new Field((short)2, contact.groupId));
		if (contact.user != null)
			packet.add(new Field((short)3, contact.user));
		packet.add(new Field((short)8, contact.display));
		if (contact.user != null)
		{
			packet.add(new Field((short)12, contact.user));
			packet.add(new Field((short)13, presence));
		}
		for (Map.Entry<Short, String> network : contact.networkNames.entrySet())
		{
			packet.add(new Field(network.getKey().shortValue(), network.getValue()));
			packet.add(new Field((short)(network.getKey().shortValue() + 1), NO_STATUS));
		}
		return packet;
	}

	/** 412: someone added this user (1 their user name, 2 their display name). */
	private static Packet contactRequest(User adder, String name)
	{
		Packet packet = new Packet((short)412);
		packet.add(new Field((short)1, name));
		packet.add(new Field((short)2, adder != null ? adder.display : name));
		return packet;
	}

	private static Packet popup(String title, String text)
	{
		Packet packet = new Packet((short)916);
		packet.add(new Field((short)1, title));
		packet.add(new Field((short)2, text));
		return packet;
	}

	private static Packet item(Item item)
	{
		Packet packet = new Packet((short)911);
		packet.add(new Field((short)1, item.category));
		packet.add(new Field((short)2, item.id));
		packet.add(new Field((short)3, item.label));
		packet.add(new Field((short)4, item.value));
		return packet;
	}

	/** A 16x16 PNG in a colour of the name's own, with a lighter diagonal. */
	private static byte[] picture(String name)
	{
		int hash = name.toLowerCase().hashCode();
		int colour = 0xff000000 | (0x40 + (hash & 0x7f)) << 16 | (0x40 + (hash >> 8 & 0x7f)) << 8 | (0x40 + (hash >> 16 & 0x7f));
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				image.setRGB(x, y, x == y || x == 15 - y ? 0xffffffff : colour);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(image, "png", png);
		}
		catch (IOException err)
		{
			return new byte[0];
		}
		return png.toByteArray();
	}

	private static String text(Packet request)
	{
		Short contentType = request.getShort((short)6);
		if (contentType != null && contentType.shortValue() != 1)
			return "(" + (request.getBytes((short)8) == null ? 0 : request.getBytes((short)8).length) + " bytes)";
		String text = request.getString((short)8);
		return text == null ? "" : text;
	}

	private static List<Packet> list(Packet... packets)
	{
		List<Packet> list = new ArrayList<Packet>();
		for (Packet packet : packets)
			list.add(packet);
		return list;
	}

	private static String trim(String text)
	{
		return text == null ? null : text.trim();
	}

	private static boolean contains(String text, String part)
	{
		return part == null || part.length() == 0 || text.toLowerCase().contains(part.toLowerCase());
	}

	/** The element of the collection equal to name ignoring case, or null. */
	private static String found(Iterable<String> names, String name)
	{
		if (name == null)
			return null;
		for (String each : names)
			if (each.equalsIgnoreCase(name))
				return each;
		return null;
	}

	private static String join(List<String> parts, String separator)
	{
		StringBuilder joined = new StringBuilder();
		for (String part : parts)
		{
			if (joined.length() > 0)
				joined.append(separator);
			joined.append(part);
		}
		return joined.toString();
	}
}
