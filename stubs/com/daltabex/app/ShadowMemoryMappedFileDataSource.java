package com.daltabex.app;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's memory-mapped reads of an APK while the platform's package parser
 * checks its v2/v3 signature (getPackageArchiveInfo with GET_SIGNING_CERTIFICATES): the JVM has no
 * Android DirectByteBuffer to map it with, so the same bytes are read through a FileChannel.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
            throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // The channel is not closed: the fd belongs to the caller.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) > 0) {}
        buffer.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
    }
}
