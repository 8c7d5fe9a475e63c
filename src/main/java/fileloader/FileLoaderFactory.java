package fileloader;

import com.bumptech.glide.load.engine.Resource;

import decoding.DecodeOptions;
import decoding.Decoder;

import java.io.File;

/**
 * Accepts every File and returns it wrapped unchanged, ignoring the requested size and options.
 */
public class FileLoaderFactory implements Decoder<File, File> {
    @Override
    public Resource<File> decode(File resource, int width, int height, DecodeOptions options) {
        return new FileDataFetcher(resource);
    }

    @Override
    public boolean handles(File object, DecodeOptions options) {
        return true;
    }
}
