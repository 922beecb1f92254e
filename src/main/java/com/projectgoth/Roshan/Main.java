/*
 * Builds the client once, in startApp: the canvas, the contact list, the chat handler and the
 * protocol thread, which is given the other three and started only after the canvas holds
 * references to them. A stored connection mode replaces the socket default first. expire resets
 * the canvas and shows the sign-in again.
 */
package com.projectgoth.Roshan;

import javax.microedition.midlet.MIDlet;

import unnamed.ChatHandler;
import unnamed.ContactList;
import unnamed.MainCanvas;
import unnamed.ProtocolThread;

/**
 * The MIDlet: joins the canvas, the contact list, the chats and the protocol thread, and keeps
 * the connection mode (socket or HTTP) and the client version.
 */
public class Main extends MIDlet
{
	public static int socketMode = 1;
	public static int httpMode = 2;
	public static int connectionMode = socketMode;
	public static String version = "1.0";

	private MainCanvas canvas;

	protected void startApp()
	{
		// startApp runs again when the MIDlet resumes from pause; returning here stops it from
		// building a second canvas and starting a second protocol thread.
		if (canvas != null)
			return;
		// Setting 10 holds a stored connection mode; -1 leaves the socket default in place.
		if (MainCanvas.getIntSetting(10) != -1)
			connectionMode = MainCanvas.getIntSetting(10);
		canvas = new MainCanvas(this);
		ContactList contactList = new ContactList();
		ChatHandler chatHandler = new ChatHandler(canvas);
		ProtocolThread protocol = new ProtocolThread(canvas, this, contactList, chatHandler);
		// Assigned before start, so the protocol thread never sees the canvas without them.
		canvas.roster = contactList;
		canvas.chatHandler = chatHandler;
		canvas.protocol = protocol;
		protocol.start();
		canvas.showHome();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	/** The session has ended: the canvas goes back to the sign-in. */
	public void expire()
	{
		canvas.reset();
		canvas.showHome();
	}
}
