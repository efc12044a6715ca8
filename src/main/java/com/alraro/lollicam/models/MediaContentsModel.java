/*
 * Serializable record of one media item across device and cloud storage: local, cached, preview
 * and cloud paths, size, dimensions, duration, orientation, location and a storage type. Several
 * accessors reuse fields under other names: the file name lives in remotePath, the MIME type in
 * localPath and the thumbnail path in localFilePath. The static helpers choose between cloud and
 * local paths by storageType, and describe joins them into one debug line.
 */
package com.alraro.lollicam.models;

import com.alraro.lollicam.utils.FileUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MediaContentsModel implements Serializable {
  private String uuid = null;
  /**
   * Holds the MIME type, read by getContentsType and getMimeType, rather than a filesystem path.
   */
  private String localPath = null;
  /**
   * Holds the bare file name; getRemotePathOrUrl and getCacheKey prefer it over cachedPath.
   */
  private String remotePath = null;
  private String tag = null;
  private String filePath = null;
  private Date createdAt = null;
  private Date lastAccessedAt = null;
  private String name = null;
  private List<Object> tags = null;
  private String localFilePath = null;
  private int contentType;
  private long fileSize;
  private double latitude, longitude;
  private long duration;
  private int width, height;
  private int orientation;

  // For multi-storage
  public String thumbnailPath = null;
  public String cachedPath = null;
  public String previewPath = null;
  public String cloudPath = null;
  public String cloudThumbnailPath = null;
  public long serverId = -1;
  // 0: device only, 1: cloud only, 2: synchronized
  public int storageType = 0;

  /**
   * Doubles as the placeholder marker read by isPlaceholder.
   */
  private boolean selected = false;
  private int id;

  /**
   * Gives each new instance a fresh random UUID; Java deserialization restores the stored UUID
   * without calling this constructor.
   */
  public MediaContentsModel() {
    uuid = UUID.randomUUID().toString();
  }

  public void setContentType(int contentType) {
    this.contentType = contentType;
  }

  public String getLocalPath() {
    return localPath;
  }

  public void setLocalPath(String localPath) {
    this.localPath = localPath;
  }

  public String getRemotePath() {
    return remotePath;
  }

  public void setRemotePath(String remotePath) {
    this.remotePath = remotePath;
  }

  public long getFileSize() {
    return fileSize;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public String getLocalFilePath() {
    return localFilePath;
  }

  public void setLocalFilePath(String localFilePath) {
    this.localFilePath = localFilePath;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getOrientation() {
    return orientation;
  }

  /**
   * Returns a new map each call with width, height and duration as decimal strings. Example: width
   * 1920, height 1080 and duration 5000 give KeyHeaderWidth 1920, KeyHeaderHeight 1080 and
   * KeyHeaderDuration 5000.
   */
  public Map<String, String> toKeyHeaderMap() {
    Map<String, String> headers = new HashMap<>();
    headers.put("KeyHeaderWidth", width + "");
    headers.put("KeyHeaderHeight", height + "");
    headers.put("KeyHeaderDuration", duration + "");
    return headers;
  }

  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Placeholders are marked with setSelected(true), so this reads the same flag.
   */
  public boolean isPlaceholder() {
    return selected;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  // The bare file name is kept in remotePath (see MediaManager).
  public String getFileName() {
    return remotePath;
  }

  /**
   * Overwrites remotePath, so it also changes what getRemotePath, getRemotePathOrUrl and
   * getCacheKey see.
   */
  public void setFileName(String fileName) {
    this.remotePath = fileName;
  }

  /**
   * Alias for filePath, the path the preview helpers use for local files.
   */
  public String getPath() {
    return filePath;
  }

  public void setPath(String path) {
    this.filePath = path;
  }

  // The contents type is the MIME type, kept in localPath.
  public String getContentsType() {
    return localPath;
  }

  public void setContentsType(String contentsType) {
    this.localPath = contentsType;
  }

  public String getMimeType() {
    return localPath;
  }

  // The thumbnail path is kept in localFilePath (see getDisplayUri).
  public String getThumbnailPath() {
    return localFilePath;
  }

  /**
   * Writes localFilePath, not the public thumbnailPath field.
   */
  public void setThumbnailPath(String thumbnailPath) {
    this.localFilePath = thumbnailPath;
  }

  public String getSummary() {
    return describe();
  }

  // MediaContentsModel helper methods

  public static String getDisplayUri(MediaContentsModel model) {
    if(model.storageType == 1 && model.cloudThumbnailPath != null) {
      return model.cloudThumbnailPath;
    } else if(model.storageType == 2 && model.getLocalFilePath() == null) {
      return model.cloudThumbnailPath;
    }
    return "file://" + model.getLocalFilePath();
  }

  public static String getPreviewUri(MediaContentsModel model) {
    if(model.storageType == 1 && model.cloudPath != null) {
      return model.cloudPath;
    }
    return "file://" + model.getFilePath();
  }


  /**
   * Same choice as getPreviewUri, but returns the bare path without a scheme.
   */
  public static String getPreviewPath(MediaContentsModel model) {
    if(model.storageType == 1 && model.cloudPath != null) {
      return model.cloudPath;
    }
    return model.getFilePath();
  }

  /**
   * Takes remotePath, else cachedPath, and returns the result of FileUtils.getMimeType on that
   * path.
   */
  public static String getCacheKey(MediaContentsModel model) {
    String path = model.getRemotePath();
    if(path == null) {
      path = model.cachedPath;
    }
    return FileUtils.getMimeType(path);
  }


  public static String getPath(MediaContentsModel model) {
    return getPreviewPath(model);
  }

  public static String getMediaType(MediaContentsModel model) {
    return model.getMimeType();
  }

  public static String getFileName(MediaContentsModel model) {
    return model.getFileName();
  }

  /**
   * remotePath first, then cachedPath, else null.
   */
  public static String getRemotePathOrUrl(MediaContentsModel model) {
    if(model.getRemotePath() != null) {
      return model.getRemotePath();
    } else if (model.cachedPath != null) {
      return model.cachedPath;
    }
    return null;
  }

  /**
   * Any value outside 0 to 2 maps to ?.
   */
  public static String getStorageTypeName(int storageType) {
    String ret = "?";
    switch(storageType) {
      case 0 : ret = "deviceOnly"; break;
      case 1 : ret = "cloudOnly"; break;
      case 2 : ret = "synchronized"; break;
    }
    return ret;
  }

  /**
   * Space-joined debug line: storage type name, file name, cached path, display URI, cloud path
   * and MIME type, with null fields printed as null.
   */
  public String describe() {
    String desc = getStorageTypeName(storageType) + " " + remotePath + " " + cachedPath + " " + getDisplayUri(this) + " " + cloudPath + " " + localPath;
    return desc;
  }
}
