/*
 * Lets a byte array pass through Glide as a loaded resource, with its size counted in bytes.
 */
package app.image;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

/**
 * A resource that wraps a byte array.
 */
public class ByteArrayResource implements Resource<byte[]> {
    private final byte[] data;

    public ByteArrayResource(byte[] data) {
        // A null array is rejected here, so get and getSize never see null.
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public void recycle() {
        // Nothing to do
    }

    @Override
    public int getSize() {
        return data.length;
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        return data;
    }

}
