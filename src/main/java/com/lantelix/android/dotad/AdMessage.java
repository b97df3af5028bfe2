package com.lantelix.android.dotad;

/**
 * The advertisement message.
 * 
 */
public class AdMessage {

    /**
     * The app information.
     * 
     */
    public static class AppInfo {

        /**
         * Filled from the "app" object, where "pkg", "className" and "tnDescUrl" are all required.
         */
        private String packageName;
        private String className;
        private String thumbDescUrl;

        /**
         * Get application package name.
         * 
         * @return the app package name
         */
        public String getPackageName() {
            return packageName;
        }

        /**
         * Set package name.
         * 
         * @param packageName
         *            the app package name
         */
        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Get main activity class name.
         * 
         * @return the main activity class name
         */
        public String getClassName() {
            return className;
        }

        /**
         * Set main activity class name.
         * 
         * @param className
         *            the main activity class name
         * @see #getClassName()
         */
        public void setClassName(String className) {
            this.className = className;
        }

        /**
         * Get the thumbnail description URL.
         * 
         * @return URL to detail description
         */
        public String getThumbDescUrl() {
            return thumbDescUrl;
        }

        /**
         * Set the URL to detail description.
         * 
         * @param thumbDescUrl
         *            the URL to detail description
         */
        public void setThumbDescUrl(String thumbDescUrl) {
            this.thumbDescUrl = thumbDescUrl;
        }
    }

    private int id;
    /**
     * From "w"; summed into AdConfig's total width of active messages.
     */
    private int width;
    /**
     * 0 when "cId" is absent.
     */
    private int categoryId;
    /**
     * Empty string when "title" is absent, since optString defaults to "".
     */
    private String title;
    /**
     * May be relative or absolute. DotAdClient resolves it and also uses it as the key of the
     * thumbnail cache.
     */
    private String thumbnailUrl;
    private String messageUrl;
    /**
     * Name inside the client's cache directory, set by AdConfig.applyCache(); null when no file is
     * recorded.
     */
    private String fileName;
    /**
     * null unless the message has an "app" object.
     */
    private AppInfo app;

    /**
     * Get thumbnail URL. Note that when the app info names this app's own
     * package, the thumbnail URL will be {@link AppInfo#getThumbDescUrl()}.
     * 
     * @return thumbnail URL
     * @see AppInfo#getThumbDescUrl()
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setApp(AppInfo app) {
        this.app = app;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Get advertisement image width.
     * 
     * @return advertisement image width
     */
    public int getWidth() {
        return width;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMessageUrl(String messageUrl) {
        this.messageUrl = messageUrl;
    }

    /**
     * Get link URL.
     * 
     * @return link URL
     */
    public String getMessageUrl() {
        return messageUrl;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Get cached file name.
     * @return cached file name.
     */
    public String getFileName() {
        return fileName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get advertisement text that should be presented to users.
     * 
     * @return advertisement text
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get app info. null if the message carries no app info.
     * 
     * @return app information, if it exists.
     */
    public AppInfo getApp() {
        return app;
    }

    /**
     * Get category id.
     * 
     * @return category id
     */
    public int getCategoryId() {
        return categoryId;
    }
}
