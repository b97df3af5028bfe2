/*
 * Holds one parsed ad configuration: its timing settings, the full message list, and an active
 * subset built by applyCache from the thumbnail cache. The index-based getters read only that
 * active subset, so callers see nothing until applyCache has run.
 */
package com.lantelix.android.dotad;

import java.util.ArrayList;
import java.util.HashMap;

public class AdConfig {

    private int refreshInterval;
    private int changeInterval;
    private int holdInterval;
    private boolean preload;
    private boolean fromCache;
    private int totalWidth;
    private AdMessage[] messages;
    /**
     * Subset of messages whose thumbnails are usable, in their original order; null until
     * applyCache runs.
     */
    private AdMessage[] activeMessages;
    private String listUrl;

    public int getActiveCount() {
        return activeMessages == null ? 0 : activeMessages.length;
    }

    public String getFileName(int index) {
        // Returns null when no active list exists yet or the index is at or past the active count.
        if (activeMessages != null && index < activeMessages.length) {
            return activeMessages[index].getFileName();
        }
        return null;
    }

    public void setListUrl(String listUrl) {
        this.listUrl = listUrl;
    }

    /**
     * Keeps only messages whose thumbnail URL maps to a Thumbnail that did not fail, and copies
     * that thumbnail's file name onto each kept message. Example: widths 100, 200 and 150 with the
     * second thumbnail failed gives two active messages and a total width of 250.
     */
    public void applyCache(HashMap<String, Thumbnail> thumbnails) {
        if (messages == null) {
            // The total width keeps its previous value in this branch.
            activeMessages = null;
        } else {
            ArrayList<AdMessage> active = new ArrayList<AdMessage>();
            // A local sum that shadows the field, which is only written once the loop is done.
            int totalWidth = 0;
            for (int i = 0; i < messages.length; i++) {
                AdMessage msg = messages[i];
                Thumbnail thumb = thumbnails.get(msg.getThumbnailUrl());
                if (thumb != null && !thumb.failed) {
                    msg.setFileName(thumb.fileName);
                    totalWidth += msg.getWidth();
                    active.add(msg);
                }
            }
            activeMessages = new AdMessage[active.size()];
            active.toArray(activeMessages);
            this.totalWidth = totalWidth;
        }
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public void setMessages(AdMessage[] messages) {
        this.messages = messages;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public String getLinkUrl(int index) {
        if (activeMessages != null && index < activeMessages.length) {
            return activeMessages[index].getMessageUrl();
        }
        return null;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    public int getChangeInterval() {
        return changeInterval;
    }

    public String getTitle(int index) {
        if (activeMessages != null && index < activeMessages.length) {
            return activeMessages[index].getTitle();
        }
        return null;
    }

    public AdMessage[] getMessages() {
        return messages;
    }

    public AdMessage getMessage(int index) {
        if (activeMessages != null && index < activeMessages.length) {
            return activeMessages[index];
        }
        return null;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setChangeInterval(int changeInterval) {
        this.changeInterval = changeInterval;
    }

    public void setHoldInterval(int holdInterval) {
        this.holdInterval = holdInterval;
    }
}
