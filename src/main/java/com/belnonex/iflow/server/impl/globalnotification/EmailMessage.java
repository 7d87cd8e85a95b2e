package com.belnonex.iflow.server.impl.globalnotification;

import java.io.Serializable;

/**
 * Plain serializable holder for one outgoing e-mail. The no-argument constructor leaves every
 * field null, and all fields are public.
 */
public final class EmailMessage implements Serializable {

	public EmailMessage() {
	}

	/**
	 * The recipient arrays are stored as passed, not copied, so later changes by the caller show
	 * through.
	 */
	public EmailMessage(String from, String[] tolist, String[] cclist, String[] bcclist, String message, String subject, String mimeType) {
		this.from = from;
		this.tolist = tolist;
		this.cclist = cclist;
		this.bcclist = bcclist;
		this.message = message;
		this.subject = subject;
		this.mimeType = mimeType;
	}
	/* The String that represents the sender of this message */
	public String from;
	/* An array of e-mail addresses of the people to send one copy of the message to */
	public String[] tolist;
	/* An array of e-mail addresses of the people to send a carbon copy of the message to */
	public String[] cclist;
	/* An array of e-mail addresses of the people to send a blind carbon copy of the message to */
	public String[] bcclist;
	/* The actual message to be sent */
	public String message;
	/* The subject line to be used for the e-mail */
	public String subject;
	/* Mime type of the message body */
	public String mimeType;
}
