// Stand-in for the viewer host: what the host hands a decoder for one image.
package ji.filter;

import ji.image.ImageInfo;
import ji.io.SeekableInput;
import ji.v1event.StatusListener;

public class DecodeRequest
{
  public final SeekableInput input;
  public final ImageInfo image;
  public final Object source;
  public final StatusListener listener;
  public final String id;

  public DecodeRequest(SeekableInput input, ImageInfo image, Object source, StatusListener listener, String id)
  {
    this.input = input;
    this.image = image;
    this.source = source;
    this.listener = listener;
    this.id = id;
  }
}
