package com.example.steimann.webview;

import android.system.Os;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

/**
 * The device's part of Os that the host lacks: dup opens the descriptor's file again through
 * /proc/self/fd, so that ExifInterface(FileDescriptor) can read the photo.
 */
@Implements(Os.class)
public class OsStandIn {

    @Implementation
    protected static FileDescriptor dup(FileDescriptor descriptor) throws Exception {
        // Reads the descriptor's number from FileDescriptor's private fd field.
        Field number = FileDescriptor.class.getDeclaredField("fd");
        number.setAccessible(true);
        // Reopening through /proc/self/fd gives a new descriptor on the same file. This needs a
        // host with /proc, and the file must be writable, since it is opened "rw".
        return new RandomAccessFile("/proc/self/fd/" + number.getInt(descriptor), "rw").getFD();
    }
}
