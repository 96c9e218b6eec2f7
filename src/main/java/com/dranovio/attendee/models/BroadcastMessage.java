package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.Table;

import java.util.Date;
import java.util.List;

@Table(name = "BroadcastMessage")
public class BroadcastMessage extends HelperSQLObject {

  @Column(name = "uid")
  public String  uid;

  @Column(name = "body")
  public String  body;

  @Column(name = "dateTime")
  public Date 	 dateTime;

  @Column(name = "read")
  public boolean read;

  @Column(name = "recipient")
  public String  recipient;

  @Column(name = "sender")
  public String  sender;

  @Column(name = "subject")
  public String  subject;

  @Column(name = "dirty")
  public boolean dirty;

  // Static Init

  public static List<BroadcastMessage> broadcastMessagesThatMatchPredicate(final String pred) {

	  return broadcastMessagesThatMatchPredicate(pred, null, false);
  }

  public static List<BroadcastMessage> broadcastMessagesThatMatchPredicate(final String pred, final String sortField, final boolean ascending) {

    ManagedObjectContext ctx = ManagedObjectContext.getInstance();
    return ctx.getAllBroadcastMessagesThatMatchPredicate(pred, sortField, ascending);
  }

  /**
   * Finds or makes the message under the context's lock, which guards its lists, so two services
   * storing the same message list at once (the guest and the signed-in messages) keep one per uid.
   */
  public static BroadcastMessage getMessage(final ManagedObjectContext context, final String uid) {

   synchronized (context) {
     BroadcastMessage broadcastMessage = context.findBroadcastMessageByUID(uid);
     if (broadcastMessage == null) {
        broadcastMessage = createNewBroadcastMessage(context, uid);
     }

     return broadcastMessage;
   }
  }

  public static BroadcastMessage createNewBroadcastMessage(final ManagedObjectContext context, final String uid) {

    BroadcastMessage m = new BroadcastMessage(context);
    m.setID(0L);
    m.setUID(uid);
    m.setRecordDirty(true);
    context.addObject(m);
    return m;
  }

  // Internal Init

  public BroadcastMessage(final ManagedObjectContext currentContext) {

    super(currentContext);
    context = currentContext;
  }

  // Getters

  public String getUID() {

    return this.uid;
  }

  public String getBody() {

    return this.body;
  }

  public Date getDateTime() {

    return this.dateTime;
  }

  public boolean getRead() {

    return this.read;
  }

  public String getRecipient() {

    return this.recipient;
  }

  public String getSender() {

    return this.sender;
  }

  public String getSubject() {

    return this.subject;
  }

  public boolean getDirty() {

	  return this.dirty;
  }

  // Setters

  public void setUID(final String newID) {

    this.uid = newID;
  }

  public void setBody(final String newBody) {

    this.body = newBody;
  }

  public void setDateTime(final Date newDateTime) {

    this.dateTime = newDateTime;
  }

  public void setRead(final boolean value) {

    this.read = value;
  }

  public void setRecipient(final String newRecipient) {

    this.recipient = newRecipient;
  }

  public void setSender(final String newSender) {

    this.sender = newSender;
  }

  public void setSubject(final String newSubject) {

    this.subject = newSubject;
  }

  public void setDirty(final boolean value) {

	  this.dirty = value;
	  setRecordDirty(true);
  }

  @Override
  public String toString() {

    return getSubject() == null ? "" : getSubject();
  }

  @Override
  public int hashCode() {

    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.body == null) ? 0 : this.body.hashCode());
    result = prime * result + ((this.dateTime == null) ? 0 : this.dateTime.hashCode());
    result = prime * result + (this.read ? 1231 : 1237);
    result = prime * result + ((this.recipient == null) ? 0 : this.recipient.hashCode());
    result = prime * result + ((this.sender == null) ? 0 : this.sender.hashCode());
    result = prime * result + ((this.subject == null) ? 0 : this.subject.hashCode());
    result = prime * result + ((this.uid != null) ? this.uid.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(final Object obj) {

    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    BroadcastMessage other = (BroadcastMessage) obj;
    if (this.body == null) {
      if (other.body != null) {
        return false;
      }
    }
    else
      if (!this.body.equals(other.body)) {
        return false;
      }
    if (this.dateTime == null) {
      if (other.dateTime != null) {
        return false;
      }
    }
    else
      if (!this.dateTime.equals(other.dateTime)) {
        return false;
      }
    if (this.read != other.read) {
      return false;
    }
    if (this.recipient == null) {
      if (other.recipient != null) {
        return false;
      }
    }
    else
      if (!this.recipient.equals(other.recipient)) {
        return false;
      }
    if (this.sender == null) {
      if (other.sender != null) {
        return false;
      }
    }
    else
      if (!this.sender.equals(other.sender)) {
        return false;
      }
    if (this.subject == null) {
      if (other.subject != null) {
        return false;
      }
    }
    else
      if (!this.subject.equals(other.subject)) {
        return false;
      }
    if (this.uid == null) {
      if (other.uid != null) {
        return false;
      }
    }
    else
      if (!this.uid.equals(other.uid)) {
        return false;
      }
    return true;
  }
}
