/*
 * Mutable progress record for one download, stored in the service's downloads map.
 */
package app.activation;

public final class DownloadState {
    public String fileName;
    public long bytesDownloaded;
    public long totalBytes;
    public long speedBps;
    public long etaSeconds;
}
