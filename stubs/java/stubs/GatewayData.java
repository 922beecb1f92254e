// Stands in for the messenger gateway, which can't be had: the users, contacts and rooms it serves, read from its data file.
package stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's whole state that outlives a session: users (with their groups, contacts, block
 * list, settings, balance), chat rooms (with who is in them) and the category items. It is read
 * from the data file once and then changed in memory only; the file is never written.
 */
final class GatewayData
{
	/** Network codes of requests 206/207, in the order of 203's bytes 6 (MSN), 7 (AIM), 8 (Yahoo!), 17 (Google Talk). */
	static final byte[] NETWORK_CODES = { 2, 3, 4, 6 };
	static final String[] NETWORK_NAMES = { "MSN", "AIM", "Yahoo!", "Google Talk" };
	/** Fields of 405/407/402 that carry a contact's name on another network (MSN, Google Talk, Yahoo!, AIM as Entry reads them), each followed by its presence byte. */
	static final short[] NETWORK_NAME_FIELDS = { 14, 16, 18, 22 };

	static final class User
	{
		String name;
		String password;
		String display;
		long balanceCents;
		boolean premium;
		String userId;
		int signIns;
		int uploads;
		final List<Group> groups = new ArrayList<Group>();
		final List<Contact> contacts = new ArrayList<Contact>();
		final Set<String> blocked = new LinkedHashSet<String>();
		/** 0 off, 1 on, 2 on and linked: the value of 203's byte for each of NETWORK_CODES. */
		final byte[] networks = new byte[4];
		/** Account settings (string fields of 906/907) by field key. */
		final Map<Short, String> settings = new LinkedHashMap<Short, String>();
		/** Users who added this one and are waiting for an answer (pushed as 412). */
		final Set<String> pendingAdds = new LinkedHashSet<String>();
		/** Notes (request 900) and notices waiting for the next sign-in: {title, text}. */
		final List<String[]> popups = new ArrayList<String[]>();

		Group group(int id)
		{
			for (Group group : groups)
				if (group.id == id)
					return group;
			return null;
		}

		Group group(String groupName)
		{
			for (Group group : groups)
				if (group.name.equalsIgnoreCase(groupName))
					return group;
			return null;
		}

		Contact contact(int id)
		{
			for (Contact contact : contacts)
				if (contact.id == id)
					return contact;
			return null;
		}

		Contact contactFor(String userName)
		{
			for (Contact contact : contacts)
				if (contact.user != null && contact.user.equalsIgnoreCase(userName))
					return contact;
			return null;
		}

		int networkIndex(int code)
		{
			for (int i = 0; i < NETWORK_CODES.length; i++)
				if (NETWORK_CODES[i] == code)
					return i;
			return -1;
		}
	}

	static final class Group
	{
		int id;
		String name;
	}

	static final class Contact
	{
		int id;
		int groupId;
		/** The contact's user name on this messenger (402 fields 3 and 12); null for a contact known only by other networks. */
		String user;
		/** The name shown for the contact (402 field 8). */
		String display;
		/** Names on other networks, by 402 field key (14, 16, 18, 22). */
		final Map<Short, String> networkNames = new LinkedHashMap<Short, String>();
	}

	static final class Room
	{
		String name;
		int capacity;
		String description;
		/** Listed rooms are the data file's and those made by 703; a private group chat (752) is not listed. */
		boolean listed = true;
		final List<String> admins = new ArrayList<String>();
		final Set<String> members = new LinkedHashSet<String>();

		boolean isAdmin(String userName)
		{
			for (String admin : admins)
				if (admin.equalsIgnoreCase(userName))
					return true;
			return false;
		}

		String member(String userName)
		{
			for (String member : members)
				if (member.equalsIgnoreCase(userName))
					return member;
			return null;
		}
	}

	static final class Item
	{
		int category;
		int id;
		String label;
		String value;
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	final List<Item> items = new ArrayList<Item>();
	private int nextId = 1;

	synchronized int newId()
	{
		return nextId++;
	}

	User user(String name)
	{
		return name == null ? null : users.get(name.trim().toLowerCase());
	}

	Room room(String name)
	{
		return name == null ? null : rooms.get(name.trim().toLowerCase());
	}

	User addUser(String name, String password, String display)
	{
		User user = new User();
		user.name = name;
		user.password = password;
		user.display = display == null || display.length() == 0 ? name : display;
		users.put(name.toLowerCase(), user);
		return user;
	}

	Group addGroup(User owner, String groupName)
	{
		Group group = new Group();
		group.id = newId();
		group.name = groupName;
		owner.groups.add(group);
		return group;
	}

	Contact addContact(User owner, Group group, String userName, String display)
	{
		Contact contact = new Contact();
		contact.id = newId();
		contact.groupId = group.id;
		contact.user = userName;
		User known = user(userName);
		contact.display = display != null && display.length() > 0 ? display
				: known != null ? known.display : userName;
		owner.contacts.add(contact);
		return contact;
	}

