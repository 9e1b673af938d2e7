/*
 * Stand-in for a video capture device: the frames of standins.CaptureCamera, found by JMF's
 * Manager for the locator "camera://<name>" through the protocol prefix "standins".
 */
package standins.media.protocol.camera;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;

/** A capture device of 320x240 RGB frames at 25 frames a second, each with its number and time. */
public class DataSource extends PullBufferDataSource implements CaptureDevice {

    public static final RGBFormat FORMAT = new RGBFormat(new Dimension(320, 240), 320 * 240, Format.intArray, 25f, 32,
            0xFF0000, 0xFF00, 0xFF, 1, 320, Format.FALSE, Format.NOT_SPECIFIED);

    private final Stream stream = new Stream();

    public CaptureDeviceInfo getCaptureDeviceInfo() {
        for (Object info : CaptureDeviceManager.getDeviceList(null))
            if (String.valueOf(((CaptureDeviceInfo) info).getLocator()).equals(String.valueOf(getLocator())))
                return (CaptureDeviceInfo) info;
        return null;
    }

    public FormatControl[] getFormatControls() {
        // Returns no format controls, so the format can never be changed and stays FORMAT. JMF's
        // CaptureDevice contract asks for one FormatControl per stream, through which a real
        // device's capture format is chosen.
        return new FormatControl[0];
    }

    public String getContentType() {
        return ContentDescriptor.RAW;
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public void start() {
    }

    public void stop() {
    }

    public Object getControl(String type) {
        return null;
    }

    public Object[] getControls() {
        return new Object[0];
    }

    public Time getDuration() {
        return DURATION_UNBOUNDED;
    }

    public PullBufferStream[] getStreams() {
        return new PullBufferStream[] { stream };
    }

    private static class Stream implements PullBufferStream {
        private long frame = 0;
        private long next = System.currentTimeMillis();

        public boolean willReadBlock() {
            return System.currentTimeMillis() < next;
        }

        /** Waits for the next frame time and draws the frame. */
        public void read(Buffer buffer) throws IOException {
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            next = Math.max(next, System.currentTimeMillis()) + 40;
            BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(60, 90, 60));
            g.fillRect(0, 0, 320, 240);
            g.setColor(Color.WHITE);
            g.fillRect((int) (frame * 8 % 320), 100, 40, 40);
            g.drawString("frame " + frame + " " + new java.util.Date(), 10, 230);
            g.dispose();
            int[] data = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            buffer.setData(data);
            buffer.setLength(data.length);
            buffer.setOffset(0);
            buffer.setFormat(FORMAT);
            buffer.setSequenceNumber(frame);
            buffer.setTimeStamp(System.nanoTime());
            buffer.setFlags(Buffer.FLAG_KEY_FRAME | Buffer.FLAG_SYSTEM_TIME);
            frame++;
        }

        public Format getFormat() {
            return FORMAT;
        }

        public ContentDescriptor getContentDescriptor() {
            return new ContentDescriptor(ContentDescriptor.RAW);
        }

        public long getContentLength() {
            return LENGTH_UNKNOWN;
        }

        public boolean endOfStream() {
            return false;
        }

        public Object[] getControls() {
            return new Object[0];
        }

        public Object getControl(String type) {
            return null;
        }
    }
}
