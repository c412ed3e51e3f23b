/*
 * Carries one notification with its media lists and its action. The String getters all go through
 * text, so callers compare against "" and need no null checks. The id and the two media lists skip
 * that mapping and are returned as stored.
 */
package model;

import java.util.List;

/**
 * A notification as the API gives it. Its text getters give "" for a missing field, never null.
 * actionDetail is a JSON object in a string, as the action types read it.
 */
public class NotificationData {

    /**
     * A media entry that applies the same null-to-empty rule as the outer class to its three
     * strings.
     */
    public static class NotificationMedia {
        private String type;
        private String url;
        private String mediaType;

        public String getType() {
            return text(type);
        }

        public String getUrl() {
            return text(url);
        }

        public String getMediaType() {
            return text(mediaType);
        }
    }

    private Integer id;
    private String title;
    private String summary;
    private String body;
    private String createdAt;
    private String publishedAt;
    private String actionType;
    private String actionDetail;
    private String extra;
    private List<NotificationMedia> media;
    private List<NotificationMedia> areaMedia;
    public boolean hasAction;

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Unlike the text getters, the id is not defaulted: a notification without one yields null,
     * and unboxing that into an int would throw.
     */
    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return text(title);
    }

    public String getSummary() {
        return text(summary);
    }

    public String getBody() {
        return text(body);
    }

    public String getCreatedAt() {
        return text(createdAt);
    }

    public String getPublishedAt() {
        return text(publishedAt);
    }

    public String getActionType() {
        return text(actionType);
    }

    /**
     * The only setter, so the action type can be replaced after the object is built; a null set
     * here still reads back as "".
     */
    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionDetail() {
        return text(actionDetail);
    }

    public String getExtra() {
        return text(extra);
    }

    /**
     * Returned as is, so it may be null, and changes made by the caller land in this object's
     * list.
     */
    public List<NotificationMedia> getMedia() {
        return media;
    }

    public List<NotificationMedia> getAreaMedia() {
        return areaMedia;
    }
}