	Room addRoom(String name, int capacity, String description)
	{
		Room room = new Room();
		room.name = name;
		room.capacity = capacity;
		room.description = description == null ? "" : description;
		rooms.put(name.toLowerCase(), room);
		return room;
	}

	static GatewayData load(String path) throws IOException
	{
		GatewayData data = new GatewayData();
		List<String[]> groupLines = new ArrayList<String[]>();
		List<Integer> groupLineNumbers = new ArrayList<Integer>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try
		{
			String line;
			int number = 0;
			while ((line = reader.readLine()) != null)
			{
				number++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] parts = line.split("\\|", -1);
				for (int i = 0; i < parts.length; i++)
					parts[i] = parts[i].trim();
				String record = parts[0].toLowerCase();
				if (record.equals("user"))
				{
					need(parts, 3, path, number);
					User user = data.addUser(parts[1], parts[2], part(parts, 3));
					String balance = part(parts, 4);
					user.balanceCents = balance == null || balance.length() == 0 ? 0 : parseCents(balance, path, number);
					String premium = part(parts, 5);
					user.premium = premium != null && (premium.equalsIgnoreCase("yes") || premium.equals("1") || premium.equalsIgnoreCase("true"));
				}
				else if (record.equals("group"))
				{
					need(parts, 3, path, number);
					groupLines.add(parts);
					groupLineNumbers.add(Integer.valueOf(number));
				}
				else if (record.equals("room"))
				{
					need(parts, 3, path, number);
					Room room = data.addRoom(parts[1], parseInt(parts[2], path, number), part(parts, 4));
					for (String admin : names(part(parts, 3)))
						room.admins.add(admin);
				}
				else if (record.equals("item"))
				{
					need(parts, 5, path, number);
					Item item = new Item();
					item.category = parseInt(parts[1], path, number);
					item.id = parseInt(parts[2], path, number);
					item.label = parts[3];
					item.value = parts[4];
					data.items.add(item);
				}
				else
				{
					throw new IOException(path + ":" + number + ": unknown record '" + parts[0] + "'");
				}
			}
		}
		finally
		{
			reader.close();
		}
		// Groups after all users, so a contact's display name comes from its user line wherever it is
		for (int i = 0; i < groupLines.size(); i++)
		{
			String[] parts = groupLines.get(i);
			User owner = data.user(parts[1]);
			if (owner == null)
				throw new IOException(path + ":" + groupLineNumbers.get(i) + ": no user '" + parts[1] + "'");
			Group group = owner.group(parts[2]);
			if (group == null)
				group = data.addGroup(owner, parts[2]);
			for (String contactName : names(part(parts, 3)))
			{
				User known = data.user(contactName);
				data.addContact(owner, group, known != null ? known.name : contactName, null);
			}
		}
		return data;
	}

	static List<String> names(String list)
	{
		List<String> result = new ArrayList<String>();
		if (list != null)
			for (String name : list.split(","))
				if (name.trim().length() > 0)
					result.add(name.trim());
		return result;
	}

	static String money(long cents)
	{
		return (cents < 0 ? "-" : "") + Math.abs(cents) / 100 + "." + (Math.abs(cents) % 100 < 10 ? "0" : "") + Math.abs(cents) % 100;
	}

	/** "12", "12.5", "12.50" as cents; -1 for anything else. */
	static long cents(String text)
	{
		if (text == null || !text.trim().matches("\\d{1,9}(\\.\\d{0,2})?"))
			return -1;
		String[] parts = text.trim().split("\\.", -1);
		long whole = Long.parseLong(parts[0]) * 100;
		if (parts.length == 1 || parts[1].length() == 0)
			return whole;
		return whole + (parts[1].length() == 1 ? Integer.parseInt(parts[1]) * 10 : Integer.parseInt(parts[1]));
	}

	private static long parseCents(String text, String path, int number) throws IOException
	{
		long value = cents(text);
		if (value < 0)
			throw new IOException(path + ":" + number + ": not an amount: '" + text + "'");
		return value;
	}

	private static int parseInt(String text, String path, int number) throws IOException
	{
		try
		{
			return Integer.parseInt(text);
		}
		catch (NumberFormatException err)
		{
			throw new IOException(path + ":" + number + ": not a number: '" + text + "'");
		}
	}

	private static String part(String[] parts, int index)
	{
		return index < parts.length ? parts[index] : null;
	}

	private static void need(String[] parts, int count, String path, int number) throws IOException
	{
		if (parts.length < count)
			throw new IOException(path + ":" + number + ": a '" + parts[0] + "' record needs " + (count - 1) + " fields or more");
		for (int i = 1; i < count; i++)
			if (parts[i].length() == 0)
				throw new IOException(path + ":" + number + ": field " + i + " of a '" + parts[0] + "' record is empty");
	}
}
