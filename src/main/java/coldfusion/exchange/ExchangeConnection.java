/*
 * Declares what a concrete Exchange session must provide: a login, logoff and close lifecycle,
 * contact creation, change, deletion and lookup, and attachment listing and deletion for contacts,
 * appointments, tasks and messages. Subclasses get the login details through the constructor and
 * reach them through the protected field.
 */
package coldfusion.exchange;

import coldfusion.util.CFDumpable;

import java.util.ArrayList;

/**
 * A logged-in session with an Exchange server (WebDAVConnection). cfexchange tags keep one in a
 * variable or open one for a single tag; the item operations go through it.
 */
public abstract class ExchangeConnection implements CFDumpable {

    /**
     * Assigned the caller's reference without copying, so this field, getLoginInfo's result and
     * the caller's object are one instance.
     */
    protected ExchangeLoginInfo loginInfo;

    protected ExchangeConnection(ExchangeLoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public ExchangeLoginInfo getLoginInfo() {
        return loginInfo;
    }

    /**
     * Declared to throw Throwable, so callers must catch or pass on errors as well as exceptions.
     */
    public abstract void login() throws Throwable;

    public abstract void logoff();

    public abstract void closeConnection();

    public abstract boolean isOpen();

    public abstract ArrayList getContacts(ContactFilterInfo filter) throws Throwable;

    /**
     * Attachment names and contents come as two separate arrays; contents are typed Object, so
     * each implementation decides which forms it accepts.
     */
    public abstract void createContact(ExchangeContact ct, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable;

    public abstract void modifyContact(ExchangeContact ct, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable;

    public abstract void deleteContacts(String[] uids) throws Throwable;

    public abstract ArrayList getContactAttachments(String uid, boolean getContent) throws Throwable;

    public abstract void deleteContactAttachments(String uid, String[] fileNames) throws Throwable;

    public abstract ArrayList getAppointmentAttachments(String uid, boolean getContent) throws Throwable;

    public abstract void deleteAppointmentAttachments(String uid, String[] fileNames) throws Throwable;

    public abstract ArrayList getTaskAttachments(String uid, boolean getContent) throws Throwable;

    public abstract void deleteTaskAttachments(String uid, String[] fileNames) throws Throwable;

    /**
     * Only the message operations also take a folder argument.
     */
    public abstract ArrayList getMessageAttachments(String uid, boolean getContent, String messageFolder) throws Throwable;

    public abstract void deleteMessageAttachments(String uid, String[] fileNames, String messageFolder) throws Throwable;
}
