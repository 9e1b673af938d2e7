/*
 * Stand-in for a video capture device (the vfw/v4l camera WIMShot's LiveVideoCamera grabs frames
 * from through JMF). There is no capture device here, so this gives JMF one: a device that makes
 * 320x240 RGB frames at 25 a second (a moving square, the frame number and the time), served by
 * standins.media.protocol.camera.DataSource for the locator camera://<n>. It is registered with
 * JMF's CaptureDeviceManager under the given name, and "standins" is added to JMF's protocol
 * prefixes so that its Manager finds the data source.
 *   java -cp ... standins.CaptureCamera "v4l:Stand-in camera:0"
 * registers it in JMF's registry (jmf.properties: the one JMF reads from the class path, or a new
 * one beside the JMF jar) and ends; the name is then wimshot.camera.N.source. In tests:
 * CaptureCamera.register(name) registers it in this JVM only. JMF's player needs a display (an X
 * server, e.g. Xvfb).
 */
package standins;

import java.io.File;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.PackageManager;

public class CaptureCamera {

    /** Registers the device in this JVM's JMF; returns its locator. */
    @SuppressWarnings("unchecked")
    public static MediaLocator register(String name) {
        Vector<String> prefixes = PackageManager.getProtocolPrefixList();
        if (!prefixes.contains("standins")) {
            prefixes.add("standins");
            PackageManager.setProtocolPrefixList(prefixes);
        }
        MediaLocator result = new MediaLocator("camera://" + name.replaceAll("\\W", "_"));
        CaptureDeviceManager.removeDevice(CaptureDeviceManager.getDevice(name));
        CaptureDeviceManager.addDevice(new CaptureDeviceInfo(name, result, new Format[] { standins.media.protocol.camera.DataSource.FORMAT }));
        return result;
    }

    /** The jmf.properties JMF reads: in a class path folder, or beside a class path jar. */
    static File registryFile() {
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File f = new File(entry);
            File candidate = new File(f.isDirectory() ? f : f.getAbsoluteFile().getParentFile(), "jmf.properties");
            if (candidate.isFile())
                return candidate;
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        File registry = registryFile();
        if (registry == null) {
            File jmfJar = new File(CaptureDeviceManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            registry = new File(jmfJar.getParentFile(), "jmf.properties");
            registry.createNewFile();
        }
        MediaLocator locator = register(args[0]);
        PackageManager.commitProtocolPrefixList();
        CaptureDeviceManager.commit();
        System.out.println("Registered JMF capture device '" + args[0] + "' (" + locator + ") in " + registry);
        System.exit(0);
    }
}
