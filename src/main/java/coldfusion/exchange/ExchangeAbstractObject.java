package coldfusion.exchange;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * What every Exchange item has: its id (uid), the URL it lives at (href), subject, text and
 * HTML body, categories, whether it has attachments and when it was received. Fields that were
 * never set are null.
 */
public abstract class ExchangeAbstractObject {
    private String id;
    private String href;
    private String subject;
    private String message;
    private String htmlMessage;
    private String categories;
    private Boolean hasAttachment;
    private Date timeReceived;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getHtmlMessage() {
        return htmlMessage;
    }

    public void setHtmlMessage(String htmlMessage) {
        this.htmlMessage = htmlMessage;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public Boolean getHasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(Boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public Date getTimeReceived() {
        return timeReceived;
    }

    public void setTimeReceived(Date timeReceived) {
        this.timeReceived = timeReceived;
    }

    /**
     * Takes over every field that other has set, for a modify: the item found on the server is
     * updated with the values the caller gave. The id and href stay those of this item; address
     * and detail objects are merged part by part.
     */
    public void setNonNullValues(ExchangeAbstractObject other) {
        if (other == null) {
            return;
        }
        for (Class c = getClass(); c != null && ExchangeAbstractObject.class.isAssignableFrom(c); c = c.getSuperclass()) {
            if (!c.isInstance(other)) {
                continue;
            }
            Field[] fields = c.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field f = fields[i];
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || f.getType().isPrimitive()) {
                    continue;
                }
                if (c == ExchangeAbstractObject.class && (f.getName().equals("id") || f.getName().equals("href"))) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object value = f.get(other);
                    if (value == null) {
                        continue;
                    }
                    Object mine = f.get(this);
                    if (mine instanceof ContactAddress) {
                        ((ContactAddress) mine).setNonNullValues((ContactAddress) value);
                    } else if (mine instanceof ContactOtherDetails) {
                        ((ContactOtherDetails) mine).setNonNullValues((ContactOtherDetails) value);
                    } else {
                        f.set(this, value);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
