/*
 * Acts as a Glide decoder that passes a File through unchanged: it accepts every input and wraps
 * that same file as the decoded resource, ignoring the requested width, height and options.
 */
package fileloader;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.file.FileResource;

import java.io.File;

public class FileLoaderFactory implements ResourceDecoder<File, File> {
    @Override
    public Resource<File> decode(File resource, int width, int height, Options options) {
        return new FileResource(resource);
    }

    @Override
    public boolean handles(File object, Options options) {
        return true;
    }
}
