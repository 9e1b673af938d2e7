package com.wellalin.wimshot;

import com.wellalin.wimshot.video.Camera;

import java.io.File;

/**
 * Centralizes all exception information in one area so it can be more easily changed later.
 */
public class ThrowException
{
    /**
     * Private constructor: only the static methods are used.
     */
    private ThrowException()
    {
    }

    /**
     * Every method always throws, but is declared void, so callers still need their own return or
     * throw for the compiler.
     */
    public static void cameraDeviceNotConnected(int camera, String cameraDeviceName) throws Exception
    {
        throw new Exception("Camera id=" + camera + " not connected: " + cameraDeviceName);
    }

    /**
     * @param camera
     * @throws Exception
     */
    public static void cannotDoubleBufferCamera(Camera camera) throws Exception
    {
        // camera must not be null, or a NullPointerException is thrown instead.
        throw new Exception("Cannot buffer a camera which is already buffering: " + camera.getDescription());
    }

    /**
     * @param name
     * @throws Exception
     */
    public static void formatNotRecognized(String name) throws Exception
    {
        throw new Exception("Format not recognized: " + name);
    }

    /**
     * @param file
     * @throws Exception
     */
    public static void directoryNotFound(File file) throws Exception
    {
        throw new Exception("Directory not found: " + file.getAbsolutePath());
    }

    /**
     * @param mode
     * @throws Exception
     */
    public static void modeNotSupported(String mode) throws Exception
    {
        throw new Exception("Mode not supported: " + mode);
    }
}
