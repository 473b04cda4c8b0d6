/*
 * Mutable settings read by the bandwidth check task; each getter returns what its setter last
 * wrote, or the field default. By default the preroll is one second, the run is five seconds and
 * the max bitrate is 3000000.
 */
package net.lanvarel.nanoStream.streamer;

public class BandwidthCheckSettings {

    //variables
    private int prerollSeconds = 1;
    private int runTimeSeconds = 5;
    private int maxBitrate = 3000000;
    private String rtmpUrl = "";
    private String streamId = "";
    /**
     * Only this enum's ordinal reaches the native check, so reordering LogLevel constants changes
     * the value sent.
     */
    private Logging.LogLevel logLevel = Logging.LogLevel.INFO;
    private int logEnabled = 1;

    //setter
    public void setRtmpUrl( String url )
    {
        this.rtmpUrl = url;
    }

    public void setStreamId( String id )
    {
        this.streamId = id;
    }

    public void setPrerollSec( int prerollSeconds )
    {
        this.prerollSeconds = prerollSeconds;
    }

    public void setRunTimeSec( int runTimeSeconds )
    {
        this.runTimeSeconds = runTimeSeconds;
    }

    public void setMqaxBitrate( int bitrate )
    {
        this.maxBitrate = bitrate;
    }

    /**
     * The level must be non-null, because the check task calls ordinal() on it.
     */
    public void setLogLevel( Logging.LogLevel level )
    {
        this.logLevel = level;
    }

    public void setLogEnabled( int enabled )
    {
        this.logEnabled = enabled;
    }

    //getter
    public int getPrerollSeconds()
    {
        return this.prerollSeconds;
    }

    public int getRunTimeSeconds()
    {
        return this.runTimeSeconds;
    }

    public int getMaxBitrate()
    {
        return this.maxBitrate;
    }

    public String getRtmpUrl()
    {
        return this.rtmpUrl;
    }

    public String getStreamId() {
        return this.streamId;
    }

    public Logging.LogLevel getLogLevel()
    {
        return this.logLevel;
    }

    /**
     * Despite the is-prefix, this returns the raw int flag, not a boolean.
     */
    public int isLogEnabled()
    {
        return this.logEnabled;
    }
}
