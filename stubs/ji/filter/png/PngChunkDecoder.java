// Stand-in for the viewer host: the interface through which the host calls a PNG decoder plug-in.
package ji.filter.png;

import ji.filter.DecodeRequest;
import ji.image.ImageInfo;
import ji.image.RasterImage;
import ji.io.SeekableInput;
import ji.io.SourceInputStream;
import ji.v1event.StatusListener;

public interface PngChunkDecoder
{
  ImageInfo readImageInfo(Object source, StatusListener listener, SeekableInput in, long start, String id) throws Exception;

  int[] getPalette(SeekableInput in, ImageInfo image, String id);

  RasterImage decode(RasterImage target, DecodeRequest request, SourceInputStream stream) throws Exception;

  void cancel() throws Exception;

  void resume() throws Exception;
}
